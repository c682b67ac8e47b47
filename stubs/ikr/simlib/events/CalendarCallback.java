// Stand-in for IKR SimLib: an action that the calendar runs at its time.
package ikr.simlib.events;

public interface CalendarCallback {
	void execute();
}
