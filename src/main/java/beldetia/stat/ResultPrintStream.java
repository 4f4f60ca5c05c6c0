package beldetia.stat;

import java.io.PrintStream;

/**
 * Writes results as tab-separated text lines to a print stream.
 */
public class ResultPrintStream extends ResultProcessor {
    private final PrintStream out;

    public ResultPrintStream(PrintStream out) {
        this.out = out;
    }

    /**
     * Prints the header as the first line of the text output.
     */
    @Override
    public void writeHeader(String header) {
        out.println(header);
        out.flush();
    }
}
