// Stand-in for IKR protocol support: creates copies of a template frame of "Length" bytes carrying IPv4/UDP.
package ikr.protocolsupport.messages.factories;

import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.EthernetFrame;
import ikr.protocolsupport.messages.IPPacket;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

public class DataMsgCopyFactory implements DataMsgFactory {
	private final EthernetFrame template;

	public DataMsgCopyFactory(SimNode node, Parameters pars) {
		template = new EthernetFrame(new byte[pars.getOrUseDefault(node, "Length", "1514").asInteger()]);
		new IPPacket(template).setVersion(4);
	}

	public DataMessage accessDataMessage() {
		return template;
	}

	@Override
	public Message createMessage() {
		return new EthernetFrame(template.getBytes().clone());
	}
}
