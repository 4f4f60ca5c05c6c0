package beldetia.sss.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.search.util.rgmol.RgMolRingClassifier;
import com.beldetia.search.util.rgmol.RgMolRingClassifierFactory;

/**
 * Ring membership of the atoms of a structure for screening. For an R-group structure with
 * definitions it is read over the R-group expansions (TRUE, FALSE or UNKNOWN); otherwise from
 * the rings of the molecule, with UNKNOWN for R-atoms and pseudo atoms of targets, which may
 * stand for rings.
 */
public class RingMembershipUtil {

    private final Molecule mol;
    private final boolean queryMode;
    private final RgMolRingClassifier classifier;

    /**
     * @param mol the structure (its atom array indexes are used)
     * @param markushAware whether R-group expansions are considered
     * @param queryMode whether the structure is a query
     */
    public RingMembershipUtil(Molecule mol, boolean markushAware, boolean queryMode) {
        this.mol = mol;
        this.queryMode = queryMode;
        // Built once, and only for R-group structures that have definitions. When it is null, the
        // answers come from the molecule's own rings.
        this.classifier = markushAware && mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0
                ? RgMolRingClassifierFactory.createClassifierAndClassify(mol) : null;
    }

    /** The ring membership of the atom (index i in the structure's atom array). */
    public TernaryBoolean isRingAtom(MolAtom atom, int i) {
        if (classifier != null) {
            return classifier.getRingMembershipOfAtom(i);
        }
        if (mol.isRingAtom(i)) {
            return TernaryBoolean.TRUE;
        }
        int z = atom.getAtno();
        // Only targets get UNKNOWN for R-atoms and pseudo atoms. In query mode they report FALSE
        // like any other non-ring atom.
        if (!queryMode && (z == MolAtom.RGROUP || z == MolAtom.PSEUDO)) {
            return TernaryBoolean.UNKNOWN;
        }
        return TernaryBoolean.FALSE;
    }

    /** The number of ring bonds of the atom that are surely in a ring. */
    public int getNumberOfRingBonds(MolAtom atom, int i) {
        int n = 0;
        for (int j = 0; j < atom.getBondCount(); j++) {
            // The classifier is asked by atom indexes, so i must be this atom's index in mol.
            int other = mol.indexOf(atom.getLigand(j));
            if (classifier != null) {
                // UNKNOWN bonds are not counted, so under a classifier the result is a lower
                // bound.
                if (classifier.getRingMembershipOfBond(i, other) == TernaryBoolean.TRUE) {
                    n++;
                }
            } else if (mol.isRingBond(mol.indexOf(atom.getBond(j)))) {
                n++;
            }
        }
        return n;
    }
}
