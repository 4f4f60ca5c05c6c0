/*
 * Event holding only the source fragment model and an R-group id, with no molecule data.
 */
package com.beldetia.markush.backport;

class RgroupInsertedEvent implements FragmentModelEvent {

  private final GuiFragmentModel model;
  private final int rGroupId;

  public RgroupInsertedEvent(GuiFragmentModel model, int rGroupId) {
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
