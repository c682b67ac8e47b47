// Stand-in for the TCP of the QEMU host's Linux kernel: slow start, congestion avoidance, halving on the third duplicate ACK and a one-segment restart after a second without progress.
package ikr.qemu.tcpmuxxer;

import ikr.protocolsupport.entities.endpoints.BidirectionalConnectionEndpoint;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.exceptions.SimulationException;

import java.util.concurrent.atomic.AtomicInteger;

class TcpConnection implements Stack.Connection {
	private static final int SERVER_PORT = 5201;
	/**
	 * The timeout is fixed at one second, unlike Linux, which derives its retransmission timeout
	 * from measured round-trip times.
	 */
	private static final Duration RETRANSMISSION_TIMEOUT = Duration.fromSeconds(1);

	private final TCPMuxxerHost sender;
	private final TCPMuxxerHost receiver;
	private final BidirectionalConnectionEndpoint local;
	private final BidirectionalConnectionEndpoint remote;
	private final int port;
	private final boolean ipv6;
	private final int mss;
	private long appLimit;
	private long sndUna;
	private long sndNxt;
	private long recover;
	private long rcvNxt;
	private long cwnd;
	private long ssthresh = Integer.MAX_VALUE;
	private long bytesAckedInAvoidance;
	private int dupAcks;
	private PointInTime lastProgress = PointInTime.ZERO;
	private boolean timerPending;

	TcpConnection(TCPMuxxerHost sender, TCPMuxxerHost receiver, BidirectionalConnectionEndpoint local,
			BidirectionalConnectionEndpoint remote) {
		this.sender = sender;
		this.receiver = receiver;
		this.local = local;
		this.remote = remote;
		port = 32767 + Calendar.getInstance().getRunData(TcpConnection.class, AtomicInteger::new).incrementAndGet();
		ipv6 = !sender.ipv6Disabled() && !receiver.ipv6Disabled();
		mss = sender.mtu - (ipv6 ? 40 : 20) - 20;
		cwnd = 10L * mss;
		sender.connections.put(port, this);
		receiver.connections.put(port, this);
	}

	@Override
	public void send(long bytes) {
		appLimit += bytes;
		transmit();
	}

	private void transmit() {
		if (sndNxt == sndUna) {
			lastProgress = Calendar.getInstance().getSystemTime();
		}
		long window = Math.min(cwnd, sender.bufPerFlow);
		for (long length; (length = Math.min(mss, appLimit - sndNxt)) > 0 && sndNxt + length - sndUna <= window; sndNxt += length) {
			sender.transmit(receiver, ipv6, port, SERVER_PORT, sndNxt, 0, (int) length);
		}
		if (!timerPending && sndNxt > sndUna) {
			timerPending = true;
			Calendar.getInstance().postEvent(this::timerExpired, null, lastProgress.plus(RETRANSMISSION_TIMEOUT));
		}
	}

	private void timerExpired() {
		timerPending = false;
		if (sndNxt > sndUna && lastProgress.plus(RETRANSMISSION_TIMEOUT).toSeconds()
				<= Calendar.getInstance().getSystemTime().toSeconds()) {
			reduce(true);
		}
		transmit();
	}

	// Halves the window once per window of data (to one segment after a timeout) and resends from sndUna.
	private void reduce(boolean timeout) {
		if (timeout || sndUna >= recover) {
			ssthresh = Math.max(cwnd / 2, 2L * mss);
			cwnd = timeout ? mss : ssthresh;
			recover = sndNxt;
		}
		sndNxt = sndUna;
	}

	void ackArrived(int rawAck) {
		long ack = sndUna + (rawAck - (int) sndUna);
		if (ack > sndUna) {
			long acked = ack - sndUna;
			sndUna = ack;
			sndNxt = Math.max(sndNxt, sndUna);
			dupAcks = 0;
			lastProgress = Calendar.getInstance().getSystemTime();
			if (cwnd < ssthresh) {
				cwnd += acked;
			} else if ((bytesAckedInAvoidance += acked) >= cwnd) {
				bytesAckedInAvoidance -= cwnd;
				cwnd += mss;
			}
		} else if (ack == sndUna && sndNxt > sndUna && ++dupAcks == 3) {
			reduce(false);
		}
		transmit();
	}

	void dataArrived(int rawSequence, int length) {
		// A segment that does not start exactly at rcvNxt is dropped and only re-acknowledged,
		// unlike Linux, which keeps out-of-order segments queued until the gap is filled.
		if (rawSequence == (int) rcvNxt) {
			rcvNxt += length;
			remote.received(local, length);
		}
		receiver.transmit(sender, ipv6, SERVER_PORT, port, 0, rcvNxt, 0);
	}

	@Override
	public long getValue(boolean tcpInfo, String name) {
		if (tcpInfo && name.equals("snd_cwnd")) {
			return cwnd / mss;
		} else if (tcpInfo && name.equals("snd_ssthresh")) {
			return ssthresh / mss;
		} else if (!tcpInfo && name.equals("cwnd")) {
			return cwnd;
		}
		throw new SimulationException("unknown " + (tcpInfo ? "tcp_info field " : "socket value ") + name);
	}
}
