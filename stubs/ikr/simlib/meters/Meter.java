// Stand-in for IKR SimLib: the base of meters, which see the messages passing the ports they are attached to.
package ikr.simlib.meters;

import ikr.simlib.messages.Message;
import ikr.simlib.ports.Port;

public abstract class Meter {
	public void attachInput(Port port) {
		port.attachMeter(this);
	}

	public abstract void update(Message message);
}
