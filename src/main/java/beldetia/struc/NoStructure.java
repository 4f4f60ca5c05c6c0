package beldetia.struc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * "No structure" marker: a labelled point in a document standing for a reaction component drawn
 * without a structure. The markers of each document are kept in a registry keyed by the document.
 */
public class NoStructure {

    private static final String LABEL = "No Structure";

    /**
     * Keys are held weakly, so a document's markers go away once the document is no longer
     * referenced elsewhere. Lookup uses the document's equals and hashCode.
     */
    private static final Map<MDocument, List<NoStructure>> REGISTRY = new WeakHashMap<MDocument, List<NoStructure>>();

    private final DPoint3 location;
    private boolean selected;

    /** Creates a marker at the origin. */
    public NoStructure() {
        this(new DPoint3(0., 0., 0.));
    }

    /**
     * Creates a marker at the given location.
     * @param p the location (copied)
     */
    public NoStructure(DPoint3 p) {
        // Copied, so later changes to the caller's point do not move the marker.
        location = new DPoint3(p);
    }

    /** Returns the label shown for the marker. */
    public String getLabel() {
        return LABEL;
    }

    /** Returns a copy of the location. */
    public DPoint3 getLocation() {
        return new DPoint3(location);
    }

    /** Whether the marker is selected. */
    public boolean isSelected() {
        return selected;
    }

    /** Selects or deselects the marker. */
    public void setSelected(boolean s) {
        selected = s;
    }

    /** Moves the marker by the transformation. */
    public void transform(CTransform3D t) {
        // Transforms the stored location in place.
        t.transform(location);
    }

    /**
     * All registry access goes through methods synchronized on the class. With create false,
     * lookups never add empty entries.
     */
    private static synchronized List<NoStructure> list(MDocument doc, boolean create) {
        List<NoStructure> l = REGISTRY.get(doc);
        if (l == null && create) {
            l = new ArrayList<NoStructure>();
            REGISTRY.put(doc, l);
        }
        return l;
    }

    /** Returns the markers of the document (a new list; empty for a null document). */
    public static synchronized List<NoStructure> getAllFromDocument(MDocument doc) {
        List<NoStructure> l = (doc == null) ? null : list(doc, false);
        // A copy is returned, so callers can iterate while the registry changes.
        return l == null ? Collections.<NoStructure>emptyList() : new ArrayList<NoStructure>(l);
    }

    /** Returns the markers of the selection document. */
    public static List<NoStructure> getAllFromDocument(MSelectionDocument doc) {
        // The cast selects the MDocument overload; without it this method would call itself.
        return getAllFromDocument((MDocument) doc);
    }

    /** Whether the document has markers. */
    public static boolean hasNoStructureInDocument(MDocument doc) {
        return !getAllFromDocument(doc).isEmpty();
    }

    /** Creates a marker at the location in the document and returns it. */
    public static NoStructure createInDocumentAt(DPoint3 p, MDocument doc) {
        NoStructure n = new NoStructure(p);
        storeInDocument(n, doc);
        return n;
    }

    /** Stores the marker in the document (once). */
    public static synchronized void storeInDocument(NoStructure n, MDocument doc) {
        List<NoStructure> l = list(doc, true);
        // NoStructure does not override equals, so this is an identity check: the same marker is
        // stored at most once.
        if (!l.contains(n)) {
            l.add(n);
        }
    }

    /** Removes the marker from the document. */
    public static synchronized void removeFromDocument(NoStructure n, MDocument doc) {
        List<NoStructure> l = list(doc, false);
        if (l != null) {
            l.remove(n);
        }
    }

    /** Removes all markers from the document. */
    public static synchronized void removeAllFromDocument(MDocument doc) {
        if (doc != null) {
            // Drops the document's whole entry. A null document is ignored because it is never a
            // key.
            REGISTRY.remove(doc);
        }
    }

    /** Removes all markers from the selection document. */
    public static void removeAllFromDocument(MSelectionDocument doc) {
        removeAllFromDocument((MDocument) doc);
    }

    /** Removes the selected markers from the document. */
    public static synchronized void removeSelectedFrom(MDocument doc) {
        List<NoStructure> l = list(doc, false);
        if (l != null) {
            l.removeIf(NoStructure::isSelected);
        }
    }

    /** Removes the markers that are not selected from the document. */
    public static synchronized void removeUnSelectedFrom(MDocument doc) {
        List<NoStructure> l = list(doc, false);
        if (l != null) {
            l.removeIf(n -> !n.isSelected());
        }
    }

    /** Deselects the markers of the document. */
    public static void unSelectInDocument(MDocument doc) {
        // The list is a copy, but the markers are the registered objects, so the deselection takes
        // effect in the document.
        for (NoStructure n : getAllFromDocument(doc)) {
            n.setSelected(false);
        }
    }

    /** Puts the selected markers of the document into the selection document. */
    public static void addToSelection(MDocument doc, MSelectionDocument sel) {
        for (NoStructure n : getAllFromDocument(doc)) {
            if (n.isSelected()) {
                // The same marker objects are shared by both documents, so selection changes in
                // one show in the other.
                storeInDocument(n, sel);
            }
        }
    }
}
