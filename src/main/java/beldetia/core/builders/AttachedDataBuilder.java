package beldetia.core.builders;

/**
 * Builds data attached to the pieces of a molecule (a data S-group).
 */
public interface AttachedDataBuilder {

    /** What the data is attached to. */
    enum ContextType {
        ATOM, BOND, SINGLEBOND, DOUBLEBOND, GROUP
    }
}
