// Stand-in for IKR protocol support: a TCP connection between two stacks whose sending end transfers without end.
package ikr.protocolsupport.net;

import ikr.protocolsupport.entities.endpoints.BidirectionalConnectionEndpoint;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

public class BiDirectionalConnection {
	private final SimNode node;
	private final BidirectionalConnectionEndpoint client;

	public BiDirectionalConnection(SimNode node, Parameters pars, Stack[] stacks) {
		this(node, pars, stacks[pars.get(node, "ClientStack").asInteger()], stacks[pars.get(node, "ServerStack").asInteger()]);
	}

	public BiDirectionalConnection(SimNode node, Parameters pars, Stack client, Stack server) {
		this(node, client, server, false);
	}

	public BiDirectionalConnection(SimNode node, Stack clientStack, Stack serverStack, boolean serverSends) {
		this.node = node;
		client = new BidirectionalConnectionEndpoint(node.createChildNode("Client"), clientStack);
		BidirectionalConnectionEndpoint server = new BidirectionalConnectionEndpoint(node.createChildNode("Server"), serverStack);
		Stack.Connection connection = serverSends ? server.open(client) : client.open(server);
		Calendar.getInstance().postEvent(() -> connection.send(Long.MAX_VALUE), null, PointInTime.ZERO);
	}

	public BidirectionalConnectionEndpoint getClient() {
		return client;
	}

	public SimNode getNode() {
		return node;
	}

	public String getName() {
		return node.getName();
	}
}
