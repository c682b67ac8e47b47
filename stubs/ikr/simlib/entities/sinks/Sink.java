// Stand-in for IKR SimLib: takes every message.
package ikr.simlib.entities.sinks;

import ikr.simlib.entities.Entity;
import ikr.simlib.model.SimNode;

public class Sink extends Entity {
	public Sink(SimNode node) {
		super(node);
	}
}
