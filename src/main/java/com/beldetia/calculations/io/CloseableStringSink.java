package com.beldetia.calculations.io;

/** A closeable sink of text records (e.g. structures in a file format). */
public interface CloseableStringSink extends CloseableSink<String> {
}
