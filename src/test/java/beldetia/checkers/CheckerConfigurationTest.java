package beldetia.checkers;

import beldetia.checkers.registry.CheckerFixerRegistry;
import beldetia.checkers.runner.BasicCheckerRunner;
import beldetia.checkers.runner.configuration.ConfigurationConverter;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.checkers.runner.configuration.writer.XMLBasedConfigurationWriter;
import beldetia.fixers.AddChiralFlagFixer;
import beldetia.fixers.CleanFixer;
import beldetia.fixers.RemoveRadicalFixer;
import beldetia.fixers.RemoveExplicitHydrogenFixer;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Reading and writing checker configurations, and the checker-fixer registry. */
public class CheckerConfigurationTest {

    private static ByteArrayInputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void actionStringGivesCheckersSettingsAndFixers() {
        // Checkers are separated by "..", settings follow ":" as name=value, and "->" names the
        // fixer, giving three checkers here.
        List<StructureChecker> list = new ActionStringBasedConfigurationReader(
                "ratom:all=false:linker=false..radical->removeradical..bondlength").getCheckerList();
        assertEquals(3, list.size());
        RatomChecker ratom = (RatomChecker) list.get(0);
        assertFalse(ratom.isSearchAll());
        assertFalse(ratom.isSearchLinker());
        // Settings left out keep their defaults, so nested stays true.
        assertTrue(ratom.isSearchNested());
        // Naming a fixer after "->" sets the fix mode to FIX.
        assertEquals(FixMode.FIX, list.get(1).getDescriptor().getFixMode());
        assertEquals(RemoveRadicalFixer.class.getName(), list.get(1).getDescriptor().getFixerClassName());
        // without a fixer the highest priority registered fixer is configured
        assertEquals(CleanFixer.class.getName(), list.get(2).getDescriptor().getFixerClassName());
    }

    @Test
    public void badEntriesBecomeInvalidCheckers() {
        // An unknown checker, an unknown setting and an unknown fixer each give an InvalidChecker
        // in its own position; the list keeps input order, so the last entry is still a
        // RadicalChecker.
        List<StructureChecker> list = new ActionStringBasedConfigurationReader(
                "nosuchchecker..ratom:nosuchsetting=1..radical->nosuchfixer..radical").getCheckerList();
        assertEquals(4, list.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(list.get(i) instanceof InvalidChecker);
            assertFalse(list.get(i).isValid());
        }
        assertTrue(list.get(3) instanceof RadicalChecker);

        // One invalid entry makes checkAndWait throw IllegalStateException unless configuration
        // errors are ignored.
        BasicCheckerRunner runner = new BasicCheckerRunner(new ActionStringBasedConfigurationReader("nosuchchecker..radical"));
        runner.setMolecule(StructureCheckerJobTest.radicalWithRuthenium());
        try {
            runner.checkAndWait();
            fail("an invalid configuration must fail unless its errors are ignored");
        } catch (IllegalStateException expected) {
            // refused
        }
        runner.setIgnoreConfigurationErrors(true);
        // With errors ignored, only the radical checker runs and reports its one result.
        assertEquals(1, runner.checkAndWait().size());

        // Truncated XML gives a single InvalidChecker instead of an exception.
        List<StructureChecker> broken = new XMLBasedConfigurationReader(xml("<checkers><checker")).getCheckerList();
        assertEquals(1, broken.size());
        assertTrue(broken.get(0) instanceof InvalidChecker);
    }

    @Test
    public void xmlRoundTripKeepsSettings() {
        RatomChecker ratom = new RatomChecker();
        ratom.setSearchAll(false);
        ratom.getDescriptor().setCustomName("Linkers");
        ratom.getDescriptor().setFixMode(FixMode.DO_NOT_FIX);
        AbbreviatedGroupChecker abbrev = new AbbreviatedGroupChecker();
        abbrev.setSearchExpanded(false);
        abbrev.setExcluded(AbbreviatedGroupChecker.Abbreviations.parse("Ph, Me"));
        RadicalChecker radical = new RadicalChecker();
        radical.getDescriptor().setFixMode(FixMode.FIX);
        radical.getDescriptor().setFixerClassName(RemoveRadicalFixer.class.getName());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLBasedConfigurationWriter().writeConfiguration(Arrays.<StructureChecker>asList(ratom, abbrev, radical), out);
        List<StructureChecker> read = new XMLBasedConfigurationReader(new ByteArrayInputStream(out.toByteArray())).getCheckerList();

        assertEquals(3, read.size());
        RatomChecker r = (RatomChecker) read.get(0);
        assertFalse(r.isSearchAll());
        // linker was never set, so its default true is written and read back.
        assertTrue(r.isSearchLinker());
        assertEquals("Linkers", r.getDescriptor().getCustomName());
        assertEquals(FixMode.DO_NOT_FIX, r.getDescriptor().getFixMode());
        AbbreviatedGroupChecker a = (AbbreviatedGroupChecker) read.get(1);
        assertFalse(a.isSearchExpanded());
        assertTrue(a.getExcluded().contains("Me"));
        assertEquals(RemoveRadicalFixer.class.getName(), read.get(2).getDescriptor().getFixerClassName());

        // The action string lists every setting of a checker in name order; the DO_NOT_FIX checker
        // gets no "->" and the custom name is not part of the string.
        assertEquals("ratom:all=false:disconnected=true:generic=true:linker=true:nested=true"
                        + "..abbreviatedgroup:contracted=true:expanded=false:excluded=Ph, Me"
                        + "..radical->removeradical",
                ConfigurationConverter.getActionStringValueOf(new ByteArrayInputStream(out.toByteArray())));
    }

    @Test
    public void registryPairsFixersByErrorTypeAndPriority() {
        CheckerFixerRegistry registry = new CheckerFixerRegistry();
        List<StructureFixer> lengthFixers = registry.getFixer(StructureCheckerErrorType.BOND_LENGTH);
        // CleanFixer leads the bond length list, which is why a checker configured without a fixer
        // gets it.
        assertEquals(CleanFixer.class, lengthFixers.get(0).getClass());
        // Fixers come in non-increasing priority order; equal priorities are allowed.
        for (int i = 1; i < lengthFixers.size(); i++) {
            assertTrue(lengthFixers.get(i - 1).getDescriptor().getPriority() >= lengthFixers.get(i).getDescriptor().getPriority());
        }
        assertTrue(registry.getFixer(StructureCheckerErrorType.RADICAL).get(0) instanceof RemoveRadicalFixer);
        // An error type without fixers gives an empty list, not null.
        assertTrue(registry.getFixer(StructureCheckerErrorType.RING_STRAIN).isEmpty());
        // a token shared with a deprecated fixer names its successor
        assertSame(AddChiralFlagFixer.class, registry.getFixerClass("addchiralflag"));
        assertSame(RemoveExplicitHydrogenFixer.class, registry.getFixerClass("RemoveExplicitH"));
        assertSame(RareElementChecker.class, registry.getCheckerClass("rare"));
        List<StructureChecker> offered = beldetia.structurechecker.factory.CheckerFixerFactory.getInstance().getAvailableCheckers();
        // The factory offers one checker for each registered checker class.
        assertEquals(registry.getCheckerClasses().size(), offered.size());
    }

    @Test
    public void clonedCheckerKeepsSettings() {
        RatomChecker ratom = new RatomChecker();
        ratom.setSearchGeneric(false);
        ratom.getDescriptor().setFixMode(FixMode.DO_NOT_FIX);
        RatomChecker copy = (RatomChecker) ratom.cloneItem();
        assertFalse(copy.isSearchGeneric());
        assertEquals(FixMode.DO_NOT_FIX, copy.getDescriptor().getFixMode());
        Molecule empty = new Molecule();
        // An empty molecule gives null, the result for no error.
        assertEquals(null, copy.check(empty));
    }
}
