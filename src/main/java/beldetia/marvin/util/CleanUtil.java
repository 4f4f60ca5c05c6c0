package beldetia.marvin.util;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Coordinate helpers of the editors and layouts: arranging fragments and molecules side by side,
 * placing a ligand, measuring how much a placed part crowds a molecule, saving and restoring
 * coordinates, and the crossed / wiggly drawing of double bonds of unknown configuration.
 */
public final class CleanUtil {

    /** The space left between arranged parts, in coordinate units (one standard bond). */
    public static final double ARRANGE_GAP = 1.54;

    /** Bond flag bits of a double bond drawn crossed (both cis and trans set). */
    private static final int CROSSED = 0xc0;
    /**
     * Holds the CROSSED bits plus one more; a bond counts as crossed only when its masked flags
     * equal CROSSED exactly.
     */
    private static final int STEREO2_MASK = 0x1c0;
    private static final int WAVY = 0x30;

    private CleanUtil() {
    }

    /** Arranges the disconnected fragments of the molecule in a row, left to right. */
    public static void arrangeComponents(Molecule mol) {
        arrangeComponents(mol, false, false);
    }

    /**
     * Arranges the disconnected fragments of the molecule in a row so that they do not overlap.
     *
     * @param keepFirst whether the first (largest) fragment stays where it is
     * @param vertical whether the fragments are also centred on a common horizontal line
     */
    public static void arrangeComponents(Molecule mol, boolean keepFirst, boolean vertical) {
        // Molecules without coordinates (dimension 0) are left as they are.
        if (mol.getDim() == 0) {
            return;
        }
        List<List<MolAtom>> frags = fragments(mol);
        // A single fragment, or none, needs no arranging.
        if (frags.size() < 2) {
            return;
        }
        double[] first = bounds(frags.get(0));
        // Without keepFirst the first fragment is processed too, but its own left edge and centre
        // give it dx = dy = 0. Example: first spans x 0..3; with keepFirst the next starts at
        // 4.54.
        double x = keepFirst ? first[2] + ARRANGE_GAP : first[0];
        double centerY = (first[1] + first[3]) / 2;
        for (int i = keepFirst ? 1 : 0; i < frags.size(); i++) {
            double[] b = bounds(frags.get(i));
            double dx = x - b[0];
            // With vertical, centres are lined up with the first fragment's centre; otherwise y is
            // untouched.
            double dy = vertical ? centerY - (b[1] + b[3]) / 2 : 0;
            for (MolAtom a : frags.get(i)) {
                a.setXY(a.getX() + dx, a.getY() + dy);
            }
            // Advance by this fragment's width plus the gap: a fragment 2 wide placed at 4.54 puts
            // the next one at 8.08.
            x += b[2] - b[0] + ARRANGE_GAP;
        }
    }

    /** The connected fragments of the graph as atom lists, in the order of their first atoms. */
    private static List<List<MolAtom>> fragments(MoleculeGraph g) {
        // Breadth-first search. frag grows while it is walked, so an index loop is needed; a
        // for-each would throw ConcurrentModificationException.
        List<List<MolAtom>> frags = new ArrayList<>();
        Set<MolAtom> seen = new HashSet<>();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom start = g.getAtom(i);
            // seen.add returns false for an atom already in a fragment, so each atom lands in
            // exactly one list.
            if (!seen.add(start)) {
                continue;
            }
            List<MolAtom> frag = new ArrayList<>();
            frag.add(start);
            for (int k = 0; k < frag.size(); k++) {
                MolAtom a = frag.get(k);
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolBond b = a.getBond(j);
                    MolAtom o = b.getOtherAtom(a);
                    // Bonds that are not in this graph are not followed, so they never join two
                    // fragments.
                    if (g.indexOf(b) >= 0 && seen.add(o)) {
                        frag.add(o);
                    }
                }
            }
            frags.add(frag);
        }
        return frags;
    }

    private static double[] bounds(List<MolAtom> atoms) {
        // A fragment always holds at least its start atom, so these start values are always
        // replaced.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (MolAtom a : atoms) {
            b[0] = Math.min(b[0], a.getX());
            b[1] = Math.min(b[1], a.getY());
            b[2] = Math.max(b[2], a.getX());
            b[3] = Math.max(b[3], a.getY());
        }
        return b;
    }

    /** Arranges the fragments of the root structure and of each R-group member. */
    public static void arrangeComponents(RgMolecule mol) {
        arrangeComponents(mol, false, false);
    }

    /** Arranges the fragments of the root structure and of each R-group member. */
    public static void arrangeComponents(RgMolecule mol, boolean keepFirst, boolean vertical) {
        arrangeComponents(mol.getRoot(), keepFirst, vertical);
        for (int i = 0; i < mol.getRgroupCount(); i++) {
            for (int j = 0; j < mol.getRgroupMemberCount(i); j++) {
                arrangeComponents(mol.getRgroupMember(i, j), keepFirst, vertical);
            }
        }
    }

    /**
     * Puts the molecules next to each other, left to right, centred on the first one's horizontal
     * center line; with a positive column count they wrap into rows of that many.
     *
     * @param dim the dimension of the coordinates (only x and y are moved)
     * @param columns molecules per row, or -1 for one row
     */
    public static void arrangeMolecules(MoleculeGraph[] mols, int dim, int columns) {
        if (mols.length == 0) {
            return;
        }
        // The first molecule gets dx = dy = 0; everything is placed relative to its left edge and
        // centre line.
        double[] first = bounds(mols[0]);
        double startX = first[0];
        double x = startX;
        double centerY = (first[1] + first[3]) / 2;
        double rowHeight = 0;
        for (int i = 0; i < mols.length; i++) {
            // Example with columns 2: molecules 0 and 1 fill the first row; molecule 2 starts
            // again at startX, with centerY lowered by the tallest height of that row plus 1.54.
            // Rows go toward smaller y.
            if (columns > 0 && i > 0 && i % columns == 0) {
                x = startX;
                centerY -= rowHeight + ARRANGE_GAP;
                rowHeight = 0;
            }
            double[] b = bounds(mols[i]);
            translate(mols[i], x - b[0], centerY - (b[1] + b[3]) / 2);
            x += b[2] - b[0] + ARRANGE_GAP;
            rowHeight = Math.max(rowHeight, b[3] - b[1]);
        }
    }

    /** See {@link #arrangeMolecules(MoleculeGraph[], int, int)}. */
    public static void arrangeMolecules(Molecule[] mols, int dim, int columns) {
        // The array cast makes no copy; the molecules are moved in place.
        arrangeMolecules((MoleculeGraph[]) mols, dim, columns);
    }

    /** The 2D bounds {xmin, ymin, xmax, ymax} of the atoms of the graphs (all 0 without atoms). */
    public static double[] bounds(MoleculeGraph... graphs) {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (MoleculeGraph g : graphs) {
            for (int i = 0; i < g.getAtomCount(); i++) {
                MolAtom a = g.getAtom(i);
                b[0] = Math.min(b[0], a.getX());
                b[1] = Math.min(b[1], a.getY());
                b[2] = Math.max(b[2], a.getX());
                b[3] = Math.max(b[3], a.getY());
            }
        }
        // b[0] > b[2] only when no atom was seen; returning zeros keeps MAX_VALUE out of callers'
        // arithmetic.
        return b[0] > b[2] ? new double[4] : b;
    }

    /** Moves the atoms of the graph in the x-y plane. */
    public static void translate(MoleculeGraph g, double dx, double dy) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            a.setXY(a.getX() + dx, a.getY() + dy);
        }
    }

    /** Moves the atoms of every graph in the x-y plane. */
    public static void translateAll(List<? extends MoleculeGraph> graphs, double dx, double dy) {
        for (MoleculeGraph g : graphs) {
            translate(g, dx, dy);
        }
    }

    /**
     * Puts the ligand at a standard bond length from the atom, in the free direction farthest from
     * the atom's other neighbours.
     */
    public static void setBestLigandPosition(MolAtom atom, MolAtom ligand) {
        setBestLigandPosition(atom, ligand, 1.54);
    }

    /**
     * Puts the ligand at the given distance from the atom, in the middle of the widest free angle
     * between the atom's other neighbours (opposite the only one, or to the right of a lone atom).
     */
    public static void setBestLigandPosition(MolAtom atom, MolAtom ligand, double length) {
        // n counts the neighbours other than the ligand, so the ligand's current position does not
        // steer the result.
        double[] dirs = new double[atom.getLigandCount()];
        int n = 0;
        for (int i = 0; i < atom.getLigandCount(); i++) {
            MolAtom o = atom.getLigand(i);
            if (o != ligand) {
                dirs[n++] = Math.atan2(o.getY() - atom.getY(), o.getX() - atom.getX());
            }
        }
        double best;
        if (n == 0) {
            best = 0;
        } else if (n == 1) {
            // With one other neighbour the ligand is turned 120° from it.
            best = dirs[0] + Math.PI * 2 / 3;
        } else {
            // atan2 gives -π..π; after sorting, the last gap wraps round to the first direction
            // plus 2π. Example: neighbours at 0° and 90° leave gaps of 90° and 270°, so the ligand
            // goes to 225°.
            java.util.Arrays.sort(dirs, 0, n);
            best = 0;
            double widest = -1;
            for (int i = 0; i < n; i++) {
                double from = dirs[i];
                double to = i + 1 < n ? dirs[i + 1] : dirs[0] + 2 * Math.PI;
                if (to - from > widest) {
                    widest = to - from;
                    best = (from + to) / 2;
                }
            }
        }
        // Only x and y are chosen; z is taken from the atom.
        ligand.setXYZ(atom.getX() + length * Math.cos(best), atom.getY() + length * Math.sin(best), atom.getZ());
    }

    /** The sum of the squared distances between the point and the atoms of the graph. */
    public static double sumDistanceSquare(MoleculeGraph graph, DPoint3 p) {
        // Uses all three coordinates, unlike calcBadness.
        double sum = 0;
        for (int i = 0; i < graph.getAtomCount(); i++) {
            MolAtom a = graph.getAtom(i);
            double dx = a.getX() - p.x;
            double dy = a.getY() - p.y;
            double dz = a.getZ() - p.z;
            sum += dx * dx + dy * dy + dz * dz;
        }
        return sum;
    }

    /**
     * How badly a placed part crowds a molecule: the sum, over the pairs of a part atom and a
     * molecule atom that are not the same atom and closer than a standard bond, of the squared
     * shortfall (1.54 - distance)². Atoms in the skip collections are left out.
     */
    public static double calcBadness(MoleculeGraph mol, MoleculeGraph part, Collection<MolAtom> skipMol,
                                     Collection<MolAtom> skipPart) {
        // Atoms in both graphs count as part atoms and are never paired as molecule atoms, so a
        // part contained in mol does not count against itself.
        Set<MolAtom> partAtoms = new HashSet<>();
        for (int i = 0; i < part.getAtomCount(); i++) {
            partAtoms.add(part.getAtom(i));
        }
        double badness = 0;
        for (int i = 0; i < part.getAtomCount(); i++) {
            MolAtom p = part.getAtom(i);
            if (skipPart != null && skipPart.contains(p)) {
                continue;
            }
            for (int j = 0; j < mol.getAtomCount(); j++) {
                MolAtom m = mol.getAtom(j);
                if (partAtoms.contains(m) || (skipMol != null && skipMol.contains(m))) {
                    continue;
                }
                // Distance in x-y only. Example: a pair 1.04 apart adds (1.54 - 1.04)² = 0.25;
                // pairs 1.54 or more apart add nothing.
                double d = Math.hypot(p.getX() - m.getX(), p.getY() - m.getY());
                if (d < ARRANGE_GAP) {
                    badness += (ARRANGE_GAP - d) * (ARRANGE_GAP - d);
                }
            }
        }
        return badness;
    }

    /** See {@link #calcBadness(MoleculeGraph, MoleculeGraph, Collection, Collection)}. */
    public static double calcBadness(Molecule mol, MoleculeGraph part, Collection<MolAtom> skipMol,
                                     Collection<MolAtom> skipPart) {
        return calcBadness((MoleculeGraph) mol, part, skipMol, skipPart);
    }

    /** See {@link #calcBadness(MoleculeGraph, MoleculeGraph, Collection, Collection)}. */
    public static double calcBadness(Molecule mol, Molecule part, Collection<MolAtom> skipMol,
                                     Collection<MolAtom> skipPart) {
        return calcBadness((MoleculeGraph) mol, (MoleculeGraph) part, skipMol, skipPart);
    }

    /** The rotation by the angle (radians) about the line of the bond. */
    public static CTransform3D createRotationAboutBond(MolBond bond, double angle) {
        MolAtom a = bond.getAtom1();
        MolAtom b = bond.getAtom2();
        CTransform3D t = new CTransform3D();
        // The axis runs from atom1 to atom2; swapping the atoms reverses the sense of rotation.
        t.setRotation(b.getX() - a.getX(), b.getY() - a.getY(), b.getZ() - a.getZ(), angle);
        t.setRotationCenter(new DPoint3(a.getX(), a.getY(), a.getZ()));
        return t;
    }

    /** An array that holds the coordinates of the graph's atoms (3 values per atom). */
    public static double[] createSavedCoordsArray(MoleculeGraph graph) {
        // The array must stay 3 × atom count; a graph with more atoms overruns it with
        // ArrayIndexOutOfBoundsException.
        return new double[3 * graph.getAtomCount()];
    }

    /** See {@link #createSavedCoordsArray(MoleculeGraph)}. */
    public static double[] createSavedCoordsArray(Molecule mol) {
        return createSavedCoordsArray((MoleculeGraph) mol);
    }

    /** Stores the coordinates of the graph's atoms in the array. */
    public static void saveCoords(MoleculeGraph graph, double[] coords) {
        for (int i = 0; i < graph.getAtomCount(); i++) {
            MolAtom a = graph.getAtom(i);
            coords[3 * i] = a.getX();
            coords[3 * i + 1] = a.getY();
            coords[3 * i + 2] = a.getZ();
        }
    }

    /** See {@link #saveCoords(MoleculeGraph, double[])}. */
    public static void saveCoords(Molecule mol, double[] coords) {
        saveCoords((MoleculeGraph) mol, coords);
    }

    /** Puts back the coordinates stored by {@link #saveCoords(MoleculeGraph, double[])}. */
    public static void restoreCoords(MoleculeGraph graph, double[] coords) {
        for (int i = 0; i < graph.getAtomCount(); i++) {
            // Atoms are matched by index, so the graph must hold the same atoms in the same order
            // as when saved.
            graph.getAtom(i).setXYZ(coords[3 * i], coords[3 * i + 1], coords[3 * i + 2]);
        }
    }

    /**
     * Draws every double bond of unknown configuration that is shown by a wiggly ligand bond as a
     * crossed double bond: the wiggly marks starting at its atoms are removed and the bond gets the
     * crossed flags.
     */
    public static void setCTCrossedBond(Molecule mol) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            if (b.getType() != 2) {
                continue;
            }
            boolean wiggly = false;
            for (MolAtom end : new MolAtom[] {b.getAtom1(), b.getAtom2()}) {
                for (int k = 0; k < end.getBondCount(); k++) {
                    MolBond l = end.getBond(k);
                    // A ligand bond counts only if it is single, has this end as its atom1 and
                    // carries all WAVY bits; every such bond at both ends is cleared, not just the
                    // first.
                    if (l != b && l.getType() == 1 && l.getAtom1() == end && (l.getFlags() & WAVY) == WAVY) {
                        l.setFlags(0, WAVY);
                        wiggly = true;
                    }
                }
            }
            if (wiggly) {
                // Set only when a wiggly ligand was found; a double bond without one keeps its
                // flags.
                b.setFlags(CROSSED, STEREO2_MASK);
            }
        }
    }

    /** Draws every crossed double bond of the molecule with a wiggly ligand bond instead. */
    public static void setCTWigglyBond(Molecule mol) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            // A bond whose masked flags hold the extra mask bit as well is not treated as crossed.
            if (b.getType() == 2 && (b.getFlags() & STEREO2_MASK) == CROSSED) {
                setCTWigglyBond(mol, i);
            }
        }
    }

    /**
     * Draws the double bond of the index with a wiggly single bond from one of its atoms (the first
     * that has a single-bonded ligand) instead of the crossed mark.
     *
     * @return whether a wiggly bond was set
     */
    public static boolean setCTWigglyBond(Molecule mol, int bondIndex) {
        MolBond b = mol.getBond(bondIndex);
        for (MolAtom end : new MolAtom[] {b.getAtom1(), b.getAtom2()}) {
            for (int k = 0; k < end.getBondCount(); k++) {
                MolBond l = end.getBond(k);
                if (l != b && l.getType() == 1) {
                    // The wiggly bond must start at the double bond's atom, the form
                    // setCTCrossedBond looks for, so the two conversions undo each other.
                    if (l.getAtom1() != end) {
                        l.swap();
                    }
                    l.setFlags(WAVY, WAVY);
                    b.setFlags(0, STEREO2_MASK);
                    // Only the first single-bonded ligand found is marked.
                    return true;
                }
            }
        }
        // Neither end has another single bond, so the crossed flags stay.
        return false;
    }
}
