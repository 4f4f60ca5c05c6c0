/*
 * Writes enumerated Markush structures in batch and can first clean each one to a requested
 * dimension. It also formats the enumeration count, with an optional order-of-magnitude note.
 * setParameters must run before export so that cleanDim and cleanOpts hold the parsed "clean"
 * value. getResult chooses count or structure output from the first result type.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

/**
 * Handles batch output of Markush Enumerator. Specifies global defaults for plugin.
 */
public class MarkushEnumerationPluginOutput extends MultipleMoleculeOutput {
    private boolean magnitude = false;
    private int cleanDim = 0;
    private String cleanOpts = "t2000";
    
    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        magnitude = "true".equalsIgnoreCase(params.getProperty("magnitude"));

        String cleanStr = params.getProperty("clean");
        // The fields are reset to their defaults first, so an earlier "clean" value does not carry
        // over into a call without one.
        cleanDim = 0;
        cleanOpts = "t2000";
        if (cleanStr != null) {
            int len = cleanStr.length();
            if (len > 0) {
                // The first character is the dimension and the text from index 2 on holds the
                // options. "2:t1000" gives dimension 2 and options "t1000". "3" keeps "t2000", and
                // "2:" sets the options to null. A non-digit first character throws
                // NumberFormatException.
                cleanDim = Integer.parseInt(cleanStr.substring(0, 1));
                if (len > 2) cleanOpts = cleanStr.substring(2);
                else if (len == 2) cleanOpts = null;
            }
        }
    }

    protected void exportMolecule(Molecule mol) throws PluginException {
        // Dimension 0 writes the molecule unchanged.
        if (cleanDim != 0) Cleaner.clean(mol, cleanDim, cleanOpts);
        try {
            exporter.write(mol);
        } catch (IOException ex) {
            throw new PluginException(ex);
        }
    }

    protected String getCountString() throws PluginException {
        String countString = ((MarkushEnumerationPlugin)plugin).countEnumerations().toString();
        int m = countString.length();
        // The digit count is used as is: "1234567" has 7 digits and becomes "1234567 (~ 10^7)".
        // Counts of five digits or fewer get no suffix.
        return countString + (magnitude && m > 5 ? " (~ 10^"+ m + ")" : "");
    }

    public String getResult(Molecule target) throws PluginException {
        int type = "count".equalsIgnoreCase((String)plugin.getResultTypes()[0])
                 ? TYPE_COUNT : TYPE_STRUCTURES; 
        return getResult(target, type);
    }

}
