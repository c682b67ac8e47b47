// Stand-in for IKR protocol support: at the end of every interval writes "<time s>,<bit/s>" for what passed.
package ikr.protocolsupport.meters;

import ikr.protocolsupport.logging.LineWriter;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.events.time.TimeUnits;
import ikr.simlib.messages.Message;
import ikr.simlib.meters.Meter;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

public class IntervalRateTracer extends Meter {
	private LineWriter writer;
	private long bytes;

	public IntervalRateTracer(SimNode node, Parameters pars, Duration interval) {
		this(node, pars, interval, false);
	}

	public IntervalRateTracer(SimNode node, Parameters pars, Duration interval, boolean continuous) {
		Calendar calendar = Calendar.getInstance();
		calendar.postEvent(new CalendarCallback() {
			@Override
			public void execute() {
				PointInTime now = calendar.getSystemTime();
				if (bytes > 0 || continuous) {
					writer.writeLine(now.toString(TimeUnits.s, 6) + "," + bytes * 8 / interval.toSeconds());
				}
				bytes = 0;
				calendar.postEvent(this, null, now.plus(interval));
			}
		}, null, PointInTime.ZERO.plus(interval));
	}

	public void setLineWriter(LineWriter writer) {
		this.writer = writer;
	}

	@Override
	public void update(Message message) {
		bytes += message.getLength();
	}
}
