/*
 * Converts a molecule's stereo into enhanced stereo through EnhStereoConverter, either as absolute
 * stereo or with a default group type for non-absolute centers. The constructor reads an absolute
 * flag and an AND or OR group type from several parameter keys, with later keys overriding earlier
 * ones. standardize1 uses absolute conversion whenever the molecule or the setting says absolute.
 * Otherwise it passes group type 3 for AND or 2 for OR.
 */
package beldetia.standardizer.actions;

import beldetia.marvin.io.formats.mdl.EnhStereoConverter;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;

import java.util.Map;

@StandardizerActionInfo(
        name =  "Convert to Enhanced Stereo",
        description = "Converts to enhanced stereo",
        actionStringToken = "converttoenhancedstereo",
        iconPath = "/beldetia/standardizer/actions/icons/convert_to_enhanced_stereo24.png",
        editorClassName = "beldetia.standardizer.actions.editors.ConvertToEnhancedStereoActionEditor",
        xmlToken = "ConvertToEnhancedStereo",
        tags = "Stereo",
        helpText = "Converts to enhanced stereo")
public final class ConvertToEnhancedStereoAction extends AbstractStandardizerAction {

    /**
     * Both type and defaultnonabsstereogroup set the group type; both absolute and absstereo set
     * the absolute flag.
     */
    public static final String PROPERTY_KEY_STEREO_GROUP = "defaultnonabsstereogroup";
    public static final String PROPERTY_KEY_TYPE = "type";
    public static final String PROPERTY_KEY_ABSOLUTE = "absolute";
    public static final String PROPERTY_KEY_ABSSTEREO = "absstereo";


    /**
     * The lowercase display names "and" and "or" parse back to the same constant; any other text,
     * or null, parses to null.
     */
    public enum Type {
        AND,
        OR;
        
        @Override
        public String toString() {
            switch (this) {
            case AND:
                return "and";

            case OR:
                return "or";
            default:
                return null;
            }            
        }
        
        public static Type parse(String type) {
            if ("and".equalsIgnoreCase(type)) {
                return AND;
            }
            if ("or".equalsIgnoreCase(type)) {
                return OR;
            }
            return null;
        }

    }

    @Persistent(alias = "DefaultNonAbsStereoGroup")
    private Type type = Type.AND;

    @Persistent(alias = "AbsStereo")
    private boolean absolute = false;


    public ConvertToEnhancedStereoAction(Map<String, String> params) {
        super(params);

        if (params != null) {
            // The flag is only switched on here, when either key's value is "true" in any case;
            // other values leave it false.
            if ((params.containsKey(PROPERTY_KEY_ABSOLUTE) && params.get(PROPERTY_KEY_ABSOLUTE).equalsIgnoreCase("true")) ||
                            (params.containsKey(PROPERTY_KEY_ABSSTEREO) && params.get(PROPERTY_KEY_ABSSTEREO).equalsIgnoreCase("true"))) {
                absolute = true;
            }

            if (params.containsKey(PROPERTY_KEY_TYPE)) {
                type = Type.parse(params.get(PROPERTY_KEY_TYPE));
                if (type == null) {
                    setValid(false);
                }
            }

            // Override order is type, then defaultnonabsstereogroup, then the bare keys and and
            // or, with or applied last. An invalid value marks the action invalid, and a later
            // valid key sets the type again without clearing that mark.
            if(params.containsKey(PROPERTY_KEY_STEREO_GROUP)) {
                type = Type.parse(params.get(PROPERTY_KEY_STEREO_GROUP));
                if (type == null) {
                    setValid(false);
                }
            }

            if (params.containsKey("and")) {
                setType(Type.AND);
            }

            if (params.containsKey("or")) {
                setType(Type.OR);
            }
        }
    }

    public void setType(Type type) {
        Type old = this.type;
        this.type = type;
        support.firePropertyChange(PROPERTY_KEY_TYPE, old, type);
    }

    public Type getType() {
        return this.type;
    }

    public void setAbsolute(boolean absolute) {
        boolean old = this.absolute;
        this.absolute = absolute;
        support.firePropertyChange(PROPERTY_KEY_ABSOLUTE, old, absolute);
    }

    public boolean isAbsolute() {
        return absolute;
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        // Absolute conversion ignores the group type. When type is null, neither branch runs and
        // the molecule is left as it is.
        if (molecule.isAbsStereo() || absolute) {
            EnhStereoConverter.convert(molecule, true);
        } else {
            // stereo group types: 3 is AND, 2 is OR
            if (type == Type.AND) {
                EnhStereoConverter.convert(molecule, false, 3);
            } else if (type == Type.OR) {
                EnhStereoConverter.convert(molecule, false, 2);
            }
        }
        return null;
    }

    /**
     * The enum and boolean values are copied directly; neither holds shared mutable state.
     */
    @Override
    public ConvertToEnhancedStereoAction clone() throws CloneNotSupportedException {
        ConvertToEnhancedStereoAction clone = (ConvertToEnhancedStereoAction)super.clone();
        clone.type = getType();
        clone.absolute = isAbsolute();
        return clone;
    }

    /**
     * With the defaults, this appends "[type=and,absolute=false]" to the superclass text.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(super.toString());
        result.append("[");
        result.append("type=");
        result.append(type);
        result.append(",");
        result.append("absolute=");
        result.append(absolute);
        result.append("]");

        return result.toString();
    }
}
