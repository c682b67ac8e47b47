/*
 * Duplicates each written byte, first to the console stream and then to the wrapped file stream,
 * and flushes both after every write when immediateFlush is set.
 */
package ikr.qemu.example.tools;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A print stream that writes everything both to the console and to a file.
 */
public class TeePrintStream extends PrintStream {
	private final PrintStream console;
	private final boolean immediateFlush;

	public TeePrintStream(PrintStream console, OutputStream file, boolean immediateFlush) {
		super(file, false);
		this.console = console;
		this.immediateFlush = immediateFlush;
	}

	@Override
	public void write(int b) {
		console.write(b);
		super.write(b);
		flushIfImmediate();
	}

	@Override
	public void write(byte[] buf, int off, int len) {
		console.write(buf, off, len);
		super.write(buf, off, len);
		flushIfImmediate();
	}

	@Override
	public void flush() {
		console.flush();
		super.flush();
	}

	/**
	 * Called after each write override, so with immediateFlush set the console and the file are
	 * flushed once per write call.
	 */
	private void flushIfImmediate() {
		if (immediateFlush) {
			flush();
		}
	}
}
