// Stand-in for IKR SimLib: a named node of the model tree.
package ikr.simlib.model;

public class SimNode {
	private final SimNode parent;
	private final String name;

	public SimNode(SimNode parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	public SimNode createChildNode(String childName) {
		return new SimNode(this, childName);
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return parent == null ? name : parent.getFullName() + "." + name;
	}
}
