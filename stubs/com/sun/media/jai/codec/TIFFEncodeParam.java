// Stand-in for the JAI codec class of the same name (Java Advanced Image I/O, not served by any
// Maven registry): only what TiffExport calls. The TIFF file is written by the JDK's own
// javax.imageio TIFF writer, see com.sun.media.jai.codecimpl.TIFFImageEncoder.
package com.sun.media.jai.codec;

/**
 * Parameters of a TIFF encoding: the extra fields written into the image directory.
 */
public class TIFFEncodeParam {

    /**
     * Holds only extra fields; the JAI class also carries compression and tiling settings.
     */
    private TIFFField[] extraFields;

    /** @return the extra fields, or null if none were set */
    public TIFFField[] getExtraFields() {
        return extraFields;
    }

    public void setExtraFields(TIFFField[] extraFields) {
        this.extraFields = extraFields;
    }
}
