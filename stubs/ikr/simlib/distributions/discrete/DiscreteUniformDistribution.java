// Stand-in for IKR SimLib: uniform over the integers between two bounds, both included.
package ikr.simlib.distributions.discrete;

import ikr.simlib.distributions.Distribution;
import ikr.simlib.random.RandomNumberGenerator;

public class DiscreteUniformDistribution extends Distribution {
	private final int low;
	private final int high;
	private final RandomNumberGenerator rng = getDefaultRNG();

	public DiscreteUniformDistribution(int low, int high) {
		this.low = low;
		this.high = high;
	}

	@Override
	public double sample() {
		return low + (int) ((high - low + 1) * rng.nextDouble());
	}
}
