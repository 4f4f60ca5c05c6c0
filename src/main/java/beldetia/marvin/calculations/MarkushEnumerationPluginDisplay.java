/*
 * Adapts the multiple-molecule display to the Markush enumeration plugin. When the plugin's first
 * result type is "count", the default display is used. Otherwise the title reports how many
 * structures are shown, out of the library size or as a number of random structures. setParameters
 * reads the fused-display flag, and cleaning follows the plugin. getMaxCount takes the plugin's
 * limited structure count, which the base class compares against its display limit.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * Handles single and multiple display of Markush Enumerator results.
 */
public class MarkushEnumerationPluginDisplay extends MultipleMoleculeDisplay {

    private boolean fusedMultipleMoleculeDisplay;


    public void setParameters(Properties params) {
        // A missing property gives false, because equalsIgnoreCase(null) is false.
        fusedMultipleMoleculeDisplay = "true".equalsIgnoreCase(params.getProperty("fusedmultiplemoleculedisplay"));
    }

    protected boolean isDefaultDisplay() {
        return "count".equals(getPlugin().getResultTypes()[0]);
    }
    protected boolean isFusedMultipleMoleculeDisplay() {
        return fusedMultipleMoleculeDisplay;
    }

    protected boolean isCleanNeeded() {
        return ((MarkushEnumerationPlugin)getPlugin()).isCleanNeeded();
    }

    protected String getCleaningOptions() {
        return "t2000";
    }

    public String getTitle() {
        if (isDefaultDisplay()) return super.getTitle();
        try { 
            MarkushEnumerationPlugin plugin = (MarkushEnumerationPlugin) getPlugin();
            String librarySize = plugin.getLibrarySizeString();
            if (librarySize != null) {
                long count = plugin.getStructureCount();
                long countMax = getLimitedResultSource().getRecordCountMax();
                // A count of -1 means unknown and is ignored; otherwise the smaller value wins.
                // For example, count 40 and limit 100 give "40 out of …".
                if (count != -1 && count < countMax) countMax = count;
                return new MessageFormat("{0}: {1}{2} out of {3} structures", Locale.ENGLISH)
                        .format(new Object[]{super.getTitle(),
                                             plugin.isFiltered() ? "max. " : "", 
                                             Long.valueOf(countMax), 
                                             librarySize});
            } else {
                // Without a library size, only the capped record count is reported, as random
                // structures.
                return new MessageFormat("{0}: {1} random structures", Locale.ENGLISH)
                        .format(new Object[]{super.getTitle(), 
                                             Integer.valueOf(getLimitedResultSource().getRecordCountMax())});
            }
        } catch (PluginException ex) {
            // On a plugin error the title falls back to the plain title from the superclass.
            return super.getTitle();
        }
    }

    protected long getMaxCount() throws PluginException {
        return ((MarkushEnumerationPlugin)getPlugin()).getLimitedStructureCount();
    }

}
