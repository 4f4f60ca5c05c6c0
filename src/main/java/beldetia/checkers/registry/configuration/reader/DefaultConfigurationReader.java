package beldetia.checkers.registry.configuration.reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The built-in registry configuration: the checker and fixer classes the program ships, and fixers
 * registered for the error codes of external checkers. Classes missing from the class path are left
 * out.
 */
public class DefaultConfigurationReader {

    private static final String CHECKERS = "beldetia.checkers.";
    private static final String FIXERS = "beldetia.fixers.";

    /**
     * The order matters: the registry lets the first checker with a given action string token keep
     * it.
     */
    private static final List<String> CHECKER_NAMES = Arrays.asList(
            "AbbreviatedGroupChecker", "AliasChecker", "AtomTypeChecker", "AtropisomerChecker",
            "AttachedDataChecker", "BondAngleChecker", "BondLengthChecker", "BracketsChecker",
            "ChiralFlagChecker", "ChiralFlagErrorChecker", "CircularRGroupReferenceChecker",
            "CoordinationSystemErrorChecker", "MissingAtomMapChecker", "MultipleStereocenterChecker",
            "NonStandardWedgeSchemeChecker", "NonStereoWedgeBondChecker", "OCRErrorChecker",
            "OverlappingAtomsChecker", "OverlappingBondsChecker", "PseudoAtomChecker", "QueryAtomChecker",
            "QueryBondChecker", "RacemateChecker", "RadicalChecker", "RareElementChecker", "RatomChecker",
            "ReactingCenterBondMarkChecker", "ReactionMapErrorChecker", "RelativeStereoChecker",
            "RgroupAttachmentErrorChecker", "RgroupBridgeRatomChecker", "RingStrainErrorChecker",
            "ValenceErrorChecker");

    /**
     * This order also decides which of several equal-priority fixers is offered first.
     */
    private static final List<String> FIXER_NAMES = Arrays.asList(
            "AbsentChiralFlagFixer", "AbsoluteStereoFixer", "AddChiralFlagFixer", "BondAngleFixer",
            "BondLengthFixer", "CleanFixer", "ClearWedgeFixer", "ContractGroupFixer", "ConvertAliasToGroupFixer",
            "ConvertPseudoToGroupFixer", "ConvertToAtomFixer", "ConvertToCarbonFixer",
            "ConvertToCrossedDoubleBondFixer", "ConvertToElementalFormFixer", "ConvertToIonicFormFixer",
            "ConvertToPlainDoubleBondFixer", "ConvertToSingleBondFixer", "ConvertToWigglyDoubleBondFixer",
            "CovalentCounterionFixer", "CrossedDoubleBondFixer", "DearomatizeFixer",
            "DistanceBasedMetalloceneFixer", "ExpandGroupFixer", "ExplicitHydrogenFixer", "IsotopeFixer",
            "MapMoleculeFixer", "MapReactionFixer", "MetalloceneFixer", "NeutralizeChargeFixer",
            "PartialCleanFixer", "RearomatizeFixer", "RearrangeWedgesFixer", "RemoveAliasFixer",
            "RemoveAtomFixer", "RemoveAtomMapFixer", "RemoveAtomQueryPropertyFixer", "RemoveAtomValueFixer",
            "RemoveAttachedDataFixer", "RemoveBondFixer", "RemoveBracketsFixer", "RemoveChiralFlagFixer",
            "RemoveExplicitHydrogenFixer", "RemoveInvalidChiralFlagFixer", "RemoveRadicalFixer",
            "RemoveReactingCenterBondMarkFixer", "RemoveStereoCareBoxFixer",
            "RemoveStereoInversionRetentionMarkFixer", "RemoveUnreferencedRgroupDefinitionsFixer",
            "RemoveValencePropertyFixer", "RemoveZCoordinateFixer", "RgroupAttachmentFixer", "ValenceFixer");

    /**
     * Entries are read when a registry is built, so external fixers must be added before the
     * registry is constructed.
     */
    private final Map<String, List<String>> externalFixers = new LinkedHashMap<>();

    /** The class names of the built-in checkers. */
    public List<String> getCheckerClassNames() {
        return prefixed(CHECKERS, CHECKER_NAMES);
    }

    /** The class names of the built-in fixers. */
    public List<String> getFixerClassNames() {
        return prefixed(FIXERS, FIXER_NAMES);
    }

    /** Registers a fixer class for the problems of external checkers with the given error code. */
    public void addExternalFixer(String errorCode, String fixerClassName) {
        // Duplicate registrations are kept, so the registry makes one instance per registration.
        externalFixers.computeIfAbsent(errorCode, k -> new ArrayList<>()).add(fixerClassName);
    }

    /** The fixer class names registered for external error codes. */
    public Map<String, List<String>> getExternalFixerClassNames() {
        // The view is read-only but live, so it shows fixers added later.
        return Collections.unmodifiableMap(externalFixers);
    }

    private static List<String> prefixed(String prefix, List<String> names) {
        // A new list is built on each call, so callers may change it without affecting the reader.
        List<String> list = new ArrayList<>(names.size());
        for (String n : names) {
            list.add(prefix + n);
        }
        return list;
    }
}
