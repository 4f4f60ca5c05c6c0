/*
 * Undoable edit recording that one R-group bridge's fragment changed from oldMol to newMol. Undo
 * and redo write the matching molecule back through the model. The R-group id is looked up from
 * bridgeId on every call rather than stored.
 */
package com.beldetia.markush.backport;

import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import javax.swing.undo.AbstractUndoableEdit;

class BridgeChangedEvent extends AbstractUndoableEdit implements FragmentChangedEvent {
	private final GuiFragmentModel model;
	private final RgroupBridgeId bridgeId;
	private final Molecule oldMol;
	private final Molecule newMol;

	BridgeChangedEvent(GuiFragmentModel model, RgroupBridgeId bridgeId, Molecule oldMol,
			Molecule newMol) {
		this.model = model;
		this.bridgeId = bridgeId;
		this.oldMol = oldMol;
		this.newMol = newMol;
	}

	@Override
	public void redo() {
		// super.redo() runs first, so AbstractUndoableEdit rejects a redo that is not allowed
		// before the model is changed.
		super.redo();
		model.setRGroup(model.getRGroupId(bridgeId), newMol);
	}

	@Override
	public void undo() {
		super.undo();
		model.setRGroup(model.getRGroupId(bridgeId), oldMol);
	}

	@Override
	public GuiFragmentModel getSource() {
		return model;
	}

	@Override
	public int getRGroupId() {
		return model.getRGroupId(bridgeId);
	}

}
