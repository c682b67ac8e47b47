// Stand-in for IKR protocol support: a view on the IPv4 or IPv6 header that follows a frame's Ethernet header.
package ikr.protocolsupport.messages;

import ikr.simlib.exceptions.SimulationException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class IPPacket {
	private final byte[] bytes;

	public IPPacket(DataMessage frame) {
		bytes = frame.getBytes();
	}

	// Writes the EtherType and a fresh header of that version, carrying a UDP header.
	public void setVersion(int version) {
		int header = version == 4 ? 20 : 40;
		Arrays.fill(bytes, 14, 14 + header, (byte) 0);
		ByteBuffer buffer = ByteBuffer.wrap(bytes).putShort(12, (short) (version == 4 ? 0x0800 : 0x86DD));
		if (version == 4) {
			buffer.put(14, (byte) 0x45).putShort(16, (short) (bytes.length - 14)).put(22, (byte) 64);
		} else {
			buffer.put(14, (byte) 0x60).putShort(18, (short) (bytes.length - 54)).put(21, (byte) 64);
		}
		setProtocol(17);
		buffer.putShort(14 + header + 4, (short) (bytes.length - 14 - header));
	}

	public int getHeaderLength() {
		return (bytes[14] & 0xF0) == 0x40 ? 20 : 40;
	}

	public void setProtocol(int protocol) {
		bytes[getHeaderLength() == 20 ? 23 : 20] = (byte) protocol;
	}

	public void setSourceAddress(InetAddress address) {
		System.arraycopy(address.getAddress(), 0, bytes, addressOffset(false), address.getAddress().length);
	}

	public void setDestinationAddress(InetAddress address) {
		System.arraycopy(address.getAddress(), 0, bytes, addressOffset(true), address.getAddress().length);
	}

	public InetAddress getSourceAddress() {
		return address(addressOffset(false));
	}

	public InetAddress getDestinationAddress() {
		return address(addressOffset(true));
	}

	private int addressOffset(boolean destination) {
		return getHeaderLength() == 20 ? (destination ? 30 : 26) : (destination ? 38 : 22);
	}

	private InetAddress address(int offset) {
		try {
			return InetAddress.getByAddress(Arrays.copyOfRange(bytes, offset, offset + (getHeaderLength() == 20 ? 4 : 16)));
		} catch (UnknownHostException e) {
			throw new SimulationException(e.toString());
		}
	}
}
