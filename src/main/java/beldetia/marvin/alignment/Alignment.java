package beldetia.marvin.alignment;

import beldetia.marvin.alignment.VolumeOverlap.MODE;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Random;

/**
 * This class provides 3D molecular alignments based on mutual shape overlap. Any number of molecules can be aligned using this class (by the
 * use of joint optimum search).
 * <p>
 * An {@link AlignmentProperties} in possible constructor can be used to select between available shape similarity modelling volume functions.
 * <p>
 * By default an {@link AlignmentProperties#GAUSS_FAST_EXTENDED_ATOMTYPE} property is used.
 * <p>
 * Note: Changing more than one molecular alignment orientation properties (e.g.
 * adding a molecule then modifying an already added and already aligned
 * molecule) can lead to undefined behaviour.
 */
public class Alignment extends AlignmentBase {

    /**
     * Default number of steps in the algorithm. - Main purpose is to be able to calculate progress for progress monitor. Note: This is just internal algorithm steps.
     */
    static final int STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR = 1500;

    /**
     * Weight of a user constraint between atom pairs.
     */
    static final double USER_WEIGHT = 50.0;

    /**
     * Name of the property needed to set if alignment wants to be executed in debug mode.
     */
    static final String ALIGNMENT_RUNS_IN_DEBUG_MODE = "align.debug";

    /**
     * It helps the debugging.
     */
    static boolean debugPrint = false;

    /**
     * Reference to the best alignment status. It contains all of the required molecular alignments.
     */
    private Status best = null;

    /**
     * Number of conformations tried for the orientations; -1 means that a default count is calculated.
     */
    private int conformerCount = 1;

    /**
     * Number of generated orientations. It is only interpreted in {@code progressMonitor}ed mode.
     */
    private int orientationCount = 0;

    /**
     * Orientation type. Contains information what orientations are to be generated.
     */
    private AlignmentProperties.OrientationType orientationType;

    /**
     * Index of the orientation currently advanced by {@link #next(Orientation[])}.
     */
    private int pos = 0;

    /**
     * Indicates which volume scoring mode is used.
     */
    private AlignmentAccuracyMode mode = AlignmentAccuracyMode.NORMAL;

    /**
     * Set by createFunction; when true, each alignment run starts with two coarse passes in
     * SELECTED mode before the ATOMIC pass, and align() adds a final ATOMIC refinement unless the
     * mode is FAST.
     */
    private boolean canSelectedMode = false;

    /**
     * Every molecule must have at least this many selected shape nodes before the SELECTED-mode
     * passes are used.
     */
    private final int selectedCountLimit = 4;

    /**
     * Counts completed alignAndSaveTheBest runs; the progress bar is set to this count times
     * STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR, so three runs give 4500.
     */
    private int alignAndSaveTheBestCount = 0;

    /**
     * When false, orientationOnMoreMolecules only counts orientations to size the progress bar and
     * runs no optimization.
     */
    private boolean runMode = true;
    /**
     * Result of the {@link MMPAlignment} run used in MCS orientation mode.
     */
    private MMPAlignmentResult mmpResult;

    /**
     * Creates a new alignment object using the {@link AlignmentProperties#GAUSS_FAST_EXTENDED_ATOMTYPE} mode.
     */
    public Alignment() {
        this(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
    }

    /**
     * Creates {@link Alignment} object which use the property given as parameter.
     * 
     * @param props
     *            indicates which volume worker function Alignment should use.
     */
    public Alignment(AlignmentProperties props) {
        setProperty(props);
    }

    /**
     * Returns the ith aligned molecule. See {@link beldetia.marvin.alignment.AlignmentBase#getMoleculeWithAlignedCoordinates(int)}
     */
    @Override
    public Molecule getMoleculeWithAlignedCoordinates(int molID) {
        return super.getMoleculeWithAlignedCoordinates(molID);
    }

    /**
     * It specifies the volume overlap accuracy mode. By default {@link AlignmentAccuracyMode#NORMAL} is used.
     * 
     * @param mode
     *            {@link AlignmentAccuracyMode}
     * 
     * */
    public void setMode(AlignmentAccuracyMode mode) {
        this.mode = mode;
    }

    @Override
    public Molecule getAlignedMoleculesAsFragments() {
        return super.getAlignedMoleculesAsFragments();
    }

    /**
     * Returns the orientation type.
     * 
     * @return orientation type.
     */
    public AlignmentProperties.OrientationType getOrientationType() {
        return orientationType;
    }

    /**
     * Sets a new user property for molecular alignments.
     * 
     * @param props
     *            new property.
     */
    @Override
    public final void setProperty(AlignmentProperties props) {
        super.setProperty(props);
        orientationType = props.getOrientation();
    }

    /**
     * This method controls the generated conformer mode by setting the conformer count. The orientations are tried for at most
     * {@code conformerCount} conformations.
     * 
     * @param conformerCount
     *            number of conformations, -1 for the default count
     */
    public void setConformerCount(int conformerCount) {
        this.conformerCount = conformerCount;
    }

    /**
     * Randomizes the rotatable dihedral angles of the molecule and relaxes the result. Rigid molecules are returned unchanged.
     * 
     * @param m
     *            molecule
     * @param r
     *            it is required to get reproducible results.
     * @return a newly generated 3D coordinates.
     */
    public static Molecule randomizeRotatableDihedrals(Molecule m, Random r) {
        AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
        // In order to set random rotatable dihedrals.
        amf.setColor(AlignmentProperties.ColoringScheme.SAME);
        amf.setNodeType(AlignmentProperties.NodeType.SPHERIC);
        AlignmentMolecule am = null;
        try {
            // The molecule is rebuilt with the same coloring and spheric nodes only to reach its
            // rotatable dihedrals.
            am = amf.generate(0, m, false, true);
            if (am.isRigidMol()) {
                return m;
            }
        } catch (AlignmentException ae) {
            throw new IllegalArgumentException(ae);
        }
        FlexibleMolecule f = (FlexibleMolecule) am;
        f.randomizeDihedrals(r);
        try {
            // Relaxes the randomized dihedrals by gradient optimization down to an RMS gradient of
            // 0.001.
            FunctionOneFlexibleMol ff = new FunctionOneFlexibleMol(f, -1, -1, 0, 0.001);
            GradientOptimization gr = new GradientOptimization(ff);
            gr.setGradientRMSLimit(0.001);
            gr.run();
            // A cancelled run is accepted like a converged one; only a run that is neither
            // cancelled nor converged raises an error.
            if (gr.isOptimizationConverged() || ff.isCancelled()) {
            } else {
                throw new IllegalStateException("Optimization was not converged.");
            }
            return f.getAlignedMolecule();
        } catch (AlignmentException a1) {
            throw new IllegalStateException(a1);
        } catch (GradientOptimization.GradientOptimizationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Switches every constraint from index start onward that joins the same node pair as e, in
     * either direction, from status 3 to status 4.
     */
    void disableGaussFor(AlignmentConstraint e, int start) {
        for (int j = start; j < alignmentC.size(); j++) {
            AlignmentConstraint e2 = alignmentC.get(j);
            // Because of operator precedence, the status 3 test applies only to the forward match;
            // a reversed match is disabled whatever its status.
            if (e2.getStatus() == 3 && e2.getNode1().equals(e.getNode1()) && e2.getNode2().equals(e.getNode2())
                    || e2.getNode1().equals(e.getNode2()) && e2.getNode2().equals(e.getNode1())) {
                // Quadratic constraints are the user atom pair bonds and must stay active, so
                // meeting one here is treated as an error.
                if (e2.getPotentialType() == PotentialType.QUADRATIC) {
                    System.err.println(j + " " + e2);
                    throw new UnsupportedOperationException("dont disable quadratic");
                }
                e2.setStatus(4);
            }
        }
    }

    /**
     * It sets the atomic weighting method if it is required for the shape similarity calculation.
     * 
     * @param c
     *            ColoringScheme
     */
    public void setColoringScheme(AlignmentProperties.ColoringScheme c) {
        factory.setColor(c);
    }

    /**
     * It sets the weight between two node colors used in the shape similarity calculation.
     * 
     * @param t1
     *            first node color type.
     * 
     * @param t2
     *            second node color type.
     * 
     * @param w
     *            double weight
     */
    public void addNodeColorWeight(int t1, int t2, double w) {
        factory.getColor().addWeight(t1, t2, w);
    }

    /**
     * It sets the default atomic weight behavior if it is required for the shape similarity calculation.
     * 
     * @param n
     *            ColorNotSpecifiedCase
     */
    public void setDefaultNodeWeightBehavior(AlignmentProperties.ColorNotSpecifiedCase n) {
        factory.getColor().setNotSpec(n);
    }

    /**
     * Sets the orientation type.
     * 
     * @param orientationType
     *            orientation type.
     */
    public void setOrientationType(AlignmentProperties.OrientationType orientationType) {
        this.orientationType = orientationType;
        // SIMPLE orientation anchors on the maximum distance from the center, so the factory shape
        // is switched with it.
        if (orientationType == AlignmentProperties.OrientationType.SIMPLE) {
            factory.setShape(AlignmentProperties.OrientationAnchor.MAX_DISTANCE_WITH_CENTER);
        }
    }

    /**
     * Removes all constraints and sets status to null. See {@link AlignmentBase#removeAllConstraints}
     */
    @Override
    public void removeAllConstraints() {
        super.removeAllConstraints();
        // Any stored optimum was computed with the old constraints, so it is dropped.
        best = null;
    }

    /**
     * Removes all molecules and sets status to null. See {@link AlignmentBase#removeAllMolecules}
     */
    @Override
    public void removeAllMolecules() {
        super.removeAllMolecules();
        best = null;
    }

    /**
     * See {@link AlignmentBase#addMolecule(Molecule, boolean, boolean)}
     */
    @Override
    public void addMolecule(Molecule m, boolean flexible, boolean enableTranslateAndRotate) throws AlignmentException {
        best = null;
        super.addMolecule(m, flexible, enableTranslateAndRotate);
    }

    /**
     * Adds a user constraint between an atom of one molecule and an atom of another molecule.
     */
    public void addUserConstraint(int molSeq0, int atomSeq0, int molSeq1, int atomSeq1) throws AlignmentException {
        // User pairs get weight 50 and a quadratic potential, far stronger than the orientation
        // constraints, so they dominate the optimization.
        addAlignmentConstraint(molSeq0, atomSeq0, molSeq1, atomSeq1, USER_WEIGHT, 1.0, PotentialType.QUADRATIC, 2);
        AlignmentMolecule am0 = molecules.get(molSeq0);
        AlignmentMolecule am1 = molecules.get(molSeq1);
        // Marks both atoms as assigned so that automatic constraints skip them.
        am0.setAssigned(atomSeq0, true);
        am1.setAssigned(atomSeq1, true);
        best = null;
    }

    private Orientation orientationGenerator(AlignmentMolecule am1o, AlignmentMolecule am2o) throws AlignmentException {
        // If neither molecule may move, there is nothing to orient and a null orientation keeps
        // the given coordinates.
        if (am1o.isEnableTranslateAndRotate() || am2o.isEnableTranslateAndRotate()) {
            AlignmentMolecule mustRotate = am1o;
            AlignmentMolecule canBeFixed = am2o;
            // The molecule allowed to move is always the one rotated; if only the second may move,
            // the roles are swapped.
            if (!am1o.isEnableTranslateAndRotate() && am2o.isEnableTranslateAndRotate()) {
                mustRotate = am2o;
                canBeFixed = am1o;
            }
            if (orientationType == AlignmentProperties.OrientationType.MCS) {
                throw new UnsupportedOperationException("Cannot use MCS orientation here anymore. "
                        + "Please call the more advanced " + MMPAlignment.class.getName()
                        + " instead. Note that this property will be removed in future releases.");
            } else if (orientationType == AlignmentProperties.OrientationType.SIMPLE) {
                return new OrientationSimple(mustRotate, canBeFixed);
            } else if (orientationType == AlignmentProperties.OrientationType.ALL_PERM) {
                return new OrientationPerm(mustRotate, canBeFixed);
            } else {
                throw new IllegalStateException("Incompatible orientation type has been found.");
            }
        } else {
            return new OrientationNull(am1o, am2o);
        }
    }

    private void update(AlignmentMolecule am) {
        am.updateIterator();
        // Ring centers are needed only for SELECTED scoring, and Gaussian products only for FULL
        // scoring, so each is refreshed only in its mode.
        if (mode.getMode() == MODE.SELECTED) {
            am.updateRingCenters();
        }
        if (mode.getMode() == MODE.FULL) {
            am.updateGaussianProducts();
        }
        // Flexible molecules must also refresh their constraints, dihedrals and proximities after
        // their coordinates change.
        if (!am.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) am;
            fm.updateConstraints();
            fm.updateDihedrals();
            fm.resetProximities();
        }
    }

    /**
     * This function returns with the normalized volume overlap score between two molecules using the same algorithm as the alignment procedure does. The
     * Tanimoto similarity measured is the following:
     * 
     * <pre>
     *                             (a * b)
     * T(a, b)  =         ————————————————————————— 
     *              (a * a) + (b * b) - (a * b)
     * </pre>
     * 
     * where (a * b) denotes for the volume overlap between molecules "a" and "b".
     * 
     * <p>
     * If not exactly two molecules are set up, the Tanimoto function returns with -1.0 instead of an exception or error message.
     * 
     * @return overlap between currently aligned two molecules.
     * @throws AlignmentException
     *             if the overlap cannot be calculated.
     */
    public double tanimoto() throws AlignmentException {
        if (molecules.size() != 2) {
            return -1.0;
        }
        double x;

        // After an MCS run the score comes from the MMP result, not from the current coordinates.
        if (mmpResult != null) {
            return mmpResult.getShapeTanimoto();
        }
        x = overlap(molecules.get(0), molecules.get(1)).getWeightedOverlap();
        double denom1 = overlap(molecules.get(0), molecules.get(0)).getWeightedOverlap();
        double denom2 = overlap(molecules.get(1), molecules.get(1)).getWeightedOverlap();
        // For example, overlap 6 with self overlaps 10 and 8 gives 6 / (10 + 8 - 6) = 0.5;
        // identical shapes give 1.0.
        return x / (denom1 + denom2 - x);
    }

    /**
     * Creates a volume overlap function object, sets its mode, enables all nodes, initializes its constraints and evaluates it.
     * 
     * @param am1
     *            first molecule
     * @param am2
     *            second molecule
     * @return volume overlap function
     * @throws AlignmentException
     *             if the overlap cannot be initialized
     */
    private VolumeOverlap overlap(AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException {
        // A new overlap object is built for each call with every node enabled, so the score does
        // not depend on the optimizer's current node selection.
        VolumeOverlap overlap = new VolumeOverlap(am1, am2);
        overlap.setMode(mode.getMode());
        overlap.enableAll();
        overlap.initConstraints();
        overlap.update();
        return overlap;
    }

    /**
     * Returns with the handle of the actual status. Result is null if there is no optimized state.
     * 
     * @return such an {@link beldetia.marvin.alignment.Status} object which describes what is the optimized Optimum.
     */
    public Status getStatus() {
        return best;
    }

    /**
     * Advances the orientations like an odometer: o[pos] moves to its next orientation; when it
     * runs out it is reset to its first one, pos moves up and the next orientation is advanced.
     * Returns false when the last one runs out. pos is never moved back.
     */
    private boolean next(Orientation[] o) throws AlignmentException {
        removeConstraintsAddedByThisOrientation(o[pos]);
        if (o[pos].nextOrientation()) {
            addConstraintsOfThisOrientation(o[pos]);
            return true;
        } else {
            if (pos == o.length - 1) {
                return false;
            }
            o[pos].reset();
            if (o[pos].nextOrientation()) {
                addConstraintsOfThisOrientation(o[pos]);
            } else {
                // A freshly reset orientation must yield at least one orientation.
                throw new AlignmentException("bug");
            }
            pos++;
            return next(o);
        }
    }

    /*
     * Adds the constraints of the orientation as alignment constraints and disables the volume terms for them.
     */
    private void addConstraintsOfThisOrientation(Orientation o) throws AlignmentException {
        // Orientations that supply no constraints add nothing and remove nothing.
        if (!o.areConstraintsAddable()) {
            return;
        }
        FunctionMoreMols f = (FunctionMoreMols) function;
        // Volume terms for the constrained node pairs are disabled first, so those pairs are not
        // scored twice.
        f.disableVolumeForConstraints(o);
        for (AlignmentConstraint aco : o.getConstr()) {
            // Status 1 marks orientation constraints; removeConstraintsAddedByThisOrientation
            // looks for this status.
            aco.setStatus(1);
            alignmentC.add(aco);
        }
    }

    private void removeConstraintsAddedByThisOrientation(Orientation o) {
        if (!o.areConstraintsAddable()) {
            return;
        }
        int count = 0;
        // The index moves forward only when nothing is removed, because removal shifts the later
        // items down one place.
        while (count < alignmentC.size()) {
            AlignmentConstraint a = alignmentC.get(count);
            int id1 = o.getAm1().getMolID();
            int id2 = o.getAm2().getMolID();
            // The second alternative compares id1 with node1 instead of node2 and does not check
            // for status 1.
            if (a.getStatus() == 1 && id1 == a.getNode1().getMolID() && id2 == a.getNode2().getMolID()
                    || id2 == a.getNode1().getMolID() && id1 == a.getNode1().getMolID()) {
                removeThisConstraintOnly(a);
            } else {
                count++;
            }
        }
    }

    private void align(String name, double convergenceLimit, boolean allRigid, double displacement, int smallStep, MODE mode, boolean bigSoft)
            throws AlignmentException {
        if (debugPrint) {
            System.err.println(name);
        }
        setConvergenceLimit(convergenceLimit);
        FunctionMoreMols f = (FunctionMoreMols) function;
        setAllRigid(allRigid);
        f.resetStepCount();
        f.setCenterDisplacementLimit(displacement);
        f.setSmallStepCountLimit(smallStep);
        f.setMode(mode);
        if (bigSoft) {
            f.bigSoft(true);
        }
        if (debug) {
            // In debug mode the small step limit is set to -1.
            f.setSmallStepCountLimit(-1);
        }
        // The optimization is repeated while the center displacement limit is exceeded; the step
        // count is reset each round.
        do {
            f.resetStepCount();
            optimization();
            if (debugPrint) {
                double score = function.getStatusOpt().getConstraintScore() + function.getStatusOpt().getVolumeScore();
                System.err.println("steps: " + f.stepCount + " cancelled: " + f.isCancelled() + " center: " + f.isCenterDisplacement() + " FV: "
                        + f.getFunctionValue() + " score " + score);
            }
        } while (f.isCenterDisplacement());
        // Big soft mode is switched on only for this stage, so it must be switched off before the
        // next stage.
        if (bigSoft) {
            f.bigSoft(false);
        }
        f.checkMols();
    }

    private boolean canSelectedModeGo(int selectedCountLimit) {
        for (int i = 0; i < molecules.size(); i++) {
            AlignmentMolecule am = molecules.get(i);
            int selected = 0;
            NodeSum gs = am.nodes;
            for (int j = 0; j < gs.size(); j++) {
                ShapeElement mg = gs.get(j);
                if (mg instanceof ShapeElementNode) {
                    if (((ShapeElementNode) mg).isSelected()) {
                        selected++;
                    }
                }
            }
            // The check passes only if every molecule has enough selected nodes; one short
            // molecule turns SELECTED mode off for all.
            if (selected < selectedCountLimit) {
                return false;
            }
        }
        return true;
    }

    private void alignAndSaveTheBest() throws AlignmentException {
        alignAndSaveTheBestCount++;
        function.setProgressBarCounterStart(function.getProgressBarCounter());
        if (canSelectedMode) {
            // A staged run, from the coarse selected node scoring with big soft enabled to full
            // atomic scoring; each stage starts from the result of the previous one.
            align("SELECT/FLEX/BS", 0.1, false, 2.0, 100, MODE.SELECTED, true);
            align("SELECT/FLEX", 0.1, false, 2.0, 100, MODE.SELECTED, false);
            align("ATOMIC/FLEX", 0.1, false, 2.0, 10, MODE.ATOMIC, false);
        } else {
            align("ATOMIC/FLEX", 0.1, false, 2.0, 200, MODE.ATOMIC, false);
        }
        if (best == null) {
            best = function.getStatusOpt().clone();
            copyMolsToBest();
        } else {
            double scoreBest = best.getVolumeScore() + best.getConstraintScore();
            double score = function.getStatusOpt().getConstraintScore() + function.getStatusOpt().getVolumeScore();
            if (debugPrint) {
                System.err.println("scoreBest : " + scoreBest + " score: " + score);
            }
            // Lower total score means a better alignment; the best state is cloned so that later
            // optimizations cannot overwrite it.
            if (scoreBest > score) {
                best = function.getStatusOpt().clone();
                copyMolsToBest();
            }
        }
        if (progressMonitor != null) {
            function.setProgressBarCounter(alignAndSaveTheBestCount * STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR);
            progressMonitor.setProgressValue(function.getProgressBarCounter());
        }
    }

    private void copyMolsToBest() {
        for (int i = 0; i < molecules.size(); i++) {
            AlignmentMolecule am = getAlignmentMolecule(i);
            // Coordinates are copied separately because the cloned status does not get the current
            // coordinates of the molecules.
            best.getStatusMol(i).setAlignedCrd(am.getAllCrd());
        }
    }

    /*
     * Creates an optimizable function and initializes it with this object's setup, including the step, time and gradient limits.
     */
    void createFunction() throws AlignmentException {
        function = new FunctionMoreMols(molecules, alignmentC, stepLimit, timeLimit, maxGradLimit);
        function.update();
        function.getVariables();
        if (vis != null) {
            FunctionMoreMols f = (FunctionMoreMols) function;
            vis.setVg(f.getGrid());
        }
        // Decided once per function, from the node selection present at creation.
        canSelectedMode = canSelectedModeGo(selectedCountLimit);
        function.setProgressBarCounterStart(0);
    }

    /**
     * Starts the alignment process. Before alignment can be performed an {@link AlignmentProperties} instance has to be set and at least two
     * molecules must be set. For non Gaussian node types there must be defined at least one constraint.
     */
    public void align() throws AlignmentException {
        // State from any earlier run is cleared before validation.
        checkLicense();
        best = null;
        alignAndSaveTheBestCount = 0;
        if (molecules.size() < 2) {
            throw new AlignmentException("At least two molecules are required to align.");
        }
        if (orientationType == AlignmentProperties.OrientationType.MCS) {
            if (molecules.size() != 2) {
                throw new AlignmentException("Exactly two molecules are required to align in MCS mode.");
            }
            AlignmentMolecule ref = molecules.get(0);
            AlignmentMolecule toAlign = molecules.get(1);
            AlignmentProperties.FlexibilityMode flex;
            // MMP alignment expects any rigid molecule first, so when only the first molecule is
            // flexible the two are swapped; the alignment result stays attached to the original
            // molecule objects.
            if (ref.isRigid()) {
                if (toAlign.isRigid()) {
                    flex = AlignmentProperties.FlexibilityMode.KEEP_BOTH_RIGID;
                } else {
                    flex = AlignmentProperties.FlexibilityMode.KEEP_FIRST_RIGID_SECOND_FLEXIBLE;
                }
            } else {
                if (toAlign.isRigid()) {
                    ref = molecules.get(1);
                    toAlign = molecules.get(0);
                    flex = AlignmentProperties.FlexibilityMode.KEEP_FIRST_RIGID_SECOND_FLEXIBLE;
                } else {
                    flex = AlignmentProperties.FlexibilityMode.KEEP_BOTH_FLEXIBLE;
                }
            }

            MMPAlignmentProperties prop = new MMPAlignmentProperties(flex, mode, 0.5);
            MMPAlignment mmpa = new MMPAlignment(ref.getMoleculeOrig(), toAlign.getMoleculeOrig(), prop);
            mmpResult = mmpa.calculate();
            ref.copyCoordinatesFrom(mmpResult.getMolecule1Aligned());
            toAlign.copyCoordinatesFrom(mmpResult.getMolecule2Aligned());
            // The MCS path returns before the optimum search, so best stays null and the scores
            // come from mmpResult.
            return;
        }
        // Non-Gaussian node types have no volume score, so without constraints there would be
        // nothing to optimize.
        if (alignmentC.isEmpty() && !factory.getNodeType().isGaussLike()) {
            throw new NoConstraintException();
        }
        int transRotEnabledCount = 0;
        for (AlignmentMolecule a : molecules) {
            if (a.isEnableTranslateAndRotate()) {
                transRotEnabledCount++;
            }
        }
        if (transRotEnabledCount == 0) {
            throw new AlignmentException("At least one molecule must be enabled to translate and rotate.");
        } else if (orientationType != AlignmentProperties.OrientationType.ALIGN_AS_IS && molecules.size() - transRotEnabledCount > 1) {
            throw new AlignmentException("More than 1 molecule can be freezed only if OrientationType.ALIGN_AS_IS selected.");
        }
        if (conformerCount == -1) {
            conformerCount = calcuateDefaultConformerCount();
        }
        createFunction();
        if (orientationType == AlignmentProperties.OrientationType.ALIGN_AS_IS) {
            if (progressMonitor != null) {
                progressMonitor = progressMonitor.newInstance();
                int maxP = STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR;
                progressMonitor.initProgressMonitor("Alignment in progress ...", 0, maxP);
                progressMonitor.setProgressValue(0);
                function.setProgressMonitor(progressMonitor);
            }
            alignAndSaveTheBest();
        } else if (molecules.size() == 2) {
            Orientation o = orientationGenerator(getAlignmentMolecule(0), getAlignmentMolecule(1));
            if (progressMonitor != null) {
                progressMonitor = progressMonitor.newInstance();
                orientationCount = o.getOrientationCount();
                // The progress maximum is orientations x steps per run x conformers; for example 4
                // x 1500 x 2 = 12000.
                int maxP = orientationCount * STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR * conformerCount;
                progressMonitor.initProgressMonitor("Alignment in progress ...", 0, maxP);
                progressMonitor.setProgressValue(0);
                function.setProgressMonitor(progressMonitor);
            }
            int ir = 0;
            // For each conformer every orientation is tried; randomize returning false means no
            // further conformers can be generated, so the loop stops early.
            for (; ir < conformerCount; ir++) {
                if (debugPrint) {
                    System.err.println("rand conf: " + ir);
                }
                o.saveConformations();
                while (o.nextOrientation()) {
                    if (debugPrint) {
                        System.err.println("ori");
                    }
                    addConstraintsOfThisOrientation(o);
                    alignAndSaveTheBest();
                    removeConstraintsAddedByThisOrientation(o);
                }
                o.reset();
                if (!o.randomize()) {
                    break;
                }
            }
        } else {
            // A first pass with runMode false only counts orientations to size the progress bar;
            // the orientation objects it builds are discarded.
            if (progressMonitor != null) {
                orientationCount = 0;
                runMode = false;
                Orientation[] o = new Orientation[molecules.size() - 1];
                // If every molecule may move, each one in turn acts as the base; otherwise only
                // the frozen molecules act as base.
                if (molecules.size() == transRotEnabledCount) {
                    for (int i = 0; i < molecules.size(); i++) {
                        orientationOnMoreMolecules(o, i);
                    }
                } else {
                    for (int i = 0; i < molecules.size(); i++) {
                        if (!getAlignmentMolecule(i).isEnableTranslateAndRotate()) {
                            orientationOnMoreMolecules(o, i);
                        }
                    }
                }
                progressMonitor = progressMonitor.newInstance();
                int maxP = orientationCount * conformerCount * STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR;
                progressMonitor.initProgressMonitor("Alignment in progress ...", 0, maxP);
                progressMonitor.setProgressValue(0);
                function.resetStepCount();
                function.setProgressMonitor(progressMonitor);
                runMode = true;
            }
            Orientation[] o = new Orientation[molecules.size() - 1];
            if (molecules.size() == transRotEnabledCount) {
                for (int i = 0; i < molecules.size(); i++) {
                    orientationOnMoreMolecules(o, i);
                }
            } else {
                for (int i = 0; i < molecules.size(); i++) {
                    if (!getAlignmentMolecule(i).isEnableTranslateAndRotate()) {
                        orientationOnMoreMolecules(o, i);
                    }
                }
            }
        }
        // No saved optimum means no orientation gave a result.
        if (best == null) {
            throw new TooDissimilarException();
        }
        for (int i = 0; i < molecules.size(); i++) {
            AlignmentMolecule am = getAlignmentMolecule(i);
            // Restores the best coordinates and refreshes the derived data before the final
            // refinement passes, which start from them.
            am.updateMyCoordinatesWith(best.getStatusMol(i).getAlignedCrd());
            update(am);
        }
        // A final full atomic pass is needed only after SELECTED mode runs; FAST skips it.
        if (mode != AlignmentAccuracyMode.FAST && canSelectedMode) {
            align("ATOMIC/FLEX", 0.1, false, 2.0, 100, MODE.ATOMIC, false);
            best = function.getStatusOpt().clone();
            copyMolsToBest();
        }
        // ACCURATE adds a last pass with FULL Gaussian product scoring.
        if (mode == AlignmentAccuracyMode.ACCURATE) {
            align("FULL/FLEX", 0.1, false, 2.0, 100, MODE.FULL, false);
            best = function.getStatusOpt().clone();
            copyMolsToBest();
        }
        setProgressMonitorFinalState();
    }

    /**
     * Builds one orientation from baseMol to every other molecule, so o must hold molecules.size()
     * - 1 elements.
     */
    private void orientationOnMoreMolecules(Orientation[] o, int baseMol) throws AlignmentException {
        int c = 0;
        for (int j = 0; j < molecules.size(); j++) {
            if (baseMol != j) {
                o[c++] = orientationGenerator(getAlignmentMolecule(baseMol), getAlignmentMolecule(j));
            }
        }
        for (int ir = 0; ir < conformerCount; ir++) {
            for (int j = 0; j < o.length; j++) {
                o[j].saveConformations();
                if (!o[j].nextOrientation()) {
                    throw new AlignmentException("Could not generate the initial orientation between molecules: " + baseMol + " " + j);
                }
                addConstraintsOfThisOrientation(o[j]);
            }
            // Every combination of orientations is run, starting from the first orientation of
            // each.
            pos = 0;
            do {
                if (runMode) {
                    alignAndSaveTheBest();
                } else {
                    orientationCount++;
                }
            } while (next(o));
            // The conformer loop stops once no orientation can randomize its conformation any
            // more.
            boolean allRigid = true;
            for (Orientation element : o) {
                removeConstraintsAddedByThisOrientation(element);
                element.reset();
                if (element.randomize()) {
                    allRigid = false;
                }
            }
            if (allRigid) {
                break;
            }
        }
        if (runMode) {
            setProgressMonitorFinalState();
        }
    }

    /**
     * Note: this function can be only used after align function called.
     * 
     * @return double value, which represents molecules overlapping, or -1.0 for non Gaussian node types.
     */
    public double getVolumeScore() {
        if (mmpResult != null) {
            return mmpResult.getShapeScore();
        }
        if (factory.getNodeType().isGaussLike()) {
            if (best != null) {
                return best.getVolumeScore();
            } else {
                try {
                    // Without an optimum, the raw weighted overlap of the first two molecules is
                    // returned; this needs at least two molecules.
                    return overlap(molecules.get(0), molecules.get(1)).getWeightedOverlap();
                } catch (AlignmentException ae) {
                    throw new IllegalStateException(ae);
                }
            }
        }
        return -1.0;
    }

    /**
     * Returns the root mean square deviation between given 3D conformations of molecules.
     * 
     * @return calculated root mean square deviation.
     */
    public double getRmsd() {
        if (mmpResult != null) {
            return mmpResult.getRmsd();
        }
        return calcRMSD();
    }

    /**
     * Registers atom - atom mappings between all molecules at once. Atoms having the same atom map number in different molecules are bound
     * by user constraints.
     * 
     * @throws AlignmentException
     *             if the same atom map number occurs twice within a molecule or a map number has no pair in another molecule
     */
    public void addConstraintsFromUserMappedAtoms() throws AlignmentException {
        BitSet added = new BitSet();
        for (int m = 0; m < molecules.size(); m++) {
            Molecule mg = getAlignmentMolecule(m).getMoleculeOrig();
            for (int a = 0; a < mg.getAtomCount(); a++) {
                int id = mg.getAtom(a).getAtomMap();
                // Map number 0 means unmapped and is skipped.
                if (id != 0) {
                    for (int i = a + 1; i < mg.getAtomCount(); i++) {
                        int id2 = mg.getAtom(i).getAtomMap();
                        if (id == id2) {
                            throw new AlignmentException("There are more same atom mapping within the same molecule : " + id);
                        }
                    }
                }
            }
        }
        for (int m = 0; m < molecules.size() - 1; m++) {
            Molecule mg = getAlignmentMolecule(m).getMoleculeOrig();
            for (int a = 0; a < mg.getAtomCount(); a++) {
                int id = mg.getAtom(a).getAtomMap();
                if (id != 0) {
                    for (int m2 = m + 1; m2 < molecules.size(); m2++) {
                        Molecule mg2 = getAlignmentMolecule(m2).getMoleculeOrig();
                        for (int a2 = 0; a2 < mg2.getAtomCount(); a2++) {
                            int id2 = mg2.getAtom(a2).getAtomMap();
                            // Each matching pair across different molecules gets its own user
                            // constraint, so a number shared by three molecules gives three
                            // pairwise constraints.
                            if (id == id2) {
                                added.set(id, true);
                                addUserConstraint(m, a, m2, a2);
                            }
                        }
                    }
                    // The bit set lives across all molecules, so a map number already paired
                    // earlier counts as paired here.
                    if (!added.get(id)) {
                        throw new AlignmentException("Cannot find pair for map id: " + id);
                    }
                }
            }
        }
    }

    /**
     * Convenient method to call {@link #removeAllMolecules()} and set two new molecules.
     * 
     * @param reference
     *            reference molecule
     * @param toAlign
     *            molecule to be aligned
     */
    public void setMolecules(AlignmentMolecule reference, AlignmentMolecule toAlign) {
        removeAllMolecules();
        addMol(reference);
        addMol(toAlign);
    }

    /**
     * @deprecated has no effect
     */
    @Deprecated
    public void setMinimumCommonSize(int minimumCommonSize) {
    }

}
