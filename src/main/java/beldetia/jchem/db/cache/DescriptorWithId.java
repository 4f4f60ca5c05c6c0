package beldetia.jchem.db.cache;

/**
 * Screen descriptor with a unique JChemCache-relative ID to distinguish
 * repetitive occurrence of the same descriptor.
 */
public class DescriptorWithId {
    /**
     * Position of the descriptor within its cache, so identical descriptor bytes from different
     * entries stay distinguishable. The byte array is kept as given, not copied.
     */
    final int cacheIndex;
    final byte[] descriptorData;

    public DescriptorWithId(int cacheIndex, byte[] descriptorData) {
        this.cacheIndex = cacheIndex;
        this.descriptorData = descriptorData;
    }

    public int getCacheIndex() {
        return cacheIndex;
    }

    public byte[] getDescriptorData() {
        return descriptorData;
    }
}
