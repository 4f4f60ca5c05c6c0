package beldetia.jchem.cartridge.sharedorajcsrv.errorhandling;

import beldetia.jchem.cartridge.sharedorajcsrv.IndexingConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;

/**
 * The error handling mode of an indexing operation: "y" fail at the first error (the default),
 * "n" fail at completion, "nf" never fail, "nfp" never fail and keep the errors.
 */
public class IndexingErrorHandlingOptions {

    private IndexingErrorHandlingOptions() {
    }

    /** Whether the operation's mode is the given one; an unset mode counts as the default. */
    public static boolean is(IndexingInfo indexingInfo, String mode) {
        String m = indexingInfo.getErrorHandlingMode();
        // An unset or empty mode makes is(info, ERRORHANDLING_MODE_DEFAULT) true.
        if (m == null || m.length() == 0) {
            m = IndexingConstants.ERRORHANDLING_MODE_DEFAULT;
        }
        // Case is ignored, e.g. "NF" matches "nf".
        return m.equalsIgnoreCase(mode);
    }
}
