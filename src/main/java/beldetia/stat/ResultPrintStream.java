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
        // The header is flushed at once. Records are flushed only by close().
        out.flush();
    }

    /**
     * Prints the values as a tab-separated line, an empty field for a null.
     */
    @Override
    public void writeRecord(Object[] values) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // For example, {"a", null, 3} prints "a", an empty field and "3", separated by tabs.
            line.append(i > 0 ? "\t" : "").append(values[i] == null ? "" : values[i]);
        }
        out.println(line);
    }

    @Override
    public void close() {
        out.flush();
    }
}
