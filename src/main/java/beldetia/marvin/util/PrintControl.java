package beldetia.marvin.util;

/**
 * A print target of the viewer (a printer, a PDF file): it gets the content to print, asks the user for
 * the settings of a print type, then prints.
 */
public interface PrintControl {

    /**
     * The content to print (the viewer panel).
     * @throws ClassCastException if the target cannot print that kind of content
     */
    void setContent(Object content) throws ClassCastException;

    /**
     * Asks for the settings of a print type ({@link PrintConstants}).
     * @throws CancelPrintException if the user cancels or printing is not possible
     */
    void initSettings(int type) throws CancelPrintException;

    /** Prints with the settings chosen. */
    void doPrint();
}
