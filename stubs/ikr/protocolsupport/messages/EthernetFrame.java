// Stand-in for IKR protocol support: an Ethernet frame; bytes 0-5 are its destination MAC, 6-11 its source MAC.
package ikr.protocolsupport.messages;

public class EthernetFrame extends DataMessage {
	public EthernetFrame(byte[] bytes) {
		super(bytes);
	}

	public void setDest(byte[] mac) {
		System.arraycopy(mac, 0, getBytes(), 0, 6);
	}

	public void setSource(byte[] mac) {
		System.arraycopy(mac, 0, getBytes(), 6, 6);
	}
}
