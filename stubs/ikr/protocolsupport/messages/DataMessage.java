// Stand-in for IKR protocol support: a message made of real bytes.
package ikr.protocolsupport.messages;

import ikr.simlib.messages.Message;

public class DataMessage extends Message {
	private final byte[] bytes;

	public DataMessage(byte[] bytes) {
		super(bytes.length);
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
