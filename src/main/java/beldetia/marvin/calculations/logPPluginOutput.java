/*
 * Turns logPPlugin results into text output. getPluginParameters adjusts the parameters before
 * they reach the plugin. getHeader and getResult each build one separator-joined row from the
 * plugin's user types, and getSpecResult runs the plugin on a molecule and returns its logPTrue
 * value. Each cast assumes the inherited plugin field holds a logPPlugin. When the plugin reports
 * needError, every type gets an extra error column after its value.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class logPPluginOutput extends CalculatorPluginOutput
{

    /**
     * Returns the parameters of the plugin. Increments result type appended to the types if missing.
     * @return the plugin parameters
     */
    public Properties getPluginParameters() throws PluginException {
        // A clone is edited so params stays as given; when increments is true, "type" must be
        // present, because indexOf is called on it directly.
        Properties pluginParams = (Properties)params.clone();
        if ("true".equalsIgnoreCase(params.getProperty("increments"))) {
            String type = params.getProperty("type");
            if (type.indexOf("logPMicro") != -1 && type.indexOf("logPTrue") != -1) {
                throw new PluginException("Atomic values are defined for single type only.",
                                                         3);
            }
            // The check is a substring test, e.g. type "logPTrue" with increments=true becomes
            // "logPTrue,increments".
            if (type.indexOf("increments") == -1) {
                type += ",increments";
                pluginParams.put("type", type);
            }
        }
        return pluginParams;
    }

    public String getHeader() {
        StringBuffer s = new StringBuffer();
        Object[] types = ((logPPlugin)plugin).getUserTypes();
        for (int i=0; i<types.length; i++) {
            if (i>0) s.append(separator);
            s.append(plugin.getTypeString(types[i]));
            if (needError()) {
                s.append(separator).append("error");
            }
        }
        return new String(s);
    }

    public String getResult(Molecule target) throws PluginException {
        StringBuffer s=new StringBuffer();
        Object[] types = ((logPPlugin)plugin).getUserTypes();
        for (int i=0; i<types.length; i++) {
            if (i>0) s.append(separator);
            Object type = types[i];
            int r = plugin.getResultCount(type);
            StringBuffer e = new StringBuffer();
            // Atom-domain types give r equal to the atom count, so their values share one column
            // joined by ";"; molecule-domain types give a single value. Errors are gathered in e
            // in the same order.
            for (int j=0; j<r; ++j) {
                if (j > 0) {
                    s.append(";");
                    e.append(";");
                }
                Object result = plugin.getResult(type, j);
                String rtext=plugin.getResultAsString(type, j, result);
                s.append(rtext);
                if (needError()) {
                    double error = ((logPPlugin)plugin).getStandardError(type, j);
                    e.append(Double.isNaN(error) ? "" : plugin.format(error));
                }
            }
            if (needError()) {
                s.append(separator).append(e);
            }
        }
        return new String(s);
    }

    public double getSpecResult(Molecule target, String arg) throws PluginException {
        // The plugin is run again on target each call; arg is not used.
        Calculator.runPlugin(plugin, target);
        return ((logPPlugin)plugin).getlogPTrue();
    }

    private boolean needError() {
        return ((logPPlugin)plugin).needError();
    }

}
