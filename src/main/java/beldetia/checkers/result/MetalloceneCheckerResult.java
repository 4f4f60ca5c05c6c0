package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.swing.Icon;
import java.util.List;

/**
 * A result of metallocenes drawn with single bonds from the metal to the ring atoms: the metal
 * atoms, the five-membered rings bound to them and the metal-ring bonds (the result's bonds).
 */
public class MetalloceneCheckerResult extends DefaultStructureCheckerResult {

    /**
     * Both lists are kept as passed; unlike the atoms and bonds, null is not replaced with an
     * empty list.
     */
    private final List<MolAtom> metalAtoms;
    /**
     * Each inner list holds the atoms of one five-membered ring bound to a metal; the metal-ring
     * bonds themselves are the result's bonds.
     */
    private final List<List<MolAtom>> fiveLongRings;

    public MetalloceneCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
                                    StructureCheckerErrorType errorType, Molecule molecule, String description,
                                    String name, String localMenuName, String helpText, Icon icon, int errorCount,
                                    List<MolAtom> metalAtoms, List<List<MolAtom>> fiveLongRings) {
        super(source, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon, errorCount);
        this.metalAtoms = metalAtoms;
        this.fiveLongRings = fiveLongRings;
    }

    /** The metal atoms of the metallocenes. */
    public List<MolAtom> getMetalAtoms() {
        return metalAtoms;
    }

    /** The atoms of the five-membered rings bound to the metals. */
    public List<List<MolAtom>> getFiveLongRings() {
        return fiveLongRings;
    }
}
