/*
 * Turns a Huffman tree into a bit code for each symbol and uses those codes to encode and decode
 * byte arrays. Each code is a byte array with one 0 or 1 per bit. Encoding writes the bits, pads
 * them with the pseudo-EOF code to a whole byte, and packs them most significant bit first.
 * Decoding walks the tree bit by bit and stops at pseudo-EOF. Because the buffer is shared,
 * concurrent encode calls on one encoder interfere with each other.
 */
package beldetia.jchem.db.util.huffman;

public class HuffmanEncoder {

    private final HuffmanTree huffmanTree;

    /**
     * Has 257 slots: bytes 0..255 plus PSEUDO_EOF at 256. A slot stays null for a symbol that has
     * no leaf in the tree.
     */
    private byte[][] codes = new byte[257][];

    /**
     * Reused in calls of {@link #encode} to spare the time of allocation again and again.
     */
    private byte[] buffer = new byte[1600];

    public HuffmanEncoder(HuffmanTree huffmanTree) {
        this.huffmanTree = huffmanTree;
        // The root itself gets no code, so every code starts with 0 for the left subtree or 1 for
        // the right.
        calculateCodes(huffmanTree.getRoot().getLeft(), new byte[0], (byte) 0);
        calculateCodes(huffmanTree.getRoot().getRight(), new byte[0], (byte) 1);
    }

    /**
     * Encodes the bytes bit by bit into the reused buffer, pads the last byte with bits of the
     * pseudo-EOF code and packs the bits into the result.
     */
    public byte[] encode(byte[] bytes) {
        // The buffer grows to hold 14 bit entries per input byte plus 8 padding entries. It never
        // shrinks.
        if (buffer.length < 14 * bytes.length + 8) {
            buffer = new byte[14 * bytes.length + 8];
        }
        int bitPos = 0;
        for (int i = 0; i < bytes.length; i++) {
            byte symbol = bytes[i];
            int unsignedByte = symbol & 0xFF;
            byte[] code = codes[unsignedByte];
            if (code == null) {
                throw new IllegalArgumentException("There is no code for symbol: " + symbol);
            }
            for (int j = 0; j < code.length; j++) {
                buffer[bitPos++] = code[j];
            }
        }

        // For example, 13 bits give an excess of 3, padding to 16. Exactly 16 bits give 8, which
        // is reset to 0, so no padding is added.
        int excess = 8 - (bitPos % 8);
        if (excess == 8) {
            excess = 0;
        }
        byte[] pseudoEofCode = codes[HuffmanTree.PSEUDO_EOF];
        int length = pseudoEofCode.length;
        for (int i = 0; i < excess; i++) {
            // The padding bits are taken from the start of the pseudo-EOF code and wrap around
            // when the code is shorter than the padding. The decoder then stops at pseudo-EOF
            // instead of reading the padding as data.
            buffer[bitPos++] = pseudoEofCode[i % length];
        }
        int resSize = bitPos / 8;
        byte[] result = new byte[resSize];
        for (int i = 0; i < result.length; i++) {
            byte sum = 0;
            for (int j = 0; j < 8; j++) {
                if (i * 8 + j < bitPos) {
                    // Bit j gets weight 2 to the power 7 - j. The compound assignment narrows to a
                    // byte, so the bits 10000000 give 128, stored as -128.
                    sum += buffer[i * 8 + j] * (1 << (7 - j));
                }
            }
            result[i] = sum;
        }
        return result;
    }

    public byte[] decode(byte[] encodedBytes) {
        int max = encodedBytes.length * 8;
        // There is room for four output bytes per input byte, which is enough only when decoded
        // symbols average at least two bits each.
        byte[] bytes = new byte[encodedBytes.length * 4];
        HuffmanTree.Node node = huffmanTree.getRoot();
        int outCount = 0;
        for (int i = 0; i < max; i++) {
            // Bits are read most significant first, matching the packing order in encode.
            int bit = encodedBytes[i / 8] & (1 << (7 - i % 8));
            if (bit == 0) {
                node = node.getLeft();
            } else {
                node = node.getRight();
            }
            // A null left child marks a leaf.
            if (node.getLeft() == null) {
                int code = node.getCode();
                // Reaching pseudo-EOF ends decoding, so the bits after it are ignored.
                if (code == HuffmanTree.PSEUDO_EOF) {
                    break;
                }
                bytes[outCount++] = (byte) code;
                node = huffmanTree.getRoot();
            }
        }
        byte[] result = new byte[outCount];
        System.arraycopy(bytes, 0, result, 0, outCount);
        return result;
    }

    /**
     * Each call copies the prefix and appends newBit. Leaves store the finished code in their
     * symbol's slot, and inner nodes recurse into both children.
     */
    private void calculateCodes(HuffmanTree.Node node, byte[] prefix, byte newBit) {
        byte[] code = new byte[prefix.length + 1];
        System.arraycopy(prefix, 0, code, 0, prefix.length);
        code[code.length - 1] = newBit;
        if (node.getLeft() != null) {
            calculateCodes(node.getLeft(), code, (byte) 0);
            calculateCodes(node.getRight(), code, (byte) 1);

        } else {
            codes[node.getCode()] = code;
        }
    }
}
