/*
 * Reads a base-3 number stored as text in a marker data Sgroup and uses its digits to turn
 * aromatic bonds of a cloned molecule into single or double bonds. One digit is used per bond in
 * bond-array order, least significant digit first; 0 keeps the bond aromatic, 1 makes it single, 2
 * makes it double. Non-aromatic bonds use up a digit too but are left unchanged. For example, the
 * stored text "21" is 7: the first bond gets digit 1 (single), the second gets 2 (double), and
 * decoding then stops. removeCode returns a clone with the storage group ungrouped.
 */
package beldetia.enumeration.tobeextracted;

import beldetia.formats.MolExporter;
import beldetia.struc.BondType;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.io.IOException;
import java.math.BigInteger;

public class  BondMarkDecoder {

    private static final BigInteger THREE = new BigInteger("3");

    private static BigInteger parseCode(DataSgroup dataGroup) {
        // A molecule with no storage group yields zero, which the decoding loop treats as nothing
        // to change.
        if (dataGroup == null) {
            return BigInteger.ZERO;
        }
        try {
            // Text that is not a valid base-3 number becomes an IllegalStateException carrying the
            // molecule exported as mrv, or a shorter message if that export fails.
            return new BigInteger(dataGroup.getData(), 3);
        } catch (NumberFormatException numberFormatException){
            try {
                throw new IllegalStateException(
                    "Cannot read encoded data. Molecule may be corrupted. Molecule: \n"
                    + MolExporter.exportToFormat(dataGroup.getParentMolecule(), "mrv")
                );
            } catch (IOException ioException) {
                throw new IllegalStateException(
                    "Cannot read encoded data. Molecule may be corrupted. Molecule could not be exported."
                );
            }
        }
    }

    public static boolean hasAliphaticCode(Molecule mol){
        return getCodeStorage(mol) != null;
    }

    private static DataSgroup getCodeStorage(Molecule molecule){
        for (Sgroup sgroup : molecule.getSgroupArray()) {
            if (sgroup instanceof DataSgroup) {
                if ("\u2b20".equals(((DataSgroup) sgroup).getFieldName())) {
                    return (DataSgroup)sgroup;
                }
            }
        }
        return null;
    }

    private static void decode(Molecule molecule, BigInteger code){
        if (code.equals(BigInteger.ZERO)){
            return;
        }
        for (MolBond b : molecule.getBondArray()) {
            int value = code.mod(THREE).intValue();
            if (b.getBondType() == BondType.AROMATIC) {
                if (value == 0) {
                    // keep aromatic
                } else if (value == 1) {
                    b.setType(1);
                } else {
                    b.setType(2);
                }
            }
            code = code.divide(THREE);
            // Once the remaining digits are all zero, the later bonds keep their types.
            if (code.equals(BigInteger.ZERO)) {
                return;
            }
        }
    }

    public static Molecule decode(Molecule input){
        
        // Decoding works on a clone, so the input molecule's bond types are not modified.
        Molecule molecule = input.clone();
        DataSgroup codeGroup = getCodeStorage(molecule);
        
        decode(molecule, parseCode(codeGroup));
        return molecule;
    }

    public static Molecule removeCode(Molecule input){
        Molecule mol = input.clone();
        mol.ungroupSgroup(getCodeStorage(mol));
        return mol;
    }
}
