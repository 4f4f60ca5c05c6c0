package beldetia.struc.graphics.analysis;

/**
 * Shows the evaluated value as it is, without the surrounding white space.
 */
public class DefaultFormatter extends Formatter {
    private static final long serialVersionUID = 1L;

    @Override
    public String format(String value) {
        // A null value shows as empty text.
        return value == null ? "" : value.trim();
    }
}
