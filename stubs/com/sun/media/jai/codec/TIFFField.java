// Stand-in for the JAI codec class of the same name (Java Advanced Image I/O, not served by any
// Maven registry): only what TiffExport calls. The TIFF file is written by the JDK's own
// javax.imageio TIFF writer, see com.sun.media.jai.codecimpl.TIFFImageEncoder.
package com.sun.media.jai.codec;

/**
 * An extra field (tag) of a TIFF image directory: tag number, data type, count and the data array
 * of that type (char[] for SHORT, long[][] of numerator/denominator pairs for RATIONAL...).
 */
public class TIFFField {

    /**
     * Only these five TIFF types are defined here; the JAI class also defines SBYTE through DOUBLE
     * and typed getters such as getAsInt.
     */
    public static final int TIFF_BYTE = 1;
    public static final int TIFF_ASCII = 2;
    public static final int TIFF_SHORT = 3;
    public static final int TIFF_LONG = 4;
    public static final int TIFF_RATIONAL = 5;

    private final int tag;
    private final int type;
    private final int count;
    private final Object data;

    public TIFFField(int tag, int type, int count, Object data) {
        this.tag = tag;
        this.type = type;
        this.count = count;
        this.data = data;
    }

    public int getTag() {
        return tag;
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public Object getData() {
        return data;
    }
}
