/*
 * Holds the column values of one structure record in a map keyed by upper-cased column name, and
 * puts typed getters and setters over that map for the well-known columns. The getters accept the
 * several Java types a column value may arrive as (BigDecimal, Integer, Long, byte[], String,
 * ROWID) and convert it to the type the interface expects. The setters store one form, and for
 * structure, SMARTS, SMILES and tautomer fragment hash they reject values longer than a per-column
 * limit taken from collection metadata. A second map keeps a per-field type and a list tracks
 * required fields; setValue keeps that list in step, and removeValue clears a field from all
 * three. A private marker value flags a field as unchanged.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.persist.Base64Converter;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.persist.impl.CollectionFieldType;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.version.VersionInfo;

import com.google.common.primitives.Ints;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.ROWID;

/**
 * Implementation class of the {@link StructureRecord} interface to use with
 * standard persistence providers.
 */
public class StructureRecordImpl implements StructureRecord {

    /**
     * Taken from the table version rather than a fixed number, so a serialized instance only
     * deserializes while that version value stays the same.
     */
    private static final long serialVersionUID = VersionInfo.getJChemTableVersion();
    /**
     * Keys are upper-cased once here so that the typed accessors match keys stored in upper case;
     * a value put under a lower-case key through setValue is not seen by them.
     */
    private static final String ID_COLUMN_NAME = "cd_id".toUpperCase();
    private static final String STRUCTURE_COLUMN_NAME_STRING = "cd_structure".toUpperCase();
    private static final String ROW_ID_COLUMN_NAME = "rid".toUpperCase();
    /**
     * getRowid reads the RID key first and falls back to this pseudocolumn key, while setRowid
     * writes only RID.
     */
    private static final String ROW_ID_PSEUDOCOLUMN_NAME = "rowid".toUpperCase();
    private static final String MARKUSH_DATA_COLUMN_NAME = "cd_markush".toUpperCase();
    private static final String SMARTS_COLUMN_NAME = "cd_smarts".toUpperCase();
    private static final String SMILES_COLUMN_NAME = "cd_smiles".toUpperCase();
    private static final String FORMULA_COLUMN_NAME = "cd_formula".toUpperCase();
    private static final String SORTABLE_FORMULA_COLUMN_NAME = "cd_sortable_formula".toUpperCase();
    private static final String MOL_WEIGHT_COLUMN_NAME = "cd_molweight".toUpperCase();
    private static final String HASH_COLUMN_NAME = "cd_hash".toUpperCase();
    private static final String FLAGS_COLUMN_NAME = "cd_flags".toUpperCase();
    private static final String PRECALCULATED_COLUMN_NAME = "cd_pre_calculated".toUpperCase();
    /**
     * Fingerprint words live under this prefix plus a 1-based index, for example CD_FP1, CD_FP2
     * and so on.
     */
    private static final String FINGERPRINTS_PREFIX = "cd_fp".toUpperCase();
    /**
     * Markush descriptor keys are built as descriptor id, a dot, then this name, for example
     * "2.MD_DATA".
     */
    private static final String DESCRIPTOR_COLUMN_NAME = "md_data".toUpperCase();
    /**
     * Column name to raw value; a value may be an UnchangedValue marker instead of real data.
     */
    private Map<String, Object> records;
    /**
     * Per-field type objects given to the four-argument setValue; the typed accessors never read
     * this map.
     */
    private Map<String, Object> types;
    /**
     * Holds each required field name at most once; setValue adds or removes names and removeValue
     * drops them.
     */
    private List<String> requiredFieldList;
    /**
     * Each limit defaults to Integer.MAX_VALUE, so a setter rejects nothing unless the metadata
     * constructor found that column.
     */
    private int structureColumnMaxSize = Integer.MAX_VALUE;
    private int smartsColumnMaxSize = Integer.MAX_VALUE;
    private int smilesColumnMaxSize = Integer.MAX_VALUE;
    private int tautomerFragmentHashColumnMaxSize = Integer.MAX_VALUE;

    /**
     * Marker value of a field that has not changed.
     */
    private static final class UnchangedValue implements Serializable {

        private static final long serialVersionUID = 7642853966648190221L;

        /**
         * getSmarts, getSmiles, getFormula, getSortableFormula and getRowid call toString on
         * stored values, so a marker in one of those fields makes them return null.
         */
        @Override
        public String toString() {
            return null;
        }
    }

    /**
     * Creates an instance of <code>StructureRecordImpl</code> class.
     * 
     * @throws  PersistenceException
     *          Never thrown.
     */
    public StructureRecordImpl() throws PersistenceException {
        // Leaves every size limit at Integer.MAX_VALUE, so the length checks in the setters never
        // trigger.
        records = new HashMap<String, Object>();
        types = new HashMap<String, Object>();
        requiredFieldList = new ArrayList<String>();
    }

    /**
     * Creates an instance by straightforward cloning, uses only the attributes
     * of the parameter.
     * 
     * @param structureRecordImpl
     */
    private StructureRecordImpl(StructureRecordImpl structureRecordImpl) {
        // The maps and the list are new, so adding or removing fields on the copy leaves the
        // source alone, but the stored value objects such as byte arrays are shared by both.
        records = new HashMap<String, Object>(structureRecordImpl.records);
        types = new HashMap<String, Object>(structureRecordImpl.types);
        requiredFieldList = new ArrayList<String>(structureRecordImpl.requiredFieldList);
        structureColumnMaxSize = structureRecordImpl.structureColumnMaxSize;
        smartsColumnMaxSize = structureRecordImpl.smartsColumnMaxSize;
        smilesColumnMaxSize = structureRecordImpl.smilesColumnMaxSize;
        tautomerFragmentHashColumnMaxSize = structureRecordImpl.tautomerFragmentHashColumnMaxSize;
    }

    /**
     * Creates an instance of <code>StructureRecordImpl</code> class.
     *
     * @param collectionFieldMetaData
     *          meta data of the collection
     * @throws  PersistenceException
     *          Never thrown.
     */
    public StructureRecordImpl(CollectionFieldMetaData<? extends CollectionFieldType> collectionFieldMetaData) throws PersistenceException {
        // this() must run first to create the empty collections; after that each limit is
        // overwritten only when the metadata has that column.
        this();
        CollectionFieldType structureCollectionField = collectionFieldMetaData.getField(STRUCTURE_COLUMN_NAME_STRING);
        if (structureCollectionField != null) {
            structureColumnMaxSize = structureCollectionField.getMaxSize();
        }
        CollectionFieldType smartsCollectionField = collectionFieldMetaData.getField(SMARTS_COLUMN_NAME);
        if (smartsCollectionField != null) {
            smartsColumnMaxSize = smartsCollectionField.getMaxSize();
        }
        CollectionFieldType smilesCollectionField = collectionFieldMetaData.getField(SMILES_COLUMN_NAME);
        if (smilesCollectionField != null) {
            smilesColumnMaxSize = smilesCollectionField.getMaxSize();
        }
        // This limit is compared with the length of the encoded string in setTautomerFragmentHash,
        // not with the number of ints.
        CollectionFieldType tautomerFragmentHashCollectionField = collectionFieldMetaData.getField(CdTableField.TAUTOMER_FRAGMENT_HASH_FIELD.getFieldName());
        if (tautomerFragmentHashCollectionField != null) {
            tautomerFragmentHashColumnMaxSize = tautomerFragmentHashCollectionField.getMaxSize();
        }
    }

    @Override
    public Long getId() {
        // A numeric id can arrive as BigDecimal or Integer and is widened to Long, for example
        // BigDecimal 42 gives 42L; a missing key gives null through the final cast.
        Object idColumnValue = records.get(ID_COLUMN_NAME);
        if (idColumnValue instanceof UnchangedValue) {
            return null;
        }
        if (idColumnValue instanceof BigDecimal) {
            return ((BigDecimal) idColumnValue).longValue();
        }
        if (idColumnValue instanceof Integer) {
            return ((Integer) idColumnValue).longValue();
        }
        return (Long) idColumnValue;
    }

    @Override
    public void setId(Long id) {
        records.put(ID_COLUMN_NAME, id);
    }

    @Override
    public byte[] getStructureAsByteArray() {
        // A String structure is turned into bytes by ByteArrayConverterUtil; a missing key or any
        // other type gives null.
        Object structure = records.get(STRUCTURE_COLUMN_NAME_STRING);
        if (structure instanceof UnchangedValue) {
            return null;
        }
        if (structure instanceof byte[]) {
            return (byte[]) structure;
        }
        if (structure instanceof String) {
            return ByteArrayConverterUtil.convertToByteArray((String) structure);
        }
        return null;
    }

    @Override
    public void setStructureAsByteArray(byte[] structure) throws IllegalArgumentException {
        // The limit counts bytes here, while SMARTS and SMILES count characters; with a limit of
        // 100 a 101-byte array is rejected, and null is always accepted.
        if (structure != null && structure.length > this.structureColumnMaxSize) {
            throw new IllegalArgumentException(STRUCTURE_COLUMN_NAME_STRING);
        }
        records.put(STRUCTURE_COLUMN_NAME_STRING, structure);
    }

    @Override
    public Object getValue(String fieldName) {
        return records.get(fieldName);
    }

    @Override
    public void setValue(String fieldName, Object value, boolean required) {
        // The value is stored first; required true adds the name once and false removes it, so the
        // last call decides whether the field is required.
        records.put(fieldName, value);
        if (required) {
            if (!requiredFieldList.contains(fieldName)) {
                requiredFieldList.add(fieldName);
            }
        } else {
            requiredFieldList.remove(fieldName);
        }
    }

    @Override
    public String getRowid() {
        // An Oracle ROWID object is turned into text with stringValue; any other type uses its
        // toString.
        Object rowid = records.get(ROW_ID_COLUMN_NAME);
        if (rowid == null) {
            rowid = records.get(ROW_ID_PSEUDOCOLUMN_NAME);
        }
        if (rowid == null) {
            return null;
        }
        if (rowid instanceof ROWID) {
            return ((ROWID) rowid).stringValue();
        }
        return rowid.toString();
    }

    @Override
    public void setRowid(String rowid) {
        records.put(ROW_ID_COLUMN_NAME, rowid);
    }

    @Override
    public byte[] getMarkushData() {
        // No conversion is done: the stored value must already be a byte array or null.
        return (byte[]) records.get(MARKUSH_DATA_COLUMN_NAME);
    }

    @Override
    public void setMarkushData(byte[] markushData) {
        records.put(MARKUSH_DATA_COLUMN_NAME, markushData);
    }

    @Override
    public String getSmarts() throws UnsupportedEncodingException {
        // A byte[] value is decoded by ByteArrayConverterUtil, which is where the declared
        // UnsupportedEncodingException comes from.
        Object smarts = records.get(SMARTS_COLUMN_NAME);
        if (smarts == null) {
            return null;
        }
        if (smarts instanceof byte[]) {
            return ByteArrayConverterUtil.convertToString((byte[]) smarts);
        }
        return smarts.toString();
    }

    @Override
    public void setSmarts(String smarts) {
        // The limit counts characters of the string; null skips the check and clears the value.
        if (smarts != null && smarts.length() > this.smartsColumnMaxSize) {
            throw new IllegalArgumentException(SMARTS_COLUMN_NAME);
        }
        records.put(SMARTS_COLUMN_NAME, smarts);
    }

    @Override
    public String getSmiles() throws UnsupportedEncodingException {
        Object smiles = records.get(SMILES_COLUMN_NAME);
        if (smiles == null) {
            return null;
        }
        if (smiles instanceof byte[]) {
            return ByteArrayConverterUtil.convertToString((byte[]) smiles);
        }
        return smiles.toString();
    }

    @Override
    public void setSmiles(String smiles) {
        if (smiles != null && smiles.length() > this.smilesColumnMaxSize) {
            throw new IllegalArgumentException(SMILES_COLUMN_NAME);
        }
        records.put(SMILES_COLUMN_NAME, smiles);
    }

    @Override
    public String getFormula() {
        Object formula = records.get(FORMULA_COLUMN_NAME);
        return formula == null ? null : formula.toString();
    }

    @Override
    public void setFormula(String formula) {
        records.put(FORMULA_COLUMN_NAME, formula);
    }

    @Override
    public String getSortableFormula() {
        Object sortableFormula = records.get(SORTABLE_FORMULA_COLUMN_NAME);
        return sortableFormula == null ? null : sortableFormula.toString();
    }

    @Override
    public void setSortableFormula(String sortableFormula) {
        records.put(SORTABLE_FORMULA_COLUMN_NAME, sortableFormula);
    }

    @Override
    public Double getMolWeight() {
        // No numeric conversion is done, unlike getId and getHash; the stored value must be a
        // Double or null.
        return (Double) records.get(MOL_WEIGHT_COLUMN_NAME);
    }

    @Override
    public void setMolWeight(Double molweight) {
        records.put(MOL_WEIGHT_COLUMN_NAME, molweight);
    }

    @Override
    public Integer getHash() {
        // Only Integer and BigDecimal are accepted; any other non-null type raises
        // UnsupportedOperationException naming its class.
        Object hashValue = records.get(HASH_COLUMN_NAME);
        if (hashValue == null) {
            return null;
        }
        if (hashValue instanceof Integer) {
            return (Integer) hashValue;
        }
        if (hashValue instanceof BigDecimal) {
            return ((BigDecimal) hashValue).intValue();
        }
        throw new UnsupportedOperationException("Invalid type of hash value: " + hashValue.getClass().getName());
    }

    @Override
    public void setHash(Integer hash) {
        records.put(HASH_COLUMN_NAME, hash);
    }

    @Override
    public StructureFlagSet getFlags() {
        Object flags = records.get(FLAGS_COLUMN_NAME);
        // A missing flags value is passed to fromString as null.
        return StructureFlagSet.fromString(flags == null ? null : flags.toString());
    }

    @Override
    public void setFlags(StructureFlagSet flags) {
        // Flags are stored in their string form and read back through StructureFlagSet.fromString
        // in getFlags.
        records.put(FLAGS_COLUMN_NAME, flags == null ? null : flags.toString());
    }

    @Override
    public Integer getPreCalculated() {
        return (Integer) records.get(PRECALCULATED_COLUMN_NAME);
    }

    @Override
    public void setPreCalculated(Integer preCalculated) {
        records.put(PRECALCULATED_COLUMN_NAME, preCalculated);
    }

    @Override
    public int[] getFingerPrints() {
        // Reads CD_FP1, CD_FP2 and so on until the first missing or null key, so a gap ends the
        // array; with CD_FP1 and CD_FP2 set and CD_FP3 absent it returns two ints.
        Collection<Integer> fingerPrints = new ArrayList<Integer>(512);
        int nextId = 1;
        Object nextValue;
        while ((nextValue = getValue(FINGERPRINTS_PREFIX + nextId)) != null) {
            if (nextValue instanceof BigDecimal) {
                fingerPrints.add(((BigDecimal) nextValue).intValue());
            } else {
                fingerPrints.add((Integer) nextValue);
            }
            nextId++;
        }
        return Ints.toArray(fingerPrints);
    }

    @Override
    public void setFingerPrints(int[] fingerPrints) {
        if (fingerPrints != null) {
            for (int i = 0; i < fingerPrints.length; i++) {
                // Array index i is written to column i + 1, matching the 1-based keys that
                // getFingerPrints reads; a null array leaves all keys as they are.
                int fpColumnIndex = i + 1;
                records.put(FINGERPRINTS_PREFIX + fpColumnIndex, fingerPrints[i]);
            }
        }
    }

    @Override
    public Map<String, Object> getValues() {
        // Returns the live map, so changes made through it change this record.
        return records;
    }

    @Override
    public Object getType(String fieldName) {
        return types.get(fieldName);
    }

    @Override
    public void setValue(String fieldName, Object value, Object type, boolean required) {
        setValue(fieldName, value, required);
        types.put(fieldName, type);
    }

    @Override
    public void setUnchanged(String fieldName) {
        // Passing required as false also takes the field off the required list.
        setValue(fieldName, new UnchangedValue(), false);
    }

    @Override
    public boolean isUnchanged(String fieldName) {
        // A key that was never set counts as unchanged, just like one holding the marker; a key
        // explicitly set to null counts as changed.
        return !records.containsKey(fieldName) || records.get(fieldName) instanceof UnchangedValue;
    }

    @Override
    public void setIdUnchanged() {
        setUnchanged(ID_COLUMN_NAME);
    }

    @Override
    public void setStructureUnchanged() {
        setUnchanged(STRUCTURE_COLUMN_NAME_STRING);
    }

    @Override
    public boolean isStructureUnchanged() {
        return isUnchanged(STRUCTURE_COLUMN_NAME_STRING);
    }

    @Override
    public String getStructureAsString() throws PersistenceException {
        // Goes through getStructureAsByteArray, so a String structure is converted to bytes and
        // then back to a string.
        byte[] structure = getStructureAsByteArray();
        if (structure == null) {
            return null;
        }
        return ByteArrayConverterUtil.convertToString(structure);
    }

    @Override
    public void removeValue(String fieldName) {
        // Clears the field from all three collections so no stale type or required flag is left
        // behind.
        records.remove(fieldName);
        types.remove(fieldName);
        requiredFieldList.remove(fieldName);
    }

    @Override
    public List<String> getRequiredFieldList() {
        // The live list is returned, not a copy.
        return requiredFieldList;
    }

    @Override
    public StructureRecord clone() {
        // Uses the copy constructor instead of Object.clone, so the collections are copied but the
        // stored values are shared.
        return new StructureRecordImpl(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(this.getClass().getName() + "[");
        sb.append("records=" + records.toString());
        sb.append(", types=" + types.toString());
        sb.append(", requiredFieldList=" + requiredFieldList.toString());
        sb.append(", structureColumnMaxSize=" + structureColumnMaxSize);
        sb.append(", smartsColumnMaxSize=" + smartsColumnMaxSize);
        sb.append(", smilesColumnMaxSize=" + smilesColumnMaxSize);
        sb.append(", tautomerFragmentHashColumnMaxSize=" + tautomerFragmentHashColumnMaxSize);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public void setMarkushDescriptor(int descriptorId, byte[] descriptorData) {
        // Descriptor 2 is stored under "2.MD_DATA", and never as a required field.
        setValue(descriptorId + "." + DESCRIPTOR_COLUMN_NAME, descriptorData, false);
    }
    
    @Override
    public byte[] getMarkushDescriptor(int descriptorId) {
        return (byte[]) getValue(descriptorId + "." + DESCRIPTOR_COLUMN_NAME);
    }
    
    @Override
    public int getMarkushDescriptorCount() {
        // Counts ids from 0 up to the first one that is missing; with keys 0, 1 and 3 it returns
        // 2. containsKey is used, so an entry set to null still counts.
        int i = 0;
        while (records.containsKey(i + "." + DESCRIPTOR_COLUMN_NAME)) {
            i++;
        }
        return i;
    }

    @Override
    public Integer getTautomerHash() {
        // BigDecimal values are narrowed with intValue; any other type is cast to Integer.
        Object tautomerHashValue = records.get(CdTableField.TAUTOMER_HASH_FIELD.getFieldName().toUpperCase());
        if (tautomerHashValue == null) {
            return null;
        }
        if (tautomerHashValue instanceof BigDecimal) {
            return ((BigDecimal) tautomerHashValue).intValue();
        }
        return (Integer) tautomerHashValue;
    }

    @Override
    public void setTautomerHash(Integer tautomerHash) {
        records.put(CdTableField.TAUTOMER_HASH_FIELD.getFieldName().toUpperCase(), tautomerHash);
    }

    @Override
    public int[] getTautomerFragmentHash() throws UnsupportedEncodingException {
        // The hash is stored as a string and turned back into ints by PersistenceSupport.
        String tautomerFragmentString = (String) records.get(CdTableField.TAUTOMER_FRAGMENT_HASH_FIELD.getFieldName().toUpperCase());
        if (tautomerFragmentString == null) {
            return null;
        }
        return PersistenceSupport.getIntArrayFromString(tautomerFragmentString);
    }

    @Override
    public void setTautomerFragmentHash(int[] tautomerFragmentHash) throws IllegalArgumentException {
        // The int array is encoded first and the length of that string is checked against the
        // limit; a null string skips the check.
        String tautomerFragmentHashString = PersistenceSupport.getStringFromIntArray(tautomerFragmentHash);
        if (tautomerFragmentHashString != null && tautomerFragmentHashString.length() > this.tautomerFragmentHashColumnMaxSize) {
            throw new IllegalArgumentException(CdTableField.TAUTOMER_FRAGMENT_HASH_FIELD.getFieldName());
        }
        records.put(CdTableField.TAUTOMER_FRAGMENT_HASH_FIELD.getFieldName().toUpperCase(), tautomerFragmentHashString);
    }

    @Override
    public byte[] getScreenDescriptor() {
        // The descriptor is normally stored as a Base64 string by setScreenDescriptor, but a raw
        // byte array is also accepted; any other type gives null.
        Object screenDescriptor = records.get(CdTableField.SCREEN_DESCRIPTOR_FIELD.getFieldName().toUpperCase());
        if (screenDescriptor instanceof byte[]) {
            return (byte[]) screenDescriptor;
        }
        if (screenDescriptor instanceof String) {
            return Base64Converter.decode((String) screenDescriptor);
        }
        return null;
    }

    @Override
    public void setScreenDescriptor(byte[] screenDescriptor) {
        String screenDescriptorString;
        // A null descriptor is stored as null and not Base64-encoded.
        if (screenDescriptor == null) {
            screenDescriptorString = null;
        } else {
            screenDescriptorString = Base64Converter.encode(screenDescriptor);
        }
        records.put(CdTableField.SCREEN_DESCRIPTOR_FIELD.getFieldName().toUpperCase(), screenDescriptorString);
    }
}
