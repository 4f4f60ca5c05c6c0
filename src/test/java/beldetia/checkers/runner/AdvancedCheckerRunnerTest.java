package beldetia.checkers.runner;

import beldetia.checkers.FixMode;
import beldetia.checkers.RadicalChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.fixers.RemoveRadicalFixer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How the advanced runner follows a checker's fix mode (the fixing behind the licence check). */
public class AdvancedCheckerRunnerTest {

    private static Molecule radical() {
        Molecule mol = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        c.setRadical(2);
        mol.add(c);
        return mol;
    }

    private static boolean fixWith(FixMode mode, boolean fallBack) {
        Molecule mol = radical();
        AdvancedCheckerRunner runner = new AdvancedCheckerRunner(new ActionStringBasedConfigurationReader("radical")) {
            // This decides what ASK does: fix when falling back to the basic runner, otherwise
            // not.
            @Override
            protected boolean isFallBackToBasic() {
                return fallBack;
            }
        };
        runner.setMolecule(mol);
        StructureChecker checker = runner.getCheckerConfiguration().get(0);
        checker.getDescriptor().setFixMode(mode);
        StructureCheckerResult result = checker.check(mol);
        boolean fixed = runner.fix(checker, result);
        // The radical value stays 2 unless the fix happened.
        assertEquals(fixed ? 0 : 2, mol.getAtom(0).getRadical());
        return fixed;
    }

    @Test
    public void fixModeDecidesWhetherAndHowToFix() {
        StructureChecker checker = new ActionStringBasedConfigurationReader("radical").getCheckerList().get(0);
        assertTrue(checker instanceof RadicalChecker);
        assertEquals(FixMode.FIX, checker.getDescriptor().getFixMode());
        assertEquals(RemoveRadicalFixer.class.getName(), checker.getDescriptor().getFixerClassName());

        // FIX fixes without fallback, DO_NOT_FIX never fixes even with it, and ASK fixes only with
        // fallback.
        assertTrue(fixWith(FixMode.FIX, false));
        assertFalse(fixWith(FixMode.DO_NOT_FIX, true));
        assertFalse(fixWith(FixMode.ASK, false));
        assertTrue(fixWith(FixMode.ASK, true));
    }
}
