package beldetia.marvin.calculations;

/**
 * The logP calculation methods the logP and logD plugins offer (parameter "method"): the
 * weighted consensus of the built-in models, the vendor's own (atom-based) model alone, or a
 * model trained by the user.
 */
public enum LogPMethod {
    /**
     * Declaration order fixes ordinal() and the order of values(). Keep it when adding methods.
     */
    CONSENSUS, BELDETIA, USER_DEFINED
}
