// Stand-in for IKR SimLib: the base of entities, with named ports ("input" and "output" by default).
package ikr.simlib.entities;

import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.Port;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.OutputPort;

import java.util.HashMap;
import java.util.Map;

public abstract class Entity {
	private final SimNode node;
	private final Map<String, Port> ports = new HashMap<>();

	protected Entity(SimNode node) {
		this.node = node;
		addPort(new InputPort(this, "input"));
		addPort(new OutputPort(this, "output"));
	}

	protected <P extends Port> P addPort(P port) {
		ports.put(port.getName(), port);
		return port;
	}

	public Port getPortByName(String name) {
		return ports.get(name);
	}

	public InputPort getInput() {
		return (InputPort) getPortByName("input");
	}

	public OutputPort getOutput() {
		return (OutputPort) getPortByName("output");
	}

	public void connect(String myPort, Entity other, String otherPort) {
		((OutputPort) getPortByName(myPort)).connect((InputPort) other.getPortByName(otherPort));
	}

	public SimNode getNode() {
		return node;
	}

	public String getName() {
		return node.getName();
	}

	public boolean isFree(InputPort input) {
		return true;
	}

	public void receive(InputPort input, Message message) {
	}

	public void outputFree(OutputPort output) {
	}
}
