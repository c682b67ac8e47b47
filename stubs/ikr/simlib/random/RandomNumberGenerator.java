// Stand-in for IKR SimLib: a source of uniform random numbers in [0, 1).
package ikr.simlib.random;

public interface RandomNumberGenerator {
	double nextDouble();
}
