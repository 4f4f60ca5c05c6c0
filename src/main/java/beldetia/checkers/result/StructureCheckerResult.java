package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.swing.Icon;
import java.util.List;

/**
 * The problems one structure checker found in a molecule: the atoms and bonds involved, the kind of
 * problem, their number and the texts to show.
 */
public interface StructureCheckerResult {

    /** The checker that found the problems. */
    StructureChecker getSource();

    /** The checked molecule; fixers change this molecule. */
    Molecule getMolecule();

    /**
     * Repoints the result at another molecule; fixers then change that molecule.
     */
    void setMolecule(Molecule molecule);

    /** The atoms involved. */
    List<MolAtom> getAtoms();

    /**
     * Null stands for none; the default result stores an empty list instead.
     */
    void setAtoms(List<MolAtom> atoms);

    /** The bonds involved. */
    List<MolBond> getBonds();

    void setBonds(List<MolBond> bonds);

    /**
     * EXTERNAL marks results of outside checkers; the runner then picks fixers by the source
     * checker's error code.
     */
    StructureCheckerErrorType getErrorType();

    /** The number of problems found. */
    int getErrorCount();

    /** The text that tells what and how many were found, e.g. "2 radical atoms found". */
    String getDescription();

    /** The name of the checker. */
    String getName();

    /** The name of the problem in menus. */
    String getLocalMenuName();

    String getHelpText();

    Icon getIcon();
}
