package beldetia.reaction;

import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConfigTools;

import com.beldetia.search.SimpleSearcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for performing chemical reaction on multiple molecules.
 * 
 */
public class Reactor implements Licensable, Serializable {

    private String licenseEnvironment = "ReactorLicenseEnvironmentForProfessionalUse";

    /**
     * If set, product sets will be returned. This is the default.
     */
    public static final int PRODUCT_OUTPUT = 0;

    /**
     * If set, reaction instances will be returned.
     */
    public static final int REACTION_OUTPUT = 1;

    public static final int FUSED_REACTION_OUTPUT = 4;

    /**
     * No duplicate filtering.
     */
    public static final int NO_DUPLICATE_FILTERING = 0;

    /**
     * Order sensitive duplicate filtering. This is the default.
     */
    public static final int ORDER_SENSITIVE_DUPLICATE_FILTERING = 1;

    /**
     * Order insensitive duplicate filtering.
     */
    public static final int ORDER_INSENSITIVE_DUPLICATE_FILTERING = 2;

    public static final int MAPPING_STYLE_NONE = 0;

    public static final int MAPPING_STYLE_CHANGING = 1;

    public static final int MAPPING_STYLE_COMPLETE = 2;

    public static final int MAPPING_STYLE_MATCHING = 3;

    /**
     * Ignore reactivity rule.
     */
    public static final int IGNORE_REACTIVITY = 1;

    /**
     * Ignore selectivity rule.
     */
    public static final int IGNORE_SELECTIVITY = 2;

    /**
     * Ignore tolerance rule.
     */
    public static final int IGNORE_TOLERANCE = 4;

    /**
     * The default tolerance.
     */
    public static final double DEF_TOLERANCE = 0.0001;

    public static final String MINOR_PRODUCT_TAG = "CXN_REACTOR_MINOR_PRODUCT";

    private static final String REACTANT_STANDARDIZER_TASK_GROUP_PREFIX = "reactant";

    private static Logger logger = Logger.getLogger(Reactor.class.getName());

    private ReactionResultEnumerator rre = null;

    private Reaction reaction = null;

    private ReactionPerformer performer = null;

    private Standardizer standardizer = null;
    private Standardizer reactionDefinedStandardizer = null;
    private boolean ignoreReactionDefinedStandardizer = false;

    private int outputReactionMappingStyle = MAPPING_STYLE_NONE;
    private int fakeResultType = PRODUCT_OUTPUT;

    /**
     * Stores the current reactant molecules that were set with {@link #setReactant(Molecule)} or {@link #setReactants(Molecule[])}.
     * The reactants are not standardized and not modified in any way.
     */
    private Molecule[] originalInputReactants = null;

    /**
     * Stores copies of the current reactant molecules that were set with {@link #setReactant(Molecule)} or
     * {@link #setReactants(Molecule[])}, with their dimension reset to 0. Standardization is applied to further
     * copies of these molecules when reacting.
     */
    private Molecule[] reactants = null;

    private boolean first = true;

    private int pieces = Integer.MAX_VALUE;

    private int currentPieces = 0;

    private ReactorOptions options =
        new ReactorOptions(PRODUCT_OUTPUT, ORDER_SENSITIVE_DUPLICATE_FILTERING, MAPPING_STYLE_NONE, null, null, false,
                false, false, false, false, true, false, null, null, null, null, null);

    Reactor newInstance() {
        try {
            // The copy is made by serialization, so it carries the current reaction, options,
            // reactants and enumeration state. Every field must stay serializable.
            return (Reactor)SerializationUtils.clone(this);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public String getReactionID() {
        if (reaction != null) {
            return reaction.getID();
        } else {
            return null;
        }
    }

    private void setOptions(ReactorOptions options) {
        this.options = options;
    }

    /**
     * Ignore some or all of the reactivity, selectivity and 
     * tolerance rules defined for the current reaction.
     * @param type combination of 
     * {@link #IGNORE_REACTIVITY IGNORE_REACTIVITY}, 
     * {@link #IGNORE_SELECTIVITY IGNORE_SELECTIVITY}, 
     * {@link #IGNORE_TOLERANCE IGNORE_TOLERANCE}
     */
    public void setIgnoreRules(int type) {
        options.setIgnoreRules(type);
    }

    /**
     * Do not calculate multiple checkings for the same reactant.
     * 
     * @param single
     */
    public void setSingle(boolean single) {
        options.setSingle(single);
    }

    public boolean isSingle() {
        return options.isSingle();
    }

    public void setShowUnsuccessfulReactions(boolean showUnsuccessfulReactions) {
        options.setShowUnsuccessfulReactions(showUnsuccessfulReactions);
    }

    boolean isShowUnsuccessfulReactions() {
        return options.isShowUnsuccessfulReactions();
    }

    public void setDuplicateFiltering(int duplicateFilteringMethod) {
        options.setDuplicateFilteringMethod(duplicateFilteringMethod);
    }

    /**
     * Sets the maximum number of product sets to be returned by the next {@link #react() react()} calls.<br>
     * By default no limit is set ({@link Integer#MAX_VALUE}).<br>
     * 
     * @param pieces the maximum number of product sets to be returned, or -1 to remove limit
     * 
     */
    @Deprecated
    public void setMaxNumberOfProductSets(int pieces) {
        // Only -1 means no limit. Other negative values or 0 make react() return null straight
        // away.
        if (pieces == -1) {
            pieces = Integer.MAX_VALUE;
        }
        this.pieces = pieces;
        // A new limit also restarts the count of returned product sets, but not the enumeration
        // itself.
        resetNumberOfReturnedProductSets();
    }

    private void resetNumberOfReturnedProductSets() {
        currentPieces = 0;
    }

    public void setProductIndexes(int[] inds) {
        if (inds != null) {
            for (int i = 0; i < inds.length; i++) {
                // The caller's array is changed in place: each index is made 0-based, so {1, 3} is
                // stored as {0, 2}. Passing the same array twice shifts it twice.
                inds[i]--;
            }
            options.setProductIndexes(inds);
        } else {
            options.setProductIndexes(null);
        }
    }

    /**
     * Sets the result type to be returned for each reaction. The default value is Reactor.PRODUCT_OUTPUT.
     *
     * @param type Reactor.PRODUCT_OUTPUT or Reactor.REACTION_OUTPUT
     * @see #PRODUCT_OUTPUT
     * @see #REACTION_OUTPUT
     */
    public void setResultType(int type) {
        // FUSED_REACTION_OUTPUT is never handed to the options. The options see PRODUCT_OUTPUT,
        // and fakeResultType remembers the fused mode so react() can wrap the enumerator in a
        // FusedReactionEnumerator.
        if (type == FUSED_REACTION_OUTPUT) {
            fakeResultType = FUSED_REACTION_OUTPUT;
            options.setResultType(PRODUCT_OUTPUT);
            // Both branches restart, so the enumerator chain is rebuilt on the next react() call
            // with the new result type.
            restart();
        } else {
            fakeResultType = PRODUCT_OUTPUT;
            options.setResultType(type);
            restart();
        }
    }

    /**
     * Sets the reaction mapping for each reaction. This is only active when <code>resultType</code> is set to {@link #REACTION_OUTPUT}.<br>
     * Mapping styles are:<br>
     * <ul>
     * <li>{@link #MAPPING_STYLE_NONE MAPPING_STYLE_NONE}: no mapping created (this is the default)</li>
     * <li>{@link #MAPPING_STYLE_CHANGING MAPPING_STYLE_CHANGING}: atoms having changes created or set changes are mapped
     * <li>{@link #MAPPING_STYLE_COMPLETE MAPPING_STYLE_COMPLETE}: identical atoms are mapped too if not mapped
     * already
     * <li>{@link #MAPPING_STYLE_MATCHING MAPPING_STYLE_MATCHING}: all reactant/product pairs that correspond to the
     * same AAM are mapped
     * </ul>
     * The default value is {@link #MAPPING_STYLE_NONE MAPPING_STYLE_NONE}.
     *
     * @param style mapping style
     * @see #MAPPING_STYLE_NONE
     * @see #MAPPING_STYLE_CHANGING
     * @see #MAPPING_STYLE_COMPLETE
     * @see #MAPPING_STYLE_MATCHING
     */
    public void setOutputReactionMappingStyle(int style) {
        this.outputReactionMappingStyle = style;
        // This flips the map-result flag only when it disagrees with the style, so the flag is
        // true exactly when the style is not MAPPING_STYLE_NONE.
        if (style == MAPPING_STYLE_NONE && options.isMapResult() || style != MAPPING_STYLE_NONE
                && !options.isMapResult()) {
            options.setMapResult(!options.isMapResult());
        }
    }

    /**
     * Defines whether marker atoms are added to atoms participating in the reaction. They are added for atoms that definitely
     * break or form bonds. The default value is false.
     * 
     * @param enabled
     */
    public void setReactionCenterMarkEnabled(boolean enabled) {
        options.setReactionCenterMarkEnabled(enabled);
    }

    /**
     * Sets the standardizer applied to the reactants. Default is no standardization (null).
     *
     * @param standardizer
     */
    @Deprecated
    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    @Deprecated
    public Standardizer getStandardizer() {
        return standardizer;
    }

    // ----- Reactant Standardization -----

    private void setReactionDefinedStandardizer(Standardizer standardizer) {
        this.reactionDefinedStandardizer = standardizer;
    }

    private static Standardizer readReactionDefinedStandardizer(Molecule rxmol) throws ReactionException {
        // A null molecule or a non-reaction molecule is rejected here, before any reaction state
        // is replaced.
        if (rxmol == null || !rxmol.isReaction()) {
            throw new ReactionException("reaction is not in rxn format");
        }
        try {
            String standardization = rxmol.getProperty("STANDARDIZATION");
            // A reaction without a STANDARDIZATION property clears any earlier reaction-defined
            // standardizer, because the caller stores this null.
            return standardization != null ? new Standardizer(standardization) : null;
        } catch (SearchException e) {
            throw new ReactionException(e);
        }
    }

    /**
     * Specifies whether reactions with reactant standardization set should have their reactant standardization applied.
     * <br><br>
     * Situationally, standardization directives of reactions can contradict or otherwise inhibit the reactions they
     * are applied in. In these cases, ignoring reactant standardization can correct the standardization of produced results.
     * @param ignore <code>true</code> indicates a flag to ignore all reaction-defined standardization
     */
    @Deprecated
    public void setIgnoreReactionDefinedStandardizer(boolean ignore) {
        this.ignoreReactionDefinedStandardizer = ignore;
    }

    /**
     * Standardizes a reactant molecule in place before a reaction.<br><br>
     * Standardization is performed only if a standardizer is set with {@link #setStandardizer(Standardizer)}, or
     * if a Standardizer has been specified in the reaction's RXN file (unless reaction-defined standardization is
     * ignored). If a separately set standardizer exists, the standardizer specified in the reaction's RXN file is
     * ignored. If <code>reactant</code> is null, the method returns immediately without doing anything.<br><br>
     * The task group with ID <code>reactant#</code> is activated, where <code>#</code> is the 1-indexed ID of the
     * reactant being standardized (eg. <code>reactant1</code>, <code>reactant2</code>).
     * @param reactant reactant molecule to standardize
     * @param index 0-indexed reactant number
     * @throws ReactionException if standardization fails due to a <code>SearchException</code>
     */
    private void standardizeReactant(Molecule reactant, int index) throws ReactionException {
        // A standardizer set with setStandardizer always wins. The one read from the reaction's
        // STANDARDIZATION property is used only when none is set and reaction-defined
        // standardization is not ignored.
        final Standardizer reactantStandardizer =
            this.standardizer != null ? this.standardizer : (this.ignoreReactionDefinedStandardizer ? null : this.reactionDefinedStandardizer);
        if (reactantStandardizer != null && reactant != null) {
            reactantStandardizer.setLicenseEnvironment(licenseEnvironment);
            // Only the task group of this reactant is active. Index 0 activates "reactant1", index
            // 1 activates "reactant2".
            reactantStandardizer.setActiveGroups(new String[] {REACTANT_STANDARDIZER_TASK_GROUP_PREFIX + Integer.toString(index + 1)});
            try {
                reactantStandardizer.standardize(reactant);
            } catch (SearchException e) {
                throw new ReactionException(e);
            }
        }
    }

    /**
     * If it is <code>true</code>, the reaction is performed in reverse direction: the roles of
     * reactants and products are swapped.
     */
    public void setReverse(boolean reverse) {
        options.setReverse(reverse);
    }

    public boolean isReverse() {
        return options.isReverse();
    }

    /**
     * Set <code>SubstructureSearch</code> options. Default is <code>bnd</code>: bond specific
     * search. Atom-specific <code>bs</code> tags are not allowed, because
     * they might be replaced later. The user should not use the <code>allow</code>
     * keyword.
     *
     * @param searchOptions Options string
     */
    public void setSearchOptions(String searchOptions) {
        options.setSearchOptionsString(searchOptions);
    }

    /**
     * Sets if the major or minor products should be generated.
     * 
     * @param generateMinorProducts If it's true, the minor products will be generated. Default is false.
     */
    public void setGenerateMinorProducts(boolean generateMinorProducts) {
        options.setGenerateMinorProducts(generateMinorProducts);
    }

    public boolean isGenerateMinorProducts() {
        return options.isGenerateMinorProducts();
    }

    /**
     * Do not use this.
     */
    @Deprecated
    public void setCached(boolean cached) {
        options.setCached(cached);
    }

    @Deprecated
    public boolean isCached() {
        return options.isCached();
    }

    /**
     * If it is set, the result of the reaction will be assigned with this property
     * value.
     */
    public void setReactionIDPropertyName(String reactionIDProp) {
        options.setReactionIDProp(reactionIDProp);
    }

    public String getReactionIDPropertyName() {
        return options.getReactionIDProp();
    }

    /**
     * If it is set, the result of the reaction components will be assigned with this property
     * value.
     * 
     * @param reactantIDProp property name for the reactants
     * @param productIDProp property name for the products
     */
    public void setComponentIDPropertyNames(String reactantIDProp, String productIDProp) {
        setComponentIDPropertyNames(new String[] {reactantIDProp}, new String[] {productIDProp});
    }

    /**
     * If it is set, the result of the reaction components will be assigned with this property
     * value.
     * 
     * @param reactantIDProps property names for the reactants
     * @param productIDProps property names for the products
     */
    public void setComponentIDPropertyNames(String[] reactantIDProps, String[] productIDProps) {
        options.setReactantIDProps(reactantIDProps);
        options.setProductIDProps(productIDProps);
    }

    /**
     * Copies all non-structural property fields from the reactants to the result
     * molecules.
     * 
     * @param c if it is <code>true</code>, and the <code>resultType</code> is 
     * {@link #PRODUCT_OUTPUT PRODUCT_OUTPUT}, the result molecules will
     * have an <code>REACTANT</code> property that contain the 0-based
     * post-reaction (<i>after deprotection</i>) index of the reactant molecule.
     */
    public void setCopyAllReactantProperties(boolean c) {
        options.setCopyAllReactantProperties(c);
    }

    /**
     * Sets the properties that have to be copied from the
     * reactants to the products. If products generated from multiple
     * reactants, the later reactants will overwrite the same properties.
     *
     * @param reactantPropertiesToCopy StringArrayArray. <p> For example, if <code>{{"ecfp6", "fc"}, {"title"}}</code>
     * passed, the 0th property of the 0th reactant will be copied as "ecfp6"
     * and the 1st property of the 0th reactant as "fc" to all products. The
     * 0th property of the 1st reactant will be copied as "title" to all
     * products.
     */
    public void setCopyReactantProperties(String[][] reactantPropertiesToCopy) {
        options.setCopyReactantProperties(reactantPropertiesToCopy, (String[][])null);
    }

    /**
     * Sets the properties that have to be copied from the reactants to the
     * products, based on the specified patterns. The pattern as key should be
     * an extended SMARTS that will be matched against each non-stolen reactant
     * from the current reaction, while the value as product position should
     * consist of zero-based atom IDs and parentheses, in a tree-like structure
     * in a recursive manner. Alternatively, it can be a single float, an
     * integer or Boolean value.
     * 
     * In patterns, a variation of parentheses notations used in product
     * positions in reaction definitions is introduced. Atoms in the pattern
     * can be marked up with product IDs specified in round parentheses. In
     * case of multiple products, they are separated by comma followed by a
     * space.
     * 
     * E.g. if the pattern is <code>OC(C)C(=O)(1)</code>, the value object can
     * be "<code>0(1(2,4))</code>". Value can be a float, integer or Boolean
     * value instead of product position string. For instance, for pattern
     * <code>Cl</code>, the value can be <code>0</code>, <code>0f</code> or
     * <code>true</code> to copy the property on the first atom "<code>Cl</code>"
     * to all products of a single reaction.
     *
     * @param patternBasedProperties Map
     */
    public void setCopyReactantProperties(Map<String, String> patternBasedProperties) {
        options.setPatternBasedProperties(patternBasedProperties);
    }

    /**
     * Validates and sets the properties that have to be copied from the reactants to the products. The target positions take care of
     * copying reactant's properties only on the designated product indices. The target positions must not violate the
     * following rule: every product position may be specified only once per corresponding reactant and can not be specified for a
     * blocked reactant. If any of these rules are violated, nothing will be changed. If multiple products generated from one
     * reactant, they will be affected by the same setting for property transportation. If any of these conditions violated,
     * nothing will be changed! If a certain property index doesn't exist in the corresponding reactant, it still can be
     * specified but won't produce any effect. <br>
     * <b>Example.</b> As an example, X is a 5-component reaction. <br>
     * <b>Input properties</b>: <br>
     * 1st reactant: <code>a b c d e</code> <br>
     * 2nd reactant: <code>f g h i</code> (other properties unimportant) <br>
     *
     * <b>Input</b>: <br>
     * <code>sourceProperties = <br>
     * {{0, 1, 2, 3},<br>
     *  {5, 6}}<br>
     *  targetProperties = <br>
     * {{1, 2},<br>
     *  {3, 1, 0}}</code> <br>
     * <br>
     * <b>Expected result</b>: <br>
     * <code>1st property of 1st reactant will be present as 1st property of 1st product,<br>
     * 2nd property of 1st reactant will be present as 2nd property of 1st product,<br>
     * 3rd property of 1st reactant will be present as 1st property of 2nd product,<br>
     * 4th property of 1st reactant will be present as 2nd property of 2nd product,<br>
     * 6th property of 2nd reactant will be present as 3rd property of 3rd product,<br>
     * 7th property of 2nd reactant will be present as 1st property of 3rd product,<br>
     * 1st property of 2nd reactant have no effect (corresponding reactant blocked).<br>
     * </code>
     * 
     * @param sourceProperties
     * @param targetProperties
     */
    public void setCopyReactantProperties(String[][] sourceProperties, String[][] targetProperties) {
        options.setCopyReactantProperties(sourceProperties, targetProperties);
    }

    /**
     * Blocks reactants on the basis of a ratio.<p>
     * E.g. <code>{1, 0, 2}</code> means that the 1st comonent can occur only
     * once, and the 3rd one only twice. How to generate the reactant input:
     * the first two reactants (according to the given ratio) with the first
     * molecule; the next two reactants (according to the given ratio) with the
     * next molecule and so on. The remaining reactant molecules can be the last
     * molecule only.
     *
     * @param ratio ratio array
     */
    public void setRatio(int[] ratio) {
        options.setRatio(ratio);
        // The ratio changes how the enumerator is built, so the cached chain is dropped.
        restart();
    }

    /**
     * Sets reaction for further reactions. For details about the reaction string, 
     * see the {@link ConfigTools#getReaction ConfigTools.getReaction(string)}
     * documentation.
     *
     * @param str reaction string
     * @throws ReactionException when the reaction string is invalid
     */
    public void setReactionString(String str) throws ReactionException {
        setReactionString(str, null);
    }

    /**
     * Sets reaction for further reactions. For details about the reaction string,
     * see the {@link ConfigTools#getReaction ConfigTools.getReaction(string)}
     * documentation.
     *
     * @param str reaction string
     * @param rid reaction ID
     * @throws ReactionException when the parser encounters an exception
     */
    public void setReactionString(String str, String rid) throws ReactionException {
        String[] items = ConfigTools.getItems(str);
        String structure = items[0];
        Molecule mol = null;
        String reactivity, selectivity, tolerances;
        try {
            mol = ConfigTools.getQueryMolecule(structure, "string", null);
            reactivity = null;
            selectivity = null;
            tolerances = null;
        } catch (IOException e) {
            throw new ReactionException(e);
        }
        for (int i = 1; i < items.length; ++i) {
            String item = items[i];
            // Each rule item must look like "x:..." with at least one character after the colon.
            // "r:" alone is rejected.
            if (item.length() < 3 || item.charAt(1) != ':') {
                throw new ReactionException("Invalid rule string: " + item);
            }
            char code = item.charAt(0);
            item = item.substring(2);
            // When a code appears more than once, the last item of that code wins.
            switch (code) {
                case 'r':
                    reactivity = item;
                    break;
                case 's':
                    selectivity = item;
                    break;
                case 't':
                    tolerances = item;
                    break;
                default:
                    throw new ReactionException("Invalid rule code: " + code);
            }
        }
        setReaction(mol, rid, reactivity, selectivity, Reaction.getTolerances(tolerances));
    }

    /**
     * Sets reaction for further reactions.
     *
     * @param rxmol reaction molecule
     * @throws ReactionException when the reaction is invalid
     */
    public void setReaction(Molecule rxmol) throws ReactionException {
        setReaction(rxmol, null);
    }

    /**
     * Sets reaction for further reactions.
     *
     * @param rxmol reaction molecule
     * @param rid reaction id
     * @throws ReactionException when the reaction is invalid
     */
    public void setReaction(Molecule rxmol, String rid) throws ReactionException {
        setReactionDefinedStandardizer(readReactionDefinedStandardizer(rxmol));
        setReaction(rxmol, rid, null, null, (double[])null);
    }

    /**
     * Sets reaction for further reactions.
     *
     * @param rxmol       reaction molecule
     * @param rid         reaction id
     * @param reactivity  reactivity rule string
     * @param selectivity selectivity rule string
     * @param tolerances  tolerances string, e.g. "0.1 0.2 0.0000001"
     * @throws ReactionException when the reaction is invalid
     */
    public void setReaction(Molecule rxmol, String rid, String reactivity, String selectivity, String tolerances)
            throws ReactionException {
        setReaction(rxmol, rid, reactivity, selectivity, Reaction.getTolerances(tolerances));
    }

    /**
     * Sets reaction for further reactions.
     *
     * @param rxmol       reaction molecule
     * @param rid         reaction id
     * @param reactivity  reactivity rule string
     * @param selectivity selectivity rule string
     * @param tolerances  array of tolerances, comparatorBased tolerances are followed by BasedOnWeakest ones
     * @throws ReactionException when the reaction is invalid
     */
    public void setReaction(Molecule rxmol, String rid, String reactivity, String selectivity, double[] tolerances)
            throws ReactionException {
        // The standardizer is read first, so an invalid reaction molecule throws before the
        // current reaction and performer are replaced.
        setReactionDefinedStandardizer(readReactionDefinedStandardizer(rxmol));
        reaction = new Reaction();
        reaction.setID(rid);
        reaction.setReactivityRule(reactivity);
        reaction.setSelectivityRule(selectivity, tolerances);
        reaction.setReaction(rxmol);
        // The performer shares this options object. Later setter calls change the behaviour of the
        // current performer without calling setReaction again.
        performer = new ReactionPerformer(reaction, options);
        // Dropping the enumerator forces react() to rebuild the wrapper chain around the new
        // performer.
        rre = null;
        first = true;
        resetNumberOfReturnedProductSets();
    }

    /**
     * Returns the reaction to be performed. 
     *
     * @return Reaction structure.
     */
    public RxnMolecule getReaction() {
        return reaction == null ? null : reaction.getReaction();
    }

    /**
     * Returns the number of reactants needed by the current reaction. If the
     * <code>reverse</code> parameter is set, products and reactants
     * are swapped.
     *
     * @return Number of Reactants.
     */
    public int getReactantCount() {
        // This throws a NullPointerException if no reaction is set. setReactants checks for that
        // before it calls here.
        return (options.isReverse() ? reaction.getProductCount() : reaction.getReactantCount());
    }

    /**
     * Returns the number of products. If the <code>reverse</code>
     * parameter is set, products and reactants are swapped.
     *
     * @return Number of Products.
     */
    public int getProductCount() {
        return (options.isReverse() ? reaction.getReactantCount() : reaction.getProductCount());
    }

    /**
     * Returns reactant template.
     *
     * @param i Index of the reactant
     */
    public Molecule getReactionReactant(int i) {
        return (options.isReverse() ? reaction.getProducts()[i] : reaction.getReactants()[i]);
    }

    /**
     * Returns the ith product.
     *
     * @param i Index of the product
     */
    public Molecule getReactionProduct(int i) {
        return (options.isReverse() ? reaction.getReactants()[i] : reaction.getProducts()[i]);
    }

    /**
     * Returns the original, non-standardized reactants set by user using {@link #setReactant(Molecule)} or
     * {@link #setReactants(String)} or {@link #setReactants(Molecule[])}.
     * 
     * @return array of reactants or <code>null</code>, if reactants were not set
     */
    public Molecule[] getReactants() {
        return originalInputReactants;
    }

    /**
     * Resets the internal states. This doesn't clear the current reaction and the reactants.
     */
    public void restart() {
        if (performer != null) {
            performer.restart();
        }
        rre = null;
        first = true;
        resetNumberOfReturnedProductSets();
    }

    ReactantFilter[] getReactantFilters() {
        // There is one filter for each reactant searcher of the performer. The result is null when
        // no reaction is set.
        final SimpleSearcher[] searchers = this.performer != null ? this.performer.getReactantSearchers() : null;
        if (searchers != null) {
            final ReactantFilter[] reactantFilters = new ReactantFilter[searchers.length];
            for (int ri = 0; ri < reactantFilters.length; ri++) {
                reactantFilters[ri] = new ReactantFilter();
                reactantFilters[ri].setMolSearch(searchers[ri]);
            }
            return reactantFilters;
        } else {
            return null;
        }
    }

    /**
     * Sets the one and only reactant for single component reactions. The input reactant is copied and
     * then stored internally. If a standardizer was set with {@link #setStandardizer(Standardizer)} or
     * is defined in the reaction's RXN file, the reactant of this method is standardized according to it during each reaction.
     * 
     * @param mol reactant
     * @throws ReactionException if reaction is not set or if the number of reactants is not 1
     */
    public void setReactant(Molecule mol) throws ReactionException {
        setReactants(new Molecule[] {mol});
    }

    /**
     * Sets the list of reactants as Molfile chain, separated by ".".
     * The input reactants are copied and
     * then stored internally. If a standardizer was set with {@link #setStandardizer(Standardizer)} or
     * is defined in the reaction's RXN file, the reactants are standardized according to it during each reaction.
     * 
     * @param molstr
     * @throws ReactionException if reaction is not set or if the number of reactants doesn't match the
     *         number of expected reantants
     */
    public void setReactants(String molstr) throws ReactionException {
        StringTokenizer st = new StringTokenizer(molstr, ".");
        Molecule[] mols = new Molecule[st.countTokens()];
        try {
            int i = 0;
            while (st.hasMoreTokens()) {
                // Each "."-separated token is read as a separate molecule document, using the
                // platform default charset.
                MolImporter importer = new MolImporter(new ByteArrayInputStream(st.nextToken().getBytes()));
                mols[i++] = importer.read();
                importer.close();
            }
        } catch (IOException e) {
            throw new ReactionException(e);
        }
        setReactants(mols);
    }

    /**
     * Sets the list of reactents for further reaction cycles. The input reactants are copied and
     * then stored internally. If a standardizer was set with {@link #setStandardizer(Standardizer)} or
     * is defined in the reaction's RXN file, the reactants are standardized according to it during each reaction.
     * 
     * @param mols array of reactants
     * @throws ReactionException if reaction is not set or if the number of reactants doesn't match the
     *         number of expected reantants
     */
    public void setReactants(Molecule[] mols) throws ReactionException {
        if (reaction == null) {
            throw new ReactionException("Reaction is not set.");
        }
        if (mols == null) {
            throw new ReactionException("Reactant array should not be null.");
        }
        if (mols.length != getReactantCount()) {
            throw new ReactionException("Number of reactants should be " + getReactantCount() + " instead of "
                    + mols.length + ".");
        }
        // Null entries are rejected before any state changes, so a failed call leaves the earlier
        // reactants in place.
        if (Arrays.asList(mols).contains(null)) {
            throw new ReactionException("None of the reactants can be null.");
        }
        // The caller's array is kept without a copy for getReactants. Only the working set below
        // is cloned, so later changes to the caller's molecules still show through getReactants.
        this.originalInputReactants = mols;
        this.reactants = ReactionUtil.cloneMoleculeArray(mols);
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config("Reactants: " + ReactionUtil.toFormat(this.reactants, new String[] {"smiles", "cxsmiles", "mrv"}));
        }
        // The clones are reset to dimension 0. The caller's originals keep their coordinates.
        for (Molecule reactant : this.reactants) {
            if (reactant.getDim() != 0) {
                reactant.setDim(0);
            }
        }
        // Only the reactants are replaced. The enumerator is kept, and on the next react() call it
        // receives the new reactants.
        first = true;
        resetNumberOfReturnedProductSets();
    }

    /**
     * Performs a single reaction cycle. It returns the result of the next product. Returns null in case of no more products.
     * 
     * @return Result of the next product.
     * @throws ReactionException
     */
    public Molecule[] react() throws ReactionException {

        // The license is checked on every call, even after the product-set limit is reached.
        checkLicense();

        // Once the deprecated limit is reached, this returns null without touching the enumerator.
        // Every call counts toward the limit, including a call that yields no result.
        if (currentPieces < pieces) {
            currentPieces++;
            // init
            if (rre == null) {
                if (reaction == null) {
                    throw new ReactionException("Reaction is not set.");
                }
                // Order of wrapping: the ratio handler wraps the performer, and the fused
                // enumerator wraps the outermost layer.
                rre = performer;
                if (options.getRatio() != null) {
                    rre = new ReactantRatioHandlerEnumerator(rre);
                }
                if (fakeResultType == FUSED_REACTION_OUTPUT) {
                    rre = new FusedReactionEnumerator(rre);
                }
                rre.setOptions(options);
            }
            if (first) {
                first = false;

                // The stored reactants are cloned again on every new round, because
                // standardization works in place. Standardizing the stored copies would apply it
                // again on each restart.
                final Molecule[] reactants = ReactionUtil.cloneMoleculeArray(this.reactants);
                for (int ri = 0; ri < reactants.length; ri++) {
                    standardizeReactant(reactants[ri], ri);
                }

                rre.setReactants(reactants);
            }
            Molecule[] result = rre.react();
            if (result != null) {
                // Cached info is cleared before mapping and center marking, which work on the
                // fresh result structures.
                ReactionUtil.clearCachedInfo(result);
                if (options.getResultType() == REACTION_OUTPUT && outputReactionMappingStyle != MAPPING_STYLE_NONE) {
                    mapOutputReactions(result);
                }
                if (options.getResultType() == REACTION_OUTPUT && options.isReactionCenterMarkEnabled()) {
                    markReactionCenter(result);
                }
            } else {
                // A reactant-only entry is returned only when the very first call fails, and only
                // in reaction or fused output. It is built from the stored, unstandardized
                // reactants.
                if (options.isShowUnsuccessfulReactions() && currentPieces == 1
                        && (options.getResultType() == REACTION_OUTPUT || fakeResultType == FUSED_REACTION_OUTPUT)) {
                    // Here "reactants" refers to the field, because the local variable of the same
                    // name is scoped to the if-block above.
                    return ProductSet.createProductSet(ReactionUtil.cloneMoleculeArray(reactants), (Molecule[]) null, 0).getResultAsMoleculeArray();
                }
            }
            return result;
        } else {
            return null;
        }
    }

    private void mapOutputReactions(Molecule[] rxns) throws ReactionException {
        for (Molecule mol : rxns) {
            RxnMolecule rxn = RxnMolecule.getReaction(mol);
            // The reaction map comes from the current enumerator, so it must be called only after
            // rre.react() in the same cycle.
            ReactorUtil.mapReaction(rre.getReactionMap(), rxn.getReactants(), rxn.getProducts(), outputReactionMappingStyle);
        }
    }

    private void markReactionCenter(Molecule[] rxns) {
        for (Molecule mol : rxns) {
            RxnMolecule rxn = RxnMolecule.getReaction(mol);
            ReactorUtil.markReactionCenter(rre.getReactionMap(), rxn);
        }
    }

    /**
     * Extract the reaction center of the result. This method assumes the Reactor.REACTION_OUTPUT result mode.
     * 
     * @param reactionResult The result of Reactor.react(). 
     * @return The reaction center.
     */
    @Deprecated
    public RxnMolecule[] extractReactionCenter(Molecule[] reactionResult) {
        RxnMolecule[] result = new RxnMolecule[reactionResult.length];
        for (int i = 0; i < reactionResult.length; i++) {
            RxnMolecule rxn = RxnMolecule.getReaction(reactionResult[i]);
            // This needs rre to be built, so it must be called only after at least one react()
            // call. Otherwise it throws a NullPointerException.
            result[i] = ReactorUtil.extractReactionCenter(rre.getReactionMap(), rxn);
        }
        return result;
    }

    /**
     * Removes duplicate product references: if a reactant matches more than once in the reactant template, the corresponding
     * product is created more than once. In this case, even the reaction composition used in the BeldeTia reactor might be
     * correct, this may not correspond to the chemical reality.
     * 
     * @param rmduprefs
     */
    public void setRemoveDuplicateProductReferences(boolean rmduprefs) {
        options.setRemoveDuplicateProductReferences(rmduprefs);
    }

    //----- Licensable implementation -----

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Reactor", licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Reactor", licenseEnvironment);
    }

    public Map<MolAtom, AtomIdentifier> getReactionMap() {
        // This throws a NullPointerException if no reaction is set.
        return performer.getReactionMap();
    }

    @Deprecated
    public static void main(String[] args) throws Exception {
        ConcurrentReactorProcessor.main(args);
    }
}
