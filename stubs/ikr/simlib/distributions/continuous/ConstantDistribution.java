// Stand-in for IKR SimLib: always the same value.
package ikr.simlib.distributions.continuous;

import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.random.RandomNumberGenerator;

public class ConstantDistribution extends ContinuousDistribution {
	private final double mean;

	public ConstantDistribution(double mean) {
		this.mean = mean;
	}

	public ConstantDistribution(SimNode node, Parameters pars, RandomNumberGenerator rng) {
		this(pars.get(node, "Mean").asDouble());
	}

	@Override
	public double sample() {
		return mean;
	}
}
