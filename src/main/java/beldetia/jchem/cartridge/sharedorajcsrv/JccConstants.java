/*
 * Shared message texts: the start of a duplicate-structure message, and an error template with
 * placeholders {0} to {2}.
 */
package beldetia.jchem.cartridge.sharedorajcsrv;

public interface JccConstants {
    public static final String DUPLICATE_STRUCTURE_MESSAGE_START = "Structure is a duplicate of structure with";
    public static final String EVAL_ERROR_MESSAGE = "Problem evaluating {0} for {1}: {2}";
}
