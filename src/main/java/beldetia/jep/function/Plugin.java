/*
 * Wraps a CalculatorPlugin as an expression function that takes a variable number of arguments.
 * run sorts the popped arguments by type into a molecule, atom, index or index array, pH, result
 * type, result argument and local options, then creates and configures the plugin on first use.
 * getCombinedParams merges local options over the global properties, and they are reapplied only
 * when the options string changes between calls. Results are computed for one index, for an index
 * list or for every atom, and each fragment is calculated on its own when the plugin cannot take
 * multi-fragment molecules. When caching is on, results are stored on the molecule under a getPID
 * key, inside Data tagged with the molecule's grinvCC.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.marvin.calculations.MajorMicrospeciesAccessorPlugin;
import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.calculations.MarkushEnumerationPlugin;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.CxOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Stack;

public class Plugin extends ChemFunction {
    private static final String lineSep  = System.getProperty("line.separator");

    /**
     * Prefix of every cache key built by getPID.
     */
    private String id                 = null;
    /**
     * Class name and jar, passed to CalculatorPlugin.create when the plugin is first needed.
     */
    private String cl                 = null;
    private String jar                = null;
    /**
     * Global plugin parameters; getCombinedParams returns this object unchanged when no local
     * options are given.
     */
    private Properties params         = null;
    /**
     * Created on the first run and kept for later calls; being transient, it is null after
     * deserialization and is then recreated.
     */
    private transient CalculatorPlugin plugin = null;
    /**
     * Local options string last applied to the plugin; it starts null, so the first run always
     * sets parameters, even for an empty string.
     */
    private String localParams        = null;
    /**
     * Parameters last passed to setParameters; their "ph" and "max" keys suppress the pH and
     * structure-count setters in run.
     */
    private Properties combinedParams = null;
    /**
     * Passed to the plugin on every run; empty by default.
     */
    private String licenseEnvironment = "";

    /**
     * Constructor. The CalculatorPlugin is instantiated on first run using the
     * parameters cl and jar.
     */
    public Plugin(String id, String cl, String jar, Properties params) {
        super(-1);
        this.id = id;
        this.cl = cl;
        this.jar = jar;
        this.params = params;
    }
    
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    /**
     * [a molecule] [ph value] [result type] [atom index]
     * [atom index] [a molecule] [ph value] [result type] or
     * [result type] [a molecule] [ph value] [atom index]
     * [atom index][an array of the atom indices][a molecule] [ph value]
     * [result type] or
     * [a molecule] [ph value] [result type] [an array of the atom indices]
     */
    @Override
    public void run(Stack stack) throws ParseException {
        Molecule mol = null;
        double pH = Double.NaN;
        String currentParams = "";
        String arg = null;
        String arg0 = null;
        String type = null;
        int index = -1;
        int[] indices = null;
        MolAtom atom = null;
        int count = 0;

        // Popping yields the last argument first, so the loop below walks the list back to front
        // to see arguments in call order. Numbers are counted first to decide between a single
        // index and an index array.
        ArrayList list = new ArrayList(curNumberOfParameters);
        for (int i = curNumberOfParameters-1; i >=0; i--) {
            Object param = stack.pop();
            list.add(param);
            if (param instanceof Number) {
                count++;
            }
        }
        // Two or more numeric arguments are collected in call order, e.g. numbers 2 and 5 give
        // indices {2, 5}; a single number becomes index.
        if (count > 1) {
            indices = new int[count];
        }

        int resultIndex = 0;
        for (int i = curNumberOfParameters-1; i >=0; i--) {
            Object param = list.get(i);
            // A null argument pushes NAN without touching the plugin.
            if (param == null) {
                stack.push(ChemFunction.NAN);
                return;
            }
            if (param instanceof String) {
                String text = (String)param;
                try {
                    // A numeric string is taken both as pH and as the result argument; which role
                    // it keeps is settled once the plugin is configured.
                    double value = Double.parseDouble(text);
                    pH = value;
                    arg = text;
                } catch (NumberFormatException e) {
                    // A string with a colon is read as local options, one with neither dash nor
                    // comma as the result type, and any other, e.g. "1-3", as the result argument.
                    if (text.indexOf(":") != -1) {
                        currentParams = text;
                    } else if (text.indexOf("-") == -1 && text.indexOf(",") == -1) {
                        type = text;
                    } else {
                        arg = text;
                    }
                }
            } else if (param instanceof Number) {
                if (count == 1) {
                    index = getInt(param);
                } else {
                    indices[resultIndex++] = getInt(param);
                }
            } else if (param instanceof int[]) {
                indices = (int[])param;
            } else if (param instanceof Molecule) {
                mol = (Molecule)param;
            } else if (param instanceof MolAtom) {
                atom = (MolAtom)param;
            } else {
                throw new ParseException("Illegal argument: " + param);
            }
        }
        try {
            if (plugin == null) {
                plugin = CalculatorPlugin.create(cl, jar);
            }
            plugin.setLicenseEnvironment(licenseEnvironment);
            // Parameters are rebuilt only when the options string differs from the one last
            // applied, so repeated calls with the same options reuse the configured plugin.
            if (!currentParams.equals(localParams)) {
                combinedParams = getCombinedParams(params, currentParams);
                plugin.setParameters(combinedParams);
                localParams = currentParams;
            }
        } catch (PluginException e) {
            throw new ParseException(e);
        }

        // arg0 keeps the original argument for the cache key, because arg may be cleared next.
        arg0 = arg;
        // Unless the parameters set "ph", these plugins take the numeric string as pH, which stays
        // NaN if none was given, and arg is cleared so it is not passed to getResult.
        if (combinedParams == null || combinedParams.getProperty("ph") == null) {
            if (plugin instanceof MajorMicrospeciesAccessorPlugin) {
                ((MajorMicrospeciesAccessorPlugin)plugin).setpH(pH);
                arg = null;
            } else if (plugin instanceof MajorMicrospeciesPlugin) {
                ((MajorMicrospeciesPlugin)plugin).setpH(pH);
                arg = null;
            } else if (plugin instanceof TautomerizationPlugin) {
                ((TautomerizationPlugin)plugin).setpH(pH);
                arg = null;
            }
        }

        if (atom == null) {
            // With no atom, index or indices, the "atom" callback supplies the index; a missing
            // molecule comes from the "mol" callback, and UNDECIDED is pushed when there is still
            // none.
            if (indices == null && index == -1) {
                //retrieve callback variable values
                Object param = callback("atom", null);
                if (param != null) {
                    index = getInt(param);
                }
            }
            if (mol == null) {
                mol = (Molecule)callback("mol", null);
            }
            if (mol == null) {
                  stack.push(ChemFunction.UNDECIDED);
                  return;
            }
        } else {
            // An atom argument fixes the index; the molecule is taken from the atom's parent when
            // none was passed.
            if (mol == null) {
                mol = (Molecule)atom.getParent();
            }
            index = mol.indexOf(atom);
        }

        // bit 1 of the result domain marks atomic results
        boolean atomic = ((type == null) && ((plugin.getResultDomain() & 1) != 0))|| 
                         ((type != null) && ((plugin.getResultDomain(type) & 1) != 0));
        // By default the loop covers only the single position index: index 3 gives resultIndex 3
        // and count 4, one pass. With index -1 it still runs once, from -1 to 0.
        resultIndex = index;
        count = index+1;
        double[] results = null;
        // With no argument and no index, an index array gives one result per entry and an empty
        // array pushes an empty double[]; an atomic result with no indices gives one value per
        // atom.
        if ((arg == null) && (index == -1)) {
            if (indices != null) {
                if (indices.length > 0) {
                    count = indices.length;
                    results = new double[count];
                    resultIndex = 0;
                } else {
                    stack.push(new double[0]);
                    return;
                }
            } else if (atomic) {
                count = mol.getAtomCount();
                results = new double[count];
                resultIndex = 0;
            }
        }
        
        // Fragment mode splits a clone of the molecule, picking the atoms to evaluate from the
        // clone first so that each can later be found in its fragment.
        boolean multi = atomic && 
             !plugin.handlesMultiFragmentMolecules() && mol.getFragCount() > 1;
        Molecule[] frags = null;
        MolAtom[] atoms = null;
        Molecule frag = null;
        Molecule lastCalculated = null;
        if (multi) {
            atoms = new MolAtom[count];
            Molecule cmol = mol.clone();
            for (int i = 0; i < count; i++) {
                index = (indices != null) ? indices[i] : i;
                atoms[i] = cmol.getAtom(index);
            }
            frags = cmol.convertToFrags();
        }
        Object result = null;
        while (resultIndex < count) {
            // index is the atom position in mol; in fragment mode it is rewritten below to the
            // position inside the fragment.
            index = (indices != null) ? indices[resultIndex] : resultIndex;
            Data data = null;
            // A cached Data is reused only if the molecule's grinvCC still matches and a result
            // was stored; otherwise a fresh Data is registered under the key and filled after the
            // calculation.
            if (isCached()) {
                String pid = getPID(index, arg0, type, currentParams);
                data = (Data)mol.getPropertyObject(pid);
                long grinvCC = mol.getGrinvCC();
                if (data != null && data.getGrinvCC() == grinvCC
                        && data.getResult() != null) {
                    // A single cached result is pushed at once; in array mode it fills its slot
                    // and the plugin is not run for that position.
                    if (results == null) {
                        stack.push(data.getResult());
                        return;
                    } else {
                        results[resultIndex] =  getDoubleResult(data.getResult());
                        resultIndex++;
                        continue;
                    }
                } else {
                    data = new Data(grinvCC);
                    mol.setPropertyObject(pid, data);
                }
            }
            
            // Finds the fragment that holds the atom and the atom's index inside it; without
            // fragments the whole molecule is used.
            if (frags != null && resultIndex != -1) {
                MolAtom fragAtom = atoms[resultIndex];
                for (int i = 0; i < frags.length; i++) {
                    if ((index = frags[i].indexOf(fragAtom)) != -1) {
                        frag = frags[i];
                        break;
                    }
                }
            } else {
                frag = mol;
            }
            
            String errorMessage = null;
            try {
                if (type != null && plugin instanceof logPPlugin) {
                    ((logPPlugin)plugin).setUserTypes(type);
                }
                // For Markush enumeration the index sets the maximum structure count unless a
                // "max" parameter is present, and the result is then read at index 0.
                if (plugin instanceof MarkushEnumerationPlugin) {
                    if (combinedParams == null || combinedParams.getProperty("max") == null) {
                        ((MarkushEnumerationPlugin)plugin).setMaxStructureCount(index);
                    }
                    index = -1;
                }
                // The plugin runs only when the fragment differs from the last one calculated, so
                // consecutive atoms of one fragment share a single run.
                if (lastCalculated == null || !lastCalculated.equals(frag)) {
                    plugin.checkMolecule(frag);
                    plugin.setMolecule(frag);
                    // A failed run only records the message; it is reported, with the molecule as
                    // CXSMILES, if a later call in this block throws.
                    if (!plugin.run()) {
                        errorMessage = plugin.getErrorMessage()+
                            ((mol != null) ? (" Molecule: "+mol.toFormat("cxsmiles")) : "");
                    }
                    lastCalculated = frag;
                }
                // When no type was given, the plugin's first result type is used and kept for the
                // remaining positions.
                if (type == null) {
                    type = (String)plugin.getResultTypes()[0];
                }
                // Results are read by index, with -1 becoming 0, or by the string argument; in
                // array mode each value must be a Double or an Integer.
                if (arg == null) {
                    if (index == -1) {
                        index = 0;
                    }
                    result = plugin.getResult(type, index);
                    if (results != null) {
                        results[resultIndex] = getDoubleResult(result);
                    }
                } else {
                    result = plugin.getResult(type, arg);
                }
                if (data != null) {
                    data.setResult(result);
                }
            } catch (Exception e) {
                throw errorMessage == null ? new ParseException(e) :
                    new ParseException(errorMessage, e);
            }
            resultIndex++;
        }
        // Array mode pushes the double[]; otherwise the last single result is pushed.
        stack.push((results != null) ? results : result);
    }

    /**
     * Options parsed by CxOptions override same-named properties on a clone, leaving the global
     * Properties unmodified; an empty string returns the global object itself.
     */
    private static Properties getCombinedParams(Properties globalParams, 
            String localParamsString) {
        if (localParamsString.length() == 0) {
            return globalParams;
        }
        Properties combinedParams = (Properties)globalParams.clone();
        CxOptions co = new CxOptions(localParamsString);
        Iterator optionNameIt = co.optionNames();
        while (optionNameIt.hasNext()) {
            String name = (String)optionNameIt.next();
            String value = co.getStringValue(name);
            combinedParams.setProperty(name, value);
        }
        return combinedParams;
    }

    /**
     * Converts Double and Integer results to double; any other type raises ParseException.
     */
    private static double getDoubleResult(Object result) throws ParseException {
        if (result instanceof Double) {
            return ((Double)result).doubleValue();
        } else if (result instanceof Integer) {
            return ((Integer)result).intValue();
        } else {
            throw new ParseException("Invalid plugin result type: " + result.getClass());
        }
    }

    /**
     * Builds the cache key; e.g. id "p", index 2, arg null, type "t" and no options give
     * "p(2,null,t,)".
     */
    private String getPID(int index, String arg, String type, String currentParams) {
        return id+"("+index+","+arg+","+type+","+currentParams+")";
    }

    /**
     * Cache entry stored as a molecule property; the MoleculeData part holds the grinvCC it was
     * computed for.
     */
    static class Data extends MoleculeData {
        private Object result = null;
        public Data(long grinvCC) {
            super(grinvCC);
        }

        public void setResult(Object result) {
            this.result = result;
        }

        public Object getResult() {
            return result;
        }
    }

}
