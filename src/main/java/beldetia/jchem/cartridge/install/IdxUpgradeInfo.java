package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;

/**
 * A JChem index found during an upgrade, and whether its index data has to be recalculated
 * (rather than only upgraded) for the new version.
 */
public class IdxUpgradeInfo {
    private final JccIndexDescriptor idxDescriptor;
    /**
     * IndexRebuilder sets this when the index's compatibility value is not 0.
     */
    private final boolean indexDataRecalcRequired;

    /**
     * Nothing is checked here, so a null descriptor is kept as given.
     */
    public IdxUpgradeInfo(JccIndexDescriptor idxDescriptor, boolean indexDataRecalcRequired) {
        this.idxDescriptor = idxDescriptor;
        this.indexDataRecalcRequired = indexDataRecalcRequired;
    }

    public JccIndexDescriptor getIdxDescriptor() {
        return idxDescriptor;
    }

    public boolean isIndexDataRecalcRequired() {
        return indexDataRecalcRequired;
    }
}
