package beldetia.jchem.db;

/**
* Constants used in transfer methods to indicate structure types.
*
*/
public interface Transfer {
    /**
    * Used in transfer methods to indicate MDL mol file as
    * the structure type.
    */
    static final int MOLFILE = 1;

    /**
    * Used in transfer methods to indicate MDL sd file as
    * the structure type.
    */
    static final int SDFILE = 2;

    /**
    * Used in transfer methods to indicate SMILES as
    * the structure type.
    */
    static final int SMILES = 3;

    /**
    * Used in transfer methods to indicate MDL rd file as the data type.
    */
    static final int RDFILE = 5;

    /**
     * Used in transfer methods to indicate MRV as the data type.
     */
    static final int MRV = 6;

    /**
    * Used in transfer methods to indicate MDL reaction file as
    * the reaction type.
    */
    static final int RXNFILE = 7;

    /**
    * Used in transfer methods to indicate mol2 file as
    * the structure type.
    */
    static final int MOL2FILE = 8;

    /**
    * Used in transfer methods to indicate INChI as the structure type.
    */
    static final int INCHI = 9;

    /**
    * Used in transfer methods to indicate SMARTS as
    * the structure type.
    */
    static final int SMARTS = 11;

    /**
     * Used in transfer methods to indicate Beldetia Extended SMILES as
     * the structure type.
     */
    static final int CXSMILES = 12;
    
    /**
     * Used in transfer methods to indicate Beldetia Extended SMARTS as
     * the structure type.
     */
    static final int CXSMARTS = 13;

}
