/*
 * Undoable edit for deleting an R-group bridge together with its fragment oldMol. Redo removes the
 * stored R-group id, and undo rebuilds the bridge and restores the fragment.
 */
package com.beldetia.markush.backport;

import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import javax.swing.undo.AbstractUndoableEdit;

class BridgeRemovedEvent extends AbstractUndoableEdit implements FragmentModelEvent {
	private final GuiFragmentModel model;
	private final RgroupBridgeId bridgeId;
	private final Molecule oldMol;
	private int rGroupId;

	public BridgeRemovedEvent(GuiFragmentModel model, int rGroupId, RgroupBridgeId bridgeId, Molecule oldMol) {
		this.model = model;
		this.bridgeId = bridgeId;
		this.oldMol = oldMol;
		this.rGroupId = rGroupId;
	}

	@Override
	public void redo() {
		super.redo();
		model.removeRGroup(this.rGroupId);
	}

	@Override
	public void undo() {
		super.undo();
		// The id returned by createBridge replaces the stored one, so a later redo removes the
		// group that this undo recreated.
		rGroupId = model.createBridge(bridgeId);
		model.setRGroup(rGroupId, oldMol);
	}

	@Override
	public GuiFragmentModel getSource() {
		return model;
	}

	public int getRGroupId() {
		return rGroupId;
	}
}
