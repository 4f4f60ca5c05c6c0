/*
 * Optimizes the conformation of one flexible molecule with only its dihedral angles as variables;
 * translation and rotation are switched off. The value and gradient come straight from the
 * molecule, and every variable change is followed by update, which refreshes the molecule's
 * iterator, constraints and force-field potential in that order.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

import java.util.List;

/**
 * This class is used in optimization for a single flexible molecule.
 */
class FunctionOneFlexibleMol extends Function {

    private final boolean checkGradient;
    private FlexibleMolecule fm;

    FunctionOneFlexibleMol(
            int stepLimit, int timeLimit, int countStart, double gradLimit) {
        super(stepLimit, timeLimit, gradLimit);
        this.checkGradient = AlignmentBase.isInDebugMode();

    }

    FunctionOneFlexibleMol(FlexibleMolecule fm) throws AlignmentException {
        // Limits of -1 and a gradient limit of 0 disable all three base stop criteria: the step
        // count never equals -1, the time check is skipped, and no maximum gradient is below 0.
        this(fm, -1, -1, 0, 0);
    }

    FunctionOneFlexibleMol(FlexibleMolecule fm,
            int stepLimit, int timeLimit, int countStart, double gradLimit) throws AlignmentException {
        super(stepLimit, timeLimit, gradLimit);
        statusOpt.addStatusMol(fm.getStatus());
        this.fm = fm;

        // Both arrays are sized by the dihedral count, one slot per dihedral.
        gradient = new double[fm.getDihedrals().size()];

        variables = new double[fm.getDihedrals().size()];

        int pos = 0;
        for (Dihedral d : fm.getDihedrals()) {
            d.setPosition(pos);
            pos += d.getLength();

        }
        // Only dihedrals are optimized here, so the molecule's own translate/rotate freedom is
        // switched off.
        fm.setEnableTranslateAndRotate(false);

        fm.setOneSideRotationForAllDihedrals(true);
        // Called in the constructor so the molecule state is consistent before the optimizer first
        // asks for a value or gradient.
        update();
        this.checkGradient = AlignmentBase.isInDebugMode();
    }

    @Override
    final void update() {
        fm.updateIterator();
        fm.updateConstraints();
        fm.updateForceFieldPotential();
    }

    @Override
    void reset() {
        fm.resetProximities();
        super.reset();
    }

    @Override
    public double getFunctionValue() {
        return fm.functionValue();
    }

    @Override
    public double[] getFunctionGradient() {
        // One step per gradient evaluation, as in the base class limits.
        stepCount++;
        if (vis != null) {
            vis.showSteps();
        }
        for (int i = 0; i < gradient.length; i++) {
            gradient[i] = 0.;
        }
        // Passing null means no inter-molecule constraints contribute; the array was zeroed first
        // because contributions are added into it.
        fm.gradient(gradient, null);
        if (checkGradient) {
            checkGradient();
        }
        return gradient;
    }

    @Override
    public boolean setVariables(double[] values) {
        // The values go directly to the molecule and are not copied into the variables field;
        // getVariables refills the field from the molecule.
        fm.setVariables(values);
        update();
        return true;
    }

    @Override
    public void setGr(GradientOptimization gr) {
        //nothing to do now
    }

    @Override
    public void fillStatus() {
        double f = 0;
        List<MolecularConstraint> w = fm.getWishes();
        if (w != null) {
            for (MolecularConstraint internal : w) {
                f += internal.getEnergy();
            }
        }
        fm.fillWarningInfo();
        statusOpt.setConstraintScore(f);
        statusOpt.addStatusMol(fm.getStatus());
    }

    @Override
    public final double[] getVariables() {
        return fm.getVariables(variables);
    }

    void setExpandVolume(boolean b) {
        // Expanding sets the volume sign to -1.0; otherwise the sign is 1.0.
        if (b) {
            fm.setVolumeSign(-1.0);
        } else {
            fm.setVolumeSign(1.0);
        }
    }
}
