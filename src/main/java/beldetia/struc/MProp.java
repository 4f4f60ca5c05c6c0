package beldetia.struc;

import java.io.Serializable;

/**
 * Abstract base of typed property values stored in an {@link MPropertyContainer}.
 * Subclasses tell their type name (as used in the MRV format) and XML Schema type, give the
 * value as a Java object and make deep copies of themselves. {@link #toString()} returns the
 * value in the textual form that the (String) constructor of the subclass parses back.
 */
public abstract class MProp implements Serializable {

    private static final long serialVersionUID = 4389157395761039451L;

    /**
     * Returns the type name, for example "string", "integer" or "Molecule".
     */
    public abstract String getPropType();

    /**
     * Returns the XML Schema type of the value without the "xsd:" prefix, or "ENTITY" for
     * values that have no simple schema type.
     */
    public abstract String getPropXSDType();

    /**
     * Returns the value as a Java object, for example an Integer for an integer property.
     */
    public abstract Object getPropValue();

    /**
     * Returns a deep copy of this property.
     */
    public abstract MProp cloneProp();

    /**
     * Converts the value to a string.
     * @param fmt format of the conversion for values that have several textual forms
     *            (molecules), or null for the default
     * @param flags conversion options, unused by the simple types
     * @throws IllegalArgumentException if the value cannot be converted to the format
     */
    public String convertToString(String fmt, int flags) throws IllegalArgumentException {
        // Default for types with one textual form: fmt and flags are ignored and toString() is
        // returned, which the subclass's String constructor parses back. Types with several forms
        // override this.
        return toString();
    }
}
