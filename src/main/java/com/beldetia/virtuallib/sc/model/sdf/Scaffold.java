package com.beldetia.virtuallib.sc.model.sdf;

import beldetia.struc.Molecule;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The scaffold of a virtual library: a molecule whose R atoms (atno 134, or an alias "R&lt;n&gt;") are
 * the attachment points the fragments' Z atoms of the same index attach to.
 */
public class Scaffold implements Serializable {

    /**
     * Serialized scaffolds carry this value; changing it makes Java reject reading ones written
     * with the old value.
     */
    static final long serialVersionUID = 0L;

    private final Molecule mol;
    private final IndexedAttachmentGroup rAttachments;

    /**
     * Reads the R attachments of an SD entry; the R atoms are normalised as
     * {@link Attachment#forScaffoldR} does. Two R atoms with the same index are rejected.
     */
    public Scaffold(Molecule mol) {
        this.mol = mol;
        List<Attachment> attachments = new ArrayList<Attachment>();
        // Attachments are collected in atom index order. A scaffold without R atoms gets an empty
        // group.
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            if (Attachment.isRAtom(mol, i)) {
                Attachment a = Attachment.forScaffoldR(mol, i);
                // A duplicate index throws before the group is built, so no scaffold exists with
                // two attachments of one index.
                for (Attachment b : attachments) {
                    if (b.getAttachmentIndex() == a.getAttachmentIndex()) {
                        throw new IllegalArgumentException("Attachment index " + a.getAttachmentIndex()
                                + " is already present. Attachment: " + a);
                    }
                }
                attachments.add(a);
            }
        }
        this.rAttachments = new IndexedAttachmentGroupImpl(attachments);
    }

    public IndexedAttachmentGroup rAttachments() {
        return rAttachments;
    }

    public Molecule getMolecule() {
        return mol;
    }

    public String toString(boolean multiline) {
        String sep = multiline ? "\n" : ",";
        String ind = multiline ? "    " : " ";
        // The group is indented twice, so its lines nest under the "R attachments" heading.
        return "Scaffold" + sep + ind + "R attachments: " + sep + rAttachments.toString(multiline, ind + ind) + sep;
    }

    @Override
    public String toString() {
        return toString(false);
    }
}
