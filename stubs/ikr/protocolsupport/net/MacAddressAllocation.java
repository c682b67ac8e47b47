// Stand-in for IKR protocol support: hands out 02:00:00:00:00:01, :02, ... anew in every run.
package ikr.protocolsupport.net;

import ikr.simlib.events.calendar.Calendar;

import java.util.concurrent.atomic.AtomicInteger;

public class MacAddressAllocation {
	public static MACAddress getNextFreeMac() {
		int number = Calendar.getInstance().getRunData(MacAddressAllocation.class, AtomicInteger::new).incrementAndGet();
		return new MACAddress(new byte[] { 2, 0, 0, 0, (byte) (number >> 8), (byte) number });
	}
}
