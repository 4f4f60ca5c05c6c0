package com.beldetia.markush.backport;

/**
 * Event for notifying the listeners that the Markush molecule has changed.
 */
class MarkushChangedEvent implements FragmentModelEvent {
    /**
     * Only the source is carried; listeners read the new Markush from it.
     */
    private final GuiFragmentModel model;

    public MarkushChangedEvent(GuiFragmentModel model) {
        this.model = model;
    }

    @Override
    public GuiFragmentModel getSource() {
        return model;
    }
}
