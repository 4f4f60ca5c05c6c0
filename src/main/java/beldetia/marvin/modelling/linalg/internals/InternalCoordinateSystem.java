package beldetia.marvin.modelling.linalg.internals;

import beldetia.marvin.modelling.struc.ConformationMatch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of (redundant) internal coordinates of a molecule: its bond lengths, bond angles and
 * torsions, with the Wilson B matrix at the molecule's current coordinates, optionally mass
 * weighted (each atom's columns divided by the square root of its mass).
 */
public class InternalCoordinateSystem {

    private final Molecule m;
    private final List<InternalCoordinate> coordinates;
    private double[] masses;
    private boolean massWeighted;

    /** The bonds, angles and torsions of the molecule's bond graph. */
    public InternalCoordinateSystem(Molecule m) {
        // Rows are appended as all bonds, then all angles, then all torsions, and the B matrix
        // keeps this order row by row.
        this(m, new ArrayList<InternalCoordinate>());
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            int j = m.indexOf(bond.getAtom1());
            int k = m.indexOf(bond.getAtom2());
            coordinates.add(new InternalCoordinate.Bond(j, k));
        }
        for (int j = 0; j < m.getAtomCount(); j++) {
            MolAtom a = m.getAtom(j);
            for (int x = 0; x < a.getLigandCount(); x++) {
                // Starting y at x + 1 gives one angle per unordered ligand pair, so an atom with 4
                // ligands adds 6 angles.
                for (int y = x + 1; y < a.getLigandCount(); y++) {
                    coordinates.add(new InternalCoordinate.Angle(m.indexOf(a.getLigand(x)), j, m.indexOf(a.getLigand(y))));
                }
            }
        }
        for (int b = 0; b < m.getBondCount(); b++) {
            MolAtom aj = m.getBond(b).getAtom1();
            MolAtom ak = m.getBond(b).getAtom2();
            for (int x = 0; x < aj.getLigandCount(); x++) {
                MolAtom ai = aj.getLigand(x);
                for (int y = 0; y < ak.getLigandCount(); y++) {
                    MolAtom al = ak.getLigand(y);
                    // This skips torsions that fold back onto the central bond and those whose two
                    // end atoms coincide, which happens in a three-membered ring.
                    if (ai != ak && al != aj && ai != al) {
                        coordinates.add(new InternalCoordinate.Torsion(m.indexOf(ai), m.indexOf(aj), m.indexOf(ak), m.indexOf(al)));
                    }
                }
            }
        }
    }

    /** The given coordinates of the molecule. */
    public InternalCoordinateSystem(Molecule m, List<InternalCoordinate> coordinates) {
        this.m = m;
        // The list is kept as given, and the bond-graph constructor fills it after this call.
        this.coordinates = coordinates;
    }

    public Molecule getM() {
        return m;
    }

    public List<InternalCoordinate> getCoordinates() {
        return coordinates;
    }

    public int size() {
        return coordinates.size();
    }

    /** The atom masses used for mass weighting. */
    public void setMasses(double[] masses) {
        this.masses = masses;
    }

    public void setMassWeighted(boolean b) {
        massWeighted = b;
    }

    /** The molecule's coordinates as a flat x, y, z array. */
    public double[] getCartesians() {
        return ConformationMatch.getMolCoordinates(m);
    }

    /** The B matrix rows at the molecule's coordinates (mass weighted if so set). */
    public InternalCoordinate.BMatrixLine[] getBMatrix() {
        // Rows are taken at the molecule's current coordinates, so they change once the atoms
        // move.
        double[] c = getCartesians();
        InternalCoordinate.BMatrixLine[] b = new InternalCoordinate.BMatrixLine[coordinates.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = coordinates.get(i).getBMatrixLine(c);
            if (massWeighted) {
                for (int a = 0; a < b[i].atoms.length; a++) {
                    // Each atom's three columns are divided by the square root of its mass, e.g.
                    // 1/sqrt(4) = 0.5 for mass 4. masses is indexed by atom index and must be set
                    // before weighting is switched on.
                    double s = 1 / Math.sqrt(masses[b[i].atoms[a]]);
                    for (int x = 0; x < 3; x++) {
                        b[i].d[a][x] *= s;
                    }
                }
            }
        }
        return b;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (InternalCoordinate ic : coordinates) {
            // The separator goes only between entries, so an empty system prints "[]".
            s.append(s.length() == 0 ? "" : ", ").append(ic);
        }
        return "[" + s + "]";
    }
}
