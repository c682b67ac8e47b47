// Stand-in for IKR SimLib: the port by which an entity hands messages on.
package ikr.simlib.ports.output;

import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;
import ikr.simlib.ports.Port;
import ikr.simlib.ports.input.InputPort;

public class OutputPort extends Port {
	private InputPort peer;

	public OutputPort(Entity owner, String name) {
		super(owner, name);
	}

	public void connect(InputPort input) {
		peer = input;
		input.setPeer(this);
	}

	public boolean isFree() {
		return peer == null || peer.isFree();
	}

	public void send(Message message) {
		showToMeters(message);
		if (peer != null) {
			peer.put(message);
		}
	}
}
