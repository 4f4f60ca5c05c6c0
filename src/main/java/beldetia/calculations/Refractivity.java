package beldetia.calculations;

import beldetia.marvin.io.formats.smiles.CdkConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.openscience.cdk.charges.Polarizability;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Molar refractivity by additive atomic increments. Each atom and each of its implicit
 * hydrogens contributes its atomic polarizability by element and hybridization (Kang and Jhon,
 * Theor. Chim. Acta 1982, 61, 41; the CDK's table), turned into molar refraction by the
 * Lorentz-Lorenz relation R = 4/3 &pi; N<sub>A</sub> &alpha; (cm<sup>3</sup>/mol for &alpha; in
 * &Aring;<sup>3</sup>).
 */
public class Refractivity {

    /** 4/3 &pi; N<sub>A</sub> 10<sup>-24</sup>: cm<sup>3</sup>/mol of one &Aring;<sup>3</sup> of polarizability. */
    private static final double LORENTZ_LORENZ = 4.0 / 3.0 * Math.PI * 6.02214076e23 * 1e-24;

    private Molecule mol;
    /** Per atom: the sum, the atom's own increment, the increment of its implicit hydrogens. */
    private double[][] increments = new double[0][];
    private double refractivity = Double.NaN;
    private boolean criticalError = false;

    /**
     * A new molecule drops the old results, so the getters give NaN until calcAtomicRefrac runs
     * again.
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        increments = new double[0][];
        refractivity = Double.NaN;
        criticalError = false;
    }

    /** The molecule set last. */
    public Molecule getMolecule() {
        return mol;
    }

    /**
     * Calculates the increments of the atoms and their sum. A structure with critical errors (see
     * {@link CriticalErrorCalculation}), or with an element that has no increment (e.g. metals),
     * sets the critical error flag and gets no values.
     */
    public void calcAtomicRefrac() {
        int n = mol.getAtomCount();
        increments = new double[n][];
        refractivity = Double.NaN;
        criticalError = CriticalErrorCalculation.calculate(mol);
        if (criticalError) {
            return;
        }
        // The loop pairs ac.getAtom(i) with mol.getAtom(i), so the conversion has to keep the atom
        // order.
        IAtomContainer ac = CdkConverter.toCdk(mol, false);
        Polarizability kj = new Polarizability();
        IAtom h = ac.getBuilder().newInstance(IAtom.class, "H");
        // One increment serves every implicit hydrogen, whatever atom it sits on. Each Å³ of
        // polarizability gives about 2.52 cm³/mol (4/3 · π · 0.6022).
        double hIncrement = kj.getPolarizabilitiyFactorForAtom(ac, h) * LORENTZ_LORENZ;
        double sum = 0;
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            double own = kj.getPolarizabilitiyFactorForAtom(ac, ac.getAtom(i)) * LORENTZ_LORENZ;
            // A non-positive factor means the element has no table entry. The whole result is
            // dropped and the increments are emptied, so the getters return NaN.
            if (own <= 0) {
                criticalError = true;
                increments = new double[0][];
                return;
            }
            // A negative implicit hydrogen count is treated as none.
            double hs = Math.max(0, a.getImplicitHcount()) * hIncrement;
            increments[i] = new double[] {own + hs, own, hs};
            sum += own + hs;
        }
        refractivity = sum;
    }

    /**
     * The increments of an atom: [0] the atom with its implicit hydrogens, [1] the atom alone,
     * [2] its implicit hydrogens; NaN values before a successful calculation.
     */
    public double[] getAtomRefracIncrement(int i) {
        // An index at or past the array length gets a NaN triple instead of an exception.
        return i < increments.length ? increments[i] : new double[] {Double.NaN, Double.NaN, Double.NaN};
    }

    /** The molar refractivity of the molecule (cm<sup>3</sup>/mol); NaN if not calculated. */
    public double getRefractivity() {
        return refractivity;
    }

    /** Whether the last calculation failed for the structure. */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }
}
