package com.beldetia.markush.backport;

/**
 * Event for notifying listeners that certain atoms or bonds have changed their colors, but the molecule did not change.
 */
class HitColoringChangedEvent implements FragmentModelEvent {
    /**
     * Only the source is carried; listeners rescan the model for the new colors.
     */
    private final GuiFragmentModel model;

    public HitColoringChangedEvent(GuiFragmentModel model) {
        this.model = model;
    }

    @Override
    public GuiFragmentModel getSource() {
        return model;
    }
}
