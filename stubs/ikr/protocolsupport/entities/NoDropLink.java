// Stand-in for IKR protocol support: a link whose queue never drops.
package ikr.protocolsupport.entities;

import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

public class NoDropLink extends Link {
	public NoDropLink(SimNode node, Parameters pars) {
		super(node, pars, true);
	}
}
