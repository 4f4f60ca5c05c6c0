package beldetia.marvin.plugin;

import beldetia.marvin.Calculator;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Writes the results of a plugin as a line of text per molecule (a column per result type,
 * separated by {@link #separator}), under a header line of the result type names. Plugins with
 * results of their own form give their own output.
 */
public class CalculatorPluginOutput {

    /** The plugin whose results are written. */
    protected CalculatorPlugin plugin;
    /** The parameters of the output and the plugin. */
    protected Properties params = new Properties();
    /** The column separator: parameter "separator", a tab by default. */
    protected String separator = "\t";

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public void setParameters(Properties params) throws PluginException {
        this.params = params;
        // Without the parameter the tab stays; any given value replaces it, an empty one included.
        separator = params.getProperty("separator", "\t");
    }

    /** The parameters the plugin is set with. */
    public Properties getPluginParameters() throws PluginException {
        // This is the same object given to setParameters, not a copy.
        return params;
    }

    /** The header line: the names of the result types. */
    public String getHeader() {
        StringBuilder s = new StringBuilder();
        Object[] types = plugin.getResultTypes();
        for (int i = 0; i < types.length; i++) {
            // The separator goes only between columns, so the header and the result lines have the
            // same number of columns.
            s.append(i > 0 ? separator : "").append(plugin.getTypeString(types[i]));
        }
        return s.toString();
    }

    /**
     * The result line of the molecule the plugin ran on: per type its results (per-atom ones
     * separated by ";").
     */
    public String getResult(Molecule target) throws PluginException {
        StringBuilder s = new StringBuilder();
        Object[] types = plugin.getResultTypes();
        for (int i = 0; i < types.length; i++) {
            s.append(i > 0 ? separator : "");
            // A type with no results leaves its column empty; several results of one type are
            // joined by ';'.
            for (int j = 0; j < plugin.getResultCount(types[i]); j++) {
                s.append(j > 0 ? ";" : "").append(plugin.getResultAsString(types[i], j, plugin.getResult(types[i], j)));
            }
        }
        return s.toString();
    }

    /**
     * Runs the plugin on the molecule and gives its first result as a number (e.g. for filtering
     * by a value).
     *
     * @param arg the argument of the result (an atom index), null for the first
     * @throws PluginException if the calculation fails or the result is no number
     */
    public double getSpecResult(Molecule target, String arg) throws PluginException {
        // The plugin runs here first, so the results read below belong to this target.
        Calculator.runPlugin(plugin, target);
        // Only the first result type is read; a plugin with no result types fails here.
        Object type = plugin.getResultTypes()[0];
        Object r = arg == null ? plugin.getResult(type, 0) : plugin.getResult(type, arg);
        // A null result fails here as well, because null is no Number.
        if (!(r instanceof Number)) {
            throw new PluginException("The result " + r + " is not a number.");
        }
        return ((Number) r).doubleValue();
    }
}
