package beldetia.core.structure;

/**
 * A document that the document builders fill with a structure and drawn objects.
 */
public interface DocumentForBuilder {

    /** Returns the number of objects (the structure and the drawn objects) in the document. */
    int getObjectCount();
}
