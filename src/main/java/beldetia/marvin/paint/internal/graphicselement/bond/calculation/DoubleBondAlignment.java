package beldetia.marvin.paint.internal.graphicselement.bond.calculation;

import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.paint.internal.AromatiCalc;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.geom.Point2D;

/**
 * Which side of the bond line the second line of a double bond is drawn on.
 */
public class DoubleBondAlignment {

    /** The alignments. LEFT puts the second line to the left of the atom 1 to atom 2 direction on screen (where the cross product is positive). */
    public enum Value {
        ALIGN_CENTER, ALIGN_LEFT, ALIGN_RIGHT
    }

    /**
     * @return the alignment set in the bond's alignment property, or else the one the ring and
     *         neighbour rules give for the bond as it lies on screen
     */
    public static Value getAlignment(MolBond bond, BondConfigurer config, boolean aromatic) {
        Object prop = bond.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_BOND_ALIGNMENT.toString());
        // An explicit property wins if its text is exactly a constant name. Any other text falls
        // through to the calculation.
        if (prop != null) {
            try {
                return Value.valueOf(prop.toString());
            } catch (IllegalArgumentException e) {
                // an unknown value falls back to the calculated alignment
            }
        }
        MoleculeGraph mol = bond.getParent();
        // A bond outside a molecule, or one whose atoms are not in it, is drawn centred.
        if (mol == null || mol.indexOf(bond.getAtom1()) < 0 || mol.indexOf(bond.getAtom2()) < 0) {
            return Value.ALIGN_CENTER;
        }
        int n = mol.getAtomCount();
        DPoint3[] screen = new DPoint3[n];
        // Screen positions are taken for every atom, not only the bond's, and all lie at z = 0.
        for (int i = 0; i < n; i++) {
            Point2D p = config.getGraphicalLocation(mol.getAtom(i));
            screen[i] = new DPoint3(p.getX(), p.getY(), 0);
        }
        int[][] sssr = mol.getSSSR();
        int[][] sssrIdx = mol.getSSSRIdxesForAtoms();
        AromatiCalc calc = new AromatiCalc(screen, mol);
        DPoint3 p1 = screen[mol.indexOf(bond.getAtom1())];
        DPoint3 p2 = screen[mol.indexOf(bond.getAtom2())];
        // Aromatic alignment ignores label visibility. Only the plain double-bond rule gets the
        // label flags, passed as 0 or 1.
        if (aromatic) {
            return calc.calcAromaticBondAlignment(bond, bond.getAtom1(), bond.getAtom2(), p1, p2, sssr, sssrIdx);
        }
        int lab1 = config.isLabel1Visible(bond) ? 1 : 0;
        int lab2 = config.isLabel2Visible(bond) ? 1 : 0;
        return calc.calcDoubleBondAlignment(bond, bond.getAtom1(), bond.getAtom2(), p1, p2, lab1, lab2, sssr, sssrIdx);
    }
}
