package beldetia.marvin.modelling.mm;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The DREIDING generic force field (Mayo, Olafson and Goddard, 1990) on the
 * {@link CXNForceField} term machinery: atom types from element and hybridization (e.g. C_3,
 * C_R, C_2, C_1), harmonic bonds with R0 = Ri + Rj - 0.01 and k = 700 times the bond order,
 * harmonic cosine angles with K = 100, torsions by the hybridization of the central bond's atoms
 * (barrier shared by the torsions about the bond), planar inversions with K = 40 and 12-6
 * Lennard-Jones van der Waals terms. Energies are in kcal/mol, lengths in angstroms.
 */
public class Dreiding extends CXNForceField {

    /** Hybridization codes of the atom types. */
    private static final int SP1 = 1, SP2 = 2, SP3 = 3, RESONANT = 4, TERMINAL = 0;

    /**
     * The atom types: label, element, hybridization, bond radius, equilibrium angle (degrees),
     * van der Waals R0 and D0.
     */
    private static final Object[][] TYPES = {
        {"H_", 1, TERMINAL, 0.330, 180.0, 3.195, 0.0152},
        {"B_3", 5, SP3, 0.880, 109.471, 4.02, 0.095},
        {"B_2", 5, SP2, 0.790, 120.0, 4.02, 0.095},
        {"C_3", 6, SP3, 0.770, 109.471, 3.8983, 0.0951},
        {"C_R", 6, RESONANT, 0.700, 120.0, 3.8983, 0.0951},
        {"C_2", 6, SP2, 0.670, 120.0, 3.8983, 0.0951},
        {"C_1", 6, SP1, 0.602, 180.0, 3.8983, 0.0951},
        {"N_3", 7, SP3, 0.702, 106.7, 3.6621, 0.0774},
        {"N_R", 7, RESONANT, 0.650, 120.0, 3.6621, 0.0774},
        {"N_2", 7, SP2, 0.615, 120.0, 3.6621, 0.0774},
        {"N_1", 7, SP1, 0.556, 180.0, 3.6621, 0.0774},
        {"O_3", 8, SP3, 0.660, 104.51, 3.4046, 0.0957},
        {"O_R", 8, RESONANT, 0.660, 120.0, 3.4046, 0.0957},
        {"O_2", 8, SP2, 0.560, 120.0, 3.4046, 0.0957},
        {"O_1", 8, SP1, 0.528, 180.0, 3.4046, 0.0957},
        {"F_", 9, TERMINAL, 0.611, 180.0, 3.4720, 0.0725},
        {"Si3", 14, SP3, 0.937, 109.471, 4.27, 0.31},
        {"P_3", 15, SP3, 0.890, 93.3, 4.15, 0.32},
        {"S_3", 16, SP3, 1.040, 92.1, 4.03, 0.344},
        {"Cl", 17, TERMINAL, 0.997, 180.0, 3.9503, 0.2833},
        {"Br", 35, TERMINAL, 1.167, 180.0, 3.95, 0.37},
        {"I_", 53, TERMINAL, 1.360, 180.0, 4.15, 0.51}};

    private static final double BOND_K = 700;
    private static final double ANGLE_K = 100;
    private static final double INVERSION_K = 40;

    /**
     * The TYPES row of each atom. It stays null until the first createFFAtom, and
     * calculateAtomTypes resets it.
     */
    private int[] types;

    public Dreiding() {
        super(null);
    }

    /** The label of an atom type id, e.g. "C_3". */
    public static String getDreidingAtomTypeLabel(int id) {
        return (String) TYPES[id][0];
    }

    /** The atom type id of the atom (after {@link #init(Molecule)} or {@link #calculateAtomTypes(Molecule)}). */
    public int getDreidingAtomTypeID(int atom) {
        return types[atom];
    }

    @Override
    public void calculateAtomTypes(Molecule molecule) {
        // Cleared so the next createFFAtom types the new molecule rather than reusing the old
        // types.
        types = null;
        super.calculateAtomTypes(molecule);
    }

    /** Types all atoms of the current molecule (on first use, from {@link #createFFAtom(int)}). */
    private void type() {
        types = new int[mol.getAtomCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = typeOf(i);
        }
        // The amide pass runs after plain typing and overrides it with N_R.
        for (int i = 0; i < types.length; i++) {
            if (isAmideNitrogen(i)) {
                types[i] = find(7, RESONANT);
            }
        }
    }

    private int typeOf(int i) {
        MolAtom a = mol.getAtom(i);
        int atno = a.getAtno();
        boolean aromatic = false;
        int multiple = 0;
        boolean triple = false;
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            int t = b.getType();
            if (t == MolBond.AROMATIC) {
                aromatic = true;
            } else if (t == 2) {
                multiple++;
            } else if (t == 3) {
                triple = true;
            }
        }
        // A triple bond or two double bonds give sp1, e.g. the centre carbon of an allene.
        // Otherwise aromatic gives resonant, one double bond gives sp2, and anything else sp3.
        int hyb = triple || multiple > 1 ? SP1 : aromatic ? RESONANT : multiple == 1 ? SP2 : SP3;
        int t = find(atno, hyb);
        // Fallbacks are tried in order: the same element as sp3, then as terminal, then C_3. For
        // example, Cl has only a terminal row, and a doubly bonded S has only S_3.
        if (t < 0) {
            t = find(atno, SP3);
        }
        if (t < 0) {
            t = find(atno, TERMINAL);
        }
        if (t < 0) {
            // elements without parameters are treated like sp3 carbon
            t = find(6, SP3);
        }
        return t;
    }

    /**
     * Returns the first row with that element and hybridization, or -1 if there is none.
     */
    private static int find(int atno, int hyb) {
        for (int t = 0; t < TYPES.length; t++) {
            if ((Integer) TYPES[t][1] == atno && (Integer) TYPES[t][2] == hyb) {
                return t;
            }
        }
        return -1;
    }

    /** True for an sp3-looking nitrogen bonded to a carbonyl (or thiocarbonyl) carbon. */
    public boolean isAmideNitrogen(int atom) {
        MolAtom n = mol.getAtom(atom);
        if (n.getAtno() != 7) {
            return false;
        }
        for (int k = 0; k < n.getBondCount(); k++) {
            MolBond b = n.getBond(k);
            // Any double or triple bond on the nitrogen rules it out. Aromatic bonds are skipped,
            // and only single bonds to carbon are examined.
            if (b.getType() != MolBond.SINGLE) {
                if (b.getType() != MolBond.AROMATIC) {
                    return false;
                }
                continue;
            }
            MolAtom c = b.getOtherAtom(n);
            if (c.getAtno() != 6) {
                continue;
            }
            for (int j = 0; j < c.getBondCount(); j++) {
                MolBond cb = c.getBond(j);
                int x = cb.getOtherAtom(c).getAtno();
                if (cb.getType() == MolBond.DOUBLE && (x == 8 || x == 16)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int hyb(FFAtom a) {
        return (Integer) TYPES[types[a.getID()]][2];
    }

    private double radius(int atom) {
        return (Double) TYPES[types[atom]][3];
    }

    @Override
    public double getEqulibriumBondLength(int atom1, int atom2) {
        // For example, C_3–C_3 gives 0.77 + 0.77 - 0.01 = 1.53 Å, and C_3–H gives 1.09 Å.
        return radius(atom1) + radius(atom2) - 0.01;
    }

    @Override
    protected FFAtom createFFAtom(int molAtomSeq) {
        // Typing happens on the first atom created, so the types are ready for the bonds, angles
        // and torsions built afterwards.
        if (types == null) {
            type();
        }
        return new FFAtom(molAtomSeq);
    }

    @Override
    protected FFBond createFFBond(FFAtom atom1, FFAtom atom2, int type, int bondSeq) {
        return new Bond(atom1, atom2, type, bondSeq);
    }

    @Override
    protected FFAngle createFFAngle(FFBond b1, FFBond b2) throws FFComponentException {
        return new Angle(b1, b2);
    }

    @Override
    protected FFDihedral createFFDihedral(FFAngle angle1, FFAngle angle2) throws FFComponentException {
        Torsion t = new Torsion(angle1, angle2);
        // Null means no torsion term. A zero barrier comes from an sp1 or terminal central atom.
        return t.barrier == 0 ? null : t;
    }

    /** The barrier of a bond is shared by all torsions about it. */
    @Override
    protected void calcFactorForDihedral(FFDihedral dihedral) {
        Torsion t = (Torsion) dihedral;
        int n = t.b2.getDihedralCount();
        // The barrier is divided by the number of torsions about the central bond. For example, an
        // ethane-like C_3–C_3 bond with 9 torsions gives 2/9 kcal/mol each.
        if (n > 1) {
            t.barrier /= n;
        }
    }

    @Override
    protected FFVector createFFLongRange() {
        return new VanDerWaals();
    }

    /** Planar (sp2 and resonant) centres only. */
    @Override
    protected FFInversion createFFInversion(FFAngle angle1, FFAngle angle2, FFAngle angle3) throws FFComponentException {
        // The type is taken from the centre atom of angle1.
        int h = hyb(angle1.getA2());
        return h == SP2 || h == RESONANT ? new Inversion(angle1, angle2, angle3) : null;
    }

    /** Harmonic bond stretch. */
    private final class Bond extends FFBond {
        private final double r0;
        private final double k;

        Bond(FFAtom a1, FFAtom a2, int type, int seq) {
            super(a1, a2, type, seq);
            r0 = getEqulibriumBondLength(a1.getID(), a2.getID());
            // Aromatic bonds count as order 1.5 and types 1 to 3 as their own value; any other
            // type counts as 1. A double bond thus gets k = 1400.
            double order = type == MolBond.AROMATIC ? 1.5 : type >= 1 && type <= 3 ? type : 1;
            k = BOND_K * order;
        }

        @Override
        protected void calc_E_dE() {
            double d = length - r0;
            e = 0.5 * k * d * d;
            // dE is the derivative with respect to the length.
            dE = k * d;
        }
    }

    /** Harmonic cosine angle bend (linear centres: K (1 + cos)). */
    private final class Angle extends FFAngle {
        private final double theta0;
        private final double c;

        Angle(FFBond b1, FFBond b2) throws FFComponentException {
            super(b1, b2);
            theta0 = Math.toRadians((Double) TYPES[types[getA2().getID()]][4]);
            double s = Math.sin(theta0);
            // c = K / sin²θ0, e.g. θ0 = 120° gives sin² = 0.75 and c = 133.3. Linear types keep K
            // unscaled.
            c = s * s > 1e-6 ? ANGLE_K / (s * s) : ANGLE_K;
        }

        @Override
        public double getEqulibriumAngle() {
            return theta0;
        }

        @Override
        protected void calc_E_dE() {
            double cos = getAngleCos();
            double sin = getAngleSin();
            // This is the same cut as the sin² > 1e-6 test above, since |sin| < 1e-3 exactly when
            // sin² < 1e-6. K (1 + cos) is zero at 180°.
            if (Math.abs(Math.sin(theta0)) < 1e-3) {
                e = ANGLE_K * (1 + cos);
                dE = -ANGLE_K * sin;
            } else {
                double d = cos - Math.cos(theta0);
                e = 0.5 * c * d * d;
                // This is the derivative with respect to the angle: d/dθ of 0.5 c (cos θ - cos
                // θ0)² = -c (cos θ - cos θ0) sin θ.
                dE = -c * d * sin;
            }
        }
    }

    /** Torsion 1/2 V (1 - cos(n (psi - psi0))). */
    private final class Torsion extends FFDihedral {
        double barrier;
        private int n;
        private double psi0;

        Torsion(FFAngle angle1, FFAngle angle2) throws FFComponentException {
            super(angle1, angle2);
            int h2 = hyb(a2);
            int h3 = hyb(a3);
            int order = b2.getType();
            boolean sp2a = h2 == SP2 || h2 == RESONANT;
            boolean sp2b = h3 == SP2 || h3 == RESONANT;
            int el2 = (Integer) TYPES[types[a2.getID()]][1];
            int el3 = (Integer) TYPES[types[a3.getID()]][1];
            // This only matters in the sp3–sp3 branch below.
            boolean group16 = (h2 == SP3 && (el2 == 8 || el2 == 16)) || (h3 == SP3 && (el3 == 8 || el3 == 16));
            // The first matching rule wins, so the branch order matters. An sp2–sp2 double bond
            // gets 45, resonant–resonant 25, other sp2–sp2 5, and sp2–sp3 1 with n = 6. An sp3–sp3
            // bond involving O or S gets 2 with n = 2 at 90°; any other gets 2 with n = 3.
            if (h2 == SP1 || h3 == SP1 || h2 == TERMINAL || h3 == TERMINAL) {
                barrier = 0;
            } else if (order == 2 && sp2a && sp2b) {
                barrier = 45;
                n = 2;
                psi0 = Math.PI;
            } else if (h2 == RESONANT && h3 == RESONANT) {
                barrier = 25;
                n = 2;
                psi0 = Math.PI;
            } else if (sp2a && sp2b) {
                barrier = 5;
                n = 2;
                psi0 = Math.PI;
            } else if (sp2a != sp2b) {
                barrier = 1;
                n = 6;
                psi0 = 0;
            } else if (group16 && h2 == SP3 && h3 == SP3) {
                barrier = 2;
                n = 2;
                psi0 = Math.PI / 2;
            } else {
                barrier = 2;
                n = 3;
                psi0 = Math.PI;
            }
        }

        @Override
        protected void calc_E_dE() {
            double x = n * (psi - psi0);
            e = 0.5 * barrier * (1 - Math.cos(x));
            // dE is the derivative of e with respect to psi.
            dE = 0.5 * barrier * n * Math.sin(x);
        }
    }

    /** Planar inversion K / 3 (1 - cos omega), omega the out-of-plane angle. */
    private final class Inversion extends FFInversion {
        Inversion(FFAngle a1, FFAngle a2, FFAngle a3) throws FFComponentException {
            super(a1, a2, a3);
        }

        @Override
        protected void calc_E_dE() {
            e = INVERSION_K / 3 * (1 - invCos);
            // dE is the derivative of e with respect to omega.
            dE = INVERSION_K / 3 * invSin;
        }
    }

    /**
     * 12-6 Lennard-Jones, geometric mean combination of R0 and D0; atoms bonded to a common atom
     * (1-3 pairs) have none.
     */
    private final class VanDerWaals extends FFVector {
        private double r0;
        private double d0;

        /**
         * True when some atom of ctab[i] is bonded to j.
         */
        private boolean oneThree(int i, int j) {
            for (int k : ctab[i]) {
                if (btab.getBondIndex(k, j) > -1) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void calcFF() {
            if (oneThree(a1.getID(), a2.getID())) {
                // A 1-3 pair skips the whole evaluation, including super.calcFF.
                return;
            }
            for (int i = 0; i < 3; i++) {
                vec[i] = a2.getCoordinate(i) - a1.getCoordinate(i);
            }
            length = Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
            for (int i = 0; i < 3; i++) {
                // Coinciding atoms get a zero direction rather than NaN.
                normalizedVec[i] = length > 0 ? vec[i] / length : 0;
            }
            Object[] t1 = TYPES[types[a1.getID()]];
            Object[] t2 = TYPES[types[a2.getID()]];
            // For example, C–H gives R0 = sqrt(3.8983 × 3.195) ≈ 3.529 and D0 = sqrt(0.0951 ×
            // 0.0152) ≈ 0.0380.
            r0 = Math.sqrt((Double) t1[5] * (Double) t2[5]);
            d0 = Math.sqrt((Double) t1[6] * (Double) t2[6]);
            super.calcFF();
        }

        @Override
        protected void calc_E_dE() {
            double q = r0 / length;
            double q6 = q * q * q * q * q * q;
            // The minimum is -D0 at length R0, and the energy is zero at R0 / 2^(1/6).
            e = d0 * (q6 * q6 - 2 * q6);
            // This is the derivative with respect to the length.
            dE = d0 * (-12 * q6 * q6 + 12 * q6) / length;
        }
    }
}
