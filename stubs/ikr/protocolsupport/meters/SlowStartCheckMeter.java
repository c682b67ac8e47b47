// Stand-in for IKR protocol support: warns when a TCP connection sent more than its initial window of 10 data segments before its first ACK.
package ikr.protocolsupport.meters;

import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.IPPacket;
import ikr.simlib.messages.Message;
import ikr.simlib.meters.Meter;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class SlowStartCheckMeter extends Meter {
	private static final Logger LOG = Logger.getLogger(SlowStartCheckMeter.class.getName());

	// Data segments seen per connection before its first ACK, -1 once that ACK passed.
	private final Map<String, Integer> segmentsBeforeAck = new HashMap<>();

	@Override
	public void update(Message message) {
		IPPacket ip = new IPPacket((DataMessage) message);
		ByteBuffer bytes = ByteBuffer.wrap(((DataMessage) message).getBytes());
		int tcp = 14 + ip.getHeaderLength();
		String source = ip.getSourceAddress().getHostAddress() + ":" + (bytes.getShort(tcp) & 0xFFFF);
		String destination = ip.getDestinationAddress().getHostAddress() + ":" + (bytes.getShort(tcp + 2) & 0xFFFF);
		String connection = source.compareTo(destination) < 0 ? source + " " + destination : destination + " " + source;
		int segments = segmentsBeforeAck.getOrDefault(connection, 0);
		if (segments < 0) {
			return;
		}
		if (bytes.capacity() > tcp + 20) {
			segmentsBeforeAck.put(connection, segments + 1);
		} else {
			segmentsBeforeAck.put(connection, -1);
			if (segments > 10) {
				LOG.warning("connection " + connection + " did not begin in slow start: " + segments
						+ " data segments before its first ACK");
			}
		}
	}
}
