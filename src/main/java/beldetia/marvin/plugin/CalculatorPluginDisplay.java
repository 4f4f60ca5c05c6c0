package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.text.NameConverter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The result display of a calculator plugin in the viewer and the sketcher. The host sets the
 * plugin and the panel (and cell) the input comes from, runs the plugin on each input molecule and
 * calls {@link #store()} after each successful run; {@link #getResultComponent()} then gives the
 * component showing the stored results: the result molecules, with per-atom results as atom labels
 * and the molecule's results (and the pH) as the cell's label, in a viewer panel. Plugins with
 * their own views (charts, structure lists, MarvinSpace) have displays that extend this one.
 */
public class CalculatorPluginDisplay {

    /** Property display types of {@link #createViewPanel(Molecule[], int, int, int, int)}. */
    private static final int NO_TEXT = 0, LABEL = 1, TEXT = 2, SUPERSCRIPTED_TEXT = 3;
    /**
     * Two rows and two columns of 250-pixel cells are shown at once; viewPanel lowers the column
     * count to the number of molecules.
     */
    private static final int ROWS = 2, COLS = 2, SIZE = 250;

    /** Whether the results are shown in MarvinSpace ({@link #createSpacePanel(Molecule[])}). */
    protected boolean displayInMarvinSpace = false;
    /** The panel the input molecules come from (a {@link MolPanel} in the viewer and sketcher), or null. */
    protected Component parent;
    /** The cell of {@link #parent} the input molecule comes from. */
    protected int icell;
    /** The result molecules stored so far, in the order of the runs. */
    protected List<Molecule> resultMolList = new ArrayList<Molecule>();

    private CalculatorPlugin plugin;

    /** Sets the plugin whose results are shown; results stored for an earlier plugin are dropped. */
    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
        // The result texts are built from the current plugin's result types, so results stored for
        // another plugin would get the wrong labels.
        resultMolList.clear();
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    /**
     * Sets the panel and its cell the input molecule comes from (the result structure lists put a
     * selected structure back into that cell).
     */
    public void setParent(Component parent, int icell) {
        this.parent = parent;
        this.icell = icell;
    }

    /** Reads the display parameters: {@code displayInMarvinSpace} ("true" in any case turns it on). */
    public void setParameters(Properties params) {
        // A missing parameter gives null, which compares as false, so each call turns MarvinSpace
        // off unless the parameter asks for it.
        displayInMarvinSpace = "true".equalsIgnoreCase(params.getProperty("displayInMarvinSpace"));
    }

    /** The progress monitor of the calculation: a dialog over the parent, titled as the display. */
    public MProgressMonitor getProgressMonitor(Component parent) {
        return new MDialogProgressMonitor(parent, getTitle());
    }

    /** Whether the results of several input molecules are shown in one display. */
    public boolean isMultipleDisplay() {
        return true;
    }

    /**
     * The title of the result window: the plugin's class name without "Plugin", its words apart
     * ("MarkushEnumerationPlugin" gives "Markush Enumeration", "pKaPlugin" gives "pKa").
     */
    public String getTitle() {
        String name = plugin.getClass().getSimpleName().replaceFirst("Plugin$", "");
        // A space goes before an upper-case letter followed by a lower-case one, but only after
        // two lower-case letters; "logP" stays whole because its P has no lower-case letter after
        // it.
        return name.replaceAll("(?<=[a-z]{2})(?=[A-Z][a-z])", " ");
    }

    /** Stores the result molecule of the plugin's last run as the last result. */
    public void store() throws PluginException {
        // This reads the plugin's most recent result, so it has to follow each run and come before
        // the next one.
        resultMolList.add(plugin.getResultMolecule());
    }

    /** Undoes the last {@link #store()}; nothing if there is no stored result. */
    public void pop() {
        if (!resultMolList.isEmpty()) {
            resultMolList.remove(resultMolList.size() - 1);
        }
    }

    /** Removes every stored result. */
    public void clear() {
        resultMolList.clear();
    }

    /**
     * The remark shown with the results: the plugin's remark and warning on its last run, one a
     * paragraph; null if there is neither.
     */
    public String getRemark() throws PluginException {
        // The set keeps the remark first and drops a warning whose trimmed text equals the remark.
        Set<String> parts = new LinkedHashSet<String>();
        for (String s : new String[] {plugin.getRemark(), plugin.getWarningMessage()}) {
            if (s != null && !s.trim().isEmpty()) {
                parts.add(s.trim());
            }
        }
        return parts.isEmpty() ? null : String.join("\n\n", parts);
    }

    /**
     * The component showing the stored results: a MarvinSpace view if {@link #displayInMarvinSpace}
     * is set, otherwise a viewer panel; null if nothing is stored.
     */
    public Component getResultComponent() throws PluginException {
        if (resultMolList.isEmpty()) {
            return null;
        }
        // The array is a snapshot: later store or pop calls do not change a component already
        // made.
        Molecule[] mols = resultMolList.toArray(new Molecule[0]);
        return displayInMarvinSpace ? createSpacePanel(mols) : createViewPanel(mols);
    }

    /**
     * The 3D view of the results. The base shows them in a viewer panel made for 3D; displays
     * with a MarvinSpace scene override it.
     */
    protected Component createSpacePanel(Molecule[] mols) throws PluginException {
        // Dimension 3 is used whatever the molecules' own dimension is, which gives the black 3D
        // background.
        return viewPanel(mols, ROWS, COLS, SIZE, getPropertyDisplayType(), 3);
    }

    /**
     * The viewer panel of the results: two columns, two rows at once, the molecule's results as
     * the cell label; null if there are no molecules.
     */
    protected ViewPanel createViewPanel(Molecule[] mols) throws PluginException {
        return createViewPanel(mols, ROWS, COLS, SIZE, getPropertyDisplayType());
    }

    /**
     * A viewer panel of the molecules in the dimension of the first one.
     *
     * @param rows                the rows shown at once
     * @param cols                the columns (no more than the molecules)
     * @param size                the width and height of a molecule in pixels
     * @param propertyDisplayType how {@link #getPropertyText(Molecule)} is shown: 0 not at all, 1
     *                            as a label above the molecule, 2 in a text area, 3 in a text area
     *                            with the exponents marked by '^' as superscripts
     * @return the panel, null if there are no molecules
     */
    protected ViewPanel createViewPanel(Molecule[] mols, int rows, int cols, int size, int propertyDisplayType)
            throws PluginException {
        // The first molecule's dimension decides 2D or 3D for all cells.
        return mols == null || mols.length == 0 ? null
                : viewPanel(mols, rows, cols, size, propertyDisplayType, mols[0].getDim());
    }

    private ViewPanel viewPanel(Molecule[] mols, int rows, int cols, int size, int type, int dim) {
        if (mols == null || mols.length == 0) {
            return null;
        }
        // The column count is kept between 1 and the molecule count: 2 requested with 1 molecule
        // gives 1, and 0 gives 1.
        cols = Math.max(1, Math.min(cols, mols.length));
        String layout, param;
        // The layout and the parameters are paired by type: the text types name an L or T
        // component in both, beside the molecule's M.
        switch (type) {
            case LABEL:
                layout = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
                param = ":M:" + size + ":" + size + ":L:12b";
                break;
            case TEXT:
            case SUPERSCRIPTED_TEXT:
                layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:h:0:1";
                param = ":M:" + size + ":" + size + ":T:12b";
                break;
            default:
                layout = ":1:1:M:0:0:1:1:c:b:1:1";
                param = ":M:" + size + ":" + size;
        }
        ViewPanel vp = new ViewPanel(null, dim, null);
        vp.setTable(mols.length, cols, rows, layout, param);
        // Molecule cells are black in 3D and white in 2D; the panel behind them is grey only when
        // labels are shown.
        Color bg = dim == 3 ? Color.black : Color.white;
        vp.setMolbg(bg);
        vp.setBackground(type == LABEL ? new Color(0xCCCCCC) : bg);
        vp.setBorderWidth(1);
        vp.setEditable(0);
        vp.setDetachable(false);
        for (int i = 0; i < mols.length; i++) {
            // With NO_TEXT no text is built; otherwise the pH line is still added when the
            // molecule has no properties, so a pH alone gives text.
            String text = type == NO_TEXT ? null : appendpHText(getPropertyText(mols[i]));
            if (text != null) {
                if (type == LABEL) {
                    vp.setL(i, text);
                } else {
                    // Exponents marked by '^' are turned into superscripts only in text areas,
                    // never in labels.
                    vp.setT(i, type == SUPERSCRIPTED_TEXT
                            ? NameConverter.convertToSuperscriptedString(text) : text);
                }
            }
            // Every cell gets its molecule, with or without text, so cell i always shows mols[i].
            vp.setM(i, mols[i]);
        }
        return vp;
    }

    /** Labels above the molecules if there are molecule results or a pH to show, else none. */
    private int getPropertyDisplayType() {
        // Any result type outside the atom domain needs a cell label; atom results alone need one
        // only when there is a pH.
        for (Object type : plugin.getResultTypes()) {
            if (plugin.getResultDomain(type) != CalculatorPlugin.ATOM_DOMAIN) {
                return LABEL;
            }
        }
        return Double.isNaN(plugin.getpH()) ? NO_TEXT : LABEL;
    }

    /**
     * The text of the molecule's whole-molecule results, one "name: value" line each: the
     * properties the plugin set on the result molecule, named by the result type or by its
     * displayed name ({@link CalculatorPlugin#getTypeString(Object)}); null if it has none.
     */
    public String getPropertyText(Molecule mol) {
        StringBuilder sb = new StringBuilder();
        for (Object type : plugin.getResultTypes()) {
            if (plugin.getResultDomain(type) == CalculatorPlugin.ATOM_DOMAIN) {
                continue;
            }
            String name = plugin.getTypeString(type);
            // The value is looked up by the type's toString first, then by its displayed name, so
            // a property stored under either name is found.
            String value = mol.getProperty(type.toString());
            value = value != null ? value : mol.getProperty(name);
            // Missing and empty values are skipped, and a newline goes only between lines, never
            // before the first.
            if (value != null && !value.isEmpty()) {
                sb.append(sb.length() > 0 ? "\n" : "").append(name).append(": ").append(value);
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /** The text followed by a "pH: value" line if the plugin's results belong to a pH. */
    public String appendpHText(String text) {
        double pH = plugin.getpH();
        if (Double.isNaN(pH)) {
            return text;
        }
        String line = "pH: " + plugin.format(pH);
        // With no property text the pH line stands alone, without a leading newline.
        return text == null || text.isEmpty() ? line : text + "\n" + line;
    }

    /**
     * Labels of chart samples or table rows: numbers (a double[] or int[]) formatted with the
     * plugin's precision, other arrays as text.
     */
    public String[] getLabels(Object values) {
        // Anything other than a double[] or an int[] has to be an Object[]; other arrays and
        // non-arrays fail the cast below.
        if (values instanceof double[]) {
            double[] d = (double[]) values;
            String[] labels = new String[d.length];
            for (int i = 0; i < d.length; i++) {
                labels[i] = plugin.format(d[i]);
            }
            return labels;
        }
        if (values instanceof int[]) {
            int[] n = (int[]) values;
            String[] labels = new String[n.length];
            for (int i = 0; i < n.length; i++) {
                labels[i] = String.valueOf(n[i]);
            }
            return labels;
        }
        Object[] o = (Object[]) values;
        String[] labels = new String[o.length];
        for (int i = 0; i < o.length; i++) {
            labels[i] = String.valueOf(o[i]);
        }
        return labels;
    }

    /**
     * A text table of series over samples: the header's '|' separated column names, then one line
     * a sample with its label and the value of each series ({@code values[series][sample]},
     * formatted with the plugin's precision). Columns are padded to equal width.
     */
    public String getTableText(String header, String[] labels, double[][] values) {
        List<String[]> rows = new ArrayList<String[]>();
        // A leading '|' is dropped, and limit -1 keeps trailing empty fields: "| a | b |" gives
        // "a", "b" and "".
        String[] head = header.replaceFirst("^\\s*\\|", "").split("\\|", -1);
        for (int i = 0; i < head.length; i++) {
            head[i] = head[i].trim();
        }
        rows.add(head);
        for (int j = 0; j < labels.length; j++) {
            // Each values[i] needs at least labels.length entries; a row holds the label and then
            // one cell per series.
            String[] row = new String[values.length + 1];
            row[0] = labels[j];
            for (int i = 0; i < values.length; i++) {
                row[i + 1] = plugin.format(values[i][j]);
            }
            rows.add(row);
        }
        int[] width = new int[values.length + 1];
        for (String[] row : rows) {
            // Header fields beyond the series count are left out of the widths and the output; a
            // short header is padded with empty cells.
            for (int k = 0; k < row.length && k < width.length; k++) {
                width[k] = Math.max(width[k], row[k].length());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String[] row : rows) {
            for (int k = 0; k < width.length; k++) {
                String cell = k < row.length ? row[k] : "";
                // Cells are right-aligned to their column width: with width 5, "7.1" becomes "
                // 7.1".
                sb.append(k > 0 ? " | " : "").append(String.format("%" + width[k] + "s", cell));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** A result view (molecule, chart, text) titled for the plugin, for the given parent panel. */
    public ResultView createResultView(String title, MolPanel parent) {
        return new ResultView(title, parent);
    }
}
