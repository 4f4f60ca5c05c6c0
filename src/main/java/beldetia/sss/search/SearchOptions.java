package beldetia.sss.search;

import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.sss.search.options.HasOptionString;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushAromaticityHandlingOption;
import beldetia.sss.search.options.OptionUtil;
import beldetia.sss.search.options.annotations.Option;
import beldetia.sss.search.options.converter.BooleanConverter;
import beldetia.sss.search.options.converter.UnknownValueException;
import beldetia.sss.search.options.converter.ValueConverter;
import beldetia.sss.search.options.discovery.SearchOptionDescription;
import beldetia.sss.search.options.discovery.SearchOptionDescriptionCollector;
import beldetia.sss.search.options.implication.OptionImplication;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The options common to every structure search. Each option has a name (given by the
 * {@link Option} annotation of its field) and a text form, so the options can be set from and
 * written to option strings such as {@code "t:s stereoSearchType:e chargeMatching:d"}.
 * Setting an option to a different value marks the options dirty.
 * <p>
 * Option values: search type {@code t}: s substructure (2), f full (4), ff full fragment (7),
 * d duplicate (5), i similarity (3), u superstructure (6), p perfect (1), n no screen (0);
 * matching of charge, isotope and radical: d default (0; query value required if set),
 * i ignore (1), e exact (2); stereo search: d default (0), i ignore (1), e exact (2),
 * s diastereomer (3), n enantiomer (4).
 */
public class SearchOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Text forms of the search types, by value. */
    private static final String[] SEARCH_TYPE_CODES = {"n", "p", "s", "i", "f", "d", "u", "ff"};
    /**
     * The index is the option value: d 0, i 1, e 2. Used for charge, isotope and radical matching.
     */
    private static final String[] MATCHING_CODES = {"d", "i", "e"};
    /**
     * The index is the stereo search value, from d 0 to n 4.
     */
    private static final String[] STEREO_CODES = {"d", "i", "e", "s", "n"};

    /**
     * No initializer; the constructor always sets it.
     */
    @Option(name = "t")
    private int searchType;

    @Option(name = "stereoSearchType")
    private int stereoSearchType = 0;

    @Option(name = "stereoModel")
    private int stereoModel = 0;

    @Option(name = "doubleBondStereoMatchingMode")
    private int doubleBondStereoMatchingMode = 0;

    @Option(name = "chargeMatching")
    private int chargeMatching = 0;

    @Option(name = "isotopeMatching")
    private int isotopeMatching = 0;

    @Option(name = "radicalMatching")
    private int radicalMatching = 0;

    @Option(name = "implicitHMatching")
    private int implicitHMatching = 0;

    @Option(name = "tautomerSearch")
    private int tautomerSearch = 0;

    @Option(name = "vagueBond")
    private int vagueBondLevel = 0;

    @Option(name = "checkSpHyb")
    private boolean checkSpHyb = false;

    @Option(name = "exactBondMatching")
    private boolean exactBondMatching = false;

    @Option(name = "exactQueryAtomMatching")
    private boolean exactQueryAtomMatching = false;

    @Option(name = "exactSpecialAtomMatching")
    private String exactSpecialAtomMatching = null;

    /**
     * 2 is the "g" code: a group of atoms with a heavy atom.
     */
    @Option(name = "undefinedRAtom")
    private int undefinedRAtom = 2;

    @Option(name = "bridgingRAllowed")
    private boolean bridgingRAllowed = false;

    @Option(name = "RLigandEqualityCheck")
    private boolean rLigandEqualityCheck = true;

    @Option(name = "ignoreTetrahedralStereo")
    private boolean ignoreTetrahedralStereo = false;

    @Option(name = "ignoreDoubleBondStereo")
    private boolean ignoreDoubleBondStereo = false;

    @Option(name = "ignoreAxialStereo")
    private boolean ignoreAxialStereo = false;

    @Option(name = "ignoreCumuleneOrRingCisTransStereo")
    private boolean ignoreCumuleneOrRingCisTransStereo = false;

    @Option(name = "ignoreSynAntiStereo")
    private boolean ignoreSynAntiStereo = false;

    @Option(name = "orderSensitiveSearch")
    private boolean orderSensitiveSearch = false;

    @Option(name = "keepQueryOrder")
    private boolean keepQueryOrder = false;

    @Option(name = "hitOrdering")
    private int hitOrdering = 0;

    @Option(name = "homologyNarrowTranslation")
    private HomologyTranslationOption homologyNarrowTranslation = HomologyTranslationOption.ALL;

    @Option(name = "homologyBroadTranslation")
    private HomologyTranslationOption homologyBroadTranslation = HomologyTranslationOption.ALL;

    @Option(name = "completeHG")
    private boolean completeHG = false;

    @Option(name = "markushAromHandling")
    private MarkushAromaticityHandlingOption markushAromHandling = MarkushAromaticityHandlingOption.MATCH_AMBIG_IF_POSSIBLE;

    @Option(name = "mixSgroupMatching")
    private boolean mixSgroupMatching = false;

    @Option(name = "polymerEndgroupMatching")
    private boolean endgroupMatching = false;

    /**
     * Protected for subclasses. Non-positive values mean no limit, as in nonPositiveToInfinite.
     */
    @Option(name = "timeoutLimit")
    protected int timeoutLimitMilliseconds = 0;

    @Option(name = "throwExceptionOnTimeout")
    private boolean throwExceptionOnTimeout = false;

    private boolean monomersTransformed = false;

    private ChemTermsFilterOption chemTermsFilterOption = ChemTermsFilterOption.NULL;

    /**
     * clonecopyOptions gives each copy its own list, but the comparators themselves are shared.
     */
    private List<MolComparator> userComparators = new ArrayList<>();

    /** Prints the enumerated queries of the search to the error stream. */
    public boolean verbose = false;

    /** Set when an option changes; searches rebuild their state when they see it. */
    protected boolean dirty = true;

    public SearchOptions(int searchType) {
        this.searchType = searchType;
    }

    // ---------------------------------------------------------------- accessors

    public int getSearchType() {
        return searchType;
    }

    /**
     * Every option setter marks the options dirty only when the value actually changes. Setting
     * the same value keeps a rebuilt search state.
     */
    public void setSearchType(int searchType) {
        if (this.searchType != searchType) {
            this.searchType = searchType;
            dirty = true;
        }
    }

    public int getStereoSearchType() {
        return stereoSearchType;
    }

    public void setStereoSearchType(int v) {
        if (stereoSearchType != v) {
            stereoSearchType = v;
            dirty = true;
        }
    }

    public int getStereoModel() {
        return stereoModel;
    }

    public void setStereoModel(int v) {
        if (stereoModel != v) {
            stereoModel = v;
            dirty = true;
        }
    }

    public int getDoubleBondStereoMatchingMode() {
        return doubleBondStereoMatchingMode;
    }

    public void setDoubleBondStereoMatchingMode(int v) {
        if (doubleBondStereoMatchingMode != v) {
            doubleBondStereoMatchingMode = v;
            dirty = true;
        }
    }

    public int getChargeMatching() {
        return chargeMatching;
    }

    public void setChargeMatching(int v) {
        if (chargeMatching != v) {
            chargeMatching = v;
            dirty = true;
        }
    }

    public int getIsotopeMatching() {
        return isotopeMatching;
    }

    public void setIsotopeMatching(int v) {
        if (isotopeMatching != v) {
            isotopeMatching = v;
            dirty = true;
        }
    }

    public int getRadicalMatching() {
        return radicalMatching;
    }

    public void setRadicalMatching(int v) {
        if (radicalMatching != v) {
            radicalMatching = v;
            dirty = true;
        }
    }

    public int getImplicitHMatching() {
        return implicitHMatching;
    }

    public void setImplicitHMatching(int v) {
        if (implicitHMatching != v) {
            implicitHMatching = v;
            dirty = true;
        }
    }

    /** Tautomer search: 0 off, 1 on, 3 on with stereo in tautomer regions ignored. */
    public int getTautomerSearch() {
        return tautomerSearch;
    }

    public void setTautomerSearch(int v) {
        if (tautomerSearch != v) {
            tautomerSearch = v;
            dirty = true;
        }
    }

    /** Vague bond level: 0 exact bond types, higher levels match more bond types to each other. */
    public int getVagueBondLevel() {
        return vagueBondLevel;
    }

    public void setVagueBondLevel(int v) {
        if (vagueBondLevel != v) {
            vagueBondLevel = v;
            dirty = true;
        }
    }

    public boolean getCheckSpHyb() {
        return checkSpHyb;
    }

    public void setCheckSpHyb(boolean b) {
        if (checkSpHyb != b) {
            checkSpHyb = b;
            dirty = true;
        }
    }

    public boolean isExactBondMatching() {
        return exactBondMatching;
    }

    public void setExactBondMatching(boolean b) {
        if (exactBondMatching != b) {
            exactBondMatching = b;
            dirty = true;
        }
    }

    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    public void setExactQueryAtomMatching(boolean b) {
        if (exactQueryAtomMatching != b) {
            exactQueryAtomMatching = b;
            dirty = true;
        }
    }

    /** The special (pseudo) atom labels that match only themselves, e.g. "A,*"; null for none. */
    public String getExactSpecialAtomMatching() {
        return exactSpecialAtomMatching;
    }

    public void setExactSpecialAtomMatching(String s) {
        // Objects.equals lets null and a label be compared either way.
        if (!Objects.equals(exactSpecialAtomMatching, s)) {
            exactSpecialAtomMatching = s;
            dirty = true;
        }
    }

    /**
     * Matching of undefined R-atoms: 0 any single atom, 1 only an undefined R-atom, 2 a group of
     * atoms with a heavy atom (default), 3 a group or a single H, 4 a group, a single H or nothing.
     */
    public int getUndefinedRAtom() {
        return undefinedRAtom;
    }

    public void setUndefinedRAtom(int v) {
        if (undefinedRAtom != v) {
            undefinedRAtom = v;
            dirty = true;
        }
    }

    /** Returns true if undefined R-atoms match groups of atoms (values 2, 3 and 4). */
    public boolean isUndefinedRAtomMatchingGroup() {
        return undefinedRAtom >= 2 && undefinedRAtom <= 4;
    }

    public boolean isBridgingRAllowed() {
        return bridgingRAllowed;
    }

    public void setBridgingRAllowed(boolean b) {
        if (bridgingRAllowed != b) {
            bridgingRAllowed = b;
            dirty = true;
        }
    }

    public boolean getRLigandEqualityCheck() {
        return rLigandEqualityCheck;
    }

    public void setRLigandEqualityCheck(boolean b) {
        if (rLigandEqualityCheck != b) {
            rLigandEqualityCheck = b;
            dirty = true;
        }
    }

    public boolean isIgnoreTetrahedralStereo() {
        return ignoreTetrahedralStereo;
    }

    public void setIgnoreTetrahedralStereo(boolean b) {
        if (ignoreTetrahedralStereo != b) {
            ignoreTetrahedralStereo = b;
            dirty = true;
        }
    }

    public boolean isIgnoreDoubleBondStereo() {
        return ignoreDoubleBondStereo;
    }

    public void setIgnoreDoubleBondStereo(boolean b) {
        if (ignoreDoubleBondStereo != b) {
            ignoreDoubleBondStereo = b;
            dirty = true;
        }
    }

    public boolean isIgnoreAxialStereo() {
        return ignoreAxialStereo;
    }

    public void setIgnoreAxialStereo(boolean b) {
        if (ignoreAxialStereo != b) {
            ignoreAxialStereo = b;
            dirty = true;
        }
    }

    public boolean isIgnoreCumuleneOrRingCisTransStereo() {
        return ignoreCumuleneOrRingCisTransStereo;
    }

    public void setIgnoreCumuleneOrRingCisTransStereo(boolean b) {
        if (ignoreCumuleneOrRingCisTransStereo != b) {
            ignoreCumuleneOrRingCisTransStereo = b;
            dirty = true;
        }
    }

    public boolean isIgnoreSynAntiStereo() {
        return ignoreSynAntiStereo;
    }

    public void setIgnoreSynAntiStereo(boolean b) {
        if (ignoreSynAntiStereo != b) {
            ignoreSynAntiStereo = b;
            dirty = true;
        }
    }

    public boolean isOrderSensitiveSearch() {
        return orderSensitiveSearch;
    }

    public void setOrderSensitiveSearch(boolean b) {
        if (orderSensitiveSearch != b) {
            orderSensitiveSearch = b;
            dirty = true;
        }
    }

    public boolean isKeepQueryOrder() {
        return keepQueryOrder;
    }

    public void setKeepQueryOrder(boolean b) {
        if (keepQueryOrder != b) {
            keepQueryOrder = b;
            dirty = true;
        }
    }

    public int getHitOrdering() {
        return hitOrdering;
    }

    public void setHitOrdering(int v) {
        if (hitOrdering != v) {
            hitOrdering = v;
            dirty = true;
        }
    }

    public HomologyTranslationOption getHomologyNarrowTranslation() {
        return homologyNarrowTranslation;
    }

    public void setHomologyNarrowTranslation(HomologyTranslationOption o) {
        // Enum constants are compared by identity.
        if (homologyNarrowTranslation != o) {
            homologyNarrowTranslation = o;
            dirty = true;
        }
    }

    public HomologyTranslationOption getHomologyBroadTranslation() {
        return homologyBroadTranslation;
    }

    public void setHomologyBroadTranslation(HomologyTranslationOption o) {
        if (homologyBroadTranslation != o) {
            homologyBroadTranslation = o;
            dirty = true;
        }
    }

    public boolean getCompleteHG() {
        return completeHG;
    }

    public void setCompleteHG(boolean b) {
        if (completeHG != b) {
            completeHG = b;
            dirty = true;
        }
    }

    public MarkushAromaticityHandlingOption getMarkushAromHandling() {
        return markushAromHandling;
    }

    public void setMarkushAromHandling(MarkushAromaticityHandlingOption o) {
        if (markushAromHandling != o) {
            markushAromHandling = o;
            dirty = true;
        }
    }

    public boolean isMixSgroupMatching() {
        return mixSgroupMatching;
    }

    public void setMixSgroupMatching(boolean b) {
        if (mixSgroupMatching != b) {
            mixSgroupMatching = b;
            dirty = true;
        }
    }

    /** Returns true if polymer end groups are matched. */
    public boolean isEndgroupMatching() {
        return endgroupMatching;
    }

    public void setEndgroupMatching(boolean b) {
        if (endgroupMatching != b) {
            endgroupMatching = b;
            dirty = true;
        }
    }

    /** Returns true if the monomers of polymers were already transformed before the search. */
    public boolean areMonomersTransformed() {
        return monomersTransformed;
    }

    /**
     * Unlike the option setters, this never marks the options dirty.
     */
    public void setMonomersTransformed(boolean b) {
        monomersTransformed = b;
    }

    /** The time limit of one search in milliseconds; 0 or negative means none. */
    public int getTimeoutLimitMilliseconds() {
        return timeoutLimitMilliseconds;
    }

    public void setTimeoutLimitMilliseconds(int ms) {
        if (timeoutLimitMilliseconds != ms) {
            timeoutLimitMilliseconds = ms;
            dirty = true;
        }
    }

    public boolean isThrowExceptionOnTimeout() {
        return throwExceptionOnTimeout;
    }

    public void setThrowExceptionOnTimeout(boolean b) {
        if (throwExceptionOnTimeout != b) {
            throwExceptionOnTimeout = b;
            dirty = true;
        }
    }

    /** Returns the value, or {@link Integer#MAX_VALUE} for a non-positive value. */
    protected int nonPositiveToInfinite(int value) {
        // Example: 0 and -5 give MAX_VALUE; 500 stays 500.
        return value <= 0 ? Integer.MAX_VALUE : value;
    }

    public ChemTermsFilterOption getChemTermsFilterOption() {
        return chemTermsFilterOption;
    }

    public void setChemTermsFilterOption(ChemTermsFilterOption o) {
        if (!chemTermsFilterOption.equals(o)) {
            chemTermsFilterOption = o;
            dirty = true;
        }
    }

    public String getChemTermsFilter() {
        return chemTermsFilterOption.getChemTermsFilter();
    }

    public void setChemTermsFilter(String filter) {
        // Builds from a copy of the current option, so a config set earlier is passed along with
        // the new filter.
        setChemTermsFilterOption(ChemTermsFilterOption.copyOf(chemTermsFilterOption).chemTermsFilter(filter).build());
    }

    public void setChemTermsFilterConfig(File config) {
        setChemTermsFilterOption(ChemTermsFilterOption.copyOf(chemTermsFilterOption).chemTermsFilterConfig(config).build());
    }

    public void setChemTermsFilterConfig(String config) {
        // A null name clears the config instead of creating a File.
        setChemTermsFilterConfig(config == null ? null : new File(config));
    }

    /** Adds a comparator that every matched atom pair (and the whole hit) must satisfy. */
    public void addUserComparator(MolComparator comparator) {
        // A duplicate is added again, and the options always become dirty.
        userComparators.add(comparator);
        dirty = true;
    }

    public void deleteUserComparator(MolComparator comparator) {
        // Removes only the first equal comparator. The options become dirty only if one was found.
        if (userComparators.remove(comparator)) {
            dirty = true;
        }
    }

    public void deleteAllUserComparators() {
        if (!userComparators.isEmpty()) {
            userComparators.clear();
            dirty = true;
        }
    }

    public List<MolComparator> getUserComparators() {
        // Returns a read-only view, so changes must go through the add and delete methods that
        // keep dirty correct.
        return Collections.unmodifiableList(userComparators);
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    // ---------------------------------------------------------------- copying

    /**
     * Copies every option of this object, including the search type, into the other.
     */
    public void clonecopy(SearchOptions other) {
        // The search type is copied directly, so the other's dirty flag is set by
        // clonecopyOptions.
        other.searchType = searchType;
        clonecopyOptions(other);
    }

    /**
     * Copies every option of this object except the search type into the other.
     */
    public void clonecopyOptions(SearchOptions other) {
        other.stereoSearchType = stereoSearchType;
        other.stereoModel = stereoModel;
        other.doubleBondStereoMatchingMode = doubleBondStereoMatchingMode;
        other.chargeMatching = chargeMatching;
        other.isotopeMatching = isotopeMatching;
        other.radicalMatching = radicalMatching;
        other.implicitHMatching = implicitHMatching;
        other.tautomerSearch = tautomerSearch;
        other.vagueBondLevel = vagueBondLevel;
        other.checkSpHyb = checkSpHyb;
        other.exactBondMatching = exactBondMatching;
        other.exactQueryAtomMatching = exactQueryAtomMatching;
        other.exactSpecialAtomMatching = exactSpecialAtomMatching;
        other.undefinedRAtom = undefinedRAtom;
        other.bridgingRAllowed = bridgingRAllowed;
        other.rLigandEqualityCheck = rLigandEqualityCheck;
        other.ignoreTetrahedralStereo = ignoreTetrahedralStereo;
        other.ignoreDoubleBondStereo = ignoreDoubleBondStereo;
        other.ignoreAxialStereo = ignoreAxialStereo;
        other.ignoreCumuleneOrRingCisTransStereo = ignoreCumuleneOrRingCisTransStereo;
        other.ignoreSynAntiStereo = ignoreSynAntiStereo;
        other.orderSensitiveSearch = orderSensitiveSearch;
        other.keepQueryOrder = keepQueryOrder;
        other.hitOrdering = hitOrdering;
        other.homologyNarrowTranslation = homologyNarrowTranslation;
        other.homologyBroadTranslation = homologyBroadTranslation;
        other.completeHG = completeHG;
        other.markushAromHandling = markushAromHandling;
        other.mixSgroupMatching = mixSgroupMatching;
        other.endgroupMatching = endgroupMatching;
        other.monomersTransformed = monomersTransformed;
        other.timeoutLimitMilliseconds = timeoutLimitMilliseconds;
        other.throwExceptionOnTimeout = throwExceptionOnTimeout;
        other.chemTermsFilterOption = chemTermsFilterOption;
        // A new list, so later adding or deleting comparators on either object does not affect the
        // other.
        other.userComparators = new ArrayList<>(userComparators);
        other.verbose = verbose;
        // Always marks the copy dirty, even when its values were already equal.
        other.dirty = true;
    }

    // ---------------------------------------------------------------- option strings

    private SearchOptionDescription find(String name) {
        // Scans the options of the runtime class, so subclass options are found. The match ignores
        // case, and the first match wins.
        for (SearchOptionDescription d : SearchOptionDescriptionCollector.getOptionDescriptions(getClass())) {
            if (d.getOptionAnnotation().name().equalsIgnoreCase(name)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Sets one option from its text form.
     *
     * @throws IllegalArgumentException for an unknown option name or value
     */
    public void setOption(String name, String value) {
        SearchOptionDescription d = find(name.trim());
        if (d == null) {
            throw new IllegalArgumentException("Unknown search option: " + name);
        }
        Field f = d.getField();
        try {
            // The current value goes to the converter so that a converter can derive the new value
            // from the old.
            Object current = f.get(this);
            Object parsed = parse(d, f, current, value.trim());
            if (!Objects.equals(current, parsed)) {
                f.set(this, parsed);
                dirty = true;
            }
            // The implication runs even when the value did not change. Object.class in the
            // annotation means there is no implication.
            Class<?> implication = d.getOptionAnnotation().implication();
            if (implication != Object.class) {
                ((OptionImplication) implication.getDeclaredConstructor().newInstance()).apply(this);
            }
        } catch (UnknownValueException | NumberFormatException e) {
            // Parse failures become IllegalArgumentException, with the text and the cause kept.
            throw new IllegalArgumentException("Invalid value for search option " + name + ": " + value, e);
        } catch (ReflectiveOperationException e) {
            // Reflection failures come from the option declarations, not from the caller's text.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the text form of an option.
     *
     * @throws IllegalArgumentException for an unknown option name
     */
    public String getOption(String name) {
        SearchOptionDescription d = find(name.trim());
        if (d == null) {
            throw new IllegalArgumentException("Unknown search option: " + name);
        }
        try {
            return format(d, d.getField(), d.getField().get(this));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets options from a string of space separated "name:value" items, e.g.
     * "t:f stereoSearchType:i". A "t:i:0.2" item sets the search type and, for options that have
     * it, the dissimilarity threshold.
     */
    public void setOptions(String options) {
        if (options == null) {
            return;
        }
        // Trimming first and skipping empty items make null, blank or extra whitespace set
        // nothing.
        for (String item : options.trim().split("\\s+")) {
            if (item.isEmpty()) {
                continue;
            }
            // Splits at the first colon only, so "t:i:0.2" gives name "t" and value "i:0.2".
            int colon = item.indexOf(':');
            if (colon < 0) {
                throw new IllegalArgumentException("Invalid search option: " + item);
            }
            String name = item.substring(0, colon);
            String value = item.substring(colon + 1);
            // The threshold option is not declared here, so on a plain SearchOptions this item
            // throws IllegalArgumentException.
            if (name.equals("t") && value.startsWith("i:")) {
                setOption("t", "i");
                setOption("dissimilarityThreshold", value.substring(2));
            } else {
                setOption(name, value);
            }
        }
    }

    /**
     * Converts the options into a list of "name:value" items; options with default values are left
     * out.
     */
    public ArrayList<String> toList() {
        ArrayList<String> ret = new ArrayList<>();
        // The reference has the same search type, so only values that differ from a fresh object's
        // are listed.
        SearchOptions reference = new SearchOptions(searchType);
        // "t" is left out only for substructure search, the "s" code.
        if (!getOption("t").equals(SEARCH_TYPE_CODES[2])) {
            ret.add("t:" + getOption("t"));
        }
        fillOptionList(ret, reference);
        return ret;
    }

    /**
     * Adds to the list the options whose values differ from those of the reference object, except
     * the search type and the deprecated aliases.
     */
    protected void fillOptionList(ArrayList<String> list, SearchOptions reference) {
        for (SearchOptionDescription d : SearchOptionDescriptionCollector.getOptionDescriptions(getClass())) {
            Option o = d.getOptionAnnotation();
            // Fields that the reference does not have are skipped, because reading them from the
            // reference would fail. Since toList passes a plain SearchOptions, subclass options
            // are skipped there.
            if (o.deprecated() || o.name().equals("t") || !d.getField().getDeclaringClass().isInstance(reference)) {
                continue;
            }
            try {
                // Text forms are compared, so values that format alike count as equal.
                String mine = format(d, d.getField(), d.getField().get(this));
                String theirs = format(d, d.getField(), d.getField().get(reference));
                if (!Objects.equals(mine, theirs)) {
                    list.add(o.name() + ":" + mine);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Returns the options as a string of space separated items, like {@link #setOptions}. */
    @Override
    public String toString() {
        return toString(" ");
    }

    /** Returns the options joined by the separator. */
    public String toString(String separator) {
        return String.join(separator, toList());
    }

    /**
     * Order matters: an annotated converter wins, then the coded options by name, then the field
     * type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object parse(SearchOptionDescription d, Field f, Object current, String text) throws ReflectiveOperationException {
        Class<?> conv = d.getOptionAnnotation().converter();
        if (conv != Object.class) {
            // Creates a new converter instance on every call.
            return ((ValueConverter) conv.getDeclaredConstructor().newInstance()).fromString(current, text);
        }
        String name = d.getOptionAnnotation().name();
        Class<?> type = f.getType();
        if (name.equals("t")) {
            return codeIndex(SEARCH_TYPE_CODES, text);
        } else if (name.equals("stereoSearchType")) {
            return codeIndex(STEREO_CODES, text);
        } else if (name.equals("chargeMatching") || name.equals("isotopeMatching") || name.equals("radicalMatching")) {
            return codeIndex(MATCHING_CODES, text);
        } else if (name.equals("undefinedRAtom")) {
            // a 0, u 1, g 2, gh 3, ghe 4.
            return codeIndex(new String[] {"a", "u", "g", "gh", "ghe"}, text);
        } else if (name.equals("tautomerSearch")) {
            // Value 2 has no text code, so codeIndex never matches the empty code. "2" is read as
            // a number instead, and format writes 2 back as "2".
            return codeIndex(new String[] {"n", "y", "", "i"}, text);
        }
        if (type == boolean.class || type == Boolean.class) {
            return BooleanConverter.INSTANCE.fromString(null, text);
        } else if (type == int.class || type == Integer.class) {
            // A non-numeric text throws NumberFormatException, which setOption turns into
            // IllegalArgumentException.
            return Integer.valueOf(text);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(text);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(text);
        } else if (type == String.class) {
            // An empty value stores null. Example: "exactSpecialAtomMatching:" clears the labels.
            return text.isEmpty() ? null : text;
        } else if (type.isEnum()) {
            for (Object c : type.getEnumConstants()) {
                String form = c instanceof HasOptionString ? ((HasOptionString) c).getOptionString() : ((Enum) c).name();
                // Accepts the option string or the constant name, ignoring case. The first
                // constant that matches wins.
                if (form.equalsIgnoreCase(text) || ((Enum) c).name().equalsIgnoreCase(text)) {
                    return c;
                }
            }
            throw new UnknownValueException(text);
        }
        throw new UnknownValueException(text);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private String format(SearchOptionDescription d, Field f, Object value) throws ReflectiveOperationException {
        Class<?> conv = d.getOptionAnnotation().converter();
        if (conv != Object.class) {
            // A null value becomes "", which is the text that parse reads back as null for String
            // fields.
            return value == null ? "" : ((ValueConverter) conv.getDeclaredConstructor().newInstance()).toString(value);
        }
        String name = d.getOptionAnnotation().name();
        if (name.equals("t")) {
            // These fields are primitive ints, so value is never null here.
            return code(SEARCH_TYPE_CODES, (Integer) value);
        } else if (name.equals("stereoSearchType")) {
            return code(STEREO_CODES, (Integer) value);
        } else if (name.equals("chargeMatching") || name.equals("isotopeMatching") || name.equals("radicalMatching")) {
            return code(MATCHING_CODES, (Integer) value);
        } else if (name.equals("undefinedRAtom")) {
            return code(new String[] {"a", "u", "g", "gh", "ghe"}, (Integer) value);
        } else if (name.equals("tautomerSearch")) {
            return code(new String[] {"n", "y", "2", "i"}, (Integer) value);
        }
        if (value instanceof Boolean) {
            return BooleanConverter.INSTANCE.toString((Boolean) value);
        } else if (value instanceof HasOptionString) {
            return ((HasOptionString) value).getOptionString();
        } else if (value instanceof Enum) {
            return ((Enum) value).name();
        }
        return value == null ? "" : value.toString();
    }

    /**
     * Codes match ignoring case, and any other text must be a decimal number. Example: "t:f" and
     * "t:4" give 4. Out-of-range numbers are kept as they are.
     */
    private static int codeIndex(String[] codes, String text) {
        for (int i = 0; i < codes.length; i++) {
            if (!codes[i].isEmpty() && codes[i].equalsIgnoreCase(text)) {
                return i;
            }
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new UnknownValueException(text);
        }
    }

    private static String code(String[] codes, int value) {
        // A value outside the table is written as its number, so parse reads it back unchanged.
        // Example: 9 gives "9".
        return value >= 0 && value < codes.length ? codes[value] : String.valueOf(value);
    }
}
