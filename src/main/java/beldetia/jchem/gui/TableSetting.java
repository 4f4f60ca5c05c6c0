/*
 * Plain per-table record of the absolute-stereo flag, duplicate and tautomer duplicate filtering,
 * and standardizer config, with clone() copying all four fields into a new instance.
 */
package beldetia.jchem.gui;

public class TableSetting {
    public boolean absoluteStereo = false;
    public boolean duplicateFiltering = false;
    public boolean tautomerDuplicateFiltering = false;
    public String stdConfig = null;
    
    public TableSetting() {
        
    }
    
    public TableSetting clone() {
        TableSetting clone = new TableSetting();
        clone.absoluteStereo = absoluteStereo;
        clone.duplicateFiltering = duplicateFiltering;
        clone.tautomerDuplicateFiltering = tautomerDuplicateFiltering;
        clone.stdConfig = stdConfig;
        return clone;
    }
}
