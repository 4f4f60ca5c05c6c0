package beldetia.jchem.db.cdmarkush;

import beldetia.struc.Molecule;

public interface CDMarkushHandler {
    
    /**
     * CDMarkushUtil asks handlers in list order and takes the first that answers true for the
     * data.
     */
    public boolean isCompatible(byte[] data);
    
    /**
     * 
     * Based on a Markush structure, the method should return
     * a CDMarkushToDB object holding the data to be stored.
     *
     */
    public CDMarkushToDB createData(Molecule structure);
    
    /**
     * parse MarkushData object from the byte array data.
     * 
     * @param data byte array to parse the object from.
     * @return A CDMarkushFromDB object
     * @throws IllegalArgumentException if no MarkushData object could be parsed from the data.
     */
    public CDMarkushFromDB parseData(byte[] data) throws IllegalArgumentException;
}
