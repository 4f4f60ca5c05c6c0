package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.clean.fixers.MoleculeAdapter;
import beldetia.calculations.clean.fixers.MoleculeCheckerFixer;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.BondAngleCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.SGroupUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Structure fixer for two dimensional wrong bond angles
 */
@Fixes(StructureCheckerErrorType.BOND_ANGLE)
@FixerInfo(
        name = "Bond Angle Fixer",
        description = "Fixes bond angles in 2D.",
        actionStringToken = "bondanglefixer", priority = 50)
public class BondAngleFixer extends AbstractStructureFixer {

    /**
     * First tries a targeted angle repair on the data held by the checker result. If that works,
     * it copies the repaired coordinates back onto the result's molecule. If either step fails, it
     * runs a full clean at the molecule's current dimension and returns that outcome.
     */
    @Override
    public boolean fix(StructureCheckerResult result) {
        // The cast means this fixer only accepts BondAngleCheckerResult; any other result type
        // throws ClassCastException.
        boolean fixed = MoleculeCheckerFixer.fixBondAngles(((BondAngleCheckerResult)result).getAngleCheckerResult());
        if(!fixed){
            return Cleaner.clean(result.getMolecule(),result.getMolecule().getDim(), null);
        }
        
        // The repaired structure is a separate graph, so its coordinates must be copied onto the
        // original molecule for the repair to take effect.
        MoleculeGraph fixedCloneMolecule = (((BondAngleCheckerResult)result).getAngleCheckerResult().getAngleResult().getStructure()).getMoleculeGraph();
        Molecule originalMolecule = result.getMolecule();
        
        fixed = SGroupUtil.copyAtomCoordinates(fixedCloneMolecule, originalMolecule);
        
        if(!fixed){
            return Cleaner.clean(result.getMolecule(),result.getMolecule().getDim(), null);
        }
        
        return true;
    }
}
