/*
 * Collects string keys for index options, their allowed values and a few numeric defaults used
 * during indexing as interface fields, which Java makes implicitly public, static and final.
 * Classes can implement the interface or name the fields directly; nothing here holds state or
 * logic.
 */
package beldetia.jchem.cartridge.sharedorajcsrv;

/**
 * Constants used along indexing.
 */
public interface IndexingConstants {

    // Index options
    int DEFAULT_PROGRESS_REFRESHPERIOD = 1000;
    String OPTNAME_DELMD = "delMd";
    String OPTNAME_INSERT_SESSION_COUNT = "insSessCnt";


    String OPTNAME_CRDFLMDTB              = "createDefaultMdTable";
    String OPTNAME_ADDMD                   = "addMd";
    String OPTNAME_ADDMDCONF              = "addMdConf";
    String OPTNAME_DELMDCONF              = "delMdConf";
    String OPTNAME_ADD_DFLT_MDCONF = "addDfltMdConf";
    String OPTNAME_REFRESHPERIOD      = "refreshPeriod";
    String OPTNAME_ERRORTABLENAME   = "errorTableName";
    String OPTNAME_AUTOCALCCT          = "AUTOCALCCT";
    String OPTNAME_DEL_AUTOCALCCT = "delAutoCalcCt";
    String OPTNAME_ADD_AUTOCALCCT = "addAutoCalcCt";
    String OPTNAME_STD_CONF             = "STD_CONFIG";
    String OPTNAME_STD_CONF_SQL       = "STD_CONF:SQL";
    
    String OPTNAME_GENTAUT_PROTCHIR       = "genericTautomerProtectsChirality";
    
    String IDX_SUBTYPE_OPTVALUE_FINGERPRINT = "fp";
    
    /**
     * Error-handling modes are told apart only by these short codes, so each must stay distinct
     * from the others.
     */
    String ERRORHANDLING_MODE_FAIL_IMMEDIATELY = "y";
    String ERRORHANDLING_MODE_FAIL_AT_COMPLETION = "n";
    /** Persistent, never failing mode. */ 
    String ERRORHANDLING_MODE_PERSIST_NEVER_FAIL = "nfp";
    /** Never failing mode. */ 
    String ERRORHANDLING_MODE_NEVER_FAIL = "nf";
    /**
     * The default is bound to the fail-immediately constant rather than to its literal, so
     * changing that code changes the default too.
     */
    String ERRORHANDLING_MODE_DEFAULT = ERRORHANDLING_MODE_FAIL_IMMEDIATELY;

    String HALT_ON_ERROR_OPTION_KEY = "haltOnError";
    String HALT_ON_BADFORM_OPTION_KEY = "haltOnBadFormat";
	
	String OPTNAME_TAUTOMER_DUPLICATE_SEARCH = "TDF";
	
	String OPTNAME_STRUCTURE_TYPE = "structureType";


    String OPTNAME_DUPLICATE_FILTERING = "DUPLICATEFILTERING";
    
    String OPTNAME_LOAD_CACHE = "loadCache";

    
    /** Indicates whether the IDX_TYPE.name is the index table's base name (true) or
     * a separate attribute (false). */
    boolean IDXTBL_XTENDS_IDXNAME = true; // !!!ALWAYS TRUE!!!!
    
    int EARLY_CDID_BLOCK_SIZE = 100;
}
