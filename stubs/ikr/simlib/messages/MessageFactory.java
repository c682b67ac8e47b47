// Stand-in for IKR SimLib: creates the messages of a generator.
package ikr.simlib.messages;

public interface MessageFactory {
	Message createMessage();
}
