package beldetia.marvin.sketch.templates;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * One template of a template set: its structure, the behaviour (0 as defined, 1 clean in 2D,
 * 2 clean in 3D) it is placed with, and whether the user may remove it (My Templates).
 */
public class Template {

    private final Molecule molecule;
    private final int behaviour;
    /**
     * False until set; TemplateSet passes its own flag to its templates.
     */
    private boolean editable;

    private Template(Molecule molecule, int behaviour) {
        this.molecule = molecule;
        this.behaviour = behaviour;
    }

    /** A template of the structure, placed with the given behaviour. */
    public static Template createTemplate(Molecule mol, int behaviour) {
        return new Template(mol, behaviour);
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public int getBehaviour() {
        return behaviour;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * The name of the abbreviated group a structure defines: the label of its one abbreviation
     * (superatom S-group) when that holds every atom of the structure, otherwise null.
     */
    public static String getAbbreviation(Molecule mol) {
        SuperatomSgroup sg = abbreviationGroup(mol);
        return sg != null ? sg.getSubscript() : null;
    }

    /**
     * The abbreviation of the template as it is written when the group is bonded on its right
     * (for example "MeO" for "OMe"); the plain name if the group has no such form; null if the
     * template is no abbreviated group.
     */
    public String getLeftAbbreviation() {
        SuperatomSgroup sg = abbreviationGroup(molecule);
        if (sg == null) {
            return null;
        }
        String left = sg.getSuperAtom() != null ? sg.getSuperAtom().getLeftName() : null;
        // An empty left name counts as none, and the subscript is used instead.
        return left != null && left.length() > 0 ? left : sg.getSubscript();
    }

    private static SuperatomSgroup abbreviationGroup(Molecule mol) {
        // The structure must have exactly one S-group; with none or with several it is not an
        // abbreviated group.
        if (mol == null || mol.getSgroupCount() != 1) {
            return null;
        }
        Sgroup sg = mol.getSgroup(0);
        if (!(sg instanceof SuperatomSgroup) || sg.getSubscript() == null || sg.getSubscript().isEmpty()) {
            return null;
        }
        // The group may leave out at most one atom. In a 5-atom structure, a group of 4 or 5 atoms
        // counts and a group of 3 does not.
        return sg.getAtomCount() >= mol.getAtomCount() - 1 ? (SuperatomSgroup) sg : null;
    }
}
