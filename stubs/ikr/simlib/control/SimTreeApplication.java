// Stand-in for IKR SimLib: runs a model from "<parameter file> [batches [seedIndex]]" and prints the results report.
package ikr.simlib.control;

import ikr.simlib.distributions.Distribution;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.model.Model;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.random.RandomNumberGenerator;
import ikr.simlib.statistics.Statistic;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public abstract class SimTreeApplication {
	protected final SimEnvironment simEnvironment;
	private final String[] args;

	public SimTreeApplication(String name, String[] args) {
		this.args = args;
		simEnvironment = new SimEnvironment(args);
	}

	protected abstract RandomNumberGenerator createSystemRNG();

	protected abstract Model createModel(Parameters pars);

	public static void closeAtEnd(Closeable file) {
		openFiles().add(file);
	}

	private static List<Closeable> openFiles() {
		return Calendar.getInstance().getRunData(Closeable.class, ArrayList::new);
	}

	public void run() {
		Calendar calendar = Calendar.startNewRun();
		calendar.getRunData(SimEnvironment.class, () -> simEnvironment);
		Parameters pars = new Parameters(args[0]);
		Distribution.setDefaultRNG(createSystemRNG());
		createModel(pars);
		calendar.run();
		Statistic.getAll().forEach(System.out::println);
		System.out.flush();
		System.err.flush();
		try {
			for (Closeable file : openFiles()) {
				file.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
