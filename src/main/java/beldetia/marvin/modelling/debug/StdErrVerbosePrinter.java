package beldetia.marvin.modelling.debug;

/**
 * Verbose printer to standard error in nested levels: {@link #incDetail(String, boolean)} opens
 * a child printer one indent deeper; messages also go to a debug printout if one is set.
 */
public class StdErrVerbosePrinter extends VerbosePrinter {

    private final StdErrVerbosePrinter parent;
    private final int depth;
    private debugPrintout debug;
    private boolean closed = false;

    public StdErrVerbosePrinter(debugPrintout debug) {
        this(null, 0, debug);
    }

    private StdErrVerbosePrinter(StdErrVerbosePrinter parent, int depth, debugPrintout debug) {
        this.parent = parent;
        this.depth = depth;
        this.debug = debug;
    }

    @Override
    public void print(String s) {
        StringBuilder sb = new StringBuilder();
        // Two spaces per depth level; depth 2 indents by four spaces.
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        System.err.println(sb + s);
        if (debug != null) {
            // The debug copy gets the same indentation as the standard error line.
            debug.println(sb + s);
        }
    }

    /**
     * A child printer with the title printed as its header.
     *
     * @param nodebug true to leave the debug printout out of the child
     */
    public StdErrVerbosePrinter incDetail(String title, boolean nodebug) {
        // The title is printed at this printer's depth; the child's messages come one level
        // deeper.
        print(title);
        // The child holds the printout as it is now; a later setDebugPrinter on this printer does
        // not reach it.
        return new StdErrVerbosePrinter(this, depth + 1, nodebug ? null : debug);
    }

    public void setDebugPrinter(debugPrintout d) {
        debug = d;
    }

    public StdErrVerbosePrinter getParent() {
        return parent;
    }

    /** Ends this level; its parent takes over. */
    public void close() {
        // Only sets the flag: printing after close still works, so callers go by isClosed.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
