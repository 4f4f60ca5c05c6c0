package com.beldetia.alchemist.standardizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.standardizer.actions.AromatizeAction;
import beldetia.standardizer.advancedactions.Clean2DAction;
import com.beldetia.alchemist.configbuilder.Item;
import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.features.actionsupport.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * The Standardizer Editor loads a configuration XML into its panel.
 */
public class StandardizerEditorTest {

    /**
     * Two actions, Aromatize then Clean2D. The test checks this order after loading and after
     * saving.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<StandardizerConfiguration Version=\"1.0\"><Actions>"
            + "<Aromatize ID=\"arom\" Type=\"basic\"/>"
            + "<Clean2D ID=\"clean\"/>"
            + "</Actions></StandardizerConfiguration>";

    @Test
    public void editorLoadsAConfigurationListsItsActionsAndFlagsTheUnlicensedOne() throws Exception {
        StandardizerEditor editor = new StandardizerEditor();
        try {
            ConfigBuilderPanel panel = editor.getPanel();
            // loadConfiguration reports success as true.
            assertTrue(panel.loadConfiguration(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))));
            List<Item> items = panel.getItemList();
            // One item per action element, in document order.
            assertEquals(2, items.size());
            assertTrue(((StandardizerActionWrapper) items.get(0)).getStandardizerAction() instanceof AromatizeAction);
            assertTrue(((StandardizerActionWrapper) items.get(1)).getStandardizerAction() instanceof Clean2DAction);
            // No licence file here: the licensed 2D clean is flagged, which also keeps the
            // wizard's Finish disabled.
            assertFalse(((StandardizerActionWrapper) items.get(1)).isLicensed());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // saveConfiguration writes to the stream and reports success as true.
            assertTrue(panel.saveConfiguration(out));
            // Decoded as UTF-8, matching the encoding the configuration is read in.
            String saved = out.toString("UTF-8");
            // The saved text is the failure message. Clean2D must still follow Aromatize.
            assertTrue(saved, saved.indexOf("<Aromatize") >= 0 && saved.indexOf("<Clean2D") > saved.indexOf("<Aromatize"));

            ActionSupport actions = editor.getFeature(ActionSupport.class);
            assertTrue(actions.getAction("exit") instanceof com.beldetia.alchemist.standardizer.actions.ExitAction);
            // The resetconfiguration action is defined by the editor's actions.
            assertTrue(actions.getAction("resetconfiguration") != null);
        } finally {
            // Disposed in finally, so a failed assert does not leave the editor open.
            editor.dispose();
        }
    }
}
