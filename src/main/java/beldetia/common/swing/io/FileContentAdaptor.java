package beldetia.common.swing.io;

/**
 * Marks a component whose content can be filled from a structure file by
 * {@link beldetia.common.swing.io.input.FileLoader}: the loader hands it back to the input handler, which
 * knows how to put the read documents into it.
 */
public interface FileContentAdaptor {
}
