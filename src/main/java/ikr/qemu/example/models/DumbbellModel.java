/*
 * Builds and runs a dumbbell network simulation. Client and server hosts each sit on their own
 * pair of access links and share one central link per direction, with optional constant-bit-rate
 * sender/sink pairs added beside them. The constructor reads every setting from Parameters and
 * wires a multiplexer, a central Link and an IP demultiplexer for each direction. It then walks
 * the hosts twice: first to create access links and collect per-side maxima of bandwidth, delay
 * and queue size, then to size each host's buffer from those maxima and attach the host. Both
 * demultiplexers' routing tables are filled during the host and CBR loops and installed only
 * afterwards, followed by transport connections, the phase timer and a periodic time print.
 */
package ikr.qemu.example.models;

import ikr.pcapsupport.PcapMeter;
import ikr.protocolsupport.entities.Link;
import ikr.protocolsupport.entities.nodes.StaticIPDemultiplexer;
import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.LoggingMeter;
import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.EthernetFrame;
import ikr.protocolsupport.messages.IPPacket;
import ikr.protocolsupport.messages.factories.DataMsgCopyFactory;
import ikr.protocolsupport.messages.factories.DataMsgFactory;
import ikr.protocolsupport.meters.IntervalRateTracer;
import ikr.protocolsupport.meters.MessageLengthMeterInBits;
import ikr.protocolsupport.meters.SlowStartCheckMeter;
import ikr.protocolsupport.net.BiDirectionalConnection;
import ikr.protocolsupport.net.MACAddress;
import ikr.protocolsupport.net.MacAddressAllocation;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.qemu.example.tools.TeePrintStream;
import ikr.qemu.tcpmuxxer.TCPMuxxerHost;
import ikr.simlib.SimLibFormatter;
import ikr.simlib.control.SimTreeApplication;
import ikr.simlib.control.simulationcontrol.ControlTimer;
import ikr.simlib.distributions.Distribution;
import ikr.simlib.distributions.continuous.ConstantDistribution;
import ikr.simlib.distributions.continuous.ContinuousDistribution;
import ikr.simlib.entities.generators.StdGenerator;
import ikr.simlib.entities.multiplexers.StdMultiplexer;
import ikr.simlib.entities.sinks.Sink;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.events.time.TimeUnits;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.meters.length.MessageLengthMeter;
import ikr.simlib.model.Model;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.random.IndependentRNGFactory;
import ikr.simlib.random.JavaRandomNumberGeneratorFactory;
import ikr.simlib.random.RandomNumberGenerator;
import ikr.simlib.statistics.rate.StdRateStatistic;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DumbbellModel extends Model {

	/**
	 * Counts client and server hosts only, not CBR pairs; clients take indices 0 to
	 * numberOfClients-1 in stacks and in the access link arrays, and servers follow them.
	 */
	private final int totalNumberOfStacks;
	private final int numberOfClients;
	private final int numberOfServers;
	
	/**
	 * Each pair adds one extra port on both multiplexers and both demultiplexers, and two extra
	 * slots in each access link array.
	 */
	private final int numberOfCbrPairs;
	
	private final TCPMuxxerHost[] stacks;
	/**
	 * Prepended directly to every log file name without a separator being added, so it must end in
	 * one; the default is "./".
	 */
	private final String logPath;
	/**
	 * Handed to the tee streams, line writers and most pcap meters created here.
	 */
	private final boolean immediateFlush;
	/**
	 * When true every host gets sysctls that disable IPv6, but the IPv6 routing table entries are
	 * still built.
	 */
	private final boolean ipv4Only;
	
	/**
	 * Both phase durations are read as whole seconds and passed to ControlTimer at the end of the
	 * constructor.
	 */
	private final Duration transientPhaseTime;
	private final Duration batchPhaseTime;
	
	/**
	 * Indexed by stack index across clients and then servers; hosts beyond its length use
	 * defaultCongestionControl. Without a CongestionControl parameter the vector is just the
	 * default value, so only stack 0 takes it from here.
	 */
	private final String[] congestionControl;
	private final String defaultCongestionControl;

	/**
	 * Start the main program.
	 */
	public static void main(String[] args) {
		new SimTreeApplication("DumbbellModel", args) {
			// The factory must be initialized with the run's seed index before getNewRNG is
			// called, so the seed index selects which random streams the run uses.
			protected RandomNumberGenerator createSystemRNG() {
				IndependentRNGFactory.initialize(
						simEnvironment.getSeedIndex(),
						new JavaRandomNumberGeneratorFactory());
				return IndependentRNGFactory.getNewRNG(this.getClass().getName());
			}

			@Override
			protected Model createModel(Parameters pars) {
				return new DumbbellModel(pars);
			}
		}.run();
	}
	
	public DumbbellModel(Parameters pars){
		super(pars.getOrUseDefault("ModelName", "DumbbellModel").asString());
		SimLibFormatter.setupAsFormatterForANewRootConsoleHandler();		
		
		// Read before the output streams are redirected, because the tee streams need it.
		immediateFlush = pars.getOrUseDefault(simNode, "immediateFlush", "false").asBoolean();
		{
			// Keeps the real stderr so a failure can still be reported when stdout was already
			// redirected but opening the stderr file fails.
			PrintStream defStderr = System.err;
			PrintStream nfStdout = new PrintStream(System.out, false);
			PrintStream nfStderr = new PrintStream(System.err, false);
			try {
				// Each tee writes to the console and to a file named after the model node's full
				// name plus ".stdout" or ".stderr", in the working directory rather than under
				// logPath, which is read later.
				System.setOut(new TeePrintStream(nfStdout,
						new BufferedOutputStream(new FileOutputStream(simNode.getFullName() + ".stdout")),immediateFlush));
				System.setErr(new TeePrintStream(nfStderr,
						new BufferedOutputStream(new FileOutputStream(simNode.getFullName() + ".stderr")),immediateFlush));
			} catch (Exception e) {
				System.setErr(defStderr);
				System.err.println("couldn't start logging to files");
				e.printStackTrace();
				// Any failure while opening the log files ends the JVM with status 1.
				System.exit(1);
			}
		}
		
		numberOfClients = pars.getOrUseDefault(simNode,"NumberOfClients","3").asInteger();
		numberOfServers = pars.getOrUseDefault(simNode, "NumberOfServers","3").asInteger();
		numberOfCbrPairs = pars.getOrUseDefault(simNode, "NumberOfCBRPairs","0").asInteger();
		ipv4Only = pars.getOrUseDefault(simNode, "IPv4Only","true").asBoolean();
		
		logPath = pars.getOrUseDefault(simNode, "LoggingPath","./").asString();
		
		// CBR pairs are not counted here; their slots are appended after the hosts in the link
		// arrays.
		totalNumberOfStacks = numberOfClients+numberOfServers;
		
		stacks = new TCPMuxxerHost[totalNumberOfStacks];
		
		defaultCongestionControl = pars.getOrUseDefault(simNode,"DefaultCongestionControl","cubic").asString();
		congestionControl = pars.getOrUseDefault(simNode, "CongestionControl", defaultCongestionControl).asStringVector();
		
		
		int[] crossTrafficStartTimes = pars.getOrUseDefault(simNode, "StartCrossTraffic","10").asIntegerVector();
		int[] crossTrafficStopTimes = pars.getOrUseDefault(simNode, "StopCrossTraffic","10").asIntegerVector();
		transientPhaseTime = Duration.fromSeconds(pars.getOrUseDefault(simNode, "TransientDuration", "0").asInteger());
		batchPhaseTime = Duration.fromSeconds(pars.getOrUseDefault(simNode, "BatchDuration", "10").asInteger());
		
	
		//////create the central structure
		StdMultiplexer muxClientToServer = new StdMultiplexer(numberOfClients+numberOfCbrPairs, simNode.createChildNode("MuxClientToServer"));

		// The central Link is configured from parameters under its own child node, so bandwidth,
		// delay and queue size differ per direction only if both nodes are set.
		Link linkClientToServer = new Link(simNode.createChildNode("CentralLinkClientToServer"), pars);
		checkAndSetupRateStatistic(pars, linkClientToServer);
		
		// Outputs 0 to numberOfServers-1 lead to server hosts and the ones after them to the CBR
		// server sides; the output is chosen through the routing table set at the end.
		StaticIPDemultiplexer demuxClientToServer = new StaticIPDemultiplexer(numberOfServers+numberOfCbrPairs, simNode.createChildNode("DemuxClientToServer"));
		
		StdMultiplexer muxServerToClient = new StdMultiplexer(numberOfServers+numberOfCbrPairs, simNode.createChildNode("MuxServerToClient"));
		
		Link linkServerToClient = new Link(simNode.createChildNode("CentralLinkServerToClient"), pars);
		checkAndSetupRateStatistic(pars, linkServerToClient);
		
		StaticIPDemultiplexer demuxServerToClient = new StaticIPDemultiplexer(numberOfClients+numberOfCbrPairs, simNode.createChildNode("DemuxServerToClient"));
				
		{
			// SamplePeriodInSeconds is read with get, without a default, so it must be configured
			// on the model node when this flag is true. Both tracers observe linkClientToServer,
			// one at its input and one at its output.
			if (pars.getOrUseDefault(simNode, "WriteCentralRateMeter", "false").asBoolean()) {
				IntervalRateTracer rateMeterIn = new IntervalRateTracer(simNode.createChildNode("CentralRateIn"), pars, Duration.fromSeconds(pars.get(simNode, "SamplePeriodInSeconds").asDouble()),true);
				rateMeterIn.setLineWriter(new LineWriter(
						logPath+simNode.getName()+"."+linkClientToServer.getName()+"_InRate.csv", false,immediateFlush));
				rateMeterIn.attachInput(linkClientToServer.getInput());

				IntervalRateTracer rateMeterOut = new IntervalRateTracer(simNode.createChildNode("CentralRateOut"), pars, Duration.fromSeconds(pars.get(simNode, "SamplePeriodInSeconds").asDouble()),true);
				rateMeterOut.setLineWriter(new LineWriter(
						logPath+simNode.getName()+"."+linkClientToServer.getName()+"_OutRate.csv", false,immediateFlush));
				rateMeterOut.attachInput(linkClientToServer.getOutput());
			}
		}

		// Forms the two one-way paths mux to central link to demux; hosts are attached to the open
		// ends in the loop below.
		muxClientToServer.connect("output", linkClientToServer, "input");
		linkClientToServer.connect("output",demuxClientToServer,"input");
		muxServerToClient.connect("output", linkServerToClient, "input");
		linkServerToClient.connect("output",demuxServerToClient,"input");

		// Each table index equals a demultiplexer output index: hosts come first and CBR sides
		// after them. Server-side indices are shifted down by numberOfClients.
		InetAddress[] routingTablev4ClientSide = new InetAddress[numberOfClients+numberOfCbrPairs];
		InetAddress[] routingTablev6ClientSide = new InetAddress[numberOfClients+numberOfCbrPairs];
		InetAddress[] routingTablev4ServerSide = new InetAddress[numberOfServers+numberOfCbrPairs];
		InetAddress[] routingTablev6ServerSide = new InetAddress[numberOfServers+numberOfCbrPairs];
		
		// Layout: host i at slot i, and CBR pair j at totalNumberOfStacks+2j for its client side
		// and totalNumberOfStacks+2j+1 for its server side.
		Link[] accessOutputLinks = new Link[totalNumberOfStacks+2*numberOfCbrPairs];
		Link[] accessInputLinks = new Link[totalNumberOfStacks+2*numberOfCbrPairs];
		
		// The maxima below start at zero and only grow in the first loop; a side with no hosts
		// keeps zero.
		int maxBufferBottleneckToServer = 0;
		int maxBufferBottleneckToClients = 0;
		int maxBufferServerToBottleneck = 0;
		int maxBufferClientToBottleneck = 0;
		
		double maxBandwidthInputToServers = 0;
		double maxBandwidthInputToClients = 0;
		double maxBandwidthOutputFromServers = 0;
		double maxBandwidthOutputFromClients = 0;
		
		Duration maxDelayInputToServers = Duration.ZERO;
		Duration maxDelayInputToClients = Duration.ZERO;
		Duration maxDelayOutputFromServers = Duration.ZERO;
		Duration maxDelayOutputFromClients = Duration.ZERO;
		
		// The first pass only creates access links and records per-side maxima; hosts need all
		// maxima, so they are built in a second pass.
		for(int i = 0; i<totalNumberOfStacks;i++){
			String name = ""+i+"Stack";
			
			if(i<numberOfClients){
				name = "Client"+name;
				
				//create link from stack to multiplexer
				accessOutputLinks[i] = (Link) pars.getOrUseDefault(simNode, "TypeOfAccessOutputLink"+name, "ikr.protocolsupport.entities.NoDropLink").asInstance(Link.class, simNode.createChildNode("AccessOutputLink"+name), pars);
				checkAndSetupRateStatistic(pars, accessOutputLinks[i]);
				if(accessOutputLinks[i].getBandwidthInMBits()>maxBandwidthOutputFromClients) maxBandwidthOutputFromClients = accessOutputLinks[i].getBandwidthInMBits();
				if(accessOutputLinks[i].getDelayInSeconds().isGreaterThan(maxDelayOutputFromClients)) maxDelayOutputFromClients = accessOutputLinks[i].getDelayInSeconds();
				// A client uplink's queue counts toward the maximum only when that link is no
				// faster than the central client-to-server link.
				if(accessOutputLinks[i].getBandwidthInMBits() <= linkClientToServer.getBandwidthInMBits() && accessOutputLinks[i].getQSize()>maxBufferClientToBottleneck) maxBufferClientToBottleneck = accessOutputLinks[i].getQSize();
				
				//create link from demultiplexer to stack
				accessInputLinks[i] = (Link) pars.getOrUseDefault(simNode, "TypeOfAccessInputLink"+name, "ikr.protocolsupport.entities.NoDropLink").asInstance(Link.class, simNode.createChildNode("AccessInputLink"+name), pars);
				checkAndSetupRateStatistic(pars, accessInputLinks[i]);
				if(accessInputLinks[i].getBandwidthInMBits()>maxBandwidthInputToClients) maxBandwidthInputToClients = accessInputLinks[i].getBandwidthInMBits();
				if(accessInputLinks[i].getDelayInSeconds().isGreaterThan(maxDelayInputToClients)) maxDelayInputToClients = accessInputLinks[i].getDelayInSeconds();
				// Client downlinks are compared against the server-to-client central link, the
				// direction that feeds them.
				if(accessInputLinks[i].getBandwidthInMBits() <= linkServerToClient.getBandwidthInMBits() && accessInputLinks[i].getQSize()>maxBufferBottleneckToClients) maxBufferBottleneckToClients = accessInputLinks[i].getQSize();
			}else{
				// Servers are numbered by their absolute stack index, so with 3 clients the first
				// server is "Server3Stack".
				name = "Server"+name;
				
				//create link from stack to multiplexer
				accessOutputLinks[i] = (Link) pars.getOrUseDefault(simNode, "TypeOfAccessOutputLink"+name, "ikr.protocolsupport.entities.NoDropLink").asInstance(Link.class, simNode.createChildNode("AccessOutputLink"+name), pars);
				checkAndSetupRateStatistic(pars, accessOutputLinks[i]);
				if(accessOutputLinks[i].getBandwidthInMBits()>maxBandwidthOutputFromServers) maxBandwidthOutputFromServers = accessOutputLinks[i].getBandwidthInMBits();
				if(accessOutputLinks[i].getDelayInSeconds().isGreaterThan(maxDelayOutputFromServers)) maxDelayOutputFromServers = accessOutputLinks[i].getDelayInSeconds();
				// Server uplinks feed the server-to-client central link, so that link is the one
				// they are compared with.
				if(accessOutputLinks[i].getBandwidthInMBits() <= linkServerToClient.getBandwidthInMBits() && accessOutputLinks[i].getQSize()>maxBufferServerToBottleneck) maxBufferServerToBottleneck = accessOutputLinks[i].getQSize();
				
				//create link from demultiplexer to stack
				accessInputLinks[i] = (Link) pars.getOrUseDefault(simNode, "TypeOfAccessInputLink"+name, "ikr.protocolsupport.entities.NoDropLink").asInstance(Link.class, simNode.createChildNode("AccessInputLink"+name), pars);
				checkAndSetupRateStatistic(pars, accessInputLinks[i]);
				if(accessInputLinks[i].getBandwidthInMBits()>maxBandwidthInputToServers) maxBandwidthInputToServers = accessInputLinks[i].getBandwidthInMBits();
				if(accessInputLinks[i].getDelayInSeconds().isGreaterThan(maxDelayInputToServers)) maxDelayInputToServers = accessInputLinks[i].getDelayInSeconds();
				if(accessInputLinks[i].getBandwidthInMBits() <= linkClientToServer.getBandwidthInMBits() && accessInputLinks[i].getQSize()>maxBufferBottleneckToServer) maxBufferBottleneckToServer = accessInputLinks[i].getQSize();
			}
		}
		
		//calculate for each (input of) stack: the maximum Delay till it reaches the input of the multiplexer (which can have more than one stack)
		Duration maxDelayBottleneckToServer = linkClientToServer.getDelayInSeconds().plus(maxDelayInputToServers);
		Duration maxDelayBottleneckToClient = linkServerToClient.getDelayInSeconds().plus(maxDelayInputToClients);
		Duration maxDelayClientsAndBottleneck = maxDelayOutputFromClients.plus(linkClientToServer.getDelayInSeconds());
		Duration maxDelayServersAndBottleneck = maxDelayOutputFromServers.plus(linkServerToClient.getDelayInSeconds());
		
		//calculate for each (output of) stack: the maximum Bandwidth or maximum throughput to the output of the multiplexer if it is less (which can have more than one stack) 
		double maxBandwidthBottleneckToServer = Math.min(maxBandwidthInputToServers, linkClientToServer.getBandwidthInMBits());
		double maxBandwidthBottleneckToClient = Math.min(maxBandwidthInputToClients, linkServerToClient.getBandwidthInMBits());
		double maxBandwidthServersAndBottleneck = Math.min(maxBandwidthOutputFromServers, linkServerToClient.getBandwidthInMBits());
		double maxBandwidthClientsAndBottleneck = Math.min(maxBandwidthOutputFromClients, linkClientToServer.getBandwidthInMBits());
		
		int maxNumOfFlows = pars.getOrUseDefault(simNode, "MaxNumberOfFlowsPerStack", "1").asInteger();
		
		for(int i = 0; i<totalNumberOfStacks;i++){
			String name = ""+i+"Stack";
			
			// path delay from the stack to the far side and back, including its own access links
			Duration effectiveOutboundDelay = accessOutputLinks[i].getDelayInSeconds().plus((i<numberOfClients)?maxDelayBottleneckToServer:maxDelayBottleneckToClient);
			// The return leg adds the slowest uplink on the far side and the central link back
			// toward this host.
			Duration effectiveInboundDelay = accessInputLinks[i].getDelayInSeconds().plus((i<numberOfClients)?maxDelayServersAndBottleneck:maxDelayClientsAndBottleneck);
			
			// throughput is limited by the stack's own access link and the path beyond it
			double effectiveOutboundBandwidth = Math.min(
					accessOutputLinks[i].getBandwidthInMBits(), 
					(i<numberOfClients)?maxBandwidthBottleneckToServer:maxBandwidthBottleneckToClient
					);
			double effectiveInboundBandwidth = Math.min(
					accessInputLinks[i].getBandwidthInMBits(),
					(i<numberOfClients)?maxBandwidthServersAndBottleneck:maxBandwidthClientsAndBottleneck
					);
			
			// Outbound buffer: the largest qualifying far-side downlink queue, plus the central
			// queue, plus this host's own uplink queue only if that link is strictly slower than
			// the central link.
			int effectiveOutboundBuffer;
			int effectiveInboundBuffer;
			if(i<numberOfClients){
				effectiveOutboundBuffer = maxBufferBottleneckToServer + linkClientToServer.getQSize() + ((accessOutputLinks[i].getBandwidthInMBits()<linkClientToServer.getBandwidthInMBits())?accessOutputLinks[i].getQSize():0);
				effectiveInboundBuffer = maxBufferServerToBottleneck + linkServerToClient.getQSize() + ((accessInputLinks[i].getBandwidthInMBits()<linkServerToClient.getBandwidthInMBits())?accessInputLinks[i].getQSize():0);
			}else{
				effectiveOutboundBuffer = maxBufferBottleneckToClients + linkServerToClient.getQSize() + ((accessOutputLinks[i].getBandwidthInMBits()<linkServerToClient.getBandwidthInMBits())?accessOutputLinks[i].getQSize():0);
				effectiveInboundBuffer = maxBufferClientToBottleneck + linkClientToServer.getQSize() + ((accessInputLinks[i].getBandwidthInMBits()<linkClientToServer.getBandwidthInMBits())?accessInputLinks[i].getQSize():0);	
			}
			
			// Delay-bandwidth product of both directions plus both buffers, truncated to int.
			// Example: 0.03 s each way at 100 Mbit/s each way gives 0.06 × 200 = 12, and with
			// buffers of 50 and 50 this is 112.
			int neededBuffer = (int) ((effectiveOutboundDelay.plus(effectiveInboundDelay)).toSeconds()*(effectiveOutboundBandwidth+effectiveInboundBandwidth) + effectiveOutboundBuffer + effectiveInboundBuffer);
			// A model-level NeededBuffer replaces the computed value for every host; the computed
			// value is only the default.
			neededBuffer = pars.getOrUseDefault(simNode, "NeededBuffer", (neededBuffer+"")).asInteger();
			if(i<numberOfClients){
				name = "Client"+name;
				
				//create TCP Muxxer hosts
				//create Stack at i
				SimNode stackNode = simNode.createChildNode(name);
				// Clients can also override per host node; servers only see the model-level value.
				int neededBufferStack = pars.getOrUseDefault(stackNode, "NeededBuffer", (neededBuffer+"")).asInteger();
				stacks[i] = new TCPMuxxerHost(stackNode, pars, neededBufferStack, maxNumOfFlows);

				{
					try {
						// The host's address string is resolved with InetAddress.getByName; on
						// failure the trace is printed and the table entry stays null.
						routingTablev4ClientSide[i] = InetAddress.getByName(stacks[i].getIpAddress(Stack.NetworkProtocol.IPv4));
						routingTablev6ClientSide[i] = InetAddress.getByName(stacks[i].getIpAddress(Stack.NetworkProtocol.IPv6));
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
					}
				}

				stacks[i].getOutput().connect(accessOutputLinks[i].getInput());
				// Multiplexer ports are named from "input 1", while demultiplexer outputs count
				// from 0, so client i uses "input i+1" and output i.
				accessOutputLinks[i].connect("output", muxClientToServer, "input "+(i+1));
				demuxServerToClient.getOutput(i).connect(accessInputLinks[i].getInput());
				accessInputLinks[i].getOutput().connect(stacks[i].getInput());
			}else{
				name = "Server"+name;
				stacks[i] = new TCPMuxxerHost(simNode.createChildNode(name), pars, neededBuffer, maxNumOfFlows);
				
				{
					try {
						routingTablev4ServerSide[i-numberOfClients] = InetAddress.getByName(stacks[i].getIpAddress(Stack.NetworkProtocol.IPv4));
						routingTablev6ServerSide[i-numberOfClients] = InetAddress.getByName(stacks[i].getIpAddress(Stack.NetworkProtocol.IPv6));
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
					}
				}

				stacks[i].getOutput().connect(accessOutputLinks[i].getInput());
				// Server ports and outputs are shifted by numberOfClients: the first server (i
				// equal to numberOfClients) gets "input 1" and output 0.
				accessOutputLinks[i].connect("output", muxServerToClient, "input "+(i-numberOfClients+1));
				demuxClientToServer.getOutput(i-numberOfClients).connect(accessInputLinks[i].getInput());
				accessInputLinks[i].getOutput().connect(stacks[i].getInput());
			}
			
			// Per-host parameter; the default true sets "1".
			if(pars.getOrUseDefault(stacks[i].getNode(), "TcpNoMetricsSave", "true").asBoolean()) {
				stacks[i].setSysctl("net.ipv4.tcp_no_metrics_save", "1");
			}else {
				stacks[i].setSysctl("net.ipv4.tcp_no_metrics_save", "0");
			}
			if(ipv4Only){
				stacks[i].setSysctl("net.ipv6.conf.all.disable_ipv6","1");
				stacks[i].setSysctl("net.ipv6.conf.eth0.disable_ipv6","1");
			}
			// The MTU is only changed when configured for this host's node.
			if(pars.hasParameter(stacks[i].getNode(), "MTU")) {
				stacks[i].setMTU(pars.get(stacks[i].getNode(), "MTU").asInteger());
			}

			// Stack i takes element i of the vector when it exists; e.g. three entries with 6
			// hosts cover clients 0 to 2 only, and the servers get the default.
			if(congestionControl.length>i){
				stacks[i].setSysctl("net.ipv4.tcp_congestion_control",congestionControl[i]);
			}else{
				stacks[i].setSysctl("net.ipv4.tcp_congestion_control",defaultCongestionControl);
			}

			// One pcap file per host under logPath, capturing both what enters and what leaves the
			// host.
			if (pars.getOrUseDefault(simNode, "WritePcap", "false").asBoolean()) {
				PcapMeter pcapMeter = new PcapMeter(logPath + simNode.getFullName() + "." + stacks[i].getName() + ".pcap", 1,immediateFlush);
				pcapMeter.attachInput(stacks[i].getInput());
				pcapMeter.attachInput(stacks[i].getOutput());
			}

			// Enabled by default and attached to both directions of the host.
			if(pars.getOrUseDefault(simNode, "CheckSlowStart", "true").asBoolean()){
				SlowStartCheckMeter slowStartCheckMeter = new SlowStartCheckMeter();
				slowStartCheckMeter.attachInput(stacks[i].getInput());
				slowStartCheckMeter.attachInput(stacks[i].getOutput());
			}

			if(pars.getOrUseDefault(simNode,"WriteRateMeter","false").asBoolean()) {
				SimNode inMeterNode = simNode.createChildNode(name + "RateIn");
				SimNode outMeterNode = simNode.createChildNode(name + "RateOut");

				// The sample period defaults to twice the sum of inbound and outbound delay; e.g.
				// 0.03 s + 0.03 s gives 0.12 s. It can be set per meter node.
				IntervalRateTracer rateMeterIn = new IntervalRateTracer(inMeterNode, pars, Duration.fromSeconds(pars.getOrUseDefault(inMeterNode, "SamplePeriodInSeconds", (effectiveInboundDelay.plus(effectiveOutboundDelay).multiplyBy(2).toSeconds()+"")).asDouble()));
				rateMeterIn.setLineWriter(new LineWriter(
						logPath + simNode.getFullName() + "." + stacks[i].getName() + ".InRates", false,immediateFlush));
				rateMeterIn.attachInput(stacks[i].getInput());

				IntervalRateTracer rateMeterOut = new IntervalRateTracer(outMeterNode, pars, Duration.fromSeconds(pars.getOrUseDefault(outMeterNode, "SamplePeriodInSeconds", (effectiveInboundDelay.plus(effectiveOutboundDelay).multiplyBy(2).toSeconds()+"")).asDouble()));
				rateMeterOut.setLineWriter(new LineWriter(
						logPath + simNode.getFullName() + "." + stacks[i].getName() + ".OutRates", false,immediateFlush));
				rateMeterOut.attachInput(stacks[i].getOutput());
			}
		}
		
		//CBR-Generators connect
		for(int j = 0;j<numberOfCbrPairs;j++){
			//get nodes, indexes and links all start with Cbr
			SimNode cbrFlowNode = simNode.createChildNode("CbrFlow"+j);
			
			// Index into the client-side routing tables and demultiplexer outputs, just after the
			// client hosts; the multiplexer port is clientIndex+1.
			int clientIndex = numberOfClients+j;
			// Slots in the access link arrays after all hosts, two per pair.
			int clientLinkIndex = totalNumberOfStacks+2*j;
			String nameClientSide = "CbrClient"+j;
			SimNode clientCbrNode = cbrFlowNode.createChildNode(nameClientSide);
			
			int serverIndex = numberOfServers+j;
			int serverLinkIndex = totalNumberOfStacks+2*j+1;
			String nameServerSide = "CbrServer"+j;
			SimNode serverCbrNode = cbrFlowNode.createChildNode(nameServerSide);
			
			// Chosen per pair node with default IPv4; it selects which address family the
			// generated packets carry.
			Stack.NetworkProtocol cbrFlowProt = (Stack.NetworkProtocol) pars.getOrUseDefault(cbrFlowNode, "NetworkProtocol", "IPv4").asEnum(Stack.NetworkProtocol.class);
			
			//get IP-addresses for name resolution and chosen protocol
			try {
				// The last host's addresses are the template for the fictive CBR addresses; only
				// their last byte is replaced.
				byte[] lastAddrv4 = InetAddress.getByName(stacks[totalNumberOfStacks-1].getIpAddress(Stack.NetworkProtocol.IPv4)).getAddress();
				byte[] lastAddrv6 = InetAddress.getByName(stacks[totalNumberOfStacks-1].getIpAddress(Stack.NetworkProtocol.IPv6)).getAddress();
				// These checks run only with assertions enabled. They require the last host's last
				// address byte to equal totalNumberOfStacks, so CBR addresses continue the
				// numbering: with 6 hosts, pair 0 gets 7 (client) and 8 (server), and pair 1 gets
				// 9 and 10.
				assert(serverLinkIndex<=253);
				assert(lastAddrv4[lastAddrv4.length-1]+2*j+2==serverLinkIndex+1);
				assert(lastAddrv6[lastAddrv6.length-1]+2*j+2==serverLinkIndex+1);
				//create copies an update last index to create fictive addresses
				byte[] addrCv4 = lastAddrv4.clone();
				byte[] addrCv6 = lastAddrv6.clone();
				addrCv4[addrCv4.length-1] = (byte) (clientLinkIndex+1);
				addrCv6[addrCv6.length-1] = (byte) (clientLinkIndex+1);
				routingTablev4ClientSide[clientIndex] = InetAddress.getByAddress(addrCv4);
				routingTablev6ClientSide[clientIndex] = InetAddress.getByAddress(addrCv6);
				
				byte[] addrSv4 = lastAddrv4.clone();
				byte[] addrSv6 = lastAddrv6.clone();
				addrSv4[addrSv4.length-1] = (byte) (serverLinkIndex+1);
				addrSv6[addrSv6.length-1] = (byte) (serverLinkIndex+1);
				routingTablev4ServerSide[serverIndex] = InetAddress.getByAddress(addrSv4);
				routingTablev6ServerSide[serverIndex] = InetAddress.getByAddress(addrSv6);
				
				//create leaf to hub link for client side
				MACAddress macC = MacAddressAllocation.getNextFreeMac();
				MACAddress macS = MacAddressAllocation.getNextFreeMac();
					//links
				accessInputLinks[clientLinkIndex] = (Link) pars.getOrUseDefault(simNode, "TypeOfAccessInputLink"+nameClientSide, "ikr.protocolsupport.entities.NoDropLink").asInstance(Link.class, simNode.createChildNode("AccessInputLink"+nameClientSide), pars);
				checkAndSetupRateStatistic(pars, accessInputLinks[clientLinkIndex]);
				demuxServerToClient.getOutput(clientIndex).connect(accessInputLinks[clientLinkIndex].getInput());
					//sink
				Sink sinkC = new Sink(clientCbrNode.createChildNode("Sink"));
				accessInputLinks[clientLinkIndex].getOutput().connect(sinkC.getInput());
					//output
				if(pars.getOrUseDefault(clientCbrNode, "Active", "False").asBoolean()){
					DataMsgFactory fabC = (DataMsgFactory) pars.getOrUseDefault(clientCbrNode, "MessageFactory", "ikr.protocolsupport.messages.factories.DataMsgCopyFactory").asInstance(DataMsgFactory.class, clientCbrNode.createChildNode("MessageFactory"), pars);
					// Only a copy factory exposes a template message. The template gets the pair's
					// MAC addresses when it is an Ethernet frame, and an IPPacket over it gets the
					// version and addresses of the chosen protocol.
					if(fabC instanceof DataMsgCopyFactory){
						DataMessage msg = ((DataMsgCopyFactory)fabC).accessDataMessage();
						if (msg instanceof EthernetFrame) {
							EthernetFrame eth = (EthernetFrame) msg;
							eth.setSource(macC.getBytes());
							eth.setDest(macS.getBytes());
						}
						IPPacket ip = new IPPacket(msg);
						if(cbrFlowProt == Stack.NetworkProtocol.IPv4){
							ip.setVersion(4);
							ip.setSourceAddress(InetAddress.getByAddress(addrCv4));
							ip.setDestinationAddress(InetAddress.getByAddress(addrSv4));
						}else if(cbrFlowProt == Stack.NetworkProtocol.IPv6){
							ip.setVersion(6);
							ip.setSourceAddress(InetAddress.getByAddress(addrCv6));
							ip.setDestinationAddress(InetAddress.getByAddress(addrSv6));
						}else{
							throw new SimulationException("CBR-Flow configured with network protocol other than IPv4 or IPv6. Can't create message factory.");
						}	
					}
					ContinuousDistribution iatC;
					// A fixed rate needs the template's length, so it is only allowed with a copy
					// factory.
					if (pars.hasParameter(clientCbrNode, "FixedRateInMBits")) {
						int pSize = 0;
						if (!(fabC instanceof DataMsgCopyFactory)) {
							throw new SimulationException("FixedRateInMBits configured for " + clientCbrNode.getFullName() + ", but MessageFactory is no DataMsgCopyFactory. This is not supported.");
						}
						pSize = (int) ((DataMsgCopyFactory) fabC).accessDataMessage().getLength();
						double rateInMBits = pars.get(clientCbrNode, "FixedRateInMBits").asDouble();
						// The length is treated as bytes. Example: 10 Mbit/s with 1250-byte
						// messages gives 1e7 / 10000 = 1000 packets/s, so the constant
						// interarrival time is 0.001 s.
						double pktPerS = ((rateInMBits*1E06)/(8*pSize));
						iatC = new ConstantDistribution(1.0/ pktPerS);
					} else {
						iatC = (ContinuousDistribution) pars.getOrUseDefault(clientCbrNode, "IATDistribution", "ikr.simlib.distributions.continuous.ConstantDistribution").asInstance(ContinuousDistribution.class, clientCbrNode.createChildNode("IATDistribution"), pars, Distribution.getDefaultRNG());
					}
					StdGenerator genC = new StdGenerator(iatC, null, clientCbrNode.createChildNode("Generator"), fabC, true);
					// The output link exists only for an active side; otherwise this slot stays
					// null and the multiplexer port stays unconnected.
					accessOutputLinks[clientLinkIndex] = (Link) pars.getOrUseDefault(simNode, "TypeOfAccessOutputLink"+nameClientSide, "ikr.protocolsupport.entities.NoDropLink").asInstance(Link.class, simNode.createChildNode("AccessOutputLink"+nameClientSide), pars);
					checkAndSetupRateStatistic(pars, accessOutputLinks[clientLinkIndex]);
					genC.getOutput().connect(accessOutputLinks[clientLinkIndex].getInput());
					accessOutputLinks[clientLinkIndex].connect("output", muxClientToServer, "input "+(clientIndex+1));
					if (pars.getOrUseDefault(simNode, "WritePcap", "false").asBoolean()) {
						// CBR captures use the short PcapMeter constructor without the flush flag.
						PcapMeter pcapMeter = new PcapMeter(logPath+simNode.getFullName()+"."+ nameClientSide +".pcap");
						pcapMeter.attachInput(sinkC.getInput());
						pcapMeter.attachInput(genC.getOutput());
					}
				}else if (pars.getOrUseDefault(simNode, "WritePcap", "false").asBoolean()){
					PcapMeter pcapMeter = new PcapMeter(logPath + simNode.getFullName()+"."+ nameClientSide +".pcap");
					pcapMeter.attachInput(sinkC.getInput());
				}
				
				//create leaf to hub link for server side
					//links
				accessInputLinks[serverLinkIndex] = (Link) pars.getOrUseDefault(simNode, "TypeOfAccessInputLink"+nameServerSide, "ikr.protocolsupport.entities.NoDropLink").asInstance(Link.class, simNode.createChildNode("AccessInputLink"+nameServerSide), pars);
				checkAndSetupRateStatistic(pars, accessInputLinks[serverLinkIndex]);
				demuxClientToServer.getOutput(serverIndex).connect(accessInputLinks[serverLinkIndex].getInput());
					//sink
				Sink sinkS = new Sink(serverCbrNode.createChildNode("Sink"));
				accessInputLinks[serverLinkIndex].getOutput().connect(sinkS.getInput());
					//output
				if(pars.getOrUseDefault(serverCbrNode, "Active", "False").asBoolean()){
					DataMsgFactory fabS = (DataMsgFactory) pars.getOrUseDefault(serverCbrNode, "MessageFactory", "ikr.protocolsupport.messages.factories.DataMsgCopyFactory").asInstance(DataMsgFactory.class, serverCbrNode.createChildNode("MessageFactory"), pars);
					if(fabS instanceof DataMsgCopyFactory){
						DataMessage msg = ((DataMsgCopyFactory)fabS).accessDataMessage();
						if (msg instanceof EthernetFrame) {
							EthernetFrame eth = (EthernetFrame) msg;
							eth.setSource(macS.getBytes());
							eth.setDest(macC.getBytes());
						}
						IPPacket ip = new IPPacket(msg);
						if(cbrFlowProt == Stack.NetworkProtocol.IPv4){
							ip.setVersion(4);
							ip.setSourceAddress(InetAddress.getByAddress(addrSv4));
							ip.setDestinationAddress(InetAddress.getByAddress(addrCv4));
						}else if(cbrFlowProt == Stack.NetworkProtocol.IPv6){
							ip.setVersion(6);
							ip.setSourceAddress(InetAddress.getByAddress(addrSv6));
							ip.setDestinationAddress(InetAddress.getByAddress(addrCv6));
						}else{
							throw new SimulationException("CBR-Flow configured with network protocol other than IPv4 or IPv6. Can't create message factory.");
						}	
					}
					// The server side has no FixedRateInMBits handling; its interarrival time
					// always comes from IATDistribution.
					ContinuousDistribution iatS = (ContinuousDistribution) pars.getOrUseDefault(serverCbrNode, "IATDistribution", "ikr.simlib.distributions.continuous.ConstantDistribution").asInstance(ContinuousDistribution.class, serverCbrNode.createChildNode("IATDistribution"), pars, Distribution.getDefaultRNG());
					StdGenerator genS = new StdGenerator(iatS, null, serverCbrNode.createChildNode("Generator"), fabS, true);
					accessOutputLinks[serverLinkIndex] = (Link) pars.getOrUseDefault(simNode, "TypeOfAccessOutputLink"+nameServerSide, "ikr.protocolsupport.entities.NoDropLink").asInstance(Link.class, simNode.createChildNode("AccessOutputLink"+nameServerSide), pars);
					checkAndSetupRateStatistic(pars, accessOutputLinks[serverLinkIndex]);
					genS.getOutput().connect(accessOutputLinks[serverLinkIndex].getInput());
					accessOutputLinks[serverLinkIndex].connect("output", muxServerToClient, "input "+(serverIndex+1));
					if (pars.getOrUseDefault(simNode, "WritePcap", "false").asBoolean()) {
						PcapMeter pcapMeter = new PcapMeter(logPath+simNode.getFullName()+"."+ nameServerSide +".pcap");
						pcapMeter.attachInput(sinkS.getInput());
						pcapMeter.attachInput(genS.getOutput());
					}
				}else if (pars.getOrUseDefault(simNode, "WritePcap", "false").asBoolean()){
					PcapMeter pcapMeter = new PcapMeter(logPath + simNode.getFullName()+"."+ nameServerSide +".pcap");
					pcapMeter.attachInput(sinkS.getInput());
				}
			}catch (UnknownHostException e) {
				throw new SimulationException("Couldn't retrieve IP address from stack");
			}
		}
		
		// Installed only after both the host and CBR loops have filled every entry.
		demuxServerToClient.setRoutingTable(routingTablev4ClientSide, routingTablev6ClientSide);
		demuxClientToServer.setRoutingTable(routingTablev4ServerSide, routingTablev6ServerSide);
		
		//start l4 connections
		if(pars.hasParameter(simNode, "NumberOfL4Connections")){
			int numberOfConns = pars.get(simNode, "NumberOfL4Connections").asInteger();
			for(int i = 0;i<numberOfConns;i++){
				BiDirectionalConnection conn = new BiDirectionalConnection(simNode.createChildNode("L4Connection"+i),pars,stacks);
				checkAndSetupCwndLogger(pars, conn, immediateFlush);
			}
		}else{		
			int numberOfConns = pars.getOrUseDefault(simNode,"NumberOfL4ConnectionsPerClientStack","1").asInteger();
			for(int i = 0;i<numberOfClients;i++){
				// Client i is paired with stack numberOfClients+i, clamped to the last stack. With
				// 3 clients and 1 server, all three clients connect to stack 3.
				int serverNum = numberOfClients+i;
				if(serverNum>=totalNumberOfStacks) serverNum = totalNumberOfStacks-1;
				for(int j=0;j<numberOfConns;j++){
					BiDirectionalConnection conn = new BiDirectionalConnection(simNode.createChildNode("L4Connection"+j+"OfStack"+i),pars,stacks[i],stacks[serverNum]);
					checkAndSetupCwndLogger(pars, conn, immediateFlush);
				}
			}
		}

		// Sets up the transient phase followed by the batch phase using the durations read above.
		new ControlTimer(transientPhaseTime, batchPhaseTime);
		
		{
			// Prints the simulated time in seconds with six decimals and reposts itself 10
			// simulated seconds later, so it fires at 0, 10, 20 and so on until the simulation
			// ends.
			CalendarCallback cb = new CalendarCallback(){
				public void execute() {
					PointInTime now = Calendar.getInstance().getSystemTime();
					System.out.println(now.toString(TimeUnits.s,6));
					Calendar.getInstance().postEvent(this, null, now.plus(Duration.fromSeconds(10.0)));
				}
			};
			
			Calendar.getInstance().postEvent(cb, null, PointInTime.ZERO);
		}
	}

	/**
	 * Check if a parameter is configured that tells us to create a
	 * {@link LoggingMeter} for the TcpInfo values of a
	 * {@link BiDirectionalConnection}. If so, we create the logger.
	 * 
	 * @param pars
	 *            Parameters that tell us if we should create the logger
	 * @param conn
	 *            The connection of which we might need an endpoint
	 */
	protected void checkAndSetupCwndLogger(Parameters pars, BiDirectionalConnection conn, boolean immediateFlush) {
		// Checked on each connection's own node, so logging can be enabled per connection.
		if (pars.getOrUseDefault(conn.getNode(), "LogSocketState", "false").asBoolean()) {
			String tcpinfoValues = pars.getOrUseDefault(conn.getNode(), "LoggedTcpInfoValues", "snd_cwnd").asString();
			// Writes a CSV under logPath named after the connection, logging the listed tcp_info
			// fields of the client side (snd_cwnd by default).
			LoggingMeter tcpiLogger = new LoggingMeter(
					simNode.createChildNode("CwndLogger" + conn.getName()),
					logPath+simNode.getFullName() + "." + conn.getName() + "_tcpinfo.csv", conn.getClient(), true,immediateFlush,
					tcpinfoValues);
			// The cast requires the client endpoint's stack to be a TCPMuxxerHost. The logger
			// observes both directions of that host.
			TCPMuxxerHost host = (TCPMuxxerHost) conn.getClient().getStack();
			tcpiLogger.attachInput(host.getInput());
			tcpiLogger.attachInput(host.getOutput());
		}
	}

	/**
	 * Adds a bit-rate statistic under the link's own node when its CreateRateStatistic parameter
	 * is true. The meter sits on the link's input, so it measures traffic entering the link.
	 */
	protected void checkAndSetupRateStatistic(Parameters pars, Link link) {
		if (pars.getOrUseDefault(link.getNode(), "CreateRateStatistic", "false").asBoolean()) {
			MessageLengthMeter meter = MessageLengthMeterInBits
					.createWithDoubleStatistic(new StdRateStatistic(link.getNode()
							.createChildNode("RateStatisticInBitPerSLinkLayer")));

			meter.attachInput(link.getInput());
		}
	}
}
