/*
 * Reports pseudo atoms and picks one of two error types. check marks an atom when isPseudo is
 * true, and createResult receives the marked atoms. If the alias string of any marked atom names a
 * default abbreviation group, the type is PSEUDO; otherwise it is PSEUDO_NO_GROUP.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * PseudoAtom checker checks atoms if they are pseudoatoms, non electrontypes
 * 
 */
@CheckerInfo(name = "Pseudo Atom Checker",localMenuName = "Pseudo Atom",
		description = "Detects pseudo atoms",
		noErrorMessage = "No pseudo atom found",
		oneErrorMessage = "Pseudo atom found",
		moreErrorMessage = "Pseudo atoms found",
		actionStringToken = "pseudoatom",
		helpText = "Checker detects pseudo atoms")
public class PseudoAtomChecker extends AtomChecker {

	/**
	 * default ctors, sets proper error type
	 */
	public PseudoAtomChecker() {
		super(StructureCheckerErrorType.PSEUDO);

	}

	@Override
	protected boolean check(Molecule molecule, MolAtom component) {
		return component.isPseudo();
	}
	
	@Override
	protected StructureCheckerResult createResult(Molecule molecule,
			List<MolAtom> atoms) {
		// No marked atom means no problem, which is signalled by null.
		if (atoms.isEmpty()) {
            return null;
        } else {
            // Each atom's alias string is looked up among the default abbreviation groups.
            AbbrevGroupStorage abbrevGroups = StructureCheckerHelper.getDefaultAbbrevgroups();
            boolean hasAtomCanBeConvertedToGroup = false;
            // The loop does not stop at the first match, but one convertible atom is enough. For
            // example, one alias that names a group plus one unknown text still gives PSEUDO.
            for(MolAtom atom : atoms){
            	if(abbrevGroups.getAbbrevGroup(atom.getAliasstr()) != null)
            		hasAtomCanBeConvertedToGroup = true;
            }
            StructureCheckerErrorType errorType;
            if(hasAtomCanBeConvertedToGroup){
            	errorType = StructureCheckerErrorType.PSEUDO;
            }
            else{
            	// Reached only when none of the marked atoms' aliases names a known group.
            	errorType = StructureCheckerErrorType.PSEUDO_NO_GROUP;
            }
            // All marked atoms are reported together, whichever type was chosen.
            return new DefaultStructureCheckerResult(this, atoms,
                    new ArrayList<MolBond>(), errorType, molecule,
                    getErrorDescription(atoms.size()), getName(),
                    getLocalMenuName(), getHelpText(), getIcon(), atoms.size());
        }
        
	}
}
