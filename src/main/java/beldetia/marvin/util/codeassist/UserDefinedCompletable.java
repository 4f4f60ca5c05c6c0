package beldetia.marvin.util.codeassist;

/**
 * A user-defined macro of the Chemical Terms editor: a name standing for an expression (the macro).
 */
public class UserDefinedCompletable extends DefaultCompletable {

    private final String macro;

    public UserDefinedCompletable(String name, String macro, String description) {
        super(name, CompletableType.USER_DEFINED, description);
        this.macro = macro;
    }

    /** The expression the macro stands for. */
    public String getMacro() {
        return macro;
    }

    /**
     * A macro's example is its expression, so help text shows what the name stands for.
     */
    @Override
    public String getExample() {
        return macro;
    }
}
