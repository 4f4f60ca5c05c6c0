package beldetia.calculations.nmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Proton-proton coupling constants of the coupling predictor.
 */
public class NMRCouplingConstantPredictorTest {

    /**
     * The matrix is lower triangular without a diagonal. Row a-1 holds atom a's couplings with
     * atoms 0 to a-1, so the larger index picks the row.
     */
    private static double coupling(double[][] j, int a, int b) {
        return a > b ? j[a - 1][b] : j[b - 1][a];
    }

    private static List<Integer> hydrogensOf(Molecule mol, int atom) {
        List<Integer> result = new ArrayList<Integer>();
        for (MolAtom ligand : mol.getAtom(atom).getLigands()) {
            if (ligand.getAtno() == 1) {
                result.add(mol.indexOf(ligand));
            }
        }
        return result;
    }

    @Test
    public void eachCyclopentaneHydrogenHasOneCisAndOneTransNeighbour() throws Exception {
        Molecule mol = MolImporter.importMol("C1CCCC1");
        // Couplings are indexed by hydrogen atoms, so hydrogens must be explicit before
        // prediction.
        Hydrogenize.convertImplicitHToExplicit(mol);
        double[][] j = new NMRCouplingConstantPredictor().predictNMRCoupling(mol, NMRSpectrum.Nucleus.H1);
        List<Integer> h0 = hydrogensOf(mol, 0);
        List<Integer> h1 = hydrogensOf(mol, 1);
        assertEquals(2, h0.size());
        assertEquals(2, h1.size());
        for (int h : h1) {
            // one hydrogen of the neighbouring CH2 is cis (0 degrees), the other trans
            assertTrue(Math.abs(coupling(j, h, h0.get(0)) - coupling(j, h, h0.get(1))) > 0.5);
        }
    }
}
