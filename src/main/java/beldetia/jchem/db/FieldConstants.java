package beldetia.jchem.db;

/**
 * Static values used for representing fields.
 */
public class FieldConstants {

    /** Name of id field in a database. */
    public static final String idFieldName = "cd_id";
    /** Name of structure field in a database. */
    public static final String structureFieldName = "cd_structure";
    /** Name of markush field in a database. */
    public static final String markushFieldName = "cd_markush";
    /** Name prefix of fields that hold fingerprints. */
    public static final String fpFieldPrefix = "cd_fp";
    /** Name of field that holds the smiles in the database. */
    public static final String smilesFieldName = "cd_smiles";
    /** Name of field that holds the smarts in the database. */
    public static final String smartsFieldName = "cd_smarts";
    /** Name of field that holds the formula of molecules in the database. */
    public static final String formulaFieldName = "cd_formula";
    /** Name of field that holds the sortable formula of molecules in the db. */
    public static final String sortableFormulaFieldName =
            "cd_sortable_formula";
    /** Name of field that holds the molecular weight of molecules in the db. */
    public static final String molWeightFieldName = "cd_molweight";
    /** Name of field that holds the hashcode of molecules in the database. */
    public static final String hashFieldName = "cd_hash";
    /** Name of field that holds the flags of molecules in the database. */
    public static final String flagsFieldName = "cd_flags";
    /** Name of field that holds date of molecules in the database. */
    public static final String dateFieldName = "cd_timestamp";
    /** Name of field that holds whether the others are precalculated. */
    public static final String preCalculatedFieldName =
            "cd_pre_calculated";
    /** Name of field that holds descriptor data in a database. */
    public static final String descriptorDataFieldName = "md_data";
    /** Name of rowid field in a database. */
    public static final String rowidFieldName = "rid";
    /** Name of the pseudo field rowid */
   public static final String oracleRowidPseudoFieldName = "rowid";

    /** Name of not connected field. */
    public static final String notConnected = "[Not connected]";
    /** Name of auto incrementing field. */
    public static final String autoIncrement = "[Auto incrementing]";
    /** Name of molecular name field. */
    public static final String molNameField = "[Molecule name]";
    /** Other name of structure field in a database. */
    public static final String otherNameForStructureField = "[Structure]";
    /** Other name of fingerprint field in a database. */
    public static final String otherNameForFingerprint = "[Fingerprint]";
    /** Other name of field that holds the smiles in the database. */
    public static final String otherNameForSmilesField = "[Smiles]";
    /** Other name of field that holds the formula of molecules in the database. */
    public static final String otherNameForFormulaField = "[Formula]";
    /** Other name of field that holds the sortable formula of molecules in the db. */
    public static final String otherNameForSortableFormulaField = "[Sortable formula]";
    /** Other name of field that holds the molecular weight of molecules in the db. */
    public static final String otherNameForMolWeightField = "[Molweight]";
    /** Other name of field that holds the hashcode of molecules in the database. */
    public static final String otherNameForHashField = "[Hash code]";
    /** Other name of field that holds the flags of molecules in the database. */
    public static final String otherNameForFlagsField = "[Flags]";
    /** Other name of field that holds date of molecules in the database. */
    public static final String otherNameForDateField = "[Timestamp]";
    /** Other name of field that holds data whether the others are precalculated. */
    public static final String otherNameForPrecalculatedField = "[Is precalculated]";

    /**
     * List of field names that are reserved (cannot be used as user created 
     * field).
     */
    public static final String[] RESERVED_FIELD_NAMES = {
        idFieldName, structureFieldName, markushFieldName, smilesFieldName, 
        smartsFieldName, formulaFieldName, sortableFormulaFieldName, 
        molWeightFieldName, hashFieldName, flagsFieldName, dateFieldName, 
        preCalculatedFieldName, 
        descriptorDataFieldName,
        otherNameForStructureField, otherNameForFingerprint, otherNameForSmilesField, 
                otherNameForFormulaField, otherNameForSortableFormulaField, 
                otherNameForMolWeightField, otherNameForHashField, 
                otherNameForFlagsField, otherNameForDateField,
                otherNameForPrecalculatedField
    };
   

    /** Usual length of formula field */
    public static final int FORMULA_LENGTH = 100;
    /** Usual length of sortable formula field */
    public static final int SORTABLE_FORMULA_LENGTH = 255;
    /** Usual length of sortable formula field in Oracle */
    public static final int SORTABLE_FORMULA_LENGTH_ORACLE = 500;
    /** Usual length of flags field */
    public static final int FLAGS_LENGTH = 20;

}
