/*
 * Replaces every atom whose atomic number and mass number equal those of a configured query atom,
 * giving it the atomic number, mass number and alias of a configured replacement atom. Both atoms
 * arrive either as encoded single-atom molecules in the constructor's parameter map or through the
 * setters, and each path clears the valid flag when one of them is missing. Unless valence errors
 * are allowed, each replacement is first tried on a clone of the whole molecule and skipped if the
 * clone fails its valence check. A replaced atom leaves the first S-group that holds it, and a 2D
 * molecule is re-laid out when the changes report clean-relevant atoms.
 */
package beldetia.standardizer.actions;

import beldetia.calculations.clean.fixers.Fixer2D;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.standardizer.configuration.ConfigurationIOUtility;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.util.Map;

@StandardizerActionInfo(name = "Replace Atoms",
        description = "Replaces atoms in the molecule",
        actionStringToken = "replaceatoms",
        editorClassName = "beldetia.standardizer.actions.editors.ReplaceAtomsActionEditor",
        iconPath = "/beldetia/standardizer/actions/icons/replace_atom24.png",
        xmlToken = "ReplaceAtoms",
        helpText = "Replaces atoms in the molecule"
)
public class ReplaceAtomsAction extends AbstractStandardizerAction {

    public static final String PROPERTY_KEY_QUERY_ATOM = "queryatom";
    public static final String PROPERTY_KEY_REPLACE_ATOM = "replaceatom";
    public static final String PROPERTY_KEY_ALLOW_VALENCE_ERROR = "allowvalenceerror";

    /**
     * Matching reads only this atom's atomic number and mass number.
     */
    @Persistent(alias = "queryAtom", format = "base64:gzip:mrv")
    private MolAtom queryAtom;

    /**
     * Replacement copies only this atom's atomic number, mass number and alias string onto the
     * target.
     */
    @Persistent(alias = "replaceAtom", format = "base64:gzip:mrv")
    private MolAtom replaceAtom;

    /**
     * When false, replace() rejects any change that would leave the molecule with a valence error.
     */
    @Persistent(alias = "allowValenceError")
    private boolean allowValenceError = false;



    public ReplaceAtomsAction(Map<String, String> params) {
        super(params);

        // A missing key keeps the default false, and Boolean.parseBoolean gives false for any
        // value other than a case-insensitive "true".
        if (params.containsKey(PROPERTY_KEY_ALLOW_VALENCE_ERROR)) {
            allowValenceError = Boolean.parseBoolean(params.get(PROPERTY_KEY_ALLOW_VALENCE_ERROR));
        }

        // Each atom must decode to a molecule of exactly one atom; a null result, zero or several
        // atoms, an absent key, or any exception while decoding marks the action invalid and
        // leaves that field unset.
        try {
            if (params.containsKey(PROPERTY_KEY_QUERY_ATOM)) {
                Molecule m = ConfigurationIOUtility.decodeMolecule(params.get(PROPERTY_KEY_QUERY_ATOM));

                if (m == null || m.getAtomCount() != 1) {
                    setValid(false);
                } else {
                    queryAtom = m.getAtom(0);
                }
            } else {
                setValid(false);
            }

            if (params.containsKey(PROPERTY_KEY_REPLACE_ATOM)) {
                Molecule m = ConfigurationIOUtility.decodeMolecule(params.get(PROPERTY_KEY_REPLACE_ATOM));

                if (m == null || m.getAtomCount() != 1) {
                    setValid(false);
                } else {
                    replaceAtom = m.getAtom(0);
                }
            } else {
                setValid(false);
            }
        } catch (MolFormatException mfe){
            setValid(false);
        } catch (Exception e) {
            setValid(false);
        }
    }




    @Override
    protected final Changes standardize1(Molecule molecule) throws IllegalArgumentException {
        Changes changes = new Changes(molecule);

        MolAtom queryAtom = this.queryAtom;
        MolAtom replaceAtom = this.replaceAtom;

        // Every matching atom is tried in turn, and only atoms that replace() actually changed are
        // recorded. Example: with a query of atomic number 6 and mass number 13, a 13C atom
        // matches but a carbon with mass number 0 does not.
        for (MolAtom atom : molecule.getAtomArray()) {
            if (matches(atom, queryAtom)) {
                if (replace(atom, replaceAtom, molecule)) {
                    changes.addAtom(atom, false);
                }
            }
        }

        // Relayout runs only for 2D molecules with clean-relevant changes; the GUI-contracted flag
        // is set around Fixer2D.fixStructure and then set to false, not restored to its earlier
        // value.
        if (!changes.getCleanRelevantAtoms().isEmpty() && molecule.getDim() == 2) {
            molecule.setGUIContracted(true);
            Fixer2D.fixStructure(molecule);
            molecule.setGUIContracted(false);
        }

        return changes;
    }

    /**
     * Returns false and leaves the molecule untouched when the valence trial fails; otherwise
     * changes the atom in place and returns true.
     */
    protected boolean replace(MolAtom atom, MolAtom replaceAtom, Molecule molecule) {
        if (!allowValenceError) {
            // The trial change is made on a clone, with the atom located by its index in the
            // original, so a rejected replacement never alters the real molecule.
            Molecule clone = molecule.cloneMolecule();
            MolAtom cloneAtom = clone.getAtom(molecule.indexOf(atom));
            cloneAtom.setAtno(replaceAtom.getAtno());
            cloneAtom.setMassno(replaceAtom.getMassno());
            // A null or empty alias on the replacement clears any alias on the target, so the
            // trial mirrors the real change below exactly.
            if (replaceAtom.getAliasstr()!=null && !replaceAtom.getAliasstr().isEmpty()){
                cloneAtom.setAliasstr(replaceAtom.getAliasstr());
            }
            else {
                cloneAtom.setAliasstr(null);
            }

            clone.valenceCheck();

            if (clone.hasValenceError()) return false;
        }

        atom.setAtno(replaceAtom.getAtno());
        atom.setMassno(replaceAtom.getMassno());
        if (replaceAtom.getAliasstr()!=null && !replaceAtom.getAliasstr().isEmpty()){
            atom.setAliasstr(replaceAtom.getAliasstr());
        }
        else {
            atom.setAliasstr(null);
        }

        ungroup(atom, molecule);

        return true;
    }

    /**
     * Removes only the first S-group found to contain the atom, in getSgroupArray order; any later
     * S-group holding the same atom stays.
     */
    private void ungroup(MolAtom atom, Molecule molecule) {
        for (Sgroup sg : molecule.getSgroupArray()) {
            if (sg.hasAtom(atom)) {
                molecule.ungroupSgroup(sg);
                break;
            }
        }
    }

    /**
     * Alias and all other atom properties are ignored; both numbers must be equal, so a query mass
     * number of 0 matches only atoms whose mass number is also 0.
     */
    protected boolean matches(MolAtom atom, MolAtom queryAtom) {
        return atom.getAtno() == queryAtom.getAtno() && atom.getMassno() == queryAtom.getMassno();
    }


    public MolAtom getQueryAtom() {
        if (queryAtom == null){
            return null;
        }

        return queryAtom;
    }

    /**
     * Setting either atom recomputes validity from both fields before the property change fires.
     */
    public void setQueryAtom(MolAtom queryAtom) {
        MolAtom old = this.queryAtom;
        this.queryAtom = queryAtom;

        validate();

        support.firePropertyChange(PROPERTY_KEY_QUERY_ATOM, old, queryAtom);
    }

    public MolAtom getReplaceAtom() {
        if (replaceAtom == null){
            return null;
        }

        return replaceAtom;
    }

    public void setReplaceAtom(MolAtom replaceAtom) {
        MolAtom old = this.replaceAtom;
        this.replaceAtom = replaceAtom;

        validate();

        support.firePropertyChange(PROPERTY_KEY_REPLACE_ATOM, old, replaceAtom);
    }

    private void validate() {
        setValid(queryAtom != null && replaceAtom != null);
    }

    public boolean isAllowValenceError() {
        return allowValenceError;
    }

    /**
     * Unlike the atom setters, this leaves the valid flag alone, since validate() looks only at
     * the two atoms.
     */
    public void setAllowValenceError(boolean allowValenceError) {
        boolean old = this.allowValenceError;
        this.allowValenceError = allowValenceError;

        support.firePropertyChange(PROPERTY_KEY_ALLOW_VALENCE_ERROR, old, allowValenceError);
    }




    /**
     * The two atoms are cloned so that the copy's atoms are separate objects from this action's.
     */
    @Override
    public ReplaceAtomsAction clone() throws CloneNotSupportedException {
        ReplaceAtomsAction action = (ReplaceAtomsAction) super.clone();

        if (queryAtom != null) {
            action.queryAtom = queryAtom.clone();
        }
        if (replaceAtom != null) {
            action.replaceAtom = replaceAtom.clone();
        }
        action.allowValenceError = allowValenceError;

        return action;
    }

    @Override
    public String toString() {
        // Each atom is written as CXSMARTS of a one-atom molecule; an IOException during export is
        // swallowed, cutting the atom part short, and the valence flag and closing bracket are
        // still appended.
        StringBuilder sb = new StringBuilder(super.toString());
        try {
            sb.append("[queryAtom=");
            if (queryAtom != null) {
                sb.append(MolExporter.exportToFormat(createMolecule(queryAtom), "cxsmarts"));
            }
            sb.append(",replaceAtom=");
            if (replaceAtom != null) {
                sb.append(MolExporter.exportToFormat(createMolecule(replaceAtom), "cxsmarts"));
            }
        } catch (IOException e) {
            //swallow exception
        }

        sb.append(",allowValenceError=");
        sb.append(allowValenceError);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Wraps the atom in a new molecule so MolExporter has a molecule to export.
     */
    private static Molecule createMolecule(MolAtom atom) {
        Molecule m = new Molecule();
        m.add(atom);
        return m;
    }

}
