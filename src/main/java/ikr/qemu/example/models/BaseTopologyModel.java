/*
 * Builds a two-host network for simulation models: a client stack and a server stack joined by two
 * independent one-way paths. Each path is a bounded bottleneck queue, a per-byte serving phase at
 * the bottleneck rate and a constant one-way delay. A subclass gets both stacks and the derived
 * RTT and bandwidth-delay product through protected fields, and attaches its own endpoints to the
 * stacks after this constructor returns. The constructor also records traffic in and out of each
 * stack to a pcap file, creates the transient/batch control timer and prints the calendar time
 * every 10 s.
 */
package ikr.qemu.example.models;

import ikr.pcapsupport.PcapMeter;
import ikr.qemu.tcpmuxxer.TCPMuxxerHost;
import ikr.simlib.control.simulationcontrol.ControlTimer;
import ikr.simlib.distributions.continuous.ConstantDistribution;
import ikr.simlib.entities.phases.InfiniteServer;
import ikr.simlib.entities.phases.Phase;
import ikr.simlib.entities.phases.StochasticInfiniteServer;
import ikr.simlib.entities.phases.UnitPhase;
import ikr.simlib.entities.queues.QueuingEntity;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.events.time.TimeUnits;
import ikr.simlib.model.Model;
import ikr.simlib.parameters.Parameters;

public abstract class BaseTopologyModel extends Model {
	/**
	 * Referencing data flow transfer entity ends between nodes.
	 */
	protected final TCPMuxxerHost clientStack;
	protected final TCPMuxxerHost serverStack;

	/**
	 * Natural measures of the network, intuitive to understand.
	 */
	protected final double bottleneckBandwidthMbps;
	protected final double oneWayDelayMs;

	/**
	 * Derived delay and buffer queue measures.
	 */
	protected final double rtt;
	protected final int bdpBytes;
	 
	/**
	 * Uses 10 Mbit/s and a 50 ms one-way delay as defaults; parameters of the same names still
	 * override them.
	 */
	public BaseTopologyModel(String name, Parameters par, Duration transientTime, Duration batchTime) {
		this(name, par, transientTime, batchTime, 10, 50);
	}
	
	/**
	 * The int arguments are only fallbacks: the parameters bottleneckBandwidthMbps and
	 * oneWayDelayMs win when present, and either must parse as an integer because both are read
	 * with asInteger.
	 */
	public BaseTopologyModel(String name, Parameters par, Duration transientTime, Duration batchTime,
			int bottleneckBandwidthMbps, int oneWayDelayMs) {
		super(name);
		
		// construct and initialize configuration elements
		
		this.bottleneckBandwidthMbps = par.getOrUseDefault("bottleneckBandwidthMbps", bottleneckBandwidthMbps + "").asInteger();
		this.oneWayDelayMs = par.getOrUseDefault("oneWayDelayMs", oneWayDelayMs + "").asInteger();
		// RTT in milliseconds is twice the one-way delay, so the 50 ms default gives 100 ms.
		rtt = 2.0 * this.oneWayDelayMs;
		// Worked example with the defaults: 10 Mbit/s is 10 * 1000 / 8 = 1250 bytes per ms, and
		// times the 100 ms RTT that gives 125000 bytes; the cast drops any fraction.
		bdpBytes = (int)(this.bottleneckBandwidthMbps * 1000.0 / 8.0 * rtt); // Mbit/s --> bytes per ms, times RTT in ms --> bytes

		// Each stack gets 16 times the BDP as its buffer argument, which is 2000000 with the
		// defaults.
		clientStack = new TCPMuxxerHost(simNode.createChildNode("ClientStack"),
				par, 16 * bdpBytes, 1);
		serverStack = new TCPMuxxerHost(simNode.createChildNode("ServerStack"),
				par, 16 * bdpBytes, 1);

		// construct and initialize model elements

		QueuingEntity bottleneckQueueClientToServer = QueuingEntity.createBoundedFIFOQueue(
				simNode.createChildNode("BottleneckQueueClientToServer"), bdpBytes);

		// Serving time per unit is 8 / bandwidth microseconds, the time one byte of 8 bits takes
		// at the bottleneck rate: 0.8 µs at 10 Mbit/s.
		Phase bottleneckPhaseClientToServer = 
				new UnitPhase(Duration.fromMicroSeconds(1.0 * 8 / this.bottleneckBandwidthMbps),
						simNode.createChildNode("BottleneckPhaseClientToServer"));

		// Unbounded, so it places no limit of its own on the path; it only sits between the
		// bottleneck phase and the delay stage.
		QueuingEntity glueQueueClientToServer = QueuingEntity.createUnboundedFIFOQueue(
				simNode.createChildNode("GlueQueueClientToServer"));

		// An infinite server delays every packet by the same constant in seconds (50 ms becomes
		// 0.05) without serializing them, which keeps delay separate from the bandwidth limit.
		InfiniteServer latencyPhaseClientToServer = new StochasticInfiniteServer(
				new ConstantDistribution(this.oneWayDelayMs / 1000.0),
				simNode.createChildNode("LatencyPhaseClientToServer"));

		QueuingEntity glueQueue2ClientToServer = QueuingEntity.createUnboundedFIFOQueue(
				simNode.createChildNode("GlueQueue2ClientToServer"));

		// The server-to-client direction mirrors the client-to-server one with identical sizes and
		// timings, so the two paths are symmetric.
		QueuingEntity bottleneckQueueServerToClient = QueuingEntity.createBoundedFIFOQueue(
				simNode.createChildNode("BottleneckQueueServerToClient"), bdpBytes);

		Phase phaseServerToClient = 
				new UnitPhase(Duration.fromMicroSeconds(1.0 * 8 / this.bottleneckBandwidthMbps),
						simNode.createChildNode("BottleneckPhaseServerToClient"));

		QueuingEntity glueQueueServerToClient = QueuingEntity.createUnboundedFIFOQueue(
				simNode.createChildNode("GlueQueueServerToClient"));

		InfiniteServer latencyPhaseServerToClient = new StochasticInfiniteServer(
				new ConstantDistribution(this.oneWayDelayMs / 1000.0),
				simNode.createChildNode("LatencyPhaseServerToClient"));

		QueuingEntity glueQueue2ServerToClient = QueuingEntity.createUnboundedFIFOQueue(
				simNode.createChildNode("GlueQueue2ServerToClient"));

		// connect
		clientStack.getOutput().connect(bottleneckQueueClientToServer.getInput());
		// Wiring in each direction runs stack output, bounded queue, bottleneck phase, glue queue,
		// delay server, second glue queue, then the peer stack's input.
		bottleneckQueueClientToServer.connect("output", bottleneckPhaseClientToServer, "input");
		bottleneckPhaseClientToServer.connect("output", glueQueueClientToServer, "input");
		glueQueueClientToServer.connect("output", latencyPhaseClientToServer, "input");
		latencyPhaseClientToServer.connect("output", glueQueue2ClientToServer, "input");
		glueQueue2ClientToServer.getOutput().connect(serverStack.getInput());

		serverStack.getOutput().connect(bottleneckQueueServerToClient.getInput());
		bottleneckQueueServerToClient.connect("output", phaseServerToClient, "input");
		phaseServerToClient.connect("output", glueQueueServerToClient, "input");
		glueQueueServerToClient.connect("output", latencyPhaseServerToClient, "input");
		latencyPhaseServerToClient.connect("output", glueQueue2ServerToClient, "input");
		glueQueue2ServerToClient.getOutput().connect(clientStack.getInput());

		// pcap meters recording the traffic in and out of both stacks
		PcapMeter clientMeter = new PcapMeter("ClientStack.pcap");
		// Input and output of one stack go to the same meter, so each pcap file holds both
		// directions as seen at that stack.
		clientMeter.attachInput(clientStack.getInput());
		clientMeter.attachInput(clientStack.getOutput());
		PcapMeter serverMeter = new PcapMeter("ServerStack.pcap");
		serverMeter.attachInput(serverStack.getInput());
		serverMeter.attachInput(serverStack.getOutput());

		// The timer is not stored; it receives the transient and batch durations that the subclass
		// passed in.
		new ControlTimer(transientTime, batchTime);

		// Example for event that outputs system time every 10s
		CalendarCallback cb = new CalendarCallback() {
			@Override
			public void execute() {
				// Reads the current calendar time and prints it in seconds with six decimals. It
				// then posts this same callback 10 s later, so it repeats for the whole run.
				PointInTime now = Calendar.getInstance().getSystemTime();
				System.out.println(now.toString(TimeUnits.s, 6));
				Calendar.getInstance().postEvent(this, null, now.plus(Duration.fromSeconds(10)));
			}
		};
		// First firing is at time zero.
		Calendar.getInstance().postEvent(cb, null, PointInTime.ZERO);
	}
}
