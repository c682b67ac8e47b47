// Stand-in for IKR SimLib: the base of statistics, which keep one value per batch for the results report.
package ikr.simlib.statistics;

import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.model.SimNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class Statistic {
	private final SimNode node;
	private final List<Double> batchValues = new ArrayList<>();
	private double sum;

	protected Statistic(SimNode node) {
		this.node = node;
		getAll().add(this);
	}

	public static List<Statistic> getAll() {
		return Calendar.getInstance().getRunData(Statistic.class, ArrayList::new);
	}

	public void add(double value) {
		sum += value;
	}

	public void reset() {
		sum = 0;
	}

	public void endBatch(Duration batch) {
		batchValues.add(batchValue(sum, batch.toSeconds()));
		sum = 0;
	}

	protected abstract double batchValue(double sum, double seconds);

	@Override
	public String toString() {
		StringBuilder line = new StringBuilder(node.getFullName() + ":");
		for (double value : batchValues) {
			line.append(String.format(Locale.ROOT, " %.3f", value));
		}
		double mean = batchValues.stream().mapToDouble(Double::doubleValue).average().orElse(0);
		return line.append(String.format(Locale.ROOT, " mean %.3f", mean)).toString();
	}
}
