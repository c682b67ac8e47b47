// Stand-in for IKR SimLib: log lines that read "<simulated time> <LEVEL> <message>".
package ikr.simlib;

import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.TimeUnits;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class SimLibFormatter extends Formatter {
	public static void setupAsFormatterForANewRootConsoleHandler() {
		Logger root = Logger.getLogger("");
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		Handler console = new ConsoleHandler();
		console.setFormatter(new SimLibFormatter());
		root.addHandler(console);
	}

	@Override
	public String format(LogRecord record) {
		return Calendar.getInstance().getSystemTime().toString(TimeUnits.s, 6) + " " + record.getLevel() + " "
				+ formatMessage(record) + System.lineSeparator();
	}
}
