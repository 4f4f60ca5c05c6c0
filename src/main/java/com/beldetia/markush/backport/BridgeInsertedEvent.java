/*
 * Undoable edit for adding an R-group bridge. Redo creates the bridge again in the model, and undo
 * removes the R-group that bridgeId maps to at that moment.
 */
package com.beldetia.markush.backport;

import beldetia.struc.RgroupBridgeId;

import javax.swing.undo.AbstractUndoableEdit;

class BridgeInsertedEvent extends AbstractUndoableEdit implements FragmentModelEvent {
	private final GuiFragmentModel model;
	private final RgroupBridgeId bridgeId;

	public BridgeInsertedEvent(GuiFragmentModel model, RgroupBridgeId bridgeId) {
		this.model = model;
		this.bridgeId = bridgeId;
	}

	@Override
	public void redo() {
		super.redo();
		model.createBridge(bridgeId);
	}

	@Override
	public void undo() {
		super.undo();
		// The id is looked up at undo time because this edit does not keep the id that
		// createBridge returns.
		int rGroupId = model.getRGroupId(bridgeId);
		model.removeRGroup(rGroupId);
	}

	@Override
	public GuiFragmentModel getSource() {
		return model;
	}

	public RgroupBridgeId getBridgeId() {
		return bridgeId;
	}
}
