package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

import beldetia.jchem.cartridge.sharedorajcsrv.SharedTableTypeConstants;

import java.sql.Types;
import java.util.Collections;

/**
 * Utility class for working with the structure of JChem index tables.
 */
public class IndexTableStruct {
    /** ID column in the index tables */
    public static final String ID_COLUMN_NAME =                 "cd_id";
    /** Rowid column in the index tables */
    public static final String INDEX_TABLE_ROWID_COLUMN_NAME =  "rid";
    /** Pseudocolumn containing ROWID name. */
    public static final String ORACLE_ROWID_PSEUDOCOLUMN_NAME =  "rowid";
    /**
     * Special column containing the structure data in JChem index tables.
     */
    public static final String STRUCTURE_COLUMN_NAME_IDXTABLE = "cd_structure_ext";
    /**
     * Former special column containing the structure data in JChem index tables.
     */
    public static final String OLD_STRUCTURE_COLUMN_NAME_IDXTABLE = "cd_structure";
    /** The name of the structure column in JChem tables */
    public static final String STRUCTURE_COLUMN_NAME_JCHEMTABLE = "cd_structure";
    /** Record validity flag in the index tables */
    public static final String RECORD_VALIDITY_COLUMN_NAME =    "cd_invalid";
    /** Tautomer hash column in the index tables */
    public static final String TAUTOMER_HASH_COLUMN_NAME =      "cd_taut_hash";
    /** Fragment tautomer hash column name */
    public static final String TAUTOMER_FRAGMENT_HASH_COLUMN_NAME =     "cd_taut_frag_hash";
    /** Name of the column containing the screen descriptor */
    public static final String SCREEN_DESCRIPTOR_COLUMN_NAME = "cd_screen_descriptor";
    /** Markush column in the index tables */
    public static final String MARKUSH_COLUMN_NAME =            "cd_markush";
    /** SMARTS column in the index tables. */
    public static final String SMARTS_COLUMN_NAME =             "cd_smarts";
    /** The name of the column which contains the SMILES string */
    public static final String SMILES_COLUMN_NAME =             "cd_smiles";
    /** The column name which contains the formula */
    public static final String FORMULA_COLUMN_NAME =            "cd_formula";
    /**
     * The sortable formula column name 
    */
    public static final String SORTABLE_FORMULA_COLUMN_NAME =   "cd_sortable_formula";
    /** The column name which contains the molweight */
    public static final String MOLWEIGHT_COLUMN_NAME =          "cd_molweight";
    /** The hash value column name */
    public static final String HASH_COLUMN_NAME =               "cd_hash";
    /** The column name which contains the flags */
    public static final String FLAGS_COLUMN_NAME =              "cd_flags";
    /** Pre-calculated flag column name */
    public static final String PRE_CALCULATED_COLUMN_NAME = "cd_pre_calculated";
    /** The column name which contains the timestamp */
    public static final String TIMESTAMP_COLUMN_NAME =          "cd_timestamp";
    /** Starting part of name of fingerprint containing columns in the index tables */
    public static final String FINGERPRINT_COLUMN_START_NAME =  "cd_fp";
    
    /**
     * Returns the name of the column containing the structure data for the given type of JCC index
     */
    public static String getStructureColumnName(boolean isJChemTable) {
        // JChem tables keep structures in cd_structure, while index tables use cd_structure_ext.
        if (isJChemTable) {
            return IndexTableStruct.STRUCTURE_COLUMN_NAME_JCHEMTABLE;
        } else {
            return IndexTableStruct.STRUCTURE_COLUMN_NAME_IDXTABLE;
        }
    }
    
    /** Default length of VARCHAR columns */
    public static final int DEFAULT_VARCHAR_COL_LENGTH = 4000;
    
    // zero-based
    private static final ColumnDescriptor[] ALL_MISC_COLUMNS = {
        new ColumnDescriptor(MARKUSH_COLUMN_NAME, Types.BLOB),              // 0
        new ColumnDescriptor(SMARTS_COLUMN_NAME, Types.BLOB),               // 1
        new ColumnDescriptor(SMILES_COLUMN_NAME, Types.VARCHAR, DEFAULT_VARCHAR_COL_LENGTH),          // 2
        new ColumnDescriptor(FORMULA_COLUMN_NAME, Types.VARCHAR, DEFAULT_VARCHAR_COL_LENGTH),         // 3
        new ColumnDescriptor(SORTABLE_FORMULA_COLUMN_NAME, Types.VARCHAR, DEFAULT_VARCHAR_COL_LENGTH),// 4
        new ColumnDescriptor(MOLWEIGHT_COLUMN_NAME, Types.FLOAT),           // 5
        new ColumnDescriptor(HASH_COLUMN_NAME, Types.NUMERIC, 10, null, true),  // 6
        new ColumnDescriptor(FLAGS_COLUMN_NAME, Types.VARCHAR, 20),         // 7
        new ColumnDescriptor(PRE_CALCULATED_COLUMN_NAME, Types.NUMERIC, 1), // 8
        new ColumnDescriptor(TIMESTAMP_COLUMN_NAME, Types.DATE),            // 9
        new ColumnDescriptor(STRUCTURE_COLUMN_NAME_IDXTABLE, Types.VARCHAR, // 10
                DEFAULT_VARCHAR_COL_LENGTH, null, false,
                Collections.singletonList(STRUCTURE_COLUMN_NAME_JCHEMTABLE)),
        new ColumnDescriptor(STRUCTURE_COLUMN_NAME_IDXTABLE, Types.BLOB,    // 11
                -1, null, false,
                Collections.singletonList(STRUCTURE_COLUMN_NAME_JCHEMTABLE)),
        new ColumnDescriptor(STRUCTURE_COLUMN_NAME_IDXTABLE, Types.CLOB,    // 12
                -1, null, false,
                Collections.singletonList(STRUCTURE_COLUMN_NAME_JCHEMTABLE)),
        new ColumnDescriptor(STRUCTURE_COLUMN_NAME_JCHEMTABLE, Types.VARCHAR, DEFAULT_VARCHAR_COL_LENGTH), // 13
        new ColumnDescriptor(STRUCTURE_COLUMN_NAME_JCHEMTABLE, Types.BLOB, -1), // 14
        new ColumnDescriptor(STRUCTURE_COLUMN_NAME_JCHEMTABLE, Types.CLOB, -1), // 15
        new ColumnDescriptor(RECORD_VALIDITY_COLUMN_NAME, Types.NUMERIC, 1, "0", true),  // 16
        new ColumnDescriptor(TAUTOMER_HASH_COLUMN_NAME, Types.NUMERIC, 10, null, true),  // 17
        new ColumnDescriptor(TAUTOMER_FRAGMENT_HASH_COLUMN_NAME, Types.VARCHAR, DEFAULT_VARCHAR_COL_LENGTH), // 18
        new ColumnDescriptor(SCREEN_DESCRIPTOR_COLUMN_NAME, Types.VARCHAR, DEFAULT_VARCHAR_COL_LENGTH) // 19
    };

    /**
     * Table kinds used in the second entry of each MISC_COLS_BY_TABLETYPE row. BOTH_TABLE would
     * match both index tables and JChem tables, but no row uses it.
     */
    private static final int BOTH_TABLE = 0;
    private static final int INDEX_TABLE = 1;
    private static final int JCHEM_TABLE = 2;
    
    // Each row: table type, table kind, then indices into ALL_MISC_COLUMNS (-1 = structure column)
    private static final int [][] MISC_COLS_BY_TABLETYPE =
    {
        {
            SharedTableTypeConstants.getAnyStructures(), INDEX_TABLE, 2, 3, 4, 5, 6, 7, 8,                     -1, 16, 17, 18, 19
        },
        {
            SharedTableTypeConstants.getAnyStructures(), JCHEM_TABLE, 2, 3, 4, 5, 6, 7, 8, 9,                  -1, 17, 18, 19
        },
        {
            SharedTableTypeConstants.getMolecules(),     INDEX_TABLE, 2, 3, 4, 5, 6, 7, 8,                     -1, 16, 17, 18, 19
        },
        {
            SharedTableTypeConstants.getMolecules(),     JCHEM_TABLE, 2, 3, 4, 5, 6, 7, 8, 9,                  -1, 17, 18, 19
        },
        {
            SharedTableTypeConstants.getReactions(),     INDEX_TABLE, 2, 3, 4, 5, 6, 7, 8,                     -1, 16, 17, 18, 19
        },
        {
            SharedTableTypeConstants.getReactions(),     JCHEM_TABLE, 2, 3, 4, 5, 6, 7, 8, 9,                  -1, 17, 18, 19
        },
        {
            SharedTableTypeConstants.getMarkush(),       INDEX_TABLE, 0, 2, 3, 4, 5, 6, 7, 8, 9,            -1, 16, 17, 18, 19
        },
        {
            SharedTableTypeConstants.getMarkush(),       JCHEM_TABLE, 0, 2, 3, 4, 5, 6, 7, 8, 9,            -1, 17, 18, 19
        },
        {
            SharedTableTypeConstants.getQuery(),         INDEX_TABLE, 1, 3, 4, 5, 6, 7, 8,                  -1, 16, 17, 18, 19
        },
        {
            SharedTableTypeConstants.getQuery(),         JCHEM_TABLE, 1, 3, 4, 5, 6, 7, 8, 9,               -1, 17, 18, 19
        },
    };
    
    /**
     * Returns a column descriptor for the structure column of an index table
     * 
     * @param structureColumnType The type of the structure column: 
     *      {@link Types#VARCHAR}, {@link Types#BLOB} or {@link Types#CLOB}.
     * @param isJChemTable Whether it is an atable or not.
     * @return The column descriptor.
     */
    private static ColumnDescriptor getStructureColumnDescriptor(int structureColumnType,
            boolean isJChemTable)
    {
        // The six structure column variants sit at fixed positions in ALL_MISC_COLUMNS: 10 to 12
        // for index tables and 13 to 15 for JChem tables. Reordering that array breaks this
        // mapping and every index list in MISC_COLS_BY_TABLETYPE.
        switch (structureColumnType) {
            case Types.VARCHAR: 
                if (isJChemTable) {
                    return ALL_MISC_COLUMNS[13];
                } else {
                    return ALL_MISC_COLUMNS[10];
                }
            case Types.BLOB: 
                if (isJChemTable) {
                    return ALL_MISC_COLUMNS[14];
                } else {
                    return ALL_MISC_COLUMNS[11];
                }
            case Types.CLOB: 
                if (isJChemTable) {
                    return ALL_MISC_COLUMNS[15];
                } else {
                    return ALL_MISC_COLUMNS[12];
                }
            // Types other than VARCHAR, BLOB and CLOB are rejected here. So getMiscColumnDefs only
            // fails for them once a table type row has matched.
            default: 
                throw new UnsupportedOperationException("Unsupported structure column type: "
                        + Integer.toString(structureColumnType));
        }
    }
     
    /**
     * Returns miscellaneous column definitions for an<b> initialized index</b> table for the given 
     * table type and structure column type.
     * 
     * @param structureColumnType What of the structure column is to be used:
     *      {@link Types#VARCHAR}, {@link Types#BLOB} or {@link Types#CLOB}.
     * @return The column descriptors for misc columns present in an initialized index table for 
     * the given table type
     * @throws IllegalArgumentException when unknown tableType 
     */
    public static ColumnDescriptor [] getMiscColumnDefs(
            int tableType, 
            int structureColumnType,
            boolean isJChemTable)
    {
        // The first row whose table type and kind both match is used. Each row holds the table
        // type, then the kind, then the column indices in result order.
        for (int i = 0; i < MISC_COLS_BY_TABLETYPE.length; i++) {
            int[] colDefIndices = MISC_COLS_BY_TABLETYPE[i];
            if (colDefIndices[0] == tableType 
                    && (colDefIndices[1] == BOTH_TABLE 
                            || colDefIndices[1] == (isJChemTable ? JCHEM_TABLE : INDEX_TABLE)))
            {
                // The two header entries are skipped. For example, the AnyStructures index table
                // row has 14 entries, so it gives 12 descriptors.
                ColumnDescriptor[] colDefs = 
                    new ColumnDescriptor [colDefIndices.length - 2];
                for (int j = 2; j < colDefIndices.length; j++) {
                    int colDefIndex = colDefIndices[j];
                    // The -1 placeholder is replaced by the structure column variant for the
                    // requested SQL type and table kind. Every other entry is used as an index
                    // into ALL_MISC_COLUMNS.
                    if (colDefIndex == -1) {
                        colDefs[j-2] = 
                            getStructureColumnDescriptor(structureColumnType, isJChemTable);
                    } else {
                        // The shared descriptor instances are returned, not copies.
                        colDefs[j-2] = ALL_MISC_COLUMNS[colDefIndex];
                    }
                }
                return colDefs;
            }
        }
        // Reached when no row has this table type, and also when the table type exists only for
        // the other table kind.
        throw new IllegalArgumentException("Unknown table type: " + tableType);
    }

    /**
     * Returns the first miscellaneous column definition for the given table type.
     */
    public static ColumnDescriptor getPrimaryStructureColumnDef(
            int tableType, 
            int structureColumnType,
            boolean isJChemTable) {
        // Element 0 of the list in the row order: cd_markush for Markush, cd_smarts for query, and
        // cd_smiles for the other types.
        return getMiscColumnDefs(tableType, structureColumnType, isJChemTable)[0];
    }

    /**
     * Returns the second miscellaneous column definition for markush table types,
     * <code>null</code> otherwise.
     */
    public static ColumnDescriptor getSecondaryStructureColumnDef(
            int tableType, 
            int structureColumnType,
            boolean isJChemTable) {
        if (SharedTableTypeConstants.isMarkush(tableType)) {
            // Markush rows list cd_markush first and cd_smiles second, so element 1 is the SMILES
            // column.
            return getMiscColumnDefs(tableType, structureColumnType, isJChemTable)[1];
        } else {
            return null;
        }
    }
    
}
