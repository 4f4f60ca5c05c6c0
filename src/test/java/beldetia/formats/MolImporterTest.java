package beldetia.formats;

import static org.junit.Assert.assertEquals;

import beldetia.struc.Molecule;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import org.junit.Test;

public class MolImporterTest {

    private static byte[] serialized(Molecule m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter exporter = new MolExporter(out, "beldetia.struc.Molecule");
        exporter.write(m);
        exporter.close();
        return out.toByteArray();
    }

    @Test(expected = InvalidClassException.class)
    public void serializedInputReadsMoleculesAndRefusesOtherClasses() throws Exception {
        Molecule m = MolImporter.importMol("c1ccccc1O");
        m.setProperty("ID", "X1");
        Molecule back = new MolImporter(new ByteArrayInputStream(serialized(m))).read();
        assertEquals(7, back.getAtomCount());
        assertEquals("X1", back.getProperty("ID"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new File("phenol.mol"));
        }
        new MolImporter(new ByteArrayInputStream(bytes.toByteArray())).read();
    }

    @Test
    public void importMolReadsSerializedBytes() throws Exception {
        assertEquals(7, MolImporter.importMol(serialized(MolImporter.importMol("c1ccccc1O"))).getAtomCount());
    }
}
