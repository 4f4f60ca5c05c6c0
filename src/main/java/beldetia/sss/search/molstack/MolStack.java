package beldetia.sss.search.molstack;

import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents a layered model of a set of molecules (ChemicalStructure) and their mapping between each other.
 */
public class MolStack {

    /**
     * Index i holds the layer with id i; layers are only appended at the end or removed from the
     * end, so ids stay equal to list positions.
     */
    private List<MoleculeLayer> moleculeLayers = Lists.newArrayList();
    /**
     * Only named layers appear here; unnamed layers added through the reference-returning methods
     * have an index but no entry.
     */
    private Map<LayerName, Integer> layerNameToIndex;
    /**
     * Keyed by getLayerPairKey, so a cached mapper is reused only while both of its layers still
     * exist.
     */
    private Map<Integer, MolStackMapper> mapperCache;
    /**
     * A TreeMap keyed by an enum orders entries by declaration order and rejects a null label.
     */
    private Map<HauledLabel, Object> junkMap = Maps.newTreeMap();

    public enum Direction {
        FORWARD, BACKWARD
    }

    public enum LayerName {
        /**
         * BasicMolSearch.
         */
        BASEMOLSEARCH_INPUT,
        /**
         * Markush Enumerated.
         */
        MARKUSH_ENUMERATED,
        /**
         * BasicMolSearchCore.
         */
        BASEMOLSEARCH_CORE_INPUT,
        /**
         * Transformed by MarkushTrasformator.
         */
        TRANSFORMED,
        /**
         * Layer that contains the tautomer representation of a query, that is getting searched in the given target.
         */
        TAUTOMER_REPRESENTATION,
        /**
         * AbstractMolHomolgySearch.
         * Original input of the searcher. (Not standardized.)
         */
        SEARCHER_ORIG_INPUT,
        /**
         * AbstractMolHomolgySearch.
         * Standardized input of the searcher.
         */
        SEARCHER_INPUT,
        /**
         * MarkushSupergraph.
         */
        MARKUSH_SUPERGRAPH,
        /**
         * AtomCentricExternalTopologyHandler. Molecule with
         * rearranged atom order for easier Markush matching.
         */
        ATOM_REARRANGED,
        /**
         * Layer used in BasicMolSearch.searchTarget to optimize fragment search in case there are no extra range atoms and forbidden features.
         */
        SEARCH_INTERNAL,
    }

    /**
     * The original MoleculeGraph as it is sent to the standardizer component by the user.
     * <p/>
     * This may or may not be the Molecule the user originally sent to the SearchEngine.
     */
    public MolStack(Molecule origMolGraph) {
        this(origMolGraph, LayerName.BASEMOLSEARCH_INPUT);
    }

    /**
     * The original MoleculeGraph as it is sent to the standardizer component by the user.
     * <p/>
     * This may or may not be the Molecule the user originally sent to the SearchEngine.
     */
    public MolStack(Molecule origMolGraph, LayerName layerName) {
        this(wrapMol(origMolGraph), layerName);
    }

    static ChemicalStructure wrapMol(Molecule origMolGraph) {
        return origMolGraph == null ? null : new MoleculeGraphWrapper(origMolGraph);
    }

    public MolStack(ChemicalStructure origMolGraph, LayerName layerName) {
        // get throws on an unknown name instead of returning null, so callers that may pass an
        // absent name must test containsKey or isLayerDefined first.
        layerNameToIndex = new TreeMap<LayerName, Integer>() {
            private static final long serialVersionUID = -4372846948691078026L;

            @Override
            public Integer get(Object key) {
                Integer value = super.get(key);
                if (null == value) {
                    throw new IllegalArgumentException("Unknown MolStack MoleculeLayer: " + key);
                }
                return value;
            }
        };

        // The first layer has no layer below it, so it gets no inverse mapping.
        moleculeLayers.add(new MoleculeLayer(this, 0, origMolGraph, layerName, null));
        layerNameToIndex.put(layerName, moleculeLayers.size() - 1);
        mapperCache = Maps.newTreeMap();
    }

    public void addLayer(LayerName markushTransformationResult, Molecule transformedMolGraph, int[] transformedToOrigMapping, int[] origToTransformedMapping) {
        addChemicalStructureLayer(markushTransformationResult, wrapMol(transformedMolGraph), transformedToOrigMapping, origToTransformedMapping);
    }

    /**
     * Adds another named layer to the stack.
     *
     * @param givenLayerName               name of the new layer
     * @param givenMolGraph                structure of the new layer
     * @param givenLayerToLastLayerMap     forward mapping of the current last layer, may be null
     * @param givenInverseLayerToLastLayer inverse mapping of the new layer, may be null
     */
    public void addChemicalStructureLayer(LayerName givenLayerName, ChemicalStructure givenMolGraph, int[] givenLayerToLastLayerMap, int[] givenInverseLayerToLastLayer) {
        // An array that is null or holds only -1 entries counts as invalid; only when both are
        // invalid are both dropped, otherwise each is kept as given.
        if (!isValidMapping(givenLayerToLastLayerMap) && !isValidMapping(givenInverseLayerToLastLayer)) {
            // if one is thought to be invalid, then the other probably also is invalid
            givenInverseLayerToLastLayer = null;
            givenLayerToLastLayerMap = null;
        }
        assert moleculeLayers.size() > 0;
        // Names are unique, and their enum order must not fall below the top layer's name; an
        // unnamed top layer skips the order check.
        if (layerNameToIndex.containsKey(givenLayerName)) {
            throw new IllegalArgumentException("layer: " + givenLayerName + " is already defined");
        }
        Optional<LayerName> lastLayerName = moleculeLayers.get(moleculeLayers.size() - 1).getLayerName();
        if (lastLayerName.isPresent() && givenLayerName.ordinal() < lastLayerName.get().ordinal()) {
            throw new IllegalArgumentException("A higher layer than " + givenLayerName + " is already defined: " + lastLayerName.get());
        }

        MoleculeLayer lastMoleculeLayer = moleculeLayers.get(moleculeLayers.size() - 1);
        // The forward map belongs to the layer below, so it is set before the new layer is
        // appended.
        lastMoleculeLayer.setForwardMap(givenLayerToLastLayerMap);

        int newLayerId = moleculeLayers.size();
        moleculeLayers.add(new MoleculeLayer(this, newLayerId, givenMolGraph, givenLayerName, givenInverseLayerToLastLayer));
        layerNameToIndex.put(givenLayerName, newLayerId);
    }

    /**
     * Adds a new layer to the stack, and returns a reference to the new layer.
     *
     * @param chemicalStructure        Structure of the new layer.
     * @param newToCurrentLastLayerMap Mapping between the new and current last layers.
     * @param currentLastLayerToNewMap Mapping between the current last and new layers.
     * @return Reference to the new layer.
     */
    public LayerReference addChemicalStructureLayer(ChemicalStructure chemicalStructure, int[] newToCurrentLastLayerMap, int[] currentLastLayerToNewMap) {
        // Same rule as the named variant, but there is no name or order check and the new layer is
        // left out of layerNameToIndex.
        if (!isValidMapping(newToCurrentLastLayerMap) && !isValidMapping(currentLastLayerToNewMap)) {
            // if one is thought to be invalid, then the other probably also is invalid
            currentLastLayerToNewMap = null;
            newToCurrentLastLayerMap = null;
        }
        assert moleculeLayers.size() > 0;

        MoleculeLayer lastMoleculeLayer = moleculeLayers.get(moleculeLayers.size() - 1);
        lastMoleculeLayer.setForwardMap(newToCurrentLastLayerMap);

        int newLayerId = moleculeLayers.size();
        MoleculeLayer newMoleculeLayer = new MoleculeLayer(this, newLayerId, chemicalStructure, null, currentLastLayerToNewMap);
        moleculeLayers.add(newMoleculeLayer);

        return newMoleculeLayer;
    }

    /**
     * Adds another layer to the stack.
     *
     * @param givenMolGraph            structure of the new layer
     * @param newToCurrentLastLayerMap Mapping between the new and current last layers.
     * @param currentLastLayerToNewMap Mapping between the current last and new layers.
     * @return Reference to the new layer.
     */
    public LayerReference addLayer(Molecule givenMolGraph, int[] newToCurrentLastLayerMap, int[] currentLastLayerToNewMap) {
        return addChemicalStructureLayer(wrapMol(givenMolGraph), newToCurrentLastLayerMap, currentLastLayerToNewMap);
    }

    public void addLayer(LayerName layerName, Molecule molecule) {
        addLayer(layerName, molecule, null, null);
    }

    /**
     * An empty array is valid, since it means an empty structure rather than a lost mapping; a
     * null array or one made only of -1 entries is not valid.
     */
    private boolean isValidMapping(int[] map) {
        if (map == null) {
            return false;
        }
        if (map.length == 0) {
            return true;
        }
        for (int i = 0; i < map.length; i++) {
            if (map[i] != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A no-op if the name exists; otherwise it adds a named layer that reuses the top structure
     * with no mappings.
     */
    public void amendLayer(LayerName layerName) {
        assert moleculeLayers.size() > 0;
        if (layerNameToIndex.containsKey(layerName)) {
            return;
        }
        MoleculeLayer lastLayer = moleculeLayers.get(moleculeLayers.size() - 1);
        addChemicalStructureLayer(layerName, lastLayer.getMolecule(), null, null);
    }

    public MolStackMapper getIdentityMapper() {
        return new IdentityMapper();
    }

    public MolStackMapper getMapper(LayerName sourceLayer, LayerName targetLayer) {
        return getMapper(layerNameToIndex.get(sourceLayer), layerNameToIndex.get(targetLayer));
    }

    public MolStackMapper getMapper(LayerReference sourceLayer, LayerReference targetLayer) {
        return getMapper(Integer.valueOf(sourceLayer.getId()), Integer.valueOf(targetLayer.getId()));
    }

    /**
     * Generates a unique integer key from the two layer indices to store mapper objects in a speedy way.
     *
     * @param sourceLayerIndex Index of the source layer
     * @param targetLayerIndex Index of the target layer
     * @return Unique key for the two layer indices.
     */
    Integer getLayerPairKey(Integer sourceLayerIndex, Integer targetLayerIndex) {
        // The source index goes in the high 16 bits; for example, source 2 and target 5 give
        // 0x20005. Indices must stay below 65536 for keys to be unique.
        return (sourceLayerIndex << 16) | targetLayerIndex;
    }

    /**
     * Checks if the cache contains mapper key for layer deeper than designated index.
     * @param cacheKey The cache key.
     * @param layerIndex Index of layer.
     * @return if layer is deeper than the designated index.
     */
    private boolean isCacheElementDeeperThan(Integer cacheKey, int layerIndex) {
        // Reverses getLayerPairKey; an entry is dropped if either of its layers lies above
        // layerIndex.
        return (cacheKey >> 16) > layerIndex || (cacheKey & 0xffff) > layerIndex;
    }

    private MolStackMapper getMapper(Integer sourceLayerIndex, Integer targetLayerIndex) {
        Integer mapperKey = getLayerPairKey(sourceLayerIndex, targetLayerIndex);

        MolStackMapper molStackMapper = mapperCache.get(mapperKey);
        if (molStackMapper == null) {
            // Both directions cover the same span of layers, from the lower index to the higher
            // one inclusive, walked in the direction given.
            if (sourceLayerIndex < targetLayerIndex) {
                // subList is a view of the live list, so a cached mapper must not outlive its
                // layers; deleteLayersAbove evicts such entries.
                molStackMapper = new PreCalculatingMapper(moleculeLayers.subList(sourceLayerIndex, targetLayerIndex + 1), Direction.FORWARD);
            } else {
                molStackMapper = new PreCalculatingMapper(moleculeLayers.subList(targetLayerIndex, sourceLayerIndex + 1), Direction.BACKWARD);
            }
            mapperCache.put(mapperKey, molStackMapper);
        }
        return molStackMapper;
    }

    public boolean isLayerDefined(LayerName layerName) {
        return layerNameToIndex.keySet().contains(layerName);
    }

    public void deleteLayersAbove(LayerName layerName) {
        if (!isLayerDefined(layerName)) {
            return;
        }
        Integer startIdx = layerNameToIndex.get(layerName);
        deleteLayersAbove(startIdx.intValue());
    }

    public void deleteLayers(LayerName layerName) {
        if (!isLayerDefined(layerName)) {
            return;
        }
        Integer startIdx = layerNameToIndex.get(layerName);
        // Deletes the named layer itself and everything above it; for the bottom layer, startIdx -
        // 1 is -1 and the stack is emptied.
        deleteLayersAbove(startIdx - 1);
    }

    /**
     * Deletes the referenced layer and all layers above it. Does nothing if the layer is not defined in this molstack.
     *
     * @param layerReference Reference to the layer from which the layers are to be deleted.
     */
    public void deleteLayers(LayerReference layerReference) {
        if (null == layerReference || !layerReference.belongsTo(this)) {
            return;
        }
        deleteLayersAbove(layerReference.getId() - 1);
    }

    private void deleteLayersAbove(int layerIndex) {
        Preconditions.checkArgument(layerIndex >= -1);
        // -1 removes every layer, including the first one.
        while (moleculeLayers.size() > layerIndex + 1) {
            deleteLastLayer();
        }
        // Eviction runs after the layers are removed, so no cached mapper still refers to a
        // deleted layer.
        Iterator<Integer> it = mapperCache.keySet().iterator();
        while (it.hasNext()) {
            Integer mapperKey = it.next();
            if (isCacheElementDeeperThan(mapperKey, layerIndex)) {
                it.remove();
            }
        }
    }

    private void deleteLastLayer() {
        Preconditions.checkState(moleculeLayers.size() > 0);
        int lastIndex = moleculeLayers.size() - 1;
        MoleculeLayer lastMoleculeLayer = moleculeLayers.get(lastIndex);
        if (lastMoleculeLayer.getLayerName().isPresent()) {
            LayerName layerName = lastMoleculeLayer.getLayerName().get();
            layerNameToIndex.remove(layerName);
        }
        moleculeLayers.remove(lastIndex);

        // Without this, the new top layer would keep a forward map to a structure that no longer
        // exists.
        if (lastIndex > 0) {
            // Clearing the mapping of the layer below. It doesn't have a mapping for the deleted molecule anymore.
            moleculeLayers.get(lastIndex - 1).clearForwardMap();
        }
    }

    public ChemicalStructure getMol(LayerName layerName) {
        // SEARCH_INTERNAL is refused here even when it is defined.
        if (layerName == LayerName.SEARCH_INTERNAL) {
            throw new IllegalArgumentException("Input molecule is not specified for the search internal layer.");
        }
        return moleculeLayers.get(layerNameToIndex.get(layerName)).getMolecule();
    }

    public ChemicalStructure peekMol() {
        return moleculeLayers.get(moleculeLayers.size() - 1).getMolecule();
    }

    public LayerReference peekLayer() {
        return moleculeLayers.get(moleculeLayers.size() - 1);
    }

    public int getMolSize(LayerName layerName) {
        return moleculeLayers.get(layerNameToIndex.get(layerName)).getMolSize();
    }


    public enum HauledLabel {
        EXCLUDE_LIST,
    }

    /**
     * Each label holds one value; adding again replaces the earlier value.
     */
    public void addJunk(HauledLabel label, Object junk) {
        junkMap.put(label, junk);
    }

    public Object getJunk(HauledLabel label) {
        return junkMap.get(label);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (MoleculeLayer moleculeLayer : moleculeLayers) {
            sb.append(moleculeLayer.getLayerName().isPresent() ? moleculeLayer.getLayerName().get() : "unnamed").append(": ").append(Arrays.toString(moleculeLayer.getForwardMap())).append("\n");
        }
        return sb.toString();
    }

}
