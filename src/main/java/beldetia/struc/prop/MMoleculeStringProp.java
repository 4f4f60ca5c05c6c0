package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * Property holding a molecule in textual (file format) form that has not been parsed yet,
 * optionally with a registration number.
 */
public class MMoleculeStringProp extends MProp {

    private static final long serialVersionUID = -3826307160364474219L;

    /**
     * The text is kept unparsed. Nothing here checks that it is a valid molecule.
     */
    private final String molString;
    private final String regNo;

    /**
     * @param molString the molecule source in any importable format
     * @param regNo registration number of the molecule, or null
     */
    public MMoleculeStringProp(String molString, String regNo) {
        this.molString = molString;
        this.regNo = regNo;
    }

    public String stringValue() {
        return molString;
    }

    /**
     * Returns the registration number, or null if there is none.
     */
    public String getRegNo() {
        return regNo;
    }

    @Override
    public String getPropType() {
        // Same type name as MMoleculeProp, so getPropType() does not tell the two apart.
        return "Molecule";
    }

    @Override
    public String getPropXSDType() {
        return "ENTITY";
    }

    @Override
    public Object getPropValue() {
        return molString;
    }

    @Override
    public MProp cloneProp() {
        // Strings are immutable, so sharing them gives an independent copy.
        return new MMoleculeStringProp(molString, regNo);
    }

    @Override
    public String toString() {
        // Only the molecule text. The registration number is not included.
        return molString;
    }
}
