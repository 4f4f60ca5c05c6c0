package beldetia.calculations;

import beldetia.marvin.io.formats.smiles.CdkConverter;
import beldetia.struc.Molecule;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.qsar.DescriptorValue;
import org.openscience.cdk.qsar.descriptors.molecular.TPSADescriptor;
import org.openscience.cdk.qsar.result.DoubleResult;

/**
 * Topological polar surface area (Ertl, Rohde and Selzer, J. Med. Chem. 2000, 43, 3714): the sum
 * of the tabulated surface contributions of the polar atoms by their bonding environment, by the
 * CDK's table of that paper. Sulfur and phosphorus atoms are left out by default.
 */
public class TPSA {

    private Molecule mol;
    private boolean excludeSulfur = true;
    private boolean excludePhosphorus = true;
    private double tpsa = Double.NaN;
    private boolean criticalError = false;

    public void setMolecule(Molecule mol) {
        this.mol = mol;
        tpsa = Double.NaN;
        criticalError = false;
    }

    /** Whether sulfur atoms are left out of the surface (default true). */
    public void excludeSulfur(boolean exclude) {
        excludeSulfur = exclude;
    }

    /** Whether phosphorus atoms are left out of the surface (default true). */
    public void excludePhosphorus(boolean exclude) {
        excludePhosphorus = exclude;
    }

    /**
     * Calculates the surface of the molecule set last. A molecule with critical structural errors
     * (see {@link CriticalErrorCalculation}) or one the descriptor cannot type sets the critical
     * error flag and gets no value.
     */
    public void calcTPSA() {
        tpsa = Double.NaN;
        // A missing molecule is reported through the flag, not by an exception.
        criticalError = mol == null || CriticalErrorCalculation.calculate(mol);
        if (criticalError) {
            return;
        }
        try {
            IAtomContainer ac = CdkConverter.toCdk(mol, false);
            // The loop reads mol.getAtom(i) for container atom i, so the conversion has to keep
            // the atom order.
            for (int i = 0; i < ac.getAtomCount(); i++) {
                int z = mol.getAtom(i).getAtno();
                if (z == 16 && excludeSulfur || z == 15 && excludePhosphorus) {
                    // an unnamed atom has no contribution; the neighbours keep their bonds
                    IPseudoAtom pa = ac.getBuilder().newInstance(IPseudoAtom.class, "*");
                    // With no hydrogens, the pseudo atom adds no polar contribution. Copying the
                    // aromatic flag keeps the neighbours' ring typing as it was.
                    pa.setImplicitHydrogenCount(0);
                    pa.setIsAromatic(ac.getAtom(i).isAromatic());
                    ac.setAtom(i, pa);
                }
            }
            TPSADescriptor d = new TPSADescriptor();
            // aromaticity as the molecule has it (standardized by the caller)
            d.setParameters(new Object[] {Boolean.FALSE});
            DescriptorValue v = d.calculate(ac);
            // The descriptor reports a typing failure inside the value instead of throwing.
            if (v.getException() != null) {
                criticalError = true;
                return;
            }
            tpsa = ((DoubleResult) v.getValue()).doubleValue();
        } catch (Exception e) {
            // Any failure, conversion included, leaves tpsa at the NaN set at the start.
            criticalError = true;
        }
    }

    /** The surface in square angstroms; NaN before a calculation or after a failed one. */
    public double getTPSA() {
        return tpsa;
    }

    /** Whether the last calculation failed for the structure. */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }
}
