// Stand-in for IKR SimLib: the event calendar of a run, which also keeps the run's shared state.
package ikr.simlib.events.calendar;

import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.time.PointInTime;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Supplier;

public class Calendar {
	private record Event(PointInTime time, long number, CalendarCallback callback) {
	}

	private static Calendar instance = new Calendar();

	private final PriorityQueue<Event> events = new PriorityQueue<>(
			Comparator.comparingDouble((Event e) -> e.time.toSeconds()).thenComparingLong(Event::number));
	private final Map<Object, Object> runData = new HashMap<>();
	private PointInTime now = PointInTime.ZERO;
	private long posted;
	private boolean stopped;

	public static Calendar getInstance() {
		return instance;
	}

	public static Calendar startNewRun() {
		instance = new Calendar();
		return instance;
	}

	public PointInTime getSystemTime() {
		return now;
	}

	public void postEvent(CalendarCallback callback, Object context, PointInTime time) {
		events.add(new Event(time, posted++, callback));
	}

	public void run() {
		while (!stopped && !events.isEmpty()) {
			Event event = events.poll();
			now = event.time;
			event.callback.execute();
		}
	}

	public void stop() {
		stopped = true;
	}

	@SuppressWarnings("unchecked")
	public <T> T getRunData(Object key, Supplier<T> initial) {
		return (T) runData.computeIfAbsent(key, k -> initial.get());
	}
}
