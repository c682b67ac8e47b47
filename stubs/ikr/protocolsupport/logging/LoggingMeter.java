// Stand-in for IKR protocol support: whenever a frame passes and one of the named TCP values of the endpoint changed, writes "<time s>,<value>,..." to a CSV file.
package ikr.protocolsupport.logging;

import ikr.protocolsupport.entities.endpoints.BidirectionalConnectionEndpoint;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.TimeUnits;
import ikr.simlib.messages.Message;
import ikr.simlib.meters.Meter;
import ikr.simlib.model.SimNode;

public class LoggingMeter extends Meter {
	private final BidirectionalConnectionEndpoint endpoint;
	private final boolean tcpInfo;
	private final String[] names;
	private final LineWriter writer;
	private String lastValues = "";

	public LoggingMeter(SimNode node, String path, BidirectionalConnectionEndpoint endpoint, boolean tcpInfo,
			boolean immediateFlush, String names) {
		this.endpoint = endpoint;
		this.tcpInfo = tcpInfo;
		this.names = names.trim().split("\\s+");
		values();
		writer = new LineWriter(path, false, immediateFlush);
	}

	private String values() {
		StringBuilder values = new StringBuilder();
		for (String name : names) {
			values.append(',').append(endpoint.getValue(tcpInfo, name));
		}
		return values.toString();
	}

	@Override
	public void update(Message message) {
		String values = values();
		if (!values.equals(lastValues)) {
			lastValues = values;
			writer.writeLine(Calendar.getInstance().getSystemTime().toString(TimeUnits.s, 6) + values);
		}
	}
}
