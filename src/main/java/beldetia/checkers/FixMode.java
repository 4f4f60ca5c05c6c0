package beldetia.checkers;

/**
 * What a checker runner does with a problem that a checker reports.
 */
public enum FixMode {
    /** The problem is fixed with the checker's configured fixer. */
    FIX,
    /** The user is asked what to do. */
    ASK,
    /** The problem is only reported. */
    DO_NOT_FIX
}
