// Stand-in for IKR SimLib: delays every message by a sample of its distribution in seconds.
package ikr.simlib.entities.phases;

import ikr.simlib.distributions.Distribution;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.input.InputPort;

public class StochasticInfiniteServer extends InfiniteServer {
	private final Distribution delay;

	public StochasticInfiniteServer(Distribution delay, SimNode node) {
		super(node);
		this.delay = delay;
	}

	@Override
	public void receive(InputPort input, Message message) {
		Calendar calendar = Calendar.getInstance();
		calendar.postEvent(() -> getOutput().send(message), null,
				calendar.getSystemTime().plus(Duration.fromSeconds(delay.sample())));
	}
}
