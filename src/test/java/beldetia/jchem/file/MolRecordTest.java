package beldetia.jchem.file;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Field values of a record are looked up by field name.
 */
public class MolRecordTest {

    @Test
    public void fieldValuesAreFoundByName() {
        MolRecord r = new MolRecord(null, "sdf");
        r.addField(new FieldData("ID", "X1"));
        r.addField(new FieldData("NAME", "phenol"));
        assertEquals("phenol", r.getValue("NAME"));
        assertEquals("X1", r.getValue("ID"));
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void missingFieldIsAnError() {
        // Asking for a field the record lacks throws rather than returning null.
        new MolRecord(null, "sdf").getValue("ID");
    }
}
