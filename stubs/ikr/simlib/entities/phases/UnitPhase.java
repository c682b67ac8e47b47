// Stand-in for IKR SimLib: serves one message at a time for its length times the time per byte.
package ikr.simlib.entities.phases;

import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.input.InputPort;

public class UnitPhase extends Phase {
	private final Duration timePerByte;
	private boolean busy;

	public UnitPhase(Duration timePerByte, SimNode node) {
		super(node);
		this.timePerByte = timePerByte;
	}

	@Override
	public boolean isFree(InputPort input) {
		return !busy;
	}

	@Override
	public void receive(InputPort input, Message message) {
		busy = true;
		Calendar calendar = Calendar.getInstance();
		calendar.postEvent(() -> {
			busy = false;
			getOutput().send(message);
			getInput().signalFree();
		}, null, calendar.getSystemTime().plus(timePerByte.multiplyBy(message.getLength())));
	}
}
