// Stand-in for IKR protocol support: sends a frame to output i when its destination is entry i of either routing table; a frame with no route is dropped.
package ikr.protocolsupport.entities.nodes;

import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.IPPacket;
import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.OutputPort;

import java.net.InetAddress;

public class StaticIPDemultiplexer extends Entity {
	private final OutputPort[] outputs;
	private InetAddress[] routesV4;
	private InetAddress[] routesV6;

	public StaticIPDemultiplexer(int outputCount, SimNode node) {
		super(node);
		outputs = new OutputPort[outputCount];
		for (int i = 0; i < outputCount; i++) {
			outputs[i] = addPort(new OutputPort(this, "output " + (i + 1)));
		}
	}

	public OutputPort getOutput(int index) {
		return outputs[index];
	}

	public void setRoutingTable(InetAddress[] v4, InetAddress[] v6) {
		routesV4 = v4;
		routesV6 = v6;
	}

	@Override
	public void receive(InputPort input, Message message) {
		InetAddress destination = new IPPacket((DataMessage) message).getDestinationAddress();
		for (int i = 0; i < outputs.length; i++) {
			if (routesV4 != null && destination.equals(routesV4[i]) || routesV6 != null && destination.equals(routesV6[i])) {
				outputs[i].send(message);
				return;
			}
		}
	}
}
