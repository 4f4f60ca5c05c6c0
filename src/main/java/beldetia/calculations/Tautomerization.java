package beldetia.calculations;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.formats.smiles.CdkConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.AminoAcidSgroup;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tautomers.InChITautomerGenerator;
import org.openscience.cdk.tools.LonePairElectronChecker;
import org.openscience.cdk.tools.StructureResonanceGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Enumerates the tautomers (or, in resonance mode, the resonance structures) of a molecule and
 * picks the canonical, standard, generic and major forms. Enumeration is handed on to CDK
 * ({@link InChITautomerGenerator} for the 1,3 and 1,5 hydrogen shifts, {@link
 * StructureResonanceGenerator} for resonance); the forms are then filtered by the protection
 * rules set here (aromaticity, charges, stereo, path length) and scored for the distribution.
 * Explicit hydrogens are implicitized before enumeration; the index maps relate the input atoms
 * to the atoms of the results.
 */
public class Tautomerization {

    /** Weight of one score unit: the distribution ratio of two forms is 10^(score difference). */
    private static final double SCORE_BASE = 10.0;

    /** True if no resonance structure was generated for the neutralized input. */
    public boolean noResonant = true;
    /** True if the input was neutralized before enumeration. */
    public boolean oMolNeutralized = false;
    /** True if explicit hydrogens of the input are put back on the results. */
    public boolean protectExpH = false;
    /**
     * Per atom of the last form given to {@link #setUnProtectetedHuckelRings}: aromatic atoms of
     * rings that are aromatic only through an exocyclic double bond or a lone pair (pyridone,
     * pyrrole-like rings), which protection of aromaticity does not keep.
     */
    public boolean[] upari = new boolean[0];

    private Molecule input;
    private Molecule rowInput;
    private Molecule work;
    private int[] oldNew;
    private int[] newOld;
    private boolean explicitH;

    private final List<Molecule> forms = new ArrayList<>();
    private final List<Integer> unfilteredIndex = new ArrayList<>();
    private double[] distribution;
    private int[] refValence;

    private boolean resonant;
    private boolean majorResonant;
    private boolean symmetryFiltering = true;
    private boolean protectAromaticity = true;
    private boolean protectCharge = true;
    private boolean excludeAntiAroma = true;
    private boolean protectDoubleBondStereo;
    private boolean protectAllTetrahedral;
    private boolean protectLabeledTetrahedral;
    private boolean protectEster = true;
    private boolean protectAmide;
    private boolean protectAraDiaza;
    private boolean protectCOOH = true;
    private boolean protectGlyoxim;
    private boolean protectNitroso;
    private boolean protectSulfurAcid = true;
    private boolean ketenAllowed;
    private boolean ringChain;
    private boolean rational;
    private boolean takeDominants;
    private boolean takeMajor;
    private boolean stdCanonic;
    private boolean canTaur;
    private boolean resChargeCalc;
    private boolean partialNeutralization;
    private boolean parentConserved;
    private boolean wiggly = true;
    private int maxSpecies = 1000;
    private int pathLength = 4;
    private double pH = Double.NaN;
    private double timeLimit;
    private boolean criticalError;
    private MProgressMonitor monitor;

    /** Sets the molecule to work on; earlier results are dropped. */
    public void setMolecule(Molecule m) {
        input = m;
        rowInput = null;
        // Clearing the working copy makes prepare() rebuild it and the index maps for the new
        // molecule.
        work = null;
        forms.clear();
        unfilteredIndex.clear();
        distribution = null;
        criticalError = false;
    }

    /** Sets the unstandardized input, whose explicit hydrogens and stereo the results keep. */
    public void setRowInputMolecule(Molecule m) {
        rowInput = m;
    }

    public void setResonantCalc(boolean r) {
        resonant = r;
    }

    /** In resonance mode, keeps only the major contributors (fewest charged atoms). */
    public void setMajorResonantCalc(boolean m) {
        majorResonant = m;
    }

    /** Removes forms that are the same structure (by canonical SMILES) after symmetry. */
    public void setSymmetryFiltering(boolean f) {
        symmetryFiltering = f;
    }

    public void setMaxSpeciesCount(int max) {
        maxSpecies = max;
    }

    /** Sets the pH; NaN leaves it unset. A set pH charges nothing here: tautomers are neutral. */
    public void setpH(double ph) {
        pH = ph;
    }

    /** Sets the time limit of the enumeration in seconds (0 or less: none). */
    public void setTimeLimit(double t) {
        timeLimit = t;
    }

    /** Sets the largest graph distance a hydrogen may move (4 allows 1,3 and 1,5 shifts). */
    public void setTautomerPathLengthCriteria(int p) {
        pathLength = p;
    }

    /** Keeps only forms with at least as many aromatic atoms as the input. */
    public void protectAromaticity(boolean p) {
        protectAromaticity = p;
    }

    /** Keeps the hydrogen count of charged atoms. */
    public void protectCharge(boolean p) {
        protectCharge = p;
    }

    /** Drops forms with an antiaromatic (4n electron, planar conjugated) ring. */
    public void excludeAntiAroma(boolean e) {
        excludeAntiAroma = e;
    }

    public void setProtectDoubleBondStereo(boolean p) {
        protectDoubleBondStereo = p;
    }

    public void setProtectAllTetrahedralStereoCenters(boolean p) {
        protectAllTetrahedral = p;
    }

    public void setProtectLabeledTetrahedralStereoCenters(boolean p) {
        protectLabeledTetrahedral = p;
    }

    public void setProtectEsterGroups(boolean p) {
        protectEster = p;
    }

    public void setProtectAmideGroups(boolean p) {
        protectAmide = p;
    }

    public void setProtectAraDiaza(boolean p) {
        protectAraDiaza = p;
    }

    public void setProtectCOOHGroups(boolean p) {
        protectCOOH = p;
    }

    public void setProtectGlyoximGroups(boolean p) {
        protectGlyoxim = p;
    }

    public void setProtectNitrosoGroups(boolean p) {
        protectNitroso = p;
    }

    public void setProtectSulfurAcidGroups(boolean p) {
        protectSulfurAcid = p;
    }

    /** Allows forms with a ketene (C=C=O) group. */
    public void setKetenFormationAllowed(boolean k) {
        ketenAllowed = k;
    }

    /** Allows forms that open or close a ring; CDK's enumeration moves hydrogens only. */
    public void setRingChainTautomerizationAllowed(boolean r) {
        ringChain = r;
    }

    /** Normal (rational) generation: only the forms above 1% of the distribution. */
    public void setRationalTautomerGeneration(boolean r) {
        rational = r;
    }

    /** Keeps only the dominant forms (those above 1% of the distribution). */
    public void setTakeDominantTautomers(boolean d) {
        takeDominants = d;
    }

    /** Keeps only the major form in {@link #calcDominantTautomerDistribution()}. */
    public void setTakeMajorTautomer(boolean m) {
        takeMajor = m;
    }

    public void setStdCanonicFlag(boolean s) {
        stdCanonic = s;
    }

    public void setCanTaur(boolean c) {
        canTaur = c;
    }

    public void setResChargeCalc(boolean r) {
        resChargeCalc = r;
    }

    public void setPartialNeutralization(boolean p) {
        partialNeutralization = p;
    }

    /** When set, the canonical and standard forms are written into the input molecule. */
    public void setParentOfCanonicalStructureConserved(boolean c) {
        parentConserved = c;
    }

    public void setWigglyBondVisibility(boolean v) {
        wiggly = v;
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        monitor = pmon;
    }

    /** Keeps the explicit hydrogens of the input on the results. */
    public void protectExplicitHydrogens(boolean p) {
        protectExpH = p;
    }

    /** Sets the five scoring flags: dominants, major, canonical, standard, major resonant. */
    public void resetTauTypeFlags(boolean dominants, boolean major, boolean canonic, boolean std,
            boolean majorRes) {
        takeDominants = dominants;
        takeMajor = major;
        canTaur = canonic;
        stdCanonic = std;
        majorResonant = majorRes;
    }

    public void setCriticalErrorFlag(boolean e) {
        criticalError = e;
    }

    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    /** Whether the input held explicit hydrogens (removed before enumeration). */
    public boolean getExplicitHFlag() {
        return explicitH;
    }

    /** Returns the atom count of the input after its explicit hydrogens were removed. */
    public int getImplicitizedAtomCount() {
        // prepare() runs once per molecule; later calls reuse the copy and the maps.
        prepare();
        return work.getAtomCount();
    }

    /** Input atom index to result atom index (-1 for removed hydrogens). */
    public int[] getOldNewIndexMap() {
        prepare();
        return oldNew.clone();
    }

    /** Result atom index to input atom index. */
    public int[] getNewOldIndexMap() {
        prepare();
        return newOld.clone();
    }

    /**
     * Returns the indexes of the result atoms whose place is kept (every atom that is not an
     * explicit hydrogen put back on a hydrogen-moving atom), or null before a calculation.
     */
    public int[] getFixedAtomIndexesForPartialClean() {
        // Forms share the working atom order, so the identity list covers every index below the
        // working atom count. Atoms past that count are left out.
        if (forms.isEmpty()) {
            return null;
        }
        Molecule m = forms.get(0);
        int n = work.getAtomCount();
        int[] fixed = new int[Math.min(n, m.getAtomCount())];
        for (int i = 0; i < fixed.length; i++) {
            fixed[i] = i;
        }
        return fixed;
    }

    /** Returns the input molecule as used for enumeration (neutral input: itself). */
    public Molecule getNeutraloMol() {
        prepare();
        return work.cloneMolecule();
    }

    public int getTCount() {
        return forms.size();
    }

    /** Returns the form with the given index (the stored object). */
    public Molecule getTMolecule(int i) {
        // Callers get the live object. createGenericTautomer, for one, dearomatizes the stored
        // forms.
        return forms.get(i);
    }

    /** Returns the index of form i before symmetry filtering. */
    public int getSymmetriFillteredIndex(int i) {
        // An index out of range maps to itself.
        return i >= 0 && i < unfilteredIndex.size() ? unfilteredIndex.get(i) : i;
    }

    /** Returns the number of unpaired electrons of form i. */
    public int getRadCount(int i) {
        Molecule m = forms.get(i);
        int r = 0;
        for (int k = 0; k < m.getAtomCount(); k++) {
            r += m.getAtom(k).getRadicalCount();
        }
        return r;
    }

    /** Returns the percentage of form i in the last distribution. */
    public double getTauDistribution(int i) {
        // Returns 0 with no distribution or past its end. A negative index throws.
        return distribution == null || i >= distribution.length ? 0 : distribution[i];
    }

    /** Whether the molecule can have tautomers: it has a hydrogen on or a multiple bond to N, O, S or Se. */
    public static boolean isTautomerAble(Molecule mol) {
        boolean donor = false;
        boolean multiple = false;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int z = a.getAtno();
            boolean hetero = z == 7 || z == 8 || z == 16 || z == 34;
            int h = a.getImplicitHcount() + a.getExplicitHcount();
            for (int k = 0; k < a.getBondCount(); k++) {
                int t = a.getBond(k).getType();
                if (t == 2 || t == 3 || t == MolBond.AROMATIC) {
                    multiple = true;
                    // A heteroatom at a multiple bond can take a hydrogen, so it counts like one
                    // that has a hydrogen. Acetone passes through its C=O; benzene has no such
                    // heteroatom and fails.
                    donor |= hetero;
                }
            }
            donor |= hetero && h > 0;
        }
        return donor && multiple;
    }

    /** Whether the molecule is a protein or peptide (amino acid S-groups). */
    public static boolean isProtein(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof AminoAcidSgroup) {
                return true;
            }
        }
        return false;
    }

    /** Enumerates the forms (tautomers or resonance structures) of the molecule. */
    public void createDACouples() {
        // Every call enumerates again from scratch. pick and createGenericTautomer call this each
        // time.
        forms.clear();
        unfilteredIndex.clear();
        distribution = null;
        criticalError = false;
        prepare();
        try {
            List<IAtomContainer> cdkForms = enumerate();
            collect(cdkForms);
            if (takeDominants || rational) {
                calcScoresAndKeep(1.0);
            }
        } catch (Exception | LinkageError e) {
            criticalError = true;
        }
        // When the filters leave nothing and no error occurred, the working molecule itself is the
        // single form, with index 0.
        if (forms.isEmpty() && !criticalError) {
            forms.add(work.cloneMolecule());
            unfilteredIndex.add(0);
        }
    }

    /**
     * Enumerates the tautomers and computes their distribution; with the major flag set only the
     * major tautomer is kept. Forms are ordered by decreasing share.
     */
    public void calcDominantTautomerDistribution() {
        boolean dom = takeDominants;
        // The dominants cut is switched off for the enumeration, so the threshold is applied only
        // once, below, with the final percentage.
        takeDominants = false;
        createDACouples();
        takeDominants = dom;
        if (criticalError) {
            return;
        }
        // 100 keeps the top form only. 1.0 keeps the forms at or above 1%. 0 keeps every form,
        // because every share is at least 0.
        calcScoresAndKeep(takeMajor ? 100.0 : (takeDominants ? 1.0 : 0.0));
    }

    /** Returns the canonical tautomer: the best scored form, ties broken by canonical SMILES. */
    public Molecule createCanonicTautomer() {
        return pick(true);
    }

    /**
     * Returns the standard tautomer: among the forms with the most aromatic atoms, the one whose
     * canonical SMILES sorts first (independent of the tautomer given).
     */
    public Molecule createStandardTautomer() {
        return pick(false);
    }

    /**
     * Returns the generic tautomer: the input with every bond whose order differs between the
     * tautomers turned into a "single or double" bond, and no hydrogens on the atoms that give or
     * take them.
     */
    public Molecule createGenericTautomer() {
        createDACouples();
        Molecule g = work.cloneMolecule();
        // With fewer than two forms nothing varies, so the plain working copy is returned.
        if (criticalError || forms.size() < 2) {
            return g;
        }
        Molecule ref = forms.get(0);
        for (Molecule f : forms) {
            // Forms are compared by Kekulé bond types, not aromatic ones. This changes the stored
            // forms.
            f.dearomatize();
        }
        // symmetry classes of the atoms: forms that differ only by symmetry were filtered out,
        // so a bond or atom is mobile if it is equivalent to one that varies
        long[] cls;
        try {
            IAtomContainer ac = CdkConverter.toCdk(work, false);
            cls = Canon.symmetry(ac, GraphUtil.toAdjList(ac));
        } catch (Exception e) {
            // Without symmetry classes, each atom is its own class, and only the atoms that
            // actually vary are marked.
            cls = new long[g.getAtomCount()];
            for (int i = 0; i < cls.length; i++) {
                cls[i] = i;
            }
        }
        Set<Long> mobileAtoms = new HashSet<>();
        Set<String> mobileBonds = new HashSet<>();
        for (int i = 0; i < g.getAtomCount(); i++) {
            // Every form is a copy of the working molecule, so index i is the same atom in g, ref
            // and each form.
            int h0 = ref.getAtom(i).getImplicitHcount();
            for (Molecule f : forms) {
                if (f.getAtom(i).getImplicitHcount() != h0) {
                    mobileAtoms.add(cls[i]);
                }
            }
        }
        for (int b = 0; b < g.getBondCount(); b++) {
            MolBond gb = g.getBond(b);
            int i1 = g.indexOf(gb.getAtom1());
            int i2 = g.indexOf(gb.getAtom2());
            int t0 = bondType(ref, i1, i2);
            for (Molecule f : forms) {
                if (bondType(f, i1, i2) != t0) {
                    // The key is the pair of atom classes, so all bonds equivalent by symmetry to
                    // a varying one are marked together.
                    mobileBonds.add(bondClass(cls, i1, i2));
                }
            }
        }
        for (int b = 0; b < g.getBondCount(); b++) {
            MolBond gb = g.getBond(b);
            if (mobileBonds.contains(bondClass(cls, g.indexOf(gb.getAtom1()), g.indexOf(gb.getAtom2())))) {
                gb.setType(MolBond.SINGLE_OR_DOUBLE);
            }
        }
        for (int i = 0; i < g.getAtomCount(); i++) {
            if (mobileAtoms.contains(cls[i])) {
                g.getAtom(i).setImplicitHcount(0);
            }
        }
        return g;
    }

    private static String bondClass(long[] cls, int i1, int i2) {
        // Ordering the two classes makes the key independent of bond direction: classes 7 and 3
        // give "3-7".
        return Math.min(cls[i1], cls[i2]) + "-" + Math.max(cls[i1], cls[i2]);
    }

    /**
     * Puts back on the form the explicit hydrogens that the input had: on each atom that held
     * explicit hydrogens, its implicit hydrogens become explicit.
     * @param m the form
     * @param index the form's index, unused: every form has the input's atoms
     */
    public void setExplicitHydrogens(Molecule m, int index) {
        // The unstandardized input is preferred. newOld indexes the input's atoms, so a row input
        // needs the same atom order.
        Molecule src = rowInput != null ? rowInput : input;
        List<MolAtom> atoms = new ArrayList<>();
        for (int i = 0; i < newOld.length && i < m.getAtomCount(); i++) {
            int o = newOld[i];
            if (o < src.getAtomCount() && src.getAtom(o).getExplicitHcount() > 0) {
                atoms.add(m.getAtom(i));
            }
        }
        if (!atoms.isEmpty()) {
            Hydrogenize.convertImplicitHToExplicit(m, atoms.toArray(new MolAtom[0]), 0);
        }
    }

    /** Copies the atom parities of the input to the atoms of the form whose hydrogens did not move. */
    public void setParityandRSFlag(Molecule m) {
        for (int i = 0; i < newOld.length && i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            MolAtom w = work.getAtom(i);
            // Only atoms whose hydrogen count is unchanged get their parity back. An atom that
            // gained or lost a hydrogen keeps what the form has.
            if (a.getImplicitHcount() == w.getImplicitHcount()) {
                // Only the parity bits are copied; the atom's other flags stay.
                a.setFlags(input.getAtom(newOld[i]).getFlags() & StereoConstants.PARITY_MASK,
                        StereoConstants.PARITY_MASK);
            }
        }
    }

    /**
     * Marks in {@link #upari} the aromatic atoms of the rings that are aromatic only through an
     * exocyclic double bond or a hydrogen-bearing heteroatom (pyridone- or pyrrole-like), which
     * aromaticity protection does not keep.
     */
    public void setUnProtectetedHuckelRings(Charge charge, Molecule m) {
        int n = m.getAtomCount();
        upari = new boolean[n];
        for (int r = 0; r < charge.aAtoms.length; r++) {
            boolean soft = false;
            for (int a : charge.aAtoms[r]) {
                // The whole ring is marked as soon as one of its atoms has sAra value 1.
                soft |= charge.sAra[a] == 1;
            }
            if (soft) {
                for (int a : charge.aAtoms[r]) {
                    upari[a] = true;
                }
            }
        }
    }

    // ---------------------------------------------------------------- enumeration

    /** Builds the working copy: the input without its removable explicit hydrogens. */
    private void prepare() {
        // The copy and maps are built once per setMolecule.
        if (work != null) {
            return;
        }
        work = input.cloneMolecule();
        int n = work.getAtomCount();
        oldNew = new int[n];
        boolean[] removed = new boolean[n];
        List<MolAtom> hs = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            MolAtom a = work.getAtom(i);
            // Only plain hydrogens are removed: no mass number, no charge, exactly one bond, and
            // not to another hydrogen. Isotope-labelled and H–H hydrogens stay explicit.
            if (a.getAtno() == 1 && a.getMassno() == 0 && a.getCharge() == 0
                    && a.getBondCount() == 1 && a.getLigand(0).getAtno() != 1) {
                hs.add(a);
                removed[i] = true;
            }
        }
        explicitH = !hs.isEmpty();
        for (MolAtom h : hs) {
            MolAtom heavy = h.getLigand(0);
            // Each removed hydrogen becomes one implicit hydrogen on its neighbour, so the
            // neighbour's valence is kept.
            int ih = heavy.getImplicitHcount();
            work.removeAtom(h);
            heavy.setImplicitHcount(ih + 1);
        }
        newOld = new int[work.getAtomCount()];
        // Example: input C, H, O with the H removed gives oldNew [0, -1, 1] and newOld [0, 2].
        for (int i = 0, k = 0; i < n; i++) {
            oldNew[i] = removed[i] ? -1 : k;
            if (!removed[i]) {
                newOld[k++] = i;
            }
        }
    }

    private List<IAtomContainer> enumerate() throws Exception {
        IAtomContainer ac = CdkConverter.toCdk(work, false);
        for (IAtom a : ac.atoms()) {
            // The generators work on Kekulé bond orders, so aromatic flags are cleared and a bond
            // without an order is taken as single.
            a.setIsAromatic(false);
        }
        for (IBond b : ac.bonds()) {
            b.setIsAromatic(false);
            if (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET) {
                b.setOrder(IBond.Order.SINGLE);
            }
        }
        if (resonant) {
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
            new LonePairElectronChecker().saturate(ac);
            StructureResonanceGenerator gen = new StructureResonanceGenerator();
            // At least one structure is asked for, even with a species limit of 0 or less.
            gen.setMaximalStructures(Math.max(1, maxSpecies));
            List<IAtomContainer> res = new ArrayList<>();
            for (IAtomContainer c : gen.getStructures(ac).atomContainers()) {
                res.add(c);
            }
            // The flag is updated only in resonance mode.
            noResonant = res.size() < 2;
            return res;
        }
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
        InChITautomerGenerator gen = new InChITautomerGenerator(
                InChITautomerGenerator.KETO_ENOL | InChITautomerGenerator.ONE_FIVE_SHIFT);
        return gen.getTautomers(ac);
    }

    /** Converts, filters and deduplicates the CDK forms into {@link #forms}. */
    private void collect(List<IAtomContainer> cdkForms) throws Exception {
        IAtomContainer ref = CdkConverter.toCdk(work, false);
        int refArom = aromaticAtomCount(ref);
        // allowed() compares every form atom by atom against these valences.
        refValence = new int[ref.getAtomCount()];
        for (int i = 0; i < refValence.length; i++) {
            refValence[i] = valence(ref, i);
        }
        boolean aromInput = false;
        for (int b = 0; b < work.getBondCount(); b++) {
            // If the input has an aromatic bond, the forms are aromatized again (method 2) so they
            // look like the input.
            aromInput |= work.getBond(b).getType() == MolBond.AROMATIC;
        }
        Set<String> seen = new HashSet<>();
        long start = System.currentTimeMillis();
        int idx = -1;
        for (IAtomContainer c : cdkForms) {
            idx++;
            // The limits are checked before each form. Stopping early keeps the forms collected so
            // far.
            if (forms.size() >= maxSpecies) {
                break;
            }
            // The time limit is in seconds and counts only this collection, not the enumeration
            // before it; 2.5 means 2500 ms.
            if (timeLimit > 0 && System.currentTimeMillis() - start > timeLimit * 1000) {
                break;
            }
            if (monitor != null && monitor.isCanceled()) {
                break;
            }
            // The later checks compare atoms by index, so a form with a different atom count is
            // skipped.
            if (c.getAtomCount() != work.getAtomCount() || !allowed(c, refArom)) {
                continue;
            }
            String key = smiles(c);
            // With filtering off, duplicate structures are all kept.
            if (symmetryFiltering && !seen.add(key)) {
                continue;
            }
            Molecule m = toMolecule(c, aromInput);
            if (resonant && !validResonanceForm(m)) {
                continue;
            }
            forms.add(m);
            // idx counts every generator form, skipped ones included, so this is the form's
            // position in the generator output.
            unfilteredIndex.add(idx);
        }
        if (resonant && majorResonant && forms.size() > 1) {
            int best = Integer.MAX_VALUE;
            int[] charged = new int[forms.size()];
            for (int i = 0; i < forms.size(); i++) {
                for (int k = 0; k < forms.get(i).getAtomCount(); k++) {
                    charged[i] += forms.get(i).getAtom(k).getCharge() != 0 ? 1 : 0;
                }
                best = Math.min(best, charged[i]);
            }
            // Removing from the end keeps the remaining indexes valid. Only the forms with the
            // fewest charged atoms survive.
            for (int i = forms.size() - 1; i >= 0; i--) {
                if (charged[i] > best) {
                    forms.remove(i);
                    unfilteredIndex.remove(i);
                }
            }
        }
    }

    /**
     * A resonance form is kept if no atom exceeds its valence, no ring atom has two double bonds
     * and it separates at most one more pair of charges than the input.
     */
    private boolean validResonanceForm(Molecule m) {
        int charged = 0;
        int charged0 = 0;
        int[] ringDouble = new int[m.getAtomCount()];
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond mb = m.getBond(b);
            if (mb.getType() == 2 && m.isRingBond(b)) {
                ringDouble[m.indexOf(mb.getAtom1())]++;
                ringDouble[m.indexOf(mb.getAtom2())]++;
            }
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            // no atom exceeds its valence, and no cumulated double bonds in a ring
            if (m.getAtom(i).hasValenceError() || ringDouble[i] > 1) {
                return false;
            }
            charged += m.getAtom(i).getCharge() != 0 ? 1 : 0;
            charged0 += work.getAtom(i).getCharge() != 0 ? 1 : 0;
        }
        // Two more charged atoms is one more separated pair. A neutral input allows forms with up
        // to two charged atoms.
        return charged <= charged0 + 2;
    }

    /** Applies the protection rules to a CDK form (atom i is atom i of the working molecule). */
    private boolean allowed(IAtomContainer c, int refArom) throws Exception {
        if (resonant) {
            // Resonance forms skip every protection rule.
            return true;
        }
        int n = work.getAtomCount();
        // a hydrogen shift keeps the valence (bond orders + hydrogens) of every atom
        for (int i = 0; i < n; i++) {
            // A form whose bonding changed beyond a hydrogen move breaks this and is dropped.
            if (valence(c, i) != refValence[i]) {
                return false;
            }
        }
        List<Integer> losers = new ArrayList<>();
        List<Integer> gainers = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            MolAtom a = work.getAtom(i);
            int h0 = a.getImplicitHcount();
            Integer hc = c.getAtom(i).getImplicitHydrogenCount();
            // A missing hydrogen count counts as zero.
            int h1 = hc == null ? 0 : hc;
            if (h1 == h0) {
                continue;
            }
            if (protectCharge && a.getCharge() != 0) {
                return false;
            }
            // Either flag rejects a move at any atom with a parity set.
            if ((protectAllTetrahedral || protectLabeledTetrahedral)
                    && (a.getFlags() & StereoConstants.PARITY_MASK) != 0) {
                return false;
            }
            if (protectedGroupAtom(a)) {
                return false;
            }
            (h1 < h0 ? losers : gainers).add(i);
        }
        for (int b = 0; b < work.getBondCount(); b++) {
            MolBond mb = work.getBond(b);
            int i1 = work.indexOf(mb.getAtom1());
            int i2 = work.indexOf(mb.getAtom2());
            IBond cb = c.getBond(c.getAtom(i1), c.getAtom(i2));
            // A double bond carrying any of these flag bits has to stay double in the form.
            if (protectDoubleBondStereo && mb.getType() == 2 && (mb.getFlags() & 0xc0) != 0
                    && (cb == null || cb.getOrder() != IBond.Order.DOUBLE)) {
                return false;
            }
        }
        if (!ketenAllowed && hasKetene(c)) {
            return false;
        }
        if (protectCOOH || protectEster || protectAmide) {
            // Both losing and gaining atoms are checked, so hydrogens can neither leave nor enter
            // the protected groups.
            for (int i : losers) {
                if (isAcylHetero(i)) {
                    return false;
                }
            }
            for (int i : gainers) {
                if (isAcylHetero(i)) {
                    return false;
                }
            }
        }
        if (!withinPath(losers, gainers)) {
            return false;
        }
        // Forms with as many or more aromatic atoms than the input pass.
        if (protectAromaticity && aromaticAtomCount(c) < refArom) {
            return false;
        }
        return !excludeAntiAroma || !hasAntiaromaticRing(c);
    }

    /**
     * Whether the hydrogens of atom a are kept by a group protection: the oxygens of sulfur acids,
     * of nitroso groups (O=N) and of oximes (O-N=C, glyoximes).
     */
    private boolean protectedGroupAtom(MolAtom a) {
        // Only oxygens are ever protected here.
        if (a.getAtno() != 8) {
            return false;
        }
        for (int k = 0; k < a.getBondCount(); k++) {
            MolAtom x = a.getLigand(k);
            if (x.getAtno() == 16 && protectSulfurAcid) {
                return true;
            }
            if (x.getAtno() == 7) {
                // Nitroso is O double-bonded to N. The glyoxime check below marks an O bonded to
                // an N that has a double bond to carbon.
                if (protectNitroso && a.getBond(k).getType() == 2) {
                    return true;
                }
                for (int j = 0; j < x.getBondCount(); j++) {
                    if (protectGlyoxim && x.getBond(j).getType() == 2 && x.getLigand(j).getAtno() == 6) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Bond orders plus hydrogens of atom i of a Kekulé form. */
    private static int valence(IAtomContainer c, int i) {
        IAtom a = c.getAtom(i);
        int v = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
        for (IBond b : c.getConnectedBondsList(a)) {
            // A bond without an order counts as 1. The carbonyl carbon of acetone gives 2 + 1 + 1
            // = 4.
            v += b.getOrder() == null || b.getOrder() == IBond.Order.UNSET ? 1 : b.getOrder().numeric();
        }
        return v;
    }

    /**
     * Whether atom i is the hydroxy/amino/alkoxy heteroatom or the carbonyl oxygen of an acid,
     * ester or amide group the protection flags keep.
     */
    private boolean isAcylHetero(int i) {
        MolAtom a = work.getAtom(i);
        if (a.getAtno() != 8 && a.getAtno() != 7) {
            return false;
        }
        for (int k = 0; k < a.getBondCount(); k++) {
            MolAtom c = a.getLigand(k);
            if (c.getAtno() != 6) {
                continue;
            }
            int carbonylO = 0;
            int hetero = 0;
            for (int j = 0; j < c.getBondCount(); j++) {
                MolAtom x = c.getLigand(j);
                int t = c.getBond(j).getType();
                if (x.getAtno() == 8 && t == 2) {
                    carbonylO++;
                } else if ((x.getAtno() == 8 || x.getAtno() == 7) && t == 1) {
                    hetero++;
                }
            }
            // The carbon needs a C=O and a single-bonded O or N. With the acid or ester flag set,
            // any such group is kept; the amide flag alone also needs a nitrogen. Example: the OH
            // of acetic acid.
            if (carbonylO > 0 && hetero > 0 && (protectCOOH || protectEster
                    || protectAmide && (a.getAtno() == 7 || hasNeighbor(c, 7)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasNeighbor(MolAtom a, int z) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getLigand(j).getAtno() == z) {
                return true;
            }
        }
        return false;
    }

    /** Every atom losing a hydrogen has an atom gaining one within the path length, and back. */
    private boolean withinPath(List<Integer> losers, List<Integer> gainers) {
        // Only losers are checked. A form where no atom loses a hydrogen passes.
        if (losers.isEmpty()) {
            return true;
        }
        for (int i : losers) {
            int[] d = distances(i);
            boolean ok = false;
            for (int g : gainers) {
                // -1 marks an atom in another fragment, which never counts. A keto-enol shift
                // spans distance 2, a 1,5 shift distance 4.
                ok |= d[g] >= 0 && d[g] <= pathLength;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private int[] distances(int from) {
        int n = work.getAtomCount();
        int[] d = new int[n];
        Arrays.fill(d, -1);
        // Each atom enters the queue at most once, so n slots are enough.
        int[] queue = new int[n];
        int head = 0;
        int tail = 0;
        d[from] = 0;
        queue[tail++] = from;
        while (head < tail) {
            int i = queue[head++];
            MolAtom a = work.getAtom(i);
            for (int k = 0; k < a.getBondCount(); k++) {
                int j = work.indexOf(a.getLigand(k));
                if (j >= 0 && d[j] < 0) {
                    d[j] = d[i] + 1;
                    queue[tail++] = j;
                }
            }
        }
        return d;
    }

    private static boolean hasKetene(IAtomContainer c) {
        for (IAtom a : c.atoms()) {
            if (a.getAtomicNumber() != 6) {
                continue;
            }
            int dbl = 0;
            boolean toO = false;
            for (IBond b : c.getConnectedBondsList(a)) {
                if (b.getOrder() == IBond.Order.DOUBLE) {
                    dbl++;
                    toO |= b.getOther(a).getAtomicNumber() == 8;
                }
            }
            // A carbon with two double bonds, one of them to O. This also matches O=C=O and O=C=N.
            if (dbl == 2 && toO) {
                return true;
            }
        }
        return false;
    }

    /** Number of aromatic atoms of a copy of the form by the Daylight model. */
    private static int aromaticAtomCount(IAtomContainer c) throws Exception {
        // The form is copied so its own aromatic flags stay as they are. Cycles.or falls back to
        // rings of up to six atoms when all cycles are too many.
        IAtomContainer x = c.clone();
        for (IAtom a : x.atoms()) {
            a.setIsAromatic(false);
        }
        for (IBond b : x.bonds()) {
            b.setIsAromatic(false);
        }
        new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(x);
        int n = 0;
        for (IAtom a : x.atoms()) {
            n += a.isAromatic() ? 1 : 0;
        }
        return n;
    }

    /** Whether the form has a fully conjugated ring of 4 or 8 atoms (4n pi electrons). */
    private static boolean hasAntiaromaticRing(IAtomContainer c) throws Exception {
        for (int[] path : Cycles.sssr(c).paths()) {
            // The path repeats its first atom at the end, hence the -1.
            int len = path.length - 1;
            if (len != 4 && len != 8) {
                continue;
            }
            boolean conj = true;
            // A ring counts as conjugated when each atom has a double bond, exocyclic ones
            // included.
            for (int k = 0; k < len && conj; k++) {
                IAtom a = c.getAtom(path[k]);
                boolean pi = false;
                for (IBond b : c.getConnectedBondsList(a)) {
                    pi |= b.getOrder() == IBond.Order.DOUBLE;
                }
                conj = pi;
            }
            if (conj) {
                return true;
            }
        }
        return false;
    }

    private static String smiles(IAtomContainer c) throws Exception {
        IAtomContainer x = c.clone();
        for (IAtom a : x.atoms()) {
            a.setIsAromatic(false);
        }
        for (IBond b : x.bonds()) {
            b.setIsAromatic(false);
        }
        new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(x);
        // Unique SMILES is canonical, so the same structure gives the same key whatever its atom
        // order. Aromatic symbols merge the Kekulé variants of one aromatic ring.
        return new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.UseAromaticSymbols).create(x);
    }

    /** A copy of the working molecule with the bond orders, charges and hydrogens of the form. */
    private Molecule toMolecule(IAtomContainer c, boolean aromatize) {
        Molecule m = work.cloneMolecule();
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond mb = m.getBond(b);
            // Form atom i is working atom i, so each bond is looked up by the same index pair.
            IBond cb = c.getBond(c.getAtom(m.indexOf(mb.getAtom1())), c.getAtom(m.indexOf(mb.getAtom2())));
            if (cb == null) {
                continue;
            }
            // Any order other than double or triple, aromatic or unset included, becomes single.
            int t = cb.getOrder() == IBond.Order.DOUBLE ? 2 : cb.getOrder() == IBond.Order.TRIPLE ? 3 : 1;
            if (t != mb.getType()) {
                // The type bits and the 0xf0 bits are cleared before the new type is set.
                mb.setFlags(mb.getFlags() & ~(MolBond.TYPE_MASK | 0xf0) | t);
            }
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            Integer q = c.getAtom(i).getFormalCharge();
            m.getAtom(i).setCharge(q == null ? 0 : q);
        }
        if (aromatize) {
            m.aromatize(2);
        }
        // Hydrogens are written after aromatization, so the generator's counts are the ones kept.
        for (int i = 0; i < m.getAtomCount(); i++) {
            Integer h = c.getAtom(i).getImplicitHydrogenCount();
            m.getAtom(i).setImplicitHcount(h == null ? 0 : h);
        }
        return m;
    }

    // ---------------------------------------------------------------- scoring

    /**
     * Scores the forms: one unit per aromatic atom, 1.5 per C=O, C=S or C=N-H(amidine) double
     * bond to a heteroatom, 2 per conjugated keto-enol (O-C=C-C=O) chelate, minus 1 per charged
     * atom. The share of a form is proportional to 10^score.
     */
    private double score(Molecule m) throws Exception {
        IAtomContainer c = CdkConverter.toCdk(m, false);
        double s = aromaticAtomCount(c);
        for (IBond b : c.bonds()) {
            if (b.getOrder() != IBond.Order.DOUBLE) {
                continue;
            }
            int z1 = b.getBegin().getAtomicNumber();
            int z2 = b.getEnd().getAtomicNumber();
            if (z1 == 6 && (z2 == 8 || z2 == 16) || z2 == 6 && (z1 == 8 || z1 == 16)) {
                // Each C=O or C=S adds 1.5. Keto acetone scores 1.5 and its enol 0.
                s += 1.5;
            }
        }
        for (IAtom o : c.atoms()) {
            // A hydroxy oxygen here has exactly one hydrogen and one bond. That single bond is
            // what lets enolChelate take neighbour 0.
            if (o.getAtomicNumber() == 8 && o.getImplicitHydrogenCount() != null
                    && o.getImplicitHydrogenCount() == 1 && c.getConnectedBondsCount(o) == 1) {
                s += enolChelate(c, o) ? 2.0 : 0;
            }
        }
        for (IAtom a : c.atoms()) {
            // Each charged atom costs 1, whatever the sign or size of its charge.
            s -= a.getFormalCharge() != null && a.getFormalCharge() != 0 ? 1 : 0;
        }
        return s;
    }

    /** Whether the hydroxy oxygen o is in an O-C=C-C=O chain. */
    private static boolean enolChelate(IAtomContainer c, IAtom o) {
        IAtom c1 = c.getConnectedAtomsList(o).get(0);
        for (IBond b1 : c.getConnectedBondsList(c1)) {
            IAtom c2 = b1.getOther(c1);
            if (b1.getOrder() != IBond.Order.DOUBLE || c2 == o) {
                continue;
            }
            for (IBond b2 : c.getConnectedBondsList(c2)) {
                IAtom c3 = b2.getOther(c2);
                if (c3 == c1 || b2.getOrder() != IBond.Order.SINGLE) {
                    continue;
                }
                for (IBond b3 : c.getConnectedBondsList(c3)) {
                    IAtom o2 = b3.getOther(c3);
                    if (o2 != c2 && o2.getAtomicNumber() == 8 && b3.getOrder() == IBond.Order.DOUBLE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Computes the distribution of the current forms, orders them by decreasing share and keeps
     * those at or above the given percentage (100: the major form only).
     */
    private void calcScoresAndKeep(double minPercent) {
        int n = forms.size();
        double[] sc = new double[n];
        try {
            for (int i = 0; i < n; i++) {
                sc[i] = score(forms.get(i));
            }
        } catch (Exception e) {
            criticalError = true;
            return;
        }
        double max = Double.NEGATIVE_INFINITY;
        for (double s : sc) {
            max = Math.max(max, s);
        }
        double sum = 0;
        double[] w = new double[n];
        for (int i = 0; i < n; i++) {
            // Subtracting the maximum gives the best form weight 1 and keeps pow from overflowing.
            // Scores 7.5 and 6.5 give weights 1 and 0.1, shares 90.9% and 9.1%.
            w[i] = Math.pow(SCORE_BASE, sc[i] - max);
            sum += w[i];
        }
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        final double[] ws = w;
        // The sort is by decreasing weight. Object sorting is stable, so equal weights keep
        // enumeration order.
        Arrays.sort(order, (a, b) -> Double.compare(ws[b], ws[a]));
        List<Molecule> f = new ArrayList<>();
        List<Integer> u = new ArrayList<>();
        List<Double> d = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            int i = order[k];
            double p = 100.0 * w[i] / sum;
            // The top form is always kept. Shares stay relative to all forms: with 90.9% and 9.1%
            // and a 10% cut, the result is [90.9].
            if (k == 0 || (minPercent < 100.0 && p >= minPercent)) {
                f.add(forms.get(i));
                u.add(unfilteredIndex.get(i));
                d.add(p);
            }
        }
        forms.clear();
        forms.addAll(f);
        unfilteredIndex.clear();
        unfilteredIndex.addAll(u);
        distribution = new double[d.size()];
        for (int i = 0; i < distribution.length; i++) {
            distribution[i] = d.get(i);
        }
    }

    /** Picks the canonical (by score) or standard (by aromaticity) form, ties by canonical SMILES. */
    private Molecule pick(boolean byScore) {
        createDACouples();
        if (criticalError) {
            // On error, a copy of the unchanged input is returned.
            return input.cloneMolecule();
        }
        Molecule best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        String bestKey = null;
        try {
            for (Molecule m : forms) {
                IAtomContainer c = CdkConverter.toCdk(m, false);
                double s = byScore ? score(m) : aromaticAtomCount(c);
                String key = smiles(c);
                // The 1e-9 tolerance keeps rounding in the score sums from deciding. Ties go to
                // the smaller SMILES, so the result does not depend on enumeration order.
                if (best == null || s > bestScore + 1e-9
                        || Math.abs(s - bestScore) <= 1e-9 && key.compareTo(bestKey) < 0) {
                    best = m;
                    bestScore = s;
                    bestKey = key;
                }
            }
        } catch (Exception e) {
            criticalError = true;
            return input.cloneMolecule();
        }
        // The caller gets a copy, not the stored form.
        best = best.cloneMolecule();
        if (parentConserved) {
            // The caller's input object is emptied, filled with the chosen form and returned.
            input.clear();
            input.fuse(best);
            return input;
        }
        return best;
    }

    private static int bondType(Molecule m, int i1, int i2) {
        MolBond b = m.getAtom(i1).getBondTo(m.getAtom(i2));
        // 0 marks atoms with no bond between them.
        return b == null ? 0 : b.getType();
    }
}
