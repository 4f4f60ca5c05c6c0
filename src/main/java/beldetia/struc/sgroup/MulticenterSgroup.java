package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * Multicenter S-group: a set of atoms (e.g. the ring atoms of a cyclopentadienyl ligand) that a
 * bond reaches as a whole, through a central pseudo atom (atomic number 137) placed in their
 * middle. The central atom belongs to the molecule but not to the group's atom list.
 */
public class MulticenterSgroup extends Sgroup {

    /** Atomic number of the central atom. */
    public static final int MULTICENTER_ATNO = 137;

    /** Bond type of coordinate bonds. */
    private static final int COORDINATE = 9;

    private MolAtom centralAtom;

    /**
     * The central atom stays null until addCentralAtom or setCentralAtom sets it. Until then
     * isVisible and hasNonCoordinateBond return false.
     */
    public MulticenterSgroup(Molecule parent) {
        super(parent, ST_MULTICENTER);
    }

    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    public void setCentralAtom(MolAtom a) {
        this.centralAtom = a;
    }

    /**
     * Creates the central atom in the middle of the group's atoms and adds it to the parent
     * molecule.
     */
    public MolAtom addCentralAtom() {
        // Places the central atom at the centroid of the group's atoms. For example, atoms at
        // (0,0), (2,0) and (1,3) give (1,1).
        double x = 0, y = 0, z = 0;
        int n = getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = getAtom(i);
            x += a.getX();
            y += a.getY();
            z += a.getZ();
        }
        MolAtom c = new MolAtom(MULTICENTER_ATNO);
        // With no atoms it would divide by zero, so the new atom keeps its default coordinates
        // instead.
        if (n > 0) {
            c.setXYZ(x / n, y / n, z / n);
        }
        // The group takes the atom even without a parent molecule; it is added to a molecule only
        // when there is one.
        centralAtom = c;
        if (getParentMolecule() != null) {
            getParentMolecule().add(c);
        }
        return c;
    }

    /** The group's atom list never holds the central atom. */
    @Override
    public void add(MolAtom a) {
        // This check keeps the central atom out of the list even when a caller adds every atom of
        // the molecule.
        if (a != centralAtom) {
            super.add(a);
        }
    }

    /** Tells whether the central atom has a bond that is not a coordinate bond. */
    public boolean hasNonCoordinateBond() {
        if (centralAtom == null) {
            return false;
        }
        // One bond of another type is enough. An atom with no bonds gives false.
        for (int i = 0; i < centralAtom.getBondCount(); i++) {
            MolBond b = centralAtom.getBond(i);
            if (b.getType() != COORDINATE) {
                return true;
            }
        }
        return false;
    }

    /** The group is shown (its atoms outlined) when its central atom has bonds. */
    @Override
    public boolean isVisible() {
        return centralAtom != null && centralAtom.getBondCount() > 0;
    }

    @Override
    public Sgroup cloneSgroup(Molecule m, Map<MolAtom, MolAtom> atomMap) {
        MulticenterSgroup sg = new MulticenterSgroup(m);
        copyPropertiesTo(sg, atomMap);
        // With a null map the copy shares the same atom. Otherwise it gets the mapped atom, which
        // is null if the map has no entry for it.
        sg.centralAtom = centralAtom == null || atomMap == null ? centralAtom : atomMap.get(centralAtom);
        return sg;
    }
}
