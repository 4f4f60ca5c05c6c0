package beldetia.marvin.sketch.templates;

/**
 * Told about changes of the template library.
 */
public interface TemplateLibraryListener {

    /** The templates of the set at the given index changed. */
    void templateSetChanged(int index);

    /** Sets were added, removed or reordered. */
    void templateSetStructureChanged();
}
