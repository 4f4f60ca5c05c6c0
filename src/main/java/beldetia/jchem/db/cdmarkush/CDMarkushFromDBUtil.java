/*
 * Static helpers that rebuild a stored Markush structure from a byte array, reading from a given
 * offset so that header bytes before the payload are skipped.
 */
package beldetia.jchem.db.cdmarkush;

import beldetia.struc.Molecule;
import beldetia.util.Compression;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class CDMarkushFromDBUtil {

    /**
     * Reads one Java-serialized object from the bytes between start and the array end and casts it
     * to Molecule. Both checked failures become IllegalArgumentException, with the cause kept.
     */
    public static Molecule deserialize(byte[] source, int start) 
        throws IllegalArgumentException {
        try {
            ObjectInputStream ois = new ObjectInputStream(
                     new ByteArrayInputStream(source, start, source.length-start));
            Molecule mol = (Molecule) ois.readObject();
            ois.close();
            return mol;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Corrupted data.", e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Markush molecule could not be read.", e);
        }
    }
    
    /**
     * Hands the tail from start to the end of the array to Compression.decompress.
     */
    public static byte[] decompress(byte[] source, int start) 
        throws IllegalArgumentException {
        return Compression.decompress(source, start, source.length-start);
    }

}
