package beldetia.formats.documents.jchemoffice;

import beldetia.formats.MolFormatException;

import java.io.IOException;
import java.io.InputStream;

public interface IDocumentWriter{

    /**
     * It allows to add a molecule structure to the table of the document
     * @param moleculeData The data of the input molecule
     * @param location The location where the image should be added in the docuemnt
     * @throws MolFormatException
     * @throws IOException
     */
    void addStructure(IMoleculeData moleculeData, Location location) throws MolFormatException, IOException;
    
    /**
     * It Allows to add molecule structures to the end of the table
     * @param moleculeData The data of the input molecules
     * @param location The location where the image should be added in the docuemnt
     * @param cellCounter Molecule index in the table where the image should be added
     * @throws MolFormatException
     * @throws IOException
     */
    void addStructures(IMoleculeData[] moleculeData, Location location, int cellCounter) throws MolFormatException, IOException;
    
    /**
     * It Allows to add molecule structures to the end of the table
     * @param moleculeData The data of the input molecules
     * @param location The location where the image should be added in the docuemnt
     * @throws MolFormatException
     * @throws IOException
     */
    void addStructures(IMoleculeData[] moleculeData, Location location) throws MolFormatException, IOException;
    
    /**
     * Loads and handles an input document by specifying its name and type
     * @param fileName Name of the file
     * @param documentType Type of the document to handle
     */
    void load(String fileName, int documentType) throws MolFormatException, IOException;
    
    /**
     * Loads and handles an input document by specifying its stream and type
     * @param inputStream Stream of the file
     * @param documentType Type of the document to handle
     */
    void load(InputStream inputStream, int documentType) throws MolFormatException, IOException;
    
    /**
     * It allows to create and customize a new table before adding ot the existing document
     * @param rowCount Initial row count of the model
     * @param columnCount Initial column count of the model
     * @return Returns with the created model associated with the current version of the data
     */
    ITableModel createTableModel(int rowCount, int columnCount);
    
    /**
     * Adds a table to the document using the properties of the current table model
     * @param model Model of the table
     * @return Returns with the last added table's coordinates in the MS document
     * @throws IOException
     */
    Location addTable(ITableModel model) throws IOException;

    /**
     * Close the writer object and disposes all resources
     * @throws Throwable
     */
    void close() throws Throwable ;
}
