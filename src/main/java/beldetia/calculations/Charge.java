package beldetia.calculations;

import beldetia.marvin.io.formats.smiles.CdkConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.charges.GasteigerMarsiliPartialCharges;
import org.openscience.cdk.charges.GasteigerPEPEPartialCharges;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Partial charges and the structural tables the tautomer and pKa engines read. The charges are
 * Gasteiger-Marsili charges (with the Gasteiger PEPE pi charges added when the charge type is
 * set), computed by CDK on a copy of the molecule with explicit hydrogens. Beside the charges,
 * {@link #calcCharges()} fills the neighbour table (implicit hydrogens numbered from the atom
 * count on), the delocalization and hyperconjugation flags, the rings (aromatic and other) and
 * the semi-aromatic atoms.
 */
public class Charge {

    /** Atoms of the aromatic rings (smallest set of smallest rings whose atoms are all aromatic). */
    public int[][] aAtoms = new int[0][];
    /** Atoms of the rings that are not aromatic. */
    public int[][] nonAring = new int[0][];
    /** The atoms of the molecule. */
    public MolAtom[] atomArray = new MolAtom[0];
    /** Whether the tables below are up to date for the molecule set. */
    public boolean baseInfoAvailable;
    /**
     * Neighbour table: for each atom the indexes of its neighbours; indexes at or above the atom
     * count are its implicit hydrogens.
     */
    public int[][] cHtab = new int[0][];
    /**
     * Per atom 1 if it takes part in a conjugated (pi) system: it has a multiple bond, or it has
     * a lone pair or hyperconjugating hydrogens next to such an atom; 0 otherwise.
     */
    public int[] delocAble = new int[0];
    /** Per atom 1 if it is delocalizable only through hyperconjugation (C-H next to a pi system). */
    public int[] hconj = new int[0];
    /**
     * Per atom 1 if it is semi-aromatic: aromatic by the Hückel rule with its lone pairs and
     * exocyclic double bonds (as 2-pyridone) but not aromatic in the molecule.
     */
    public int[] sAra = new int[0];
    /** Atoms of the last delocalization island, {@link #getSphereSize()} of them. */
    public int[] sAtoms = new int[0];

    private Molecule mol;
    private int aromType = 2;
    private boolean piCharges;
    private boolean criticalError;
    private boolean hValenceError;
    private double[] charges = new double[0];
    private double[] accumulated = new double[0];
    private boolean[] inRing = new boolean[0];
    private int[][] rings = new int[0][];
    private int sphereSize;
    private PolarGroups polarGroups;

    /** Sets the molecule; the tables are rebuilt by the next {@link #calcCharges()}. */
    public void setMolecule(Molecule m) {
        mol = m;
        // Only the flag is cleared here. The old tables stay until the next calcCharges() or
        // getPolarGroups() rebuilds them.
        baseInfoAvailable = false;
    }

    /** Sets the aromatization method applied to the molecule before the analysis (0: none). */
    public void setAromatizationType(int type) {
        aromType = type;
    }

    /** Adds the pi charges (Gasteiger PEPE) to the sigma charges when true. */
    public void setChargeCalcType(boolean pi) {
        piCharges = pi;
    }

    public void setCriticalErrorFlag(boolean e) {
        criticalError = e;
    }

    /** Whether the calculation failed (no molecule, no atom type for some atom). */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    /** Whether some atom of the molecule has more bonds and hydrogens than its valence allows. */
    public boolean getHValenceError() {
        return hValenceError;
    }

    /** Builds the tables and computes the partial charges of the molecule set. */
    public void calcCharges() {
        // A missing or empty molecule sets the error flag and leaves the earlier tables and
        // charges in place.
        if (mol == null || mol.getAtomCount() == 0) {
            criticalError = true;
            return;
        }
        // Aromatization comes before the tables, since the ring split reads aromatic bonds through
        // isArA.
        if (aromType != 0) {
            mol.aromatize(aromType);
        }
        // Tables from an earlier call are reused until setMolecule clears the flag.
        if (!baseInfoAvailable) {
            buildTables();
        }
        int n = atomArray.length;
        charges = new double[n];
        accumulated = new double[n];
        try {
            IAtomContainer ac = CdkConverter.toCdk(mol, false);
            for (IBond b : ac.bonds()) {
                // Bonds with no CDK order are taken as single so that the charge calculation has
                // an order for every bond.
                if (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET) {
                    b.setOrder(IBond.Order.SINGLE);
                }
            }
            // Atom types are perceived before the hydrogens are made explicit; the charges are
            // computed on the typed, hydrogen-complete copy.
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
            AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
            GasteigerMarsiliPartialCharges gm = new GasteigerMarsiliPartialCharges();
            gm.calculateCharges(ac);
            double[] q = new double[ac.getAtomCount()];
            for (int i = 0; i < q.length; i++) {
                Double c = ac.getAtom(i).getCharge();
                // An atom left without a charge counts as 0.
                q[i] = c == null ? 0 : c;
            }
            if (piCharges) {
                addPiCharges(ac, q);
            }
            for (int i = 0; i < n; i++) {
                charges[i] = q[i];
                accumulated[i] = q[i];
                for (IAtom nb : ac.getConnectedAtomsList(ac.getAtom(i))) {
                    int j = ac.indexOf(nb);
                    // Indexes at or above n are taken to be the added hydrogens, and only they are
                    // summed in. For example, C -0.05 with two H at 0.03 gives 0.01.
                    if (j >= n) {
                        accumulated[i] += q[j];
                    }
                }
            }
        } catch (Exception e) {
            // Any CDK failure sets the flag. Atoms not yet written keep charge 0.
            criticalError = true;
        }
    }

    private static void addPiCharges(IAtomContainer ac, double[] q) {
        try {
            // Works on a clone, so ac keeps its sigma charges. PEPE starts from zero charges, and
            // its result is added to q.
            IAtomContainer pi = ac.clone();
            for (IAtom a : pi.atoms()) {
                a.setCharge(0.0);
            }
            new GasteigerPEPEPartialCharges().assignGasteigerPiPartialCharges(pi, true);
            for (int i = 0; i < q.length; i++) {
                Double c = pi.getAtom(i).getCharge();
                // Index i of the clone is atom i of ac.
                q[i] += c == null ? 0 : c;
            }
        } catch (Exception e) {
            // no resonance structure: the sigma charges stand
        }
    }

    /** Returns the molecule set. */
    public Molecule getMolecule() {
        return mol;
    }

    /** Whether the atom (of the given element) is a metal. */
    public boolean isAnyMetal(int atno, MolAtom a) {
        // Atomic numbers outside 1 to the element count are never treated as metals.
        return atno > 0 && atno <= PeriodicSystem.getElementCount() && PeriodicSystem.isMetal(atno);
    }

    /** Returns the ring tables of the last calculation. */
    public Rings getRings() {
        // A new view on each call, reading the current aAtoms.
        return new Rings();
    }

    /** View of the ring tables of the last calculation. */
    public class Rings {

        /** Returns the index of the smallest aromatic ring of atom i, -1 if none. */
        public int findSmallestAraRing(int i) {
            return smallest(aAtoms, i);
        }
    }

    /** Returns the partial charge of atom i. */
    public double getTotalCharge(int i) {
        return charges[i];
    }

    /** Returns the partial charge of atom i together with those of its implicit hydrogens. */
    public double getAccumulatedCharge(int i) {
        return accumulated[i];
    }

    public int getAtno(int i) {
        return atomArray[i].getAtno();
    }

    public String getSymbol(int i) {
        return atomArray[i].getSymbol();
    }

    /** Returns the type of the bond between atoms i and j (4 aromatic), 0 if not bonded. */
    public int getBondType(int i, int j) {
        // Any pair that involves an implicit hydrogen index counts as a single bond (1). The same
        // index twice gives 0.
        if (i >= atomArray.length || j >= atomArray.length) {
            return i != j ? 1 : 0;
        }
        MolBond b = atomArray[i].getBondTo(atomArray[j]);
        return b == null ? 0 : b.getType();
    }

    /** Per atom: whether it is a ring atom. */
    public boolean[] isInRing() {
        return inRing;
    }

    /** Whether atom i is aromatic (has an aromatic bond). */
    public boolean isArA(int i) {
        // Implicit hydrogen indexes are never aromatic.
        return i < atomArray.length && atomArray[i].hasAromaticBond();
    }

    /** Returns the index in {@link #aAtoms} of the smallest aromatic ring of atom i, -1 if none. */
    public int findSmallestAraRing(int i) {
        return smallest(aAtoms, i);
    }

    /** Same as {@link #findSmallestAraRing(int)}. */
    public int getSmallestAraRingIndex(int i) {
        return smallest(aAtoms, i);
    }

    /** Returns the index of the smallest ring (of all SSSR rings) holding atom i, -1 if none. */
    public int getSmallestRingIndex(int i) {
        return smallest(rings, i);
    }

    /** Returns the index in {@link #nonAring} of the smallest non-aromatic ring of atom i, -1 if none. */
    public int getNonARingIndex(int i) {
        return smallest(nonAring, i);
    }

    /**
     * Classifies non-aromatic ring r: 100 if it is conjugated except for one hydrogen-bearing or
     * neutral three-connected nitrogen (pyrrole-like NH), 200 if except for one negative
     * nitrogen, 300 if conjugated through exocyclic double bonds, 0 otherwise.
     */
    public int isSemiAromaticRing(int r) {
        int[] ring = nonAring[r];
        int nh = 0;
        int nMinus = 0;
        int exo = 0;
        for (int a : ring) {
            MolAtom at = atomArray[a];
            int inPi = 0;
            boolean exoPi = false;
            for (int k = 0; k < at.getBondCount(); k++) {
                int t = at.getBond(k).getType();
                // Only double and aromatic bonds count as pi here. Triple bonds do not.
                if (t == 2 || t == MolBond.AROMATIC) {
                    if (contains(ring, index(at.getLigand(k)))) {
                        inPi++;
                    } else {
                        exoPi = true;
                    }
                }
            }
            // An atom with a pi bond inside the ring is already conjugated and needs no class.
            if (inPi > 0) {
                continue;
            }
            if (exoPi) {
                exo++;
            } else if (at.getAtno() == 7 && at.getCharge() == -1) {
                nMinus++;
            } else if (at.getAtno() == 7 && at.getCharge() == 0) {
                // Any neutral nitrogen without an in-ring pi bond counts, with or without H.
                nh++;
            } else {
                // Any other member without an in-ring pi bond, such as a CH2, breaks the
                // conjugation.
                return 0;
            }
        }
        // Checked first, so a ring with one NH and one exocyclic C=O (2-pyridone) gives 100, not
        // 300.
        if (nh == 1 && nMinus == 0) {
            return 100;
        }
        if (nMinus == 1 && nh == 0) {
            return 200;
        }
        return exo > 0 && nh + nMinus == 0 ? 300 : 0;
    }

    /**
     * Collects in {@link #sAtoms} the delocalizable atoms reachable from atom a through
     * delocalizable atoms within maxDist bonds (a itself first).
     */
    public void getDelocalizationIsland(int a, int maxDist) {
        int n = atomArray.length;
        int[] dist = new int[n];
        Arrays.fill(dist, -1);
        // Sized n. The dist marks let each atom in only once, so the array cannot overflow.
        sAtoms = new int[n];
        sphereSize = 0;
        dist[a] = 0;
        // Atom a comes first even if it is not delocalizable itself.
        sAtoms[sphereSize++] = a;
        for (int head = 0; head < sphereSize; head++) {
            int i = sAtoms[head];
            // Atoms at maxDist are kept but not expanded. For example, maxDist 0 gives a alone.
            if (dist[i] >= maxDist) {
                continue;
            }
            for (int j : cHtab[i]) {
                // Implicit hydrogen indexes (n and up) are skipped.
                if (j < n && dist[j] < 0 && delocAble[j] == 1) {
                    dist[j] = dist[i] + 1;
                    sAtoms[sphereSize++] = j;
                }
            }
        }
    }

    /** Returns the size of the last delocalization island. */
    public int getSphereSize() {
        return sphereSize;
    }

    /** Returns the polar groups of the molecule (classified once per table build). */
    public PolarGroups getPolarGroups() {
        // Builds the tables without computing charges. buildTables resets polarGroups, so a new
        // molecule gets new groups.
        if (!baseInfoAvailable && mol != null) {
            buildTables();
        }
        if (polarGroups == null) {
            polarGroups = new PolarGroups(this);
        }
        return polarGroups;
    }

    // ---------------------------------------------------------------- tables

    private void buildTables() {
        int n = mol.getAtomCount();
        atomArray = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            atomArray[i] = mol.getAtom(i);
        }
        hValenceError = false;
        cHtab = new int[n][];
        // Implicit hydrogens are numbered from n in atom order. If atom 0 has two, they get n and
        // n + 1, and the next atom's hydrogens continue at n + 2.
        int nextH = n;
        for (int i = 0; i < n; i++) {
            MolAtom a = atomArray[i];
            hValenceError |= a.hasValenceError();
            // A negative implicit hydrogen count is taken as 0.
            int h = Math.max(0, a.getImplicitHcount());
            int[] nb = new int[a.getBondCount() + h];
            for (int k = 0; k < a.getBondCount(); k++) {
                nb[k] = index(a.getLigand(k));
            }
            for (int k = 0; k < h; k++) {
                nb[a.getBondCount() + k] = nextH++;
            }
            cHtab[i] = nb;
        }
        int[][] sssr = mol.getSSSR();
        // A null SSSR means no rings.
        rings = sssr == null ? new int[0][] : sssr;
        inRing = new boolean[n];
        List<int[]> arom = new ArrayList<>();
        List<int[]> other = new ArrayList<>();
        for (int[] r : rings) {
            boolean all = true;
            for (int a : r) {
                inRing[a] = true;
                // A ring is aromatic only if every one of its atoms has an aromatic bond.
                all &= isArA(a);
            }
            (all ? arom : other).add(r);
        }
        aAtoms = arom.toArray(new int[0][]);
        nonAring = other.toArray(new int[0][]);
        delocAble = new int[n];
        hconj = new int[n];
        boolean[] pi = new boolean[n];
        // Marks every pi atom first so that the next pass can test neighbours in any order.
        for (int i = 0; i < n; i++) {
            MolAtom a = atomArray[i];
            for (int k = 0; k < a.getBondCount(); k++) {
                int t = a.getBond(k).getType();
                pi[i] |= t == 2 || t == 3 || t == MolBond.AROMATIC;
            }
        }
        for (int i = 0; i < n; i++) {
            MolAtom a = atomArray[i];
            if (pi[i]) {
                delocAble[i] = 1;
                continue;
            }
            boolean nextToPi = false;
            for (int k = 0; k < a.getBondCount(); k++) {
                nextToPi |= pi[index(a.getLigand(k))];
            }
            if (!nextToPi) {
                continue;
            }
            // A lone pair or a negative charge next to a pi atom joins the conjugation, as in an
            // enamine N or a carbanion.
            if (mol.getLonePairCount(i) > 0 || a.getCharge() < 0) {
                delocAble[i] = 1;
            } else if (a.getAtno() == 6 && a.getImplicitHcount() > 0) {
                delocAble[i] = 1;
                hconj[i] = 1;
            }
        }
        sAra = new int[n];
        try {
            IAtomContainer ac = CdkConverter.toCdk(mol, false);
            for (IAtom x : ac.atoms()) {
                // Clears the molecule's own aromaticity so that the Daylight model alone decides.
                // That uses all cycles, and falls back to cycles of up to 6 atoms when all cycles
                // are too many.
                x.setIsAromatic(false);
            }
            for (IBond b : ac.bonds()) {
                b.setIsAromatic(false);
                if (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET) {
                    b.setOrder(IBond.Order.SINGLE);
                }
            }
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(ac);
            for (int i = 0; i < n; i++) {
                // Relies on the container keeping the molecule's atom order. Atoms aromatic here
                // but not in the molecule are the semi-aromatic ones.
                sAra[i] = ac.getAtom(i).isAromatic() && !isArA(i) ? 1 : 0;
            }
        } catch (Exception e) {
            // no ring perception: no semi-aromatic atom
        }
        // Set last, after polarGroups is cleared, so the groups are rebuilt from the new tables.
        polarGroups = null;
        baseInfoAvailable = true;
    }

    private int index(MolAtom a) {
        return mol.indexOf(a);
    }

    private static int smallest(int[][] ringSet, int atom) {
        int best = -1;
        for (int r = 0; r < ringSet.length; r++) {
            // On equal sizes the ring with the lower index wins, since the comparison is strict.
            if (contains(ringSet[r], atom) && (best < 0 || ringSet[r].length < ringSet[best].length)) {
                best = r;
            }
        }
        return best;
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }
}
