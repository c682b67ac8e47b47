// Stand-in for IKR SimLib: the base of continuous distributions.
package ikr.simlib.distributions.continuous;

import ikr.simlib.distributions.Distribution;

public abstract class ContinuousDistribution extends Distribution {
}
