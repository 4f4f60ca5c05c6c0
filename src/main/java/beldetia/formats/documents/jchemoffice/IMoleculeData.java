package beldetia.formats.documents.jchemoffice;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Interface that shows the functionality of a moleucle data in document files
 */
public interface IMoleculeData {
    
    /**
     * Gets the molecule structure that is represented by the current molecule data
     * @throws MolFormatException
     */
    Molecule getMolecule() throws MolFormatException;
    
    /**
     * It creates a cloned molecule from the original reference for manipulation
     * @throws MolFormatException
     */
    Molecule createMolecule() throws MolFormatException;
    
    /**
     * Gets the format string representation of the molecule
     * @throws IOException
     */
    String getStructure() throws IOException;
    
    /**
     * Gets the format of the molecule
     */
    String getFormat();
    
    /**
     * Gets the ID of the molecule
     */
    String getId();
    
    /**
     * It allows to change the ID of the molecule
     */
    void setId(String id);
}
