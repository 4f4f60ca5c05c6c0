/*
 * Computes BCUT values for a molecule. It standardizes the molecule and builds one symmetric
 * atom-by-atom matrix whose off-diagonal entries encode bonds; then, for each configured type, it
 * writes an atom property onto the diagonal and stores chosen eigenvalues into the BCUT through
 * its package-private setters. It runs behind BCUT.generate via BCUTParameters.generate, and
 * BCUTParameters creates it in initParameters. The eigenvalue, charge and hydrogen-bond
 * calculators are created once and reused on each call, each being given the new matrix or
 * molecule before use.
 */
package beldetia.descriptors;

import beldetia.calculations.AtomPolarizability;
import beldetia.calculations.Charge;
import beldetia.calculations.Interaction;
import beldetia.core.util.BondTable;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.SymEigenValues;

public class BCUTGenerator extends MDGenerator {

    /** Symmetric matrix eigenvalue analizer instance */
    private SymEigenValues ev = null;

    /** Charge calculator instance */
    private Charge chargeCalculator = null;

    /** H bond interaction calculator instance */
    private Interaction hBondCalculator = null;

    /** Creates a new BCUTGenerator instance */
    public BCUTGenerator() {
        ev = new SymEigenValues();

        chargeCalculator = new Charge();
        hBondCalculator = new Interaction();
    }

    public String[] generate(Molecule m, MolecularDescriptor d)
            throws MDGeneratorException {

        BCUTParameters params = ((BCUTParameters) d.getParameters());
        BCUT b = (BCUT) d;
        // The license check comes first, so nothing is computed when it fails.
        b.startGeneration();

        // All matrix indices refer to atoms of the standardized molecule, not of m.
        Molecule stdMol = params.standardize(m);

        int atomCount = stdMol.getAtomCount();
        // An empty molecule has no matrix, so every configured value is set to 0, and null is
        // returned as on the normal path.
        if (atomCount == 0) {
            generateEmpty(d);
            return null;
        }

        // off-diagonal Burden matrix entries from the bonds
        double[][] burden = new double[atomCount][atomCount];
        BondTable conn = stdMol.getBondTable();
        // Only the lower triangle is computed and then mirrored. Unbonded pairs get 0.001,
        // aromatic bonds 0.15 and other bonds 0.1 times the bond type, plus 0.01 when either atom
        // has only one bond; e.g. a bond of type 1 to a terminal atom gives 0.11.
        for (int i=0; i<atomCount; i++)
            for (int j=0; j<i; j++) {
                if (conn.getBondIndex(i,j) == -1)
                    burden[i][j] = 0.001;
                else {
                    MolBond bond = stdMol.getBond(conn.getBondIndex(i,j));
                    burden[i][j] = (bond.getFlags() & MolBond.AROMATIC) != 0 ? 
                        0.15 : 0.1 * bond.getType();
                    if (bond.getAtom1().getBondCount() == 1
                            || bond.getAtom2().getBondCount() == 1)
                        burden[i][j] += 0.01;
                }
                burden[j][i] = burden[i][j];
            }
        
        for (int idx=0; idx<params.getTypeCount(); idx++) {
            // clone copies only the outer array, so the rows are shared with burden; each branch
            // rewrites the whole diagonal, which replaces the previous type's values before the
            // eigenvalues are taken.
            double[][] burdenClone = burden.clone();
            if (params.getType(idx).equals("Burden")) {
                for (int i=0; i<atomCount; i++)
                    burdenClone[i][i] = stdMol.getAtom(i).getAtno();
            } else if (params.getType(idx).equals("Charge")) {
                chargeCalculator.setMolecule(stdMol);
                chargeCalculator.calcCharges();
                for (int i=0; i<atomCount; i++)
                    burdenClone[i][i] = chargeCalculator.getAccumulatedCharge(i);
            } else if (params.getType(idx).equals("Polarizability")) {
                AtomPolarizability atomPolarizability = new AtomPolarizability(stdMol);
                for (int i=0; i<atomCount; i++)
                    burdenClone[i][i] = atomPolarizability.calculate(i);
            } else if (params.getType(idx).equals("HBond")) {
                hBondCalculator.setMolecule(stdMol);
                hBondCalculator.calcAcceptorDonorCount();
                for (int i=0; i<atomCount; i++)
                    burdenClone[i][i] = hBondCalculator.getDonorSiteCountListOfMacroState()[i] +
                        hBondCalculator.getAcceptorSiteCountListOfMacroState()[i];
            } else
                throw new MDGeneratorException("Unknown BCUT descriptor type: " + params.getType(idx));

            ev.setSymMatr(burdenClone);

            // The lowest values are taken from the start of the eigenvalue list and the highest
            // from its end; slots beyond the eigenvalue count get 0, e.g. 3 atoms with Highest=4
            // take indices 2, 1 and 0, then 0.
            for (int i = 0; i < params.getLowestEigenvaluesCount(idx); i++)
                b.setLowestEigenvalue(idx, i, i < ev.size() ? (float) ev.getRealEigenvalue(i) : 0f);

            for (int i = 0; i < params.getHighestEigenvaluesCount(idx); i++)
                b.setHighestEigenvalue(idx, i,
                        i < ev.size() ? (float) ev.getRealEigenvalue(ev.size() - 1 - i) : 0f);
        }

        return null;
    }

    /**
     * Writes 0 into every configured slot, so an empty molecule still yields a fully set
     * descriptor.
     */
    private void generateEmpty(MolecularDescriptor d) {

        BCUTParameters params = ((BCUTParameters) d.getParameters());
        BCUT b = (BCUT) d;

        for (int idx=0; idx<params.getTypeCount(); idx++) {
            for (int i = 0; i < params.getLowestEigenvaluesCount(idx); i++)
                b.setLowestEigenvalue(idx, i, 0f);

            for (int i = 0; i < params.getHighestEigenvaluesCount(idx); i++)
                b.setHighestEigenvalue(idx, i, 0f);
        }
    }
}
