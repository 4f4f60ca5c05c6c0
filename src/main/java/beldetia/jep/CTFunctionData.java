package beldetia.jep;

/**
 * Describes a Chemical Terms function (its parameters, return type, examples and categories) for
 * code assist and help texts.
 */
public class CTFunctionData {

    /** A function written directly as a Chemical Terms function. */
    public static final int GENERAL_FUNCTION = 0;
    /** A function served by a calculator plugin. */
    public static final int PLUGIN_FUNCTION = 1;

    private final int functionType;
    private final String description;
    private final String returnType;
    private final UserParam[] userParams;
    private final String generalExample;
    private final String moleculeContextExample;
    private final String reactionContextExample;
    private final String[] categories;

    public CTFunctionData(int functionType, String description, String returnType, UserParam[] userParams,
            String generalExample, String moleculeContextExample, String reactionContextExample,
            String... categories) {
        this.functionType = functionType;
        this.description = description;
        this.returnType = returnType;
        // The caller's array is kept as is and returned by getUserParams.
        this.userParams = userParams;
        this.generalExample = generalExample;
        this.moleculeContextExample = moleculeContextExample;
        this.reactionContextExample = reactionContextExample;
        // If the caller passes an array rather than separate values, that same array is kept and
        // returned by getCategories.
        this.categories = categories;
    }

    /** {@link #GENERAL_FUNCTION} or {@link #PLUGIN_FUNCTION}. */
    public int getFunctionType() {
        return functionType;
    }

    public String getDescription() {
        return description;
    }

    public String getReturnType() {
        return returnType;
    }

    public UserParam[] getUserParams() {
        return userParams;
    }

    /** The parameters as one text, e.g. "[molecule] [atom]". */
    public String getParameters() {
        StringBuilder sb = new StringBuilder();
        // No parameters give an empty text.
        for (UserParam p : userParams) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Optional parameters are bracketed, and a multiple one ends in ", ...". Example: an
            // optional molecule then a mandatory string query give "[molecule molecule] string
            // query".
            sb.append(p.isMandatory() ? "" : "[").append(p.getType()).append(' ').append(p.getName())
                    .append(p.isMultiple() ? ", ..." : "").append(p.isMandatory() ? "" : "]");
        }
        return sb.toString();
    }

    public String getGeneralExample() {
        return generalExample;
    }

    public String getMoleculeContextExample() {
        return moleculeContextExample;
    }

    public String getReactionContextExample() {
        return reactionContextExample;
    }

    public String[] getCategories() {
        return categories;
    }
}
