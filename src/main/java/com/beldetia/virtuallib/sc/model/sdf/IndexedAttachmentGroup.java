/*
 * Extends attachment groups with lookup and listing by R or Z attachment index number.
 */
package com.beldetia.virtuallib.sc.model.sdf;

import com.beldetia.virtuallib.sc.util.IntListSet;

public interface IndexedAttachmentGroup extends AttachmentGroup {
    public IntListSet attachmentIndices();
    public Attachment byIndex(int attachmentIndex);
    public int maxAttachmentIndex();

}
