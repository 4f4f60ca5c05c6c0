package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.options.annotations.Option;
import beldetia.sss.search.options.annotations.Options;
import beldetia.sss.search.options.converter.HitIndexTypeOptionConverter;
import beldetia.sss.search.options.converter.MarkushHitSupergraphOptionConverter;
import beldetia.sss.search.options.implication.SetDistinctFirstAtomMatchingImplication;

import java.util.ArrayList;

/**
 * Class used to set the structure searching options
 */
public class MolSearchOptions extends SearchOptions implements SearchConstants, Cloneable {

    private static final long serialVersionUID = -6364233804214700841L;

    IntVector ignoreChiralityForAtoms = null;

    private boolean hitIncludesRNodes = true;

    @Option(name = "queryAbsoluteStereo")
    private boolean queryAbsoluteStereo = true;

    @Option(name = "targetAbsoluteStereo")
    private boolean targetAbsoluteStereo = true;

    @Options({
            @Option(name = "markushHitSupergraph", converter = MarkushHitSupergraphOptionConverter.class, deprecated = true),
            @Option(name = "hitIndexType", converter = HitIndexTypeOptionConverter.class)
    })
    private int hitIndexType = 0;

    @Option(name = "markush")
    private boolean markushEnabled = false;

    @Option(name = "distinctFirstAtomMatching", implication = SetDistinctFirstAtomMatchingImplication.class)
    private boolean recursiveSMARTSMode = false;

    @Option(name = "switchOffAllProtectsForTDF", deprecated = true)
    private boolean switchOffAllProtectsForTDF = false;


    public MolSearchOptions(int searchType) {
        super(searchType);
    }

    /**
     * Gets the query absolute stereo setting.
     *
     * @return the query absolute stereo
     */
    public boolean isQueryAbsoluteStereo() {
        return queryAbsoluteStereo;
    }

    /**
     * <br> false: the atoms and bonds in the query are ignored in chirality contexts
     *
     * @param b the new query absolute stereo
     */
    public void setQueryAbsoluteStereo(boolean b) {
        // Options are marked dirty only on a real change, so setting the same value again does not
        // force a searcher rebuild.
        if (queryAbsoluteStereo != b) {
            queryAbsoluteStereo = b;
            dirty = true;
        }
    }

    /**
     * Gets the target absolute stereo.
     *
     * @return the target absolute stereo
     */
    public boolean isTargetAbsoluteStereo() {
        return targetAbsoluteStereo;
    }

    /**
     * <br> false: the atoms and bonds in the target are ignored in chirality contexts
     *
     * @param b the new target absolute stereo
     */
    public void setTargetAbsoluteStereo(boolean b) {
        if (targetAbsoluteStereo != b) {
            targetAbsoluteStereo = b;
            dirty = true;
        }
    }

    /**
     * @return the hitIndexType
     */
    public int getHitIndexType() {
        return hitIndexType;
    }

    /**
     * @param hitIndexType the hitIndexType to set
     */
    public void setHitIndexType(int hitIndexType) {
        if (this.hitIndexType != hitIndexType) {
            this.hitIndexType = hitIndexType;
            setDirty(true);
        }
    }

    public boolean isMarkushEnabled() {
        return markushEnabled;
    }

    public void setMarkushEnabled(boolean markushEnabled) {
        if (this.markushEnabled != markushEnabled) {
            this.markushEnabled = markushEnabled;
            setDirty(true);
        }
    }

    /**
     * Set distinct first atom matching mode.
     * Enabling it also turns on keeping the query order.
     *
     * @param set true to enable distinct first atom matching
     */
    public void setDistinctFirstAtomMatching(boolean set) {
        // A real change marks the options dirty, so a running MolSearch rebuilds its searcher.
        if (recursiveSMARTSMode != set) {
            recursiveSMARTSMode = set;
            setDirty(true);
            if (set) {
                // Disabling the mode leaves keep-query-order on; it is only ever switched on here.
                setKeepQueryOrder(true);
            }
        }
    }

    /**
     * @return true if distinct first match mode is set.
     * @see #setDistinctFirstAtomMatching(boolean)
     */
    public boolean isDistinctFirstAtomMatching() {
        return recursiveSMARTSMode;
    }

    /**
     * Not part of the Structure Search and is deprecated even there.
     *
     * @param set if true then the protect flags won't be deleted if the delete flags occur to handle distinct
     *            matches. This is useful if protected nodes are to be preserved for any reason.
     */
    @Deprecated
    public void setSwitchOffAllProtectsForTDF(boolean set) {
        if (switchOffAllProtectsForTDF != set) {
            switchOffAllProtectsForTDF = set;
            setDirty(true);
        }
    }

    /**
     * Not part of the Structure Search and is deprecated even there.
     *
     * @return the value set by {@link #setSwitchOffAllProtectsForTDF(boolean)}
     * @see #setSwitchOffAllProtectsForTDF(boolean)
     */
    @Deprecated
    public final boolean isSwitchOffAllProtectsForTDF() {
        return switchOffAllProtectsForTDF;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone gives a shallow copy; clonecopy then gives the new object its own
        // ignoreChiralityForAtoms instead of sharing the vector.
        MolSearchOptions so = (MolSearchOptions) super.clone();
        clonecopy(so);
        return so;
    }

    @Override
    public void clonecopy(SearchOptions other) {
        super.clonecopy(other);
        copyOptions(other);
    }

    @Override
    public void clonecopyOptions(SearchOptions other) {
        super.clonecopyOptions(other);
        copyOptions(other);
    }

    private void copyOptions(SearchOptions other) {
        // Fields of this class are copied only when the target is also a MolSearchOptions; for a
        // plain SearchOptions only the base fields are copied.
        if (other instanceof MolSearchOptions) {
            MolSearchOptions mso = (MolSearchOptions) other;
            mso.hitIncludesRNodes = hitIncludesRNodes;
            mso.queryAbsoluteStereo = queryAbsoluteStereo;
            mso.targetAbsoluteStereo = targetAbsoluteStereo;
            mso.markushEnabled = markushEnabled;
            mso.hitIndexType = hitIndexType;
            mso.recursiveSMARTSMode = recursiveSMARTSMode;
            mso.switchOffAllProtectsForTDF = switchOffAllProtectsForTDF;
            // The vector is cloned so edits to one options object do not change the other.
            if (ignoreChiralityForAtoms == null) {
                mso.ignoreChiralityForAtoms = null;
            } else {
                mso.ignoreChiralityForAtoms = ignoreChiralityForAtoms.clone();
            }
        }
    }

    /**
     * Converts the search options into a list of "key:value" pairs. The list won't contain
     * search options which has default value.
     *
     * @return the list
     */
    @Override
    public ArrayList<String> toList() {
        ArrayList<String> ret = new ArrayList<String>();
        // A fresh instance with search type 2 supplies the defaults that values are compared
        // against, so only values that differ are listed.
        MolSearchOptions mso = new MolSearchOptions(SUBSTRUCTURE);

        String searchType = getOption("t");
        if (!searchType.equalsIgnoreCase(mso.getOption("t"))) {
            ret.add("t:" + searchType);
            // The search type is copied to the reference before the other options are compared, so
            // those are judged against defaults for the same type.
            mso.setOption("t", searchType);
        }
        fillOptionList(ret, mso);
        return ret;
    }

}
