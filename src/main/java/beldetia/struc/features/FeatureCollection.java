package beldetia.struc.features;

import beldetia.struc.SgroupType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * The features of a structure, or those a file format can express: for each {@link FeatureType}
 * the set of its feature constants. A type without an entry has no features.
 */
public class FeatureCollection extends EnumMap<FeatureType, EnumSet<?>> {

    private static final long serialVersionUID = 1L;

    /**
     * Types without an entry have no features.
     */
    public FeatureCollection() {
        super(FeatureType.class);
    }

    /** A deep copy: changing the sets of the copy leaves the original unchanged. */
    public FeatureCollection(FeatureCollection c) {
        this();
        for (Map.Entry<FeatureType, EnumSet<?>> e : c.entrySet()) {
            // Each set is cloned, so the copy and the original never share a set.
            put(e.getKey(), e.getValue().clone());
        }
    }

    /** True if no type holds any feature (types with empty sets do not count). */
    @Override
    public boolean isEmpty() {
        // Getters store empty sets, so an entry can exist without any feature; a plain Map
        // emptiness check would miss that.
        for (EnumSet<?> s : values()) {
            if (!s.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Adds the features of the other collection to this one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void merge(FeatureCollection other) {
        for (Map.Entry<FeatureType, EnumSet<?>> e : other.entrySet()) {
            // The raw type lets addAll take the wildcard set of the other collection.
            EnumSet mine = get(e.getKey());
            if (mine == null) {
                // Cloned so that later changes to this collection do not reach the other
                // collection's set.
                put(e.getKey(), e.getValue().clone());
            } else {
                mine.addAll(e.getValue());
            }
        }
    }

    /** The set stored for the type; an empty one is stored first if there is none. */
    @SuppressWarnings("unchecked")
    private <E extends Enum<E>> EnumSet<E> getOrCreate(FeatureType type, Class<E> cls) {
        // The unchecked cast holds only if each type is stored with its own enum class, as the
        // typed setters below keep it.
        EnumSet<E> s = (EnumSet<E>) get(type);
        if (s == null) {
            s = EnumSet.noneOf(cls);
            put(type, s);
        }
        return s;
    }

    /**
     * Calling a getter stores an empty set if none exists, so reading adds an entry. The returned
     * set is live: adding to it changes the collection.
     */
    public EnumSet<MoleculeFeature> getMoleculeFeatures() {
        return getOrCreate(FeatureType.MOLECULE, MoleculeFeature.class);
    }

    public void setMoleculeFeatures(EnumSet<MoleculeFeature> s) {
        // Stores the given set itself, so later changes to it show in this collection.
        put(FeatureType.MOLECULE, s);
    }

    public EnumSet<MoleculeType> getMoleculeTypes() {
        return getOrCreate(FeatureType.MOLECULE_TYPE, MoleculeType.class);
    }

    public void setMoleculeTypes(EnumSet<MoleculeType> s) {
        put(FeatureType.MOLECULE_TYPE, s);
    }

    public EnumSet<AtomFeature> getAtomFeatures() {
        return getOrCreate(FeatureType.ATOM, AtomFeature.class);
    }

    public void setAtomFeatures(EnumSet<AtomFeature> s) {
        put(FeatureType.ATOM, s);
    }

    public EnumSet<BondFeature> getBondFeatures() {
        return getOrCreate(FeatureType.BOND, BondFeature.class);
    }

    public void setBondFeatures(EnumSet<BondFeature> s) {
        put(FeatureType.BOND, s);
    }

    public EnumSet<ReactionFeature> getReactionFeatures() {
        return getOrCreate(FeatureType.REACTION, ReactionFeature.class);
    }

    public void setReactionFeatures(EnumSet<ReactionFeature> s) {
        put(FeatureType.REACTION, s);
    }

    public EnumSet<RgMoleculeFeature> getRgMoleculeFeatures() {
        return getOrCreate(FeatureType.MARKUSH, RgMoleculeFeature.class);
    }

    public void setRgMoleculeFeatures(EnumSet<RgMoleculeFeature> s) {
        put(FeatureType.MARKUSH, s);
    }

    public EnumSet<SgroupType> getSgroupTypes() {
        return getOrCreate(FeatureType.SGROUP_TYPE, SgroupType.class);
    }

    public void setSgroupTypes(EnumSet<SgroupType> s) {
        put(FeatureType.SGROUP_TYPE, s);
    }

    public EnumSet<SgroupFeature> getSgroupFeatures() {
        return getOrCreate(FeatureType.SGROUP, SgroupFeature.class);
    }

    public void setSgroupFeatures(EnumSet<SgroupFeature> s) {
        put(FeatureType.SGROUP, s);
    }

    public EnumSet<SuperatomSgroupFeature> getSuperatomSgroupFeatures() {
        return getOrCreate(FeatureType.SUPERATOM_SGROUP, SuperatomSgroupFeature.class);
    }

    public void setSuperatomSgroupFeatures(EnumSet<SuperatomSgroupFeature> s) {
        put(FeatureType.SUPERATOM_SGROUP, s);
    }

    public EnumSet<AminoAcidSgroupFeature> getAminoAcidSgroupFeatures() {
        return getOrCreate(FeatureType.AMINOACID_SGROUP, AminoAcidSgroupFeature.class);
    }

    public void setAminoAcidSgroupFeatures(EnumSet<AminoAcidSgroupFeature> s) {
        put(FeatureType.AMINOACID_SGROUP, s);
    }

    public EnumSet<DataSgroupFeature> getDataSgroupFeatures() {
        return getOrCreate(FeatureType.DATA_SGROUP, DataSgroupFeature.class);
    }

    public void setDataSgroupFeatures(EnumSet<DataSgroupFeature> s) {
        put(FeatureType.DATA_SGROUP, s);
    }

    public EnumSet<MulticenterSgroupFeature> getMulticenterFeatures() {
        return getOrCreate(FeatureType.MULTICENTER_SGROUP, MulticenterSgroupFeature.class);
    }

    public void setMulticenterFeatures(EnumSet<MulticenterSgroupFeature> s) {
        put(FeatureType.MULTICENTER_SGROUP, s);
    }
}
