package beldetia.calculations.training.logp;

import beldetia.calculations.CriticalErrorCalculation;
import beldetia.calculations.training.TrainingModel;
import beldetia.marvin.io.formats.smiles.CdkConverter;
import beldetia.struc.Molecule;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.qsar.DescriptorValue;
import org.openscience.cdk.qsar.descriptors.molecular.ALOGPDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.JPlogPDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.XLogPDescriptor;
import org.openscience.cdk.qsar.result.DoubleArrayResult;
import org.openscience.cdk.qsar.result.DoubleResult;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Descriptors of the user trained logP model: the logP values of the three built-in methods
 * (atomic increments (JPlogP), XLogP and Ghose-Crippen ALOGP, computed by CDK). The trained model
 * is a linear recalibration of these values to the user's experimental data.
 */
public class LogPTrainingModel implements TrainingModel<Molecule> {

    /** Number of descriptors. */
    public static final int DESCRIPTOR_COUNT = 3;

    @Override
    public double[] getDescriptors(Molecule data, boolean forceData) {
        // The index order is the descriptor order the trained model expects: JPlogP, XLogP, then
        // ALOGP.
        double[] d = new double[DESCRIPTOR_COUNT];
        try {
            d[0] = atomicLogP(data);
            d[1] = xLogP(data);
            d[2] = aLogP(data);
        } catch (CDKException | RuntimeException e) {
            // On failure an all-zero row of full length is given when forceData is set, otherwise
            // an empty array marks the molecule as having no descriptors.
            return forceData ? new double[DESCRIPTOR_COUNT] : new double[0];
        }
        // A NaN from any of the three methods rejects the molecule the same way as an exception.
        for (double x : d) {
            if (Double.isNaN(x)) {
                return forceData ? new double[DESCRIPTOR_COUNT] : new double[0];
            }
        }
        return d;
    }

    /** Typed, aromatized CDK container of the molecule with implicit hydrogens. */
    static IAtomContainer toTypedCdk(Molecule mol) throws CDKException {
        // Structures failing the critical error check become a CDKException, so getDescriptors
        // treats them like a failed calculation.
        if (CriticalErrorCalculation.calculate(mol)) {
            throw new CDKException("Inconsistent molecular structure.");
        }
        IAtomContainer ac = CdkConverter.toCdk(mol, false);
        // Atom types are perceived before aromaticity, which depends on the configured atom types.
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
        Aromaticity.cdkLegacy().apply(ac);
        return ac;
    }

    /** logP as the sum of the atomic increments. */
    static double atomicLogP(Molecule mol) throws CDKException {
        double s = 0;
        for (double x : atomicIncrements(mol)) {
            s += x;
        }
        return s;
    }

    /**
     * Atomic logP increments (JPlogP atom contributions) of the molecule's atoms, the contributions
     * of the hydrogens added to their heavy atom; explicit hydrogen atoms get 0.
     */
    static double[] atomicIncrements(Molecule mol) throws CDKException {
        IAtomContainer ac = toTypedCdk(mol);
        // n counts only the molecule's own atoms; the loop relies on the hydrogens made explicit
        // below being appended after them, at indices n and above.
        int n = ac.getAtomCount();
        IAtomContainer h;
        try {
            // The clone gets the explicit hydrogens, so ac and n stay unchanged.
            h = ac.clone();
        } catch (CloneNotSupportedException e) {
            throw new CDKException(e.getMessage(), e);
        }
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(h);
        double[] contrib = AtomContributions.of(h);
        double[] inc = new double[n];
        for (int i = 0; i < h.getAtomCount(); i++) {
            IAtom a = h.getAtom(i);
            int target = i;
            // Both the added hydrogens and the molecule's own explicit hydrogens are moved to
            // their heavy atom; index i below n must be the same atom in mol and in the CDK
            // container. Example: methane given as one carbon (n = 1) gives five atoms in h, and
            // inc[0] is the carbon's contribution plus those of the four hydrogens.
            if (a.getAtomicNumber() == 1 && (i >= n || mol.getAtom(i).getAtno() == 1)) {
                // a hydrogen counts for the heavy atom it is bound to
                for (IAtom nb : h.getConnectedAtomsList(a)) {
                    if (nb.getAtomicNumber() != 1) {
                        // With several heavy neighbours the last one gets the contribution; a
                        // hydrogen with none keeps its own index.
                        target = h.indexOf(nb);
                    }
                }
            }
            // Contributions landing at indices of added atoms are dropped, as inc has room only
            // for the molecule's atoms.
            if (target < n) {
                inc[target] += contrib[i];
            }
        }
        return inc;
    }

    static double xLogP(Molecule mol) throws CDKException {
        XLogPDescriptor d = new XLogPDescriptor();
        // XLogP is computed on the container with implicit hydrogens.
        DescriptorValue v = d.calculate(toTypedCdk(mol));
        check(v);
        return ((DoubleResult) v.getValue()).doubleValue();
    }

    static double aLogP(Molecule mol) throws CDKException {
        IAtomContainer h = toTypedCdk(mol);
        // ALOGP is computed with the hydrogens as explicit atoms.
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(h);
        DescriptorValue v = new ALOGPDescriptor().calculate(h);
        check(v);
        // The first value of the ALOGP result array is ALogP.
        return ((DoubleArrayResult) v.getValue()).get(0);
    }

    private static void check(DescriptorValue v) throws CDKException {
        // CDK descriptors report their errors inside the value instead of throwing; rethrowing
        // makes getDescriptors reject the molecule.
        if (v.getException() != null) {
            throw new CDKException(v.getException().getMessage(), v.getException());
        }
    }

    /**
     * JPlogP atom contributions. CDK computes JPlogP as a sum of atom type coefficients but keeps
     * the per atom type code private, so it is read through reflection.
     */
    private static final class AtomContributions extends JPlogPDescriptor {

        /**
         * The subclass is only a way to reach JPlogPCalculator and WEIGHTS_CURR, which
         * JPlogPDescriptor keeps protected.
         */
        private static double[] of(IAtomContainer withExplicitH) throws CDKException {
            return new AtomContributions().contributions(withExplicitH);
        }

        private double[] contributions(IAtomContainer h) throws CDKException {
            JPlogPCalculator calc = new JPlogPCalculator(WEIGHTS_CURR);
            Map<Integer, Double> coeffs = calc.getCoeffs();
            try {
                // This depends on the private method name and signature in CDK; if they are
                // missing the error becomes a CDKException and the molecule gets no descriptors.
                Method code = JPlogPCalculator.class.getDeclaredMethod("getAtomTypeCode", IAtom.class);
                code.setAccessible(true);
                double[] c = new double[h.getAtomCount()];
                for (int i = 0; i < c.length; i++) {
                    Double x = coeffs.get((Integer) code.invoke(calc, h.getAtom(i)));
                    // Atom type codes without a coefficient contribute 0.
                    c[i] = x == null ? 0 : x;
                }
                return c;
            } catch (ReflectiveOperationException e) {
                throw new CDKException("JPlogP atom typing is not available: " + e, e);
            }
        }
    }
}
