// Stand-in for IKR SimLib: creates generators backed by java.util.Random.
package ikr.simlib.random;

import java.util.Random;

public class JavaRandomNumberGeneratorFactory {
	public RandomNumberGenerator create(long seed) {
		return new Random(seed)::nextDouble;
	}
}
