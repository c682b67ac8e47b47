// Stand-in for IKR SimLib: a FIFO queue that hands its head on as soon as the next entity can take it.
package ikr.simlib.entities.queues;

import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.OutputPort;

import java.util.ArrayDeque;

public class QueuingEntity extends Entity {
	private final ArrayDeque<Message> queue = new ArrayDeque<>();
	private final long maxBytes;
	private long bytes;

	private QueuingEntity(SimNode node, long maxBytes) {
		super(node);
		this.maxBytes = maxBytes;
	}

	public static QueuingEntity createBoundedFIFOQueue(SimNode node, long maxBytes) {
		return new QueuingEntity(node, maxBytes);
	}

	public static QueuingEntity createUnboundedFIFOQueue(SimNode node) {
		return new QueuingEntity(node, Long.MAX_VALUE);
	}

	@Override
	public void receive(InputPort input, Message message) {
		if (bytes + message.getLength() > maxBytes) {
			return;
		}
		queue.add(message);
		bytes += message.getLength();
		outputFree(getOutput());
	}

	@Override
	public void outputFree(OutputPort output) {
		while (!queue.isEmpty() && output.isFree()) {
			Message head = queue.poll();
			bytes -= head.getLength();
			output.send(head);
		}
	}
}
