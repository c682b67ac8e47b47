// Stand-in for IKR protocol support: writes lines to a file, closed at the end of the run.
package ikr.protocolsupport.logging;

import ikr.simlib.control.SimTreeApplication;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

public class LineWriter {
	private final PrintWriter out;

	public LineWriter(String path, boolean append, boolean immediateFlush) {
		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(path, append)), immediateFlush);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		SimTreeApplication.closeAtEnd(out);
	}

	public void writeLine(String line) {
		out.println(line);
	}
}
