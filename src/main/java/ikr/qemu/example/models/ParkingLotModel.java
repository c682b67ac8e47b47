/*
 * Builds a parking-lot topology from parameters: a central client and a central server joined by a
 * chain of crossroads. At crossroad i a further client injects traffic into the shared forward
 * path and a matching server takes its traffic off it, so the central flow crosses every
 * bottleneck link. Stacks live in one array, clients first and then servers, and
 * getClient/getServer map an index onto it. The constructor redirects stdout and stderr into
 * per-model files and configures each stack (sysctls, MTU, meters, pcap). It then wires the
 * forward pipeline crossroad by crossroad with createCrossroadClientToServer, adds separate return
 * links, and finally opens TCP connections and starts the control timer.
 */
package ikr.qemu.example.models;

import ikr.pcapsupport.PcapMeter;
import ikr.protocolsupport.entities.Link;
import ikr.protocolsupport.entities.nodes.StaticIPDemultiplexer;
import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.LoggingMeter;
import ikr.protocolsupport.meters.DataMsgShortTermRateMeter;
import ikr.protocolsupport.net.BiDirectionalConnection;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.qemu.example.tools.TeePrintStream;
import ikr.qemu.tcpmuxxer.TCPMuxxerHost;
import ikr.simlib.SimLibFormatter;
import ikr.simlib.control.SimTreeApplication;
import ikr.simlib.control.simulationcontrol.ControlTimer;
import ikr.simlib.entities.multiplexers.StdMultiplexer;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.events.time.TimeUnits;
import ikr.simlib.meters.length.MessageLengthMeter;
import ikr.simlib.model.Model;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.OutputPort;
import ikr.simlib.random.IndependentRNGFactory;
import ikr.simlib.random.JavaRandomNumberGeneratorFactory;
import ikr.simlib.random.RandomNumberGenerator;
import ikr.simlib.statistics.batchsum.StdBatchSumStatistic;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ParkingLotModel extends Model {
	/**
	 * Clients and servers together; with the default 4 crossroads this is 5 + 5 = 10.
	 */
	private final int totalNumberOfStacks;
	private final int numberOfCrossRoads;
	private final int numberOfClients;
	private final int numberOfServers;
	/**
	 * Indices below numberOfClients are clients and the rest are servers; index 0 and index
	 * numberOfClients are the central pair.
	 */
	private final TCPMuxxerHost[] stacks;
	private final String logPath;
	private final Stack.NetworkProtocol prot;
	private final Duration transientPhaseTime;
	private final Duration batchPhaseTime;
	/**
	 * One congestion control name per stack index; stacks past its end use
	 * defaultCongestionControl.
	 */
	private final String[] congestionControl;
	private final String defaultCongestionControl;
	
	public static void main(String[] args) {
		new SimTreeApplication("ParkingLotModel", args)
		{
			@Override
			protected RandomNumberGenerator createSystemRNG()
			{
				IndependentRNGFactory.initialize(simEnvironment.getSeedIndex(),
						new JavaRandomNumberGeneratorFactory());
				return IndependentRNGFactory.getNewRNG(getClass().getName());
			}

			@Override
			protected Model createModel(Parameters pars)
			{
				// Started from main, the model always flushes every write to the console and to
				// the log files.
				return new ParkingLotModel(pars, true);
			}
		}.run();
	}

	public ParkingLotModel(Parameters pars, boolean immediateFlush) {
		super(pars.getOrUseDefault("ModelName", "ParkingLotModel").asString());

		PrintStream defStderr = System.err;
		// be sure to print progress without delay
		PrintStream nfStdout = new PrintStream(System.out, immediateFlush);
		PrintStream nfStderr = new PrintStream(System.err, immediateFlush);
		try {
			// Each stream is tee'd to the console and to a file named after the model node's full
			// name, with .stdout or .stderr appended.
			System.setOut(new TeePrintStream(nfStdout, new BufferedOutputStream(new FileOutputStream(simNode.getFullName() + ".stdout")), immediateFlush));
			System.setErr(new TeePrintStream(nfStderr, new BufferedOutputStream(new FileOutputStream(simNode.getFullName() + ".stderr")), immediateFlush));
		} catch (Exception e) {
			// If a log file cannot be opened, the saved original stderr is restored so the message
			// still reaches the console, and the run ends with status 1.
			System.setErr(defStderr);
			System.err.println("couldn't start logging to files");
			e.printStackTrace();
			System.exit(1);
		}
		SimLibFormatter.setupAsFormatterForANewRootConsoleHandler();
		numberOfCrossRoads = pars.getOrUseDefault(simNode, "NumberOfCrossRoads", "4").asInteger();
		// Each crossroad adds one client and one server on top of the central pair.
		numberOfServers = numberOfCrossRoads + 1;
		numberOfClients = numberOfCrossRoads + 1;
		prot = (Stack.NetworkProtocol) pars.getOrUseDefault(simNode, "NetworkProtocol", "IPv4").asEnum(Stack.NetworkProtocol.class);
		logPath = pars.getOrUseDefault(simNode, "LoggingPath", "./").asString();

		totalNumberOfStacks = numberOfClients + numberOfServers;
		stacks = new TCPMuxxerHost[totalNumberOfStacks];
		defaultCongestionControl = pars.getOrUseDefault(simNode, "DefaultCongestionControl", "cubic").asString();
		// The default for this vector is the single default name, so without the parameter every
		// stack ends up with that name.
		congestionControl = pars.getOrUseDefault(simNode, "CongestionControl", defaultCongestionControl).asStringVector();
		transientPhaseTime = Duration.fromSeconds(pars.getOrUseDefault(simNode, "TransientDuration", "0").asDouble());
		batchPhaseTime = Duration.fromSeconds(pars.getOrUseDefault(simNode, "BatchDuration", "10").asDouble());
		// Example names: with 5 clients, i=0 gives Client0Stack and i=5 gives Server5Stack,
		// because server names keep the array index rather than the server number.
		for (int i = 0; i < totalNumberOfStacks; ++i) {
			String name = i + "Stack";
			if (i < numberOfClients) {
				name = "Client" + name;
				// BufPerFlow is read with get instead of getOrUseDefault, so it has no default and
				// is looked up under the model's full name, as in <model>.Client0Stack.BufPerFlow.
				int bufPerFlow = pars.get(simNode.getFullName() + "." + name + ".BufPerFlow").asInteger();
				stacks[i] = new TCPMuxxerHost(simNode.createChildNode(name), pars, bufPerFlow, 0);
			} else {
				name = "Server" + name;
				int bufPerFlow = pars.get(simNode.getFullName() + "." + name + ".BufPerFlow").asInteger();
				stacks[i] = new TCPMuxxerHost(simNode.createChildNode(name), pars, bufPerFlow, 1);
			}
			// For IPv4 runs, IPv6 is turned off both globally and on eth0 through sysctls.
			if (prot == Stack.NetworkProtocol.IPv4) {
				stacks[i].setSysctl("net.ipv6.conf.all.disable_ipv6", "1");
				stacks[i].setSysctl("net.ipv6.conf.eth0.disable_ipv6", "1");
			}
			// Optional per-stack volume meters sum message lengths per batch; their flags are
			// looked up under each stack's own node.
			if (pars.getOrUseDefault(stacks[i].getNode(), "VolumeMeterIn", "false").asBoolean()) {
				MessageLengthMeter volMeter = MessageLengthMeter.createWithLongStatistic(new StdBatchSumStatistic(stacks[i].getNode().createChildNode("DataVolumeMeterIn" + i)));
				volMeter.attachInput(stacks[i].getInput());
			}
			if (pars.getOrUseDefault(stacks[i].getNode(), "VolumeMeterOut", "false").asBoolean()) {
				MessageLengthMeter volMeter = MessageLengthMeter.createWithLongStatistic(new StdBatchSumStatistic(stacks[i].getNode().createChildNode("DataVolumeMeterOut" + i)));
				volMeter.attachInput(stacks[i].getOutput());
			}
			
			if (pars.hasParameter(stacks[i].getNode(), "MTU")) {
				stacks[i].setMTU(pars.get(stacks[i].getNode(), "MTU").asInteger());
			}
			
			// Example: with CongestionControl set to two names x, y, stack 0 uses x, stack 1 uses
			// y and every later stack uses the default.
			if (congestionControl.length > i) {
				stacks[i].setSysctl("net.ipv4.tcp_congestion_control", congestionControl[i]);
			} else {
				stacks[i].setSysctl("net.ipv4.tcp_congestion_control", defaultCongestionControl);
			}
			
			// Pcap writing is on unless WritePcap is false, giving one file per stack under
			// logPath that holds both directions.
			if (pars.getOrUseDefault(simNode, "WritePcap", "true").asBoolean()) {
				PcapMeter pcapMeter = new PcapMeter(logPath + simNode.getFullName() + "." + stacks[i].getName() + ".pcap", 1, true);
				pcapMeter.attachInput(stacks[i].getInput());
				pcapMeter.attachInput(stacks[i].getOutput());
			}
			// Off by default. When enabled, input and output each get a short-term rate meter,
			// with a 0.2 s default interval, that writes to its own .InRates or .OutRates file.
			if (pars.getOrUseDefault(simNode, "WriteRateMeter", "false").asBoolean()) {
				Duration interval = Duration.fromSeconds(pars.getOrUseDefault(simNode, "RateMeasurementInterval", "0.2").asDouble());
				
				// separate rate meters for input and output
				DataMsgShortTermRateMeter rateMeterIn = new DataMsgShortTermRateMeter(
						simNode.createChildNode("RateIn" + name), pars, interval, true);
				rateMeterIn.setLineWriter(new LineWriter(logPath + simNode.getFullName() + "." + stacks[i].getName() + ".InRates", true, false));
				rateMeterIn.attachInput(stacks[i].getInput());
				
				DataMsgShortTermRateMeter rateMeterOut = new DataMsgShortTermRateMeter(
						simNode.createChildNode("RateOut" + name), pars, interval, true);
				rateMeterOut.setLineWriter(new LineWriter(logPath + simNode.getFullName() + "." + stacks[i].getName() + ".OutRates", true, false));
				rateMeterOut.attachInput(stacks[i].getOutput());
			}
		}
		
		// connect central client node to cross road pipeline
		Link centralAccessLink = new Link(simNode.createChildNode("CentralAccessLink"), pars);
		// The forward pipeline starts at central client 0, and pipelineOutput always holds the
		// open end that the next crossroad extends.
		getClient(0).getOutput().connect(centralAccessLink.getInput());
		OutputPort pipelineOutput = centralAccessLink.getOutput();
		
		// create cross roads
		for (int i = 1; i <= numberOfCrossRoads; ++i) {
			// Crossroad i extends the pipeline, while server i answers client i over a dedicated
			// return link that bypasses the bottleneck links.
			pipelineOutput = createCrossroadClientToServer(pipelineOutput, i, pars);
			Link link = new Link(simNode.createChildNode("CrossReturnLink" + i), pars);
			link.connect("output", getClient(i), "input");
			getServer(i).getOutput().connect(link.getInput());
		}
		
		// connect cross road pipeline to central server node
		pipelineOutput.connect(getServer(0).getInput());
		
		// establish reverse link from central server node to central client node
		Link link = new Link(simNode.createChildNode("CentralReturnLink"), pars);
		// Return traffic of the central pair also bypasses all crossroads.
		link.connect("output", getClient(0), "input");
		getServer(0).getOutput().connect(link.getInput());
			
		// With NumberOfL4Connections set, each connection is built from its own parameter node
		// plus the whole stack array; otherwise connections are generated per client stack.
		if (pars.hasParameter(simNode, "NumberOfL4Connections")) {
			for (int i = 0; i < pars.get(simNode, "NumberOfL4Connections").asInteger(); ++i) {
				BiDirectionalConnection conn = new BiDirectionalConnection(simNode.createChildNode("L4Connection" + i), pars, stacks);
				// In this branch WriteCwnd is read from each connection's node.
				if (pars.getOrUseDefault(conn.getNode(), "WriteCwnd", "false").asBoolean()) {
					setupCwndLogger(conn, immediateFlush);
				}
			}
		} else {
			int numberOfConns = pars.getOrUseDefault(simNode, "NumberOfL4ConnectionsPerClientStack", "1").asInteger();
			
			for (int i = 0; i < numberOfClients; ++i) {
				// Client i pairs with server i; for example, with 5 clients, client 2 talks to
				// stacks[7], and the clamp keeps the index inside the array.
				int serverNum = numberOfClients + i;
				if (serverNum >= totalNumberOfStacks) {
					serverNum = totalNumberOfStacks - 1;
				}
				for (int j = 0; j < numberOfConns; ++j) {
					BiDirectionalConnection conn = new BiDirectionalConnection(simNode.createChildNode("L4Connection" + j + "OfStack" + i),
							stacks[i], stacks[serverNum], false);
					// In this branch WriteCwnd is read from the model node, so it applies to every
					// generated connection.
					if (pars.getOrUseDefault(simNode, "WriteCwnd", "false").asBoolean()) {
						setupCwndLogger(conn, immediateFlush);
					}
				}
			}
		}
		
		// Transient and batch lengths come from TransientDuration (default 0 s) and BatchDuration
		// (default 10 s).
		new ControlTimer(transientPhaseTime, batchPhaseTime);
		
		// Example for event that outputs system time every 10s
		CalendarCallback cb = new CalendarCallback() {
			@Override
			public void execute() {
				// Prints the calendar time every 10 s from time zero by reposting itself.
				PointInTime now = Calendar.getInstance().getSystemTime();
				System.out.println(now.toString(TimeUnits.s, 6));
				Calendar.getInstance().postEvent(this, null, now.plus(Duration.fromSeconds(10)));
			}
		};
		Calendar.getInstance().postEvent(cb, null, PointInTime.ZERO);
	}

	/**
	 * Adds crossroad index to the forward path. The incoming pipeline and this crossroad's client
	 * are multiplexed onto one bottleneck link, then a static IP demultiplexer sends packets for
	 * this crossroad's server off the path. It returns the port that continues toward the central
	 * server, and the caller chains that port into the next crossroad.
	 */
	private OutputPort createCrossroadClientToServer(final OutputPort outport, final int index, final Parameters pars) {
		TCPMuxxerHost clientCross = getClient(index);
		TCPMuxxerHost serverCross = getServer(index);
		
		// route 0: central server, route 1: this crossroad's server
		InetAddress[] routingTableClientToServer = new InetAddress[2];
		try {
			// stacks[numberOfClients] is server 0, the central server; an unresolved address is
			// only printed, which leaves that table entry null.
			routingTableClientToServer[0] = InetAddress.getByName(stacks[numberOfClients].getIpAddress(prot));
			routingTableClientToServer[1] = InetAddress.getByName(stacks[numberOfClients + index].getIpAddress(prot));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		// Input 1 takes the pipeline and input 2 the crossroad client, so both share the same
		// bottleneck link.
		StdMultiplexer muxClientToServer = new StdMultiplexer(2, simNode.createChildNode("MuxCrossroad" + index));
		
		Link centralBottleneckLink = new Link(simNode.createChildNode("CentralBottleneckLink" + index),  pars);
		Link crossAccessLink = new Link(simNode.createChildNode("CrossAccessLink" + index), pars);
		Link crossOutputLink = new Link(simNode.createChildNode("CrossOutputLink" + index), pars);
		
		StaticIPDemultiplexer demuxClientToServer = new StaticIPDemultiplexer(2,
				simNode.createChildNode("DemuxCrossroad" + index));
		// The wiring below uses output 1 for this crossroad's server and output 0 for the
		// pipeline, in the same order as the table.
		demuxClientToServer.setRoutingTable(routingTableClientToServer, null);
		
		outport.connect((InputPort)muxClientToServer.getPortByName("input 1"));
		clientCross.connect("output", crossAccessLink, "input");
		crossAccessLink.connect("output", muxClientToServer, "input 2");
		muxClientToServer.connect("output", centralBottleneckLink, "input");
		centralBottleneckLink.connect("output", demuxClientToServer, "input");
		demuxClientToServer.getOutput(1).connect(crossOutputLink.getInput());
		crossOutputLink.connect("output", serverCross, "input");
		
		// demuxer output continuing the pipeline towards the central server
		return demuxClientToServer.getOutput(0);
	}

	/**
	 * Logs the cwnd of the connection's client endpoint to logPath + connection name + _cwnd.csv;
	 * unlike the pcap files, this name carries no model prefix. The meter watches both directions
	 * of the client's stack, and the cast relies on that stack being a TCPMuxxerHost.
	 */
	private void setupCwndLogger(final BiDirectionalConnection conn, final boolean immediateFlush) {
		LoggingMeter cwndLogger = new LoggingMeter(simNode.createChildNode("CwndLogger" + conn.getName()),
				logPath + conn.getName() + "_cwnd.csv", conn.getClient(), false, immediateFlush, "cwnd");
		TCPMuxxerHost host = (TCPMuxxerHost)conn.getClient().getStack();
		cwndLogger.attachInput(host.getInput());
		cwndLogger.attachInput(host.getOutput());
	}
	
	/**
	 * Client index i maps directly to stacks[i].
	 */
	private TCPMuxxerHost getClient(final int index) {
		return stacks[index];
	}
	/**
	 * Server index i is offset past all clients: with 5 clients, server 0 is stacks[5].
	 */
	private TCPMuxxerHost getServer(final int index) {
		return stacks[index + numberOfClients];
	}

}
