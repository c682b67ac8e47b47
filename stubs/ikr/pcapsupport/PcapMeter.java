// Stand-in for IKR pcap support: writes every frame that passes to a classic pcap file, stamped with simulated time.
package ikr.pcapsupport;

import ikr.protocolsupport.messages.DataMessage;
import ikr.simlib.control.SimTreeApplication;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.messages.Message;
import ikr.simlib.meters.Meter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class PcapMeter extends Meter {
	private static final int SNAP_LENGTH = 65535;

	private final DataOutputStream out;
	private final boolean immediateFlush;

	public PcapMeter(String path) {
		this(path, 1, false);
	}

	public PcapMeter(String path, int linkType, boolean immediateFlush) {
		this.immediateFlush = immediateFlush;
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
			out.writeInt(0xa1b2c3d4);
			out.writeShort(2);
			out.writeShort(4);
			out.writeLong(0);
			out.writeInt(SNAP_LENGTH);
			out.writeInt(linkType);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		SimTreeApplication.closeAtEnd(out);
	}

	@Override
	public void update(Message message) {
		if (!(message instanceof DataMessage)) {
			return;
		}
		byte[] bytes = ((DataMessage) message).getBytes();
		long microSeconds = Math.round(Calendar.getInstance().getSystemTime().toSeconds() * 1e6);
		int captured = Math.min(bytes.length, SNAP_LENGTH);
		try {
			out.writeInt((int) (microSeconds / 1000000));
			out.writeInt((int) (microSeconds % 1000000));
			out.writeInt(captured);
			out.writeInt(bytes.length);
			out.write(bytes, 0, captured);
			if (immediateFlush) {
				out.flush();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
