package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;

/**
 * Access to the bonds between residues (S-group atoms) that a document keeps registered for
 * drawing as sequence links.
 */
public class SgroupBondUtil {

    /** @return the document's registered residue bonds, or null if none were registered */
    public static SgroupBondContainer initBondContainerFromDocument(MDocument doc) {
        if (doc == null) {
            return null;
        }
        // The container is stored as a temporary object of the document under BOND_LIST.
        return (SgroupBondContainer) new MDocumentUtil(doc).getTemporaryObject(SgroupBondHelper.BOND_LIST);
    }

    /**
     * @return the document's residue bonds, registering those of its main molecule first when none
     *         are registered yet (null when there are none)
     */
    public static SgroupBondContainer initBondContainerFromDocument(MDocument doc, CTransform3D t,
                                                                    MolPainterCommon common) {
        SgroupBondContainer c = initBondContainerFromDocument(doc);
        // Registers only when nothing is registered yet and the main graph is a Molecule;
        // otherwise the lookup result is returned as is.
        if (c != null || doc == null || !(doc.getMainMoleculeGraph() instanceof Molecule)) {
            return c;
        }
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        SgroupBondHelper helper = null;
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            // Bold bonds and bonds with stereo flags are not taken as residue links.
            if (b.getAtom1() instanceof SgroupAtom && b.getAtom2() instanceof SgroupAtom
                    && !b.isBold() && (b.getFlags() & MolBond.STEREO_MASK) == 0) {
                // The helper is made only for the first qualifying bond, so a molecule without any
                // leaves nothing registered.
                if (helper == null) {
                    helper = new SgroupBondHelper(mol, common, t, new ColorCollection(Color.white));
                }
                helper.registerSgroupBond((SgroupAtom) b.getAtom1(), (SgroupAtom) b.getAtom2(), b);
            }
        }
        // The container is read back from the document, so the result is null when no bond was
        // registered.
        return initBondContainerFromDocument(doc);
    }

    /** @return the registered residue bonds of the graph's document, or null */
    public static SgroupBondContainer initBondContainerFromMoleculeGraph(MoleculeGraph g) {
        return g == null ? null : initBondContainerFromDocument(g.getDocument());
    }

    /** @return true if the bond is drawn as a registered residue link */
    public static boolean isBondRegisteredAsSgroupBond(MolBond b) {
        MoleculeGraph parent = b.getParent();
        // A bond without a parent graph is never reported as registered.
        SgroupBondContainer c = parent == null ? null : initBondContainerFromDocument(parent.getDocument());
        return c != null && c.contains(b);
    }
}
