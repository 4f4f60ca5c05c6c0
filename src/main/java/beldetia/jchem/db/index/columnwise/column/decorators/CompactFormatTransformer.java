/*
 * Stores COMPACT structures as Huffman-encoded binary built with the compact tree. The structure's
 * data is treated as Base64 text. A null payload maps to null in both directions.
 */
package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.base.persist.Base64Converter;
import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.db.index.columnwise.SearchStructureWithType;
import beldetia.jchem.db.util.huffman.HuffmanEncoder;
import beldetia.jchem.db.util.huffman.HuffmanTrees;

public class CompactFormatTransformer implements SearchStructureWithTypeToByteArray {

    private HuffmanEncoder huffmanEncoder = new HuffmanEncoder(HuffmanTrees.compact());
    
    @Override
    public byte[] transform(SearchStructureWithType original) {
        if (original.getData() == null) {
            return null;
        }
        // The bytes are read as text in the platform default charset, then Base64-decoded before
        // Huffman encoding.
        String base64encodedString = new String(original.getData());
        return huffmanEncoder.encode(Base64Converter.decode(base64encodedString));
    }

    @Override
    public SearchStructureWithType transformBack(byte[] transformed) {
        if (transformed == null) {
            // A null stored value comes back as a COMPACT structure with no data, not as null.
            return new SearchStructureWithType(PersistedFormatType.COMPACT, null);
        }
        String base64encodedString = Base64Converter.encode(huffmanEncoder.decode(transformed));
        return new SearchStructureWithType(PersistedFormatType.COMPACT, base64encodedString.getBytes());
    }
}
