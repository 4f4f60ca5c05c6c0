package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.io.formats.smiles.CdkConverter;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.CXNForceField;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.Molecule;

import org.openscience.cdk.forcefield.mmff.Mmff;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The MMFF94 force field (Halgren, J. Comput. Chem. 17, 490-519, 1996): bond stretch, angle
 * bend, stretch-bend, out-of-plane bend, torsion, buffered 14-7 van der Waals and buffered
 * electrostatic terms with their analytic gradients. Atom types and partial charges come from
 * CDK's MMFF94 typer, the parameters from the published tables ({@link MMFF94Parameters}). The
 * molecule needs explicit hydrogens. Where a parameter is missing, the angle and torsion lookups
 * step down to the tables' wildcard entries and stretch-bends use the default (periodic row) rule;
 * the remaining gaps get generic estimates, listed by {@link #getMissingParameters()}. The
 * step-down through the intermediate atom type equivalence levels is not done.
 */
public class MMFF94 implements ForceField {

    public static final int BOND = 100;
    public static final int ANGLE = 101;
    public static final int STRETCH_BEND = 102;
    public static final int OUT_OF_PLANE = 103;
    public static final int TORSION = 104;
    public static final int LONG_RANGE = 105;

    /**
     * Converts mdyne/A force constants to kcal/mol/A^2.
     */
    private static final double MDYNE = 143.9325;
    private static final double DEG = 180 / Math.PI;

    Molecule mol;
    double[] crd;
    private double[] gradient;
    private int[] index;
    private int[] types;
    private double[] charges;
    private final List<MMFFComponent> components = new ArrayList<MMFFComponent>();
    private final Map<Long, NonBonded> pairs = new HashMap<Long, NonBonded>();
    private final Map<Long, Double> bondLengths = new HashMap<Long, Double>();
    private final List<String> missing = new ArrayList<String>();
    private boolean init = false;
    private boolean corrupted = false;
    private boolean changed = true;
    private double energy;
    private BitSet disabled = new BitSet();
    private SimpleCanceller canceller;
    /**
     * kcal/mol per hartree, so the optimizer sees energies in hartree.
     */
    private double scale = 1 / 627.5095;
    private double dihedralLimit = Math.PI;
    private double inversionLimit = Math.PI;
    private double gradientRMSLimit = 1e-4;

    public MMFF94() {
    }

    @Override
    public boolean init(Molecule molecule) {
        return init(molecule, null);
    }

    /**
     * Types and parametrizes the molecule (which must have explicit hydrogens).
     * @param molecule the molecule; its coordinates are the starting point
     * @param atomIndex the atoms whose coordinates are the optimizer's variables, or null for all
     * @return false if an atom has implicit hydrogens or no MMFF94 type
     */
    public boolean init(Molecule molecule, int[] atomIndex) {
        // Cleared first so that any failure below leaves calc throwing until a later init
        // succeeds.
        init = false;
        mol = molecule;
        components.clear();
        pairs.clear();
        bondLengths.clear();
        missing.clear();
        int n = mol.getAtomCount();
        crd = new double[3 * n];
        gradient = new double[3 * n];
        for (int i = 0; i < n; i++) {
            crd[3 * i] = mol.getAtom(i).getX();
            crd[3 * i + 1] = mol.getAtom(i).getY();
            crd[3 * i + 2] = mol.getAtom(i).getZ();
            // Returns partway, with init false and the reason as the only entry in missing.
            if (mol.getAtom(i).getImplicitHcount() > 0) {
                missing.add("Implicit hydrogens on atom " + (i + 1) + ": MMFF94 needs explicit hydrogens");
                return false;
            }
        }
        if (atomIndex == null) {
            index = null;
        } else {
            index = new int[3 * atomIndex.length];
            for (int i = 0; i < index.length; i++) {
                // Three variable slots per listed atom. Example: atomIndex {2, 5} gives index {6,
                // 7, 8, 15, 16, 17}.
                index[i] = 3 * atomIndex[i / 3] + i % 3;
            }
        }
        try {
            build(MMFF94Parameters.get());
        } catch (MMFF94Exception e) {
            missing.add(e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
            return false;
        }
        changed = true;
        init = true;
        return true;
    }

    private void build(MMFF94Parameters p) throws MMFF94Exception {
        int n = mol.getAtomCount();
        IAtomContainer ac = CdkConverter.toCdk(mol, false);
        for (IAtom a : ac.atoms()) {
            // Safe to zero: init has already rejected atoms with implicit hydrogens.
            a.setImplicitHydrogenCount(0);
        }
        Mmff mmff = new Mmff();
        if (!mmff.assignAtomTypes(ac)) {
            throw new MMFF94Exception("Atoms without MMFF94 type");
        }
        if (!mmff.partialCharges(ac)) {
            throw new MMFF94Exception("No MMFF94 partial charges");
        }
        types = new int[n];
        charges = new double[n];
        int[][] adj = new int[n][];
        for (int i = 0; i < n; i++) {
            Integer t = p.symbolicType.get(ac.getAtom(i).getAtomTypeName());
            // Every atom needs both a prop row and a vdw row.
            if (t == null || p.prop[t] == null || p.vdw[t] == null) {
                throw new MMFF94Exception("No MMFF94 parameters for atom " + (i + 1) + " (" + ac.getAtom(i).getAtomTypeName() + ")");
            }
            types[i] = t;
            charges[i] = ac.getAtom(i).getCharge();
            List<IAtom> nb = ac.getConnectedAtomsList(ac.getAtom(i));
            adj[i] = new int[nb.size()];
            for (int k = 0; k < adj[i].length; k++) {
                adj[i][k] = ac.indexOf(nb.get(k));
            }
        }
        // n by n, like bonded below, so memory grows with the square of the atom count.
        int[][] bt = new int[n][n];
        for (IBond b : ac.bonds()) {
            int i = ac.indexOf(b.getBegin()), j = ac.indexOf(b.getEnd());
            int[] pi = p.prop[types[i]], pj = p.prop[types[j]];
            // Bond type 1 needs an order-one bond not flagged as aromatic by the typer.
            boolean single = b.getOrder() == IBond.Order.SINGLE && b.getProperty("mmff.arom") == null;
            // single bond between atoms that can also form multiple bonds, or between aromatic atoms
            boolean one = single && ((pi[7] == 1 && pj[7] == 1) || (pi[5] == 1 && pj[5] == 1));
            bt[i][j] = bt[j][i] = one ? 1 : 0;
        }
        // Must stay after the bond loop, which reads the mmff.arom property left on the bonds.
        mmff.clearProps(ac);
        boolean[][] bonded = new boolean[n][n];
        for (int i = 0; i < n; i++) {
            for (int j : adj[i]) {
                bonded[i][j] = true;
            }
        }
        for (int i = 0; i < n; i++) {
            for (int j : adj[i]) {
                if (i < j) {
                    double[] b = bondParams(p, bt[i][j], i, j);
                    bondLengths.put(pairKey(i, j), b[1]);
                    components.add(new Bond(i, j, b[0], b[1]));
                }
            }
        }
        for (int j = 0; j < n; j++) {
            boolean linear = p.prop[types[j]][6] == 1;
            for (int a = 0; a < adj[j].length; a++) {
                for (int c = a + 1; c < adj[j].length; c++) {
                    int i = adj[j][a], k = adj[j][c];
                    int sum = bt[i][j] + bt[j][k];
                    // Angle type: a three-ring (i bonded to k) maps bt sum 0, 1, 2 to 3, 5, 6; a
                    // four-ring (a neighbour shared other than j) maps it to 4, 7, 8; otherwise
                    // the type is the sum itself. Example: one type-1 bond in a three-ring gives
                    // 5.
                    int at = bonded[i][k] ? new int[] {3, 5, 6}[sum]
                            : commonNeighbor(adj, i, k, j) ? new int[] {4, 7, 8}[sum] : sum;
                    double[] ang = angleParams(p, at, i, j, k);
                    components.add(new Angle(i, j, k, ang[0], ang[1], linear));
                    if (!linear) {
                        int sbt = strbndType(at, bt[i][j], bt[j][k]);
                        double[] sb = p.strbnd.get(MMFF94Parameters.key(sbt, types[i], types[j], types[k]));
                        if (sb == null) {
                            sb = p.dfsb.get(MMFF94Parameters.key(row(i), row(j), row(k)));
                        }
                        // Terms with no entry or with both constants zero are left out.
                        if (sb != null && (sb[0] != 0 || sb[1] != 0)) {
                            // bondLength unboxes from bondLengths, so the bond loop above must
                            // have filled it for every bonded pair first. ang[1] is the theta0
                            // actually used by the angle term, including the estimated one.
                            components.add(new StretchBend(i, j, k, sb, bondLength(i, j), bondLength(j, k), ang[1]));
                        }
                    }
                }
            }
            if (adj[j].length == 3) {
                int i = adj[j][0], k = adj[j][1], l = adj[j][2];
                double[] o = p.oop.get(MMFF94Parameters.key(types[i], types[j], types[k], types[l]));
                if (o == null) {
                    // Wildcard entry keyed only by the central type.
                    o = p.oop.get(MMFF94Parameters.key(0, types[j], 0, 0));
                }
                if (o != null && o[0] != 0) {
                    // Three terms, each substituent taking its turn as the out-of-plane atom l.
                    components.add(new OutOfPlane(i, j, k, l, o[0]));
                    components.add(new OutOfPlane(k, j, l, i, o[0]));
                    components.add(new OutOfPlane(l, j, i, k, o[0]));
                }
            }
        }
        for (int j = 0; j < n; j++) {
            for (int k : adj[j]) {
                // Each central bond is visited once (j < k), and no torsion is built around an
                // atom whose prop column 6 is 1.
                if (j > k || p.prop[types[j]][6] == 1 || p.prop[types[k]][6] == 1) {
                    continue;
                }
                for (int i : adj[j]) {
                    for (int l : adj[k]) {
                        // Skips walks back onto j or k, and i == l, which is a three-ring.
                        if (i == k || l == j || i == l) {
                            continue;
                        }
                        double[] v = torsionParams(p, torsionType(p, adj, bonded, bt, i, j, k, l), i, j, k, l);
                        if (v != null) {
                            components.add(new TorsionComponent(this, i, j, k, l, v));
                        }
                    }
                }
            }
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                // 1-2 and 1-3 pairs get no nonbonded term; -1 lets any shared neighbour count.
                if (bonded[i][j] || commonNeighbor(adj, i, j, -1)) {
                    continue;
                }
                boolean oneFour = false;
                for (int a : adj[i]) {
                    for (int b : adj[j]) {
                        // Any bond between a neighbour of i and a neighbour of j makes the pair
                        // 1-4, which scales its electrostatics by 0.75.
                        oneFour |= bonded[a][b];
                    }
                }
                NonBonded nb = new NonBonded(p, i, j, oneFour ? 0.75 : 1);
                pairs.put(pairKey(i, j), nb);
                components.add(nb);
            }
        }
    }

    private static long pairKey(int i, int j) {
        // Order-independent key: the smaller index goes in the high 32 bits. Example: (3, 1) and
        // (1, 3) both give (1 << 32) | 3. Indices are never negative, so j does not sign-extend
        // into the high half.
        return i < j ? ((long) i << 32) | j : ((long) j << 32) | i;
    }

    private double bondLength(int i, int j) {
        return bondLengths.get(pairKey(i, j));
    }

    private static boolean commonNeighbor(int[][] adj, int i, int k, int except) {
        for (int a : adj[i]) {
            if (a != except) {
                for (int b : adj[k]) {
                    if (a == b) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether i and l have a common neighbour other than j and k (i-j-k-l in a five-ring). */
    private static boolean fiveRing(int[][] adj, int i, int j, int k, int l) {
        for (int a : adj[i]) {
            if (a != j && a != k) {
                for (int b : adj[l]) {
                    if (a == b) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Periodic table row for the default stretch-bend rule (0 for H). */
    private int row(int i) {
        int z = mol.getAtom(i).getAtno();
        // Row 0 covers Z 1-2, row 1 Z 3-10, row 2 Z 11-18, row 3 Z 19-36, and row 4 everything
        // heavier.
        return z <= 2 ? 0 : z <= 10 ? 1 : z <= 18 ? 2 : z <= 36 ? 3 : 4;
    }

    private static int strbndType(int at, int btij, int btjk) {
        switch (at) {
        case 1:
            return btij == 1 ? 1 : 2;
        case 2:
            return 3;
        case 3:
            return 5;
        case 4:
            return 4;
        case 5:
            return btij == 1 ? 6 : 7;
        case 6:
            return 8;
        case 7:
            return btij == 1 ? 9 : 10;
        case 8:
            return 11;
        default:
            return 0;
        }
    }

    private int torsionType(MMFF94Parameters p, int[][] adj, boolean[][] bonded, int[][] bt, int i, int j, int k, int l) {
        // i bonded to l closes a four-ring.
        if (bonded[i][l]) {
            return 4;
        }
        if (fiveRing(adj, i, j, k, l)) {
            for (int a : new int[] {i, j, k, l}) {
                if (p.prop[types[a]][1] == 4) {
                    return 5;
                }
            }
        }
        if (bt[j][k] == 1) {
            return 1;
        }
        return bt[i][j] == 1 || bt[k][l] == 1 ? 2 : 0;
    }

    private double[] bondParams(MMFF94Parameters p, int bt, int i, int j) {
        double[] b = p.bond.get(MMFF94Parameters.key(bt, types[i], types[j]));
        if (b == null) {
            b = p.bond.get(MMFF94Parameters.key(0, types[i], types[j]));
        }
        if (b != null) {
            // Table rows hold r0 then kb; callers get {kb, r0}.
            return new double[] {b[1], b[0]};
        }
        missing.add("bond " + (i + 1) + "-" + (j + 1));
        // Estimate: kb 5.0 and r0 as the sum of radii. Example: C-N gives 0.75 + 0.71 = 1.46 A.
        return new double[] {5.0, radius(i) + radius(j)};
    }

    /** Single bond covalent radius, for bonds without parameters. */
    private double radius(int i) {
        switch (mol.getAtom(i).getAtno()) {
        case 1: return 0.32;
        case 6: return 0.75;
        case 7: return 0.71;
        case 8: return 0.63;
        case 9: return 0.64;
        case 14: return 1.16;
        case 15: return 1.11;
        case 16: return 1.03;
        case 17: return 0.99;
        case 35: return 1.14;
        case 53: return 1.33;
        default: return 1.2;
        }
    }

    /** ka (mdyne A/rad^2) and theta0 (degrees). */
    private double[] angleParams(MMFF94Parameters p, int at, int i, int j, int k) {
        double[] a = p.angle.get(MMFF94Parameters.key(at, types[i], types[j], types[k]));
        // An entry with ka 0 counts as missing, but its theta0 is kept and the wildcard lookups
        // are skipped.
        if (a != null && a[1] != 0) {
            return new double[] {a[1], a[0]};
        }
        if (a == null) {
            a = p.angle.get(MMFF94Parameters.key(at, 0, types[j], 0));
        }
        if (a == null) {
            a = p.angle.get(MMFF94Parameters.key(0, 0, types[j], 0));
        }
        missing.add("angle " + (i + 1) + "-" + (j + 1) + "-" + (k + 1));
        int crdj = p.prop[types[j]][1];
        // Estimated theta0: 60 for three-ring angle types, 90 for four-ring types, 180 at atoms
        // with prop column 6 equal to 1, otherwise chosen by prop column 1.
        double theta0 = a != null ? a[0] : at == 3 || at == 5 || at == 6 ? 60 : at == 4 || at == 7 || at == 8 ? 90
                : p.prop[types[j]][6] == 1 ? 180 : crdj == 3 ? 120 : crdj == 2 ? 105 : 109.47;
        return new double[] {0.5, theta0};
    }

    private double[] torsionParams(MMFF94Parameters p, int tt, int i, int j, int k, int l) {
        int ti = types[i], tj = types[j], tk = types[k], tl = types[l];
        // A torsion type of 0 is looked up only as 0; any other type is tried first, then 0.
        // Within each, the end types step down: both, then l only, then i only, then neither.
        for (int t : tt == 0 ? new int[] {0} : new int[] {tt, 0}) {
            for (int[] q : new int[][] {{ti, tl}, {0, tl}, {ti, 0}, {0, 0}}) {
                double[] v = p.torsion.get(MMFF94Parameters.key(t, q[0], tj, tk, q[1]));
                if (v != null) {
                    return v;
                }
            }
        }
        missing.add("torsion " + (i + 1) + "-" + (j + 1) + "-" + (k + 1) + "-" + (l + 1));
        return null;
    }

    /** The terms that the generic estimates stand for (missing parameters), as "kind atoms". */
    public List<String> getMissingParameters() {
        return missing;
    }

    /**
     * The terms of one kind, evaluated at the current coordinates on request.
     * @param kind {@link #BOND}, {@link #ANGLE}, {@link #STRETCH_BEND}, {@link #OUT_OF_PLANE},
     * {@link #TORSION} or {@link #LONG_RANGE}
     */
    public Vector<MMFFComponent> getMMFFComponents(int kind) {
        Vector<MMFFComponent> v = new Vector<MMFFComponent>();
        for (MMFFComponent c : components) {
            if (kind(c) == kind) {
                v.add(c);
            }
        }
        return v;
    }

    private static int kind(MMFFComponent c) {
        return c instanceof Bond ? BOND : c instanceof Angle ? ANGLE : c instanceof StretchBend ? STRETCH_BEND
                : c instanceof OutOfPlane ? OUT_OF_PLANE : c instanceof TorsionComponent ? TORSION : LONG_RANGE;
    }

    private boolean enabled(MMFFComponent c) {
        switch (kind(c)) {
        case BOND:
            return !disabled.get(CXNForceField.DISABLE_BOND);
        case ANGLE:
        case STRETCH_BEND:
            return !disabled.get(CXNForceField.DISABLE_ANGLE);
        case OUT_OF_PLANE:
            return !disabled.get(CXNForceField.DISABLE_INVERSION);
        case TORSION:
            return !disabled.get(CXNForceField.DISABLE_DIHEDRAL);
        default:
            return !disabled.get(CXNForceField.DISABLE_VDW);
        }
    }

    /** The van der Waals plus electrostatic energy of two atoms (0 for 1-2 and 1-3 pairs). */
    public double getLongRange_E(int a1, int a2) {
        NonBonded nb = pairs.get(pairKey(a1, a2));
        return nb == null ? 0 : nb.getEnergy();
    }

    /** The derivative of {@link #getLongRange_E} by the distance of the two atoms. */
    public double getLongRange_dE(int a1, int a2) {
        NonBonded nb = pairs.get(pairKey(a1, a2));
        if (nb == null) {
            return 0;
        }
        // Called only for its side effect; its result is discarded before the derivative is read.
        nb.getEnergy();
        return nb.getDerivative()[0];
    }

    private void calc() {
        if (!init) {
            // The first missing entry holds the reason the last init failed.
            throw new IllegalStateException("MMFF94 is not initialized" + (missing.isEmpty() ? "" : ": " + missing.get(0)));
        }
        // Results are cached; anything that changes crd, the switches or the disabled set must set
        // changed.
        if (!changed) {
            return;
        }
        Arrays.fill(gradient, 0);
        energy = 0;
        for (MMFFComponent c : components) {
            if (enabled(c)) {
                energy += c.calc(crd, gradient);
            }
        }
        // corrupted stays set until clearForceFieldCorrupted; calc never resets it.
        for (double g : gradient) {
            if (Double.isNaN(g) || Double.isInfinite(g)) {
                corrupted = true;
            }
        }
        if (Double.isNaN(energy) || Double.isInfinite(energy)) {
            corrupted = true;
        }
        changed = false;
    }

    @Override
    public double getEnergy() {
        calc();
        return energy;
    }

    @Override
    public double[] getForceFieldGradient() {
        calc();
        return gradient;
    }

    /** Central differences with step 1e-5 A over every coordinate. */
    @Override
    public double[] getNumericDerivates() {
        double[] d = new double[crd.length];
        double h = 1e-5;
        for (int i = 0; i < crd.length; i++) {
            double x = crd[i];
            crd[i] = x + h;
            changed = true;
            double e1 = getEnergy();
            crd[i] = x - h;
            changed = true;
            double e2 = getEnergy();
            crd[i] = x;
            d[i] = (e1 - e2) / (2 * h);
        }
        // The cache holds the energy at x - h of the last coordinate, so it is marked stale again.
        changed = true;
        return d;
    }

    @Override
    public double getEqulibriumBondLength(int atom1, int atom2) {
        Double r = bondLengths.get(pairKey(atom1, atom2));
        return r == null ? Double.NaN : r;
    }

    @Override
    public boolean isInit() {
        return init;
    }

    @Override
    public void setCrd(double[] c) {
        copyCoordinatesFrom(c);
    }

    /** Sets all atom coordinates (flat x, y, z array). */
    public void copyCoordinatesFrom(double[] values) {
        System.arraycopy(values, 0, crd, 0, crd.length);
        changed = true;
    }

    /** Writes the coordinates last evaluated into the molecule and returns it. */
    @Override
    public Molecule getMoleculeWithLastUsedCoordinates() {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setX(crd[3 * i]);
            mol.getAtom(i).setY(crd[3 * i + 1]);
            mol.getAtom(i).setZ(crd[3 * i + 2]);
        }
        return mol;
    }

    @Override
    public void disableEnergyComponent(BitSet whatToCalc) {
        // null enables every term. The given set is kept as is, not copied.
        disabled = whatToCalc == null ? new BitSet() : whatToCalc;
        changed = true;
    }

    @Override
    public void setCanceller(SimpleCanceller c) {
        canceller = c;
    }

    @Override
    public boolean isForceFieldCorrupted() {
        return corrupted;
    }

    @Override
    public void clearForceFieldCorrupted() {
        corrupted = false;
    }

    @Override
    public double getScaleForOptimizer() {
        return scale;
    }

    @Override
    public void setScaleForOptimizer(double s) {
        scale = s;
    }

    /** Torsions are switched off smoothly as one of their bond angles goes from this to 180 degrees. */
    @Override
    public void setAngleScaleAtDihedralsLimit(double angle) {
        dihedralLimit = angle;
        changed = true;
    }

    /** Out-of-plane terms are switched off smoothly as their in-plane angle goes from this to 180 degrees. */
    @Override
    public void setAngleScaleAtInversionLimit(double angle) {
        inversionLimit = angle;
        changed = true;
    }

    /** The optimizer's variables: all coordinates, or those of the atoms given to init. */
    @Override
    public double[] getVariables() {
        if (index == null) {
            // A copy, so the optimizer cannot write into crd except through setVariables.
            return crd.clone();
        }
        double[] v = new double[index.length];
        for (int i = 0; i < index.length; i++) {
            v[i] = crd[index[i]];
        }
        return v;
    }

    @Override
    public boolean setVariables(double[] values) {
        if (index == null) {
            System.arraycopy(values, 0, crd, 0, crd.length);
        } else {
            for (int i = 0; i < index.length; i++) {
                crd[index[i]] = values[i];
            }
        }
        changed = true;
        // The coordinates are stored before the check, so a rejected vector has still been written
        // into crd.
        for (double v : values) {
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                corrupted = true;
                return false;
            }
        }
        return true;
    }

    @Override
    public double getFunctionValue() {
        return getEnergy() * scale;
    }

    @Override
    public double[] getFunctionGradient() {
        calc();
        // Only the variable slots, each scaled like getFunctionValue.
        double[] g = new double[index == null ? gradient.length : index.length];
        for (int i = 0; i < g.length; i++) {
            g[i] = scale * gradient[index == null ? i : index[i]];
        }
        return g;
    }

    @Override
    public boolean isCancelled() {
        return canceller != null && canceller.isCancelled();
    }

    @Override
    public void print() {
        print(null);
    }

    @Override
    public void print(String comment) {
        System.err.println((comment == null ? "" : comment + ": ") + "MMFF94 energy " + getEnergy() + " kcal/mol");
    }

    /** The RMS gradient limit (of the optimizer-scaled gradient) used by {@link #optimize()}. */
    public void setGradientRMSLimit(double limit) {
        gradientRMSLimit = limit;
    }

    /** Minimizes the energy from the current coordinates; true if it converged. */
    public boolean optimize() throws GradientOptimization.GradientOptimizationException {
        GradientOptimization o = new GradientOptimization(this);
        o.setGradientRMSLimit(gradientRMSLimit);
        o.setMaxStepComponent(0.3);
        return o.run();
    }

    /** Minimizes the energy with the given RMS gradient limit; true if it converged. */
    public boolean optimize(double rmsLimit) throws GradientOptimization.GradientOptimizationException {
        setGradientRMSLimit(rmsLimit);
        return optimize();
    }

    /**
     * Smooth switch of a term by the angle i-j-k: 1 below the limit, falling to 0 at 180 degrees.
     * ds gets the derivative of the switch by the three atoms' coordinates.
     */
    private static double angleSwitch(double[] c, int i, int j, int k, double limit, double[] ds) {
        if (limit >= Math.PI) {
            Arrays.fill(ds, 0);
            return 1;
        }
        double theta = MMFFComponent.angle(c, i, j, k, ds);
        if (theta <= limit) {
            Arrays.fill(ds, 0);
            return 1;
        }
        // Maps theta in [limit, PI] onto t in [0, PI], so the switch 0.5 * (1 + cos t) falls from
        // 1 to 0. Example: limit 150 and theta 165 degrees give t = 90 degrees and a switch of
        // 0.5.
        double t = Math.PI * (theta - limit) / (Math.PI - limit);
        // d(switch)/dtheta = -0.5 sin t * PI / (PI - limit), applied to the angle gradient already
        // in ds.
        double f = -0.5 * Math.sin(t) * Math.PI / (Math.PI - limit);
        for (int x = 0; x < 9; x++) {
            ds[x] *= f;
        }
        return 0.5 * (1 + Math.cos(t));
    }

    private final class Bond extends MMFFComponent {
        private final double kb, r0;

        Bond(int i, int j, double kb, double r0) {
            super(MMFF94.this, new int[] {i, j}, new InternalCoordinate(i, j));
            this.kb = kb;
            this.r0 = r0;
        }

        @Override
        double calc(double[] c, double[] grad) {
            double[] d = new double[6];
            double dr = distance(c, atoms[0], atoms[1], d) - r0;
            double cs = -2.0;
            // cs is the cubic stretch constant; the quartic coefficient is 7/12 * cs^2.
            double e = MDYNE / 2 * kb * dr * dr * (1 + cs * dr + 7.0 / 12 * cs * cs * dr * dr);
            derivative[0] = MDYNE / 2 * kb * (2 * dr + 3 * cs * dr * dr + 7.0 / 3 * cs * cs * dr * dr * dr);
            if (grad != null) {
                add(grad, d, derivative[0]);
            }
            return e;
        }
    }

    private final class Angle extends MMFFComponent {
        private final double ka, theta0;
        private final boolean linear;

        Angle(int i, int j, int k, double ka, double theta0, boolean linear) {
            super(MMFF94.this, new int[] {i, j, k}, new InternalCoordinate(i, j, k));
            this.ka = ka;
            this.theta0 = theta0;
            this.linear = linear;
        }

        @Override
        double calc(double[] c, double[] grad) {
            double[] d = new double[9];
            double e;
            if (linear) {
                double cos = cosAngle(c, atoms[0], atoms[1], atoms[2], d);
                e = MDYNE * ka * (1 + cos);
                derivative[0] = -MDYNE * ka * Math.sqrt(1 - cos * cos);
                if (grad != null) {
                    // The energy is linear in cos, so the cosine gradient d is scaled by the
                    // constant MDYNE * ka.
                    add(grad, d, MDYNE * ka);
                }
                return e;
            }
            double dt = angle(c, atoms[0], atoms[1], atoms[2], d) * DEG - theta0;
            // The cubic bend constant -0.4 per radian, expressed per degree (-0.4 / 57.29578).
            double cb = -0.006981317;
            e = 0.043844 / 2 * ka * dt * dt * (1 + cb * dt);
            // dt is in degrees but the gradient d is per radian, hence the DEG factor.
            derivative[0] = 0.043844 / 2 * ka * (2 * dt + 3 * cb * dt * dt) * DEG;
            if (grad != null) {
                add(grad, d, derivative[0]);
            }
            return e;
        }
    }

    private final class StretchBend extends MMFFComponent {
        private final double kijk, kkji, r0ij, r0kj, theta0;

        StretchBend(int i, int j, int k, double[] kba, double r0ij, double r0kj, double theta0) {
            super(MMFF94.this, new int[] {i, j, k}, new InternalCoordinate(i, j), new InternalCoordinate(k, j),
                    new InternalCoordinate(i, j, k));
            kijk = kba[0];
            kkji = kba[1];
            this.r0ij = r0ij;
            this.r0kj = r0kj;
            this.theta0 = theta0;
        }

        @Override
        double calc(double[] c, double[] grad) {
            double[] dij = new double[6], dkj = new double[6], dt = new double[9];
            double drij = distance(c, atoms[0], atoms[1], dij) - r0ij;
            double drkj = distance(c, atoms[2], atoms[1], dkj) - r0kj;
            double dtheta = angle(c, atoms[0], atoms[1], atoms[2], dt) * DEG - theta0;
            double s = kijk * drij + kkji * drkj;
            derivative[0] = 2.51210 * kijk * dtheta;
            derivative[1] = 2.51210 * kkji * dtheta;
            derivative[2] = 2.51210 * s * DEG;
            if (grad != null) {
                double[] d = new double[9];
                for (int x = 0; x < 3; x++) {
                    d[x] = derivative[0] * dij[x];
                    // The central atom takes the second-atom half of both bond derivatives, since
                    // both distances are measured towards atoms[1].
                    d[3 + x] = derivative[0] * dij[3 + x] + derivative[1] * dkj[3 + x];
                    d[6 + x] = derivative[1] * dkj[x];
                }
                for (int x = 0; x < 9; x++) {
                    // The angle part is in degrees, so derivative[2] carries the DEG factor to
                    // match dt, which is per radian.
                    d[x] += derivative[2] * dt[x];
                }
                add(grad, d, 1);
            }
            return 2.51210 * s * dtheta;
        }
    }

    /** Out-of-plane bend of the bond j-l from the plane i-j-k. */
    private final class OutOfPlane extends MMFFComponent {
        private final double koop;

        OutOfPlane(int i, int j, int k, int l, double koop) {
            super(MMFF94.this, new int[] {i, j, k, l}, new InternalCoordinate(i, j, k, l));
            this.koop = koop;
        }

        @Override
        double calc(double[] c, double[] grad) {
            double[] d = new double[12], ds = new double[9];
            double chi = wilson(c, atoms[0], atoms[1], atoms[2], atoms[3], d) * DEG;
            double s = angleSwitch(c, atoms[0], atoms[1], atoms[2], inversionLimit, ds);
            double e = 0.043844 / 2 * koop * chi * chi;
            // Already multiplied by the switch s; the switch's own gradient is added below as e
            // times ds, which is the product rule for e * s.
            derivative[0] = 0.043844 * koop * chi * DEG * s;
            if (grad != null) {
                add(grad, d, derivative[0]);
                for (int x = 0; x < 9; x++) {
                    // ds covers only the first three atoms (9 entries), so the fourth atom's slots
                    // are zeroed before d is reused.
                    d[x] = ds[x];
                }
                Arrays.fill(d, 9, 12, 0);
                add(grad, d, e);
            }
            return e * s;
        }
    }

    /** Buffered 14-7 van der Waals plus buffered electrostatic interaction of two atoms. */
    private final class NonBonded extends MMFFComponent {
        private final double rStar, eps, qq;

        NonBonded(MMFF94Parameters p, int i, int j, double scale14) {
            super(MMFF94.this, new int[] {i, j}, new InternalCoordinate(i, j));
            double[] vi = p.vdw[types[i]], vj = p.vdw[types[j]];
            // Combined radius parameter for each type, vdw column 2 times the fourth root of
            // column 0.
            double ri = vi[2] * Math.pow(vi[0], 0.25), rj = vj[2] * Math.pow(vj[0], 0.25);
            double g = (ri - rj) / (ri + rj);
            boolean donor = vi[4] == 1 || vj[4] == 1;
            // Unless either atom has vdw column 4 equal to 1, the mean radius is widened by the
            // size difference. Example: ri = 2, rj = 1 gives g = 1/3 and a factor of 1 + 0.2 * (1
            // - e^(-4/3)), about 1.147.
            double r = 0.5 * (ri + rj) * (donor ? 1 : 1 + 0.2 * (1 - Math.exp(-12 * g * g)));
            double e = 181.16 * vi[3] * vj[3] * vi[0] * vj[0]
                    / (Math.sqrt(vi[0] / vi[1]) + Math.sqrt(vj[0] / vj[1])) / Math.pow(r, 6);
            // Codes summing to 3 (such as 1 and 2) shrink rStar to 80% and halve the well depth.
            if (vi[4] + vj[4] == 3) {
                r *= 0.8;
                e *= 0.5;
            }
            rStar = r;
            eps = e;
            // 332.0716 converts e^2/A to kcal/mol.
            qq = 332.0716 * charges[i] * charges[j] * scale14;
        }

        @Override
        double calc(double[] c, double[] grad) {
            double[] d = new double[6];
            double r = distance(c, atoms[0], atoms[1], d);
            double r7 = Math.pow(r, 7), s7 = Math.pow(rStar, 7);
            // Buffered 14-7 form: at r = rStar, a = 1 and b = 1.12 / 1.12 - 2 = -1, so the pair
            // sits at its minimum energy of -eps.
            double a = Math.pow(1.07 * rStar / (r + 0.07 * rStar), 7);
            double b = 1.12 * s7 / (r7 + 0.12 * s7) - 2;
            double da = -7 * a / (r + 0.07 * rStar);
            // Derivative of b by r; r7 / r is r^6, from d(r^7)/dr = 7 r^6.
            double db = -1.12 * s7 * 7 * r7 / r / ((r7 + 0.12 * s7) * (r7 + 0.12 * s7));
            // The 0.05 A buffer keeps the Coulomb term finite as r goes to 0; 1-4 pairs were
            // already scaled by 0.75 in qq.
            double ele = qq / (r + 0.05);
            derivative[0] = eps * (da * b + a * db) - ele / (r + 0.05);
            if (grad != null) {
                add(grad, d, derivative[0]);
            }
            return eps * a * b + ele;
        }
    }

    /** The torsion switch by the two bond angles, applied by the torsion components. */
    double torsionSwitch(double[] c, int[] atoms, double[] grad, double e) {
        // No switching at the default limit, and grad is left untouched.
        if (dihedralLimit >= Math.PI) {
            return 1;
        }
        double[] d1 = new double[9], d2 = new double[9];
        double s1 = angleSwitch(c, atoms[0], atoms[1], atoms[2], dihedralLimit, d1);
        double s2 = angleSwitch(c, atoms[1], atoms[2], atoms[3], dihedralLimit, d2);
        if (grad != null) {
            for (int x = 0; x < 9; x++) {
                // Product rule: each switch's derivative is weighted by e and the other switch's
                // value. d1 maps onto atoms 0-2 and d2 onto atoms 1-3.
                grad[3 * atoms[x / 3] + x % 3] += e * s2 * d1[x];
                grad[3 * atoms[x / 3 + 1] + x % 3] += e * s1 * d2[x];
            }
        }
        return s1 * s2;
    }
}
