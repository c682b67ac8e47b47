// Stand-in for IKR protocol support: a MAC address.
package ikr.protocolsupport.net;

public class MACAddress {
	private final byte[] bytes;

	public MACAddress(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
