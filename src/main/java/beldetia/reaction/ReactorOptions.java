/*
 * Holds the settings for one reactor run as a serializable bean of plain fields with paired
 * getters and setters. Either constructor sets the core values, and setters fill the rest. The
 * reverse flag also changes what the two ID-property getters return: when it is true, they swap
 * the reactant and product arrays. Arrays and the map are kept as the same references passed in,
 * so later changes made through them show up here.
 */
package beldetia.reaction;

import beldetia.util.SearchAttributes;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

public class ReactorOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    private int resultType;
    private int duplicateFilteringMethod;
    /**
     * Read and written through getIgnoreRules and setIgnoreRules; no method here uses its value.
     */
    private int norules;
    private int[] ratio;
    /**
     * Exposed as getProductIndexes and setProductIndexes.
     */
    private int[] pinds;
    /**
     * Besides being stored, this flag decides which ID-property array getReactantIDProps and
     * getProductIDProps return.
     */
    private boolean reverse;
    private boolean transform;
    /**
     * No constructor sets this, so it stays false unless setExcludeOverlappingHits is called.
     */
    private boolean excludeOverlappingHits = false;
    private boolean mapResult;
    private boolean single;
    /**
     * Defaults to true; the short constructor keeps that default, while the full constructor
     * overwrites it with its rmduprefs argument.
     */
    private boolean rmduprefs = true;
    private boolean cached;
    private SearchAttributes attributes;
    private String searchOptionsString;
    private String reactionIDProp;
    private String[] reactantIDProps;
    private String[] productIDProps;
    private boolean copyAllReactantProperties;
    /**
     * Set only together with targetProperties through setCopyReactantProperties, and read back
     * through getReactantPropertiesToCopy.
     */
    private String[][] sourceProperties;
    private String[][] targetProperties;
    private Map<String, String> patternBasedProperties;
    private boolean showUnsuccessfulReactions;
    private boolean generateMinorProducts;
    /**
     * Defaults to false and is reached through setReactionCenterMarkEnabled and
     * isReactionCenterMarkEnabled.
     */
    private boolean markReactionCenter = false;

    /**
     * Short form: ratio, attributes and searchOptionsString stay null; reverse, cached and
     * showUnsuccessfulReactions stay false; rmduprefs stays true.
     */
    public ReactorOptions(int resultType, int duplicateFilteringMethod, int norules, int[] pinds,
                          boolean transform, boolean mapResult, boolean single,
                          String reactionIDProp, String[] reactantIDProps, String[] productIDProps) {
        this.resultType = resultType;
        this.duplicateFilteringMethod = duplicateFilteringMethod;
        this.norules = norules;
        this.pinds = pinds;
        this.transform = transform;
        this.mapResult = mapResult;
        this.single = single;
        this.reactionIDProp = reactionIDProp;
        this.reactantIDProps = reactantIDProps;
        this.productIDProps = productIDProps;
    }

    /**
     * Full form. Neither constructor sets excludeOverlappingHits, copyAllReactantProperties, the
     * copy-property arrays, patternBasedProperties, generateMinorProducts or markReactionCenter,
     * so these keep their field defaults until their setters are called.
     */
    public ReactorOptions(int resultType, int duplicateFilteringMethod, int norules,
                          int[] ratio, int[] pinds,
                          boolean reverse, boolean transform, boolean mapResult,
                          boolean single, boolean showUnsuccessfulReactions,
                          boolean rmduprefs, boolean cached, SearchAttributes attributes,
                          String searchOptionsString, String reactionIDProp,
                          String[] reactantIDProps, String[] productIDProps) {
        this.resultType = resultType;
        this.duplicateFilteringMethod = duplicateFilteringMethod;
        this.norules = norules;
        this.ratio = ratio;
        this.pinds = pinds;
        this.reverse = reverse;
        this.transform = transform;
        this.mapResult = mapResult;
        this.single = single;
        this.showUnsuccessfulReactions = showUnsuccessfulReactions;
        this.rmduprefs = rmduprefs;
        this.cached = cached;
        this.attributes = attributes;
        this.searchOptionsString = searchOptionsString;
        this.reactionIDProp = reactionIDProp;
        this.reactantIDProps = reactantIDProps;
        this.productIDProps = productIDProps;
    }

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public int getDuplicateFilteringMethod() {
        return duplicateFilteringMethod;
    }

    public void setDuplicateFilteringMethod(int duplicateFilteringMethod) {
        this.duplicateFilteringMethod = duplicateFilteringMethod;
    }

    /**
     * Returns the norules field under a different name.
     */
    public int getIgnoreRules() {
        return norules;
    }

    public void setIgnoreRules(int norules) {
        this.norules = norules;
    }

    /**
     * Returns the stored array itself rather than a copy, so writing into it changes these
     * options.
     */
    public int[] getRatio() {
        return ratio;
    }

    public void setRatio(int[] ratio) {
        this.ratio = ratio;
    }

    public int[] getProductIndexes() {
        return pinds;
    }

    public void setProductIndexes(int[] pinds) {
        this.pinds = pinds;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public boolean isTransform() {
        return transform;
    }

    public void setTransform(boolean transform) {
        this.transform = transform;
    }

    public boolean isExcludeOverlappingHits() {
        return excludeOverlappingHits;
    }

    public void setExcludeOverlappingHits(boolean excludeOverlappingHits) {
        this.excludeOverlappingHits = excludeOverlappingHits;
    }

    public boolean isMapResult() {
        return mapResult;
    }

    public void setMapResult(boolean mapResult) {
        this.mapResult = mapResult;
    }

    public boolean isSingle() {
        return single;
    }

    public void setSingle(boolean single) {
        this.single = single;
    }

    public boolean isShowUnsuccessfulReactions() {
        return showUnsuccessfulReactions;
    }

    public void setShowUnsuccessfulReactions(boolean showUnsuccessfulReactions) {
        this.showUnsuccessfulReactions = showUnsuccessfulReactions;
    }

    public boolean isRemoveDuplicateProductReferences() {
        return rmduprefs;
    }

    public void setRemoveDuplicateProductReferences(boolean rmduprefs) {
        this.rmduprefs = rmduprefs;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public SearchAttributes getSearchAttributes() {
        return attributes;
    }

    public void setSearchAttributes(SearchAttributes attributes) {
        this.attributes = attributes;
    }

    public String getSearchOptionsString() {
        return searchOptionsString;
    }

    public void setSearchOptionsString(String searchOptionsString) {
        this.searchOptionsString = searchOptionsString;
    }

    public boolean isGenerateMinorProducts() {
        return generateMinorProducts;
    }

    public void setGenerateMinorProducts(boolean generateMinorProducts) {
        this.generateMinorProducts = generateMinorProducts;
    }

    public String getReactionIDProp() {
        return reactionIDProp;
    }

    public void setReactionIDProp(String reactionIDProp) {
        this.reactionIDProp = reactionIDProp;
    }

    public String[] getReactantIDProps() {
        // Swaps by direction: with reactantIDProps {"A"}, productIDProps {"B"} and reverse true,
        // this returns {"B"}, and getProductIDProps returns {"A"}.
        return reverse ? productIDProps : reactantIDProps;
    }

    public void setReactantIDProps(String[] reactantIDProps) {
        // Writes the raw field whatever reverse is set to, so while reverse is true, the value set
        // here is read back from getProductIDProps, not getReactantIDProps.
        this.reactantIDProps = reactantIDProps;
    }

    public String[] getProductIDProps() {
        // Mirror of getReactantIDProps: gives the reactant array when reverse is true.
        return reverse ? reactantIDProps : productIDProps;
    }

    public void setProductIDProps(String[] productIDProps) {
        this.productIDProps = productIDProps;
    }

    public boolean isCopyAllReactantProperties() {
        return copyAllReactantProperties;
    }

    public void setCopyAllReactantProperties(boolean copyAllReactantProperties) {
        this.copyAllReactantProperties = copyAllReactantProperties;
    }

    public String[][] getReactantPropertiesToCopy() {
        return sourceProperties;
    }

    public String[][] getTargetProperties() {
        return targetProperties;
    }

    public Map<String, String> getPatternBasedProperties() {
        return patternBasedProperties;
    }

    public void setPatternBasedProperties(Map<String, String> patternBasedProperties) {
        this.patternBasedProperties = patternBasedProperties;
    }

    /**
     * Both arrays are replaced in one call and stored as given, including null; no check ties
     * their lengths together.
     */
    public void setCopyReactantProperties(String[][] sourceProperties, String[][] targetProperties) {
        this.sourceProperties = sourceProperties;
        this.targetProperties = targetProperties;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so productIDProps and reactantIDProps appear unswapped even when
        // reverse is true; the copy-property, pattern, minor-product, unsuccessful-reaction and
        // reaction-center settings are not included.
        return "ReactorOptions [attributes=" + attributes + ", cached=" + cached + ", duplicateFilteringMethod="
               + duplicateFilteringMethod + ", excludeOverlappingHits=" + excludeOverlappingHits + ", mapResult="
               + mapResult + ", norules=" + norules + ", pinds=" + Arrays.toString(pinds) + ", productIDProps="
               + Arrays.toString(productIDProps) + ", ratio=" + Arrays.toString(ratio) + ", reactantIDProps="
               + Arrays.toString(reactantIDProps) + ", reactionIDProp=" + reactionIDProp + ", resultType=" + resultType
               + ", reverse=" + reverse + ", rmduprefs=" + rmduprefs + ", searchOptionsString=" + searchOptionsString
               + ", single=" + single + ", transform=" + transform + "]";
    }

    public void setReactionCenterMarkEnabled(boolean markReactionCenter) {
        this.markReactionCenter = markReactionCenter;
    }

    public boolean isReactionCenterMarkEnabled() {
        return markReactionCenter;
    }

}
