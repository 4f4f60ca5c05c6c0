package beldetia.marvin.modelling.debug;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A debug HTML page written to a file (the popup pages of {@link Printouts}): the constructor
 * opens the file and writes the page head, {@link #print(String)} adds body text and
 * {@link #close()} ends the page. If the file cannot be created the page is reported on standard
 * error and the output is dropped.
 */
public class debugPrintHTML {

    private PrintWriter out;

    /** @param fname the file of the page, created or overwritten */
    public debugPrintHTML(String fname) {
        try {
            // UTF-8 matches the charset the page head declares.
            out = new PrintWriter(fname, "UTF-8");
            // The file name is also the page title.
            out.print("<HTML>\n<HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
                    + "<TITLE>" + fname + "</TITLE></HEAD>\n<BODY>\n");
        } catch (IOException e) {
            // out stays null, so every later print and close does nothing.
            System.err.println("Cannot write debug page " + fname + ": " + e.getMessage());
        }
    }

    public void print(String s) {
        if (out != null) {
            out.print(s);
        }
    }

    /** Ends the page and closes the file; later prints are dropped. */
    public void close() {
        if (out != null) {
            out.print("\n</BODY>\n</HTML>\n");
            out.close();
            // Cleared, so a second close writes no second page end and later prints are dropped.
            out = null;
        }
    }
}
