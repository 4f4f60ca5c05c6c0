/*
 * Sets the 0x1c0 bits of each reported bond to 192 and records the bond's index. If the molecule
 * has no coordinates, it is cleaned to 2D. Then setCTWigglyBond is called once for each recorded
 * index; with no reported bonds, nothing is done.
 */
package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolBond;

import java.util.List;

/**
 * Converts unspecified double bond representations from crossed double bonds to wiggly bonded
 * ligand bonds. The molecule is cleaned to 2D first when it has no coordinates.
 */
@Fixes({
        StructureCheckerErrorType.CROSSED_DOUBLE_BOND,
        StructureCheckerErrorType.STRAIGHT_DOUBLE_BOND })
@FixerInfo(name = "Convert to Wiggly Double Bond",
        description = "Converts unspecified double bond representation from crossed double"
                + " bond symbol to wiggly bonded ligand bond.",
        actionStringToken = "crossedtowiggly,converttowigglydoublebond")
public class ConvertToWigglyDoubleBondFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult scr) {
        int cisoTrans = 192;
        List<MolBond> bonds = scr.getBonds();
        if (!bonds.isEmpty()) {
            int[] indexes = new int[bonds.size()];
            int i = 0;
            for (MolBond bond : bonds) {
                bond.setFlags(cisoTrans, 448);
                // setCTWigglyBond takes a bond index rather than a bond, so indexes are collected
                // here. They are read before cleaning, which relies on cleaning keeping the bond
                // order.
                indexes[i++] = scr.getMolecule().indexOf(bond);
            }

            // Cleaning is needed only for a 0D molecule; 2D and 3D molecules keep their
            // coordinates.
            if (scr.getMolecule().getDim() == 0) {
                Cleaner.clean(scr.getMolecule(), 2, null);
            }

            for (int j = 0; j < indexes.length; j++) {
                CleanUtil.setCTWigglyBond(scr.getMolecule(), indexes[j]);
            }

        }
        return true;
    }

}
