package beldetia.marvin.sketch.templates;

/**
 * Makes the template sets of the library.
 */
public final class TemplateSetFactory {

    private TemplateSetFactory() {
    }

    /**
     * A set read from a path or URL, or from a dictionary of structures when the path is empty;
     * the templates are read when first asked for.
     * @param behaviour the behaviour of the templates: 0 as defined, 1 clean in 2D, 2 in 3D
     */
    public static TemplateSet createTemplateSet(String path, String dictionary, int behaviour) {
        // Nothing is read here. An empty or null path with a null dictionary gives a set with no
        // templates.
        return new TemplateSet(path, dictionary, behaviour);
    }
}
