/*
 * Counterpart of RgroupInsertedEvent holding only the source fragment model and an R-group id; it
 * is not undoable.
 */
package com.beldetia.markush.backport;

class RgroupRemovedEvent implements FragmentModelEvent {

  private final GuiFragmentModel model;
  private final int rGroupId;

  public RgroupRemovedEvent(GuiFragmentModel model, int rGroupId) {
    this.model = model;
    this.rGroupId = rGroupId;
  }
  
  public int getRGroupId() {
    return rGroupId;
  }

  @Override
  public GuiFragmentModel getSource() {
      return model;
  }

}
