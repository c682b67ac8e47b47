/*
 * Checks how topology parameters shape the traffic of the Dumbbell and Parking Lot models. Each
 * run is short, and the checks read source hosts, ports, sequence numbers, IP version and frame
 * lengths from its pcap files. The tests cover constant-bit-rate pairs, a restricted set of
 * connections, the MTU and IPv6 settings, and the link class of an access link. from counts every
 * captured frame of a source host, and retransmissions counts repeated sequence numbers among data
 * frames.
 */
package ikr.qemu.example.models;

import static ikr.qemu.example.models.ModelRunsTest.DUMBBELL;
import static ikr.qemu.example.models.ModelRunsTest.PARKING_LOT;
import static ikr.qemu.example.models.ModelRunsTest.dataFrom;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ikr.qemu.example.models.ModelRun.Frame;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TopologySettingsTest {
	/**
	 * The shared Dumbbell settings with a 2 s batch and pcap writing switched on; each test
	 * appends its own keys.
	 */
	static final String DUMBBELL_WITH_PCAP = DUMBBELL + """
			DumbbellModel.BatchDuration = 2
			DumbbellModel.WritePcap = true
			""";

	@TempDir
	Path dir;

	static long from(List<Frame> frames, int host) {
		return frames.stream().filter(f -> f.sourceHost() == host).count();
	}

	/**
	 * Data frames minus distinct sequence numbers, so each resent segment adds one: sequences 1,
	 * 1461 and 1461 give 3 − 2 = 1.
	 */
	static long retransmissions(List<Frame> frames) {
		List<Frame> data = frames.stream().filter(f -> f.payload() > 0).toList();
		return data.size() - data.stream().mapToInt(Frame::sequence).distinct().count();
	}

	@Test
	void cbrPairsSendToTheSinkOfTheOtherSide() throws Exception {
		// stacks are hosts 1-4, so pair 0 has hosts 5 (client side) and 6, pair 1 hosts 7 and 8
		ModelRun run = new ModelRun(dir, "DumbbellModel", DUMBBELL_WITH_PCAP + """
				DumbbellModel.CentralLink*.QSize = 1000000
				DumbbellModel.NeededBuffer = 20000
				DumbbellModel.NumberOfCBRPairs = 2
				DumbbellModel.CbrFlow0.NetworkProtocol = IPv6
				DumbbellModel.CbrFlow0.CbrClient0.Active = true
				DumbbellModel.CbrFlow0.CbrClient0.FixedRateInMBits = 1.2112
				DumbbellModel.CbrFlow0.CbrServer0.Active = true
				DumbbellModel.CbrFlow0.CbrServer0.IATDistribution.Mean = 0.05
				DumbbellModel.CbrFlow1.CbrClient1.Active = true
				DumbbellModel.CbrFlow1.CbrClient1.MessageFactory.Length = 500
				DumbbellModel.CbrFlow1.CbrClient1.IATDistribution.Mean = 0.1
				""");

		List<Frame> server0 = run.frames("DumbbellModel.CbrServer0.pcap");
		// Pair 0 is set to IPv6, so every frame at its server must be IPv6.
		assertTrue(server0.stream().allMatch(Frame::isIPv6));
		assertEquals(200, from(server0, 5), 2); // 1.2112 Mbit/s of 1514-byte frames: 100 a second
		// The server side sends at a mean gap of 0.05 s, which makes 2 / 0.05 = 40 frames from
		// host 6 in the batch.
		assertEquals(40, from(server0, 6));
		List<Frame> client0 = run.frames("DumbbellModel.CbrClient0.pcap");
		// At the client end the 200 frames of host 5 must be exact, and the 40 of host 6 may
		// differ by one.
		assertEquals(200, from(client0, 5));
		assertEquals(40, from(client0, 6), 1);
		List<Frame> server1 = run.frames("DumbbellModel.CbrServer1.pcap");
		// Only pair 1's client is active, sending 500-byte frames at a mean gap of 0.1 s, which
		// makes 20 in 2 s, within one. Every frame at either end comes from host 7.
		assertEquals(20, from(server1, 7), 1);
		assertTrue(server1.stream().allMatch(f -> !f.isIPv6() && f.bytes().length == 500 && f.sourceHost() == 7));
		assertTrue(run.frames("DumbbellModel.CbrClient1.pcap").stream().allMatch(f -> f.sourceHost() == 7));
	}

	@Test
	void onlyTheListedConnectionsCarryData() throws Exception {
		ModelRun dumbbell = new ModelRun(dir, "DumbbellModel", DUMBBELL_WITH_PCAP + """
				DumbbellModel.NumberOfL4Connections = 1
				DumbbellModel.L4Connection0.ClientStack = 1
				DumbbellModel.L4Connection0.ServerStack = 2
				""");
		// ClientStack 1 is Client1Stack, host 2, and ServerStack 2 is Server2Stack; the two stacks
		// not listed must capture nothing.
		assertTrue(dataFrom(dumbbell.frames("DumbbellModel.Server2Stack.pcap"), 2) > 100);
		assertEquals(0, dumbbell.frames("DumbbellModel.Server3Stack.pcap").size());
		assertEquals(0, dumbbell.frames("DumbbellModel.Client0Stack.pcap").size());

		ModelRun parkingLot = new ModelRun(dir, "ParkingLotModel", PARKING_LOT
				+ "ParkingLotModel.NumberOfL4ConnectionsPerClientStack = 2\n");
		List<Frame> server = parkingLot.frames("ParkingLotModel.Server4Stack.pcap");
		// With two connections per client stack, the data from host 2 at Server4Stack must use two
		// distinct source ports.
		assertEquals(2, server.stream().filter(f -> f.payload() > 0 && f.sourceHost() == 2).mapToInt(Frame::sourcePort).distinct().count());
	}

	@Test
	void mtuSetsTheSegmentSizeAndIPv6IsRoutedByItsTables() throws Exception {
		ModelRun dumbbell = new ModelRun(dir, "DumbbellModel", DUMBBELL_WITH_PCAP + """
				DumbbellModel.IPv4Only = false
				DumbbellModel.Client0Stack.MTU = 1000
				""");
		List<Frame> data = dumbbell.frames("DumbbellModel.Server2Stack.pcap").stream().filter(f -> f.payload() > 0).toList();
		assertTrue(data.size() > 100);
		// An MTU of 1000 on Client0Stack gives data frames of 1014 bytes, the MTU plus the 14-byte
		// Ethernet header, all IPv6 from host 1. Server3Stack, fed by the other client, must still
		// see full 1514-byte IPv6 frames.
		assertTrue(data.stream().allMatch(f -> f.isIPv6() && f.bytes().length == 1014 && f.sourceHost() == 1));
		assertTrue(dumbbell.frames("DumbbellModel.Server3Stack.pcap").stream().anyMatch(f -> f.isIPv6() && f.bytes().length == 1514));

		ModelRun parkingLot = new ModelRun(dir, "ParkingLotModel", PARKING_LOT + "ParkingLotModel.NetworkProtocol = IPv6\n");
		List<Frame> central = parkingLot.frames("ParkingLotModel.Server3Stack.pcap");
		// In IPv6 mode, client 0's flow must still cross both crossroads to Server3Stack.
		assertTrue(dataFrom(central, 1) > 50);
		assertTrue(central.stream().allMatch(Frame::isIPv6));
	}

	@Test
	void accessLinkOfTypeLinkDropsWhereNoDropLinkDoesNot() throws Exception {
		// Both access output links get 10 Mbit/s and a 5000-byte queue, behind a 100 Mbit/s
		// central link. Only Client0Stack's link is set to the Link class. Its capture must show
		// retransmissions, while Client1Stack keeps the default link type and must show none.
		ModelRun run = new ModelRun(dir, "DumbbellModel", DUMBBELL_WITH_PCAP + """
				DumbbellModel.NeededBuffer = 1000000
				DumbbellModel.AccessOutputLink*.BandwidthInMBits = 10
				DumbbellModel.AccessOutputLink*.QSize = 5000
				DumbbellModel.CentralLink*.BandwidthInMBits = 100
				DumbbellModel.TypeOfAccessOutputLinkClient0Stack = ikr.protocolsupport.entities.Link
				""");

		assertTrue(retransmissions(run.frames("DumbbellModel.Client0Stack.pcap")) > 0);
		assertEquals(0, retransmissions(run.frames("DumbbellModel.Client1Stack.pcap")));
	}
}
