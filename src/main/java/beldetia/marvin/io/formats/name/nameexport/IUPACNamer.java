package beldetia.marvin.io.formats.name.nameexport;

/**
 * Structure to IUPAC name conversion.
 */
public class IUPACNamer {

    private IUPACNamer() {
    }

    /** Thrown when a part of the structure cannot be named by the rules tried. */
    public static class Failure extends RuntimeException {
        /**
         * Unchecked, so it passes through methods that declare only MolExportException.
         */
        public Failure(String message) {
            super(message);
        }
    }
}
