/*
 * Builds the objective for aligning several molecules at once. The value is the sum of the
 * flexible molecules' internal terms, the inter-molecule constraint energies and the weighted
 * volume overlaps of every molecule pair. The constructor lays all degrees of freedom out in one
 * shared variables vector. setVariables pushes that vector into the molecules and calls update,
 * which refreshes constraints and overlaps before any value or gradient is read. isCancelled adds
 * two stop causes to the base checks: a molecule center drifting past a limit, and too many small
 * steps. The change corrector wraps angular steps.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used for optimization with more molecules, handles all kind of 
 * information for optimization process.
 */
class FunctionMoreMols extends Function {


    /**
     * list of molecules.
     */
    List<AlignmentMolecule> am;
    /**
     * List of constraints.
     */
    List<AlignmentConstraint> constr;
    /**
     * Volume overlaps between the molecule pairs.
     */
    VolumeOverlap[] overlaps;
    /**
     * Snapshot of the translate/rotate variables, taken when the optimizer is at inner step 0 of a
     * line search; later inner steps restore the molecules from it.
     */
    private double[] variablesAtLineSrchBegin;
    private GradientOptimization gr;
    /**
     * Set by setVariables when any molecule's center moves farther than centerDisplacementLimit;
     * it cancels the run until reset clears it.
     */
    private boolean centerDisplacement = false;
    private double centerDisplacementLimit = 2.0;
    private final boolean overlapVisualization = false;
    /**
     * Counts setVariables calls in which every degree of freedom reported a small step; the limit
     * of -1 turns counting and the related cancellation off.
     */
    private int smallStepCount = 0;
    private int smallStepCountLimit = -1;
    /**
     * Read once at construction; when true, every gradient evaluation is checked against numeric
     * differences.
     */
    private final boolean checkGradient = AlignmentBase.isInDebugMode();

    FunctionMoreMols(List<AlignmentMolecule> am,
            List<AlignmentConstraint> constr, int stepLimit, int timeLimit, double maxGradLimit) throws AlignmentException {
        super(stepLimit, timeLimit, maxGradLimit);
        for (AlignmentMolecule am1 : am) {
            statusOpt.addStatusMol(am1.getStatus());
        }
        this.am = am;
        this.constr = constr;

        //volume overlap for every pair of molecules
        int l = am.size() * (am.size() - 1) / 2;
        // Example: 3 molecules give 3·2/2 = 3 overlaps, for the pairs (0,1), (0,2) and (1,2), in
        // that order.
        overlaps = new VolumeOverlap[l];
        int c = 0;
        for (int i = 0; i < am.size() - 1; i++) {
            for (int j = i + 1; j < am.size(); j++) {
                overlaps[c++] = new VolumeOverlap((am.get(i)),
                        am.get(j));
            }
        }
        int parCount = 0;
        for (AlignmentMolecule a : am) {
            parCount += a.getDFCount();
        }
        // The gradient, the variables and the snapshot all share the length of the summed
        // degree-of-freedom counts.
        gradient = new double[parCount];
        variables = new double[parCount];
        variablesAtLineSrchBegin = new double[parCount];

        // Assigns each degree of freedom its offset in the shared vector, in molecule order:
        // translation, then rotation (only if enabled), then every dihedral of a flexible
        // molecule.
        int pos = 0;
        parCount = 0;
        for (int i = 0; i < am.size(); i++) {
            AlignmentMolecule a = am.get(i);
            if (a.isEnableTranslateAndRotate()) {
                a.getTranslate().setPosition(pos);
                pos += a.getTranslate().getLength();

                a.getRotate().setPosition(pos);
                pos += a.getRotate().getLength();
            }
            if (!a.isRigidMol()) {
                FlexibleMolecule f = (FlexibleMolecule) a;
                // Dihedrals here rotate both sides, whereas the single-molecule function sets
                // one-side rotation.
                f.setOneSideRotationForAllDihedrals(false);
                for (Dihedral d : f.getDihedrals()) {
                    d.setPosition(pos);
                    pos += d.getLength();
                }
            }

        }

    }

    /**
     * Decides which shape nodes take part in centering: it clears every flag, marks nodes by the
     * overlap mode, and then always marks both end nodes of each constraint. After that, each
     * molecule that can translate and rotate runs calcMyCenter and centerDistance on the final
     * marks.
     */
    public void markNodesForCentering() {

        if (overlaps != null) {
            // The mode is read from the first overlap only, since setMode gives every overlap the
            // same mode.
            VolumeOverlap.MODE m = overlaps[0].getMode();
            for (AlignmentMolecule a : am) {
                for (int i = 0; i < a.nodes.size(); i++) {

                    ShapeElement n = a.nodes.get(i);
                    n.setCenteringMember(false);

                    // SELECTED marks only selected ShapeElementNode instances, ATOMIC marks only
                    // ShapeElementAtomic instances, FULL marks every node, and any other mode
                    // leaves the flags cleared.
                    if (m == VolumeOverlap.MODE.SELECTED) {
                        if (n instanceof ShapeElementNode) {

                            ShapeElementNode sn = (ShapeElementNode) n;
                            if (sn.isSelected()) {
                                sn.setCenteringMember(true);
                            }

                        }
                    } else if (m == VolumeOverlap.MODE.ATOMIC) {
                        if (n instanceof ShapeElementAtomic) {
                            n.setCenteringMember(true);
                        }
                    } else if (m == VolumeOverlap.MODE.FULL) {
                        n.setCenteringMember(true);
                    }
                }
            }
        }
        if (constr != null) {
            for (int i = 0; i < constr.size(); i++) {
                AlignmentConstraint ac = constr.get(i);
                ac.getNode1().setCenteringMember(true);
                ac.getNode2().setCenteringMember(true);
            }
        }
        for (AlignmentMolecule a : am) {
            if (a.isEnableTranslateAndRotate()) {
                a.calcMyCenter();
                a.centerDistance();
            }
        }
    }

    @Override
    void setVis(Visualizer vis) {
        super.setVis(vis);
        // The visualizer is given only the overlap of the first molecule pair.
        if (vis != null && overlaps != null && overlaps[0] != null) {
            vis.setVol(overlaps[0]);
        }
    }

    public VolumeOverlapGrid getGrid() {
        return null;
    }

    /**
     * Finds the single overlap whose molecule pair matches the orientation in either order, and
     * disables that orientation's constraints in it. The method throws if no overlap matches or if
     * more than one does, and does nothing when the orientation has no addable constraints.
     */
    public void disableVolumeForConstraints(Orientation o) {
        if (!o.areConstraintsAddable()) {
            return;
        }
        boolean found = false;
        for (int i = 0; i < this.overlaps.length; i++) {
            if ((overlaps[i].am1 == o.am1 && overlaps[i].am2 == o.am2) ||
                    (overlaps[i].am2 == o.am1 && overlaps[i].am1 == o.am2)) {
                if (found)
                    throw new IllegalStateException("Has been found");
                overlaps[i].disableConstraints(o.constr);
                found = true;
            }
        }
        if (!found)
            throw new IllegalStateException("Orientation not found");

    }

    @Override
    void reset() {
        // Order matters: the flag is cleared and the centering marks are rebuilt before
        // super.reset runs update and reads the variables. Proximities, overlap constraints and
        // the small-step count are then reinitialized; stepCount is left to resetStepCount.
        centerDisplacement = false;
        markNodesForCentering();
        super.reset();
        for (int i = 0; i < am.size(); i++) {
            AlignmentMolecule a = am.get(i);
            if (!a.isRigid()) {
                FlexibleMolecule f = (FlexibleMolecule) a;
                f.resetProximities();
            }
        }
        for (VolumeOverlap overlap : overlaps) {
            overlap.initConstraints();
        }
        smallStepCount = 0;

    }

    /**
     * Sets the mode of the overlap calculation for all volume overlaps.
     */
    public void setMode(VolumeOverlap.MODE fast) {
        if (overlaps != null) {
            for (VolumeOverlap overlap : overlaps) {
                overlap.setMode(fast);
            }
        }
    }

    public void setProximity(boolean p) {
        for (AlignmentMolecule a : am) {
            if (!a.isRigid()) {
                FlexibleMolecule f = (FlexibleMolecule) a;
                f.setEnableProximityConstraints(p);
            }
        }

    }

    @Override
    public void setGr(GradientOptimization gr) {
        this.gr = gr;
    }

    @Override
    void update() {

        // Refreshes the constraints first, then the molecule iterators, then the Gaussian products
        // (only in FULL mode), and last the pair overlaps; the overlaps are updated after the
        // molecules they depend on.
        FlexibleMolecule.updateConstraints(constr);

        for (AlignmentMolecule a : am) {
            a.updateIterator();
        }

        if (this.overlaps != null) {
            if (this.overlaps[0].getMode() == VolumeOverlap.MODE.FULL) {
                for (AlignmentMolecule a : am) {
                    a.updateGaussianProducts();
                }
            }
            for (VolumeOverlap over : overlaps) {
                try {
                    over.update();
                } catch (AlignmentException ex) {
                    // The checked AlignmentException is rethrown unchecked because the optimizer
                    // interface methods declare none.
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    /**
     * Gets the function value in the actual set of parameters.
     *
     * @return value of the function to be optimized
     */
    @Override
    public double getFunctionValue() {
        // Sums the internal terms of the flexible molecules (rigid ones add nothing), the
        // constraint energies and the weighted volume overlaps.
        double fv = 0;
        for (AlignmentMolecule am1 : am) {
            if (!am1.isRigid()) {
                fv += ((FlexibleMolecule) am1).functionValue();
            }
        }
        if (constr != null) {
            for (AlignmentConstraint ac : constr) {
                fv += ac.getEnergy();
            }
        }
        try {
            fv += getVolOverlap();
        } catch (AlignmentException ex) {
            throw new IllegalStateException(ex);
        }
        return fv;
    }

    /**
     * Gets the gradient values in the actual set of parameters. One stepCount
     * means one call of this method.
     *
     * @return array of floating point numbers containing gradient values
     */
    @Override
    public double[] getFunctionGradient() {
        // Each gradient evaluation counts as one optimization step for the base class limits.
        stepCount++;

        try {
            // The array is zeroed first because the molecules and overlaps add their contributions
            // into it; the overlaps may hand back a different array, which then replaces the
            // field.
            Arrays.fill(gradient, 0.0);
            for (AlignmentMolecule am1 : am) {
                am1.gradient(gradient, constr);
            }

            if (overlaps != null) {
                if (overlaps.length == 1) {
                    gradient = overlaps[0].gradient(gradient);
                } else {
                    for (VolumeOverlap ovr : overlaps) {
                        gradient = ovr.gradient(gradient);
                    }
                }
            }
        } catch (AlignmentException ex) {
            throw new IllegalStateException(ex);
        }
        if (checkGradient) {
            checkGradient();
        }
        return gradient;
    }

    /**
     * Applies the current variables to the molecules and updates them.
     * Flags a center displacement if a molecule moved beyond the limit.
     *
     * @param values array of floating point numbers containing parameters
     * @return always true
     */
    @Override
    public boolean setVariables(double[] values) {
        // The values are copied, so the caller's array is not kept; only variables.length entries
        // are read.
        System.arraycopy(values, 0, variables, 0, variables.length);
        // Counted before the molecules move, so isSmallStep judges the new values against the
        // molecules' current state.
        countSmallStep();
        // Skipped during numeric differentiation, so the probe evaluations do not disturb the
        // line-search snapshot. At inner step 0 the molecules refresh and store their current
        // values into the snapshot; at later inner steps they refresh and reload the snapshot
        // before the new values are applied.
        if (!isInsideNumericGradient && gr != null) {
            if (gr.getNumberOfInnerSteps() == 0) {
                for (AlignmentMolecule a : am) {
                    if (a.isEnableTranslateAndRotate()) {
                        a.crdSafeRefresh();
                        variablesAtLineSrchBegin = a.getVariables(variablesAtLineSrchBegin);
                    }
                }
            } else {
                for (AlignmentMolecule a : am) {
                    if (a.isEnableTranslateAndRotate()) {
                        a.crdMolRefresh();
                        a.setVariableValueOnly(variablesAtLineSrchBegin);
                    }
                }
            }
        }
        for (AlignmentMolecule alignmentMolecule : am) {
            alignmentMolecule.setVariables(variables);
        }

        // Rebuilds constraints and overlaps so that a following getFunctionValue or
        // getFunctionGradient sees the new geometry.
        update();

        // The center check runs only at inner step 0, outside numeric differentiation, and once
        // stepCount exceeds smallStepCountLimit; with the default limit of -1 that holds from the
        // first step.
        if (!isInsideNumericGradient && gr != null && gr.getNumberOfInnerSteps() == 0 && stepCount > smallStepCountLimit) {
            for (AlignmentMolecule alignmentMolecule : am) {
                double d = alignmentMolecule.centerDistance();
                // A rigid molecule whose center moves more than 0.01 throws at once; for any
                // molecule, a distance above the limit (default 2.0) only sets the flag that
                // cancels the run.
                if (alignmentMolecule.isRigid() && d > 0.01) {
                    throw new IllegalStateException("Center displacement for rigid mol!!!!");
                }
                if (d > centerDisplacementLimit) {
                    centerDisplacement = true;
                }
            }
        }

        return true;
    }

    public void bigSoft(boolean b) {

        for (int i = 0; i < am.size(); i++) {
            AlignmentMolecule alignmentMolecule = am.get(i);
            alignmentMolecule.nodes.bigSoft(b);

        }
    }

    /**
     * Increments smallStepCount only if every degree of freedom of every molecule reports a small
     * step; the first large step returns early. The iterator is refreshed before and after each
     * scan so that later users start from the beginning.
     */
    private void countSmallStep() {

        if (smallStepCountLimit == -1) {
            return;
        }
        for (AlignmentMolecule a : am) {
            a.updateIterator();
            Iterator<DegreeOfFeedom> it = a.getDfIterator();
            while (it.hasNext()) {
                DegreeOfFeedom df = it.next();
                if (!df.isSmallStep(variables)) {
                    a.updateIterator();
                    return;
                }
            }
            a.updateIterator();
        }
        smallStepCount++;
    }

    /**
     * Returns the set of parameters of all molecules as an array of floating
     * point numbers.
     *
     * @return array of the parameters
     */
    @Override
    public double[] getVariables() {
        // Each molecule writes its own block into the shared vector at the offsets the constructor
        // assigned.
        for (AlignmentMolecule a : am) {
            variables = a.getVariables(variables);
        }
        return variables;
    }

    private double getVolOverlap() throws AlignmentException {
        double t = 0;
        if (overlaps != null) {
            if (overlaps.length == 1) {
                t = overlaps[0].getWeightedOverlap();
            } else {
                for (VolumeOverlap overlap : overlaps) {
                    t += overlap.getWeightedOverlap();
                }
            }
        }
        return t;
    }

    /**
     * Fills the status data by the score values.
     */
    @Override
    public void fillStatus() {
        // The constraint score adds the flexible molecules' wish energies to the inter-molecule
        // constraint energies; the volume overlap is reported separately as the volume score.
        double f = 0;
        for (AlignmentMolecule am1 : am) {
            if (!am1.isRigid()) {
                List<MolecularConstraint> w = ((FlexibleMolecule) am1).getWishes();
                if (w != null) {
                    for (MolecularConstraint internal : w) {
                        f += internal.getEnergy();
                    }
                }
                ((FlexibleMolecule) am1).fillWarningInfo();
            }
        }
        if (constr != null) {
            for (AlignmentConstraint ac : constr) {
                f += ac.getEnergy();
            }
        }
        statusOpt.setConstraintScore(f);
        try {
            statusOpt.setVolumeScore(getVolOverlap());
        } catch (AlignmentException ex) {
            throw new IllegalStateException(ex);
        }
    }

     /**
      * Could be used by optimization algorithms to decide whether to cancel the job.
      * @return true if job should be canceled.
      */
    @Override
    public boolean isCancelled() {
        if (centerDisplacement) {
            return true;
        }
        // The count is cleared only by reset, so small steps need not be consecutive; with a limit
        // of 3, the fourth small step since reset cancels the run.
        if (smallStepCountLimit > -1 && smallStepCount > smallStepCountLimit) {
            return true;
        }
        return super.isCancelled();
    }

    public boolean isCenterDisplacement() {
        return centerDisplacement;
    }

    public void setCenterDisplacementLimit(double centerDisplacementLimit) {
        this.centerDisplacementLimit = centerDisplacementLimit;
    }

    @Override
    public ChangeCorrector getChangeCorrector() {
        return new ChangeCorrector() {

            @Override
            public double[] correct(double[] steps) {
                for (AlignmentMolecule a : am) {
                    a.updateIterator();
                    Iterator<DegreeOfFeedom> it = a.getDfIterator();
                    while (it.hasNext()) {
                        DegreeOfFeedom df = it.next();
                        // Only dihedral and Euler-rotation steps are wrapped into [−π, π], for
                        // example a step of 3.5 becomes 3.5 − 2π ≈ −2.783; translation steps pass
                        // through unchanged.
                        if ((df instanceof Dihedral) || (df instanceof EulerRotate)) {
                            steps[df.getPosition()] = Function.angleDiff(steps[df.getPosition()]);
                        }
                    }
                }
                return steps;
            }
        };
    }

    /**
     * Sets the number of small steps after which the optimization is cancelled.
     * @param smallStepCountLimit limit of small optimization steps, -1 disables it.
     */
    public void setSmallStepCountLimit(int smallStepCountLimit) {
        this.smallStepCountLimit = smallStepCountLimit;
    }


    /**
     * Runs the coordinate check and then the bond-length check on each molecule; the first
     * AlignmentException stops the loop.
     */
    void checkMols() throws AlignmentException {
        for (AlignmentMolecule a : am) {
            a.checkCoordinates();
            a.checkBondLength();
        }
    }
}
