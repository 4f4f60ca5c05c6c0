/*
 * Optimizes the two molecules so that the given constraints and their own internal energies are
 * satisfied together. The second molecule is placed rigidly by a quaternion fit to the
 * constraints. The torsions of any flexible molecule are the optimization variables, held in one
 * shared vector. The constructor assigns each dihedral its start offset in that vector, reads the
 * current angles into it, fits the quaternion and computes a first gradient. Each setVariables
 * call writes the vector into both molecules, fits the quaternion again and refreshes the
 * constraints, so value and gradient always reflect the newest pose. The run also ends early once
 * the gradient is flat enough.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;

import java.util.Arrays;
import java.util.List;

/**
 * Optimalizalo fuggveny ami ugy mozgatja a ket molekulat hogy a hozza adott
 * tavolsagra kerulnek egymastol, ill. ahogy azt a neki adott kotesek elvarjak.
 * 
 */
final class FunctionTwoMolsQuatFit extends Function {

    AlignmentMolecule am2, am1;

    List<AlignmentConstraint> constr;

    QuaternionAlign qua;

    double gradMaxComponentLimit;
 

    FunctionTwoMolsQuatFit(AlignmentMolecule am1, AlignmentMolecule am2, List<AlignmentConstraint> constr, int stepLimit,
            int timeLimit) throws
            AlignmentException {
        // Uses 0.001 as the limit on the largest absolute gradient component.
        this(am1, am2, constr, stepLimit, timeLimit, 0.001);
    }

    FunctionTwoMolsQuatFit(AlignmentMolecule am1, AlignmentMolecule am2, List<AlignmentConstraint> constr, int stepLimit,
            int timeLimit, double gradMaxComponentLimit) throws
            AlignmentException {
        super(stepLimit, timeLimit, 0);
        this.am1 = am1;
        this.am2 = am2;
        this.gradMaxComponentLimit = gradMaxComponentLimit;

        am1.setEnableTranslateAndRotate(false); // yes quaternion, no default rotation algo
        am2.setEnableTranslateAndRotate(false); // yes quaternion, no default rotation algo

        // Both molecules' status objects are registered so the optimizer's status covers them.
        statusOpt.addStatusMol(am1.getStatus());
        statusOpt.addStatusMol(am2.getStatus());

        this.constr = constr;
        int l = 0;
        int l2 = 0;

        int pos = 0;
        qua = new QuaternionAlign();

        // inicializalas, mozgathato kotesek iteratorjainak a feltoltese a 
        // megfelelo iranyokban

        if (!am1.isRigid()) {
            // The first molecule's dihedrals get consecutive start offsets beginning at 0, each
            // advanced by the dihedral's length, and all get the same rotation side value.
            FlexibleMolecule fm = (FlexibleMolecule) am1;
            l = fm.getDihedrals().size();
            for (Dihedral d : fm.getDihedrals()) {
                d.setPosition(pos);
                d.setRotationSide(3);
                pos += d.getLength();
            }
        }
        if (!am2.isRigid()) {
            // Offsets continue from where the first molecule stopped, so both molecules write into
            // one vector without overlap.
            FlexibleMolecule fm = (FlexibleMolecule) am2;
            l2 = fm.getDihedrals().size();
            for (Dihedral d : fm.getDihedrals()) {
                d.setPosition(pos);
                d.setRotationSide(3);
                pos += d.getLength();
            }
        }

        // Both arrays are sized by the dihedral count; when both molecules are rigid they are
        // empty.
        int all = l + l2;
        gradient = new double[all];
        variables = new double[all];

        // quaternion inicializalasa
        qua.align(constr, am2);

        // dihedralok inicializalasa
        pos = 0;
        // Angles are recomputed from the current geometry and copied into variables, so the
        // optimizer starts from the present conformation; a linear bond angle is rethrown as an
        // unchecked exception.
        try {
            if (!am1.isRigid()) {
                FlexibleMolecule fm = (FlexibleMolecule) am1;
                for (Dihedral d : fm.getDihedrals()) {
                    d.recalcAngle();
                    d.getVariable(variables);
                }
            }
            if (!am2.isRigid()) {
                FlexibleMolecule fm = (FlexibleMolecule) am2;
                for (Dihedral d : fm.getDihedrals()) {
                    d.recalcAngle();
                    d.getVariable(variables);
                }
            }
        } catch (MolGeom.LinearBondAngleException e) {
            throw new UnsupportedOperationException(e);
        }        
        // Molecules are updated before the constraints so that the first gradient sees a
        // consistent state; that gradient call also counts as one step.
        am1.update();
        am2.update();
        update();

        gradient = getFunctionGradient();
    }

    @Override
    public boolean isCancelled() {
        // The base condition is checked first. Example: gradient {0.0004, -0.0009} has maximum
        // 0.0009 < 0.001, so the run stops. An empty gradient gives maximum 0, so a run with two
        // rigid molecules stops at once.
        if (super.isCancelled()) {
            return true;
        }
        // bizonyos lapossag utan aztan tenyleg vegeztunk 
        double max = 0;
        for (double d : gradient) {
            double abs = Math.abs(d);
            if (abs > max) {
                max = abs;
            }
        }
        return max < gradMaxComponentLimit;

    }


    @Override
    void reset() {
        // Proximity data of each flexible molecule is cleared before the base reset.
        if (!am1.isRigid()) {
            FlexibleMolecule f = (FlexibleMolecule) am1;
            f.resetProximities();
        }
        if (!am2.isRigid()) {
            FlexibleMolecule f = (FlexibleMolecule) am2;
            f.resetProximities();
        }
        super.reset();
    }

    /**
     * A FlexibleMolecule-ok intramolekularis koteseinek be- vagy kikapcsolasa
     */
    public void setProximity(boolean proximity) {
        if (!am1.isRigid()) {
            ((FlexibleMolecule) am1).setEnableProximityConstraints(proximity);
        }
        if (!am2.isRigid()) {
            ((FlexibleMolecule) am2).setEnableProximityConstraints(proximity);
        }

    }

    /**
     * 
     * Kerekfuggvenyen vegzett atalakitasok fn erteknel figyelembe veendo korrekcioja
     * 
     */
    void update() {
        // The shared constraint list is refreshed first, then each flexible molecule's iterator
        // and its own constraints, in that order.
        FlexibleMolecule.updateConstraints(constr);
        
        if (!am1.isRigid()) {
            am1.updateIterator();
            FlexibleMolecule f = (FlexibleMolecule) am1;
            f.updateConstraints();
        }
        if (!am2.isRigid()) {
            am2.updateIterator();
            FlexibleMolecule f = (FlexibleMolecule) am2;
            f.updateConstraints();
        }
    }

    /**
     * 
     * @return A molekulak es kotesek energiafuggvenyeinek erteke
     */
    @Override
    public double getFunctionValue() {
        // Rigid molecules add no internal energy.
        double fv = 0;
        if (!am1.isRigid()) {
            fv += ((FlexibleMolecule) am1).functionValue();
        }
        if (!am2.isRigid()) {
            fv += ((FlexibleMolecule) am2).functionValue();
        }
        
        // Example: internal energies summing to 1.5 and constraint energies 0.2 and 0.3 give 1.5 +
        // 2 * 0.5 = 2.5.
        double ext = 0;
        for (AlignmentConstraint ac : constr) {
            ext += ac.getEnergy();
        }
        // a kotesek energiaja dupla sullyal szamit
        return fv + 2 * ext;

    }

    /** Dihedralok gradienseinek vektorat adja vissza
     */
    @Override
    public double[] getFunctionGradient() {

        // Cleared because each molecule adds its share into the same array, and am2 receives the
        // array already filled by am1. Each call also counts a step and refreshes the visualizer
        // if one is set.
        Arrays.fill(gradient, 0);
        
        gradient = am1.gradient(gradient, constr);
        gradient = am2.gradient(gradient, constr);

        stepCount++;
        if (vis != null) {
            vis.showSteps();
        }

        return gradient;
    }

    /** 
     * variables-ben beallitja a szogertekeket, es 
     * az Atom-okban a koordinatakat
     */
    @Override
    public boolean setVariables(double[] vars) {
        // Each molecule reads its own slice using the offsets set in the constructor; the
        // quaternion is then refitted for the new conformation before the constraints are
        // refreshed. An alignment failure becomes unchecked, and the method otherwise returns
        // true.
        am1.setVariables(vars);
        am2.setVariables(vars);
        try {
            qua.align(constr, am2);
        } catch (AlignmentException ex) {
            throw new UnsupportedOperationException(ex);
        }
        update();

        return true;
    }


    @Override
    public void setGr(GradientOptimization gr) {
    }

    @Override
    public void fillStatus() {
        // The score is the plain sum of constraint energies, without the doubling used in
        // getFunctionValue; a null list gives 0.
        double f = 0;
        if (constr != null) {
            for (AlignmentConstraint c : constr) {
                f += c.getEnergy();
            }
        }
        
        statusOpt.setConstraintScore(f);
    }

    @Override
    public double[] getVariables() {
        // Returns the internal array itself, not a copy.
        return variables;
    }


}
