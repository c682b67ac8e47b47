// Stand-in for IKR SimLib: the base of phases that serve any number of messages at once.
package ikr.simlib.entities.phases;

import ikr.simlib.model.SimNode;

public abstract class InfiniteServer extends Phase {
	protected InfiniteServer(SimNode node) {
		super(node);
	}
}
