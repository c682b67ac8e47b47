// Stand-in for IKR SimLib: the base of message generators.
package ikr.simlib.entities.generators;

import ikr.simlib.entities.Entity;
import ikr.simlib.model.SimNode;

public abstract class Generator extends Entity {
	protected Generator(SimNode node) {
		super(node);
	}
}
