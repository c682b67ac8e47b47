/*
 * Runs three client endpoints that share the client stack, each fed by its own message generator,
 * against one server endpoint on the server stack whose received data goes to a sink. main seeds
 * the random number generators from the run's seed index and builds the model through a simulation
 * tree application.
 */
package ikr.qemu.example.models;

import ikr.protocolsupport.entities.endpoints.BidirectionalConnectionEndpoint;
import ikr.protocolsupport.entities.endpoints.VolumeControlledConnectionEndpoint;
import ikr.simlib.SimLibFormatter;
import ikr.simlib.control.SimTreeApplication;
import ikr.simlib.distributions.continuous.UniformDistribution;
import ikr.simlib.distributions.discrete.DiscreteUniformDistribution;
import ikr.simlib.entities.generators.Generator;
import ikr.simlib.entities.generators.StdGenerator;
import ikr.simlib.entities.sinks.Sink;
import ikr.simlib.events.time.Duration;
import ikr.simlib.model.Model;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.random.IndependentRNGFactory;
import ikr.simlib.random.JavaRandomNumberGeneratorFactory;
import ikr.simlib.random.RandomNumberGenerator;

/**
 * A minimal example of a simlib/qemutcpmx model in Java: several clients
 * sending generated messages to one server.
 */
public class MultipleConnectionModel extends BaseTopologyModel {

	public static void main(String[] args) {
		SimLibFormatter.setupAsFormatterForANewRootConsoleHandler();

		new SimTreeApplication("MultipleConnectionModel", args)
		{
			// Initializes the independent RNG factory with the seed index before handing out the
			// system generator, so the random streams of a run depend on that index.
			protected RandomNumberGenerator createSystemRNG()
			{
				IndependentRNGFactory.initialize(simEnvironment.getSeedIndex(),
						new JavaRandomNumberGeneratorFactory());
				return IndependentRNGFactory.getNewRNG(getClass().getName());
			}

			@Override
			protected Model createModel(Parameters par)
			{
				return new MultipleConnectionModel("MultipleConnectionModel", par);
			}
		}.run();
	}
	
	/**
	 * Field initializers run after the super constructor returns, so serverStack and simNode are
	 * already set when this endpoint is built.
	 */
	private final BidirectionalConnectionEndpoint server =
			new VolumeControlledConnectionEndpoint(simNode.createChildNode("Server"),
					serverStack, true, null, false, false, null, null, null, null);

	/**
	 * Sets how many client/generator pairs the constructor creates, and sizes both arrays.
	 */
	public static final int numberOfStreams = 3;
	private final BidirectionalConnectionEndpoint[] clients =
			new BidirectionalConnectionEndpoint[numberOfStreams];
	
	private final Sink sink = new Sink(simNode.createChildNode("Sink"));
	private final Generator[] generators = new Generator[numberOfStreams];

	/**
	 * Static so the constructor can pass them to super before instance fields exist: no transient
	 * phase, and batches of 10 s.
	 */
	private static final Duration transientTime = Duration.ZERO;
	private static final Duration batchTime = Duration.fromSeconds(10.0);

	// Example for a Connection App
	public MultipleConnectionModel(String name, Parameters par)
	{
		super(name, par, transientTime, batchTime);
		
		// Everything the server endpoint delivers ends in the sink.
		server.connect("output", sink, "input");

		// Every client uses the same clientStack and names the server endpoint as its peer in the
		// slot where the server itself passes null.
		for (int i = 0; i < clients.length; ++i) {
			clients[i] = new VolumeControlledConnectionEndpoint(
					simNode.createChildNode("Client" + i),
					clientStack, false, server, false, false, null, null, null, null);
			// Pauses are drawn uniformly between 10 and 20 and message sizes between 1500 and
			// 10000.
			generators[i] =
					new StdGenerator(new UniformDistribution(10.0, 20.0), // pause
											new DiscreteUniformDistribution(1500, 10000), // message size
											simNode.createChildNode("Generator" + i), null, true);
			generators[i].connect("output", clients[i], "input");
		}
	}
}
