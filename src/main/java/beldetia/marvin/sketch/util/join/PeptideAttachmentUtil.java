package beldetia.marvin.sketch.util.join;

import beldetia.marvin.sketch.swing.modules.attachmentpointchooser.AttachmentPointChooserDialog;
import beldetia.marvin.sketch.swing.modules.attachmentpointchooser.AttachmentPointChooserResponse;
import beldetia.marvin.sketch.swing.modules.attachmentpointchooser.DefaultAminoAcidViewCreator;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Window;
import java.util.List;

/**
 * Joining amino acid residues (contracted amino acid S-groups) by peptide bonds: which atoms are
 * residues, and which attachment points a new bond between two residues uses.
 */
public final class PeptideAttachmentUtil {

    /**
     * Static helpers only; never instantiated.
     */
    private PeptideAttachmentUtil() {
    }

    /** Whether the atom is the atom of a contracted amino acid group. */
    public static boolean isAminoAcidGroup(MolAtom a) {
        return asAminoAcidGroup(a) != null;
    }

    /** The amino acid group the atom stands for, or null. */
    public static AminoAcidSgroup asAminoAcidGroup(MolAtom a) {
        if (a instanceof SgroupAtom && ((SgroupAtom) a).getSgroup() instanceof AminoAcidSgroup) {
            return (AminoAcidSgroup) ((SgroupAtom) a).getSgroup();
        }
        return null;
    }

    /** Whether an atom of the graph is an amino acid group. */
    public static boolean containsAminoAcidGroup(MoleculeGraph g) {
        return getFirstContainedAminoAcidGroup(g) != null;
    }

    /** The amino acid group of the first such atom of the graph, or null. */
    public static AminoAcidSgroup getFirstContainedAminoAcidGroup(MoleculeGraph g) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            AminoAcidSgroup sg = asAminoAcidGroup(g.getAtom(i));
            if (sg != null) {
                return sg;
            }
        }
        return null;
    }

    /**
     * Whether a peptide bond can join the two atoms: both are amino acid groups, different ones,
     * each with a free attachment point.
     */
    public static boolean isValidPeptideConnection(MolAtom a, MolAtom b) {
        AminoAcidSgroup ga = asAminoAcidGroup(a);
        AminoAcidSgroup gb = asAminoAcidGroup(b);
        // The check ga != gb rejects two atoms standing for the same residue group.
        return ga != null && gb != null && ga != gb
                && !ga.getFreeAttachmentPointOrders().isEmpty()
                && !gb.getFreeAttachmentPointOrders().isEmpty();
    }

    /**
     * The attachment points a bond from the connecting residue to the target residue uses: for
     * each, its only free point, or the one the user chooses when it has several.
     * @param owner the window the choosers belong to
     * @return {connecting order, target order}, or null if a residue has no free point or the
     *         user cancelled
     */
    public static int[] getDesiredAttachmentPointOrders(AminoAcidSgroup connecting, AminoAcidSgroup target,
            Window owner) {
        // The connecting residue is resolved first; when it fails, no dialog is shown for the
        // target.
        int c = choose(connecting, owner);
        if (c < 0) {
            return null;
        }
        int t = choose(target, owner);
        return t < 0 ? null : new int[] {c, t};
    }

    /**
     * Gives the chosen attachment point order, or -1 when the group has no free point or the user
     * cancels.
     */
    private static int choose(AminoAcidSgroup sg, Window owner) {
        List<Integer> free = sg.getFreeAttachmentPointOrders();
        if (free.isEmpty()) {
            return -1;
        }
        // A single free point is taken without asking the user.
        if (free.size() == 1) {
            return free.get(0);
        }
        AttachmentPointChooserDialog d = new AttachmentPointChooserDialog(owner, sg, new DefaultAminoAcidViewCreator());
        d.setTitle("Attachment point of " + sg.getSubscript());
        d.open();
        AttachmentPointChooserResponse r = d.getUserResponse();
        // A response that is not approved counts as a cancel and gives -1.
        return r.isApproved() ? r.getSelectedAttachPointOrder() : -1;
    }
}
