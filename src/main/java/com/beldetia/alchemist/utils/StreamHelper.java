package com.beldetia.alchemist.utils;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stream utility class.
 */
public final class StreamHelper {
    /**
     * Closes the stream.
     * @param stream the stream to close
     * @return whether the stream is closed
     */
    public static boolean closeStream(InputStream stream) {
        return close(stream);
    }

    /**
     * Flushes and closes the stream.
     * @param stream the stream to close
     * @return whether the stream is closed
     */
    public static boolean closeStream(OutputStream stream) {
        return close(stream);
    }

    /**
     * Flushes the stream if it is flushable, then closes it.
     * @param stream the stream to close
     * @return whether the stream is closed
     */
    public static boolean close(Closeable stream) {
        // Null is accepted so callers can close in finally blocks without a check. It returns
        // false because nothing was closed.
        if (stream == null) {
            return false;
        }
        // The flush is attempted separately, so a failure to flush does not stop the close.
        if (stream instanceof Flushable) {
            try {
                ((Flushable) stream).flush();
            } catch (IOException e) {
                Logger.getLogger(StreamHelper.class.getName()).log(
                        Level.WARNING, "Failed to flush stream", e);
            }
        }
        try {
            stream.close();
            return true;
        } catch (IOException e) {
            Logger.getLogger(StreamHelper.class.getName()).log(
                    Level.WARNING, "Failed to close stream", e);
            // Close failures are logged and never thrown, which keeps finally blocks from masking
            // an earlier exception.
            return false;
        }
    }

    private StreamHelper() {
        // Not called.
    }
}
