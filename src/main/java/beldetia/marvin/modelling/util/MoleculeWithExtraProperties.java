/*
 * Wraps a molecule as an independent copy by importing MRV text into this object, either written
 * from a clone of a given molecule or cut out of a string by StringConversionUtility. toString
 * frames the MRV in braces, copies handed out are clones, and setProperty calls are discarded.
 */
package beldetia.marvin.modelling.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.StringTokenizer;

public class MoleculeWithExtraProperties extends Molecule
    implements MoleculeEncapsulator
{

    public static final String ENCAPSULATOR = "MoleculeEncapsulator";

    private final String encapsulatorName = this.getClass().getName();


    public MoleculeWithExtraProperties(Molecule m)
    {
        Molecule mol = m.cloneMolecule();
        try {
            // Going through MRV text keeps this object from sharing structure with m; a format
            // error is only printed, so construction still returns.
            MolImporter.importMol(mol.toFormat("mrv"), this);
        } catch (MolFormatException e) {
            e.printStackTrace();
        }
    }




    public MoleculeWithExtraProperties(String s)
    {

        StringTokenizer st = new StringTokenizer(s, "\n");
        String data = StringConversionUtility.getStringBlock(st);
        try {
            MolImporter.importMol(data, this);
        } catch (MolFormatException e) {
            e.printStackTrace();
        }

    }


    @Override
    public String toString()
    {
        String output = "{\n";
        output += this.toFormat("mrv");
        output += "\n}";
        return output;
    }



    @Override
    public Molecule getMoleculeWithExtraProperties()
    {
        return this.cloneMolecule();
    }




    // properties are ignored
    @Override
    public void setProperty(String key, Object o)
    {
    }


    public Molecule getMolecule()
    {
        return this.cloneMolecule();
    }


} //class MoleculeWithExtraProperties
