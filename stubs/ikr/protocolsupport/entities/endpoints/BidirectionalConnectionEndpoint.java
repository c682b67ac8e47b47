// Stand-in for IKR protocol support: an endpoint of a TCP connection, bound to the stack of its host.
package ikr.protocolsupport.entities.endpoints;

import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.entities.Entity;
import ikr.simlib.model.SimNode;

public class BidirectionalConnectionEndpoint extends Entity {
	private final Stack stack;
	protected Stack.Connection connection;

	public BidirectionalConnectionEndpoint(SimNode node, Stack stack) {
		super(node);
		this.stack = stack;
	}

	public Stack getStack() {
		return stack;
	}

	public Stack.Connection open(BidirectionalConnectionEndpoint remote) {
		connection = stack.open(this, remote);
		return connection;
	}

	// Called when bytes sent by the endpoint from arrived here in order.
	public void received(BidirectionalConnectionEndpoint from, long bytes) {
	}

	// A tcp_info field (snd_cwnd, snd_ssthresh) or a socket value (cwnd) of the connection this endpoint sends on.
	public long getValue(boolean tcpInfo, String name) {
		return connection.getValue(tcpInfo, name);
	}
}
