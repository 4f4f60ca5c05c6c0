/*
 * Picks the change event for an R-group ID: -1 gives a scaffold event, a bridge ID gives a bridge
 * event carrying its bridge ID from the model, and any other ID gives an R-group event.
 */
package com.beldetia.markush.backport;

import beldetia.struc.Molecule;

/**
 * Factory class for creating different {@link FragmentModelEvent} instances.
 * 
 */
class FragmentModelEventFactory {

	public static FragmentModelEvent createChangeEvent(GuiFragmentModel fragmentModel,
			int rgId, Molecule oldMolecule, Molecule newMolecule) {
		if (rgId == -1 /* the scaffold */) {
			return new ScaffoldChangedEvent(fragmentModel, oldMolecule, newMolecule);
		}
		// The scaffold test runs first, so -1 is never looked up as a bridge.
		if (fragmentModel.isBridge(rgId)) {
			return new BridgeChangedEvent(fragmentModel, fragmentModel.getBridgeId(rgId),
					oldMolecule, newMolecule);
		} else {
			return new RgroupChangeEvent(fragmentModel, rgId, oldMolecule, newMolecule);
		}
	}
}
