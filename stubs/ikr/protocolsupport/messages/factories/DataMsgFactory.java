// Stand-in for IKR protocol support: a factory of data messages.
package ikr.protocolsupport.messages.factories;

import ikr.simlib.messages.MessageFactory;

public interface DataMsgFactory extends MessageFactory {
}
