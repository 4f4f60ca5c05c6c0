package beldetia.fixers;

import beldetia.checkers.RadicalChecker;
import beldetia.checkers.ValenceErrorChecker;
import beldetia.checkers.logger.CheckerLogPattern;
import beldetia.checkers.logger.CheckerLoggerGroup;
import beldetia.checkers.logger.PropertyCheckerLogger;
import beldetia.checkers.logger.TemplateBasedLogger;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Valence errors and their fix, and the loggers of a fix run. */
public class ValenceAndLoggingTest {

    /** A nitrogen with four carbon neighbours and no charge. */
    private static Molecule neutralAmmonium() {
        Molecule mol = new Molecule();
        MolAtom n = new MolAtom(7, 0, 0, 0);
        mol.add(n);
        for (int i = 0; i < 4; i++) {
            // Places the four carbons at 0°, 90°, 180° and 270° on a circle of radius 1.54, so all
            // four C–N bonds are 1.54 long and the drawing is flat.
            MolAtom c = new MolAtom(6, Math.cos(i * Math.PI / 2) * 1.54, Math.sin(i * Math.PI / 2) * 1.54, 0);
            mol.add(c);
            mol.add(new MolBond(n, c, 1));
        }
        mol.setDim(2);
        return mol;
    }

    @Test
    public void overbondedNitrogenIsChargedBehindTheLicenceCheck() {
        Molecule mol = neutralAmmonium();
        // Four single bonds on an uncharged nitrogen is one bond too many, so the checker reports
        // the nitrogen (atomic number 7) as the first result atom.
        StructureCheckerResult r = new ValenceErrorChecker().check(mol);
        assertNotNull(r);
        assertEquals(7, r.getAtoms().get(0).getAtno());
        try {
            // The licence check comes before any change, so the charge must still be 0 after the
            // exception.
            new ValenceFixer().fix(r);
            fail("the valence fixer needs the Structure Checker licence");
        } catch (LicenseException expected) {
            assertEquals(0, mol.getAtom(0).getCharge());
        }
        // chargeAtoms, called directly, is not behind the licence check. A +1 charge makes the
        // four bonds valid, so a second check returns null.
        assertTrue(ValenceFixer.chargeAtoms(r));
        assertEquals(1, mol.getAtom(0).getCharge());
        assertNull(new ValenceErrorChecker().check(mol));
    }

    @Test
    public void loggersRecordFoundFixedAndRemainingProblems() throws Exception {
        Molecule mol = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        c.setRadical(2);
        mol.add(c);
        mol.setName("methyl");
        List<StructureCheckerResult> found = Collections.singletonList(new RadicalChecker().check(mol));
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        ByteArrayOutputStream summary = new ByteArrayOutputStream();
        TemplateBasedLogger csvLogger = new TemplateBasedLogger(CheckerLogPattern.CSV_FULL, csv);
        csvLogger.setFileName("in.sdf");
        CheckerLoggerGroup group = new CheckerLoggerGroup();
        group.add(new PropertyCheckerLogger());
        group.add(csvLogger);
        group.add(new TemplateBasedLogger(CheckerLogPattern.FIX_MODE_PATTERN, summary));
        // A null member must be skipped by every group call, or the run below throws.
        group.add(null);

        group.onFirstCheck(mol, found);
        RemoveRadicalFixer fixer = new RemoveRadicalFixer();
        // Arguments are evaluated left to right, so the clone holds the molecule before fixer.fix
        // removes the radical.
        group.onFix(mol.cloneMolecule(), mol, found.get(0), fixer, fixer.fix(found.get(0)));
        // An empty remaining list gives an empty REMAINING property and an empty last CSV column.
        group.onLastCheck(mol, Collections.<StructureCheckerResult>emptyList());
        // The stream contents are asserted only after close, when the template loggers have
        // written everything.
        group.close();

        assertEquals("1 radical atom found", mol.getPropertyObject(PropertyCheckerLogger.FOUND));
        assertEquals("Remove Radical", mol.getPropertyObject(PropertyCheckerLogger.FIXES));
        assertEquals("", mol.getPropertyObject(PropertyCheckerLogger.REMAINING));
        // The first molecule gets index 1.
        assertEquals("File,Index,Name,Problems Found,Fixes Applied,Problems Remaining\n"
                + "in.sdf,1,methyl,1 radical atom found,Remove Radical,\n", csv.toString(StandardCharsets.UTF_8.name()));
        assertEquals("Checked 1 molecules, 1 with problems, 1 fixed\n", summary.toString(StandardCharsets.UTF_8.name()));
    }
}
