// Stand-in for IKR SimLib: the port by which an entity takes messages.
package ikr.simlib.ports.input;

import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;
import ikr.simlib.ports.Port;
import ikr.simlib.ports.output.OutputPort;

public class InputPort extends Port {
	private OutputPort peer;

	public InputPort(Entity owner, String name) {
		super(owner, name);
	}

	public void setPeer(OutputPort peer) {
		this.peer = peer;
	}

	public boolean isFree() {
		return getOwner().isFree(this);
	}

	public void put(Message message) {
		showToMeters(message);
		getOwner().receive(this, message);
	}

	public void signalFree() {
		if (peer != null) {
			peer.getOwner().outputFree(peer);
		}
	}
}
