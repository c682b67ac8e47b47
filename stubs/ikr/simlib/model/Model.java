// Stand-in for IKR SimLib: the base of a model, holding its root node.
package ikr.simlib.model;

public abstract class Model {
	protected final SimNode simNode;

	public Model(String name) {
		simNode = new SimNode(null, name);
	}
}
