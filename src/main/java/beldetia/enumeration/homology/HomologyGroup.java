/*
 * Names homology groups, each with a list of alias names and three attributes: category, topology
 * and substance. Lookup normalizes the input by lowercasing it in the English locale and removing
 * all whitespace, then scans the constants in declaration order for one whose alias list contains
 * it. The boolean predicates expose the attributes; MIXED substance and ANY topology match none of
 * their predicates.
 */
package beldetia.enumeration.homology;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Aliases are written already normalized, lowercase with no spaces, because lookups compare
 * normalized text by exact list membership; an alias with capitals or spaces would never match.
 */
public enum HomologyGroup {
    ALKYL (Arrays.asList("alkyl", "chk"), Category.HANDLED, Topology.ACYCLIC, Substance.CARBON_ONLY),
    ALKENYL (Arrays.asList("alkenyl", "che"), Category.HANDLED, Topology.ACYCLIC, Substance.CARBON_ONLY),
    ALKYNYL (Arrays.asList("alkynyl", "chy"), Category.HANDLED, Topology.ACYCLIC, Substance.CARBON_ONLY),
    CARBON_TREE (Arrays.asList("carbontree", "acycliccarbon"), Category.HANDLED, Topology.ACYCLIC, Substance.CARBON_ONLY),
    HETERO_SUBSTITUTED_ALKYL (Arrays.asList("heterosubstitutedalkyl", "hsa"), Category.HANDLED, Topology.ACYCLIC, Substance.MIXED),
    CARBO_ARYL (Arrays.asList("carboaryl", "aryl", "ary"), Category.HANDLED, Topology.FULL_CYCLIC, Substance.CARBON_ONLY),
    CARBO_ALICYCLYL (Arrays.asList("carboalicyclyl", "cycloalkyl", "cyc"), Category.HANDLED, Topology.FULL_CYCLIC, Substance.CARBON_ONLY),
    HETERO_ARYL (Arrays.asList("heteromonoaryl", "heteroaryl", "hea"), Category.HANDLED, Topology.FULL_CYCLIC, Substance.MIXED),
    HETERO_MONO_ALICYCLYL (Arrays.asList("heteromonoalicyclyl", "aliphaticheterocyclyl", "het"), Category.HANDLED, Topology.FULL_CYCLIC, Substance.MIXED),
    FUSED_HETERO_CYCLYL (Arrays.asList("fusedheterocyclyl", "fusedhetero", "hef"), Category.HANDLED, Topology.FULL_CYCLIC, Substance.MIXED),
    CYCLYL (Arrays.asList("cyclyl", "anyring", "anycyclyl"), Category.HANDLED, Topology.FULL_CYCLIC, Substance.MIXED),
    RING_SEGMENT (Arrays.asList("ringsegment"), Category.HANDLED, Topology.RING_SEGMENT, Substance.MIXED),
    ANY_ATOM (Arrays.asList("anyatom"), Category.HANDLED, Topology.ATOMIC, Substance.MIXED),
    METAL (Arrays.asList("metal", "mx"), Category.HANDLED, Topology.ATOMIC, Substance.METAL_ONLY),
    ALKALI_METAL (Arrays.asList("alkalimetal", "amx"), Category.HANDLED, Topology.ATOMIC, Substance.METAL_ONLY),
    OTHER_METAL (Arrays.asList("othermetal", "a35"), Category.HANDLED, Topology.ATOMIC, Substance.METAL_ONLY),
    TRANSITION_METAL (Arrays.asList("transitionmetal", "trm"), Category.HANDLED, Topology.ATOMIC, Substance.METAL_ONLY),
    LANTHANIDE (Arrays.asList("lanthanide", "lan"), Category.HANDLED, Topology.ATOMIC, Substance.METAL_ONLY),
    ACTINIDE (Arrays.asList("actinide", "act"), Category.HANDLED, Topology.ATOMIC, Substance.METAL_ONLY),
    UNKNOWN (Arrays.asList("unknown", "unk", "unknowngroup"), Category.HANDLED, Topology.ANY, Substance.MIXED),
    ANY_GROUP (Arrays.asList("any", "xx", "anygroup"), Category.CONVERTIBLE, Topology.ANY, Substance.MIXED),
    HALOGEN (Arrays.asList("halogen", "hal"), Category.CONVERTIBLE, Topology.ATOMIC, Substance.MIXED),
    HALO_ALKYL (Arrays.asList("haloalkyl"), Category.CONVERTIBLE, Topology.ACYCLIC, Substance.MIXED),
    HYDROXY_ALKYL (Arrays.asList("hydroxyalkyl"), Category.CONVERTIBLE, Topology.ACYCLIC, Substance.MIXED),
    HETERO_CYCLYL (Arrays.asList("heterocyclyl", "heterocycle"), Category.CONVERTIBLE, Topology.FULL_CYCLIC, Substance.MIXED),
    PROTECTING (Arrays.asList("protecting", "prt"), Category.CONVERTIBLE, Topology.ANY, Substance.MIXED);
    
    /**
     * Each constant has exactly one category, so isHandled and isConvertible are always opposites.
     */
    private static enum Category {
        HANDLED, CONVERTIBLE
    }
    
    /**
     * isCyclic covers both FULL_CYCLIC and RING_SEGMENT, while ANY is matched by none of the
     * topology predicates.
     */
    private static enum Topology {
        ATOMIC, ACYCLIC, FULL_CYCLIC, RING_SEGMENT, ANY
    }
    
    /**
     * MIXED satisfies neither isCarbonic nor isMetallic.
     */
    private static enum Substance {
        CARBON_ONLY, METAL_ONLY, MIXED
    }
    
    private final List<String> aliasNames;
    private final Category category;
    private final Topology topology;
    private final Substance substance;
    
    private HomologyGroup(List<String> alias, Category category, Topology topology, Substance substance) {
        // Wrapping as unmodifiable lets getAliasNames return the list without callers being able
        // to change what lookups match.
        this.aliasNames = Collections.unmodifiableList(alias); 
        this.category = category;
        this.topology = topology;
        this.substance = substance;
    }
    
    /**
     * Returns null for null input or an unknown alias; for example, " Hetero Aryl " normalizes to
     * "heteroaryl" and returns HETERO_ARYL.
     */
    public static HomologyGroup get(final String alias) {
        final String name = getUniformAlias(alias);
        if (name == null) {
            return null;
        }
        
        // If an alias were listed under two constants, the one declared first would win.
        for (final HomologyGroup val : values()) {
            if (val.aliasNames.contains(name)) {
                return val;
            }
        }
        
        return null;
    }
    
    /**
     * deleteWhitespace removes interior whitespace too, and the fixed English locale keeps the
     * lowercasing independent of the JVM default locale.
     */
    static String getUniformAlias(final String alias) {
        if (alias == null) {
            return null;
        }
        
        return StringUtils.deleteWhitespace(alias.toLowerCase(Locale.ENGLISH));
    }
    
    /**
     * Returns false for null input; otherwise it applies the same normalization as get.
     */
    public boolean is(final String alias) {
        final String str = getUniformAlias(alias);
        return str != null && aliasNames.contains(str);
    }
    
    public List<String> getAliasNames() {
        return aliasNames;
    }

    public boolean isHandled() {
        return category == Category.HANDLED;
    }
    
    public boolean isConvertible() {
        return category == Category.CONVERTIBLE;
    }
    
    public boolean isAtomic() {
        return topology == Topology.ATOMIC;
    }
        
    public boolean isAcyclic() {
        return topology == Topology.ACYCLIC;
    }
    
    public boolean isFullCyclic() {
        return topology == Topology.FULL_CYCLIC;
    }
    
    /**
     * RING_SEGMENT counts as cyclic here but not as full cyclic.
     */
    public boolean isCyclic() {
        return topology == Topology.FULL_CYCLIC || topology == Topology.RING_SEGMENT;
    }

    public boolean isCarbonic() {
        return substance == Substance.CARBON_ONLY;
    }

    public boolean isMetallic() {
        return substance == Substance.METAL_ONLY;
    }    
}
