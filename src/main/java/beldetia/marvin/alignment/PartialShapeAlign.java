/*
 * Runs a shape-overlap optimization between two molecules with whole-molecule translation and
 * rotation switched off, keeping the atoms matched by an atom mapping in place. align marks the
 * mapped atoms on each flexible molecule, then hands a FunctionTwoMols objective to AlignmentBase
 * for optimization. FunctionTwoMols exposes the combined variables of both molecules to the
 * optimizer: setVariables pushes values into the molecules and recomputes the overlap, while the
 * function value and gradient add each flexible molecule's own term to the weighted volume
 * overlap. The finally block of align restores the moved molecule's status, rigid-body freedom and
 * dihedral settings.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

final class PartialShapeAlign {

    private static Logger logger = Logger.getLogger(PartialShapeAlign.class.getName());

    /**
     * Objective over the joint variable vector of two molecules, shared with the optimizer through
     * the inherited gradient and variables arrays.
     */
    private static final class FunctionTwoMols extends Function {

        private final List<AlignmentMolecule> am;
        private final VolumeOverlap overlap;
        /**
         * Constraint list that nothing adds to, passed to each molecule's gradient call so no
         * extra alignment constraints enter the gradient.
         */
        private final List<AlignmentConstraint> empty = new ArrayList<AlignmentConstraint>();


        FunctionTwoMols(AlignmentMolecule am1, AlignmentMolecule am2, int stepLimit,
                        int timeLimit, double maxGradLimit) throws AlignmentException {
            super(stepLimit, timeLimit, maxGradLimit);
            this.am = new ArrayList<AlignmentMolecule>();
            am.add(am1);
            am.add(am2);
            statusOpt.addStatusMol(am1.getStatus());
            statusOpt.addStatusMol(am2.getStatus());
            overlap = new VolumeOverlap(am1, am2);
            // One slot per degree of freedom of both molecules; the gradient and variable arrays
            // get this same length.
            int parCount = am1.getDFCount() + am2.getDFCount();
            gradient = new double[parCount];
            variables = new double[parCount];
            // Dihedrals of flexible molecules get consecutive slots starting at zero, counting on
            // across both molecules in list order: if the first molecule's dihedrals have lengths
            // 1 and 1 and the second's has length 1, they take positions 0, 1 and 2.
            int pos = 0;
            parCount = 0;
            for (int i = 0; i < am.size(); i++) {
                AlignmentMolecule a = am.get(i);
                if (!a.isRigidMol()) {
                    FlexibleMolecule f = (FlexibleMolecule) a;
                    for (Dihedral d : f.getDihedrals()) {
                        d.setPosition(pos);
                        pos += d.getLength();
                    }
                }
            }
        }


        @Override
        void setVis(Visualizer vis) {
            super.setVis(vis);
        }

        @Override
        void reset() {
            super.reset();
            for (int i = 0; i < am.size(); i++) {
                AlignmentMolecule a = am.get(i);
                if (!a.isRigid()) {
                    FlexibleMolecule f = (FlexibleMolecule) a;
                    f.resetProximities();
                }
            }
            // Overlap constraints are rebuilt after the proximities are reset.
            overlap.initConstraints();
        }

        public void setMode(VolumeOverlap.MODE fast) {
            overlap.setMode(fast);
        }

        public void setProximity(boolean p) {
            for(AlignmentMolecule a : am) {
                if (!a.isRigid()) {
                    FlexibleMolecule f = (FlexibleMolecule) a;
                    f.setEnableProximityConstraints(p);
                }
            }
        }

        @Override
        void update() {
            // Iterators are refreshed first, and Gaussian products only in FULL mode, before the
            // overlap is recomputed from them.
            for (AlignmentMolecule a : am) {
                a.updateIterator();
            }

            if (overlap.getMode() == VolumeOverlap.MODE.FULL) {
                for (AlignmentMolecule a : am) {
                    a.updateGaussianProducts();
                }
            }
            try {
                overlap.update();
            } catch (AlignmentException ex) {
                // The overridden method cannot throw the checked AlignmentException, so it is
                // rethrown unchecked; the other overrides follow the same pattern.
                throw new IllegalStateException(ex);
            }

        }

        @Override
        public double getFunctionValue() {
            // Sum of each flexible molecule's own function value plus the weighted volume overlap;
            // rigid molecules contribute only through the overlap.
            double fv = 0;
            for (AlignmentMolecule am1 : am) {
                if (!am1.isRigid()) {
                    fv += ((FlexibleMolecule) am1).functionValue();
                }
            }
            try {
                fv += getVolOverlap();
            } catch (AlignmentException a) {
                throw new IllegalStateException(a);
            }
            return fv;
        }

        @Override
        public double[] getFunctionGradient() {
            if (vis != null) {
                vis.showSteps();
            }
            // Incremented on every gradient request, so stepCount counts gradient evaluations.
            stepCount++;

            try {
                // The gradient is zeroed, each molecule adds its part, then the overlap adds its
                // part and the array it returns replaces the field.
                Arrays.fill(gradient, 0);
                for (AlignmentMolecule am1 : am) {
                    am1.gradient(gradient, empty);
                }
                gradient = overlap.gradient(gradient);
                return gradient;
            } catch (AlignmentException ex) {
                throw new IllegalStateException(ex);
            }

        }

        @Override
        public boolean setVariables(double[] values) {
            for (AlignmentMolecule alignmentMolecule : am) {
                alignmentMolecule.setVariables(values);
            }
            // Each molecule reads its own slots from values, and update then refreshes the overlap
            // for the new geometry; the result is always true.
            update();
            return true;
        }

        @Override
        public double[] getVariables() {

            // Each molecule writes its current values into the shared array in turn, and the array
            // it returns becomes the field.
            for (AlignmentMolecule a : am) {
                variables = a.getVariables(variables);
            }
            return variables;
        }

        private double getVolOverlap() throws AlignmentException {
            return overlap.getWeightedOverlap();
        }

        @Override
        public void setGr(GradientOptimization gr) {
            //do nothing
        }

        @Override
        public void fillStatus() {
            // The constraint score is the summed energy of every flexible molecule's wishes,
            // skipping a null list; the volume score is the weighted overlap.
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
            statusOpt.setConstraintScore(f);
            try {
                statusOpt.setVolumeScore(getVolOverlap());
            } catch (AlignmentException a) {
                throw new IllegalStateException(a);
            }
        }

        @Override
        public ChangeCorrector getChangeCorrector() {
            return new ChangeCorrector() {
                @Override
                public double[] correct(double[] steps) {
                    // For each enabled dihedral or Euler rotation, the step at that degree's
                    // position is replaced by Function.angleDiff of itself; all other steps pass
                    // through unchanged.
                    for (AlignmentMolecule a : am) {
                        a.updateIterator();
                        Iterator<DegreeOfFeedom> it = a.getDfIterator();
                        while (it.hasNext()) {
                            DegreeOfFeedom df = it.next();
                            if (df.isEnabled() && (df instanceof Dihedral || df instanceof EulerRotate)) {
                                steps[df.getPosition()] = Function.angleDiff(steps[df.getPosition()]);
                            }
                        }
                    }
                    return steps;
                }
            };
        }

        void checkMols() throws AlignmentException {
            for (AlignmentMolecule a : am) {
                a.checkCoordinates();
                a.checkBondLength();
            }
        }
    }

    /**
     * Returns the absolute weighted overlap after optimization. mapping is indexed by toAlign atom
     * and holds the matching reference atom, or -1 where there is none.
     */
    static double align(AlignmentMolecule reference, AlignmentMolecule toAlign, int[] mapping,
                        Visualizer vis) {
        try {
            AlignmentBase ab = new AlignmentBase();
            ab.setVis(vis);
            ab.addMol(reference);
            ab.addMol(toAlign);

            // Both molecules lose whole-body translation and rotation, so the optimization does
            // not move either one as a whole.
            reference.setEnableTranslateAndRotate(false);
            toAlign.setEnableTranslateAndRotate(false);

            toAlign.getStatus().resetForNewMap();

            if (!toAlign.isRigidMol()) {
                FlexibleMolecule flexible = ((FlexibleMolecule) toAlign);
                flexible.setEnableProximityConstraints(true);

                // Atoms with a mapping entry are selected by their toAlign index: mapping {3, -1,
                // 1} selects atoms 0 and 2.
                BitSet selectedAtoms = new BitSet();
                for (int i = 0; i < mapping.length; i++) {
                    if (mapping[i] != -1) {
                        selectedAtoms.set(i);
                    }
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, " These atoms are held fixed during shape align: " + selectedAtoms);
                }
                flexible.setOneSideRotation(selectedAtoms);
                flexible.disableIfCanTweakTheseAtoms(selectedAtoms);
            }

            reference.getStatus().resetForNewMap();
            if (!reference.isRigidMol()) {

                FlexibleMolecule flexible = ((FlexibleMolecule) reference);
                flexible.setEnableProximityConstraints(true);
                // Here the mapped reference indices are selected instead: mapping {3, -1, 1}
                // selects reference atoms 1 and 3.
                BitSet selectedAtoms = new BitSet();
                for (int i = 0; i < mapping.length; i++) {
                    if (mapping[i] != -1) {
                        selectedAtoms.set(mapping[i]);
                    }
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, " These atoms are held fixed during shape align: " + selectedAtoms);
                }
                flexible.setOneSideRotation(selectedAtoms);
                flexible.disableIfCanTweakTheseAtoms(selectedAtoms);

            }

            // Setup order: reset rebuilds the constraints, update computes the overlap,
            // getVariables fills the start vector, and only then is FULL overlap mode selected for
            // the run.
            FunctionTwoMols f = new FunctionTwoMols(reference, toAlign,
                    ab.stepLimit, ab.timeLimit, ab.maxGradLimit);
            ab.setConvergenceLimit(0.01);
            ab.function = f;
            f.reset();
            f.update();
            f.getVariables();
            f.setProgressBarCounterStart(0);
            f.resetStepCount();
            f.setMode(VolumeOverlap.MODE.FULL);

            ab.optimization();
            // The absolute value is taken of the weighted overlap that is left after the
            // optimization.
            return Math.abs(f.overlap.getWeightedOverlap());

        } catch (AlignmentException ae) {
            throw new IllegalStateException(ae);
        } finally {
            // reset so that constraints added for this alignment do not stay on the molecule
            toAlign.getStatus().resetForNewMap();
            try {
                // Whole-body freedom is restored for toAlign even when the optimization threw.
                toAlign.setEnableTranslateAndRotate(true);
            } catch (AlignmentException a) {
                throw new IllegalStateException(a);
            }

            // A flexible toAlign gets all dihedrals enabled again and both-side rotation restored,
            // undoing the setup made for this run.
            if (!toAlign.isRigid()) {
                FlexibleMolecule f = (FlexibleMolecule) toAlign;
                f.enableAllDihedrals();
                f.setBothSideRotAllDihedrals();
            }
        }
    }


}
