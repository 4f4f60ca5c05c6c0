/*
 * Undoable edit holding one R-group's molecule before and after a change; undo and redo write the
 * old or new one back, and the model is reported as the event source.
 */
package com.beldetia.markush.backport;

import beldetia.struc.Molecule;

import javax.swing.undo.AbstractUndoableEdit;

class RgroupChangeEvent extends AbstractUndoableEdit implements FragmentChangedEvent {

  private final GuiFragmentModel model;
  private final int rGroupId;
  private final Molecule oldMol;
  private final Molecule newMol;

  RgroupChangeEvent(GuiFragmentModel model, int rGroupId, Molecule oldMol, Molecule newMol) {
    this.model = model;
    this.rGroupId = rGroupId;
    this.oldMol = oldMol;
    this.newMol = newMol;
  }
  
  @Override
  public void redo() {
    // super.redo runs first, so an edit in the wrong state throws before the model is touched.
    super.redo();
    model.setRGroup(rGroupId, newMol);
  }

  @Override
  public void undo() {
    super.undo();
    model.setRGroup(rGroupId, oldMol);
  }

  @Override
  public GuiFragmentModel getSource() {
    return model;
  }

  @Override
  public int getRGroupId() {
    return rGroupId;
  }

}
