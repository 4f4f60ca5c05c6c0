package beldetia.calculator;

import beldetia.calculations.CriticalErrorCalculation;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class ProgressableCalculatorTest {

    /** A calculator whose check returns fixed errors, or throws if they are null. */
    private static class FixedCalculator extends ProgressableCalculator<Molecule, Integer> {
        /**
         * Null only when the constructor gets a null array; check then throws instead of returning
         * errors.
         */
        final List<CalculatorInputValidator.CalculatorError> errors;

        FixedCalculator(CalculatorInputValidator.CalculatorError... errors) {
            // Keeps the varargs order, which the joined message depends on; no arguments give an
            // empty list, so check reports nothing.
            this.errors = errors == null ? null : Arrays.asList(errors);
        }

        @Override
        public List<CalculatorInputValidator.CalculatorError> check(Molecule data) {
            if (errors == null) {
                throw new IllegalStateException("check failed");
            }
            return errors;
        }

        @Override
        public Integer calculate(Molecule data) {
            checkData(data, "count", null);
            return data.getAtomCount();
        }

        @Override
        public String getProductName() {
            return "Solubility Plugin";
        }

        /**
         * calculate always passes a null logger, so this overload is the only way a test can hand
         * one in.
         */
        void check(Molecule data, CalculatorLogger logger) {
            checkData(data, "count", logger);
        }
    }

    private static Molecule chain(int... atnos) {
        Molecule mol = new Molecule();
        MolAtom prev = null;
        for (int z : atnos) {
            MolAtom a = new MolAtom(z);
            mol.add(a);
            if (prev != null) {
                mol.add(new MolBond(prev, a, 1));
            }
            prev = a;
        }
        return mol;
    }

    @Test
    public void validDataIsCalculatedAndLicenceIsRefused() throws Exception {
        FixedCalculator calc = new FixedCalculator();
        // No errors are configured, so the data passes and the C-O chain counts 2 atoms.
        assertEquals(Integer.valueOf(2), calc.calculate(chain(6, 8)));
        // No licence is present for the product getProductName returns, so checkLicense must throw
        // LicenseException.
        assertFalse(calc.isLicensed());
        try {
            calc.checkLicense();
            fail("licence check passed without a licence");
        } catch (LicenseException expected) {
        }
    }

    @Test
    public void checkErrorsAreJoinedLoggedAndThrown() {
        FixedCalculator calc = new FixedCalculator(CalculatorInputValidator.CalculatorError.QUERY,
                CalculatorInputValidator.CalculatorError.VALENCE);
        Molecule mol = chain(6, 6);
        mol.setName("ethane");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The exception message joins the error messages with "\n", in the order check returned
        // them.
        String expected = CalculatorInputValidator.CalculatorError.QUERY.getMessage() + "\n"
                + CalculatorInputValidator.CalculatorError.VALENCE.getMessage();
        try {
            calc.check(mol, new CalculatorLogger(new PrintStream(out, true)));
            fail("invalid data passed");
        } catch (IllegalArgumentException e) {
            assertEquals(expected, e.getMessage());
        }
        // The logged line is "<name given to checkData>: <molecule name>: <message>", with every
        // "\n" turned into the platform line separator and one separator at the end.
        assertEquals("count: ethane: " + expected.replace("\n", System.lineSeparator()) + System.lineSeparator(),
                out.toString());
    }

    @Test
    public void failingCheckLetsDataPass() {
        PrintStream err = System.err;
        // Whatever the failing check writes to System.err is kept out of the test output; the
        // finally block restores the real stream for later tests.
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            // A check that throws counts as no errors, so the single carbon passes and gives 1.
            assertEquals(Integer.valueOf(1), new FixedCalculator((CalculatorInputValidator.CalculatorError[]) null)
                    .calculate(chain(6)));
        } finally {
            System.setErr(err);
        }
    }

    @Test
    public void criticalErrors() {
        assertFalse(CriticalErrorCalculation.calculate(chain(6, 6, 8)));
        // carbon with five neighbours
        Molecule mol = chain(6);
        for (int i = 0; i < 5; i++) {
            MolAtom c = new MolAtom(6);
            mol.add(c);
            mol.add(new MolBond(mol.getAtom(0), c, 1));
        }
        assertTrue(CriticalErrorCalculation.calculate(mol));
        // hydrogen between two carbons
        assertTrue(CriticalErrorCalculation.calculate(chain(6, 1, 6)));
        // hexavalent sulfur is allowed, row 3 holds more than an octet
        Molecule sf6 = chain(16);
        for (int i = 0; i < 6; i++) {
            MolAtom f = new MolAtom(9);
            sf6.add(f);
            sf6.add(new MolBond(sf6.getAtom(0), f, 1));
        }
        assertFalse(CriticalErrorCalculation.calculate(sf6));
        // more positive charge than electrons
        Molecule h = chain(1);
        h.getAtom(0).setCharge(2);
        assertTrue(CriticalErrorCalculation.calculate(h));
        // isMetal takes the atomic number next to the atom: 26 counts as a metal, 6 does not.
        assertTrue(CriticalErrorCalculation.isMetal(26, new MolAtom(26)));
        assertFalse(CriticalErrorCalculation.isMetal(6, new MolAtom(6)));
    }
}
