package beldetia.sss.search.molstack;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Optional;

/**
 * One layer of a {@link MolStack}: a structure, its optional name, the map of its atoms to the
 * layer above (forward map) and the map of its atoms to the layer below (inverse map). A null
 * map is the identity.
 */
class MoleculeLayer extends LayerReference {

    private final MolStack owner;
    private final int id;
    private final ChemicalStructure molecule;
    private final LayerNameHolder name;
    private final int[] inverseMap;
    /**
     * Not final, unlike the inverse map: it points to the layer above, so it is set and cleared
     * after construction. Null means identity.
     */
    private int[] forwardMap;

    private static final class LayerNameHolder {
        final MolStack.LayerName name;

        LayerNameHolder(MolStack.LayerName name) {
            this.name = name;
        }
    }

    MoleculeLayer(MolStack owner, int id, ChemicalStructure molecule, MolStack.LayerName name, int[] inverseMap) {
        this.owner = owner;
        this.id = id;
        this.molecule = molecule;
        this.name = new LayerNameHolder(name);
        this.inverseMap = inverseMap;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean belongsTo(MolStack molStack) {
        // A layer belongs only to its own stack, compared by identity, and only while the stack's
        // top layer has an id at least this one's.
        return owner == molStack && molStack.peekLayer().getId() >= id;
    }

    public Optional<MolStack.LayerName> getLayerName() {
        return Optional.fromNullable(name.name);
    }

    public ChemicalStructure getMolecule() {
        return molecule;
    }

    /** The number of atoms of the layer: of its structure, or of its inverse map if it has none. */
    public int getMolSize() {
        // With neither a structure nor an inverse map, the size is 0.
        if (molecule != null) {
            return molecule.getTotalNodeCount();
        }
        return inverseMap == null ? 0 : inverseMap.length;
    }

    public int[] getForwardMap() {
        return forwardMap;
    }

    public void setForwardMap(int[] forwardMap) {
        this.forwardMap = forwardMap;
    }

    public void clearForwardMap() {
        forwardMap = null;
    }

    public int[] getInverseMap() {
        return inverseMap;
    }
}
