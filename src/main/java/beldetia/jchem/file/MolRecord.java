package beldetia.jchem.file;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.marvin.io.MRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a representation of the record.
 *
 */
public class MolRecord {

    @Deprecated
    private InputData molData;
    private List<FieldData> fields = new ArrayList<FieldData>();
    private MRecord mrec;
    @Deprecated
    private String format;

    /**
     * Creates MolRecord object with the requested InputData molData and format information.
     *
     * @param molData record 
     * @param format format encoded the molData record. 
     */
    public MolRecord(InputData molData, String format) {
        this.molData = molData;
        this.format = format;
    }

    /**
     * Adds the field to the properties belonging to the record.
     *
     * @param field field to add
     */
    public void addField(FieldData field) {
        fields.add(field);
    }

    /**
     * Returns the field with the index number. 
     * Indexing starts with 0. 
     * User should index only in the range 0..MolRecord.getFieldCount()-1.
     *
     * @param index number of the requested property.
     * @return FieldData object of the property with the index number. 
     */
    public FieldData getField(int index) {
        return fields.get(index);
    }

    /**
     * Returns the number of properties belong to the record.
     *
     * @return number of properties.
     */
    public int getFieldCount() {
        return fields.size();
    }

    /**
     * Returns a record in MolBytes format data.
     * 
     */
    public byte[] getMolFile() {
        // Bytes from the attached MRecord are preferred; the stored input data is used only when
        // there is no MRecord or it has no mol bytes.
        if (mrec != null && mrec.getMolBytes()!=null)
            return mrec.getMolBytes();
        else
            return molData.getAsByteArray();
    }

    /**
     * Returns the value of the property, whose name is fieldName.
     * 
     * @param fieldName name of the property
     * @return value of the property
     */
    public String getValue(String fieldName) {
        // indexOf compares FieldData entries by name, so the lookup relies on FieldData's equals;
        // if no match is found, get(-1) throws IndexOutOfBoundsException.
        return fields.get(fields.indexOf(new FieldData(fieldName, null))).getValue();
    }
    
    /**
     * Adds a record in MRecord format.
     * 
     * @param record to add
     */
    public void setMRecord(MRecord record)
    {
        mrec = record;
    }
    
    /**
     * Return the MRecord encoded record.
     */
    public MRecord getMRecord()
    {
        return mrec;
    }
    
    /**
     * Returns the recognized/used format string of the record file.
     * 
     * The string is can be used as reference name in MFileFormatUtil's 
     * methods. For example as reference in 
     * {@link MFileFormatUtil#getFormatEncoder(java.lang.String) }
     * function to get an appropriate output handler or it can be used as 
     * parameter for creating record reader ( see 
     * {@link MFileFormatUtil#createRecordReader(java.io.InputStream, java.lang.String, java.lang.String, java.lang.String)}). 
     * 
     * @return the recognized or used format string of the record
     */
    public String getFormat()
    {
        // The format given at construction wins; the MRecord's format is used only when that was
        // null.
        if(format != null)
            return format;
        if(mrec != null)
            return mrec.getFormat();
        return null;
    }
}
