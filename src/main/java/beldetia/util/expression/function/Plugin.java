/*
 * Evaluates a calculator plugin inside an expression and pushes its result. run pops the mixed
 * parameters, and getPluginResult decides whether the plugin must run again before reading a
 * result by index, or by type and index. moltab remembers, per plugin object, the molecule it last
 * ran on, so repeated calls on the same molecule can skip the calculation; init clears this
 * memory. A major microspecies plugin always reruns and has its pH changed only for the duration
 * of one call.
 */
package beldetia.util.expression.function;

import beldetia.formats.MolExporter;
import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Calculator plugin evaluation.<br><br>
 * 
 * Parameters (in any order):<br>
 * CalculatorPlugin: mandatory - a calculator plugin object <br>
 * Molecule: optional - a molecule parameter<br>
 * Number: optional - atom index (default: 0)<br>
 * String: optional - pH if it is a number, otherwise the result type<br>
 *  
 * The last molecule is remembered for each plugin. 
 * If no molecule parameter supplied, then the parameter 
 * of the expression evaluation will be used.
 */

public class Plugin extends ChemFunction {
    
    /**
     * Maps each plugin instance to the molecule object most recently set on it; the comparison is
     * by identity.
     */
    private Hashtable moltab = new Hashtable();
    
    /**
     * Evaluates a plugin call.
     */
    public Plugin() {
        super(-1); // unlimited number of parameters
    }
    
    /**
     * Forgetting all molecules forces every plugin to run again on its next call.
     */
    public void init() {
        moltab.clear();
    }
    
    public void run(Stack s) throws ParseException {
        
        CalculatorPlugin plugin = null;
        Molecule imol = getInputMolecule();
        // Used when no Number parameter is given.
        int index = 0;
        String type = null;
        double pH = Double.NaN;
        
        // Pops exactly curNumberOfParameters items; for repeated kinds, the value popped last
        // wins.
        for (int i = 0; i < curNumberOfParameters; i++) {
            
            Object param = s.pop();
            
            if (param instanceof CalculatorPlugin) {
                plugin = (CalculatorPlugin) param;
            } else if (param instanceof Molecule) {
                imol = (Molecule) param;
            } else if (param instanceof Number) {
                index = ((Number) param).intValue();
            } else if (!(param instanceof String)) {
                throw new ParseException("invalid plugin parameter type: " +
                            param + " - " + param.getClass());
            } else {
                // A numeric string sets the pH and any other string names the result type, e.g.
                // "7.4" gives pH 7.4 while "charge" sets type.
                String text = (String) param;
                try {
                    pH = Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    type = text;
                }
            }
        }
        
        if (plugin == null) {
            throw new ParseException("no plugin given");
        } else {
            try {
                // Plugin failures surface as ParseException to the expression evaluator.
                Object result = getPluginResult(plugin, imol, pH, type, index);
                s.push(result);
            } catch (PluginException e) {
                throw new ParseException(e);
            }
        }
    }
    
    public Object getPluginResult(CalculatorPlugin plugin,
                                  Molecule imol, double pH,
                                  String type, int index)
                                  throws PluginException {
        
        // determine if we have to call 'run()'
        boolean runit = moltab.get(plugin) != imol ||
                (!isConstant(imol) && getInputMolecule() != imol) ||
                (plugin instanceof MajorMicrospeciesPlugin);
        
        // A run is needed when the plugin last saw a different molecule object, or when the
        // molecule is not constant and differs from the expression input, or always for a major
        // microspecies plugin.
        return getPluginResult(plugin, imol, pH, type, index, runit);
    }
    
    private Object getPluginResult(CalculatorPlugin plugin,
            Molecule imol,
            double pH,
            String type,
            int index,
            boolean runit)
            throws PluginException {
        
        // Stays NaN for other plugins; for a major microspecies plugin it holds the pH to restore
        // in the finally block.
        double origpH = Double.NaN;
        
        if (runit) {
            try {
                if (plugin instanceof MajorMicrospeciesPlugin) {
                    origpH = ((MajorMicrospeciesPlugin) plugin).getpH();
                    // The plugin's pH is replaced only if a pH was passed or the plugin has none,
                    // e.g. a plugin at 7.4 called without a pH keeps 7.4.
                    if (!Double.isNaN(pH) || Double.isNaN(origpH)) {
                        ((MajorMicrospeciesPlugin) plugin).setpH(pH);
                    }
                }
                // The molecule is checked before being recorded, so a molecule rejected here is
                // not remembered.
                plugin.checkMolecule(imol);
                moltab.put(plugin, imol);
                plugin.setMolecule(imol);
                // A false result is not an error: a warning is printed only in verbose mode, and
                // the result is still read.
                boolean ok = plugin.run();
                if (!ok && isVerbose()) {
                    System.err.println("Calculation warning for molecule " +
                            MolExporter.exportToFormat(imol, "smiles") + ": " + plugin.getErrorMessage());
                    System.err.println();
                }
            } catch (PluginException e) {
                throw e;
            } catch (Exception e) {
                throw new PluginException(e);
            }
        }
        
        // The finally block restores the saved pH even when reading the result fails, so a pH
        // argument affects only this call.
        try {
            return (type == null) ?
                plugin.getResult(index) : plugin.getResult(type, index);
        } catch (PluginException e) {
            throw e;
        } catch (Exception e) {
            throw new PluginException(e);
        } finally {
            // restore the plugin's pH
            if (plugin instanceof MajorMicrospeciesPlugin) {
                ((MajorMicrospeciesPlugin) plugin).setpH(origpH);
            }
        }
    }
    
}
