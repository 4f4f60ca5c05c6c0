/*
 * Reads cd_markush values that start with the three-byte "opt" prefix, followed by one code byte
 * and then a compressed serialized molecule. Construction only checks the prefix and reads the
 * code. The first getMarkush or getSupergraph call decompresses the payload, rebuilds the Markush
 * and loads a Supergraph from it in one pass. Later calls return the cached results.
 */
package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushUtil;
import beldetia.struc.Molecule;
import beldetia.util.Compression;

import com.beldetia.search.util.MoleculeSerializer;

import java.util.Arrays;

public class OptimizedCDMarkushFromDB implements CDMarkushFromDB{
    
    private final boolean isSearchable;
    
    /**
     * Non-null only until the first parse, so it also acts as the "not yet parsed" flag.
     */
    private byte[] data = null;
    private Molecule markush = null;
    private Supergraph supergraph = null;
    
    public OptimizedCDMarkushFromDB(byte[] data){
        if (!OptimizedCDMarkushHandler.isCompatibleData(data)){
            throw new IllegalArgumentException("Incompatible data: " + Arrays.toString(data));
        }
        
        this.data = data;
        // isCompatibleData has already ensured the data is longer than the prefix, so the code
        // byte at index 3 exists.
        CDMarkushUtil.MarkushCode code = CDMarkushUtil.MarkushCode.valueOf(data[OptimizedCDMarkushHandler.MAGIC_BYTES.length]);
        this.isSearchable = code.isSearchable();
    }

    @Override
    public boolean isSearchable() {
        return isSearchable;
    }

    @Override
    public Molecule getMarkush() throws IllegalArgumentException {
        if (data != null){
            parseData();
        }
        if (isSearchable){
            return markush;
        }else{
            throw new IllegalArgumentException("This Markush is unsearchable");
        }
    }

    @Override
    public Supergraph getSupergraph() throws IllegalArgumentException {
        if (data != null){
            parseData();
        }
        if (isSearchable){
            return supergraph;
        }else{
            throw new IllegalArgumentException("This Markush is unsearchable");
        }
    }

    /**
     * Nothing is parsed for unsearchable data, and the getters then throw.
     */
    private void parseData(){
        try{
            if (isSearchable){
                // The payload starts at index 4, after the three prefix bytes and the code byte.
                int start = OptimizedCDMarkushHandler.MAGIC_BYTES.length + 1;
                byte[] decompressed = Compression.decompress(data, start, data.length - start);
                markush = MoleculeSerializer.readMol(decompressed);
                supergraph = new Supergraph();
                try{
                    supergraph.loadStructure(markush);
                }catch (SupergraphException e){
                    throw new IllegalArgumentException("Error reading supergraph", e);
                }
            }
        }finally{
            // Cleared even when parsing throws, so the parse runs at most once and later calls
            // skip it.
            data = null;
        }
    }
    
}
