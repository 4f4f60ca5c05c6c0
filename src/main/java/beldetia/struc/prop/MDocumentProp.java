package beldetia.struc.prop;

import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Property holding a whole document.
 * @see MDocument#getMProp()
 */
public class MDocumentProp extends MProp {

    private static final long serialVersionUID = -4532883640245870918L;

    private final MDocument document;

    public MDocumentProp(MDocument document) {
        this.document = document;
    }

    public MDocument getDocument() {
        return document;
    }

    @Override
    public String getPropType() {
        return "MDocument";
    }

    @Override
    public String getPropXSDType() {
        return "ENTITY";
    }

    @Override
    public Object getPropValue() {
        return document;
    }

    @Override
    public MProp cloneProp() {
        // cloneProp goes through cloneDocument instead of reusing this document.
        return new MDocumentProp(document.cloneDocument());
    }

    /**
     * Exports the document through its main molecule (MRV unless fmt is given).
     * @throws IllegalArgumentException if the main graph is not a molecule
     */
    @Override
    public String convertToString(String fmt, int flags) throws IllegalArgumentException {
        MoleculeGraph g = document.getMainMoleculeGraph();
        // A null main graph also fails this test and throws.
        if (!(g instanceof Molecule)) {
            throw new IllegalArgumentException("The main graph of the document is not a molecule");
        }
        // A null format falls back to MRV.
        return ((Molecule) g).toFormat(fmt != null ? fmt : "mrv");
    }

    @Override
    public String toString() {
        // Throws IllegalArgumentException when the main graph is not a molecule.
        return convertToString("mrv", 0);
    }
}
