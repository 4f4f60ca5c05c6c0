package beldetia.calculations.ui.nmr.tautomers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;

import org.junit.Test;

/**
 * Restoring a saved tautomer selection reaches the checkboxes and distribution fields of the
 * table. Runs under Xvfb.
 */
public class TautomerTableTest {

    @Test
    public void restoredSelectionIsShownInTheDisplays() throws Exception {
        List<TautomerInfo> shown = new ArrayList<TautomerInfo>();
        List<TautomerInfo> saved = new ArrayList<TautomerInfo>();
        for (int i = 0; i < 2; i++) {
            TautomerInfo info = new TautomerInfo();
            info.setIndex(i);
            info.setTautomer(MolImporter.importMol("CC(=O)C"));
            shown.add(info);
            TautomerInfo restored = new TautomerInfo();
            restored.setIndex(i);
            restored.setNeeded(i == 1);
            restored.setMultiplier(30);
            saved.add(restored);
        }
        TautomerTable table = new TautomerTable();
        table.setTautomers(shown);
        table.setSelectedTautomers(saved);

        assertFalse(find((Container) table.getComponent(0), JCheckBox.class).isSelected());
        assertTrue(find((Container) table.getComponent(1), JCheckBox.class).isSelected());
        assertEquals("30", find((Container) table.getComponent(1), JFormattedTextField.class).getText());
        assertTrue(shown.get(1).isNeeded());
        assertEquals(30, shown.get(1).getMultiplier(), 0);
    }

    private static <T extends Component> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
