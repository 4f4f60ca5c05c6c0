package com.beldetia.calculations.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The environment of a command-line tool: its standard streams, files, URLs and exit. The tools
 * reach it through {@link CmdlineUtils}, so that a host (or a test) can give its own.
 */
public interface CmdlineContext {

    PrintStream out();

    PrintStream err();

    InputStream in();

    /**
     * The name is resolved by the context, so a test context can answer without touching the file
     * system.
     */
    boolean isFileExists(String name);

    InputStream openFileInput(String name) throws FileNotFoundException;

    OutputStream openFileOutput(String name) throws FileNotFoundException;

    InputStream openUrlStream(String spec) throws IOException;

    /**
     * Ends the tool with the exit status; a context may end the process, or throw the exception
     * of the status for its host to handle.
     */
    void exit(int status) throws ExitWithNonZeroStatus, ExitWithZeroStatus;

    /** The tool ended with a nonzero exit status. */
    class ExitWithNonZeroStatus extends Exception {
        /**
         * Only the message is kept. The caller of exit knows the status, and the exception carries
         * no status number.
         */
        public ExitWithNonZeroStatus(String message) {
            super(message);
        }
    }

    /** The tool ended with exit status 0. */
    class ExitWithZeroStatus extends Exception {
        public ExitWithZeroStatus(String message) {
            super(message);
        }
    }
}
