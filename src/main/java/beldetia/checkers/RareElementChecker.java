package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * RareElement checker checks if the element type of atoms is BAD.<br>
 * Bad: element which is not frequently used in organic chemistry like: Ru<br>
 * 
 */
@CheckerInfo(name = "Rare Element Checker",localMenuName = "Rare Element",
		description = "Detects elements that are uncommon in organic compounds",
		noErrorMessage = "No rare element found",
		oneErrorMessage = "rare element found",
		moreErrorMessage = "rare elements found",
		actionStringToken = "rare,rareelement",
		helpText = "Checker detects rare elements in the structures")
public class RareElementChecker extends AtomTypeChecker {

	/**
	 * default ctors, sets the right error type
	 */
    public RareElementChecker() {
        // These are the allowed elements; the parent class check is assumed to return true for
        // symbols in this list.
        super(StructureCheckerErrorType.RARE_ELEMENT);
        types.add("H");
        types.add("D");
        types.add("T");

        // s block
        types.add("Li");
        types.add("Na");
        types.add("K");
        types.add("Mg");
        types.add("Ca");

        // p block
        types.add("B");
        types.add("C");
        types.add("N");
        types.add("O");
        types.add("F");

        types.add("Cl");
        types.add("Br");
        types.add("I");

        types.add("Al");

        // nonmetals

        types.add("P");
        types.add("S");

        // d block
        types.add("Cr");
        types.add("Mn");
        types.add("Fe");
        types.add("Co");
        types.add("Ni");
        types.add("Cu");
        types.add("Zn");

    }
    
	@Override
	protected boolean check(Molecule molecule, MolAtom component) {
		// Atomic numbers of 128 and above, the aliases, are never reported as rare; any real
		// element not in the list is.
		return component.getAtno() < 128 && !super.check(molecule, component);
	}

}
