package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Converts unspecified double bond representations to crossed double bonds. If the reported bonds
 * are double bonds, their flags are set directly; otherwise the molecule is cleaned to 2D when it has
 * no coordinates and its crossed bonds are set.
 */
@Fixes({
        // Sets the cis/trans bits (mask 448) to 192 on double bonds directly; for other reported
        // bonds the whole molecule is handled instead.
        StructureCheckerErrorType.WIGGLY,
        StructureCheckerErrorType.STRAIGHT_DOUBLE_BOND })
@FixerInfo(name = "Convert to Crossed Double Bond",
        description = "Converts unspecified double bond representation from bonded"
                + " ligand symbol to crossed double bond.",
        actionStringToken = "converttocrosseddoublebond")
public class ConvertToCrossedDoubleBondFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult scr) {
        List<MolBond> bonds = scr.getBonds();
        // Only the first bond's type is checked, so a mixed list is treated according to its first
        // element.
        if (!bonds.isEmpty() && bonds.get(0).getType() == 2) {
            for (MolBond bond : bonds) {
                bond.setFlags(192, 448);
            }
        } else {
            Molecule mol = scr.getMolecule();
            // Crossed bonds are computed from coordinates, so a molecule with dimension 0 is first
            // cleaned to 2D.
            if (mol.getDim() == 0) {
                Cleaner.clean(mol, 2, null);
            }
            CleanUtil.setCTCrossedBond(mol);
        }
        return true;
    }
}
