package beldetia.marvin.modelling.debug;

import java.io.PrintWriter;

/**
 * Debug output of the modelling tools: lines and simple tab separated tables written to a
 * writer; with no writer nothing is printed.
 */
public class debugPrintout {

    private final PrintWriter out;
    private boolean rowStarted = false;

    /** @param out where the output goes, null for none */
    public debugPrintout(PrintWriter out) {
        this.out = out;
    }

    /** Whether output is written at all. */
    public boolean getWillPrint() {
        return out != null;
    }

    public PrintWriter getPrintWriter() {
        return out;
    }

    public void print(String s) {
        if (out != null) {
            out.print(s);
            // Flushed after every write, so the output already written reaches the writer's target
            // even if the run stops early.
            out.flush();
        }
    }

    public void println(String s) {
        if (out != null) {
            out.println(s);
            out.flush();
        }
    }

    /** A line, preceded by an empty line if {@code separate}. */
    public void println(String s, boolean separate) {
        if (separate) {
            println("");
        }
        println(s);
    }

    /** A line with a detail after a tab (none if null). */
    public void println(String s, boolean separate, String detail) {
        println(detail == null ? s : s + "\t" + detail, separate);
    }

    /** Starts a table. */
    public void Tstart() {
        // Tstart writes an empty line, so the first Trow needs no line break of its own.
        rowStarted = false;
        println("");
    }

    /** Starts a new table row. */
    public void Trow() {
        // Ends the previous row's line; the first row of a table needs none.
        if (rowStarted) {
            println("");
        }
        rowStarted = true;
    }

    /** Writes a table cell. */
    public void Tprint(String cell) {
        // Each cell is followed by a tab, the last one too, e.g. cells a and b print "a", tab,
        // "b", tab.
        print(cell + "\t");
    }

    /** Ends the table. */
    public void Tstop() {
        // Ends the line of the last row.
        println("");
        rowStarted = false;
    }
}
