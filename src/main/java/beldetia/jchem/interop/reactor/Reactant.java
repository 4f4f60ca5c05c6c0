/*
 * Pairs a molecule with an optional reactant id string. createReactant parses raw structure bytes
 * as a plain, non-query molecule and leaves the id null. clone gives a Reactant with a cloned
 * molecule and the same id.
 */
package beldetia.jchem.interop.reactor;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;

public class Reactant implements Cloneable {

    // ------------------------------- members ---------------------------------
    
    private Molecule molecule;
    private String reactantId;
    
    // ------------------------------- construction ----------------------------
    
    public Reactant(Molecule molecule, String reactantId) {
        this.molecule = molecule;
        this.reactantId = reactantId;
    }
    
    // -------------------------------- public methods -------------------------
    
    public Molecule getMolecule() {
        return molecule;
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public String getReactantId() {
        return reactantId;
    }

    public void setReactantId(String reactantId) {
        this.reactantId = reactantId;
    }
    
    @Override
    public Object clone() {
        // The molecule is cloned, but the id String is shared, which is harmless since Strings are
        // immutable. A null molecule makes this throw NullPointerException.
        return new Reactant(molecule.clone(), reactantId);        
    }

    // ---------------------------------- static methods -----------------------
    
    public static Reactant createReactant(byte[] struct) throws Exception {
        // Reads only the first structure in the bytes; the importer is closed in finally even if
        // reading fails.
        MolImporter mi = new MolImporter(new MolInputStream(new ByteArrayInputStream(struct)));
        try {
            mi.setQueryMode(false);
            Molecule molecule = mi.read();
            return new Reactant(molecule, null);
        } finally {
            mi.close();
        }
    }    
}
