package beldetia.marvin.sketch.swing.modules.attachmentpointchooser;

/**
 * The answer of the attachment point chooser: approved or cancelled, and the chosen order.
 */
public class AttachmentPointChooserResponse {
    private final boolean approved;
    private final int order;

    public AttachmentPointChooserResponse(boolean approved, int order) {
        this.approved = approved;
        this.order = order;
    }

    public boolean isApproved() {
        return approved;
    }

    /** The order of the chosen attachment point; -1 when cancelled. */
    public int getSelectedAttachPointOrder() {
        // The stored order is hidden unless approved, so a cancelled answer always gives -1.
        return approved ? order : -1;
    }
}
