package beldetia.jchem.base.storage.update;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureFlagSet;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/**
 *
 * This interface represents a record retrieved from a StructureCollection/SearchableStructureCollection.
 * A StructureRecrod is associate with a particular StructureCollection, the records originate from,
 * accordingly the set of fields that are defined for a StructureCollection must also defined for a StructureRecord
 * that associated with this StructureCollection.
 * <p/>
 * <p/>
 */
public interface StructureRecord extends Cloneable, Serializable {

    /**
     * Returns the identifier of the structure record.
     *
     * @return the identifier of the structure record.
     */
    public Long getId();

    /**
     * Sets the identifier of the structure record.
     *
     * @param id the identifier of the structure record to set.
     */
    public void setId(Long id);

    /**
     * Returns the structure of this structure record in the specified structure format.
     * The format of the returns data must be the one of the StructureCollection this
     * structure record is associated with.
     *
     * @return the structure in the format of the StructureCollection it
     *         is associated with.
     * @throws beldetia.jchem.base.storage.PersistenceException SRC contains the cause: if no database specific storage format has been defined.
     */
    public String getStructureAsString() throws PersistenceException;

    /**
     * The format of the data.
     *
     * @return The format of the data.
     */
    public byte[] getStructureAsByteArray();

    /**
     * Sets the structure data and its format. The format of the given data must
     * match with the one of the StructureCollection this structure record is associated with.
     * A StructureCollection provides the StructureFormat instance that is appropriate for it.
     *
     * @param structureAsByteArray the data of the structure.
     * @throws IllegalArgumentException the format does not match to the one of the StructureCollection
     *                                  this structure record is associated with.
     */
    public void setStructureAsByteArray(byte[] structureAsByteArray) throws IllegalArgumentException;

    /**
     * Returns the rowid field of the structure record.
     * The rowid field is used in RowidStructureRecord.
     *
     * @return the rowid field of the structure record.
     */
    public String getRowid();

    /**
     * Sets the rowid field of the structure record.
     * The rowid field is used in RowidStructureRecord.
     *
     * @param rowid the rowid field of the structure record to set.
     */
    public void setRowid(String rowid);

    /**
     * Returns the MarkushData field of the StructureRecord.
     * There are collections, which do not support setting MarkushData.
     *
     * @return byte array representation of the MarkushData object. Null if not applicable of no Markush data was
     *         obtained for the record.
     */
    public byte[] getMarkushData();

    /**
     * Sets the MarkushData field of the StructureRecord.
     * There are collections, which do not support setting MarkushData.
     *
     * @param markushData markushData byte array representation of the MarkushData object. Null if something is wrong
     *                    with the record.
     */
    public void setMarkushData(byte[] markushData);

    /**
     * Returns the SMARTS representation of the structure.
     *
     * @return the SMARTS representation of the structure.
     * @throws UnsupportedEncodingException
     */
    public String getSmarts() throws UnsupportedEncodingException;

    /**
     * Sets the given SMARTS string.
     * The structure storing mechanism is not affected.
     *
     * @param smarts the string to set.
     * @throws IllegalArgumentException the format of the given structure is invalid.
     */
    public void setSmarts(String smarts) throws IllegalArgumentException;

    /**
     * Returns the SMILES representation of the structure.
     *
     * @return the SMILES representation of the structure.
     * @throws UnsupportedEncodingException
     */
    public String getSmiles() throws UnsupportedEncodingException;

    /**
     * Sets the given SMILES string.
     * The structure storing mechanism is not affected.
     *
     * @param smiles the string to set.
     * @throws IllegalArgumentException the format of the given structure is invalid.
     */
    public void setSmiles(String smiles) throws IllegalArgumentException;

    /**
     * Returns the molecular formula of this structure record.
     *
     * @return the molecular formula of this structure record.
     */
    public String getFormula();

    /**
     * Sets molecular formula of this structure record.
     *
     * @param formula the molecular formula to set.
     */
    public void setFormula(String formula);

    /**
     * Returns the sortable molecular formula of the StructureRecord.
     *
     * @return the sortable molecular formula.
     */
    public String getSortableFormula();

    /**
     * Sets the sortable molecular formula, kept alongside the plain formula set by setFormula.
     */
    public void setSortableFormula(String sortableFormula);

    /**
     * Returns the molecular weight of this structure record.
     *
     * @return the molecular weight of this structure record.
     */
    public Double getMolWeight();

    /**
     * Sets the molecular weight of this structure record.
     *
     * @param molWeight the molecular weight to set.
     */
    public void setMolWeight(Double molWeight);

    /**
     * Returns the hash code associated with this structure record.
     * Always not null by default.
     *
     * @return the hash code of this structure record.
     */
    public Integer getHash();

    /**
     * Sets the hash code of this structure record. Can be not null only.
     *
     * @param hash hash code to set.
     */
    public void setHash(Integer hash);

    /**
     * Returns the boolean flags of this structure record.
     * Always not null by default.
     *
     * @return the boolean flags.
     */
    public StructureFlagSet getFlags();

    /**
     * Sets flags of the structure record
     *
     * @param flags boolean flags to set.
     */
    public void setFlags(StructureFlagSet flags);

    /**
     * Returns the calculated property value of an MContent class.
     * Generally it is the sum of all properties associated with a structure.
     *
     * @return the calculated property value.
     */
    public Integer getPreCalculated();

    /**
     * Sets the calculated property value of an MContent class. Generally it is the sum of all properties
     * associated with a structure.
     *
     * @param preCalculated calculated property value to set.
     */
    public void setPreCalculated(Integer preCalculated);

    /**
     * Returns the descriptors of this structure record.
     * It may be used to search structures by similarity.
     *
     * @return the descriptors of this structure record.
     */
    public int[] getFingerPrints();

    /**
     * Sets the fingerprint of this structure record.
     * It may be used to search structures by similarity.
     *
     * @param fingerPrints the fingerprints of this structure record.
     */
    public void setFingerPrints(int[] fingerPrints);

    /**
     * Sets the markush descriptor.
     *
     * @param index         the 0-based index of the descriptor in the Markush branch.
     * @param markushDescriptor the descriptor to set. When setting to null, the value will be deleted in db later.
     */
    public void setMarkushDescriptor(int index, byte[] markushDescriptor);

    /**
     * Returns the markush descriptor at the given index.
     *
     * @return the markush descriptor at the given index. Results bulk when the markush descriptor is not loaded.
     */
    public byte[] getMarkushDescriptor(int index);

    /**
     * Returns the tautomer descriptor of this StructureRecord.
     * Should be not null always.
     *
     * @return the tautomer descriptor integer value.
     */
    public Integer getTautomerHash();

    /**
     * Sets the tautomer descriptor of this StructureRecord.
     * Should be not null always.
     *
     * @param tautomerHash tautomerDescriptor to set. Should be not null.
     */
    public void setTautomerHash(Integer tautomerHash);

    /**
     * Returns fragment hashcodes of this StructureRecord.
     * When sorting results of substructure search according to the default tautomer, we order
     * ASC according to the tautomerFragmentDescriptor[0]. This hashcode is the name of the set of fragments
     * registered in the configuration xml of AbstractSearchableStructureCollection.
     *
     * @return fragment hashcodes of this StructureRecord.
     */
    public int[] getTautomerFragmentHash() throws UnsupportedEncodingException;

    /**
     * Sets the first element of the fragment hashcode array of this StructureRecor.
     * When sorting results of substructure search according to the default tautomer, we order
     * ASC according to the tautomerFragmentDescriptor[0]. This hashcode is the name of the set of fragments
     * registered in the configuration xml of AbstractSearchableStructureCollection.
     *
     * @param tautomerFragmentHash tautomerFragmentHash the values of fragment descriptors.
     * @throws IllegalArgumentException if the input array contains more then one element.
     */
    public void setTautomerFragmentHash(int[] tautomerFragmentHash) throws IllegalArgumentException;

    /**
     * Returns a byte array representation of the molecule's MarkushScreenDescriptor object.
     *
     * @return byte[] object representation of the MarkushScreenDescriptor of the molecule.
     */
    public byte[] getScreenDescriptor();

    /**
     * Sets a byte array representation of the molecules MarkushScreenDescriptor, which can be
     * obtained from a MarkushScreenDescriptor by calling its 'toByteArray()' method.
     *
     * @param screenDescriptor The byte[] representation of the MarkushScreenDescriptor.
     */
    public void setScreenDescriptor(byte[] screenDescriptor);

    /**
     * Returns the number of the markush descriptors of this StructureRecord.
     * It is the max markush seq_id + 1, markush descriptor is null for missing markush ids.
     *
     * @return the number of the markush descriptors.
     */
    public int getMarkushDescriptorCount();

    /**
     * Returns the value of a particular field.
     * The field is specified by its name.
     *
     * @param fieldName the name of the field which value is to return.
     * @return an (Object) object representation of the field's value.
     */
    public Object getValue(String fieldName);

    /**
     * Sets the value of a particular field.
     * The field is specified by its name.
     *
     * @param fieldName   the name of the field which value has to set.
     * @param value       the value to set.
     * @param useDatabase boolean value indicating whether the right database specific field name should be used.
     */
    public void setValue(String fieldName, Object value, boolean useDatabase);

    /**
     * Deletes the value of a particular field, thus will be removed from db as well as in case of setting to null.
     *
     * @param fieldName the name of the field value to be removed.
     */
    public void removeValue(String fieldName);

    /**
     * Returns the type of a particular field, which is the value's Java class.
     * The field is specified by its name.
     *
     * @param fieldName the name of the field, which type has to be returned.
     * @return Object representation of the field's Java type.
     */
    public Object getType(String fieldName);

    /**
     * Sets the value of a particular field.
     * The field is specified by its name.
     *
     * @param fieldName   the name of the field which value has to set.
     * @param value       the value to set.
     * @param fieldType   the Java type of the field to set.
     * @param useDatabase boolean value indicating whether the right database specific field name should be used.
     */
    public void setValue(String fieldName, Object value, Object fieldType, boolean useDatabase);

    /**
     * Returns all values of this structure record.
     *
     * @return all values of this structure record.
     */
    public Map<String,Object> getValues();

    /**
     * Sets the value of a particular name unchanged.
     * The field is specified by its name.
     *
     * @param fieldName the name of the field to set unchanged.
     */
    public void setUnchanged(String fieldName);

    /**
     * Tells if the value of a particular name is changed or not. Unset values are changed.
     * The field is specified by its name.
     *
     * @param fieldName the name of the field to check.
     * @return true - if the given field is not changed, false - otherwise.
     */
    public boolean isUnchanged(String fieldName);

    /**
     * Sets the id of this structure record unchanged.
     * So the update data queries do not affect this field.
     */
    public void setIdUnchanged();

    /**
     * Sets the structure data of this structure record unchanged.
     * So the update data queries do not affect this field.
     */
    public void setStructureUnchanged();

    /**
     * Tells whether the structure data of this structure record is unchanged.
     *
     * @return true - if this structure record's data is not changed.
     *         false - otherwise.
     */
    public boolean isStructureUnchanged();

    /**
     * Returns the shallow copy of this structure record object.
     *
     * @return The shallow copy of this structure record object.
     *
     * @see java.lang.Object#clone()
     */
    public StructureRecord clone();

    /**
     * Returns a {@link List} of the required fields of this structure record.
     *
     * @return {@link List} of strings, each representing a field name.
     */
    public List<String> getRequiredFieldList();
}
