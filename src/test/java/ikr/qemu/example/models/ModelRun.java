package ikr.qemu.example.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a model's main in a JVM of its own, in a working folder of the test, as its README start command does.
 */
final class ModelRun {
	final Path dir;
	final int exitCode;
	final String stdout;
	final String stderr;

	/**
	 * Extra arguments go after model.par on the command line. The child JVM gets this JVM's class
	 * path and -ea, so assertions in the model code are checked. A non-zero exit does not throw
	 * here; tests check exitCode themselves.
	 */
	ModelRun(Path dir, String model, String parameters, String... batchesAndSeed) throws Exception {
		this.dir = dir;
		Files.writeString(dir.resolve("model.par"), parameters);
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-ea", "-cp", System.getProperty("java.class.path"), "ikr.qemu.example.models." + model, "model.par"));
		command.addAll(List.of(batchesAndSeed));
		exitCode = new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(dir.resolve("console.out").toFile())
				.redirectError(dir.resolve("console.err").toFile()).start().waitFor();
		// Both streams are read only after waitFor, so the files are complete.
		stdout = read("console.out");
		stderr = read("console.err");
	}

	String read(String file) throws IOException {
		return Files.readString(dir.resolve(file));
	}

	boolean exists(String file) {
		return Files.exists(dir.resolve(file));
	}

	/** The value of the results report line that starts with this statistic's name. */
	double reported(String statistic) {
		// Takes the number after " mean " on the first line starting with "<statistic>:". Throws
		// NoSuchElementException when no such line exists.
		return stdout.lines().filter(line -> line.startsWith(statistic + ":")).mapToDouble(line -> Double
				.parseDouble(line.substring(line.indexOf(" mean ") + 6))).findFirst().orElseThrow();
	}

	/** The records of a pcap file that the run wrote. */
	List<Frame> frames(String file) throws IOException {
		ByteBuffer pcap = ByteBuffer.wrap(Files.readAllBytes(dir.resolve(file)));
		// ByteBuffer reads big-endian, so only pcap files written in that byte order pass this
		// magic check. The 24-byte global header is skipped.
		assertEquals(0xa1b2c3d4, pcap.getInt(0));
		pcap.position(24);
		List<Frame> frames = new ArrayList<>();
		while (pcap.hasRemaining()) {
			// Record header: seconds, microseconds, captured length, original length (skipped).
			// E.g. 1 and 500000 give 1.5 s.
			double time = pcap.getInt() + pcap.getInt() / 1e6;
			byte[] bytes = new byte[pcap.getInt()];
			pcap.getInt();
			pcap.get(bytes);
			frames.add(new Frame(time, bytes));
		}
		return frames;
	}

	/**
	 * Offsets assume a 14-byte Ethernet header, an IPv4 header without options or the 40-byte IPv6
	 * header, and a 20-byte TCP header without options.
	 */
	record Frame(double time, byte[] bytes) {
		boolean isIPv6() {
			// Checks only the high byte of the EtherType: 0x86 for 0x86DD; any other value is
			// treated as IPv4.
			return bytes[12] == (byte) 0x86;
		}

		int tcpOffset() {
			return 14 + (isIPv6() ? 40 : 20);
		}

		int payload() {
			// For example, a 1514-byte IPv4 frame carries 1514 - 14 - 20 - 20 = 1460 bytes.
			return bytes.length - tcpOffset() - 20;
		}

		/** The last byte of the source address: n for host 10.0.0.n or fd00::n. */
		int sourceHost() {
			// The source address ends at byte 29 for IPv4 (26-29) and at byte 37 for IPv6 (22-37).
			// The byte is signed, so hosts above 127 come out negative.
			return bytes[isIPv6() ? 37 : 29];
		}

		int sourcePort() {
			// The mask turns the signed short into a port from 0 to 65535.
			return ByteBuffer.wrap(bytes).getShort(tcpOffset()) & 0xFFFF;
		}

		int sequence() {
			return ByteBuffer.wrap(bytes).getInt(tcpOffset() + 4);
		}
	}
}
