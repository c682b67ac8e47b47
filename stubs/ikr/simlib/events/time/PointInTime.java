// Stand-in for IKR SimLib: a point of simulated time.
package ikr.simlib.events.time;

import java.util.Locale;

public final class PointInTime {
	public static final PointInTime ZERO = new PointInTime(0);

	private final double seconds;

	private PointInTime(double seconds) {
		this.seconds = seconds;
	}

	public PointInTime plus(Duration duration) {
		return new PointInTime(seconds + duration.toSeconds());
	}

	public double toSeconds() {
		return seconds;
	}

	public String toString(TimeUnits unit, int digits) {
		return String.format(Locale.ROOT, "%." + digits + "f", seconds);
	}
}
