package beldetia.sss.search.matcher;

import com.beldetia.search.model.ChemicalStructure;

/**
 * A search structure together with its form before tautomer processing.
 */
public class StructureCarrier {

    private final ChemicalStructure structure;
    private final ChemicalStructure nonTautomerizedStructure;

    /**
     * Both forms are kept because the regionalized bond matcher factory reads each of them.
     */
    public StructureCarrier(ChemicalStructure structure, ChemicalStructure nonTautomerizedStructure) {
        this.structure = structure;
        this.nonTautomerizedStructure = nonTautomerizedStructure;
    }

    /** The structure searched (its generic tautomer when tautomers are searched). */
    public ChemicalStructure getStructure() {
        return structure;
    }

    /** The structure as given, before tautomer processing. */
    public ChemicalStructure getNonTautomerizedStructure() {
        return nonTautomerizedStructure;
    }
}
