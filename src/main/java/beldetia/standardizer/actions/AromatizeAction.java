package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Perform an aromatization operation on the molecule.
 * The available aromatization modes correspond to the three modes of the core aromatization algorithm.
 * Aromaticity is a property of certain kinds of rings.
 * By aromatizing a molecule, traditional aromatic rings present in the molecule will be detected and converted into aromatic representation.
 */
@StandardizerActionInfo(name = "Aromatize",
        description = "Aromatizes the molecule",
        actionStringToken = "aromatize",
        iconPath = "/beldetia/standardizer/actions/icons/aromatize24.png",
        editorClassName = "beldetia.standardizer.actions.editors.AromatizeActionEditor",
        xmlToken = "Aromatize", helpText = "Converts to aromatic form",
        license = "no license"
)
public final class AromatizeAction extends AbstractStandardizerAction {

    public static final String TYPE_KEY = "type";

    /**
     * Action type.
     */
    public enum Type {
        /**
         * Basic aromatization algorithm.
         */
        BASIC(1),
        /**
         * General aromatization algorithm.
         */
        GENERAL(2),
        /**
         * Loose aromatization algorithm.
         */
        LOOSE(3);

        private final int code;

        Type(int mode) {
            this.code = mode;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            switch (this) {
                case BASIC:
                    return "basic";
                case GENERAL:
                    return "general";
                case LOOSE:
                    return "loose";
                default:
                    return null;
            }
        }

        /**
         * Parses the given string to return the corresponding Type value.
         * Returns the parsed enum value if successful, null otherwise
         */
        public static Type parse(String type) {
            // "1" and "beldetia" are accepted aliases of BASIC and "daylight" of GENERAL; matching
            // ignores case, and anything else yields null.
            if ("basic".equalsIgnoreCase(type) || "beldetia".equalsIgnoreCase(type) || "1".equalsIgnoreCase(type)) {
                return BASIC;
            } else if ("loose".equalsIgnoreCase(type)) {
                return LOOSE;
            } else if ("general".equalsIgnoreCase(type) || "daylight".equalsIgnoreCase(type)) {
                return GENERAL;
            }
            return null;
        }
    }

    /**
     * Type of aromatization.
     */
    @Persistent(alias = "Type")
    private Type type = Type.GENERAL;

    /**
     * The "type" key is applied first, then the flags "l" and "b". If both flags are given, BASIC
     * wins. A null map keeps the GENERAL default.
     */
    public AromatizeAction(Map<String, String> params) {
        super(params);
        if (params != null) {
            if (params.containsKey(TYPE_KEY)) {
                // Assigned directly instead of through setType, so no property change fires here;
                // an unparsable value leaves the field null and the action invalid.
                type = Type.parse(params.get(TYPE_KEY));
                if (type == null) {
                    setValid(false);
                }
            }
            if (params.containsKey("l")) {
                setType(Type.LOOSE);
            }
            if (params.containsKey("b")) {
                setType(Type.BASIC);
            }
        }
    }

    /**
     * Sets action type.
     *
     * @param type action type
     */
    public void setType(Type type) {
        Type old = this.type;
        this.type = type;
        support.firePropertyChange(TYPE_KEY, old, type);
    }

    public Type getType() {
        return this.type;
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        // Each case passes the same number as the enum's code to aromatize.
        switch (type) {
            case BASIC:
                molecule.aromatize(1);
                break;
            case GENERAL:
                molecule.aromatize(2);
                break;
            case LOOSE:
                molecule.aromatize(3);
                break;
            default:
                break;
        }
        // No change record is produced, although aromatization modifies the molecule.
        return null;
    }

    @Override
    public AromatizeAction clone() throws CloneNotSupportedException {
        AromatizeAction clone = (AromatizeAction) super.clone();
        clone.type = getType();
        return clone;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder(super.toString());
        result.append("[type=");
        result.append(this.type);
        result.append("]");
        return result.toString();
    }
}
