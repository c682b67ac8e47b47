// Stand-in for IKR SimLib: the units in which times are printed.
package ikr.simlib.events.time;

public enum TimeUnits {
	s
}
