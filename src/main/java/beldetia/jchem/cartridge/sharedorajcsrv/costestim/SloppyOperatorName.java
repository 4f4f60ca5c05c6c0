package beldetia.jchem.cartridge.sharedorajcsrv.costestim;

/**
 * This is used for the cache related functions in this package.
 * An operator name is matched to the first supported sloppy name it contains.
 */
public class SloppyOperatorName {
    /**
     * The order matters because the first contained entry wins. For "TANIMOTO_CONTAINS", CONTAINS
     * is checked before TANIMOTO, so CONTAINS is returned.
     */
    public static final String[] supportedSloppies = {
        "CONTAINS",
        "COMPARE",
        "EQUALS",
        "MATCHCOUNT",
        "EVALUATE",
        "TANIMOTO"
    };

    private String sloppyName;

    public SloppyOperatorName(String operatorName) {
        sloppyName = getMatchingSloppy(operatorName);
    }

    @Override
    public int hashCode() {
        // Hashes only the sloppy name. Two instances equal through substring matching on different
        // names could still hash differently.
        return sloppyName.hashCode();
    }

    /**
     * @param obj String or SloppyOperatorName
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof String) {
            String otherName = (String)obj;
            // A String matches if its uppercased text contains this sloppy name. Equality is
            // therefore not symmetric with String.equals.
            return otherName.toUpperCase().indexOf(sloppyName) > -1;
        } else {
            if (obj instanceof SloppyOperatorName) {
                String otherName = ((SloppyOperatorName)obj).sloppyName;
                // A substring test in either direction. Because the sloppy names all come from the
                // fixed list, this only succeeds for identical names.
                return (otherName.indexOf(sloppyName) > -1 || sloppyName.indexOf(otherName) > -1);
            } else {
                return false;
            }
        }
    }

    public String getSloppyName() {
        return sloppyName;
    }

    /**
     * Finds the first supported sloppy name contained by the uppercased opName.
     *
     * @param opName
     * @return the sloppy name of the operator
     * @throws IllegalArgumentException if no supported sloppy name is contained
     */
    public static String getMatchingSloppy(String opName) {
        for (int i=0; i<supportedSloppies.length; i++) {
            String sloppyName = SloppyOperatorName.supportedSloppies[i];
            // The match ignores case and looks for the name anywhere in the string; a null opName
            // throws NullPointerException.
            if (opName.toUpperCase().indexOf(sloppyName) > -1) {
                return sloppyName;
            }
        }
        throw new IllegalArgumentException("Unsupported operator/function name: " + opName);
    }

}
