package beldetia.enumeration.bracket;

import beldetia.struc.SgroupType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Mixture S-groups: the bracket types that describe mixtures and their components.
 */
public final class MixtureUtil {

    /**
     * Unmodifiable, so callers cannot change the shared set returned by getRelevantTypes.
     */
    private static final Set<SgroupType> MIXTURE_TYPES = Collections.unmodifiableSet(EnumSet.of(
            SgroupType.MIXTURE, SgroupType.FORMULATION, SgroupType.COMPONENT));

    private MixtureUtil() {
    }

    /** The S-group types of mixtures. */
    public static Set<SgroupType> getRelevantTypes() {
        return MIXTURE_TYPES;
    }
}
