/*
 * Builds the result view for the pKa calculation, and in the isMsCalc mode assembles a chart of
 * species distributions against pH for one molecule. getResultComponent pulls pHs, distributions
 * and species from the plugin, drops negligible rows, and turns each kept row into a chart series
 * with a legend entry and a header column. It then hands values, labels and range to the loaded
 * chart module and the bottom text table. The helpers below read plugin state to choose legend
 * molecules or labels, the y unit and the title.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class pKaPluginDisplay extends CalculatorPluginDisplay {

    /**
     * Sets the plugin's model to 1 right after storing the plugin, so each plugin given to this
     * display starts in that model.
     */
    public synchronized void setPlugin(CalculatorPlugin plugin) {
        super.setPlugin(plugin);
        ((pKaPlugin) getPlugin()).setModel(1);
    }

    public MProgressMonitor getProgressMonitor(Component parent) {
        return new MDialogProgressMonitor(parent, "Macro pKa");
    }

    /**
     * Returns false in the isMsCalc mode, because getResultComponent then accepts only a single
     * molecule.
     */
    public boolean isMultipleDisplay() {
        return !((pKaPlugin) getPlugin()).isMsCalc();
    }

    public Component getResultComponent() throws PluginException {
        pKaPlugin plugin = (pKaPlugin) getPlugin();
        // Outside the isMsCalc mode the superclass builds the view.
        if (!plugin.isMsCalc()) return super.getResultComponent();

        if (resultMolList == null || resultMolList.isEmpty()) return null;
        if (resultMolList.size() > 1) throw new PluginException("pKa cannot display microspecies data for more molecules.");

        // The inherited parent is passed on only when it is a MolPanel; otherwise the view gets
        // null.
        MolPanel mpan = (parent instanceof MolPanel) ? (MolPanel) parent : null;

        ResultView view = createResultView("pKa", mpan);
        view.setTopMolViewer(resultMolList.get(0));

        view.setMenu(new String[] {"pKa Values", "Open Viewer"});

        // If the chart module cannot be loaded, a message is printed and the view is still built,
        // without chart or table.
        MarvinModule chart = (MarvinModule) MarvinModule.load("MChart", null);
        if (chart != null) {
            String[] labels = getLabels(plugin.getpHs());

            double[][] distributions = plugin.getMsDistributions();
            boolean overflowCalc = plugin.isOverflowCalculation();

            List<double[]> dlist = new ArrayList<double[]>(distributions.length);
            List<Object> mlist = new ArrayList<Object>(distributions.length);
            String header = "| pH";
            // Rows that isNegligible rejects are skipped, so dlist and mlist stay parallel and
            // hold only the kept species.
            for (int i = 0; i < distributions.length; i++)
                if (!plugin.isNegligible(distributions[i])) {
                    dlist.add(distributions[i]);
                    if (overflowCalc) {
                        String label = getLegendLabel(i);
                        mlist.add(label);
                        header += "|" + label; 
                    } else {
                        mlist.add(getLegendMolecule(i));
                        // Molecule mode labels columns by their position among kept rows, while
                        // overflow mode above uses the original row index i.
                        header += "| " + getLegendLabel(dlist.size() - 1); 
                    }
                }

            double[][] values = new double[dlist.size()][];
            dlist.toArray(values);

            double[] range = new double[] {0, 100};
            if (plugin.getShowLogPercentage()) {
                // Log mode plots from the limit up to log10(100) = 2. Each value is clamped so
                // that a zero, whose log10 is negative infinity, sits at the limit: with a limit
                // of -2, 0.001% gives -3 and is raised to -2.
                range = new double[] {plugin.getLogPercentageLimit(), Math.log10(range[1])};
                for (int i = 0; i < values.length; i++) {
                    for (int j = 0; j < values[i].length; j++)
                        values[i][j] = Math.max(Math.log10(values[i][j]), plugin.getLogPercentageLimit());
                }
            }
            chart.modfunc(new Object[] {"setTitle", getChartTitle()});
            chart.modfunc(new Object[] {"setSampleLabels", labels});
            chart.modfunc(new Object[] {"setSampleValues", values});
            chart.modfunc(new Object[] {"setRange", range});
            // Overflow mode labels the legend with text, the other mode with molecule images.
            if (overflowCalc) {
                String[] legendlabels = new String[mlist.size()];
                mlist.toArray(legendlabels);
                chart.modfunc(new Object[] {"setLegendLabels", legendlabels});
            } else {
	            Molecule[] msmols = new Molecule[mlist.size()];
	            mlist.toArray(msmols);
	            chart.modfunc(new Object[] {"setLegendImages", msmols});
	        }
            chart.modfunc(new Object[] {"setSampleHighlightOn", new Boolean(false)});
            chart.modfunc(new Object[] {"setRangeDecimalCount", new Integer(0)});
            view.setChart(chart);

            view.setBottomTextArea(getTableText(header, labels, values));
        } else System.err.println("Could not load chart.jar.");

        view.build();
        return view;
    }

    private Molecule getLegendMolecule(int index) {
        pKaPlugin plugin = (pKaPlugin) getPlugin();
        if (plugin.isOverflowCalculation())
            return null;

        // Prepares a species for drawing as a legend image: sgroups are ungrouped and extra labels
        // cleared, and aromatic form is dropped when the input was not aromatized.
        Molecule msmol = plugin.getMsMolecule(index);
        msmol.ungroupSgroups();
        msmol.clearExtraLabels();
        if (!plugin.isInputMoleculeAromatized())
            msmol.dearomatize();
        return msmol;
    }

    public String getLegendLabel(int index) {
        pKaPlugin plugin = (pKaPlugin) getPlugin();
        String label = getYAxisUnit();
        // With one species the label is just the unit. Otherwise, with unit "%", index 0 yields
        // "%-1" in molecule mode, and a charge of -1 yields "%(-1)" in overflow mode.
        if (plugin.getMsCount() > 1) label += plugin.isOverflowCalculation() ? ("(" + plugin.getMacroSpeciesCharge(index) + ")") : ("-" + (index + 1));
        return label;
    }

    private String getChartTitle() {
        // For example "Microspecies distribution (log[%])" when log percentage is on.
        return (((pKaPlugin) getPlugin()).isOverflowCalculation() ? "Macrospecies distribution (" : "Microspecies distribution (") + getYAxisUnit() + ")";
    }

    private String getYAxisUnit() {
        return ((pKaPlugin) getPlugin()).getShowLogPercentage() ? "log[%]" : "%";
    }

}
