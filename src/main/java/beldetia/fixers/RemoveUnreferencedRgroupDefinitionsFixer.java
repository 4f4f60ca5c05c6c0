/*
 * Removes the atoms of every R-group definition whose index is not referenced in the molecule. fix
 * sorts the referenced indexes, walks the gaps between them and past the last one, and lets
 * copyRgroupDefinition gather the member atoms into one list. Removal happens only after all
 * definitions have been read.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Fixes(StructureCheckerErrorType.UNUSED_RGROUP)
@FixerInfo(
        name = "Remove unused R-groups",
        description = "Removes unused R-group definitions.",
        actionStringToken = "fixunusedrgroups"
)
public class RemoveUnreferencedRgroupDefinitionsFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule mol = result.getMolecule();
        // A plain molecule has no R-group definitions, so there is nothing to remove and the fix
        // counts as a success.
        if (!(mol instanceof RgMolecule)) {
            return true;
        }
        RgMolecule rgmol = (RgMolecule) mol;
        int[] rgIndexes = Ints.toArray(ExpansionUtil.getReferencedRgroupIndexes(rgmol));
        Arrays.sort(rgIndexes);
        ArrayList<MolAtom> list = new ArrayList<MolAtom>();

        // skipped trails the last visited index; for referenced indexes [1, 3] and 5 definitions,
        // the loops collect indexes 0, 2 and 4.
        int skipped = -1;
        for (int rgIndex : rgIndexes) {
            while (++skipped < rgIndex) {
                copyRgroupDefinition(list, rgmol, skipped);
            }
        }
        int rgcount = rgmol.getRgroupCount();
        while (++skipped < rgcount) {
            copyRgroupDefinition(list, rgmol, skipped);
        }

        for (int i = list.size() - 1; i >= 0; i--) {
            rgmol.removeAtom(list.get(i));
        }
        return true;
    }

    /**
     * Appends every atom of every member of one R-group definition; a definition with no members
     * adds nothing.
     */
    private static void copyRgroupDefinition(List<MolAtom> list,
                                             RgMolecule rgmol,
                                             int rgindex) {
        int memberCount = rgmol.getRgroupMemberCount(rgindex);
        for (int j = 0; j < memberCount; ++j) {
            Molecule member = rgmol.getRgroupMember(rgindex, j);
            int atomCount = member.getAtomCount();
            for (int k = 0; k < atomCount; ++k) {
                list.add(member.getAtom(k));
            }
        }
    }

}
