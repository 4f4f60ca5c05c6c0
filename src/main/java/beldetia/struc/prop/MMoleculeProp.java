package beldetia.struc.prop;

import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/**
 * Property holding a molecule.
 */
public class MMoleculeProp extends MProp {

    private static final long serialVersionUID = 5936437012838457211L;

    private final Molecule molecule;

    public MMoleculeProp(Molecule molecule) {
        this.molecule = molecule;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    @Override
    public String getPropType() {
        return "Molecule";
    }

    @Override
    public String getPropXSDType() {
        return "ENTITY";
    }

    @Override
    public Object getPropValue() {
        return molecule;
    }

    @Override
    public MProp cloneProp() {
        // The molecule is copied through cloneMolecule rather than shared.
        return new MMoleculeProp(molecule.cloneMolecule());
    }

    /**
     * Exports the molecule.
     * @param fmt the output format; if null, the input format of the molecule or MRV
     */
    @Override
    public String convertToString(String fmt, int flags) throws IllegalArgumentException {
        if (fmt == null) {
            // A molecule is written in the format it was read from. "mrv" is used only when no
            // input format is recorded.
            fmt = molecule.getInputFormat() != null ? molecule.getInputFormat() : "mrv";
        }
        return molecule.toFormat(fmt);
    }

    /**
     * Returns the molecule in MRV format.
     */
    @Override
    public String toString() {
        // flags are ignored by convertToString in this class, so 0 is only a placeholder.
        return convertToString("mrv", 0);
    }
}
