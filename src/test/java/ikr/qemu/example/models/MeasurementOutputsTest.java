/*
 * Checks the measurement outputs of the Dumbbell and Parking Lot models: rate traces, socket-state
 * logs, batch statistics and a slow-start warning. Each test runs a model in a JVM of its own
 * through ModelRun, with a parameter text, then reads the CSV files, report lines or stderr the
 * run left in the temporary folder. The helpers turn CSV lines into number pairs and sum the bytes
 * of captured frames before a given time, so a trace can be checked against the traffic in the
 * pcap file of the same stack. Every run in a test rewrites model.par in the same folder.
 */
package ikr.qemu.example.models;

import static ikr.qemu.example.models.ModelRunsTest.DUMBBELL;
import static ikr.qemu.example.models.ModelRunsTest.PARKING_LOT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ikr.qemu.example.models.ModelRun.Frame;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MeasurementOutputsTest {
	/**
	 * One client, one server and a 2 s batch keep each run short; tests append their own switches
	 * after these lines.
	 */
	static final String SHORT_DUMBBELL = DUMBBELL + """
			DumbbellModel.NumberOfClients = 1
			DumbbellModel.NumberOfServers = 1
			DumbbellModel.BatchDuration = 2
			DumbbellModel.NeededBuffer = 1000000
			""";

	@TempDir
	Path dir;

	/** Lines "<time>,<value>" of a CSV file as pairs of numbers. */
	static List<double[]> series(ModelRun run, String file) throws Exception {
		// Each line is split at commas and only the first two fields are used, so "0.5,8000000"
		// gives {0.5, 8.0E6}; a line with fewer than two fields throws, and extra fields are
		// ignored.
		return run.read(file).lines().map(line -> new double[] { Double.parseDouble(line.split(",")[0]),
				Double.parseDouble(line.split(",")[1]) }).toList();
	}

	/**
	 * Sums the lengths of the frames stamped strictly before the given time, Ethernet header
	 * included: frames with TCP payload when data is true, frames with none, such as pure ACKs,
	 * when it is false.
	 */
	static long bytes(List<Frame> frames, boolean data, double before) {
		return frames.stream().filter(f -> (f.payload() > 0) == data && f.time() < before).mapToLong(f -> f.bytes().length).sum();
	}

	/**
	 * Integrates a rate trace: each sample's rate is taken to hold for one period, the gap between
	 * the first two timestamps, and the products are summed. Samples every 0.1 s at 8e6 bit/s up
	 * to 2.0 s give 20 × 0.8e6 = 16e6 bits. The trace needs at least two samples, or get(1)
	 * throws. The bits of the frames before the last timestamp must match within two 1514-byte
	 * frames.
	 */
	static void assertRatesAddUp(ModelRun run, String stack, String direction, boolean data) throws Exception {
		List<double[]> rates = series(run, stack + "." + direction);
		double period = rates.get(1)[0] - rates.get(0)[0];
		double end = rates.get(rates.size() - 1)[0];
		double bits = rates.stream().mapToDouble(rate -> rate[1] * period).sum();
		assertEquals(8 * bytes(run.frames(stack + ".pcap"), data, end), bits, 2 * 8 * 1514);
	}

	@Test
	void rateTracesAddUpToTheTrafficThatPassed() throws Exception {
		ModelRun dumbbell = new ModelRun(dir, "DumbbellModel", SHORT_DUMBBELL
				+ "DumbbellModel.WriteRateMeter = true\nDumbbellModel.WritePcap = true\n");
		// At the server the incoming frames carry data; at the client they are the ACKs, hence
		// data is false.
		assertRatesAddUp(dumbbell, "DumbbellModel.Server1Stack", "InRates", true);
		assertRatesAddUp(dumbbell, "DumbbellModel.Client0Stack", "InRates", false);

		ModelRun parkingLot = new ModelRun(dir, "ParkingLotModel", PARKING_LOT
				+ "ParkingLotModel.WriteRateMeter = true\nParkingLotModel.RateMeasurementInterval = 0.1\n");
		// With a 0.1 s interval the first sample is stamped at the end of the first interval, not
		// at 0.
		assertEquals(0.1, series(parkingLot, "ParkingLotModel.Client1Stack.OutRates").get(0)[0], 1e-9);
		assertRatesAddUp(parkingLot, "ParkingLotModel.Client1Stack", "OutRates", true);
	}

	@Test
	void centralRateMeterTracesBothEndsOfTheCentralLink() throws Exception {
		ModelRun run = new ModelRun(dir, "DumbbellModel", SHORT_DUMBBELL
				+ "DumbbellModel.WriteCentralRateMeter = true\nDumbbellModel.SamplePeriodInSeconds = 0.5\n");

		List<double[]> in = series(run, "DumbbellModel.CentralLinkClientToServer_InRate.csv");
		List<double[]> out = series(run, "DumbbellModel.CentralLinkClientToServer_OutRate.csv");
		assertEquals(3, in.size());
		assertEquals(3, out.size());
		for (double[] rate : out) {
			// Each output sample must show the 10 Mbit/s central link more than half used, and at
			// most its rate plus one 1514-byte frame per 0.5 s period: 10e6 + 8 × 1514 / 0.5 =
			// 10,024,224 bit/s. The rate goes into the failure message.
			assertTrue(rate[1] > 5e6 && rate[1] <= 10e6 + 8 * 1514 / 0.5, "" + rate[1]);
		}
	}

	@Test
	void socketStateLogsShowSlowStartAndTheFallAfterALoss() throws Exception {
		ModelRun dumbbell = new ModelRun(dir, "DumbbellModel", SHORT_DUMBBELL
				+ "DumbbellModel.L4Connection0OfStack0.LogSocketState = true\n");
		List<double[]> cwnd = series(dumbbell, "DumbbellModel.L4Connection0OfStack0_tcpinfo.csv");
		// The tcp_info window starts at 10 segments and is 11 at its first logged change.
		assertEquals(10, cwnd.get(0)[1]);
		assertEquals(11, cwnd.get(1)[1]);
		// Walks forward while each sample exceeds the one before, so fall lands on the first
		// sample that does not grow. That sample must be half the last growing one within one
		// segment; for example, 40 falls to 20. If the window never stops growing, get runs past
		// the end and throws.
		int fall = 1;
		while (cwnd.get(fall)[1] > cwnd.get(fall - 1)[1]) {
			fall++;
		}
		assertEquals(cwnd.get(fall - 1)[1] / 2, cwnd.get(fall)[1], 1);

		ModelRun parkingLot = new ModelRun(dir, "ParkingLotModel", PARKING_LOT + "ParkingLotModel.WriteCwnd = true\n");
		List<double[]> cwndBytes = series(parkingLot, "L4Connection0OfStack0_cwnd.csv");
		// This log is in bytes: 14600 is ten times 1460 and 16060 eleven times, matching the 10
		// and 11 segments above.
		assertEquals(14600, cwndBytes.get(0)[1]);
		assertEquals(16060, cwndBytes.get(1)[1]);
	}

	@Test
	void statisticsReportWhatPassedPerBatch() throws Exception {
		ModelRun dumbbell = new ModelRun(dir, "DumbbellModel", SHORT_DUMBBELL
				+ "DumbbellModel.CentralLinkClientToServer.CreateRateStatistic = true\nDumbbellModel.WritePcap = true\n");
		// These are the client's data bits sent before 2 − 0.0052 s. The reported statistic is a
		// rate in bit/s over the 2 s batch, so half those bits must match it within one 1514-byte
		// frame.
		double sentBeforeCentralLink = 8 * bytes(dumbbell.frames("DumbbellModel.Client0Stack.pcap"), true, 2 - 0.0052);
		assertEquals(sentBeforeCentralLink / 2,
				dumbbell.reported("DumbbellModel.CentralLinkClientToServer.RateStatisticInBitPerSLinkLayer"), 8 * 1514);

		// The extra argument "2" follows model.par on the model's command line. The assertions
		// treat it as two 2 s batches: they sum frames up to 4 s and double the reported mean.
		ModelRun parkingLot = new ModelRun(dir, "ParkingLotModel", PARKING_LOT
				+ "ParkingLotModel.Server3Stack.VolumeMeterIn = true\nParkingLotModel.Client0Stack.VolumeMeterOut = true\n", "2");
		assertEquals(bytes(parkingLot.frames("ParkingLotModel.Server3Stack.pcap"), true, 4),
				parkingLot.reported("ParkingLotModel.Server3Stack.DataVolumeMeterIn3") * 2, 1e-3);
		assertEquals(bytes(parkingLot.frames("ParkingLotModel.Client0Stack.pcap"), true, 4),
				parkingLot.reported("ParkingLotModel.Client0Stack.DataVolumeMeterOut0") * 2, 1e-3);
		assertEquals(3, parkingLot.stdout.lines().count());
	}

	@Test
	void slowStartCheckWarnsOnlyForMoreThanTheInitialWindowBeforeTheFirstAck() throws Exception {
		// A run with the default settings must not print the warning.
		assertFalse(new ModelRun(dir, "DumbbellModel", SHORT_DUMBBELL).stderr.contains("slow start"));

		// a round trip longer than the 1 s retransmission timeout: an eleventh segment leaves before the first ACK
		ModelRun run = new ModelRun(dir, "DumbbellModel", SHORT_DUMBBELL + "DumbbellModel.CentralLink*.DelayInSeconds = 0.6\n");
		// The stderr text is the failure message, so the warnings actually printed show.
		assertTrue(run.stderr.contains("WARNING connection 10.0.0.1:32768 10.0.0.2:5201 did not begin in slow start: 11"), run.stderr);
	}
}
