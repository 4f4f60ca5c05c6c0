package beldetia.standardizer.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.StandardizerActionFactory;
import beldetia.standardizer.StandardizerUtil;
import beldetia.standardizer.actions.AromatizeAction;
import beldetia.standardizer.actions.ClearStereoAction;
import beldetia.standardizer.actions.InvalidStandardizerAction;
import beldetia.standardizer.actions.NeutralizeAction;
import beldetia.standardizer.actions.RemoveAbsoluteStereoAction;
import beldetia.standardizer.actions.RemoveExplicitHydrogensAction;
import beldetia.standardizer.actions.UnmapAction;
import beldetia.standardizer.configuration.reader.StandardizerActionStringReader;
import beldetia.standardizer.configuration.reader.StandardizerXMLReader;
import beldetia.standardizer.configuration.writer.StandardizerXMLWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/** Reading action strings and XML configurations, writing them back, and the action factory. */
public class StandardizerConfigurationTest {

    /**
     * Parses XML given as a string, encoded as UTF-8.
     */
    private static StandardizerConfiguration xml(String text) {
        return new StandardizerXMLReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getConfiguration();
    }

    /**
     * Action classes in configuration order, so comparisons check order as well as content.
     */
    private static List<Class<?>> classes(StandardizerConfiguration c) {
        Class<?>[] result = new Class<?>[c.getActionCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = c.getActions().get(i).getClass();
        }
        return Arrays.asList(result);
    }

    @Test
    public void actionStringSelectsActionsParametersAndGroups() {
        // ".." separates actions, ":" adds parameters, and a "{name}" prefix puts the action in a
        // group.
        StandardizerConfiguration c = new StandardizerActionStringReader(
                "aromatize:type=basic..removeexplicith:isotopic:charged..{target}neutralize..absolutestereo:clear").getConfiguration();
        assertEquals(Arrays.<Class<?>>asList(AromatizeAction.class, RemoveExplicitHydrogensAction.class,
                NeutralizeAction.class, RemoveAbsoluteStereoAction.class), classes(c));
        assertTrue(c.isValid());
        assertEquals(AromatizeAction.Type.BASIC, ((AromatizeAction) c.getActions().get(0)).getType());
        RemoveExplicitHydrogensAction h = (RemoveExplicitHydrogensAction) c.getActions().get(1);
        // Flags that are not named in the string stay false, so "mapped" is off.
        assertTrue(h.isIsotopic() && h.isCharged() && !h.isMapped());
        assertEquals(Arrays.asList("target"), c.getGroupsOf(c.getActions().get(2)));
        // An action without a prefix belongs to no group, and the group list is empty rather than
        // null.
        assertTrue(c.getGroupsOf(c.getActions().get(0)).isEmpty());
    }

    @Test
    public void unknownOrMalformedEntriesMakeTheConfigurationInvalid() {
        // "{open" with no closing brace becomes an invalid placeholder. A known action with a bad
        // parameter is kept but marked invalid, so all 3 entries stay in the count.
        StandardizerConfiguration c = new StandardizerActionStringReader("aromatize..{open..aromatize:type=nonsense").getConfiguration();
        assertEquals(3, c.getActionCount());
        assertFalse(c.isValid());
        assertTrue(c.getActions().get(1) instanceof InvalidStandardizerAction);
        assertFalse(c.getActions().get(2).isValid());
        String message = StandardizerConfiguration.createErrorMessage(c);
        // The message numbers actions from 1: the entries at indexes 1 and 2 are "action 2" and
        // "action 3", and the valid first one is not named.
        assertTrue(message, message.contains("action 2") && message.contains("action 3") && !message.contains("action 1"));
        // An empty string gives an empty configuration, not an error.
        assertTrue(new StandardizerActionStringReader("").getConfiguration().isEmpty());
    }

    @Test
    public void xmlReadsElementsLegacyNamesAndGroups() {
        // The XML mixes dedicated elements, legacy names such as ImplH and UnmapReaction, and the
        // generic Action element chosen by its Act attribute.
        StandardizerConfiguration c = xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<StandardizerConfiguration Version=\"1.0\"><Actions>"
                + "<Aromatize ID=\"arom\" Type=\"basic\"/>"
                + "<ImplH ID=\"h\" Groups=\"target, query\"/>"
                + "<Action ID=\"neut\" Act=\"neutralize\"/>"
                + "<UnmapReaction ID=\"unmap\"/>"
                + "<AbsoluteStereo ID=\"abs\" Act=\"Clear\"/>"
                + "<ClearStereo ID=\"cs\" Type=\"doublebond\"/>"
                + "</Actions></StandardizerConfiguration>");
        assertEquals(Arrays.<Class<?>>asList(AromatizeAction.class, RemoveExplicitHydrogensAction.class, NeutralizeAction.class,
                UnmapAction.class, RemoveAbsoluteStereoAction.class, ClearStereoAction.class), classes(c));
        assertEquals("arom", c.getActions().get(0).getID());
        assertEquals(AromatizeAction.Type.BASIC, ((AromatizeAction) c.getActions().get(0)).getType());
        // The Groups attribute is split at commas, spaces are dropped, and order is kept.
        assertEquals(Arrays.asList("target", "query"), c.getGroupsOf(c.getActions().get(1)));
        assertEquals(Arrays.asList("target", "query"), c.getGroupNames());
        assertEquals(1, c.getLastIndexOfAction("h"));
        c.getActions().get(1).setActive(false);
        // The same ID on an inactive action gives -2 instead of 1; an ID that is not present gives
        // -1.
        assertEquals(-2, c.getLastIndexOfAction("h"));
        assertEquals(-1, c.getLastIndexOfAction("nothing"));
    }

    @Test
    public void xmlOutsideTheSchemaIsRejected() {
        // An unknown element, a wrong root and an unterminated document are each rejected with the
        // same message prefix.
        for (String bad : new String[] {"<StandardizerConfiguration><Foo/></StandardizerConfiguration>",
                "<Configuration><Actions/></Configuration>", "<StandardizerConfiguration><Actions>"}) {
            try {
                xml(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("The provided XML configuration is not valid!"));
            }
        }
        // The check returns false for non-XML input instead of throwing.
        assertFalse(StandardizerXMLReader.isValidXMLConfiguration(new ByteArrayInputStream("aromatize".getBytes())));
    }

    @Test
    public void writtenConfigurationsReadBackAsXmlAndActionString() throws Exception {
        StandardizerConfiguration c = StandardizerUtil.initializeReader(
                "aromatize:type=loose..removeexplicith:isotopic..{target}clearstereo:doublebond").getConfiguration();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The written XML must read back with the same classes, parameters and groups.
        new StandardizerXMLWriter().writeConfiguration(c, out);
        StandardizerConfiguration back = xml(out.toString("UTF-8"));
        assertEquals(classes(c), classes(back));
        assertEquals(AromatizeAction.Type.LOOSE, ((AromatizeAction) back.getActions().get(0)).getType());
        assertTrue(((RemoveExplicitHydrogensAction) back.getActions().get(1)).isIsotopic());
        // The clearstereo parameter is compared through toString.
        assertEquals(c.getActions().get(2).toString(), back.getActions().get(2).toString());
        assertEquals(Arrays.asList("target"), back.getGroupsOf(back.getActions().get(2)));

        // The converter turns the XML into an action string, which must rebuild the same actions
        // and parameters.
        String actionString = ConfigurationConverter.getActionStringValueOf(new ByteArrayInputStream(out.toByteArray()));
        StandardizerConfiguration fromString = new StandardizerActionStringReader(actionString).getConfiguration();
        // The action string is the failure message, so a mismatch shows what the converter
        // produced.
        assertEquals(actionString, classes(c), classes(fromString));
        assertEquals(AromatizeAction.Type.LOOSE, ((AromatizeAction) fromString.getActions().get(0)).getType());
    }

    @Test
    public void factoryCreatesActionsByClassAndXmlToken() {
        StandardizerActionFactory factory = new StandardizerActionFactory();
        // An unknown class name gives an invalid placeholder action, while an unknown XML token
        // gives null.
        StandardizerAction unknown = factory.getStandardizerAction("beldetia.standardizer.NoSuchAction", new HashMap<String, String>());
        assertTrue(unknown instanceof InvalidStandardizerAction);
        assertFalse(unknown.isValid());
        assertTrue(factory.getStandardizerActionByXMLToken("unmap", new HashMap<String, String>()) instanceof UnmapAction);
        assertEquals(null, factory.getStandardizerActionByXMLToken("NoSuchElement", new HashMap<String, String>()));
        boolean hasAromatize = false;
        for (StandardizerAction a : factory.getAvailableStandardizerActions()) {
            hasAromatize |= a instanceof AromatizeAction;
        }
        assertTrue(hasAromatize);

        StandardizerConfiguration c = StandardizerUtil.initializeReader("aromatize..neutralize").getConfiguration();
        StandardizerConfiguration copy = c.cloneConfiguration();
        assertEquals(classes(c), classes(copy));
        // A clone holds new action objects, so changing the copy leaves the original untouched.
        assertFalse(copy.getActions().get(0) == c.getActions().get(0));
        // The "default" configuration starts with Aromatize.
        assertSame(AromatizeAction.class, StandardizerUtil.initializeReader("default").getConfiguration().getActions().get(0).getClass());
    }
}
