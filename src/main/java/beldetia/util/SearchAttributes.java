package beldetia.util;

import java.io.Serializable;

/**
 * Structure search settings given by name rather than by search option constants: substructure
 * or full search, stereo handling and exact atom matching. {@link beldetia.jep.function.Match}
 * and the reactor turn them into search options.
 */
public class SearchAttributes implements Serializable {

    /**
     * Instances are serialized. Changing this value makes earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The defaults give a substructure search with stereo, without exact stereo or exact atom
     * matching.
     */
    private boolean subgraphSearch = true;
    private boolean stereoSearch = true;
    private boolean exactStereoMatching = false;
    private boolean exactAtomMatching = false;
    private int doubleBondStereoMatchingMode = 0;

    public SearchAttributes() {
    }

    /**
     * @param subgraphSearch true for substructure search, false for full structure search
     * @param stereoSearch true if stereo features count in the search
     * @param exactAtomMatching true if charge, isotope and radical must match exactly
     */
    public SearchAttributes(boolean subgraphSearch, boolean stereoSearch, boolean exactAtomMatching) {
        // exactStereoMatching and doubleBondStereoMatchingMode keep their defaults here.
        this.subgraphSearch = subgraphSearch;
        this.stereoSearch = stereoSearch;
        this.exactAtomMatching = exactAtomMatching;
    }

    public boolean isSubgraphSearch() {
        return subgraphSearch;
    }

    public void setSubgraphSearch(boolean subgraphSearch) {
        this.subgraphSearch = subgraphSearch;
    }

    public boolean isStereoSearch() {
        return stereoSearch;
    }

    public void setStereoSearch(boolean stereoSearch) {
        this.stereoSearch = stereoSearch;
    }

    public boolean isExactStereoMatching() {
        return exactStereoMatching;
    }

    public void setExactStereoMatching(boolean exactStereoMatching) {
        this.exactStereoMatching = exactStereoMatching;
    }

    public boolean isExactAtomMatching() {
        return exactAtomMatching;
    }

    public void setExactAtomMatching(boolean exactAtomMatching) {
        this.exactAtomMatching = exactAtomMatching;
    }

    /**
     * The double bond stereo matching mode of the search options (0: none, as the search
     * options define it otherwise).
     */
    public int getDoubleBondStereoMatchingMode() {
        return doubleBondStereoMatchingMode;
    }

    public void setDoubleBondStereoMatchingMode(int mode) {
        // The mode is stored without any range check.
        this.doubleBondStereoMatchingMode = mode;
    }

    @Override
    public String toString() {
        return "SearchAttributes [subgraph=" + subgraphSearch + ", stereo=" + stereoSearch + ", exactStereo="
               + exactStereoMatching + ", exactAtom=" + exactAtomMatching + ", dbsMode="
               + doubleBondStereoMatchingMode + "]";
    }
}
