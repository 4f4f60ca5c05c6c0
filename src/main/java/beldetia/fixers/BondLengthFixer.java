package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.clean.fixers.MoleculeAdapter;
import beldetia.calculations.clean.fixers.MoleculeCheckerFixer;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.BondLengthCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.SGroupUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Structure fixer for two dimensional wrong bond lengths
 */
@Fixes(StructureCheckerErrorType.BOND_LENGTH)
@FixerInfo(
        name = "Bond Length Fixer",
        description = "Fixes bond length in 2D structures.",
        actionStringToken = "bondlengthfixer", priority = 50)
public class BondLengthFixer extends AbstractStructureFixer {

    /**
     * First tries a targeted repair of the wrong-length bonds reported by the checker. If that
     * works, it copies the repaired coordinates back onto the result's molecule. If either step
     * fails, it falls back to a full clean at the molecule's current dimension and returns that
     * outcome.
     */
    @Override
    public boolean fix(StructureCheckerResult result) {
        // The cast limits this fixer to BondLengthCheckerResult; any other result type throws
        // ClassCastException.
        boolean fixed = MoleculeCheckerFixer.fixBondLengths(((BondLengthCheckerResult)result).getWrongLengthBonds());      
        if(!fixed){
            return Cleaner.clean(result.getMolecule(),result.getMolecule().getDim(), null);
        }
        
        // The fixed structure is held apart from the result's molecule, which is why the
        // coordinate copy below is needed.
        MoleculeGraph fixedCloneMolecule = (((BondLengthCheckerResult)result).getWrongLengthBonds().getBondLengthResult().getStructure()).getMoleculeGraph();
        Molecule originalMolecule = result.getMolecule();
        
        fixed = SGroupUtil.copyAtomCoordinates(fixedCloneMolecule, originalMolecule);
        
        if(!fixed){
            return Cleaner.clean(result.getMolecule(),result.getMolecule().getDim(), null);
        }
        
        return true;
    }
}
