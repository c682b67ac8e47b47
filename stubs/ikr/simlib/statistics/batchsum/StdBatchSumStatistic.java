// Stand-in for IKR SimLib: per batch, the sum of the values.
package ikr.simlib.statistics.batchsum;

import ikr.simlib.model.SimNode;
import ikr.simlib.statistics.Statistic;

public class StdBatchSumStatistic extends Statistic {
	public StdBatchSumStatistic(SimNode node) {
		super(node);
	}

	@Override
	protected double batchValue(double sum, double seconds) {
		return sum;
	}
}
