/*
 * Acts only when the first reported bond is a double bond. Each reported bond whose bits under
 * mask 0x1c0 equal 192 has those bits cleared. Any other reported bond has the 0x30 bits cleared
 * on the neighbouring bonds that start at either of its end atoms.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.List;

/**
 * Clears the crossed mark of the reported double bonds, or the wiggly flags of the bonds starting
 * from their atoms.
 */
@Fixes(StructureCheckerErrorType.DOUBLE_BOND_STEREO)
@FixerInfo(name = "Convert to Plain Double Bond",
        description = "Converts non-stereo double bonds with invalid stereo mark"
                + " (crossed, wiggly) to plain double bonds.",
        actionStringToken = "converttoplaindoublebond")
public class ConvertToPlainDoubleBondFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult scr) {
        List<MolBond> bonds = scr.getBonds();
        // Only the first bond's type is checked before the loop; the helper checks each bond's
        // type again itself.
        if (!bonds.isEmpty() && (bonds.get(0).getType() == 2)) {
            for (MolBond mb : bonds) {
                // 0x1c0 equals 448, the mask passed to setFlags. For example, flags 0xc1 give 0xc0
                // (192) and are cleared, while flags 0x1c0 give 448 and go to the helper.
                if ((mb.getFlags() & 0x1c0) == 192) {
                    mb.setFlags(0, 448);
                } else {
                    convertWigglyDoubleBondToPlainDoubleBond(mb);
                }
            }
        }
        return true;
    }

    private static void convertWigglyDoubleBondToPlainDoubleBond(final MolBond b) {
        if (b.getType() == 2) {
            MolAtom a = b.getAtom1();
            int bondCount = a.getBondCount();
            for (int j = 0; j < bondCount; ++j) {
                MolBond lb = a.getBond(j);
                // A bond is touched only when this end atom is its first atom and both 0x30 bits
                // are set (value 48); flags 0x10, for instance, are left alone.
                if ((lb.getAtom1() == a) && ((lb.getFlags() & 0x30) == 48)) {
                    lb.setFlags(0, 48);
                }
            }
            // The same scan is repeated for the second end atom of the double bond.
            a = b.getAtom2();
            bondCount = a.getBondCount();
            for (int j = 0; j < bondCount; ++j) {
                MolBond lb = a.getBond(j);
                if ((lb.getAtom1() == a) && ((lb.getFlags() & 0x30) == 48)) {
                    lb.setFlags(0, 48);
                }
            }
        }
    }
}
