package beldetia.checkers;

/**
 * How serious a problem reported by a structure checker is.
 */
public enum CheckerSeverity {
    /** The structure is acceptable but unusual or not drawn as preferred. */
    WARNING,
    /** The structure is wrong. */
    ERROR
}
