package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores information about a field of a table (name, value to hold).
 */
public class FieldInfo {

    public static final Logger LOG = Logger.getLogger(ParallelStructTableUpdater.class.getName());
    
    /** Name of field. */
    private String name;
    /** Type of the field (from java.sql.Types). */
    private int type;
    /** Data type string in DB. */
    private String typeName;
    /**
     * Non-standard version of field name (e.g. surrounded by
     * "[" and "]"), if mapped to some other field.
     */
    private String otherName;
    /** Object containing current value of field. */
    private Object value;
    /** CHEMTERM is used. */
    private boolean chemTermBased;

    /**
     * Used to identify internal CD_ columns.
     */
    private static List<String> getReservedColumnNames() {
        List<String> list = new ArrayList<String>();
        String[] fields = FieldConstants.RESERVED_FIELD_NAMES;
        for (int i = 0; i < fields.length; i++) {
            list.add(fields[i].toUpperCase());
        }
        for (CdTableField cdTableField : CdTableField.values()) {
            list.add(cdTableField.getFieldName().toUpperCase());
        }
        return list;
    }

    /**
     * Case-insensitive. Any name starting with CD_FP also counts, to cover the numbered
     * fingerprint columns. A null name throws.
     */
    public static boolean isReservedColumnName(String name) {
        name = name.toUpperCase();
        return getReservedColumnNames().contains(name) ||
               name.startsWith("CD_FP");
    }

    /**
     * Creates a FieldInfo object with given parameters.
     *
     * @param name name of the database field
     * @param type the java.sql.Types type code
     * @param typeName the data type string
     */
    public FieldInfo(String name, int type, String typeName) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(String.format("Instantiating FieldInfo(%s, %d, %s)", 
                    name, type, typeName));
        }
        // Names are stored upper-cased, so comparisons against them must use upper case or go
        // through toLowerCase as the is* checks do.
        this.name = name.toUpperCase();
        this.type = type;
        this.typeName = typeName;
        this.otherName = null;
        this.value = null;
    }

    /**
     * Creates a FieldInfo object with given parameters.
     * @param name name of the database field
     * @param type the java.sql.Types type code
     * @param typeName the data type string
     * @param otherName nonstandard field identifier
     */
    public FieldInfo(String name, int type, String typeName, String otherName) {
        // Unlike the other constructor, this one writes no FINE log entry.
        this.name = name.toUpperCase();
        this.type = type;
        this.typeName = typeName;
        this.otherName = otherName;
        this.value = null;
    }


    /**
     * Compares this field with string or another field.
     * @param o string to compare with field name or another field.
     * @return true if equals with string or another FieldInfo's field name.
     **/
    @Override
    public final boolean equals(Object o) {
	// Class.getName returns the fully qualified name, so the first branch compares against that
	// name of String. A null argument throws. Subclasses never equal FieldInfo
	// instances. hashCode is not overridden.
	if (o.getClass().getName().equals(String.class.getName()))
	    return ((String)o).equals(name);
	if (o.getClass().getName().equals(getClass().getName()))
	    return ((FieldInfo)o).getName().equals(name);
	return false;
    }

    /**
     * Returns field name.
     * @return name of field
     */
    public final String getName() {
	return name;
    }

    /**
     * Returns other field name.
     * @return other name of field
     */
    public final String getOtherName() {
	return otherName;
    }

    /**
     * Returns type of field.
     * @return type of field
     */
    public final int getType() {
	return type;
    }

    /**
     * Returns type name of field.
     * @return type name of field
     */
    public final String getTypeName() {
	return typeName;
    }

    /**
     * Returns value of field.
     * @return value of field
     */
    public final Object getValue() {
	return value;
    }

    /**
     * Returns true if other name equals "[Auto incrementing]".
     * @return true if other name equals "[Auto incrementing]"
     */
    public final boolean isAutoIncremented() {
	// These three checks require otherName to be set. The first constructor leaves it null, so
	// they throw until setOtherName is called.
	return otherName.equals(FieldConstants.autoIncrement);
    }

    /**
     * Returns true if other name not equals "[Not connected]".
     * @return true if other name not equals "[Not connected]"
     */
    public final boolean isConnected() {
	return !otherName.equals(FieldConstants.notConnected);
    }

    /**
     * Returns true if other name equals "[Molecule name]".
     * @return true if other name equals "[Molecule name]"
     */
    public final boolean isMolName() {
	return otherName.equals(FieldConstants.molNameField);
    }

     /**
     * Returns true if name starts with "cd_fp".
     *
     * @return true if name starts with "cd_fp"
     */
    public final boolean isFingerprint() {
        // Lower-cases before comparing, because the constants are lower case and the name is
        // stored upper case.
        return name.toLowerCase().startsWith(FieldConstants.fpFieldPrefix);
    }

    /**
     * Returns true if name equals "cd_id".
     *
     * @return true if name equals "cd_id"
     */
    public final boolean isId() {
        return name.toLowerCase().equals(FieldConstants.idFieldName);
    }

    /**
     * Returns true if name equals "cd_structure".
     *
     * @return true if name equals "cd_structure"
     */
    public final boolean isStructure() {
        return name.toLowerCase().equals(FieldConstants.structureFieldName);
    }

    /**
     * Returns true if name equals "cd_smiles".
     *
     * @return true if name equals "cd_smiles"
     */
    public final boolean isSmiles() {
        return name.toLowerCase().equals(FieldConstants.smilesFieldName);
    }

    /**
     * Returns true if name equals "cd_formula".
     *
     * @return true if name equals "cd_formula"
     */
    public final boolean isFormula() {
        return name.toLowerCase().equals(FieldConstants.formulaFieldName);
    }
    /**
     * Returns true if name equals "cd_sortable_formula".
     *
     * @return true if name equals "cd_sortable_formula"
     */
    public final boolean isSortableFormula() {
        return name.toLowerCase().equals(FieldConstants.sortableFormulaFieldName);
    }
    /**
     * Returns true if name equals "cd_molweight".
     *
     * @return true if name equals "cd_molweight"
     */
    public final boolean isMolWeight() {
        return name.toLowerCase().equals(FieldConstants.molWeightFieldName);
    }
    /**
     * Returns true if name equals "cd_hash".
     *
     * @return true if name equals "cd_hash"
     */
    public final boolean isHash() {
        return name.toLowerCase().equals(FieldConstants.hashFieldName);
    }
    /**
     * Returns true if name equals "cd_flags".
     *
     * @return true if name equals "cd_flags"
     */
    public final boolean isFlags() {
        return name.toLowerCase().equals(FieldConstants.flagsFieldName);
    }

    /**
     * Returns true if name equals "cd_timestamp".
     *
     * @return true if name equals "cd_timestamp"
     */
    public final boolean isDate() {
        return name.toLowerCase().equals(FieldConstants.dateFieldName);
    }

    /**
     * Returns true if name equals "cd_pre_calculated".
     *
     * @return true if name equals "cd_pre_calculated"
     */
    public final boolean isPrecalculated() {
        return name.toLowerCase().equals(FieldConstants.preCalculatedFieldName);
    }

    /**
     * Sets other name of field.
     *
     * @param name raw form of field name
     */
    public final void setOtherName(String name) {
	otherName = name;
    }

    /**
     * Sets value of field.
     *
     * @param value actual value of field
     */
    public final void setValue(Object value) {
	this.value = value;
    }

    /**
     * Interprets value of field according to its SQL type and
     * sets this value as field value.
     *
     * @param dbType the SQL database type code of the field
     * @param value actual value of field
     * @param sqlType the java sql type code of the field
     * @throws SQLException on error of value conversion (at sql level)
     */
    public final void setValue(int dbType, String value, int sqlType) throws SQLException {
        // Stores whatever TypeConverter produces from the text, replacing the previous value.
        this.value = TypeConverter.convert(dbType, value, sqlType);
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Query whether CHEMTERM is used.
     * @return <code>true</code> if CP_ field related to CHEMTERM is used
     */
    public synchronized boolean isChemTermBased() {
        return chemTermBased;
    }

    /**
     * Declare that field is for CHEMTERM.
     * @param chemTermBased if <code>true</code> CP_ related CHEMTERM is used
     */
    public synchronized void setChemTermBased(boolean chemTermBased) {
        this.chemTermBased = chemTermBased;
    }
}
