/*
 * Builds one shared tree from CompactFrequencyTable.INSTANCE when the class loads and returns it
 * on every call.
 */
package beldetia.jchem.db.util.huffman;

public class HuffmanTrees {

    private static final HuffmanTree COMPACT = HuffmanTree.createWithPseudoEofFromFrequencyTable(CompactFrequencyTable.INSTANCE);

    public static HuffmanTree compact() {
        return COMPACT;
    }
}
