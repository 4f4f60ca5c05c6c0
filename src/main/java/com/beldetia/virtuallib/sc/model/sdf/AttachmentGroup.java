package com.beldetia.virtuallib.sc.model.sdf;

import com.beldetia.virtuallib.sc.util.IntListSet;

import java.io.Serializable;

/**
 * Class managing a collection of attachment points.
 * <ul>
 *     <li/> Each attachment point is an immutable object holding the following
 *     information
 *     <ul>
 *         <li/> attachment atom index: the index of the dummy atom (R or Z)
 *         currently holding the attachment point.
 *         <li/> attached atom index: the index of the atom attached to the dummy atom
 *         <li/> bond order: the order of the bond connecting attachment and attached atom
 *         <li/> optional attachment index: an integer to count the attachment points.
 *     </ul>
 *     <li/> Manages a collection of attachment points and provides indexed access to them.
 * </ul>
 */
public interface AttachmentGroup extends Iterable<Attachment>, Serializable{

    /**
     * Indices of the R/Z pseudoatoms, one per attachment.
     */
    public IntListSet attachmentAtoms();
    /**
     * Indices of the atoms bonded to the pseudoatoms; one atom may carry several attachments.
     */
    public IntListSet attachedAtoms();
    /**
     * Looks up by attachment (pseudo)atom index, not by attachment index.
     */
    public Attachment byAtom(int atomIndex);
    public boolean isAttachmentAtom(int atomIndex);
    public int size();
    @Override
    public String toString();
    public String toString(boolean multiline, String yamlIndent);
}
