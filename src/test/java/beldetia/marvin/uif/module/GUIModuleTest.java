package beldetia.marvin.uif.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import beldetia.marvin.uif.builder.DefaultModuleConfiguration;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.Action;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.junit.Test;

/** A GUI module built from its XML configuration. */
public class GUIModuleTest {

    @Test
    public void chemicalTermsToolbarsAreBuiltAndConfigured() throws Exception {
        // The bundled toolbar configuration is loaded from the test classpath.
        GUIModule m = new GUIModule(new DefaultModuleConfiguration(GUIModuleTest.class.getResourceAsStream(
            "/beldetia/marvin/util/codeassist/toolbar/DefaultToolbarConfiguration.xml")));
        assertEquals(2, m.getToolBarIDs().length);
        JToolBar ops = m.getToolBar("operatorToolbar");
        assertNotNull(ops);
        assertEquals("<", m.getActions().getAction("op.less").getValue(Action.NAME));
        // The registry places the operator toolbar in row 1.
        assertEquals(1, m.getGUIRegistry().getToolBar("operatorToolbar").getRow());
        int[] configured = {0};
        // addConfigurer runs at once, one call per action already registered.
        m.addConfigurer(a -> configured[0]++);
        assertEquals(m.getActions().getActionNames().size(), configured[0]);
    }

    @Test
    public void menuAcceleratorsAndBadConfigurations() throws Exception {
        // The quoted letter in a name is not part of the shown text: "'B'Beep" displays as "Beep".
        String xml = "<module><action id='a' class='javax.swing.text.DefaultEditorKit$BeepAction' name=\"'B'Beep\""
            + " accelerator='ctrl B'/><menubar><menu name=\"'T'Tools\"><item ref='a'/><separator/></menu></menubar></module>";
        GUIModule m = new GUIModule(new DefaultModuleConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        assertEquals("Tools", m.getMenuBar().getMenu(0).getText());
        assertEquals("Beep", m.getMenuBar().getMenu(0).getItem(0).getText());
        // The accelerator string is parsed as a KeyStroke description.
        assertEquals(KeyStroke.getKeyStroke("ctrl B"), m.getActions().getAction("a").getValue(Action.ACCELERATOR_KEY));
        try {
            // An action class that cannot be found makes the module constructor throw
            // ConfigurationException.
            new GUIModule(new DefaultModuleConfiguration(new ByteArrayInputStream(
                "<module><action id='x' class='no.such.Action'/></module>".getBytes(StandardCharsets.UTF_8))));
            fail("unknown action class");
        } catch (ConfigurationException expected) {
            // refused
        }
        try {
            // A root element other than module is refused while the configuration is read.
            new DefaultModuleConfiguration(new ByteArrayInputStream("<menu/>".getBytes(StandardCharsets.UTF_8)));
            fail("not a module");
        } catch (ConfigurationException expected) {
            // refused
        }
    }
}
