package beldetia.jchem.cartridge.sharedorajcsrv;

/**
 * Utility class with table type constants.
 */
public class SharedTableTypeConstants {

    /**
     * Throws so that even reflective instantiation fails.
     */
    private SharedTableTypeConstants() {
        throw new UnsupportedOperationException("This class contains only static methods.");
    }
    
    
    
    /**
     * Returns the default table type: Molecules. 
     * 
     * @return the table type: {@link #getMolecules()}.
     */
    public static int getDefault() {
        return getMolecules();
    }



    /**
     * The constant of the table type: Molecules. 
     * 
     * @return the MOLECULES constant with value: 0.
     */
    public static int getMolecules() {
        // The codes 0..4 must stay distinct, because SharedJchemBaseOptions maps each one back to
        // a single name.
        return 0;
    }
    
    /**
     * The constant of the table type: Reactions. 
     * 
     * @return the REACTIONS constant with value: 1.
     */
    public static int getReactions() {
        return 1;
    }
    
    /**
     * The constant of the table type: AnyStructures. 
     * 
     * @return the ANY_STRUCTURES constant with value: 2.
     */
    public static int getAnyStructures() {
        return 2;
    }
    
    /**
     * The constant to the table type: Markush.  
     * 
     * @return the MARKUSH constant with value: 3.
     */
    public static int getMarkush() {
        return 3;
    }
    
    /**
     * The constant to the table type: Query.  
     * 
     * @return the QUERY constant with value: 4.
     */
    public static int getQuery() {
        return 4;
    }
    
    /**
     * Returns true if given tableType is Markush.
     * 
     * @param tableType Table type.
     * @return true if given tableType is Markush.
     */
    public static boolean isMarkush(int tableType) {
        return tableType == getMarkush();
    }
    
    /**
     * Returns true if given tableType is Query.
     * 
     * @param tableType Table type.
     * @return true if given tableType is Query.
     */
    public static boolean isQuery(int tableType) {
        return tableType == getQuery();
    }
    
}
