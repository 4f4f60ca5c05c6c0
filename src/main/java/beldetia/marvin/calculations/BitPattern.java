/*
 * Bit set that can be stepped through every bit combination like a binary counter and compared
 * with another pattern by XOR.
 */
package beldetia.marvin.calculations;

import java.util.BitSet;

public class BitPattern extends BitSet {
	
	public BitPattern(int nbits) {
		super(nbits);
	}
	
	/**
	 * Adds one with bit 0 as least significant: trailing set bits are cleared and the first clear
	 * bit is set, e.g. bits {0,1} become {2}.
	 */
	public void next() {
		int i = 0;
		while (get(i)) {
			clear(i++);
		}
		set(i);
	}
	
	/**
	 * Uses only the two arguments, not this instance; cloning keeps first unchanged and the result
	 * has a bit set where exactly one input has it.
	 */
	public BitPattern diff(BitPattern first, BitPattern second) {
		BitPattern diff = (BitPattern)first.clone();
		diff.xor(second);
		return diff;
	}	
}
