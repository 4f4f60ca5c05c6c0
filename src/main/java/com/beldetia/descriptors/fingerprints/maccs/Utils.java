/*
 * Packs a BitSet into a little-endian Maccs descriptor of DEFAULT_MACCS_LENGTH bits that carries
 * the given guard object.
 */
package com.beldetia.descriptors.fingerprints.maccs;

import com.beldetia.descriptors.common.BinaryVectors;
import com.beldetia.descriptors.common.binary.BinaryVectorDescriptorImpl;
import com.beldetia.descriptors.common.reflect.Reflect;

import java.util.BitSet;

public final class Utils {

    private Utils() {
        
    }    
    
    public static Maccs bitSetToDescriptor(final Object guardObject, final BitSet bits) {
        // 192 / 64 gives three longs. Bit n of the set goes to word n / 64 at bit n % 64, so bit
        // 70 sets bit 6 of fp[1], and set bits at 192 or above are ignored.
        final long[] fp = new long[MaccsParameters.DEFAULT_MACCS_LENGTH / Long.SIZE];
        for(int i = 0; i < fp.length; i++) {
            for(int j = 0; j < Long.SIZE; j++) {
                if(bits.get(i * Long.SIZE + j)) {
                    fp[i] |= (1L << j);
                }
            }
        }
        return Reflect.asInstanceOf(Maccs.class, 
                        new BinaryVectorDescriptorImpl(
                            fp,
                            guardObject, 
                            fp.length * Long.SIZE, 
                            BinaryVectors.Endianness.LITTLE_ENDIAN));        
    }
    
    
    
}
