package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

/**
 * The common result of the structure checkers; the special results extend it with what their
 * fixers need.
 */
public class DefaultStructureCheckerResult implements StructureCheckerResult {

    private final StructureChecker source;
    /**
     * Atoms, bonds and molecule stay settable so the result can be pointed at another molecule and
     * its parts; atoms and bonds are never null.
     */
    private List<MolAtom> atoms;
    private List<MolBond> bonds;
    private final StructureCheckerErrorType errorType;
    private Molecule molecule;
    private final String description;
    private final String name;
    private final String localMenuName;
    private final String helpText;
    private final Icon icon;
    private final int errorCount;

    /**
     * @param source the checker
     * @param atoms the atoms involved (null for none)
     * @param bonds the bonds involved (null for none)
     * @param errorType the kind of problem
     * @param molecule the checked molecule
     * @param description the text telling what was found
     * @param name the checker's name
     * @param localMenuName the problem's menu name
     * @param helpText the checker's help text
     * @param icon the checker's icon
     * @param errorCount the number of problems
     */
    public DefaultStructureCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
                                         StructureCheckerErrorType errorType, Molecule molecule, String description,
                                         String name, String localMenuName, String helpText, Icon icon, int errorCount) {
        this.source = source;
        // Null becomes a new empty list so callers can iterate without a null check; a given list
        // is kept, not copied, so later changes to it show through.
        this.atoms = atoms == null ? new ArrayList<>() : atoms;
        this.bonds = bonds == null ? new ArrayList<>() : bonds;
        this.errorType = errorType;
        this.molecule = molecule;
        this.description = description;
        this.name = name;
        this.localMenuName = localMenuName;
        this.helpText = helpText;
        this.icon = icon;
        // The count is taken as given; nothing ties it to the sizes of the atom or bond lists.
        this.errorCount = errorCount;
    }

    @Override
    public StructureChecker getSource() {
        return source;
    }

    @Override
    public Molecule getMolecule() {
        return molecule;
    }

    @Override
    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    @Override
    public List<MolAtom> getAtoms() {
        return atoms;
    }

    @Override
    public void setAtoms(List<MolAtom> atoms) {
        // Same null rule as the constructor: null becomes an empty list.
        this.atoms = atoms == null ? new ArrayList<>() : atoms;
    }

    @Override
    public List<MolBond> getBonds() {
        return bonds;
    }

    @Override
    public void setBonds(List<MolBond> bonds) {
        // Same null rule as the constructor: null becomes an empty list.
        this.bonds = bonds == null ? new ArrayList<>() : bonds;
    }

    @Override
    public StructureCheckerErrorType getErrorType() {
        return errorType;
    }

    @Override
    public int getErrorCount() {
        return errorCount;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLocalMenuName() {
        return localMenuName;
    }

    @Override
    public String getHelpText() {
        return helpText;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    /**
     * The description doubles as the display text, so showing a result shows what was found.
     */
    @Override
    public String toString() {
        return description;
    }
}
