package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.util.hitfinder.HitStructure;

/**
 * A structure read by a table scan from the index table: its SMILES, the stored structure and
 * its flags. Where the row holds no structure, its SMILES stands for it.
 */
public class ScanStructure implements HitStructure {
    private final String smiles;
    private final InputData structure;
    private final String flags;

    public ScanStructure(String smiles, InputData structure, String flags) {
        this.smiles = smiles;
        this.structure = structure;
        this.flags = flags;
    }

    @Override
    public InputData getStructure() {
        // The stored structure wins; the SMILES is used only when there is none, wrapped anew on
        // each call. With both null the result is null.
        if (structure == null && smiles != null) {
            return new InputData(smiles);
        }
        return structure;
    }

    @Override
    public String getFlags() {
        return flags;
    }
}
