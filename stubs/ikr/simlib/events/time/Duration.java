// Stand-in for IKR SimLib: a span of simulated time.
package ikr.simlib.events.time;

public final class Duration {
	public static final Duration ZERO = new Duration(0);

	private final double seconds;

	private Duration(double seconds) {
		this.seconds = seconds;
	}

	public static Duration fromSeconds(double seconds) {
		return new Duration(seconds);
	}

	public static Duration fromMicroSeconds(double microSeconds) {
		return new Duration(microSeconds / 1e6);
	}

	public Duration plus(Duration other) {
		return new Duration(seconds + other.seconds);
	}

	public Duration multiplyBy(double factor) {
		return new Duration(seconds * factor);
	}

	public boolean isGreaterThan(Duration other) {
		return seconds > other.seconds;
	}

	public double toSeconds() {
		return seconds;
	}
}
