/*
 * Shows double bonds that have cis/trans configuration as either crossed or wiggly bonds, chosen
 * by a persisted Type. The constructor reads the type from parameters. standardize1 first runs
 * Cleaner.clean on a 0D molecule that has a bond with E or Z configuration, then applies the
 * CleanUtil routine for the type. Finally it collects bond stereo changes into a new Changes
 * object.
 */
package beldetia.standardizer.actions;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.util.CleanUtil;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.standardizer.actions.changes.BondStereoChangeCollector;
import beldetia.struc.Molecule;
import beldetia.struc.stereo.EZConfiguration;

import java.util.Map;

@StandardizerActionInfo(
        name =  "Convert Double Bonds",
        description = "Convert double bonds to wiggly bonds",
        actionStringToken = "convertdoublebonds",
        iconPath = "/beldetia/standardizer/actions/icons/convert_double_bonds24.png",
        editorClassName = "beldetia.standardizer.actions.editors.ConvertDoubleBondsActionEditor",
        xmlToken = "ConvertDoubleBonds",
        helpText = "Convert double bonds to wiggly bonds")

public final class ConvertDoubleBondsAction extends AbstractStandardizerAction {

    public static final String TYPE_KEY = "type";

    /**
     * Display names are "Crossed" and "Wiggly"; parse accepts those names in any case and returns
     * null for anything else, including null.
     */
    public enum Type {
        CROSSED,
        WIGGLY;
        
        @Override
        public String toString() {
            switch (this) {
            case CROSSED:
                return "Crossed";

            case WIGGLY:
                return "Wiggly";
                
            default:
                return null;
            }
        }
        
        public static Type parse(String type) {
            if ("crossed".equalsIgnoreCase(type)) {
                return CROSSED;
            }
            if ("wiggly".equalsIgnoreCase(type)) {
                return WIGGLY;
            }
            return null;
        }
    }

    @Persistent(alias = "Type")
    private Type type = Type.CROSSED;
    
    public ConvertDoubleBondsAction(Map<String, String> params) {
        super(params);
        
        if (params != null) {
            // An unrecognized type value leaves type null and marks the action invalid.
            if (params.containsKey(TYPE_KEY)) {
                type = Type.parse(params.get(TYPE_KEY));
                if (type == null) {
                    setValid(false);
                }
            }
            
            // The bare keys wiggly and crossed override the type value; crossed is applied last,
            // so a map holding both ends with CROSSED.
            if (params.containsKey("wiggly")) {
                setType(Type.WIGGLY);
            }

            if (params.containsKey("crossed")) {
                setType(Type.CROSSED);
            }
        }
    }

    public void setType(Type type) {
        Type old = this.type;
        this.type = type;
        support.firePropertyChange(TYPE_KEY, old, type);
    }

    public Type getType() {
        return type;
    }

    @Override
    protected Changes standardize1(Molecule molecule) {

        // Cleaning runs only for a 0D molecule with at least one bond whose EZ configuration is
        // E_OR_Z; other molecules keep their coordinates.
        if (molecule.getDim() == 0 && hasDoubleCisOrTransBond(molecule)) {
            Cleaner.clean(molecule, 2, null);
        }

        Changes changes = new Changes(molecule);
        switch (type) {
        case CROSSED:
            CleanUtil.setCTCrossedBond(molecule);
            break;
        case WIGGLY:
            CleanUtil.setCTWigglyBond(molecule);
            break;
        default:
            break;
        }

        // Bond stereo differences are gathered after the conversion into the same Changes object
        // that is returned.
        new BondStereoChangeCollector().collect(molecule, changes);

        return changes;
    }

    /**
     * Stops at the first matching bond; a molecule without bonds yields false.
     */
    private static boolean hasDoubleCisOrTransBond(Molecule molecule) {
        for (int i = 0; i < molecule.getBondCount(); i++) {
            if (molecule.getEZStereo(molecule.getBond(i)) == EZConfiguration.E_OR_Z) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enum constants are immutable, so copying the reference gives the clone an independent
     * setting.
     */
    @Override
    public ConvertDoubleBondsAction clone() throws CloneNotSupportedException {
        ConvertDoubleBondsAction clone = (ConvertDoubleBondsAction)super.clone();
        clone.type = getType();
        return clone;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(super.toString());
        result.append("[");
        result.append("type=");
        result.append(type);
        result.append("]");

        return result.toString();
    }
}
