package beldetia.marvin.sketch.command.sgroup.attachment;

import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * What an attachment point command does to an atom of an abbreviated group (for example adds or
 * removes an attachment point on it).
 */
public interface SgroupAttachmentStrategy {

    /**
     * Acts on one atom of the given abbreviated group.
     */
    void applyAttachmentAction(SuperatomSgroup sg, MolAtom atom);
}
