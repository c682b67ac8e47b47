// Stand-in for IKR SimLib: the base of distributions, and the system random number generator.
package ikr.simlib.distributions;

import ikr.simlib.random.RandomNumberGenerator;

public abstract class Distribution {
	private static RandomNumberGenerator defaultRNG;

	public static RandomNumberGenerator getDefaultRNG() {
		return defaultRNG;
	}

	public static void setDefaultRNG(RandomNumberGenerator rng) {
		defaultRNG = rng;
	}

	public abstract double sample();
}
