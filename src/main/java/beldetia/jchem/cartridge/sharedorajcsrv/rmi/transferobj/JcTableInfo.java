package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import java.io.Serializable;

/**
 * Transfer Object for carrying the information about a JChem table through the
 * RMI boundary.
 */
public class JcTableInfo implements Serializable {
    /**
     * Values for the operation field; only one applies per transfer.
     */
    public static final int CREATE_JCPROPTABLE = 0;
    public static final int CREATE = 1;
    public static final int REGENERATE = 2;
    public static final int DROP = 3;
    public static final int LIST = 4;
    
    public String tableName;
    public String options;
    public String jcPropTableName;
    public String colDefs;

    public int[] fpProps;
    public String standardizerConfig;
    public boolean absoluteStereo;
    
    public SessionInfo sessionInfo;
    public int operation;
}
