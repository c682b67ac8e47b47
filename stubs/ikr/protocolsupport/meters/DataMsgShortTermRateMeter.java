// Stand-in for IKR protocol support: the rate of the data messages over short intervals.
package ikr.protocolsupport.meters;

import ikr.simlib.events.time.Duration;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

public class DataMsgShortTermRateMeter extends IntervalRateTracer {
	public DataMsgShortTermRateMeter(SimNode node, Parameters pars, Duration interval, boolean continuous) {
		super(node, pars, interval, continuous);
	}
}
