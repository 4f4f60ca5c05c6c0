package beldetia.naming.n2s.util;

/**
 * A name converter that can tell, without building the structure, whether it accepts a name.
 */
public interface FormatRecognizer {

    /** Whether the text is a name this converter accepts. */
    boolean recognize(String name);
}
