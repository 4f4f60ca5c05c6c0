package beldetia.jchem.db;

import java.sql.Types;

/**
 * Enumeration containing the details of the fields of the '<tt>cd*</tt>' tables
 * which must be handled exactly with the same parameters all over JChem.
 */
public enum CdTableField {

    /** Parameters for the generation and handling of the tautomer hashcode field '<tt>cd_taut_hash</tt>'. */
    TAUTOMER_HASH_FIELD ("cd_taut_hash", "[Tautomer hash code]", Types.INTEGER, false, "thx",0, null),

    /** Parameters for the generation and handling of the tautomer group hashcode field '<tt>cd_taut_frag_hash</tt>'. */
    TAUTOMER_FRAGMENT_HASH_FIELD ("cd_taut_frag_hash", "[Tautomer hash code by fragments]", Types.VARCHAR, true, null, 1000, Types.BLOB),

    /** Parameters for the generation and handling of the structural descriptor field '<tt>cd_screen_descriptor</tt>'. */
    SCREEN_DESCRIPTOR_FIELD ("cd_screen_descriptor", "[Screen descriptor bytes]", Types.VARCHAR, true, null, 1000, null);


    /**
     * Column name used in generated DDL, as the CREATE TABLE column and the CREATE INDEX target.
     */
    private String fieldName;
    private String otherFieldName;
    private int sqlType;
    private boolean isNullable;
    /**
     * Null means no index is created for the field; only TAUTOMER_HASH_FIELD has one.
     */
    private String indexPostFix;
    /**
     * Only used for VARCHAR fields; 0 for the integer field.
     */
    private int size;
    /**
     * Non-null only where the column type has changed, so older tables may still hold the previous
     * type, BLOB for TAUTOMER_FRAGMENT_HASH_FIELD.
     */
    private Integer obsoleteSqlType;

    CdTableField(String fieldName, String otherFieldName, int sqlType, boolean isNullable, String indexPostFix, int size, Integer obsoleteSqlType) {

        this.fieldName = fieldName;
        this.otherFieldName = otherFieldName;
        this.sqlType = sqlType;
        this.isNullable = isNullable;
        this.indexPostFix = indexPostFix;
        this.size = size;
        this.obsoleteSqlType = obsoleteSqlType;

    }

    /**
     * Gets the name of the field represented by this <tt>CdTableField</tt> enum instance.
     * @return the name of the field
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Gets the descriptive name of the field represented by this <tt>CdTableField</tt> enum instance.
     * @return the descriptive name of the field
     */
    public String getOtherFieldName() {
        return otherFieldName;
    }

    /**
     * Gets the java.sql.Types integer value corresponding to the fixed SQL type
     * related to the current field.
     * @return
     */
    public int getSqlType() {
        return sqlType;
    }

    /**
     * Gets the boolean flag defining whether or not NULL value is allowed in
     * the field represented by this <tt>CdTableField</tt> enum instance.
     * @return
     */
    public boolean isNullable() {
        return isNullable;
    }

    /**
     * Gets the index postfix appropriate for the corresponding field. If this
     * function returns null, no index would be created for the corresponding
     * field while creating tables.
     * @return
     */
    public String getIndexPostFix() {
        return indexPostFix;
    }

    /**
     * Gets the string length of the field represented by this <tt>CdTableField</tt> enum instance.
     * @return
     */
    public int getSize() {
        return size;
    }

    /**
     * Gets the java.sql.Types integer value of the SQL type that this field used to have, before its current type.
     * It is only not null in case of enums where the type of a column changes.
     * If not null, it is a {@link java.sql.Types} value, otherwise null.
     * @return
     */
    public Integer getObsoleteSqlType() {
        return obsoleteSqlType;
    }

}
