// Stand-in for IKR protocol support: a client sends each message at its input as that many bytes; the server puts a message of the same length on its output once all of them arrived.
package ikr.protocolsupport.entities.endpoints;

import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.input.InputPort;

import java.util.ArrayDeque;

public class VolumeControlledConnectionEndpoint extends BidirectionalConnectionEndpoint {
	private final ArrayDeque<Message> unacknowledgedMessages = new ArrayDeque<>();
	private long bytesArrived;

	public VolumeControlledConnectionEndpoint(SimNode node, Stack stack, boolean isServer,
			BidirectionalConnectionEndpoint server, boolean optionA, boolean optionB, Object... references) {
		super(node, stack);
		if (!isServer) {
			open(server);
		}
	}

	@Override
	public void receive(InputPort input, Message message) {
		unacknowledgedMessages.add(message);
		connection.send(message.getLength());
	}

	@Override
	public void received(BidirectionalConnectionEndpoint from, long bytes) {
		VolumeControlledConnectionEndpoint client = (VolumeControlledConnectionEndpoint) from;
		client.bytesArrived += bytes;
		while (!client.unacknowledgedMessages.isEmpty()
				&& client.unacknowledgedMessages.peek().getLength() <= client.bytesArrived) {
			Message message = client.unacknowledgedMessages.poll();
			client.bytesArrived -= message.getLength();
			getOutput().send(message);
		}
	}
}
