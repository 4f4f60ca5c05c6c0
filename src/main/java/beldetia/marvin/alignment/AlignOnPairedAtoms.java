/*
 * Aligns one molecule onto a reference by pulling user-chosen atom pairs together. The reference
 * sits at index 0 of the inherited molecule list and the molecule to align at index 1. Callers set
 * the reference, then the molecule to align, add atom pairs, and call align. align runs findFirst
 * and then confCount rounds of findNext, keeps a coordinate snapshot of the lowest-RMSD result,
 * and writes that snapshot back into the molecules. Two rigid molecules are fitted once by
 * QuaternionAlign; otherwise a quaternion-fit function is optimized, and later rounds restart from
 * randomized dihedrals.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

    public final class AlignOnPairedAtoms extends AlignmentBase {
        private final QuaternionAlign q;

        /**
         * Snapshot of the lowest-scoring result seen so far in align; it is rebuilt on each call.
         */
        private Status best;

        /**
         * -1 marks "not set", and align then replaces it with the default count.
         */
        private int confCount = -1;
        
        /**
         * Passed to FunctionTwoMolsQuatFit as its gradient limit in the flexible case.
         */
        private final double gradientMaxComponentLimit = 0.001;


        public AlignOnPairedAtoms() {
            setProperty(AlignmentProperties.PAIRED);
            factory.setNodeType(AlignmentProperties.NodeType.SPHERIC);
            this.q = new QuaternionAlign();
        }


        /**
         * Remove all molecules previously passed to the optimizer.
         */
        public void removeMolecules() {
            removeAllMolecules();
        }


        /**
         * Set the reference molecule.
         */
        public void setReferenceMolecule(Molecule m, boolean flexible) throws AlignmentException {
            removeAllMolecules();
            addMolecule(m, flexible, flexible);
        }


        /**
         * Set the molecules to align.
         */
        public void setMolecules(AlignmentMolecule reference, AlignmentMolecule toAlign) {
            removeAllMolecules();
            addMol(reference);
            addMol(toAlign);
        }


        /**
         * Set the number of alignments to try. The best will be reported.
         */
        public void setConformerCount(final int count) {
            this.confCount = count;
        }


        /** Sets a new molecule to align, keeping the reference and the list of constraints. */
        public void setMoleculeToAlign(Molecule m, boolean flexible) throws AlignmentException {
            // Needs exactly the reference alone, or the reference plus a previous molecule to
            // align; more than two molecules is an illegal state.
            if (molecules.size() == 0) {
                throw new AlignmentException("Set the reference molecule first.");
            }
            if (molecules.size() > 2) {
                throw new IllegalStateException();
            }
            final AlignmentMolecule ref = molecules.get(0);
            removeMolecules();
            addMol(ref);
            addMolecule(m, flexible, false);
        }


        public double[][] getCoordinatesOfReference() {
            return getAlignmentMolecule(0).getMolCrd();
        }


        public double[][] getCoordinatesOfAligned() {
            return getAlignmentMolecule(1).getMolCrd();
        }


        public Molecule getReferenceWithNewCoordinates() {
            return getMoleculeWithAlignedCoordinates(0);
        }


        public Molecule getAlignedWithNewCoordinates() {
            return getMoleculeWithAlignedCoordinates(1);
        }


        /**
         * Adds an atom pair that has to be aligned, with the given weight. Atom indexes start from zero.
         */
        public void addAtomPair(int atom0, int atom1, double weight) throws AlignmentException {
            // Constrains atom0 of the reference (molecule 0) to atom1 of the aligned molecule
            // (molecule 1) with a quadratic potential scaled by weight.
            addAlignmentConstraint(0, atom0, 1, atom1, weight, 0, PotentialType.QUADRATIC, 2);
        }


        /** Adds an atom pair to align with weight 1. */
        public void addAtomPair(int atom0, int atom1) throws AlignmentException {
            addAtomPair(atom0, atom1, 1);
        }


        /** Brings the molecules into the best alignment possible. */
        public void findFirst() throws AlignmentException {
            checkLicense();
            if (alignmentC.isEmpty()) {
                throw new NoConstraintException();
            }
            if (molecules.size() != 2) {
                throw new AlignmentException("2 molecules are reqested to align.");
            }
            // For each flexible molecule, the rigid path is recomputed from the current
            // constraints before fitting.
            if (!molecules.get(0).isRigidMol()) {
                FlexibleMolecule f = (FlexibleMolecule) molecules.get(0);
                f.setRigidPath(false);
                f.calcRigidPath(alignmentC);
            }
            if (!molecules.get(1).isRigidMol()) {
                FlexibleMolecule f = (FlexibleMolecule) molecules.get(1);
                f.setRigidPath(false);
                f.calcRigidPath(alignmentC);
            }
            if (molecules.get(0).isRigid() && molecules.get(1).isRigid()) {
                if (this.vis != null) {
                    this.vis.init(molecules, alignmentC);
                    this.vis.showSteps();
                }
                // Two rigid molecules have a single solution, so one quaternion fit moves molecule
                // 1 onto the constrained pairs and no optimizer is built.
                this.q.align(this.alignmentC, this.molecules.get(1));
                if (this.vis != null) {
                    this.vis.showSteps();
                    this.vis.showSteps();
                }
            } else {
                if (this.vis != null) {
                    this.vis.init(this.molecules, this.alignmentC);
                }
                this.function = new FunctionTwoMolsQuatFit(this.molecules.get(0), this.molecules.get(1), this.alignmentC, getStepLimit(), getTimeLimit(),
                        gradientMaxComponentLimit);
                this.function.update();
                this.function.getVariables();
                if (this.vis != null) {
                    this.function.setVis(this.vis);
                    this.vis.showSteps();
                }
                optimization();
            }
        }


        /** Advances to a new local optima. */
        public void findNext() throws AlignmentException {
            checkLicense();

            // With two rigid molecules this leaves the coordinates unchanged, so in align every
            // extra round gives the same RMSD and best stays the first result.
            if (molecules.get(0).isRigid() && molecules.get(1).isRigid()) {
                // There is only one solution for two rigid molecules
                return;
            }
            randomizeDihedrals();
            optimization();
        }


        /**
         * Records the given score and, for each molecule, the coordinates returned by
         * MolGeom.arrayCopy, so the best pose can be restored after later rounds move the
         * molecules.
         */
        private Status copyMolsToBest(final double rmsd) {
            final Status status = new Status();
            status.setConstraintScore(rmsd);
            for (int i = 0; i < this.molecules.size(); i++) {
                final AlignmentMolecule am = getAlignmentMolecule(i);
                final StatusMol sm = new StatusMol(i);
                sm.setAlignedCrd(MolGeom.arrayCopy(am.getAllCrd()));
                status.addStatusMol(sm);
            }
            return status;
        }


        /**
         * Runs the alignment with the configured number of tries, applies the best one and returns its score.
         */
        public double align() {
            // Example: with confCount 3 there are four candidates (findFirst plus three findNext).
            // The strict comparison keeps the earliest of equal scores. A count of 0 runs
            // findFirst only.
            if (this.confCount == -1) {
                this.confCount = this.calcuateDefaultConformerCount();
            }
            if (this.confCount < 0) {
                throw new IllegalArgumentException("confCount must be >= 0");
            }

            try {
                findFirst();
                this.best = copyMolsToBest(this.getRmsd());
                for (int i = 0; i < this.confCount; i++) {
                    findNext();
                    final double rmsd = this.getRmsd();
                    if (rmsd < this.best.getConstraintScore()) {
                        this.best = copyMolsToBest(rmsd);
                    }
                }
            } catch (final AlignmentException ae) {
                // Alignment failures come out unchecked, since align declares no checked
                // exception.
                throw new IllegalStateException(ae);
            }

            // Restores the best snapshot, not the last round, and refreshes each molecule's data
            // built from its coordinates.
            for (int i = 0; i < this.molecules.size(); i++) {
                final AlignmentMolecule am = this.getAlignmentMolecule(i);
                am.updateMyCoordinatesWith(this.best.getStatusMol(i).getAlignedCrd());
                update(am);
            }

            return this.best.getConstraintScore();
        }
        
        /**
         * Recomputes the iterator, ring centres and Gaussian products. For flexible molecules it
         * also recomputes constraints and dihedrals and resets proximities.
         */
        private static void update(final AlignmentMolecule am) {
            am.updateIterator();
            am.updateRingCenters();
            am.updateGaussianProducts();
            if(!am.isRigid()) {
                final FlexibleMolecule fm = (FlexibleMolecule) am;
                fm.updateConstraints();
                fm.updateDihedrals();
                fm.resetProximities();
            }
        }
        

        /**
         * Returns the current score of the alignment.
         */
        public double getRmsd() {
            // This RMSD is the score that align minimizes and returns, so lower means a better fit
            // of the atom pairs.
            return calcRMSD();
        }


        /**
         * Removes all atom pairs.
         */
        public void removeAllPairs() {
            removeAllConstraints();
        }


        @Override
        public void setConvergenceLimit(double converg) {
            super.setConvergenceLimit(converg);
        }
        
    }
