// Stand-in for IKR SimLib: per batch, the sum of the values divided by the batch's seconds.
package ikr.simlib.statistics.rate;

import ikr.simlib.model.SimNode;
import ikr.simlib.statistics.Statistic;

public class StdRateStatistic extends Statistic {
	public StdRateStatistic(SimNode node) {
		super(node);
	}

	@Override
	protected double batchValue(double sum, double seconds) {
		return sum / seconds;
	}
}
