/*
 * Holds shared configuration keys, option names and default values for the cartridge. It also
 * offers a ready-made empty structure in both string and InputData form.
 */
package beldetia.jchem.cartridge.sharedorajcsrv;

import beldetia.jchem.base.persist.impl.InputData;

public interface JccConfigConstants {
    public static final String UNINITIALIZED_STRING = "UNINITIALIZED_STRING";
    /**
     * This is an MDL molfile in V2000 form with a title line, zero atom and bond counts and the M
     * END terminator, so it describes a structure with no atoms or bonds.
     */
    public static final String EMPTY_STRUCTURE_AS_STRING = "\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END";
    /**
     * It is created once when the interface initialises, and every user shares this single static
     * instance.
     */
    public static final InputData EMPTY_STRUCTURE_AS_INPUTDATA = new InputData(
            EMPTY_STRUCTURE_AS_STRING);
    /**
     * This is a single space, so the value is not an empty string.
     */
    public static final String EMPTY_SMILES = " ";
    /**
     * This is null, so comparisons against it must handle null.
     */
    public static final String EMPTY_STRUCTURE_FLAGS = null;
    /**
     * All four length limits share the same value, 4000.
     */
    public static final int VARCHAR_PROPNAME_LENGTH = 4000;
    public static final int VARCHAR_PROPVAL_LENGTH = 4000;
    public static final int CD_FORMULA_LENGTH = 4000;
    public static final int SORTABLE_FORMULA_LENGTH = 4000;
    public static final String MDSCREENCONFIG_OPTNAME = "screenConfig";
    public static final String MARKUSH_DESCRIPTOR_SHORT_NAME = "MSCR";
    public static final String STRUCTURE_CACHEID_KEY = "structure.cache.id";
    /**
     * This semicolon separator is paired with STRUCTURE_CACHEID_KEY.
     */
    public static final String STRUCTURE_CACHEID_LISTSEP = ";";
    public static final String MARKUSH_SCREENING_JCCCONFIG_KEY = "markush.screening.enabled";
    /**
     * JChemConfig context attribute for enabling FP screening for Markush
     * structures.
     */
    public static final String MARKUSH_FP_SCREENING_JCCCONFIG_KEY = "markush.fp.screening.enabled";
    public static final String DB_ENCODING_KEY = "db.encoding.key";
    public static final String INDEXING_IS_ASYNCH_KEY = "beldetia.jchem.cartridge.indexingIsAsynch";
    /**
     * Default value paired with INDEXING_IS_ASYNCH_KEY.
     */
    public static final boolean INDEXING_IS_ASYNCH_BY_DEFAULT = true;
    /**
     * Key of the setting that enables setting the connection appinfo.
     */
    public static final String SET_CONNECTION_APPINFO_KEY = "servlets.connection.appinfo.enabled";

    /**
     * JChemConfig context attribute for enabling server side log during JSP
     * execution
     */
    public static final String SERVER_SIDE_JSP_LOG_ENABLED = "serverSideJspLogEnabled";
    public static final String MARVIN_SERVICES_CONFIG_FILE_KEY = "marvin.services.config.file";
    public static final String MARVIN_SERVICES_CONFIG_KEY = "marvin.services.config";

    /**
     * Distributed cartridge related configuration keys
     */

    public static final String CDID_LIST_CONVERTER = "beldetia.jchem.cartridge.resultset.cdid2rowidconverter";
    public static final String MAX_FETCH_SIZE = "beldetia.jchem.cartridge.resultset.maxFetchSize";
    public static final String JCC_LOCAL_CXN_HOME = "jcc.local.beldetia.home";
    public static final String SEARCH_NODE_LIST = "search.node.list.file";
    public static final String NODES_USE_CONNECTION_FOR_SEARCH = "distributed.nodes.use.connection";
    public static final String NODES_USE_CONNECTION_FOR_CACHELOAD = "distributed.nodes.use.connection.cacheload";
    public static final String DISABLE_NODE_ADMIN_SERVICE = "disable.node.admin.service";
    public static final String DISTRIBUTED_IN_SAME_JVM = "distributed.in.same.jvm";
    public static final String SAME_JVM_CACHE_COUNT = "distributed.cache.count";
    /**
     * Default paired with SAME_JVM_CACHE_COUNT, which gives three caches.
     */
    public static final int SAME_JVM_CACHE_COUNT_DEFAULT = 3;
    public static final String JCSERVER_MAXMEM = "jcserver.maxmem";
    public static final boolean DEFAULT_LOAD_CACHE = false;
    /**
     * Default directory of the license files.
     */
    public static final String DEFAULT_LICENSE_FILE_DIRECTORY = "licenses";
}
