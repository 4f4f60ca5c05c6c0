package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reports the atoms whose element symbol is one of the configured types.
 */
@CheckerInfo(name = "Atom Type Checker", localMenuName = "Atom Type",
        description = "Detects atoms of the given types",
        noErrorMessage = "No atom of the given types found",
        oneErrorMessage = "atom of a given type found",
        moreErrorMessage = "atoms of the given types found",
        actionStringToken = "atomtype",
        helpText = "Checker detects atoms whose element symbol is in the given list")
public class AtomTypeChecker extends AtomChecker {

    /** The element symbols looked for, e.g. "Cl", "Br". */
    @Persistent(alias = "types")
    protected Set<String> types = new LinkedHashSet<>();

    public AtomTypeChecker() {
        this(StructureCheckerErrorType.ATOM_TYPE);
    }

    protected AtomTypeChecker(StructureCheckerErrorType errorType) {
        super(errorType);
    }

    /** The element symbols looked for. */
    public Set<String> getTypes() {
        // The live set: changes made through it fire no property event.
        return types;
    }

    public void setTypes(Set<String> types) {
        // The old value is copied so listeners see the set before the change. The given set is
        // copied too, so later changes by the caller do not reach the checker; a null argument
        // throws.
        Set<String> old = new LinkedHashSet<>(this.types);
        this.types = new LinkedHashSet<>(types);
        propertyChangeSupport.firePropertyChange("types", old, this.types);
    }

    /** True when the atom's symbol is one of the types. */
    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        // An exact, case-sensitive match, so "cl" does not match "Cl".
        return types.contains(atom.getSymbol());
    }
}
