package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.BasicCheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.fixers.RemoveRadicalFixer;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The structure checker job: a runner checks a molecule on an action string configuration; fixing
 * through the runner is refused without the "Structure Checker" licence, and the fixer behind the
 * check mends the molecule.
 */
public class StructureCheckerJobTest {

    /** Ethyl radical bound to a ruthenium atom, drawn in 2D. */
    static Molecule radicalWithRuthenium() {
        // Both bonds are about 1.54 long: sqrt(0.77^2 + 1.33^2) = 1.54 for C2-Ru.
        Molecule mol = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.54, 0, 0);
        MolAtom ru = new MolAtom(44, 2.31, 1.33, 0);
        c1.setRadical(2);
        mol.add(c1);
        mol.add(c2);
        mol.add(ru);
        mol.add(new MolBond(c1, c2, 1));
        mol.add(new MolBond(c2, ru, 1));
        mol.setDim(2);
        return mol;
    }

    @Test
    public void runnerChecksAndFixingNeedsLicence() {
        Molecule mol = radicalWithRuthenium();
        BasicCheckerRunner runner = new BasicCheckerRunner(
                new ActionStringBasedConfigurationReader("radical->removeradical..rareelement..querybond"));
        runner.setMolecule(mol);
        List<StructureCheckerResult> results = runner.checkAndWait();
        assertEquals(2, results.size());
        assertEquals(StructureCheckerErrorType.RADICAL, results.get(0).getErrorType());
        assertEquals("1 radical atom found", results.get(0).getDescription());
        assertEquals(StructureCheckerErrorType.RARE_ELEMENT, results.get(1).getErrorType());
        assertEquals(44, results.get(1).getAtoms().get(0).getAtno());

        try {
            // Fixing through the runner needs the licence; the fixer used directly below does not.
            runner.fix();
            fail("fixing must need the Structure Checker licence");
        } catch (LicenseException e) {
            assertEquals("Structure Checker", e.getProduct());
        }

        // The result from the checking run still points at mol, so the fixer mends it directly.
        assertTrue(new RemoveRadicalFixer().fix(results.get(0)));
        assertEquals(0, mol.getAtom(0).getRadical());
        assertNull(new RadicalChecker().check(mol));
    }
}
