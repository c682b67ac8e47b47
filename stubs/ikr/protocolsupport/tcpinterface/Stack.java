// Stand-in for IKR protocol support: what a connection endpoint needs of the TCP/IP stack of its host.
package ikr.protocolsupport.tcpinterface;

import ikr.protocolsupport.entities.endpoints.BidirectionalConnectionEndpoint;

public interface Stack {
	enum NetworkProtocol {
		IPv4, IPv6
	}

	// Opens a TCP connection that carries bytes from local, on this stack, to remote.
	Connection open(BidirectionalConnectionEndpoint local, BidirectionalConnectionEndpoint remote);

	interface Connection {
		void send(long bytes);

		long getValue(boolean tcpInfo, String name);
	}
}
