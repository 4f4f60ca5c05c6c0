package com.beldetia.calculations.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** The lines of a text, read one by one (without line ends); closing closes the reader. */
public class CloseableLineIterator implements Iterator<String>, Closeable {

    private final BufferedReader reader;
    private String next;

    public CloseableLineIterator(Reader reader) {
        this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    /** @throws IllegalStateException if the text cannot be read */
    @Override
    public boolean hasNext() {
        // The line read ahead is kept until next() takes it, so repeated hasNext() calls read no
        // further lines.
        if (next == null) {
            try {
                next = reader.readLine();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return next != null;
    }

    @Override
    public String next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String line = next;
        // Clearing it makes the following hasNext() read again; a null from readLine() marks the
        // end of the text.
        next = null;
        return line;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
