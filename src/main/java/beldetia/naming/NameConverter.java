package beldetia.naming;

import beldetia.struc.Molecule;

/**
 * One way of turning a chemical name into a structure (a dictionary, CAS numbers, peptides,
 * the systematic name parser ...). The name converters are asked in turn, see
 * {@link Bridge#getNameConverters()}.
 */
public interface NameConverter {

    /**
     * Converts a name.
     * @return the structure, or null if this converter does not know the name
     * @throws NameFormatException if the converter knows the name but cannot or must not convert it
     */
    Molecule convert(String name) throws NameFormatException;

    /**
     * Sets whether {@link #convert(String)} reports a name that could be the beginning of a longer
     * name it knows by throwing a {@link NamePrefixException}.
     * @return true if the converter accepted the setting
     */
    boolean setPrefixMode(boolean prefixMode);
}
