package beldetia.marvin.util;

/** Printing was canceled: by the user in a dialog, or because it is not possible (not allowed, no file). */
public class CancelPrintException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * A checked exception, so each caller on a print path must catch or declare it.
     */
    public CancelPrintException(String message) {
        super(message);
    }
}
