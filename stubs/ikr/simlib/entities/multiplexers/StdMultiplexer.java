// Stand-in for IKR SimLib: hands every message from its inputs "input 1" .. "input n" straight to its output.
package ikr.simlib.entities.multiplexers;

import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.input.InputPort;

public class StdMultiplexer extends Entity {
	public StdMultiplexer(int inputs, SimNode node) {
		super(node);
		for (int i = 1; i <= inputs; i++) {
			addPort(new InputPort(this, "input " + i));
		}
	}

	@Override
	public void receive(InputPort input, Message message) {
		getOutput().send(message);
	}
}
