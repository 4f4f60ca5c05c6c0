package com.beldetia.calculations.io;

import com.beldetia.calculations.util.CloseableLineIterator;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.AbstractIterator;

import java.io.PrintStream;
import java.util.Iterator;

/**
 * Splits the lines of a structure file into the text records of its structures, and writes
 * records into a stream ({@link #composer(PrintStream)}). A record ends with the line
 * {@link #isLastLine(String)} accepts (or with the end of the file).
 */
public abstract class Segmenter {

    /** The format name of the records for the structure importer and exporter. */
    public abstract String getCxnFormatName();

    /** Whether the line ends a record. */
    protected abstract boolean isLastLine(String line);

    /** Whether a record is only white space (e.g. an empty line), and so no structure. */
    protected boolean isEmpty(String record) {
        // A record made only of spaces, tabs or line ends counts as empty.
        return record.trim().isEmpty();
    }

    /** The conversion of the lines of a file into its records (with their line ends). */
    public Function<CloseableLineIterator, Iterator<String>> segmentsFunction() {
        return new Function<CloseableLineIterator, Iterator<String>>() {
            @Override
            public Iterator<String> apply(final CloseableLineIterator lines) {
                return new AbstractIterator<String>() {
                    @Override
                    protected String computeNext() {
                        // The outer loop skips empty records, such as blank lines between
                        // structures, so they yield nothing.
                        while (lines.hasNext()) {
                            StringBuilder sb = new StringBuilder();
                            while (lines.hasNext()) {
                                String line = lines.next();
                                // Every line gets '\n', whatever line end it had in the file.
                                sb.append(line).append('\n');
                                if (isLastLine(line)) {
                                    // The end line belongs to the record it ends.
                                    break;
                                }
                            }
                            // A record cut off by the end of the file, without its end line, is
                            // still returned if it is not empty.
                            if (!isEmpty(sb.toString())) {
                                return sb.toString();
                            }
                        }
                        return endOfData();
                    }
                };
            }
        };
    }

    /**
     * A sink that writes records into the stream, each ended by a line end; closing it closes the
     * stream.
     */
    public CloseableStringSink composer(final PrintStream out) {
        return new CloseableStringSink() {
            @Override
            public void put(String record) {
                out.print(record);
                // This keeps records that are written one after another on separate lines.
                if (!record.endsWith("\n")) {
                    out.print('\n');
                }
                // PrintStream never throws IOException itself. checkError flushes the stream and
                // reports whether any write has failed.
                if (out.checkError()) {
                    throw new IllegalStateException("Cannot write the " + getCxnFormatName() + " output.");
                }
            }

            @Override
            public void close() {
                out.close();
            }

            @Override
            public <U> CloseableSink<U> transform(Function<U, String> transformation) {
                return CloseableSinks.transform(this, transformation);
            }
        };
    }

    /** {@link #composer(PrintStream)} of the stream, if there is one. */
    public Optional<CloseableStringSink> optionalComposer(Optional<PrintStream> out) {
        return out.isPresent() ? Optional.of(composer(out.get())) : Optional.<CloseableStringSink>absent();
    }
}
