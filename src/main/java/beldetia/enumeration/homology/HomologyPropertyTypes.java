package beldetia.enumeration.homology;

/**
 * The atom property names reserved for the constraints of homology groups (size and ring
 * ranges, hetero atom and deuterium/tritium counts, text notes).
 */
public final class HomologyPropertyTypes {

    public static final String ATOM_COUNT = "homology.atomCount";
    public static final String CARBON_COUNT = "homology.carbonCount";
    public static final String RING_COUNT = "homology.ringCount";
    public static final String RING_SIZE = "homology.ringSize";
    public static final String HETERO_ATOM_COUNT = "homology.heteroAtomCount";
    public static final String HALOGEN_COUNT = "homology.halogenCount";
    public static final String DT_COUNT = "homology.dtCount";
    public static final String TEXT_NOTE = "homology.textNote";

    /**
     * Must list every constant above, because getAllReservedPropertyNames returns only these.
     */
    private static final String[] ALL = {ATOM_COUNT, CARBON_COUNT, RING_COUNT, RING_SIZE, HETERO_ATOM_COUNT,
            HALOGEN_COUNT, DT_COUNT, TEXT_NOTE};

    private HomologyPropertyTypes() {
    }

    public static String[] getAllReservedPropertyNames() {
        // Returns a copy, so callers cannot change the shared array.
        return ALL.clone();
    }
}
