// Stand-in for the QEMU TCP muxxer host (a Linux TCP/IP stack in a VM): a plain host with a small TCP of its own.
package ikr.qemu.tcpmuxxer;

import ikr.protocolsupport.entities.endpoints.BidirectionalConnectionEndpoint;
import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.EthernetFrame;
import ikr.protocolsupport.messages.IPPacket;
import ikr.protocolsupport.net.MACAddress;
import ikr.protocolsupport.net.MacAddressAllocation;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.entities.Entity;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.ports.input.InputPort;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TCPMuxxerHost extends Entity implements Stack {
	private final int number;
	private final MACAddress mac;
	private final InetAddress ipv4Address;
	private final InetAddress ipv6Address;
	private final Map<String, String> sysctls = new HashMap<>();
	final int bufPerFlow;
	private final int flows;
	// The connections of this host by the port of their client side.
	final Map<Integer, TcpConnection> connections = new HashMap<>();
	int mtu = 1500;

	public TCPMuxxerHost(SimNode node, Parameters pars, int bufPerFlow, int flows) {
		super(node);
		number = Calendar.getInstance().getRunData(TCPMuxxerHost.class, AtomicInteger::new).incrementAndGet();
		mac = MacAddressAllocation.getNextFreeMac();
		ipv4Address = address(NetworkProtocol.IPv4);
		ipv6Address = address(NetworkProtocol.IPv6);
		this.bufPerFlow = bufPerFlow;
		this.flows = flows;
	}

	public String getIpAddress(NetworkProtocol protocol) {
		return protocol == NetworkProtocol.IPv4 ? "10.0.0." + number : "fd00::" + Integer.toHexString(number);
	}

	public void setSysctl(String key, String value) {
		sysctls.put(key, value);
	}

	public void setMTU(int mtu) {
		this.mtu = mtu;
	}

	boolean ipv6Disabled() {
		return "1".equals(sysctls.get("net.ipv6.conf.all.disable_ipv6"));
	}

	@Override
	public Connection open(BidirectionalConnectionEndpoint local, BidirectionalConnectionEndpoint remote) {
		return new TcpConnection(this, (TCPMuxxerHost) remote.getStack(), local, remote);
	}

	void transmit(TCPMuxxerHost to, boolean ipv6, int sourcePort, int destinationPort, long sequence,
			long acknowledgement, int payload) {
		int ipHeader = ipv6 ? 40 : 20;
		EthernetFrame frame = new EthernetFrame(new byte[14 + ipHeader + 20 + payload]);
		frame.setSource(mac.getBytes());
		frame.setDest(to.mac.getBytes());
		IPPacket ip = new IPPacket(frame);
		ip.setVersion(ipv6 ? 6 : 4);
		ip.setProtocol(6);
		ip.setSourceAddress(ipv6 ? ipv6Address : ipv4Address);
		ip.setDestinationAddress(ipv6 ? to.ipv6Address : to.ipv4Address);
		ByteBuffer.wrap(frame.getBytes(), 14 + ipHeader, 20).putShort((short) sourcePort).putShort((short) destinationPort)
				.putInt((int) sequence).putInt((int) acknowledgement).put((byte) 0x50)
				.put((byte) (payload > 0 ? 0x18 : 0x10)).putShort((short) 0xFFFF);
		getOutput().send(frame);
	}

	private InetAddress address(NetworkProtocol protocol) {
		try {
			return InetAddress.getByName(getIpAddress(protocol));
		} catch (UnknownHostException e) {
			throw new SimulationException(e.toString());
		}
	}

	@Override
	public void receive(InputPort input, Message message) {
		ByteBuffer bytes = ByteBuffer.wrap(((DataMessage) message).getBytes());
		int tcp = 14 + new IPPacket((DataMessage) message).getHeaderLength();
		int payload = bytes.capacity() - tcp - 20;
		TcpConnection connection = connections.get(bytes.getShort(tcp + (payload > 0 ? 0 : 2)) & 0xFFFF);
		if (connection != null && payload > 0) {
			connection.dataArrived(bytes.getInt(tcp + 4), payload);
		} else if (connection != null) {
			connection.ackArrived(bytes.getInt(tcp + 8));
		}
	}
}
