package beldetia.marvin.modelling.build.fafuse;

/**
 * Builds 3D coordinates by fusing fragments; holds the parameters of the building.
 */
public class FuseBuilder {

    /**
     * Parameters of the fragment based 3D cleaning: how many alternative conformations are built
     * for chain fragments, ring fragments, and rings before ring closure.
     */
    public static class CleanParams {
        /**
         * Defaults: one conformation per chain fragment, two per ring fragment, three per ring
         * before closure.
         */
        public int OPT_CP_FRAGMULTI_CHAIN = 1;
        public int OPT_CP_FRAGMULTI_RING = 2;
        public int OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 3;
    }
}
