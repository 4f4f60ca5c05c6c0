package beldetia.standardizer.actions;

import beldetia.reaction.ReactionUtil;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Clears/sets the absolute stereo information of a molecule.
 */
@StandardizerActionInfo(name = "Absolute Stereo",
        description = "Sets or removes absolute stereo of the molecule",
        actionStringToken = "absolutestereo",
        xmlToken = "AbsoluteStereo", helpText = "Sets or removes absolute stereo of the molecule")
@Deprecated
public final class AbsoluteStereoAction extends AbstractStandardizerAction {

    /**
     * Parameter key read by the constructor, and read after TYPE_KEY, so when both are given this
     * one decides the type.
     */
    public static final String ACT_KEY = "act";
    public static final String TYPE_KEY = "type";
    /**
     * Action type.
     */
    public enum Type {
        /**
         * Adds absolute stereo information.
         */
        ADD,
        /**
         * Removes absolute stereo information.
         */
        CLEAR;

        /**
         * Returns "Clear" for {@link #CLEAR} and "Set" for every other value.
         */
        @Override
        public String toString() {
            if (this == CLEAR) {
                return "Clear";
            }
            return "Set";
        }

        /**
         * Parses the given string to return the corresponding Type value.
         * Returns the parsed enum value if successful, null otherwise
         */
        public static Type parse(String type) {
            // Accepts two spellings per value, case-insensitively; a null or unknown string yields
            // null, which the string setter turns into an invalid action.
            if ("clear".equalsIgnoreCase(type) || "remove".equalsIgnoreCase(type)) {
                return CLEAR;
            } else if ("add".equalsIgnoreCase(type) || "set".equalsIgnoreCase(type)) {
                return ADD;
            }
            return null;
        }
    }

    @Persistent(alias = "Act")
    private Type type = Type.ADD;

    /**
     * Keys are applied in a fixed order: "type", then "act", then "clear", then "set". A later key
     * overrides an earlier one, so "set" wins whenever it is present. A null map keeps the ADD
     * default.
     */
    public AbsoluteStereoAction(Map<String, String> params) {
        super(params);
        if (params != null) {
            if (params.containsKey(TYPE_KEY)) {
                String typeString = params.get(TYPE_KEY);
                setType(typeString);
            }
            if (params.containsKey(ACT_KEY)) {
                String typeString = params.get(ACT_KEY);
                setType(typeString);
            }
            if (params.containsKey("clear")) {
                setType(Type.CLEAR);
            }
            if (params.containsKey("set")) {
                setType(Type.ADD);
            }
        }
    }

    /**
     * Parses the given string to return type's corresponding Type value and sets it.
     * Action will be invalid if the type string cannot be parsed successfully.
     *
     * @param typeString string representation of type
     * @see #setType(beldetia.standardizer.actions.AbsoluteStereoAction.Type)
     */
    private void setType(final String typeString) {
        // The field is left null on a bad string, and standardize1 would then throw when it
        // switches on it; the action is marked invalid instead of being reset to a default.
        this.type = Type.parse(typeString);
        if (this.type == null) {
            setValid(false);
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
        // Listeners get the old and new values; firing uses the TYPE_KEY name even when the value
        // came from the "act" parameter.
        support.firePropertyChange(TYPE_KEY, old, type);
    }

    public Type getType() {
        return this.type;
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        switch (type) {
            case CLEAR:
                molecule.setAbsStereo(false);
                break;
            case ADD:
                // ADD only sets absolute stereo where it is relevant and actively clears it
                // otherwise, so ADD can also remove the flag.
                if (ReactionUtil.isAbsoluteStereoRelevant(molecule)) {
                    molecule.setAbsStereo(true);
                } else {
                    molecule.setAbsStereo(false);
                }
                break;
            default:
                break;
        }
        // Returns no change record for either branch, even though the molecule's flag may have
        // been modified.
        return null;
    }

    @Override
    public AbsoluteStereoAction clone() throws CloneNotSupportedException {
        AbsoluteStereoAction clone = (AbsoluteStereoAction) super.clone();
        // The enum is immutable, so sharing the reference between clone and original is enough.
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
