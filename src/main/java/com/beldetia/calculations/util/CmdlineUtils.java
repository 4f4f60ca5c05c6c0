/*
 * Static gateway to command-line I/O through a CmdlineContext obtained from loadService on each
 * call. Locations map to streams: "-" is the context's standard input or output, "-2" its error
 * stream, and "/dev/null" a discarding stream (the last two for output only). Any other string is
 * a file opened through the context and buffered. The object, print, reader and string helpers
 * build on these two stream factories. Each Nullable variant returns Optional.absent for a null
 * location instead of failing.
 */
package com.beldetia.calculations.util;

import com.google.common.base.Optional;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.commons.io.output.NullOutputStream;

import static com.beldetia.apidiscovery.util.ServiceUtil.loadService;
import static com.google.common.base.Preconditions.checkNotNull;

public final class CmdlineUtils {

    public static final String UTF8ENCODING = "UTF-8";

    private CmdlineUtils() { }

    private static CmdlineContext getDefaultCmdlineContext() {
        // Each accessor below calls this anew rather than holding a context in a field.
        return loadService(CmdlineContext.class, true);
    }

    public static PrintStream getOut() {
        return getDefaultCmdlineContext().out();
    }

    public static PrintStream getErr() {
        return getDefaultCmdlineContext().err();
    }

    public static InputStream getIn() {
        return getDefaultCmdlineContext().in();
    }

    public static boolean isFileExists(String name) {
        return getDefaultCmdlineContext().isFileExists(name);
    }

    public static InputStream openUrlStream(String spec) throws IOException {
        return getDefaultCmdlineContext().openUrlStream(spec);
    }

    public static void exit(int status) throws CmdlineContext.ExitWithNonZeroStatus, CmdlineContext.ExitWithZeroStatus {
        getDefaultCmdlineContext().exit(status);
    }

    public static InputStream inputStreamFromLocation(String location) throws FileNotFoundException {
        checkNotNull(location);
        final InputStream ret;

        // Standard input is returned unwrapped, so closing the result closes the context's input,
        // unlike the close-shielded output side.
        if ("-".equals(location)) {
            ret = getDefaultCmdlineContext().in();
        } else {
            ret = new BufferedInputStream(
                    getDefaultCmdlineContext().openFileInput(location)
            );
        }

        return ret;
    }

    public static ObjectInputStream objectInputStreamFromLocation(String location) throws IOException {
        // The ObjectInputStream constructor reads the stream header at once, so empty or
        // non-serialized input fails here.
        return new ObjectInputStream(inputStreamFromLocation(location));
    }

    public static CloseableLineIterator lineIteratorFromLocation(String location) throws IOException {
        checkNotNull(location);
        final InputStream inputStream = inputStreamFromLocation(location);
        // Always decodes as UTF-8, whatever the platform default charset.
        final Reader reader = new InputStreamReader(inputStream, Charsets.UTF_8);
        return new CloseableLineIterator(reader);
    }

    public static Optional<InputStream> inputStreamFromNullableLocation(String location) throws FileNotFoundException {
        if (location == null) {
            return Optional.absent();
        }
        // Only null is mapped to absent; a missing file still throws FileNotFoundException.
        return Optional.of(inputStreamFromLocation(location));
    }

    public static Optional<ObjectInputStream> objectInputStreamFromNullableLocation(String location) throws IOException {
        if (location == null) {
            return Optional.absent();
        }
        return Optional.of(objectInputStreamFromLocation(location));
    }

    public static OutputStream outputStreamFromLocation(String location) throws FileNotFoundException {
        checkNotNull(location);

        final OutputStream stream;

        if ("-".equals(location)) {
            // The shields let callers close the returned stream without closing the context's
            // shared out or err.
            stream = new CloseShieldOutputStream(getDefaultCmdlineContext().out());
        } else if ("-2".equals(location)) {
            stream = new CloseShieldOutputStream(getDefaultCmdlineContext().err());
        } else if ("/dev/null".equals(location)) {
            // Matched as a literal string and never opened as a file, so it works on systems
            // without that path.
            stream = new NullOutputStream();
        } else {
            stream = new BufferedOutputStream(getDefaultCmdlineContext().openFileOutput(location));
        }

        return stream;
    }

    public static PrintStream printStreamFromLocation(String location) throws FileNotFoundException {
        checkNotNull(location);
        try {
            // Autoflush is off, so output appears only on flush or close; closing flushes while
            // the shield keeps standard output open.
            return new PrintStream(outputStreamFromLocation(location), false, UTF8ENCODING);
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new AssertionError(ex);
        }
    }

    public static ObjectOutputStream objectOutputStreamFromLocation(String location) throws IOException {
        checkNotNull(location);
        // The ObjectOutputStream constructor writes the stream header immediately.
        return new ObjectOutputStream(outputStreamFromLocation(location));
    }

    /**
     * Reads the whole content as UTF-8 and closes the stream in finally, which for "-" closes the
     * context's input. Any IOException, including a missing file, becomes
     * IllegalArgumentException.
     */
    public static String stringFromLocation(String location) throws IllegalArgumentException {
        try {
            InputStream is = inputStreamFromLocation(location);
            try {
                return IOUtils.toString(is, UTF8ENCODING);
            } finally {
                is.close();
            }
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public static Optional<PrintStream> printStreamFromNullableLocation(String location) throws FileNotFoundException {
        if (location == null) {
            return Optional.absent();
        }
        return Optional.of(printStreamFromLocation(location));
    }

    public static Optional<ObjectOutputStream> objectOutputStreamFromNullableLocation(String location) throws IOException {
        if (location == null) {
            return Optional.absent();
        }
        return Optional.of(objectOutputStreamFromLocation(location));
    }

    /**
     * Declares no checked exception because stringFromLocation already wraps I/O failures.
     */
    public static Optional<String> stringFromNullableLocation(String location) {
        if (location == null) {
            return Optional.absent();
        }
        return Optional.of(stringFromLocation(location));
    }
}
