// Stand-in for IKR SimLib: resets the statistics after the transient phase, ends each batch, and stops after the last.
package ikr.simlib.control.simulationcontrol;

import ikr.simlib.control.SimEnvironment;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.statistics.Statistic;

public class ControlTimer {
	public ControlTimer(Duration transientTime, Duration batchTime) {
		Calendar calendar = Calendar.getInstance();
		int batches = calendar.getRunData(SimEnvironment.class, () -> new SimEnvironment(new String[0]))
				.getNumberOfBatches();
		PointInTime start = PointInTime.ZERO.plus(transientTime);
		if (transientTime.isGreaterThan(Duration.ZERO)) {
			calendar.postEvent(() -> Statistic.getAll().forEach(Statistic::reset), null, start);
		}
		for (int batch = 1; batch <= batches; batch++) {
			boolean last = batch == batches;
			calendar.postEvent(() -> {
				Statistic.getAll().forEach(statistic -> statistic.endBatch(batchTime));
				if (last) {
					calendar.stop();
				}
			}, null, start.plus(batchTime.multiplyBy(batch)));
		}
	}
}
