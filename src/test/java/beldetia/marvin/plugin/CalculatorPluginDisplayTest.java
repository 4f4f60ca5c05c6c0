package beldetia.marvin.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.ElementalAnalyserPlugin;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import org.junit.Test;

/**
 * The rules of the default result display: stored results, the texts of molecule results and of
 * the pH, tables and labels, and the result view's label switch.
 */
public class CalculatorPluginDisplayTest {

    /** Elemental analysis at a pH, as the pH dependent plugins report it. */
    private static class AtpH extends ElementalAnalyserPlugin {
        /**
         * Declaring getpH is the only difference from the plain analyser, and it is what makes the
         * display add a pH line to this plugin's texts.
         */
        public double getpH() {
            return 7.4;
        }
    }

    /**
     * Runs the plugin on each SMILES string in turn and stores each result, so the display holds
     * one result molecule per string, in order. With no strings, nothing is run or stored and only
     * the plugin is set.
     */
    private static CalculatorPluginDisplay displayAfter(CalculatorPlugin plugin, String... smiles) throws Exception {
        CalculatorPluginDisplay display = new CalculatorPluginDisplay();
        display.setPlugin(plugin);
        for (String s : smiles) {
            plugin.setMolecule(MolImporter.importMol(s));
            plugin.run();
            // store keeps the result of the run just done, so it must come after run.
            display.store();
        }
        return display;
    }

    @Test
    public void storedResultsAreLabelledCellsAndCanBeUndone() throws Exception {
        CalculatorPluginDisplay display = displayAfter(new ElementalAnalyserPlugin(), "CCO", "c1ccccc1");
        assertEquals("Elemental Analyser", display.getTitle());
        // Masses show with two decimals, the default precision: ethanol gives 46.07.
        assertEquals("formula: C2H6O\nmass: 46.07", display.getPropertyText(display.resultMolList.get(0)));
        assertNull(display.getRemark());
        ViewPanel vp = (ViewPanel) display.getResultComponent();
        // Index 1 is benzene, the second result stored.
        assertEquals("C6H6", vp.getM(1).getProperty("formula"));

        // pop drops the last stored result, leaving ethanol's. After clear, pop on the empty list
        // must not throw, and nothing stored means no result component.
        display.pop();
        assertEquals(1, display.resultMolList.size());
        display.clear();
        display.pop();
        assertNull(display.getResultComponent());
    }

    @Test
    public void pHIsAddedToTheTextOfpHDependentResults() throws Exception {
        CalculatorPluginDisplay plain = displayAfter(new ElementalAnalyserPlugin());
        assertEquals("mass: 1", plain.appendpHText("mass: 1"));
        assertNull(plain.appendpHText(null));
        CalculatorPluginDisplay atpH = displayAfter(new AtpH());
        assertEquals("mass: 1\npH: 7.4", atpH.appendpHText("mass: 1"));
        assertEquals("pH: 7.4", atpH.appendpHText(null));
    }

    @Test
    public void tablesAndLabelsUseThePluginPrecision() throws Exception {
        ElementalAnalyserPlugin plugin = new ElementalAnalyserPlugin();
        plugin.setDoublePrecision(1);
        CalculatorPluginDisplay display = displayAfter(plugin);
        // At precision 1, 7.46 becomes "7.5" and 2.0 becomes "2", with no decimal point on whole
        // values. Labels that are not doubles are turned to text as they are.
        assertArrayEquals(new String[] {"2", "7.5"}, display.getLabels(new double[] {2, 7.46}));
        assertArrayEquals(new String[] {"a", "3"}, display.getLabels(new Object[] {"a", 3}));
        // Each inner array is a column, not a row: {99.96, 12} fills "%-1". At precision 1, 99.96
        // shows as 100 and 0.04 as 0. Each column is right-aligned to its widest cell, so "7.5"
        // sets the width of the pH column.
        String table = display.getTableText("| pH| %-1| %-2", new String[] {"2", "7.5"},
                new double[][] {{99.96, 12}, {0.04, 88}});
        assertEquals(" pH | %-1 | %-2\n"
                   + "  2 | 100 |   0\n"
                   + "7.5 |  12 |  88\n", table);
    }

    @Test
    public void resultViewSwitchesTheResultLabels() throws Exception {
        CalculatorPluginDisplay display = displayAfter(new ElementalAnalyserPlugin(), "CCO");
        Molecule mol = display.resultMolList.get(0);
        // Atom 2 of ethanol is the oxygen. The label set here is the one the view must switch off
        // and on.
        mol.getAtom(2).setExtraLabel("15.9");
        ResultView view = display.createResultView("pKa", null);
        view.setTopMolViewer(mol);
        view.setMenu(new String[] {"pKa Values", "Open Viewer"});
        view.setBottomTextArea("pH | %\n 2 | 100\n");
        view.build();
        // The view is taken to hold exactly one toggle button, the label switch, and one viewer
        // panel.
        JToggleButton labels = find(view, JToggleButton.class).get(0);
        ViewPanel vp = find(view, ViewPanel.class).get(0);
        assertEquals("15.9", vp.getM(0).getAtom(2).getExtraLabel());
        // Each click toggles the labels: the first clears the extra label, the second brings back
        // the value set before build.
        labels.doClick();
        assertNull(vp.getM(0).getAtom(2).getExtraLabel());
        labels.doClick();
        assertEquals("15.9", vp.getM(0).getAtom(2).getExtraLabel());
        JTextArea text = find(view, JTextArea.class).get(0);
        assertEquals("pH | %\n 2 | 100\n", text.getText());
    }

    /**
     * Depth-first in component order, with c itself included.
     */
    private static <T> List<T> find(Component c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof java.awt.Container) {
            for (Component child : ((java.awt.Container) c).getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }
}
