// Stand-in for IKR SimLib: sends a message from its factory (or of a sampled size) after every inter-arrival time.
package ikr.simlib.entities.generators;

import ikr.simlib.distributions.Distribution;
import ikr.simlib.distributions.continuous.ContinuousDistribution;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.messages.MessageFactory;
import ikr.simlib.model.SimNode;

public class StdGenerator extends Generator {
	public StdGenerator(ContinuousDistribution interArrivalTime, Distribution size, SimNode node,
			MessageFactory factory, boolean firstAtZero) {
		super(node);
		Calendar calendar = Calendar.getInstance();
		CalendarCallback generate = new CalendarCallback() {
			@Override
			public void execute() {
				getOutput().send(factory != null ? factory.createMessage() : new Message((long) size.sample()));
				calendar.postEvent(this, null, next(calendar.getSystemTime(), interArrivalTime));
			}
		};
		calendar.postEvent(generate, null, firstAtZero ? PointInTime.ZERO : next(PointInTime.ZERO, interArrivalTime));
	}

	private static PointInTime next(PointInTime now, ContinuousDistribution interArrivalTime) {
		return now.plus(Duration.fromSeconds(interArrivalTime.sample()));
	}
}
