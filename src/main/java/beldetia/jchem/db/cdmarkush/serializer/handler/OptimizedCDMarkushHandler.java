/*
 * Recognizes cd_markush data by its three-byte prefix and creates the matching
 * OptimizedCDMarkushToDB writer or OptimizedCDMarkushFromDB reader.
 */
package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.jchem.db.cdmarkush.CDMarkushHandler;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerDefault;
import beldetia.struc.Molecule;

public class OptimizedCDMarkushHandler implements CDMarkushHandler, CDMarkushHandlerDefault {
    static final byte[] MAGIC_BYTES = new byte[]{(byte) 'o',(byte) 'p', (byte) 't'};
    

    public static boolean isCompatibleData(byte[] data){
        if (data == null){
            return false;
        }
        // At least one byte must follow the prefix to hold the Markush code, so a 3-byte "opt"
        // array is rejected and a 4-byte one is accepted.
        if (data.length <= MAGIC_BYTES.length){
            return false;
        }
        for (int i=0; i<MAGIC_BYTES.length; i++){
            if (data[i] != MAGIC_BYTES[i]){
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isCompatible(byte[] data) {
        // Uses the same static check that the reader's constructor applies.
        return isCompatibleData(data);
    }

    @Override
    public OptimizedCDMarkushToDB createData(Molecule structure) {
        return new OptimizedCDMarkushToDB(structure);
    }

    @Override
    public OptimizedCDMarkushFromDB parseData(byte[] data) throws IllegalArgumentException {
        return new OptimizedCDMarkushFromDB(data);
    }
    
}
