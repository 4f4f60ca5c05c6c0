/*
 * Holds the values a TransferDialog shows and returns for one of five operations chosen by an
 * integer type code, and persists part of them in a Properties object. Keys are prefixed by
 * typeToString's name for the code, e.g. "import.numberOfRecords". getFromSettings builds an
 * instance from stored keys, falling back to the DEFAULT_ constants, and save writes fields back.
 * Only import (0) uses the record-count, halt, chiral and empty-structure keys, and only import
 * and export (0, 1) use the file name.
 */
package beldetia.jchem.gui;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Data used by TransferDialog.
 */
public class TransferDialogData {
    /**
     * Defaults used when a key is missing from settings on load.
     */
    static final int DEFAULT_NUMBER_OF_RECORDS   = 100;
    static final boolean DEFAULT_IS_HALT_AT_ERROR = true;
    static final boolean DEFAULT_SET_CHIRAL_FLAG = false;
    static final boolean DEFAULT_ALLOW_EMPTY     = true;
    
    public Vector<String> tables;
    public String selectedTable = null;
    public String fileName = null;
    // used only for import
    public int   numberOfRecords = DEFAULT_NUMBER_OF_RECORDS;
    public boolean isHaltAtError = DEFAULT_IS_HALT_AT_ERROR;
    public boolean setChiralFlag = DEFAULT_SET_CHIRAL_FLAG;
    public boolean allowEmptyStructures = DEFAULT_ALLOW_EMPTY;
    public boolean isDrop = false;
    public String deleteWhereString = "";
    
    public boolean regenerateAll = false;
    public Map<Integer, Boolean> regenerationOptions;
    
    public TableSettings tableSettings = null;
    public TableSettings oldTableSettings = null;

    /**
     * Fixed at construction; chooses the key prefix and which fields save writes.
     */
    private int type;

    public TransferDialogData(int type) {
        this.type = type;
        tables = new Vector<String>();
    }
    
    // type codes: 0 import, 1 export, 2 delete, 3 regenerate, 4 table options
    static String typeToString(int type) {
        // Codes outside 0 to 4 leave transfer null.
        String transfer = null;
        switch (type) {
            case 0:
                transfer = "import";
                break;
            case 1:
                transfer = "export";
                break;
            case 2:
                transfer = "delete";
                break;
            case 3:
                transfer = "regenerate";
                break;
            case 4:
                transfer = "table_options";
        }
        return transfer;
    }

    public static TransferDialogData getFromSettings(Properties settings, int type) {
        String transfer = typeToString(type);
        String s;
        TransferDialogData tdd = new TransferDialogData(type);
        // Read for every type; null when the key is absent.
        tdd.selectedTable = settings.getProperty(transfer + ".selectedTable");
        if (type == 0 || type == 1) {
            tdd.fileName = settings.getProperty(transfer + ".fileName");
        }
        if (type == 0) {
            // Integer.valueOf throws NumberFormatException on non-numeric text, while
            // Boolean.valueOf below yields false for any text other than "true", ignoring case.
            s = settings.getProperty(transfer + ".numberOfRecords");
            if (s == null) {
                tdd.numberOfRecords = DEFAULT_NUMBER_OF_RECORDS;
            } else {
                tdd.numberOfRecords = Integer.valueOf(s).intValue();
            }
            s = settings.getProperty(transfer + ".isHaltAtError");
            if (s == null) {
                tdd.isHaltAtError = DEFAULT_IS_HALT_AT_ERROR;
            } else {
                tdd.isHaltAtError = Boolean.valueOf(s).booleanValue();
            }
            s = settings.getProperty(transfer + ".setChiralFlag");
            if (s == null) {
                tdd.setChiralFlag = DEFAULT_SET_CHIRAL_FLAG;
            } else {
                tdd.setChiralFlag = Boolean.valueOf(s).booleanValue();
            }
            s = settings.getProperty(transfer + ".areEmptyStructuresAllowed");
            if (s == null) {
                tdd.allowEmptyStructures = DEFAULT_ALLOW_EMPTY;
            } else {
                tdd.allowEmptyStructures = Boolean.valueOf(s).booleanValue();
            }
        }
        return tdd;
    }

    /**
     * selectedTable is written only when non-null, so a null leaves any previously stored value in
     * place.
     */
    public void save(Properties settings) {
        String transfer = typeToString(type);

        if (selectedTable != null) {
            settings.put(transfer + ".selectedTable", selectedTable);
        }
        if (type == 0 || type == 1) {
            settings.put(transfer + ".fileName", fileName);            
        }
        if (type == 0) {
            // Zero removes the key, so the next getFromSettings falls back to the default of 100
            // records.
            if (numberOfRecords == 0) {
                settings.remove(transfer + ".numberOfRecords");
            } else {
                settings.put(transfer + ".numberOfRecords", Integer.valueOf(numberOfRecords).toString());
            }
            // Stored as "true" or "false", which Boolean.valueOf reads back unchanged.
            settings.put(transfer + ".isHaltAtError", new Boolean(isHaltAtError).toString());
            settings.put(transfer + ".setChiralFlag", new Boolean(setChiralFlag).toString());
            settings.put(transfer + ".areEmptyStructuresAllowed", new Boolean(allowEmptyStructures).toString());
        }

    }
}
