/*
 * Maps table names to TableSetting records and exposes a getter and setter per option. clone()
 * builds a copy that shares no TableSetting objects, so one instance can stay as an unchanged
 * baseline while the other is edited.
 */
package beldetia.jchem.gui;

import java.util.HashMap;

public class TableSettings {
    private HashMap<String, TableSetting> tables = new HashMap<String, TableSetting>();

    public TableSettings() {

    }

    /**
     * put replaces any existing record for the same name.
     */
    public void addTable(String tableName, TableSetting settings) {
        tables.put(tableName, settings);
    }

    /**
     * Each record is cloned rather than shared; the stdConfig String is shared, which is harmless
     * since Strings are immutable.
     */
    public TableSettings clone() {
        TableSettings clone = new TableSettings();
        for (String key : tables.keySet()) {
            TableSetting value = tables.get(key);
            clone.tables.put(key, value.clone());
        }
        return clone;
    }
    
    /**
     * Every accessor needs the table to have been added first: for an unknown name get returns
     * null and the field access throws NullPointerException.
     */
    public void setAbsoluteStereoFlag(String tableName, boolean absStereo) {
        TableSetting setting = tables.get(tableName);
        setting.absoluteStereo = absStereo;
    }

    public boolean getAbsoluteStereoFlag(String tableName) {
        TableSetting setting = tables.get(tableName);
        return setting.absoluteStereo;
    }
    
    public void setTautomerDuplicateFiltering(String tableName, boolean useTautomers) {
        TableSetting setting = tables.get(tableName);
        setting.tautomerDuplicateFiltering = useTautomers;
    }   
    
    public void setDuplicateFiltering(String tableName, boolean duplicateFiltering) {
        TableSetting setting = tables.get(tableName);
        setting.duplicateFiltering = duplicateFiltering;
    }   
    
    public boolean getTautomerDuplicateFiltering(String tableName) {
        TableSetting setting = tables.get(tableName);
        return setting.tautomerDuplicateFiltering;
    }

    public boolean getDuplicateFiltering(String tableName) {
        TableSetting setting = tables.get(tableName);
        return setting.duplicateFiltering;
    }
    
    public void setStandardization(String tableName, String stdConfig) {
        TableSetting setting = tables.get(tableName);
        setting.stdConfig = stdConfig;
    }
    
    public String getStandardization(String tableName) {
        TableSetting setting = tables.get(tableName);
        return setting.stdConfig;
    }
}
