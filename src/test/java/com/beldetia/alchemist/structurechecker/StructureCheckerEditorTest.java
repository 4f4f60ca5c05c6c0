package com.beldetia.alchemist.structurechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.checkers.RadicalChecker;
import beldetia.checkers.RatomChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.runner.configuration.writer.XMLBasedConfigurationWriter;
import com.beldetia.alchemist.configbuilder.Item;
import com.beldetia.alchemist.configbuilder.feature.ConfigBuilderSupport;
import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.features.actionsupport.ActionSupport;
import com.beldetia.alchemist.framework.features.workflow.Stage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The Structure Checker Editor loads a checker configuration into its
 * panel; without a licence file the wizard is not licensed, so it can
 * not run.
 */
public class StructureCheckerEditorTest {

    @Test
    public void editorLoadsACheckerConfigurationAndListsItsCheckers() throws Exception {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // Writes a two-checker configuration into memory, RadicalChecker first, so the panel can
        // load it as a stream.
        new XMLBasedConfigurationWriter().writeConfiguration(
                Arrays.<StructureChecker>asList(new RadicalChecker(), new RatomChecker()), xml);

        StructureCheckerEditor editor = new StructureCheckerEditor();
        try {
            // The configuration panel is looked up under the Stage class name.
            ConfigBuilderPanel panel = editor.getFeature(ConfigBuilderSupport.class).get(Stage.class.getName());
            // loadConfiguration returns true when the configuration was read.
            assertTrue(panel.loadConfiguration(new ByteArrayInputStream(xml.toByteArray())));
            List<Item> items = panel.getItemList();
            assertEquals(2, items.size());
            // The panel's items wrap the checkers in the order the configuration lists them.
            assertTrue(((StructureCheckerWrapper) items.get(0)).getStructureChecker() instanceof RadicalChecker);
            assertTrue(((StructureCheckerWrapper) items.get(1)).getStructureChecker() instanceof RatomChecker);
            assertTrue(editor.getFeature(ActionSupport.class).getAction("exit")
                    instanceof com.beldetia.alchemist.structurechecker.actions.ExitAction);
        } finally {
            // Disposed in finally so the editor is released even when an assertion fails.
            editor.dispose();
        }
    }

    @Test
    public void wizardIsNotLicensedWithoutALicenceFile() {
        StructureCheckerWizard wizard = new StructureCheckerWizard();
        try {
            // No licence file is present for the test, so isLicensed must be false.
            assertFalse(wizard.isLicensed());
        } finally {
            wizard.dispose();
        }
    }
}
