/*
 * Turns a molecule into text on a best-effort basis: SMILES first, cxsmarts if that export throws,
 * then the molecule's own toString if both fail.
 */
package beldetia.pharmacophore;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

public final class Util {

    private Util(){
    }

    public static String bestEffortToString(Molecule mol){
        // Null input gives the literal text null.
        if(mol == null){
            return "null";
        }
        try{
            try{
                return MolExporter.exportToFormat(mol, "smiles");
            }catch(Exception ex){
                return "cxsmarts: " + MolExporter.exportToFormat(mol, "cxsmarts");
            }
        }catch(Exception ex){
            return "Molecule unablo to represent as smiles or cxsmarts. " + mol.toString();
        }
    }
}
