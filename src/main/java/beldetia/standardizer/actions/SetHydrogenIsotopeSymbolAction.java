/*
 * Switches how hydrogen isotopes are written, either as D and T symbols or as mass-numbered
 * hydrogen, by setting each isotopic hydrogen's preferred-symbol flag. The mode comes from the
 * parameter map or setType, and standardize1 changes only atoms whose current symbol disagrees
 * with it.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Map;

@StandardizerActionInfo(
        name = "Set Hydrogen Isotope Symbol",
        description = "Sets the atom symbols to use for hydrogen isotopes",
        actionStringToken = "sethydrogenisotopesymbol",
        iconPath = "/beldetia/standardizer/actions/icons/clear_isotopes24.png",
        editorClassName ="beldetia.standardizer.actions.editors.SetHydrogenIsotopeSymbolActionEditor",
        xmlToken = "SetHydrogenIsotopeSymbol",
        helpText = "Sets to use D/T or 2H/3H atom symbols for hydrogen isotopes"
)
public final class SetHydrogenIsotopeSymbolAction extends AbstractStandardizerAction {

    public final static String TYPE_KEY = "type";

    public enum Type {
        ISOTOPE_DT, ISOTOPE_2H3H;

        @Override
        public String toString() {
            // Gives the token form that parse() accepts, so toString and parse round-trip for both
            // constants.
            switch (this) {
                case ISOTOPE_DT:
                    return "DT";
                case ISOTOPE_2H3H:
                    return "2H3H";

            }

            return null;
        }

        /**
         * Matching is case-insensitive; any other string, including null, yields null. Example:
         * "dt" gives ISOTOPE_DT.
         */
        public static Type parse(String string) {
            if ("DT".equalsIgnoreCase(string)) {
                return ISOTOPE_DT;
            } else {
                if ("2H3H".equalsIgnoreCase(string)) {
                    return ISOTOPE_2H3H;
                }
            }
            return null;
        }

    }

    @Persistent(alias = "Type")
    private Type type = Type.ISOTOPE_DT;

    public SetHydrogenIsotopeSymbolAction(Map<String, String> params) {
        super(params);

        // An unparsable "type" value leaves type null and marks the action invalid; the bare "DT"
        // and "2H3H" keys are checked afterwards and override it, with "2H3H" winning when both
        // are present since it is applied last.
        if (params != null) {
            if (params.containsKey(TYPE_KEY)) {
                type = Type.parse(params.get(TYPE_KEY));
                if (type == null) {
                    setValid(false);
                }
            }

            if (params.containsKey("DT")) {
                setType(Type.ISOTOPE_DT);
            }

            if (params.containsKey("2H3H")) {
                setType(Type.ISOTOPE_2H3H);
            }
        }
    }

    public void setType(final Type type) {
        Type old = this.type;
        this.type = type;

        support.firePropertyChange(TYPE_KEY, old, type);
    }

    public Type getType() {
        return type;
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes changes = new Changes(molecule);

        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            // Skips non-hydrogens and hydrogens with mass number 0, so plain hydrogen is never
            // touched.
            if (atom.getAtno() != 1 || atom.getMassno() == 0) {
                continue;
            }
            // Only atoms not already in the wanted form are flagged and recorded. Example: in DT
            // mode a hydrogen with mass number 2 whose symbol is not "D" gets the preferred flag
            // set; one already shown as "D" is left alone and not reported.
            if (type == Type.ISOTOPE_DT && !atom.getSymbol().equals("D") && !atom.getSymbol().equals("T")) {
                atom.setSpecIsotopeSymbolPreferred(true);
                changes.addAtom(atom, false);
            } else {
                if (type == Type.ISOTOPE_2H3H && (atom.getSymbol().equals("D") || atom.getSymbol().equals("T"))) {
                    atom.setSpecIsotopeSymbolPreferred(false);
                    changes.addAtom(atom, false);
                }
            }
        }

        return changes;
    }

    @Override
    public SetHydrogenIsotopeSymbolAction clone() throws CloneNotSupportedException {
        SetHydrogenIsotopeSymbolAction action = (SetHydrogenIsotopeSymbolAction) super.clone();
        // Type is an enum, so sharing the same constant between the copies is enough.
        action.type = getType();
        return action;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("[type=");
        sb.append(type);
        sb.append("]");
        return sb.toString();
    }

}
