/*
 * Static helpers that turn a Markush Molecule into bytes with Java object serialization and
 * compress byte arrays, matching what CDMarkushFromDBUtil reads back.
 */
package beldetia.jchem.db.cdmarkush;

import beldetia.struc.Molecule;
import beldetia.util.Compression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class CDMarkushToDBUtil {

    public static byte[] serialize(Molecule mol) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(mol);
            // Closing flushes the object stream into baos before its bytes are copied out. An
            // IOException is rethrown as IllegalArgumentException.
            oos.close();
            return baos.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException(
                    "Error: could not serialize Markush structure.", e);
        }
    }
    

    public static byte[] compress(byte[] source) {
        return Compression.compress(source);
    }
    
    
}
