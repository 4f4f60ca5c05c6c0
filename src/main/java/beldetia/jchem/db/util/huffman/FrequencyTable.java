/*
 * Holds a private copy of per-byte frequencies, indexed by unsigned byte value, and counts the
 * non-zero entries.
 */
package beldetia.jchem.db.util.huffman;

import java.util.Arrays;

public class FrequencyTable {

    private final int[] frequencies;
    private int nonZeroCount;

    public FrequencyTable(int[] frequencies) {
        // Copying the array means later changes to the caller's array do not reach this table.
        this.frequencies = Arrays.copyOf(frequencies, frequencies.length);
        collectNonZeroCount(frequencies);
    }

    public int getFrequency(byte symbol) {
        // The mask maps bytes to 0..255, so (byte) -1 reads slot 255. A slot past the end of the
        // array reads as frequency 0.
        int unsignedByte = symbol & 0xFF;
        if (unsignedByte < frequencies.length) {
            return frequencies[unsignedByte];
        } else {
            return 0;
        }
    }

    public int getNonZeroCount() {
        return nonZeroCount;
    }

    private void collectNonZeroCount(int[] frequencies) {
        nonZeroCount = 0;
        for (int frequency : frequencies) {
            if (frequency != 0) {
                nonZeroCount++;
            }
        }
    }
}
