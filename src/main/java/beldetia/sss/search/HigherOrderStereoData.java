package beldetia.sss.search;

import beldetia.calculations.cip.recognizer.CIPStereoRecognizer;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoValue;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Finds the higher order stereo units of a molecule as drawn (cumulene and large ring cis/trans,
 * allene axes, atropisomeric bonds, bicyclo syn/anti), as records listed per atom: a unit is
 * listed at its first defining atom. The search options' ignore flags leave kinds out.
 */
public final class HigherOrderStereoData {

    /**
     * A stereo double bond in a ring of seven or fewer atoms gets no RING_CIS_TRANS record.
     */
    private static final int MIN_STEREO_RING = 8;

    private HigherOrderStereoData() {
    }

    /**
     * The cumulene and ring cis/trans units (unless {@code isIgnoreCumuleneOrRingCisTransStereo}),
     * the allene axes and atropisomeric bonds (unless {@code isIgnoreAxialStereo}).
     *
     * @return a list of records for each atom index
     */
    @SuppressWarnings("unchecked")
    public static List<HigherOrderStereoRecord>[] calculateAlleneAxialRecords(Molecule mol, SearchOptions options) {
        // One list per atom index, each starting empty and never null, so callers can index any
        // atom.
        List<HigherOrderStereoRecord>[] records = new List[mol.getAtomCount()];
        for (int i = 0; i < records.length; i++) {
            records[i] = new ArrayList<>();
        }
        boolean cisTrans = !options.isIgnoreCumuleneOrRingCisTransStereo();
        boolean axial = !options.isIgnoreAxialStereo();
        if (cisTrans) {
            // Ring cis/trans records are added first, so in an atom's list they come before its
            // cumulene records.
            addRingCisTrans(mol, records);
        }
        for (int[] chain : cumulenes(mol)) {
            // A chain of n atoms has n-1 cumulated double bonds: C=C=C=C (4 atoms, 3 bonds) is odd
            // and gives cis/trans; C=C=C (3 atoms, 2 bonds) is even and gives an axis.
            int doubleBonds = chain.length - 1;
            if (doubleBonds % 2 == 1 && cisTrans) {
                add(records, new HigherOrderStereoRecord(HigherOrderStereoType.CUMULENE_CIS_TRANS,
                        cumuleneCisTrans(mol, chain), chain[0], chain[chain.length - 1]));
            } else if (doubleBonds % 2 == 0 && axial) {
                add(records, new HigherOrderStereoRecord(HigherOrderStereoType.ALLENE_AXIAL,
                        alleneAxis(mol, chain), chain[0], chain[chain.length - 1]));
            }
        }
        if (axial) {
            // Each atrop record is listed under the first stereo active atom the recognizer
            // reports.
            for (CIPStereoDescriptorIface d : CIPStereoRecognizer.calculateCIPStereoDescriptorsWithoutInitialization(
                    mol, EnumSet.of(CIPType.ATROP), false)) {
                add(records, new HigherOrderStereoRecord(HigherOrderStereoType.ATROP, d.getStereoValue(),
                        d.getStereoActiveParts()[0].getStereoActiveAtom(),
                        d.getStereoActiveParts()[1].getStereoActiveAtom()));
            }
        }
        return records;
    }

    /**
     * Adds the bicyclo syn/anti units (the atoms' {@link BicycloStereoDescriptor}s) to the
     * records, unless {@code isIgnoreSynAntiStereo}.
     */
    public static void calculateBicycloRecords(Molecule mol, SearchOptions options,
            List<HigherOrderStereoRecord>[] records) {
        if (options.isIgnoreSynAntiStereo()) {
            return;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            Object s = mol.getAtom(i).getBicycloStereo();
            if (s instanceof BicycloStereoDescriptor) {
                BicycloStereoDescriptor d = (BicycloStereoDescriptor) s;
                // The record is listed under atom i, which carries the descriptor; records must
                // hold one list per atom of this molecule.
                int connection = mol.indexOf(d.getConnectionAtom());
                records[i].add(new HigherOrderStereoRecord(HigherOrderStereoType.BICYCLO,
                        BicycloStereoValue.of(d.getValue()), i, connection));
            }
        }
    }

    private static void add(List<HigherOrderStereoRecord>[] records, HigherOrderStereoRecord r) {
        // Listed under the first defining atom only, which must be a valid index into records.
        records[r.getAtoms()[0]].add(r);
    }

    /** Double bonds with cis/trans stereo (as the recognizer finds it) in rings of eight or more. */
    private static void addRingCisTrans(Molecule mol, List<HigherOrderStereoRecord>[] records) {
        // The SSSR is computed once and reused for every cis/trans descriptor.
        int[][] sssr = mol.getSSSR();
        for (CIPStereoDescriptorIface d : CIPStereoRecognizer.calculateCIPStereoDescriptorsWithoutInitialization(
                mol, EnumSet.of(CIPType.CISTRANS), false)) {
            int a = d.getStereoActiveParts()[0].getStereoActiveAtom();
            int b = d.getStereoActiveParts()[1].getStereoActiveAtom();
            for (int[] ring : sssr) {
                // Both stereo atoms must lie in one and the same SSSR ring of at least
                // MIN_STEREO_RING atoms.
                if (ring.length >= MIN_STEREO_RING && contains(ring, a) && contains(ring, b)) {
                    add(records, new HigherOrderStereoRecord(HigherOrderStereoType.RING_CIS_TRANS,
                            d.getStereoValue(), a, b));
                    // One record per double bond, even if several large rings hold it.
                    break;
                }
            }
        }
    }

    private static boolean contains(int[] a, int x) {
        for (int v : a) {
            if (v == x) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cumulated double bond chains of at least two double bonds, as atom index paths from
     * one end to the other (ends with one or two other ligands, inner atoms with two double bonds).
     */
    private static List<int[]> cumulenes(Molecule mol) {
        List<int[]> chains = new ArrayList<>();
        boolean[] seen = new boolean[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // Walks start only at inner atoms (exactly two bonds, both double); atoms already
            // walked are skipped, so each chain is found once.
            if (seen[i] || doubleBondCount(a) != 2 || a.getBondCount() != 2) {
                continue;
            }
            List<Integer> path = new ArrayList<>();
            path.add(i);
            seen[i] = true;
            // The first walk prepends and the second appends, so the path runs end to end with
            // atom i inside.
            extend(mol, a, a.getBond(0), path, seen, false);
            extend(mol, a, a.getBond(1), path, seen, true);
            int first = path.get(0);
            int last = path.get(path.size() - 1);
            // first == last means the walk came round a ring; both ends must have exactly one
            // double bond, otherwise no chain is recorded.
            if (first == last || doubleBondCount(mol.getAtom(first)) != 1 || doubleBondCount(mol.getAtom(last)) != 1) {
                continue;
            }
            int[] chain = new int[path.size()];
            for (int k = 0; k < chain.length; k++) {
                chain[k] = path.get(k);
            }
            chains.add(chain);
        }
        return chains;
    }

    private static void extend(Molecule mol, MolAtom from, MolBond b, List<Integer> path, boolean[] seen, boolean atEnd) {
        while (true) {
            MolAtom next = b.getOtherAtom(from);
            int ni = mol.indexOf(next);
            // An atom already on a path stops the walk, so a ring of cumulated atoms cannot loop
            // forever.
            if (seen[ni]) {
                return;
            }
            // Only atoms with two double bonds are marked; an end with one double bond stays
            // unmarked.
            seen[ni] = doubleBondCount(next) == 2;
            if (atEnd) {
                path.add(ni);
            } else {
                path.add(0, ni);
            }
            // The atom that fails the inner atom test is still on the path, as its end.
            if (doubleBondCount(next) != 2 || next.getBondCount() != 2) {
                return;
            }
            // Continues through the atom's other bond, not the one just crossed.
            b = next.getBond(0) == b ? next.getBond(1) : next.getBond(0);
            from = next;
        }
    }

    private static int doubleBondCount(MolAtom a) {
        int n = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            n += a.getBond(k).getType() == 2 ? 1 : 0;
        }
        return n;
    }

    /** The highest indexed ligand of a chain end other than its chain neighbour, or -1. */
    private static int ligand(Molecule mol, int end, int chainNeighbour) {
        MolAtom a = mol.getAtom(end);
        int best = -1;
        for (int k = 0; k < a.getBondCount(); k++) {
            int l = mol.indexOf(a.getLigand(k));
            // The highest index is chosen so the comparison does not depend on bond order; -1 when
            // the end has no ligand besides its chain neighbour.
            if (l != chainNeighbour && l > best) {
                best = l;
            }
        }
        return best;
    }

    private static boolean wavyAt(MolAtom a) {
        for (int k = 0; k < a.getBondCount(); k++) {
            int st = a.getBond(k).getFlags() & StereoConstants.STEREO1_MASK;
            // Wavy means both STEREO1 bits are set; a single up or down bit is a wedge.
            if (st == StereoConstants.STEREO1_MASK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cis or trans by the 2D drawing: the ends' highest indexed ligands on the same or on opposite
     * sides of the line through the ends; UNKNOWN without coordinates or ligands, WIGGLY with a
     * wavy bond at an end.
     */
    private static CIPValue cumuleneCisTrans(Molecule mol, int[] chain) {
        int a = chain[0];
        int b = chain[chain.length - 1];
        int la = ligand(mol, a, chain[1]);
        int lb = ligand(mol, b, chain[chain.length - 2]);
        // Checked before ligands and coordinates, so a wavy end gives WIGGLY even in an undrawn
        // molecule.
        if (wavyAt(mol.getAtom(a)) || wavyAt(mol.getAtom(b))) {
            return CisTransStereoValue.WIGGLY;
        }
        // All coordinates at zero count as no drawing.
        if (la < 0 || lb < 0 || !hasCoordinates(mol)) {
            return CisTransStereoValue.UNKNOWN;
        }
        double sa = side(mol.getAtom(a), mol.getAtom(b), mol.getAtom(la));
        double sb = side(mol.getAtom(a), mol.getAtom(b), mol.getAtom(lb));
        if (sa == 0 || sb == 0) {
            return CisTransStereoValue.UNKNOWN;
        }
        // Equal signs put both ligands on the same side of the end to end line, which is CIS.
        return sa * sb > 0 ? CisTransStereoValue.CIS : CisTransStereoValue.TRANS;
    }

    private static boolean hasCoordinates(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getX() != 0 || a.getY() != 0 || a.getZ() != 0) {
                return true;
            }
        }
        return false;
    }

    private static double side(MolAtom p, MolAtom q, MolAtom r) {
        double c = (q.getX() - p.getX()) * (r.getY() - p.getY()) - (q.getY() - p.getY()) * (r.getX() - p.getX());
        // Sign of the 2D cross product (q-p) x (r-p): p=(0,0), q=(1,0), r=(0,1) gives +1 (r on the
        // left); values within 1e-6 of zero count as on the line.
        return Math.abs(c) < 1e-6 ? 0 : Math.signum(c);
    }

    /**
     * The axis of an allene by its drawing: the end ligands' heights come from wedges at the ends
     * (or from 3D coordinates); ODD for a positive turn of the highest indexed ligands along the
     * axis, EVEN for a negative one, WIGGLY with a wavy bond at an end, UNKNOWN without wedges.
     */
    private static CIPValue alleneAxis(Molecule mol, int[] chain) {
        MolAtom a = mol.getAtom(chain[0]);
        MolAtom b = mol.getAtom(chain[chain.length - 1]);
        int la = ligand(mol, chain[0], chain[1]);
        int lb = ligand(mol, chain[chain.length - 1], chain[chain.length - 2]);
        if (wavyAt(a) || wavyAt(b)) {
            return AxialStereoValue.WIGGLY;
        }
        if (la < 0 || lb < 0) {
            return AxialStereoValue.UNKNOWN;
        }
        // In 3D the ligand's height is its z difference; in 2D it comes from a wedge at the end.
        double za = mol.getDim() == 3 ? mol.getAtom(la).getZ() - a.getZ() : depth(a, mol.getAtom(la));
        double zb = mol.getDim() == 3 ? mol.getAtom(lb).getZ() - b.getZ() : depth(b, mol.getAtom(lb));
        // Only both heights zero is undecidable; one wedged end is enough.
        if (za == 0 && zb == 0) {
            return AxialStereoValue.UNKNOWN;
        }
        double[] v1 = {mol.getAtom(la).getX() - a.getX(), mol.getAtom(la).getY() - a.getY(), za};
        double[] ax = {b.getX() - a.getX(), b.getY() - a.getY(), mol.getDim() == 3 ? b.getZ() - a.getZ() : 0};
        double[] v2 = {mol.getAtom(lb).getX() - b.getX(), mol.getAtom(lb).getY() - b.getY(), zb};
        // Triple product (v1 x ax) . v2: v1=(0,1,0), ax=(1,0,0), v2=(0,0,1) gives -1, so EVEN.
        double t = (v1[1] * ax[2] - v1[2] * ax[1]) * v2[0] + (v1[2] * ax[0] - v1[0] * ax[2]) * v2[1]
                + (v1[0] * ax[1] - v1[1] * ax[0]) * v2[2];
        if (Math.abs(t) < 1e-9) {
            return AxialStereoValue.UNKNOWN;
        }
        return t > 0 ? AxialStereoValue.ODD : AxialStereoValue.EVEN;
    }

    /** Height of a ligand of an end from an up/down wedge at the end (its other ligand moves the opposite way). */
    private static double depth(MolAtom end, MolAtom ligand) {
        for (int k = 0; k < end.getBondCount(); k++) {
            MolBond b = end.getBond(k);
            int st = b.getFlags() & StereoConstants.STEREO1_MASK;
            // Only a wedge drawn from this end (end is atom1) counts; the first such bond decides.
            if (b.getAtom1() != end || st != StereoConstants.UP && st != StereoConstants.DOWN) {
                continue;
            }
            double z = st == StereoConstants.UP ? 1 : -1;
            // The wedged ligand gets +1 for up and -1 for down; any other ligand gets the opposite
            // sign.
            return b.getOtherAtom(end) == ligand ? z : -z;
        }
        return 0;
    }
}
