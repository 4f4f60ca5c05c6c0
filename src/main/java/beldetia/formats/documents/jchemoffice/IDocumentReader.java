package beldetia.formats.documents.jchemoffice;

import java.util.ArrayList;

/**
 * Each reader returns the hidden structures found in the document's tables.
 */
public interface IDocumentReader{
    /**
     * Gets all hidden structures from the visible tables of the actual document instance
     */ 
    ArrayList<MoleculeMap> getAllStructures() throws Throwable;
}
