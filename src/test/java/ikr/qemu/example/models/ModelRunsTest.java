/*
 * Runs the three example models end to end and checks, from their pcap captures, that each flow
 * reaches its server and that data frames and ACKs match in number. A run with a missing parameter
 * must fail with the key named. The DUMBBELL and PARKING_LOT parameter texts and the dataFrom
 * counter are shared with the other test classes. dataFrom and acksFrom sort frames by TCP payload
 * and by the last byte of the source address.
 */
package ikr.qemu.example.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ikr.qemu.example.models.ModelRun.Frame;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelRunsTest {
	/**
	 * Wildcard keys set every link to 100 Mbit/s, 5 ms and a 30000-byte queue; the CentralLink*
	 * key sets the central links to 10 Mbit/s.
	 */
	static final String DUMBBELL = """
			DumbbellModel.NumberOfClients = 2
			DumbbellModel.NumberOfServers = 2
			*.BandwidthInMBits = 100
			*.DelayInSeconds = 0.005
			*.QSize = 30000
			DumbbellModel.CentralLink*.BandwidthInMBits = 10
			""";
	static final String PARKING_LOT = """
			ParkingLotModel.NumberOfCrossRoads = 2
			ParkingLotModel.*Stack.BufPerFlow = 200000
			ParkingLotModel.BatchDuration = 2
			*.BandwidthInMBits = 10
			*.DelayInSeconds = 0.01
			*.QSize = 50000
			""";

	@TempDir
	Path dir;

	static long dataFrom(List<Frame> frames, int host) {
		return frames.stream().filter(f -> f.payload() > 0 && f.sourceHost() == host).count();
	}

	/**
	 * Counts the frames without payload, such as pure ACKs, from the host.
	 */
	static long acksFrom(List<Frame> frames, int host) {
		return frames.stream().filter(f -> f.payload() == 0 && f.sourceHost() == host).count();
	}

	@Test
	void dumbbellCarriesEachClientsDataToItsServerAndPrintsProgress() throws Exception {
		ModelRun run = new ModelRun(dir, "DumbbellModel", DUMBBELL + "DumbbellModel.BatchDuration = 20\nDumbbellModel.WritePcap = true\n");

		assertEquals("0.000000\n10.000000\n", run.stdout);
		assertEquals(run.stdout, run.read("DumbbellModel.stdout"));
		// Client c is host c+1, and its server is host c+3, captured in Server(c+2)Stack.pcap; for
		// c = 0 that is host 1 to host 3 in Server2Stack.pcap. Each data frame there must be
		// matched by one ACK from the server.
		for (int client = 0; client < 2; client++) {
			List<Frame> atServer = run.frames("DumbbellModel.Server" + (client + 2) + "Stack.pcap");
			List<Frame> atClient = run.frames("DumbbellModel.Client" + client + "Stack.pcap");
			assertTrue(dataFrom(atServer, client + 1) > 1000);
			assertEquals(dataFrom(atServer, client + 1), acksFrom(atServer, client + 3));
			assertTrue(acksFrom(atClient, client + 3) > 1000);
		}
		// Rate traces are written only when a test asks for them.
		assertFalse(run.exists("DumbbellModel.Client0Stack.InRates"));
	}

	@Test
	void parkingLotFlowsReachTheirServersAcrossTheCrossroads() throws Exception {
		ModelRun run = new ModelRun(dir, "ParkingLotModel", PARKING_LOT);

		assertEquals("0.000000\n", run.read("ParkingLotModel.stdout"));
		// clients 10.0.0.1-3, servers 10.0.0.4-6; client 0 crosses both crossroads to server 0
		for (int i = 0; i < 3; i++) {
			List<Frame> atServer = run.frames("ParkingLotModel.Server" + (i + 3) + "Stack.pcap");
			assertTrue(dataFrom(atServer, i + 1) > 50);
			// All data arriving at server i must come from client i, so no flow reaches the wrong
			// server.
			assertEquals(dataFrom(atServer, i + 1), atServer.stream().filter(f -> f.payload() > 0).count());
			assertTrue(acksFrom(run.frames("ParkingLotModel.Client" + i + "Stack.pcap"), i + 4) > 50);
		}
	}

	@Test
	void parkingLotWithoutBufPerFlowNamesTheMissingKey() throws Exception {
		// The key is replaced by "#", so no BufPerFlow is set, and the run must exit nonzero and
		// name the Client0Stack key.
		ModelRun run = new ModelRun(dir, "ParkingLotModel", PARKING_LOT.replace("ParkingLotModel.*Stack.BufPerFlow", "#"));

		assertNotEquals(0, run.exitCode);
		assertTrue(run.stderr.contains("missing parameter ParkingLotModel.Client0Stack.BufPerFlow"), run.stderr);
	}

	@Test
	void multipleConnectionModelDeliversEveryGeneratedMessage() throws Exception {
		ModelRun run = new ModelRun(dir, "MultipleConnectionModel", "oneWayDelayMs = 20\n");

		List<Frame> sent = run.frames("ClientStack.pcap").stream().filter(f -> f.payload() > 0).toList();
		List<Frame> received = run.frames("ServerStack.pcap").stream().filter(f -> f.payload() > 0).toList();
		// three generators, each with one message of 1500 to 10000 bytes in the 10 s batch, over three connections
		assertEquals(3, received.stream().mapToInt(Frame::sourcePort).distinct().count());
		int bytes = received.stream().mapToInt(Frame::payload).sum();
		assertTrue(bytes >= 3 * 1500 && bytes <= 3 * 10000, "" + bytes);
		// Every data frame sent reaches the server, and the client's capture holds one
		// payload-free frame per received data frame.
		assertEquals(sent.size(), received.size());
		assertEquals(received.size(), run.frames("ClientStack.pcap").stream().filter(f -> f.payload() == 0).count());
	}
}
