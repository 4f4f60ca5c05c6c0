package beldetia.calculations.cip.recognizer;

import beldetia.core.calculations.Parity;
import beldetia.struc.AtropStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AtropStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue;
import beldetia.struc.CisTransStereoDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;
import beldetia.struc.StereoConstants;
import beldetia.struc.TetrahedralStereoDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * Finds the stereo active parts of a molecule and their configuration as drawn, before CIP
 * ranking: tetrahedral centers with their parity by atom index order, double bonds with the
 * cis/trans position of the highest-indexed ligand on each end, and atropisomeric biaryl bonds
 * with the helicity of the highest-indexed ligands on their ends. Stereo axes of allenes are not
 * recognized.
 */
public final class CIPStereoRecognizer {

    private CIPStereoRecognizer() {
    }

    /**
     * Recognizes the stereo active parts of the given types.
     * @param mol the molecule; it is not changed
     * @param types the kinds of descriptors wanted
     * @param iupac true for the IUPAC conventions (the recognition is the same either way)
     * @return the descriptors: tetrahedral ones with ODD/EVEN/WIGGLY parity, or UNKNOWN for a
     *         possible center drawn without stereo; cis/trans ones with CIS/TRANS/WIGGLY, or
     *         UNKNOWN for a possible stereo double bond drawn without stereo
     */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptorsWithoutInitialization(
            MoleculeGraph mol, EnumSet<CIPType> types, boolean iupac) {
        List<CIPStereoDescriptorIface> result = new ArrayList<>();
        if (types.contains(CIPType.TETRAHEDRAL)) {
            addTetrahedral(mol, result);
        }
        // Cis/trans recognition needs Molecule's grinv, getStereo2 and SSSR, so other graphs yield
        // no cis/trans descriptors.
        if (types.contains(CIPType.CISTRANS) && mol instanceof Molecule) {
            addCisTrans((Molecule) mol, result);
        }
        if (types.contains(CIPType.ATROP)) {
            addAtrop(mol, result);
        }
        return result;
    }

    private static void addTetrahedral(MoleculeGraph mol, List<CIPStereoDescriptorIface> result) {
        boolean[] candidates = Parity.chiralAtoms(mol);
        for (int i = 0; i < candidates.length; i++) {
            if (!candidates[i]) {
                continue;
            }
            TetrahedralStereoValue value;
            switch (mol.getParity(i)) {
                case StereoConstants.PARITY_ODD:
                    value = TetrahedralStereoValue.ODD;
                    break;
                case StereoConstants.PARITY_EVEN:
                    value = TetrahedralStereoValue.EVEN;
                    break;
                case StereoConstants.PARITY_EITHER:
                    value = TetrahedralStereoValue.WIGGLY;
                    break;
                default:
                    value = TetrahedralStereoValue.UNKNOWN;
                    break;
            }
            MolAtom a = mol.getAtom(i);
            int[] ligands = new int[a.getBondCount()];
            for (int k = 0; k < ligands.length; k++) {
                ligands[k] = mol.indexOf(a.getLigand(k));
            }
            result.add(new TetrahedralStereoDescriptor(value, new StereoActivePart(i, ligands)));
        }
    }

    /**
     * Adds the double bonds: CIS/TRANS/WIGGLY as drawn, UNKNOWN for a double bond drawn without
     * stereo that could have it (see {@link #isStereogenic}).
     */
    private static void addCisTrans(Molecule mol, List<CIPStereoDescriptorIface> result) {
        // Graph invariants are computed lazily, at the first double bond, so molecules without one
        // skip the cost.
        int[] grinv = null;
        for (int bi = 0; bi < mol.getBondCount(); bi++) {
            if (grinv == null && mol.getBond(bi).getType() == 2) {
                grinv = new int[mol.getAtomCount()];
                mol.getGrinv(grinv);
            }
            MolBond b = mol.getBond(bi);
            if (b.getType() != 2) {
                continue;
            }
            MolAtom x = b.getAtom1();
            MolAtom y = b.getAtom2();
            int[] lx = otherLigands(mol, x, y);
            int[] ly = otherLigands(mol, y, x);
            // Each end needs one or two ligands besides its partner. For example, an end with no
            // other explicit ligand is skipped.
            if (lx.length == 0 || ly.length == 0 || lx.length > 2 || ly.length > 2) {
                continue;
            }
            // The highest-indexed ligand on each end is the reference pair that CIS and TRANS
            // refer to.
            MolAtom a1 = mol.getAtom(max(lx));
            MolAtom a4 = mol.getAtom(max(ly));
            int s = mol.getStereo2(b, a1, a4, true);
            CisTransStereoValue value;
            if (s == StereoConstants.CIS) {
                value = CisTransStereoValue.CIS;
            } else if (s == StereoConstants.TRANS) {
                value = CisTransStereoValue.TRANS;
            } else if (s != 0) {
                value = CisTransStereoValue.WIGGLY;
            } else if (grinv != null && isStereogenic(mol, bi, x, lx, grinv) && isStereogenic(mol, bi, y, ly, grinv)) {
                value = CisTransStereoValue.UNKNOWN;
            } else {
                continue;
            }
            result.add(new CisTransStereoDescriptor(value,
                    new StereoActivePart(mol.indexOf(x), lx), new StereoActivePart(mol.indexOf(y), ly)));
        }
    }

    /**
     * An atropisomeric bond: an acyclic single bond between two ring atoms with three neighbours
     * each, whose other two neighbours differ on both ends, drawn with a wedge at an end (or in
     * 3D). ODD means positive helicity (P) of the highest-indexed ligands: looking along the bond
     * from its first atom, the front ligand turns clockwise onto the rear one.
     */
    private static void addAtrop(MoleculeGraph mol, List<CIPStereoDescriptorIface> result) {
        // Equal graph invariants mark constitutionally equivalent ligands. An end carrying two of
        // them cannot be stereogenic.
        int[] grinv = new int[mol.getAtomCount()];
        mol.getGrinv(grinv);
        for (int bi = 0; bi < mol.getBondCount(); bi++) {
            MolBond b = mol.getBond(bi);
            MolAtom x = b.getAtom1();
            MolAtom y = b.getAtom2();
            // The bond must be single and acyclic, and both ends must be ring atoms with three
            // bonds.
            if (b.getType() != 1 || mol.isRingBond(bi) || !axisEnd(mol, x) || !axisEnd(mol, y)) {
                continue;
            }
            int[] lx = otherLigands(mol, x, y);
            int[] ly = otherLigands(mol, y, x);
            if (lx.length != 2 || ly.length != 2 || grinv[lx[0]] == grinv[lx[1]] || grinv[ly[0]] == grinv[ly[1]]) {
                continue;
            }
            AtropStereoValue value;
            if (mol.getDim() == 3) {
                value = helicity(pos(x, 0), pos(y, 0), pos(mol.getAtom(max(lx)), 0), pos(mol.getAtom(max(ly)), 0));
            } else {
                int wx = wedge(x);
                int wy = wedge(y);
                if (wx == StereoConstants.WAVY || wy == StereoConstants.WAVY) {
                    value = AtropStereoValue.WIGGLY;
                } else if (wx == 0 && wy == 0) {
                    continue;
                } else {
                    // In 2D, the reference ligands get heights from the wedges. A height of 0
                    // falls back to the atom's own z.
                    value = helicity(pos(x, 0), pos(y, 0), pos(mol.getAtom(max(lx)), depth(mol, x, max(lx))),
                            pos(mol.getAtom(max(ly)), depth(mol, y, max(ly))));
                }
            }
            // A planar torsion gives null, and the bond is then left out.
            if (value != null) {
                result.add(new AtropStereoDescriptor(value,
                        new StereoActivePart(mol.indexOf(x), lx), new StereoActivePart(mol.indexOf(y), ly)));
            }
        }
    }

    /**
     * Whether an end of a double bond makes it a cis/trans candidate by constitution: two
     * different substituents (an implicit hydrogen counts as one), or a single one on a nitrogen
     * (its lone pair is the other), no other double bond on the end (no cumulene), and the bond in
     * no ring of fewer than 8 atoms.
     */
    private static boolean isStereogenic(Molecule mol, int bond, MolAtom end, int[] ligands, int[] grinv) {
        int h = Math.max(0, end.getImplicitHcount());
        for (int k = 0; k < end.getBondCount(); k++) {
            MolBond o = end.getBond(k);
            // Any other non-single bond on the end rules it out. The bond itself is excluded by
            // identity.
            if (o != mol.getBond(bond) && o.getType() != 1) {
                return false;
            }
        }
        boolean ends;
        if (ligands.length == 2) {
            // Two ligands need no hydrogen and distinct invariants.
            ends = h == 0 && grinv[ligands[0]] != grinv[ligands[1]];
        } else {
            // This reads as h == 1 || (h == 0 && neutral N). The lone pair of the N stands for the
            // missing substituent.
            ends = h == 1 || h == 0 && end.getAtno() == 7 && end.getCharge() == 0;
        }
        if (!ends || !mol.isRingBond(bond)) {
            return ends;
        }
        MolBond b = mol.getBond(bond);
        int i1 = mol.indexOf(b.getAtom1());
        int i2 = mol.indexOf(b.getAtom2());
        for (int[] ring : mol.getSSSR()) {
            // Only SSSR rings are checked. A ring of fewer than 8 atoms containing both atoms
            // excludes the bond.
            if (ring.length < 8 && contains(ring, i1) && contains(ring, i2)) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    private static boolean axisEnd(MoleculeGraph mol, MolAtom a) {
        return a.getBondCount() == 3 && mol.isRingAtom(mol.indexOf(a));
    }

    /** The up, down or wavy wedge starting at the atom, or 0. */
    private static int wedge(MolAtom a) {
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            int st = b.getFlags() & StereoConstants.STEREO1_MASK;
            // Only a wedge whose first atom is this atom counts as starting here.
            if (st != 0 && b.getAtom1() == a) {
                return st;
            }
        }
        return 0;
    }

    /**
     * The height of a ligand of an axis end in a 2D drawing: a wedge from the end to the ligand
     * lifts it (up) or lowers it (down) by the bond length; a wedge to the end's other ligand
     * moves it the opposite way.
     */
    private static double depth(MoleculeGraph mol, MolAtom end, int ligand) {
        MolAtom l = mol.getAtom(ligand);
        for (int k = 0; k < end.getBondCount(); k++) {
            MolBond b = end.getBond(k);
            int st = b.getFlags() & StereoConstants.STEREO1_MASK;
            // Bonds not starting at the end, or not UP or DOWN, are skipped.
            if (b.getAtom1() != end || st != StereoConstants.UP && st != StereoConstants.DOWN) {
                continue;
            }
            MolAtom o = b.getOtherAtom(end);
            // For an UP wedge 1.5 long, the wedged ligand gets z = 1.5 and the end's other ligand
            // gets -1.5.
            double len = Math.hypot(o.getX() - end.getX(), o.getY() - end.getY());
            double z = st == StereoConstants.UP ? len : -len;
            // The first up or down wedge found at the end decides.
            return o == l ? z : -z;
        }
        return 0;
    }

    private static double[] pos(MolAtom a, double z) {
        // z = 0 means "use the atom's own z", which is why the 3D path passes 0.
        return new double[] {a.getX(), a.getY(), z != 0 ? z : a.getZ()};
    }

    /** ODD for a positive torsion angle a-x-y-b, EVEN for a negative one, null if planar. */
    private static AtropStereoValue helicity(double[] x, double[] y, double[] a, double[] b) {
        double[] b1 = sub(x, a);
        double[] b2 = sub(y, x);
        double[] b3 = sub(b, y);
        double[] n1 = cross(b1, b2);
        double[] n2 = cross(b2, b3);
        double len2 = Math.sqrt(dot(b2, b2));
        // Torsion as atan2(|b2| b1·(b2×b3), (b1×b2)·(b2×b3)).
        double sin = len2 * dot(b1, n2);
        double cos = dot(n1, n2);
        // A relative tolerance is used. An angle near 0 or 180 degrees counts as planar.
        if (Math.abs(sin) < 1e-6 * Math.max(1, Math.abs(cos))) {
            return null;
        }
        return Math.atan2(sin, cos) > 0 ? AtropStereoValue.ODD : AtropStereoValue.EVEN;
    }

    private static double[] sub(double[] p, double[] q) {
        return new double[] {p[0] - q[0], p[1] - q[1], p[2] - q[2]};
    }

    private static double[] cross(double[] p, double[] q) {
        return new double[] {p[1] * q[2] - p[2] * q[1], p[2] * q[0] - p[0] * q[2], p[0] * q[1] - p[1] * q[0]};
    }

    private static double dot(double[] p, double[] q) {
        return p[0] * q[0] + p[1] * q[1] + p[2] * q[2];
    }

    private static int[] otherLigands(MoleculeGraph mol, MolAtom a, MolAtom partner) {
        List<Integer> l = new ArrayList<>();
        for (int k = 0; k < a.getBondCount(); k++) {
            MolAtom o = a.getLigand(k);
            // The partner is excluded, as are neighbours not in the graph.
            if (o != partner && mol.indexOf(o) >= 0) {
                l.add(mol.indexOf(o));
            }
        }
        return l.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int max(int[] a) {
        // The array must not be empty. Callers pass one or two ligands.
        int m = a[0];
        for (int v : a) {
            m = Math.max(m, v);
        }
        return m;
    }
}
