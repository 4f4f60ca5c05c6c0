/*
 * Maps the corresponding atoms of a reaction with an AutoMapper that is set to complete mapping
 * style when the fixer is constructed.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.AutoMapper;
import com.beldetia.mapper.Mapper;

@Fixes(StructureCheckerErrorType.INVALID_REACTION_MAP)
@FixerInfo(
        name = "Map Reaction",
        description = "Maps the corresponding atoms of the reaction scheme.",
        actionStringToken = "mapreaction"
)
public class MapReactionFixer extends AbstractStructureFixer{
    /**
     * One mapper instance is created per fixer and reused across every fix call.
     */
    private final AutoMapper mapper = new AutoMapper();

    public MapReactionFixer() {
        mapper.setMappingStyle(Mapper.MappingStyle.COMPLETE);
    }

    @Override
    public boolean fix(StructureCheckerResult result) {
        RxnMolecule reaction = RxnMolecule.getReaction(result.getMolecule());
        // When no reaction can be obtained from the molecule, nothing is mapped and the fix
        // reports failure; otherwise the mapper's own result is returned.
        if(reaction != null) {
            return mapper.map(reaction);
        }
        return false;
    }
}
