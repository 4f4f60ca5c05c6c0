package beldetia.calculations.pka;

import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.marvin.io.formats.smiles.CdkConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import com.beldetia.search.util.BreadthFirstSearch;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smarts.SmartsPattern;

import java.util.Arrays;

/**
 * Intrinsic (site) pKa values of the ionizable atoms of a molecule.
 * <p>
 * Each acidic or basic group is recognised by a SMARTS pattern, matched by CDK's SMARTS matcher on
 * the molecule converted with {@link CdkConverter} (atom indices are kept; the tree's own
 * structure search would need a "Structure Search" licence of its own); the first atom of the
 * pattern is the site that loses (acid) or gains (base) a proton. The site's value starts from the tabulated aqueous pKa of the
 * group at 25 &deg;C (see {@link #RULES}); the first matching rule of each kind wins, so the
 * specific groups come before the general ones. Simple corrections follow, each applied once per
 * substituent found:
 * <ul>
 * <li>carboxylic acid with a nitrogen on its alpha carbon (amino acids): &minus;2.4;</li>
 * <li>carboxylic acid with a halogen on its alpha carbon: &minus;1.9 per halogen;</li>
 * <li>aliphatic amine with a carbonyl or carboxyl carbon on its alpha carbon: &minus;1.1;</li>
 * <li>a nitrile within three bonds of a site: &minus;1.5 ({@link #cyanoInc}).</li>
 * </ul>
 * Values for basic sites are pKa values of the conjugate acid. Ionized sites of the molecule
 * (carboxylates, ammonium ions, ...) are recognised in their neutral form. Sites are treated as
 * independent; the species distribution follows from these values by the
 * Henderson&ndash;Hasselbalch relation (see {@link ProtonationStates}, and {@link Ionizer}).
 */
public class IntrinsicIonization {

    static final int ACID = -1;
    static final int BASE = 1;

    /** A site rule: the group, its kind, tabulated pKa and a SMARTS whose first atom is the site. */
    static final class Rule {
        final int id;
        final String name;
        final int kind;
        final double pKa;
        final String smarts;
        final int hType;
        SmartsPattern query;

        Rule(int id, String name, int kind, double pKa, String smarts, int hType) {
            this.id = id;
            this.name = name;
            this.kind = kind;
            this.pKa = pKa;
            this.smarts = smarts;
            this.hType = hType;
        }
    }

    /**
     * The groups, specific ones first. hType (acids): 1 O-H, 2 N-H, 3 S-H, as kept in
     * {@code pkaAcidType[atom][5]}.
     */
    static final Rule[] RULES = {
        new Rule(1, "sulfonic acid", ACID, -1.9, "[OX2H1][SX4](=O)=O", 1),
        new Rule(2, "phosphoric/phosphonic acid", ACID, 2.1, "[OX2H1][PX4]=O", 1),
        new Rule(3, "formic acid", ACID, 3.75, "[OX2H1][CX3H1]=O", 1),
        new Rule(4, "aromatic carboxylic acid", ACID, 4.2, "[OX2H1][CX3](=O)a", 1),
        new Rule(5, "carboxylic acid", ACID, 4.76, "[OX2H1][CX3](=O)[#6]", 1),
        new Rule(6, "tetrazole", ACID, 4.9, "[nH1]1nnnc1", 2),
        new Rule(7, "thiophenol", ACID, 6.6, "[SX2H1]a", 3),
        new Rule(8, "imide", ACID, 9.6, "[NX3H1](C=O)C=O", 2),
        new Rule(9, "phenol", ACID, 9.99, "[OX2H1]a", 1),
        new Rule(10, "sulfonamide", ACID, 10.1, "[NX3;H1,H2][SX4](=O)=O", 2),
        new Rule(11, "thiol", ACID, 10.5, "[SX2H1][CX4]", 3),
        new Rule(12, "oxime", ACID, 11.3, "[OX2H1][NX2]=C", 1),
        new Rule(13, "alcohol", ACID, 16.0, "[OX2H1][CX4]", 1),
        new Rule(51, "guanidine", BASE, 13.6, "[NX2;!$(N[#8,#7]);!$(NC=O)]=[CX3]([NX3])[NX3]", 0),
        new Rule(52, "amidine", BASE, 12.4, "[NX2;!$(N[#8,#7]);!$(NC=O)]=[CX3;!$(C[#8,#16])][NX3;!$(NC=O)]", 0),
        new Rule(53, "imidazole", BASE, 6.95, "[nX2;r5]:[c]:[nX3;r5]", 0),
        new Rule(54, "pyridine", BASE, 5.23, "[nX2;r6]", 0),
        new Rule(55, "primary aliphatic amine", BASE, 10.7, "[NX3;H2;!$(N[a]);!$(N[#6,#7,#16,#15]=[#8,#16,#7]);!$(N[#7,#8,#16])][CX4]", 0),
        new Rule(56, "secondary aliphatic amine", BASE, 11.0, "[NX3;H1;!$(N[a]);!$(N[#6,#7,#16,#15]=[#8,#16,#7]);!$(N[#7,#8,#16])]([CX4])[CX4]", 0),
        new Rule(57, "tertiary aliphatic amine", BASE, 9.8, "[NX3;H0;!$(N[a]);!$(N[#6,#7,#16,#15]=[#8,#16,#7]);!$(N[#7,#8,#16])]([CX4])([CX4])[CX4]", 0),
        new Rule(58, "aniline", BASE, 4.6, "[NX3;H2,H1,H0;!$(N[#6,#16,#15]=[#8,#16,#7]);!$(N[#7,#8,#16])][c]", 0),
    };

    private static final double AMINO_ACID_CORRECTION = -2.4;
    private static final double ALPHA_HALOGEN_CORRECTION = -1.9;
    private static final double AMINE_ALPHA_CARBONYL_CORRECTION = -1.1;
    private static final double CYANO_CORRECTION = -1.5;

    /** The partial charges and ring tables of the molecule. */
    public Charge charge;
    /** Aromatization method handed to {@link Charge} (-1: its default). */
    public int aromatizationType = -1;

    /** The atoms of the aromatic rings. */
    public int[][] aAtoms;
    /** Per atom: 1 if it belongs to a delocalized (conjugated) system. */
    public int[] delocAble;
    /** Per atom: aromatic delocalization state from {@link Charge}. */
    public int[] sAra;
    /** Per atom: whether it is a ring atom. */
    public boolean[] isInRing;

    /** Per atom: the pKa slot of the atom, -1 if it is not ionizable. */
    public int[] pkaAtomIndex;
    /** The ionizable atoms in slot order. */
    public int[] pkaActiveAtoms;
    /** The number of ionizable atoms. */
    public int pkaAtomCount;
    /** Per slot: the number of pKa values of the site (always 1 here). */
    public int[] aMultiplicity;
    /** Per atom: the base (uncorrected) pKa of its group, NaN if none. */
    public double[] mpk0;
    /** Per atom: the nitrile correction included in its values. */
    public double[] cyanoInc;
    /** Per atom: [0] acid rule id, [1..4] counts of the corrections applied, [5] 1 O-H, 2 N-H, 3 S-H. */
    public int[][] pkaAcidType;
    /** Per atom: [0] base rule id, [1..4] counts of the corrections applied. */
    public int[][] pkaBasicType;
    /** Per pKa slot: the acid-base type the caller settled on ({@link Ionizer#ACIDIC}, ...). */
    public int[] pKaType;

    /** Set by callers after they took a stored microscopic value for a deprotonation. */
    public boolean deprotonation;
    /** Set by callers after they took a stored microscopic value for a protonation. */
    public boolean protonation;

    private Molecule mol;
    private double[] acidicpKa = new double[0];
    private double[] basicpKa = new double[0];
    private boolean tautomerCalc;
    private int hBondCount;

    public IntrinsicIonization() {
        this(new Charge());
    }

    /**
     * @param charge the charge calculation; if it already holds a molecule with its charges
     *               calculated, that molecule's sites are found at once
     */
    public IntrinsicIonization(Charge charge) {
        this.charge = charge;
        // Analysis runs only for a loaded, non-empty molecule without a critical error. Until then
        // the value arrays are empty, so getAcidicpKa and getBasicpKa return NaN for every atom.
        if (charge.getMolecule() != null && charge.getMolecule().getAtomCount() > 0 && !charge.getCriticalErrorFlag()) {
            analyse(charge.getMolecule());
        }
    }

    /**
     * Whether the values are computed for a tautomer of the original molecule: then the
     * molecule set next is not aromatized again (it keeps the caller's tautomeric form).
     */
    public void setTautomerCalcFlag(boolean flag) {
        tautomerCalc = flag;
    }

    /**
     * Sets the molecule (aromatized in place by the charge calculation) and finds its ionizable
     * sites with their intrinsic values.
     */
    public void setMolecule(Molecule m) {
        charge.setMolecule(m);
        if (tautomerCalc) {
            // A tautomer keeps the form the caller built: type 0 is passed, and aromatizationType
            // is ignored.
            charge.setAromatizationType(0);
        } else if (aromatizationType >= 0) {
            charge.setAromatizationType(aromatizationType);
        }
        // Charges must be computed before analyse, which reads the charge's ring and
        // delocalization tables.
        charge.calcCharges();
        analyse(m);
    }

    private void analyse(Molecule m) {
        mol = m;
        int n = m.getAtomCount();
        aAtoms = charge.aAtoms;
        delocAble = charge.delocAble;
        sAra = charge.sAra;
        isInRing = charge.isInRing();

        acidicpKa = new double[n];
        basicpKa = new double[n];
        mpk0 = new double[n];
        cyanoInc = new double[n];
        pkaAcidType = new int[n][6];
        pkaBasicType = new int[n][6];
        // NaN means "no rule of this kind has claimed the atom yet". The rule loop relies on this
        // so that the first matching rule wins.
        Arrays.fill(acidicpKa, Double.NaN);
        Arrays.fill(basicpKa, Double.NaN);
        Arrays.fill(mpk0, Double.NaN);
        // Matching runs on a neutralized clone, so carboxylates and ammonium ions match the
        // neutral-form SMARTS. The corrections below still walk the molecule as given.
        Molecule probe = m.cloneMolecule();
        ProtonationStates.neutralize(probe, false);
        IAtomContainer target = CdkConverter.toCdk(probe, false);
        // RULES order decides the base value. A benzoic acid OH matches both rule 4 and rule 5
        // ([#6] includes aromatic c), and rule 4, listed first, gives 4.2 rather than 4.76.
        for (Rule r : RULES) {
            for (int atom : sites(r, target)) {
                double[] values = r.kind == ACID ? acidicpKa : basicpKa;
                if (Double.isNaN(values[atom])) {
                    values[atom] = r.pKa;
                    // mpk0 keeps the first value set of either kind. Acid rules precede base
                    // rules, so an atom that is both gets its acid value here.
                    if (Double.isNaN(mpk0[atom])) {
                        mpk0[atom] = r.pKa;
                    }
                    int[] type = r.kind == ACID ? pkaAcidType[atom] : pkaBasicType[atom];
                    type[0] = r.id;
                    if (r.kind == ACID) {
                        // Only acid rules record the hydrogen type; base entries leave [5] at 0.
                        type[5] = r.hType;
                    }
                }
            }
        }
        // Corrections run only after all rules, so each atom's rule ids are final and each atom is
        // corrected exactly once.
        for (int i = 0; i < n; i++) {
            correct(i);
        }

        pkaAtomIndex = new int[n];
        Arrays.fill(pkaAtomIndex, -1);
        pkaActiveAtoms = new int[n];
        pkaAtomCount = 0;
        // Slots follow atom order. With sites at atoms 2 and 5: pkaActiveAtoms = {2, 5},
        // pkaAtomIndex[5] = 1, and all other entries are -1.
        for (int i = 0; i < n; i++) {
            if (!Double.isNaN(acidicpKa[i]) || !Double.isNaN(basicpKa[i])) {
                pkaAtomIndex[i] = pkaAtomCount;
                pkaActiveAtoms[pkaAtomCount++] = i;
            }
        }
        pkaActiveAtoms = Arrays.copyOf(pkaActiveAtoms, pkaAtomCount);
        aMultiplicity = new int[pkaAtomCount];
        Arrays.fill(aMultiplicity, 1);
        pKaType = new int[pkaAtomCount];
        // A new molecule invalidates any earlier hydrogen-bond count; setHBondTable must be called
        // again.
        hBondCount = 0;
    }

    /** The atoms matching the rule's first query atom. */
    private static int[] sites(Rule r, IAtomContainer target) {
        // The compiled pattern is cached on the static rule and shared by every instance.
        if (r.query == null) {
            r.query = SmartsPattern.create(r.smarts);
        }
        // Only the site atom of each match is kept. distinct() collapses repeats: the sulfonic
        // acid pattern matches the same OH once for each ordering of its two =O atoms.
        return Arrays.stream(r.query.matchAll(target).toArray()).mapToInt(h -> h[0]).distinct().toArray();
    }

    /** Applies the documented corrections to the atom's values. */
    private void correct(int i) {
        MolAtom a = mol.getAtom(i);
        // Carboxylic acids only (rules 4 and 5). The site is the hydroxyl oxygen.
        if (pkaAcidType[i][0] == 5 || pkaAcidType[i][0] == 4) {
            // The hydroxyl oxygen's first carbon neighbour is the carboxyl carbon; without one, no
            // alpha correction applies.
            MolAtom c = neighbour(a, 6);
            MolAtom alpha = null;
            for (int j = 0; c != null && j < c.getBondCount(); j++) {
                MolAtom o = c.getBond(j).getOtherAtom(c);
                // The carboxyl carbon has only one other carbon neighbour, so at most one
                // single-bonded alpha carbon is found.
                if (o != a && o.getAtno() == 6 && c.getBond(j).getType() == 1) {
                    alpha = o;
                }
            }
            for (int j = 0; alpha != null && j < alpha.getBondCount(); j++) {
                MolAtom x = alpha.getBond(j).getOtherAtom(alpha);
                int z = x.getAtno();
                // Each non-aromatic nitrogen and each halogen on the alpha carbon counts
                // separately. For example, trichloroacetic acid: 4.76 + 3 × (−1.9) = −0.94.
                if (z == 7 && !isAromatic(x)) {
                    acidicpKa[i] += AMINO_ACID_CORRECTION;
                    pkaAcidType[i][1]++;
                } else if (z == 9 || z == 17 || z == 35 || z == 53) {
                    acidicpKa[i] += ALPHA_HALOGEN_CORRECTION;
                    pkaAcidType[i][2]++;
                }
            }
        }
        // Aliphatic amines only (rules 55 to 57).
        if (pkaBasicType[i][0] >= 55 && pkaBasicType[i][0] <= 57) {
            for (int j = 0; j < a.getBondCount(); j++) {
                MolAtom alpha = a.getBond(j).getOtherAtom(a);
                // Only carbon neighbours are searched. Each carbonyl carbon on each alpha carbon
                // adds one correction; for example, glycine's nitrogen gets 10.7 − 1.1 = 9.6.
                for (int k = 0; alpha.getAtno() == 6 && k < alpha.getBondCount(); k++) {
                    MolAtom c = alpha.getBond(k).getOtherAtom(alpha);
                    if (c != a && c.getAtno() == 6 && hasDoubleBondTo(c, 8)) {
                        basicpKa[i] += AMINE_ALPHA_CARBONYL_CORRECTION;
                        pkaBasicType[i][1]++;
                    }
                }
            }
        }
        // The nitrile correction goes to both kinds. Adding to NaN leaves NaN, so a kind without a
        // site stays NaN. For example, two nitriles within reach give −3.0.
        if (!Double.isNaN(acidicpKa[i]) || !Double.isNaN(basicpKa[i])) {
            int nitriles = countNitrilesNear(i, 3);
            cyanoInc[i] = nitriles * CYANO_CORRECTION;
            acidicpKa[i] += cyanoInc[i];
            basicpKa[i] += cyanoInc[i];
        }
    }

    private static MolAtom neighbour(MolAtom a, int atno) {
        for (int j = 0; j < a.getBondCount(); j++) {
            MolAtom o = a.getBond(j).getOtherAtom(a);
            if (o.getAtno() == atno) {
                return o;
            }
        }
        return null;
    }

    private static boolean isAromatic(MolAtom a) {
        return a.hasAromaticBond();
    }

    private static boolean hasDoubleBondTo(MolAtom a, int atno) {
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            if (b.getType() == 2 && b.getOtherAtom(a).getAtno() == atno) {
                return true;
            }
        }
        return false;
    }

    /** Nitrile carbons (C#N) within maxDist bonds of the atom. */
    private int countNitrilesNear(int atom, int maxDist) {
        int count = 0;
        int[] dist = distances(atom);
        for (int j = 0; j < mol.getAtomCount(); j++) {
            MolAtom c = mol.getAtom(j);
            // dist > 0 excludes the atom itself and unconnected atoms (−1). The nitrile is counted
            // from its carbon, so only that carbon must lie within maxDist.
            if (dist[j] > 0 && dist[j] <= maxDist && c.getAtno() == 6) {
                for (int k = 0; k < c.getBondCount(); k++) {
                    MolBond b = c.getBond(k);
                    if (b.getType() == 3 && b.getOtherAtom(c).getAtno() == 7) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /** Topological distances from the atom (-1: not connected). */
    private int[] distances(int from) {
        BreadthFirstSearch bfs = new BreadthFirstSearch(mol.getCtab());
        bfs.run(from);
        return bfs.getDistanceArray();
    }

    /** The intrinsic acidic pKa of the atom (loss of a proton), NaN if it is no acidic site. */
    public double getAcidicpKa(int atom) {
        // Indices past the analysed molecule give NaN instead of failing.
        return atom < acidicpKa.length ? acidicpKa[atom] : Double.NaN;
    }

    /** The intrinsic basic pKa (of the conjugate acid) of the atom, NaN if it is no basic site. */
    public double getBasicpKa(int atom) {
        return atom < basicpKa.length ? basicpKa[atom] : Double.NaN;
    }

    /** The group name of the atom's site of the given kind ({@link #ACID} or {@link #BASE}), null if none. */
    String getGroupName(int atom, int kind) {
        // Rule id 0 (no site) matches no rule, so the result is null.
        int id = kind == ACID ? pkaAcidType[atom][0] : pkaBasicType[atom][0];
        for (Rule r : RULES) {
            if (r.id == id) {
                return r.name;
            }
        }
        return null;
    }

    public int getAtno(int atom) {
        return mol.getAtom(atom).getAtno();
    }

    /** The id of the basic group rule that matched the atom, 0 if none. */
    public int getBaseType(int atom) {
        return pkaBasicType[atom][0];
    }

    /** The number of pKa slots: the sum of the sites' multiplicities. */
    public int getMaxpKaCount() {
        int count = 0;
        for (int m : aMultiplicity) {
            count += m;
        }
        return count;
    }

    public PolarGroups getPolarGroups() {
        return charge.getPolarGroups();
    }

    /** The valence the atom uses now: the sum of its bond orders (aromatic as 1.5, rounded) and hydrogens. */
    public int getValenceState(int atom) {
        MolAtom a = mol.getAtom(atom);
        double v = a.getImplicitHcount();
        for (int j = 0; j < a.getBondCount(); j++) {
            int t = a.getBond(j).getType();
            // Example: a benzene carbon has 1.5 + 1.5 + 1 H = 4; a pyridine nitrogen has 1.5 + 1.5
            // = 3.
            v += t == MolBond.AROMATIC ? 1.5 : t;
        }
        return (int) Math.round(v);
    }

    /** Whether the atom is a nitrogen bonded to an aromatic atom (aniline type). */
    public boolean isAraNBexist(int atom) {
        MolAtom a = mol.getAtom(atom);
        // A nitrogen that is itself aromatic (pyridine type) does not count; only one bonded to an
        // aromatic atom does.
        if (a.getAtno() != 7 || a.hasAromaticBond()) {
            return false;
        }
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getOtherAtom(a).hasAromaticBond()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The electron density of the atom's neighbourhood: the sum over the atoms within depth bonds
     * of their total partial charge (type 1) or of their atomic number (other types).
     */
    public double setAtomSphere(int atom, int depth, int type) {
        int[] dist = distances(atom);
        double sum = 0;
        for (int j = 0; j < dist.length; j++) {
            // Unlike the nitrile count, this includes the atom itself (distance 0).
            if (dist[j] >= 0 && dist[j] <= depth) {
                sum += type == 1 ? charge.getTotalCharge(j) : mol.getAtom(j).getAtno();
            }
        }
        return sum;
    }

    /**
     * Finds the intramolecular hydrogen bonds: an O-H or N-H donor and an O or N acceptor four
     * bonds apart, which close a six-membered ring through the hydrogen (as in salicylic acid).
     */
    public void setHBondTable() {
        hBondCount = 0;
        int n = mol.getAtomCount();
        for (int d = 0; d < n; d++) {
            MolAtom donor = mol.getAtom(d);
            int z = donor.getAtno();
            // A donor must carry at least one hydrogen, implicit or explicit.
            if ((z != 7 && z != 8) || donor.getImplicitHcount() + donor.getExplicitHcount() == 0) {
                continue;
            }
            int[] dist = distances(d);
            for (int a = 0; a < n; a++) {
                int za = mol.getAtom(a).getAtno();
                // The check is purely topological: no geometry is tested. A pair in which both
                // atoms carry H is counted once from each side.
                if (a != d && dist[a] == 4 && (za == 7 || za == 8)) {
                    hBondCount++;
                }
            }
        }
    }

    /** The number of intramolecular hydrogen bonds found by {@link #setHBondTable()}. */
    public int getlogPHBondCount() {
        return hBondCount;
    }

    /**
     * Stores microscopic values the caller computed as the base values of the ionized atoms:
     * {@code mpk0[ionizedAtoms[i]] = microK[i]}.
     */
    public void storemicropk0(double[] microK, int[] ionizedAtoms) {
        // Copies only up to the shorter array. Atom indices outside the molecule are skipped.
        for (int i = 0; i < ionizedAtoms.length && i < microK.length; i++) {
            if (ionizedAtoms[i] >= 0 && ionizedAtoms[i] < mpk0.length) {
                mpk0[ionizedAtoms[i]] = microK[i];
            }
        }
    }
}
