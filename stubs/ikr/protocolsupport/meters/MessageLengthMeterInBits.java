// Stand-in for IKR protocol support: adds the length of every message in bits to a statistic.
package ikr.protocolsupport.meters;

import ikr.simlib.meters.length.MessageLengthMeter;
import ikr.simlib.statistics.Statistic;

public class MessageLengthMeterInBits extends MessageLengthMeter {
	private MessageLengthMeterInBits(Statistic statistic) {
		super(statistic, 8);
	}

	public static MessageLengthMeter createWithDoubleStatistic(Statistic statistic) {
		return new MessageLengthMeterInBits(statistic);
	}
}
