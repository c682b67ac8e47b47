// Stand-in for IKR protocol support: a FIFO that drops frames past "QSize" bytes, sends at "BandwidthInMBits", then delays by "DelayInSeconds".
package ikr.protocolsupport.entities;

import ikr.simlib.distributions.continuous.ConstantDistribution;
import ikr.simlib.entities.Entity;
import ikr.simlib.entities.phases.StochasticInfiniteServer;
import ikr.simlib.entities.phases.UnitPhase;
import ikr.simlib.entities.queues.QueuingEntity;
import ikr.simlib.events.time.Duration;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

public class Link extends Entity {
	private final double bandwidthInMBits;
	private final Duration delay;
	private final int qSize;

	public Link(SimNode node, Parameters pars) {
		this(node, pars, false);
	}

	protected Link(SimNode node, Parameters pars, boolean neverDrops) {
		super(node);
		bandwidthInMBits = pars.get(node, "BandwidthInMBits").asDouble();
		delay = Duration.fromSeconds(pars.get(node, "DelayInSeconds").asDouble());
		qSize = pars.get(node, "QSize").asInteger();
		QueuingEntity queue = neverDrops ? QueuingEntity.createUnboundedFIFOQueue(node.createChildNode("Queue"))
				: QueuingEntity.createBoundedFIFOQueue(node.createChildNode("Queue"), qSize);
		UnitPhase transmission = new UnitPhase(Duration.fromMicroSeconds(8 / bandwidthInMBits), node.createChildNode("Transmission"));
		StochasticInfiniteServer propagation = new StochasticInfiniteServer(new ConstantDistribution(delay.toSeconds()),
				node.createChildNode("Propagation"));
		queue.connect("output", transmission, "input");
		transmission.connect("output", propagation, "input");
		addPort(queue.getInput());
		addPort(propagation.getOutput());
	}

	public double getBandwidthInMBits() {
		return bandwidthInMBits;
	}

	public Duration getDelayInSeconds() {
		return delay;
	}

	public int getQSize() {
		return qSize;
	}
}
