/*
 * Undoable edit for a scaffold swap: undo restores the old scaffold and redo the new one through
 * setScaffold, each after the base class checks its state.
 */
package com.beldetia.markush.backport;

import beldetia.struc.Molecule;

import javax.swing.undo.AbstractUndoableEdit;

class ScaffoldChangedEvent extends AbstractUndoableEdit implements FragmentChangedEvent  {

  private final GuiFragmentModel model;
  private final Molecule oldMol;
  private final Molecule newMol;

  ScaffoldChangedEvent(GuiFragmentModel model, Molecule oldMol, Molecule newMol) {
    this.model = model;
    this.oldMol = oldMol;
    this.newMol = newMol;
  }

  @Override
  public void redo() {
    super.redo();
    model.setScaffold(newMol);
  }

  @Override
  public void undo() {
    super.undo();
    model.setScaffold(oldMol);
  }

  @Override
  public GuiFragmentModel getSource() {
    return model;
  }

  @Override
  public int getRGroupId() {
    // The scaffold reports SCAFFOLD_RGROUP_ID (-1) in place of a real R-group id.
    return RgMoleculeUtils.SCAFFOLD_RGROUP_ID;
  }

}
