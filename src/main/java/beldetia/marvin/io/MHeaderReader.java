package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * A record reader of a format whose header holds global (document level) properties.
 */
public interface MHeaderReader extends MRecordReader {

    /** The global properties read from the header, or null. */
    MPropertyContainer getMarvinProperties();
}
