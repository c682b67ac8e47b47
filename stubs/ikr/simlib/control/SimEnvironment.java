// Stand-in for IKR SimLib: what the command line sets: the number of batches and the seed index.
package ikr.simlib.control;

public class SimEnvironment {
	private final int numberOfBatches;
	private final int seedIndex;

	public SimEnvironment(String[] args) {
		numberOfBatches = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		seedIndex = args.length > 2 ? Integer.parseInt(args[2]) : 0;
	}

	public int getNumberOfBatches() {
		return numberOfBatches;
	}

	public int getSeedIndex() {
		return seedIndex;
	}
}
