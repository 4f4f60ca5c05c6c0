package beldetia.marvin.services;

/**
 * A service argument whose value is not stored but computed right before the call from a
 * context, e.g. the molecule of the sketcher or a Chemical Terms expression evaluated on it.
 *
 * @param <C> type of the context the value is computed from
 * @param <T> type of the value
 */
public abstract class DynamicArgument<C, T> extends ServiceArgument<T> {

    /**
     * Creates a dynamic argument with no type yet; subclasses set it.
     */
    protected DynamicArgument() {
        // Name and type start as null; subclasses call setType, as MoleculeExporterArgument does
        // with String.
        super(null, null, false);
    }

    /**
     * Computes the value of this argument from the given context.
     * @param context the context, e.g. a molecule or the sketch panel
     * @return the value to pass to the service
     */
    public abstract T evaluate(C context);

    /**
     * Returns the text shown in editors instead of a value, e.g. "&lt;Structure&gt;".
     * @return the placeholder text of this argument
     */
    public abstract String getPlaceholderText();
}
