/*
 * Aligns one molecule onto a reference by their maximal common substructure, then fills the rest
 * of the shape by force-field relaxation and partial shape overlay. calculate builds flexible
 * alignment molecules, walks the MCS results, and turns each into an atom mapping with chiral
 * carbon mismatches removed and attached hydrogens and lone pairs added. Each mapping is
 * superimposed on the paired atoms, optimized with MappedFF and MMFF94, and checked for stereo
 * changes, residual RMSD and bond-length distortion. Surviving mappings get repeated partial shape
 * overlays on randomized dihedrals, and the best score wins; with no usable MCS a plain shape
 * alignment runs instead. The static helpers prepare input molecules beforehand, and a shared
 * cancel flag and MMFF94 instance tie the steps together.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.checkers.ValenceErrorChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.core.util.BondTable;
import beldetia.fixers.ValenceFixer;
import beldetia.license.LicenseException;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.InconsistentMCSException;
import beldetia.marvin.modelling.mm.MappedFF;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Aligns a molecule on a reference molecule based on their maximal common substructure (MCS).
 * <ul>
 *   <li>The molecules can be preprocessed: leaving out salts, lone pairs, re-aromatizing the structures.
 *   <li>Maximal common substructures are determined.
 *   <li>Mapped carbon atoms with mismatching chirality are removed from the mapping.
 *   <li>Molecules are optimized with MMFF94 with a gradient optimizer, keeping the MCS atoms on the reference.
 *   <li>A 'partial'  shape alignment is performed on non-common substructures.  The main difference from a regular shape alignment is that the MCS is not used for shape alignment, and this
 *   alignment is performed in nonMCS teritories only.
 *   <li>If no suitable MCS is found, a regular shape alignment is performed.
 *   </ul>
 */
public final class MMPAlignment {

    /**
     *  limit to number of MCS  solutions.
     */
    private final int maxCount = 10;

    /**
     * weight of common substructure atom pairs used during MCS alignment
     */
    private final double constraintWeight = 500;

    /**
     * RMS limit for superimposing MCS atoms. If it is exceeded, the mapping is skipped.
     */
    private final double rmsdLimit = 0.1;

    /**
     *  bond length mismatch limit  after MMFF94 optimization
     */
    private final double bondLengtLimit = 0.2;

    /**
     * bond length difference limit between two molecules used by sameBondLength
     */
    private final double bondLengthLimit = 5.9;

    /**
     * if turned on, mappings which change the stereo properties of the molecule to align are rejected
     */
    private final boolean checkStereo = true;

    /**
     * this value determines the stopping criteria for the final MappedFF optimization
     */
    private final double gradLimit = 1e-4;
    /**
     * Input molecules as given; calculate builds alignment molecules from them on each call, and
     * the fallback path builds them again with another factory.
     */
    private final Molecule reference;
    private final Molecule toAlign;
    private final MMPAlignmentProperties props;
    private static Logger logger = Logger.getLogger(MMPAlignment.class.getName());
    private final AtomicBoolean cancel = new AtomicBoolean(false);
    /**
     * Returned unchanged whenever cancellation is detected; the three -1 values mark that no
     * alignment score was computed.
     */
    private final MMPAlignmentResult asInput;
    /**
     * Shared force field; every optimizeWithMMFF call runs init on it again before optimizing, so
     * its state belongs to the most recent call.
     */
    private final MMFF94 mmff = new MMFF94();
    /**
     * Receives clones of intermediate aligned coordinates during calculate; exceptions it throws
     * are logged as warnings and do not stop the alignment.
     */
    private final AlignmentObserver ao;
    /**
     * Passed to the paired-atom aligner and to PartialShapeAlign; it stays null unless set from
     * inside the package.
     */
    Visualizer vis;

    /**
     * Package-level constructor that takes an observer; both public constructors pass a
     * NullObserver, so calculate can call the observer without null checks.
     */
    MMPAlignment(Molecule reference, Molecule toAlign, MMPAlignmentProperties props, AlignmentObserver ao) {
        this.reference = reference;
        this.toAlign = toAlign;
        this.props = props;
        this.asInput = new MMPAlignmentResult(reference, toAlign, -1,-1,-1);
        this.ao = ao;
    }

    /**
     * No-op observer used when the caller does not want intermediate coordinates.
     */
    private static class NullObserver implements AlignmentObserver {

        @Override
        public void updateCoordinates(Molecule mol) {
        }
    }

    /**
     * Sets the molecules to align and the alignment parameters.
     * @param reference reference structure
     * @param toAlign molecules to align on the reference structure
     * @param props alignmentProperties
     */
    public MMPAlignment(Molecule reference, Molecule toAlign, MMPAlignmentProperties props) {
        this(reference, toAlign, props, new NullObserver());
    }

    /**
     * Same as the three-argument constructor with default MMPAlignmentProperties.
     */
    public MMPAlignment(Molecule reference, Molecule toAlign) {
        this(reference, toAlign, new MMPAlignmentProperties(), new NullObserver());
    }

    /**
     * result of a shape alignment on the non MCS part
     */
    private static final class OverlayResult implements Comparable<OverlayResult> {

        /**
         * Partial shape overlay score for one conformer try; higher is better and decides the
         * ranking.
         */
        private final double similarity;
        /**
         * RMSD of the MCS superposition of the mapping this try came from, shared by all tries of
         * that mapping.
         */
        private final double rmsd;
        /**
         * Snapshots of all coordinates of the aligned and reference molecules at the moment of the
         * try, restored if this result wins.
         */
        private final double[][] coords;
        private final double[][] refCoords;
        private final int[] nonMCS;

        OverlayResult(double similarity, double rmsd, double[][] coords,
                double[][] refCoords, int[] nonMCS) {
            this.similarity = similarity;
            this.rmsd = rmsd;
            this.coords = coords;
            this.refCoords = refCoords;
            this.nonMCS = nonMCS;
        }

        /**
         * Orders by descending similarity so Collections.sort puts the best overlay first; since
         * that sort is stable, equal scores keep insertion order, so the earlier mapping or try
         * wins a tie.
         */
        @Override
        public int compareTo(OverlayResult o) {
            if (this.similarity > o.similarity) {
                return -1;
            }
            if (this.similarity < o.similarity) {
                return 1;
            }
            return 0;
        }
    }

    /**
     *  try to cancels the current calculation
     */
    public void cancel() {
        // Only ever moves the flag to true; isCancelled reads it between steps and inside the
        // MappedFF canceller, and once set every later calculate call returns the unaligned input.
        this.cancel.set(true);
    }
    /**
     * this factory is used in 'calculate' method for the fallback shape alignment, with different ring flexibility settings
     * @return factory
     */
    private AlignmentMoleculeFactory createFactoryRigidRings() {
        // Same as the flexible-ring factory except for the two ring flexibility settings, raised
        // to 7 and 7 from 4 and 5.
        AlignmentMoleculeFactory amf = createFactoryFlexRings();
        amf.setFlexibleRingRotatableBondCount(7);
        amf.setFlexibleRingSize(7);
        return amf;
    }
    /**
     * factory for the MCS search and MMFF94 molecule/dihedral optimization on nonMCS branches
     * @return factory
     */
    private AlignmentMoleculeFactory createFactoryFlexRings() {
        // Used for the MCS path: simple fast Gaussian volume nodes, no ring centre nodes, extended
        // atom type colouring, and ring limits of 4 rotatable bonds and size 5.
        AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
        amf.setFlexibleRingRotatableBondCount(4);
        amf.setFlexibleRingSize(5);
        amf.setNodeType(AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST);
        amf.setCreateRingCenters(false);
        amf.setColor(AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES);
        return amf;
    }

    /**
     * Hydrogens  or lone pairs can be used if they are attached to mapped heavy atoms and mapped on the same  corresponding atoms
     * @param mapping mapping array
     * @param ref reference molecule
     * @param align molecule aligned on the refernece
     * @param atNo atomic number used for the mapping (explicit hydrogen or lone pair)
     */
    static void addAtnoToMapping(int[] mapping, Molecule ref, Molecule align, int atNo, String debug) {
        // mapping is indexed by atoms of align and holds reference indexes or -1; it is extended
        // in place. The inverse array marks reference atoms already taken, so no reference
        // hydrogen is paired twice. Example: align C3 maps to ref C7, align H10 and H11 sit on C3,
        // ref H12 and H13 sit on C7; H10 gets 12, then H11 skips the used 12 and gets 13. Extra
        // align neighbours beyond what the reference offers stay -1.
        int[][] ctabRef = ref.getCtab();
        int[][] ctabAlign = align.getCtab();
        assert ctabAlign.length == mapping.length;
        int[] invMapping = new int[ref.getAtomCount()];
        Arrays.fill(invMapping, -1);
        for (int j = 0; j < mapping.length; j++) {
            if (mapping[j] != -1) {
                invMapping[mapping[j]] = j;
            }
        }
        // Visits only atoms mapped before this call plus neighbours found through them, so
        // hydrogens of unmapped heavy atoms stay unmapped.
        for (int alignIndex = 0; alignIndex < mapping.length; alignIndex++) {
            int refIndex = mapping[alignIndex];
            if (refIndex != -1) {
                int[] rn = ctabRef[refIndex];
                int[] an = ctabAlign[alignIndex];
                for (int ia = 0; ia < an.length; ia++) {
                    int alignNeighbor = an[ia];
                    int atnoAlignNeighbor = align.getAtom(alignNeighbor).getAtno();
                    if (atnoAlignNeighbor == atNo) {
                        for (int ir = 0; ir < rn.length; ir++) {
                            int refNeighbor = rn[ir];
                            int atnoRefNeighbor = ref.getAtom(refNeighbor).getAtno();
                            if (atnoRefNeighbor == atNo && invMapping[refNeighbor] == -1) {
                                mapping[alignNeighbor] = refNeighbor;
                                // Marking the pair at once stops a second align neighbour of the
                                // same atom from taking the same reference atom.
                                invMapping[rn[ir]] = alignNeighbor;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Chains three index arrays into one mapping indexed by align standardized atom and holding a
     * reference standardized index or -1: reference index -> rsu -> ruau -> aus. Example:
     * rsu[4]=2, ruau[2]=5, aus[5]=9 gives ret[9]=4. A -1 at either of the first two steps leaves
     * the entry unmapped.
     */
    static int[] generateIndex(int[] aus, int[] ruau, int[] rsu, int asLength) {
        int[] ret = new int[asLength];
        Arrays.fill(ret, -1);
        for (int rsIndex = 0; rsIndex < rsu.length; rsIndex++) {
            if (rsu[rsIndex] != -1) {
                if (ruau[rsu[rsIndex]] != -1) {
                    ret[aus[ruau[rsu[rsIndex]]]] = rsIndex;
                }
            }
        }
        return ret;
    }

    /**
     * Collects, in ascending order, the indexes whose mapping entry is -1; for example [3,-1,0,-1]
     * gives [1,3], and a fully mapped array gives an empty one.
     */
    private static int[] nonMCS(int[] mcsMapping) {
        List<Integer> nonMCS = new ArrayList<Integer>();
        for (int i = 0; i < mcsMapping.length; i++) {
            if (mcsMapping[i] == -1) {
                nonMCS.add(i);
            }
        }
        int[] ret = new int[nonMCS.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = nonMCS.get(i);
        }
        return ret;
    }

    /**
     * detects chirality difference between molecules.
     * @param m1 molecule1
     * @param m2 molecule2
     * @return true if the bond stereo and the chirality of carbon atoms are the same in both molecules
     */
    static boolean sameStereo(Molecule m1, Molecule m2) {
        // Compares bond i with bond i and atom i with atom i, so both molecules must list their
        // atoms and bonds in the same order; unequal atom or bond counts throw
        // IllegalArgumentException.
        if (m1.getAtomCount() != m2.getAtomCount() || m1.getBondCount() != m2.getBondCount()) {
            throw new IllegalArgumentException("The two input molecules are not equal.");
        }
        // Bond stereo comes first; the first differing bond returns false at once and is logged at
        // FINE.
        for (int i = 0; i < m1.getBondCount(); i++) {
            MolBond b1 = m1.getBond(i);
            MolBond b2 = m2.getBond(i);
            if (m1.getStereo2(b1) != (m2.getStereo2(b2))) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Stereo properties of a bond has been changed. Atoms: "
                            + m1.indexOf(b1.getAtom1()) + " " + m1.indexOf(b1.getAtom2()));
                }
                return false;
            }
        }
        for (int i = 0; i < m1.getAtomCount(); i++) {
            int atno1 = m1.getAtom(i).getAtno();
            int atno2 = m2.getAtom(i).getAtno();
            // The element check is active only when assertions are enabled; only carbon (atomic
            // number 6) chirality is compared below.
            assert atno1 == atno2;
            if (atno1 == 6) {
                int c1 = m1.getChirality(i);
                int c2 = m2.getChirality(i);
                if (c1 != c2) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Stereo properties of an atom has been changed. " + i);
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * ckhecks bond length mismatch between two molecules
     * @param m1 molecule 1
     * @param m2 molecule 2
     * @return false if the bond length difference of any bond exceeds the limit
     */
    boolean sameBondLength(Molecule m1, Molecule m2) {
        // Compares bond lengths index by index against bondLengthLimit and returns false at the
        // first bond whose difference exceeds it; unequal atom or bond counts throw
        // IllegalArgumentException.
        if (m1.getAtomCount() != m2.getAtomCount() || m1.getBondCount() != m2.getBondCount()) {
            throw new IllegalArgumentException("The two input molecules are not equal.");
        }
        for (int i = 0; i < m1.getBondCount(); i++) {
            MolBond b1 = m1.getBond(i);
            MolBond b2 = m2.getBond(i);
            System.err.println(Math.abs(b1.getLength() - b2.getLength()));
            if (Math.abs(b1.getLength() - b2.getLength()) > bondLengthLimit) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Bond length has substantially changed. "
                            + "Atoms: " + m1.indexOf(b1.getAtom1()) + " " + m1.indexOf(b1.getAtom2()));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * aligns the fragment on the MCS  on the reference and gives back RMS value
     * @return RMSD of the mapped atoms after alignment
     * @throws AlignmentException
     */
    private double rmsdAlign(AlignmentMolecule alignRmsd, AlignmentMolecule refRmsd, int[] mapping, double convLimit) throws AlignmentException {
        // mapping is indexed by alignRmsd atoms with reference indexes as values; each pair is
        // added with constraintWeight 500. Both molecules first take their coordinates from their
        // standardized molecules, so the superposition starts from whatever the caller wrote
        // there.
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Align of MCS has been started with mapping:\n" + Arrays.toString(mapping));
        }
        // Lets the molecule being aligned be translated and rotated as a whole onto the paired
        // reference atoms.
        alignRmsd.setEnableTranslateAndRotate(true);
        alignRmsd.copyCoordinatesFromStandardizedMolecule();
        refRmsd.copyCoordinatesFromStandardizedMolecule();
        AlignOnPairedAtoms aligner = new AlignOnPairedAtoms();
        aligner.setConformerCount(0);
        aligner.setConvergenceLimit(convLimit);
        aligner.setVis(vis);
        aligner.addMol(refRmsd);
        aligner.addMol(alignRmsd);
        for (int i = 0; i < mapping.length; i++) {
            if (mapping[i] != -1) {
                aligner.addAtomPair(mapping[i], i, this.constraintWeight);
            }
        }
        // Proximity constraints of a flexible molecule are off only during this pairing alignment;
        // afterwards they are turned on again and the status is reset for the next mapping.
        if (!alignRmsd.isRigidMol()) {
            FlexibleMolecule flexible = (FlexibleMolecule) alignRmsd;
            flexible.setEnableProximityConstraints(false);
        }
       
        aligner.align();
        if (!alignRmsd.isRigidMol()) {
            FlexibleMolecule flexible = (FlexibleMolecule) alignRmsd;
            flexible.setEnableProximityConstraints(true);
            flexible.getStatus().resetForNewMap();
        }
        // RMSD over the paired atoms after alignment; calculate compares it with rmsdLimit on the
        // second call.
        double r = aligner.calcRMSD();
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Rmsd of MCS after alignment: " + r);
        }
        return r;
    }

    /**
     * For every mapped index i of to, copies the coordinates of from atom mapping[i], placing
     * mapped atoms exactly on their reference positions; unmapped atoms keep theirs.
     */
    private static void copySelectedCoordinates(Molecule from, Molecule to, int[] mapping) {
        for (int i = 0; i < mapping.length; i++) {
            if (mapping[i] != -1) {
                MolAtom source = from.getAtom(mapping[i]);
                to.getAtom(i).setXYZ(source.getX(), source.getY(), source.getZ());
            }
        }
    }

    /**
     * Roates randomly all rotatble angles, which does not change the conformation of those atoms in mapping array
     * @return true if any dihedral has been rotated
     */
    private static boolean randomizeEnabledDihedrals(AlignmentMolecule am, int[] mapping) {
        // Rigid molecules return false right away, so the caller's conformer loop stops after one
        // try. A fresh Random with seed 50 is made on each call, so the angle sequence repeats,
        // but it rotates from the current conformation each time.
        if (am.isRigid()) {
            return false;
        }
        boolean ret = false;
        Random rand = new Random(50);
        FlexibleMolecule f = (FlexibleMolecule) am;
        BitSet selectedAtoms = new BitSet();
        for (int i = 0; i < mapping.length; i++) {
            if (mapping[i] != -1) {
                selectedAtoms.set(i);
            }
        }
        // Mapped atoms are marked so rotations move only the far side, and dihedrals that would
        // still move mapped atoms are disabled; the MCS geometry therefore stays fixed.
        f.setOneSideRotation(selectedAtoms);
        f.disableIfCanTweakTheseAtoms(selectedAtoms);
        for (Dihedral d : f.getDihedrals()) {
            if (d.isEnabled() && !d.isDisableForRandomize()) {
                // nextDouble lies in [0,1), so the angle lies in [-pi, pi); for example 0.75 gives
                // (0.25)*2*pi = pi/2.
                double rd = (rand.nextDouble() - 0.5) * 2 * Math.PI;
                d.rotateBy(rd);
                ret = true;
            }
        }
        // All dihedrals are re-enabled with two-sided rotation, so later shape alignments may move
        // the whole molecule again.
        f.enableAllDihedrals();
        f.setBothSideRotAllDihedrals();
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "New random conformation on nonMCS has been generated.");
        }
        return ret;
    }

    /**
     * Makes hydrogens explicit only on atoms whose parity value is 1 or 2; mappedFFoptimize relies
     * on those hydrogens being appended after the existing atoms.
     */
    private static void addHtoAtomWithParity(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getParity(i) == 2 || mol.getParity(i) == 1) {
                Hydrogenize.convertImplicitHToExplicit(mol, new MolAtom[]{mol.getAtom(i)});
            }
        }
    }

    /**
     * original is the reference whose coordinates the mapped atoms follow, toOpt is moved in
     * place, and toOptOrig is its unmodified copy for stereo comparison. Hydrogens are added to
     * both, the force field runs, coordinates are copied back, and the added hydrogens are removed
     * again. A non-converged, non-cancelled optimization throws IllegalStateException.
     */
    void mappedFFoptimize(Molecule original, Molecule toOpt, Molecule toOptOrig, int[] mapping, boolean optimizeNonMapped, double gradLimit) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "mappedFF optimization is launching.");
        }
        // The clone gets the same hydrogens as toOpt, so their atom and bond counts match for
        // sameStereo while the caller's copy stays unchanged.
        final Molecule toOptOrigClone = toOptOrig.clone();
        addHtoAtomWithParity(toOptOrigClone);
        // Atom count before hydrogen addition; every atom above it is removed again at the end.
        int atomCountStop = toOpt.getAtomCount();
        addHtoAtomWithParity(toOpt);
        int atomCountStart = toOpt.getAtomCount();
        int[] newMap = new int[atomCountStart];
        Arrays.fill(newMap, -1);
        // Mapping entries for the new hydrogens stay -1, so they are free to move.
        System.arraycopy(mapping, 0, newMap, 0, mapping.length);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Number of explicit Hydrogens added to chiral atoms: " + (newMap.length - mapping.length));
        }

        final MappedFF rff = new MappedFF(original, toOpt, newMap, optimizeNonMapped, true, null);
        // The canceller keeps its counters across calls for this one optimization; once cancelled
        // it keeps answering true.
        rff.setCanceller(new SimpleCanceller() {

            int stepCount = 0;
            final int BAD_CHIRAL_COUNT_LIMIT = 4;
            int badChiralCount = 0;
            boolean cancelled = false;

            @Override
            public boolean isCancelled() {
                if (cancelled) {
                    return true;
                }
                if (MMPAlignment.this.isCancelled()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "cancelled in MappedFF optimization ");
                    }
                    cancelled = true;
                    return cancelled;
                }
                stepCount++;
                // Stereo is checked on every 10th call only. A matching check resets the counter,
                // so cancellation needs 4 failed checks in a row; for example failures at steps
                // 10, 20, 30 and 40 cancel at step 40.
                if (stepCount % 10 == 0) {
                    if (checkStereo) {
                        if (!sameStereo(toOptOrigClone, rff.getMoleculeWithLastUsedCoordinates())) {
                            badChiralCount++;
                        } else {
                            badChiralCount = 0;
                        }
                        if (badChiralCount == BAD_CHIRAL_COUNT_LIMIT) {
                            cancelled = true;
                        }
                        if (cancelled) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "cancelled in MappedFF optimization: Chirality changed ");
                            }
                            return true;
                        }
                    }
                }
                return cancelled;
            }
        });
        GradientOptimization optimizer = new GradientOptimization(rff);
        optimizer.setGradientRMSLimit(gradLimit);
        
            try {
                optimizer.run();
            } catch (GradientOptimization.GradientOptimizationException ge) {
                throw new IllegalStateException(ge);
            }
        
        // A cancelled run still copies its last coordinates, so a chirality stop leaves the
        // changed geometry for the caller's own sameStereo check to reject.
        if (optimizer.isOptimizationConverged() || rff.isCancelled()) {
            double[][] crds = MolGeom.getCoordniates(rff.getMoleculeWithLastUsedCoordinates());
            MolGeom.putCoordinates(toOpt, crds);
        } else {
            throw new IllegalStateException("Optimization was not converged");
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "mappedFF optimization is finished.");
        }
        // Removal runs from the end so lower indexes stay valid; finding a non-hydrogen there
        // means the hydrogens were not appended, and an exception is thrown.
        for (int i = atomCountStart - 1; i >= atomCountStop; i--) {
            if (toOpt.getAtom(i).getAtno() != 1) {
                throw new IllegalStateException("Explicit Hs are not added to the end of the structure");
            }
            toOpt.removeAtom(i);
        }
        if (toOpt.getAtomCount() != atomCountStop) {
            throw new IllegalStateException("failure during H removal");
        }
    }

    /**
     * Optimizes the given atoms of the molecule (and the added explicit hydrogens) with MMFF94
     * @param toOpt molecule to optimize
     * @param map indexes of the atoms to optimize
     * @param mmff force field
     */
    static void optimizeWithMMFF(Molecule toOpt, int[] map, MMFF94 mmff) {
        // map holds indexes of atoms that may move, valid before hydrogens are added. All implicit
        // hydrogens are made explicit and appended to the movable list. Example: 20 atoms with map
        // {3,4} and 5 added hydrogens give {3,4,20,21,22,23,24}. After optimizing to a gradient
        // limit of 1e-6, coordinates are copied back and the added hydrogens removed.
        int atomCountStop = toOpt.getAtomCount();
        Hydrogenize.convertImplicitHToExplicit(toOpt);
        int atomCountStart = toOpt.getAtomCount();
        List<Integer> newMapArray = new ArrayList<Integer>();
        for (int i = 0; i < map.length; i++) {
            newMapArray.add(map[i]);
        }
        for (int i = atomCountStop; i < atomCountStart; i++) {
            newMapArray.add(i);
        }
        int[] newMap = new int[newMapArray.size()];
        for (int i = 0; i < newMap.length; i++) {
            newMap[i] = newMapArray.get(i);
        }
        mmff.init(toOpt, newMap);
        try {
            mmff.optimize(0.000001);
        } catch (GradientOptimization.GradientOptimizationException gr) {
            throw new IllegalStateException(gr);
        }

        // The force field works on its own molecule, so the final coordinates must be copied back
        // into toOpt before the hydrogens are removed.
        Molecule m = mmff.getMoleculeWithLastUsedCoordinates();
        MolGeom.putCoordinates(toOpt, MolGeom.getCoordniates(m));
        for (int i = atomCountStart - 1; i >= atomCountStop; i--) {
            if (toOpt.getAtom(i).getAtno() != 1) {
                throw new IllegalStateException("Explicit Hs are not added to the end of the structure");
            }
            toOpt.removeAtom(i);
        }
        if (toOpt.getAtomCount() != atomCountStop) {
            throw new IllegalStateException("failure during H removal");
        }
    }

    /**
     * Optimizes the ligand together with the waters of the pocket with MMFF94 in the presence of the protein.
     * @param ligand aligned ligand
     * @param pocket binding site containing protein and waters; if null nothing happens
     * @param nonMCS indexes of atoms, which belong to the nonMCS; if present, the nonMCS part is optimized,
     * otherwise the whole ligand is optimized
     * @param allLigand if true, the whole ligand is optimized too
     */
    private void inPocketOptimization(AlignmentMolecule ligand, Pocket pocket, Optional<int[]> nonMCS, boolean allLigand) {
        // The fused molecule holds ligand atoms first, then waters from ligandAtoms to
        // atomCountLigWat, then the protein, which is never in the moving list. Hydrogens added by
        // optimizeWithMMFF are appended after the protein and always move. Both optimizations may
        // run one after the other when nonMCS is present and allLigand is true.
        if (pocket != null) {
            Molecule ligandAndProtein = ligand.getAlignedMolecule().clone();
            int ligandAtoms = ligand.getAlignedMolecule().getAtomCount();
            Molecule waters = pocket.getWatersOrig();
            ligandAndProtein.fuse(waters);
            int atomCountLigWat = ligandAndProtein.getAtomCount();

            ligandAndProtein.fuse(pocket.getProtein());
            if (nonMCS.isPresent()) {
                int[] nonmcs = nonMCS.get();
                int[] movingAtomIndeces = new int[nonmcs.length + waters.getAtomCount()];
                System.arraycopy(nonmcs, 0, movingAtomIndeces, 0, nonmcs.length);
                // start + i walks the water block: with 30 ligand atoms, 5 nonMCS atoms and 3
                // waters, i runs 5..7 and gives 30, 31, 32.
                int start = ligandAtoms - nonmcs.length;
                for (int i = nonmcs.length; i < movingAtomIndeces.length; i++) {
                    movingAtomIndeces[i] = start + i;
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Launch in pocket optimization on nonMCS part");
                }
                optimizeWithMMFF(ligandAndProtein, movingAtomIndeces, mmff);
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("In-pocket optimization has been finished.");
                }
            }
            if (allLigand || !nonMCS.isPresent()) {
                // Moves every ligand atom and every water, used when no nonMCS is known or
                // allLigand is requested.
                int[] movingAtomIndeces = new int[ligandAtoms + waters.getAtomCount()];
                for (int i = 0; i < movingAtomIndeces.length; i++) {
                    movingAtomIndeces[i] = i;
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Launch in pocket optimization on whole ligand");
                }
                optimizeWithMMFF(ligandAndProtein, movingAtomIndeces, mmff);
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("In-pocket optimization has been finished.");
                }
            }
            // Splits the fused coordinates back: the ligand block goes into the alignment
            // molecule, and the water block is written into the water molecule from the pocket,
            // which is then set as the waters to show.
            double[][] crdsLig = getCoordinates(ligandAndProtein, 0, ligandAtoms);
            MolGeom.arrayCopy(crdsLig, ligand.getAllCrd());
            ligand.copyCoordinatesFromStandardizedMolecule();
            double[][] crdsWat = getCoordinates(ligandAndProtein, ligandAtoms, atomCountLigWat);
            MolGeom.putCoordinates(waters, crdsWat);
            pocket.setWatersToShow(waters);
        }
    }

    /**
     * returns the coordinates from a molecule
     * @param m molecule
     * @param from inlcusive from atom index
     * @param to exclusive atom index
     * @return coordinate matrix
     */
    private static double[][] getCoordinates(Molecule m, int from, int to) {
        // Returns one {x,y,z} row per atom in [from, to); from == to gives an empty matrix, and
        // bounds outside [0, atomCount] fail the Preconditions checks with
        // IllegalArgumentException.
        int at = m.getAtomCount();
        Preconditions.checkArgument(from <= to, "from atomindex must be <= to atomindex");
        Preconditions.checkArgument(from >= 0, "from atomindex must be >= 0");
        Preconditions.checkArgument(to <= at, "to atomindex must be <= atomCount");
        List<double[]> coords = new ArrayList<double[]>();
        for (int i = from; i < to; i++) {
            double[] crd = new double[3];
            MolAtom atom = m.getAtom(i);
            crd[0] = atom.getX();
            crd[1] = atom.getY();
            crd[2] = atom.getZ();
            coords.add(crd);
        }
        return coords.toArray(new double[coords.size()][3]);
    }

    /**
     * detects mapped carbon atoms, which have different chirality
     * @return indexes of the mismatching atoms in m1
     */
    private int[] chiralMismatchInMCS(Molecule m1, Molecule m2, int[] mapping) {
        // mapping is indexed by m1 atoms with m2 indexes as values; only mapped carbons count, and
        // a pair counts only when both chirality values are nonzero and differ. The result lists
        // m1 indexes in ascending order.
        List<Integer> mismatches = new ArrayList<Integer>();
        for (int i = 0; i < mapping.length; i++) {
            if (mapping[i] != -1) {
                int atno1 = m1.getAtom(i).getAtno();
                int atno2 = m2.getAtom(mapping[i]).getAtno();
                assert atno1 == atno2;
                if (atno1 == 6) {
                    int c1 = m1.getChirality(i);
                    int c2 = m2.getChirality(mapping[i]);
                    if (c1 != c2 && c1 != 0 && c2 != 0) {
                        mismatches.add(i);
                    }
                }
            }
        }
        int[] ret = new int[mismatches.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = mismatches.get(i);
        }
        return ret;
    }

    /**
     * Aligns the molecule on the reference.
     * @return alignment result
     */
    public MMPAlignmentResult calculate() {
        // No pocket and no whole-ligand optimization.
        return this.calculate(null, false);
    }

    /**
     * Returns asInput on cancellation at any checkpoint, and wraps AlignmentException into
     * IllegalStateException.
     */
    MMPAlignmentResult calculate(Pocket pocket,boolean allLigand) {
        if (isCancelled()) {
            return asInput;
        }
        try {
            // Both molecules are built with flexible-ring settings; the flexibility mode supplies
            // a separate setting for each.
            final AlignmentMoleculeFactory amfRmsd = createFactoryFlexRings();
            AlignmentMolecule refMol = amfRmsd.create(reference, props.getFlexibilityMode().getDf1());
            refMol.setMolID(0);
            AlignmentMolecule alignMol = amfRmsd.create(toAlign, props.getFlexibilityMode().getDf2());
            alignMol.setMolID(1);
            StandardizedMolecule rst = refMol.getStandardizedMol();
            StandardizedMolecule ast = alignMol.getStandardizedMol();
            // Hydrogen-free shapes feed the MCS search; alignForOptOrig is the untouched snapshot
            // every stereo check compares against.
            Molecule referenceNoH = rst.getCurrentShapeData().getUsedForCalc();
            Molecule toAlignNoH = ast.getCurrentShapeData().getUsedForCalc();
            Molecule alignForOptOrig = ast.getCurrentShapeData().toMolecule();

            List<OverlayResult> overlayResults = new ArrayList<OverlayResult>();
            // Asks for at most maxCount (10) MCS solutions.
            MCSCalculator calc = new MCS(referenceNoH, toAlignNoH, this.maxCount);
            Iterable<MCSResult> it = calc.create();
            // Only decides when the observer is told about a better overlay; the final pick comes
            // from sorting overlayResults.
            double bestFoundIntersection = Double.MIN_VALUE;
            boolean firstMap = true;
            for (MCSResult result : it) {
                if (isCancelled()) {
                    return asInput;
                }
                // The first result below the similarity limit or with fewer than 3 atoms ends the
                // whole loop rather than being skipped.
                if (result.getSimilarity() < props.getMcsSimilarityLimit()
                        || result.getAtomCount() < 3) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "mcs too small: MCS similarity:"
                                + result.getSimilarity() + " MCS size: " + result.getAtomCount());
                    }
                    break;
                }
                // we need to modify the structures so we need the originals
                refMol.getStandardizedMol().resetCoordinatesBackToOriginal();
                alignMol.getStandardizedMol().resetCoordinatesBackToOriginal();

                Molecule referenceForOpt = rst.getCurrentMolecule();
                Molecule alignForOpt = ast.getCurrentMolecule();

                // Mapping indexed by align standardized atom, holding reference standardized
                // indexes or -1.
                int[] mapping = generateIndex(ast.getCurrentShapeData().getUsedStandardizedIndex(),
                        result.getAtomMapping(),
                        rst.getCurrentShapeData().getStandardizedUsedIndex(),
                        alignForOpt.getAtomCount());

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "==============New Mapping============= :" + Arrays.toString(mapping));
                }
                if (checkStereo) {
                    // Mapped carbons with opposite nonzero chirality go to NeighborDemapper, and
                    // its result replaces the mapping.
                    int[] atoms = chiralMismatchInMCS(alignForOpt, referenceForOpt, mapping);
                    NeighborDemapper demapper = new NeighborDemapper(alignForOpt.getCtab(), mapping, atoms);
                    mapping = demapper.demap();
                }
                // extendedMapping adds hydrogens (atomic number 1) and lone pairs (130) on mapped
                // atoms, so nonMCS excludes them; the heavy-atom mapping drives superposition and
                // shape overlay, the extended one drives force fields and coordinate snapping.
                int[] extendedMapping = mapping.clone();
                addAtnoToMapping(extendedMapping, referenceForOpt, alignForOpt, 1, "AH");
                addAtnoToMapping(extendedMapping, referenceForOpt, alignForOpt, 130, "ALP");
                int[] nonMCS = nonMCS(extendedMapping);
                
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "NonMCS part: " + Arrays.toString(nonMCS));
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Mapping with H and LP:" + Arrays.toString(extendedMapping));
                }
                // Coarse superposition with convergence limit 0.1; its RMSD is ignored, and the
                // moved coordinates are written into the standardized molecules as the starting
                // geometry for optimization.
                rmsdAlign(alignMol, refMol, mapping, 0.1);
                MolGeom.putCoordinates(referenceForOpt, refMol.getMolCrd());
                MolGeom.putCoordinates(alignForOpt, alignMol.getMolCrd());
                Molecule intermediate = alignMol.getAlignedMolecule();
                // The observer sees the first mapping's superposition once, before any
                // optimization.
                if (firstMap) {
                    try {
                        ao.updateCoordinates(intermediate.clone());
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Observer thrown exception", e);
                    }
                    firstMap = false;
                }
                try{
                    // A first MappedFF pass with free unmapped atoms and gradient limit 0.001; a
                    // stereo change hands the result to MCS.remove and moves on to the next
                    // result, otherwise a second pass runs at gradLimit 1e-4.
                    mappedFFoptimize(referenceForOpt, alignForOpt, alignForOptOrig, extendedMapping, true, 0.001);
                    if (checkStereo) {
                        if (!sameStereo(alignForOpt, alignForOptOrig)) {
                            ((MCS) calc).remove(result);
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "Remove from previously found gr inv mappings.");
                            }
                            continue;
                        }
                    }
                    
                    mappedFFoptimize(referenceForOpt, alignForOpt, alignForOptOrig, extendedMapping, false, gradLimit);
                }catch(InconsistentMCSException e){
                    if (logger.isLoggable(Level.INFO)){
                        logger.log(Level.INFO, e.getMessage());
                    }
                    continue;
                }

                if (isCancelled()) {
                    return asInput;
                }

                // Hydrogens added during optimization must all be gone, leaving the atom count
                // equal to the mapping length.
                if (alignForOpt.getAtomCount() != extendedMapping.length) {
                    throw new IllegalStateException("Molecule atomcount: " + alignForOpt.getAtomCount()
                            + "and mapping array length: " + extendedMapping.length + " not equals.");
                }

                // MMFF94 relaxes only the non-common atoms; a complete mapping skips it.
                if (nonMCS.length > 0) {
                    optimizeWithMMFF(alignForOpt, nonMCS, mmff);
                    if (isCancelled()) {
                        return asInput;
                    }
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Optimization has been finished.");
                }

                // Repeated because the MMFF94 step can also invert a centre.
                if (checkStereo) {
                    if (!sameStereo(alignForOpt, alignForOptOrig)) {
                        ((MCS) calc).remove(result);
                        continue;
                    }
                }
                // Snapshot before the second superposition, used to detect bonds distorted by it.
                Molecule alignForOptBeforeRMSD = alignForOpt.clone();
                alignMol.copyCoordinatesFromStandardizedMolecule();
                refMol.copyCoordinatesFromStandardizedMolecule();

                // Fine superposition with convergence limit 0.01; for example an RMSD of 0.15
                // exceeds rmsdLimit 0.1, and the mapping is skipped without being removed.
                double rmsdRes = rmsdAlign(alignMol, refMol, mapping, 0.01);

                if (isCancelled()) {
                    return asInput;
                }
                if (rmsdRes > this.rmsdLimit) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "MCS rmsd exceeded the limit: " + this.rmsdLimit);
                    }
                    continue;
                }
                MolGeom.putCoordinates(referenceForOpt, refMol.getMolCrd());
                MolGeom.putCoordinates(alignForOpt, alignMol.getMolCrd());
                // Any bond whose length changed by more than 0.2 rejects the mapping and hands it
                // to MCS.remove; for example 1.54 against 1.80 differs by 0.26.
                if (bondLengthMismatchFound(alignForOptBeforeRMSD, alignForOpt)) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Bond lengths are in invalid range. ");
                    }
                    ((MCS) calc).remove(result);
                    continue;
                }
                // Mapped atoms are snapped exactly onto reference positions, then the non-common
                // part is relaxed around them again.
                copySelectedCoordinates(referenceForOpt, alignForOpt, extendedMapping);
                if (nonMCS.length > 0) {
                    optimizeWithMMFF(alignForOpt, nonMCS, mmff);
                }
                alignMol.copyCoordinatesFromStandardizedMolecule();
                refMol.copyCoordinatesFromStandardizedMolecule();
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Starting shape alignment on nonMCS  ");
                }

                // Up to confTryCountLimit overlays per mapping; every try is stored with this
                // mapping's RMSD, and the loop ends early once no dihedral can be randomized.
                int randomCountLimit=props.getConfTryCountLimit();
                
                for (int randomCount = 0; randomCount < randomCountLimit; randomCount++) {
                    if (isCancelled()) {
                        return asInput;
                    }
                    // Shape overlay that moves only the non-common part, with the heavy-atom
                    // mapping marking what stays fixed.
                    double v = PartialShapeAlign.align(refMol, alignMol, mapping, vis);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Overlay score: " + v);
                    }
                    overlayResults.add(new OverlayResult(v, rmsdRes, MolGeom.arrayCopy(alignMol.getAllCrd()),
                            MolGeom.arrayCopy(refMol.getAllCrd()), nonMCS.clone()));
                    if (v > bestFoundIntersection) {
                        intermediate = alignMol.getAlignedMolecule();
                        try {
                            ao.updateCoordinates(intermediate.clone());
                        } catch (Exception e) {
                            logger.log(Level.WARNING, "Observer thrown exception", e);
                        }
                        bestFoundIntersection = v;
                    }
                    if (!randomizeEnabledDihedrals(alignMol, mapping)) {
                        break;
                    }
                }
            }

            // mcsRmsd stays -1 and nonMCS stays absent on the fallback path, so the pocket step
            // then optimizes the whole ligand.
            double mcsRmsd = -1;
            Optional<int[]> nonMCS = Optional.<int[]>absent();
            if (!overlayResults.isEmpty()) {
                Collections.sort(overlayResults);
                OverlayResult o = overlayResults.get(0);
                // Restores the winning snapshot into both alignment molecules, overwriting the
                // coordinates of the last try.
                MolGeom.arrayCopy(o.coords, alignMol.getAllCrd());
                MolGeom.arrayCopy(o.refCoords, refMol.getAllCrd());
                mcsRmsd = o.rmsd;
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Selected best overlay score: " + o.similarity);
                }
                nonMCS = Optional.of(o.nonMCS);
            } else {
                // Fallback: new alignment molecules from the rigid-ring factory replace the MCS
                // ones.
                final AlignmentMoleculeFactory rfac = createFactoryRigidRings();
                refMol = rfac.create(reference, props.getFlexibilityMode().getDf1());
                refMol.setMolID(0);
                alignMol = rfac.create(toAlign, props.getFlexibilityMode().getDf2());
                alignMol.setMolID(1);
            }
            // Built on both paths, but align runs only in the fallback; on the MCS path the scores
            // are read from the molecules as restored above.
            final Alignment alignment = new Alignment();
            alignment.setMode(props.getAccuracyMode());
            alignment.setConformerCount(-1);
            alignment.addMol(refMol);
            alignment.addMol(alignMol);
            //If the MCS is very small or none we fall back to regular shape alignment
            if (overlayResults.isEmpty()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "The MCS is not big enough. Fall back to shape based alignment. ");
                }
                alignment.align();
            }
            inPocketOptimization(alignMol, pocket, nonMCS,allLigand);

            // The absolute value of the Tanimoto score is reported.
            double tanimoto3D = Math.abs(alignment.tanimoto());

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Final MCS RMSD score: " + mcsRmsd);
                logger.log(Level.FINE, "Final 3D Tanimoto score: " + tanimoto3D);
            }
            return new MMPAlignmentResult(refMol.getAlignedMolecule(), alignMol.getAlignedMolecule(),
             alignment.getVolumeScore(), tanimoto3D, mcsRmsd);
        } catch (AlignmentException ae) {
            throw new IllegalStateException(ae);
        }
    }

    /**
     * @return true if cancel is called or the current thread is interrupted
     */
    private synchronized boolean isCancelled() {
        // An interrupted thread sets the flag to true; compareAndSet never turns a true flag back
        // to false, and isInterrupted leaves the interrupt status as it was.
        this.cancel.compareAndSet(false, Thread.currentThread().isInterrupted());
        return this.cancel.get();
    }

    /**
     * gives back true if the two molecules' same bond length have substantially differ
     * @param alignForOptBeforeRMDS
     * @param alignForOpt
     * @return true if diff&gt; limit for any bond
     */
    private boolean bondLengthMismatchFound(Molecule alignForOptBeforeRMDS, Molecule alignForOpt) {
        // Compares bond i with bond i, so both molecules need the same bond order; returns true at
        // the first difference above bondLengtLimit (0.2).
        for (int i = 0; i < alignForOpt.getBondCount(); i++) {
            double diff = Math.abs(alignForOpt.getBond(i).getLength() - alignForOptBeforeRMDS.getBond(i).getLength());
            if (diff > bondLengtLimit) {
                return true;
            }
        }
        return false;
    }

    /**
     * clean 3d utility function
     * @param m molecule
     * @return the cleaned molecule
     */
    public static Molecule clean3d(Molecule m) {
        // Default conformer count of 50.
        return clean3d(m, 50);
    }

    /**
     * @param m molecule
     * @param conformerCount used by Marvin's cleaner
     * @return the cleaned molecule
     */
    public static Molecule clean3d(Molecule m, int conformerCount) {
        // Cleans m in place to 3D with the conformer count embedded in the option string, and
        // returns the same instance.
        Cleaner.clean(m, 3, "[ca]{1}{" + conformerCount + "}");
        return m;
    }

    /**
     * Removes atom aliases
     * @param m molecule
     */
    public static void removeAtomAliases(Molecule m) {
        // Clears the alias string of every atom in place.
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom atom = m.getAtom(i);
            atom.setAliasstr(null);
        }
    }

    /**
     * Removes lone pair atom from (lp) the molecule.
     * @param m molecule
     */
    public static void removeLonePairs(Molecule m) {
        // Runs backwards so removing an atom does not shift indexes still to be visited; lone pair
        // atoms carry atomic number 130.
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = m.getAtom(i);
            if (atom.getAtno() == 130) {
                m.removeAtom(i);
            }
        }
    }

    /**
     * Returns the largest connected component of the molecule
     * @param m molecule
     * @return largest fragment
     */
    public static Molecule keepLargestFragment(Molecule m) {
        // An empty molecule returns a clone; otherwise a fragment from breakMol is returned, never
        // the input itself. The strict > keeps the first fragment on a size tie.
        if (m.getAtomCount() == 0) {
            return m.clone();
        }
        Molecule[] parts = MolGeom.breakMol(m);
        int maxSize = -1;
        Molecule largest = null;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].getAtomCount() > maxSize) {
                largest = parts[i];
                maxSize = parts[i].getAtomCount();
            }
        }
        assert largest != null;
        return largest;
    }

    /**
     * Performs valence checking and fixing (without license fixing is not performed)
     * @param mol molecule
     */
    public static void fixValence(Molecule mol) {
        // The fixer runs only on a non-null checker result; a LicenseException is logged at INFO
        // and the molecule is left as the checker left it.
        try {
            ValenceErrorChecker valenceErrorChecker = new ValenceErrorChecker();
            StructureCheckerResult scr = valenceErrorChecker.check(mol);
            if (scr != null) {
                ValenceFixer valenceFixer = new ValenceFixer();
                valenceFixer.fix(scr);
            }
        } catch (LicenseException le) {
            logger.info("No license was found: " + le.getProduct() + ": \n" + le.getMessage());
        }
    }

    /**
     *  Input processor.
     * <ul>
     * <li>Keeps the largest fragment of the molecule</li>
     * <li>Generates 3D coordinates if needed</li>
     * <li>If beautify is set: removes atom aliases and lone pair atoms, detects aromatic rings and fixes valences</li>
     * <li>Copies original properties</li>
     * </ul>
     * @param m molecule
     * @param beautify whether the structure is cleaned up
     * @return the processed molecule
     */
    public static Molecule preprocess(Molecule m, boolean beautify) {
        // Both the fragment choice and 3D cleaning work on the returned molecule; if cleaning
        // still leaves it below 3D, IllegalArgumentException is thrown.
        Molecule ret = keepLargestFragment(m);
        if (ret.getDim() != 3) {
            Cleaner.clean(ret, 3, "");
        }
        if (ret.getDim() != 3) {
            throw new IllegalArgumentException("Cannot generate 3D coordinates for this structure");
        }
        if (beautify) {
            removeAtomAliases(ret);
            removeLonePairs(ret);
            // Carboxylate bonds are rewritten before aromatization, with valenceCheck called after
            // each step that changes bonds and after the valence fix.
            fixCarboxilateAromaticInput(ret);
            ret.valenceCheck();
            ret.aromatize(1);
            ret.aromatize(false);
            ret.valenceCheck();
            fixValence(ret);
            ret.valenceCheck();
            // Explicit hydrogens become implicit, leaving heavy atoms and lone-pair-free
            // structures for alignment.
            Hydrogenize.convertExplicitHToImplicit(ret);
        }
        // Properties are cleared first, so the result holds exactly the input's properties, each
        // converted to a string.
        ret.clearProperties();
        copyProperties(m, ret);
        return ret;
    }

    /**
     * Looks for carbons with exactly three neighbours, two of which are oxygens with a single
     * neighbour joined by aromatic non-ring bonds; those two bonds are given types 1 and 2,
     * leaving the third bond untouched.
     */
    private static void fixCarboxilateAromaticInput(Molecule resultMolecule) {
        int[][] ctab = resultMolecule.getCtab();
        RingDetector ringDetector = new RingDetectorImpl(resultMolecule);
        BondTable btab = resultMolecule.getBondTable();
        for (int i = 0; i < ctab.length; i++) {
            if (ctab[i].length == 3 && resultMolecule.getAtom(i).getAtno() == 6) {
                int carboxy1 = -1;
                int carboxy2 = -1;
                for (int j = 0; j < ctab[i].length; j++) {
                    int bi = btab.getBondIndex(i, ctab[i][j]);
                    MolBond b = resultMolecule.getBond(bi);
                    int nc = ctab[ctab[i][j]].length;
                    if (nc == 1 && b.getType() == MolBond.AROMATIC && resultMolecule.getAtom(ctab[i][j]).getAtno() == 8 && !ringDetector.isRingBond(bi)) {
                        if (carboxy1 == -1) {
                            carboxy1 = ctab[i][j];
                        } else {
                            carboxy2 = ctab[i][j];
                        }
                    }
                    // Tested inside the neighbour loop, so the bond types are set as soon as the
                    // second such oxygen is found.
                    if (carboxy1 != -1 && carboxy2 != -1) {
                        resultMolecule.getBond(btab.getBondIndex(i, carboxy1)).setType(1);
                        resultMolecule.getBond(btab.getBondIndex(i, carboxy2)).setType(2);
                    }
                }
            }
        }
    }

    /**
     * Copies every property key of from onto to as a string produced by MPropHandler, overwriting
     * any value under the same key.
     */
    private static void copyProperties(Molecule from, Molecule to) {
        String[] keys = from.properties().getKeys();
        for (String key : keys) {
            String property = MPropHandler.convertToString(from.properties(), key);

            to.setProperty(key, property);
        }
    }

}
