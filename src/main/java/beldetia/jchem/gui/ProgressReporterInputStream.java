package beldetia.jchem.gui;

import java.awt.Component;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that shows how much of it has been read in a progress dialog. Reading stops
 * with an exception when the user cancels the dialog.
 */
public class ProgressReporterInputStream extends FilterInputStream {
    private final ProgressReporter reporter;
    private long position;

    /**
     * @param tExpNeeded whether the expected remaining time is shown
     * @param size the number of bytes to be read
     */
    public ProgressReporterInputStream(Component parent, String message, boolean tExpNeeded,
            InputStream in, long size) {
        super(in);
        // Progress runs from 0 to size bytes.
        reporter = new ProgressReporter(parent, message, null, tExpNeeded, 0, size);
    }

    public ProgressReporter getProgressReporter() {
        return reporter;
    }

    @Override
    public int read() throws IOException {
        int c = super.read();
        if (c >= 0) {
            // End of stream (-1) does not advance the progress.
            advance(1);
        }
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // FilterInputStream's read(byte[]) comes here, so it is counted as well.
        int n = super.read(b, off, len);
        if (n > 0) {
            advance(n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long s = super.skip(n);
        // Skipped bytes count as read, and a skip also checks for cancellation, even one that
        // skips nothing.
        advance(s);
        return s;
    }

    private void advance(long n) throws IOException {
        // Cancellation is noticed only on the next read or skip, after that call's bytes have been
        // read.
        if (reporter.isCanceled()) {
            throw new IOException("Cancelled");
        }
        position += n;
        reporter.setProgress(position);
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // The progress dialog is closed even if closing the stream fails.
            reporter.close();
        }
    }
}
