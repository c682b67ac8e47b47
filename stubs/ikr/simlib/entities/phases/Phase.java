// Stand-in for IKR SimLib: the base of service phases.
package ikr.simlib.entities.phases;

import ikr.simlib.entities.Entity;
import ikr.simlib.model.SimNode;

public abstract class Phase extends Entity {
	protected Phase(SimNode node) {
		super(node);
	}
}
