package beldetia.sss.search.molstack;

/**
 * Refers to one layer of a {@link MolStack}.
 */
public abstract class LayerReference {

    /** The position of the layer in its stack. */
    public abstract int getId();

    /** Returns true if the layer is (still) in the given stack. */
    public abstract boolean belongsTo(MolStack molStack);
}
