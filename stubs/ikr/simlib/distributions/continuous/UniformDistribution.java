// Stand-in for IKR SimLib: uniform between two bounds, drawn from the system random number generator.
package ikr.simlib.distributions.continuous;

import ikr.simlib.random.RandomNumberGenerator;

public class UniformDistribution extends ContinuousDistribution {
	private final double low;
	private final double high;
	private final RandomNumberGenerator rng = getDefaultRNG();

	public UniformDistribution(double low, double high) {
		this.low = low;
		this.high = high;
	}

	@Override
	public double sample() {
		return low + (high - low) * rng.nextDouble();
	}
}
