package beldetia.marvin.paint.internal.texgraphics;

import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyledDocument;

/**
 * Walks the elements of a document depth first, counting them, so that per-element data can be
 * cached by the element's index.
 */
public class IndexableDocumentIterator {

    private final ElementIterator iterator;
    private int index;

    public IndexableDocumentIterator(StyledDocument document) {
        iterator = new ElementIterator(document);
    }

    /** Starts over; @return the first (root) element */
    public Element reset() {
        index = 0;
        return iterator.first();
    }

    /** @return the next element, or null at the end */
    public Element next() {
        // The index counts calls: the root from reset is 0 and the first next is 1. It still grows
        // on the call that returns null.
        index++;
        return iterator.next();
    }

    /** @return the index of the element last returned */
    public int getCurrentIndex() {
        return index;
    }
}
