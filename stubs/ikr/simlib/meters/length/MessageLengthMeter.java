// Stand-in for IKR SimLib: adds the length of every message to a statistic.
package ikr.simlib.meters.length;

import ikr.simlib.messages.Message;
import ikr.simlib.meters.Meter;
import ikr.simlib.statistics.Statistic;

public class MessageLengthMeter extends Meter {
	private final Statistic statistic;
	private final int unitsPerByte;

	protected MessageLengthMeter(Statistic statistic, int unitsPerByte) {
		this.statistic = statistic;
		this.unitsPerByte = unitsPerByte;
	}

	public static MessageLengthMeter createWithLongStatistic(Statistic statistic) {
		return new MessageLengthMeter(statistic, 1);
	}

	@Override
	public void update(Message message) {
		statistic.add(message.getLength() * unitsPerByte);
	}
}
