package beldetia.core.builders;

/**
 * Builds data attached to the pieces of a molecule (a data S-group), as a child of the group
 * whose builder created it.
 *
 * @param <A> type identifying the atoms
 */
public interface AttachedDataBuilder<A> {

    /** What the data is attached to. */
    enum ContextType {
        /**
         * BOND, SINGLEBOND and DOUBLEBOND are distinct values. A reader must tell them apart, not
         * treat them as one bond context.
         */
        ATOM, BOND, SINGLEBOND, DOUBLEBOND, GROUP
    }

    /** Sets the name of the data field. */
    void setFieldName(String name);

    /** Sets the value of the data. */
    void setData(String data);

    /** Sets what the data is attached to. */
    void setContext(ContextType context);

    /** Puts an atom of the molecule into the data group. */
    void addAtom(A atom);

    /** Adds the data group to the molecule, as a child of the group. */
    void add();
}
