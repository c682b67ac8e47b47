// Stand-in for IKR SimLib: hands out generators seeded from the seed index and their names.
package ikr.simlib.random;

public class IndependentRNGFactory {
	private static int seedIndex;
	private static JavaRandomNumberGeneratorFactory factory;

	public static void initialize(int seedIndex, JavaRandomNumberGeneratorFactory factory) {
		IndependentRNGFactory.seedIndex = seedIndex;
		IndependentRNGFactory.factory = factory;
	}

	public static RandomNumberGenerator getNewRNG(String name) {
		return factory.create(((long) seedIndex << 32) ^ name.hashCode());
	}
}
