// Stand-in for IKR SimLib: a named port of an entity, shown every message that passes it.
package ikr.simlib.ports;

import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;
import ikr.simlib.meters.Meter;

import java.util.ArrayList;
import java.util.List;

public abstract class Port {
	private final Entity owner;
	private final String name;
	private final List<Meter> meters = new ArrayList<>();

	protected Port(Entity owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	public Entity getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}

	public void attachMeter(Meter meter) {
		meters.add(meter);
	}

	protected void showToMeters(Message message) {
		for (Meter meter : meters) {
			meter.update(message);
		}
	}
}
