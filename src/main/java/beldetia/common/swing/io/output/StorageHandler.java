package beldetia.common.swing.io.output;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The documents a viewer saves together (in the order they are shown), for {@link FileSaver}.
 */
public class StorageHandler implements Iterable<Molecule> {

    private final List<MDocument> docs;

    public StorageHandler(List<MDocument> docs) {
        // This is a copy, so later changes to the caller's list do not change what is saved.
        this.docs = new ArrayList<>(docs);
    }

    /** The number of documents. */
    public int size() {
        return docs.size();
    }

    /** The i-th document of the ones saved. */
    public MDocument getRelativeDocument(int i) {
        return docs.get(i);
    }

    /** The primary molecules of the documents, in order. */
    @Override
    public Iterator<Molecule> iterator() {
        Iterator<MDocument> it = docs.iterator();
        return new Iterator<Molecule>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Molecule next() {
                // Each document yields its primary molecule. remove is not supported: the default
                // Iterator.remove throws UnsupportedOperationException.
                return it.next().getPrimaryMolecule();
            }
        };
    }
}
