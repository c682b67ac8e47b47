// Stand-in for IKR SimLib: the unchecked exception of a failed simulation.
package ikr.simlib.exceptions;

public class SimulationException extends RuntimeException {
	public SimulationException(String message) {
		super(message);
	}
}
