// Stand-in for IKR SimLib: a message of a given length in bytes.
package ikr.simlib.messages;

public class Message {
	private final long length;

	public Message(long length) {
		this.length = length;
	}

	public long getLength() {
		return length;
	}
}
