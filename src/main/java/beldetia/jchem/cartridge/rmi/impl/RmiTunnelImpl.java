/*
 * Serves table-administration requests sent through a single generic remote entry point. process
 * hands each request to processUc, which dispatches on its runtime type. A UserInfo updates the
 * shared connection manager, and a JcTableInfo selects create, regenerate, drop or list by its
 * operation code. Each table operation obtains a ConnectionHandler from the JccConnectionManager
 * singleton for that request and closes it in a finally block. Any failure, including a rejected
 * request, leaves process and purgeConnectionCache only as a RemoteException built by
 * RmiExceptionHandler.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.sharedorajcsrv.SharedJchemBaseOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.RmiTunnel;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.JcTableInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.util.ConnectionHandler;
import beldetia.util.CxOptions;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RmiTunnelImpl implements RmiTunnel {

    private static Logger logger = Logger.getLogger(RmiTunnelImpl.class.getName());


    public Object process(Object param) throws RemoteException {
        try {
            return processUc(param);
        }
        catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            // handleError always throws, so this return only satisfies the compiler.
            return null;
        }
    }


    /**
     * Only the list operation returns a value, the table names; every other request returns null.
     * A null request fails at getClass with a NullPointerException, which process still converts.
     */
    private Object processUc(Object obj) throws Exception {
        if (logger.isLoggable(Level.FINE)) logger.fine("Starting to process " + obj);

        if (obj instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) obj;
            getCm().changeUserInfo(userInfo);

            return null;
        }
        else if (obj instanceof JcTableInfo) {
            JcTableInfo jcTableInfo = (JcTableInfo) obj;
            // operation codes: 1 create, 2 regenerate, 3 drop, 4 list
            switch (jcTableInfo.operation) {
                case 1:
                    createJcTable(jcTableInfo);
                    break;
                case 2:
                    regenerateJcTable(jcTableInfo);
                    break;
                case 3:
                    dropJcTable(jcTableInfo);
                    break;
                case 4:
                    return listJcTable(jcTableInfo);
                default:
                    throw new IllegalArgumentException("Invalid op code: " + jcTableInfo.operation);
            }
        }
        else {
            throw new IllegalArgumentException("Invalide parameter type: " + obj.getClass().getName());
        }

        return null;
    }


    public static JccConnectionManager getCm() throws Exception {
        return JccConnectionManager.getInstance();
    }

    
    /**
     * Fingerprint sizes start from per-table-type defaults and are replaced all together when
     * fpProps is given.
     */
    private void createJcTable(JcTableInfo jcTableInfo) throws Exception {
        // converting to CxOptions for parsing and delegating parameters
        String[] allowedOptions = {"ctColCfg",
                                   "tableType"};
        
        // Only ctColCfg and tableType are accepted from the request's option string.
        CxOptions opts = new CxOptions(allowedOptions, jcTableInfo.options);
        Map<String, String> ctColConfig = getChemTermColsCfg(opts);
        int tableType = getTableType(opts);
        
        ConnectionHandler ch = getCm().getConnectionHandler(jcTableInfo);

        try {
            // Creates the property table on first use, before any structure table is made.
            if (!DatabaseProperties.propertyTableExists(ch)) {
                DatabaseProperties.createPropertyTable(ch);
            }
            
            // tableType indexes these default arrays, so the value from getTableType must be a
            // valid index into each of them.
            int numberOfInts = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tableType];
            int numberOfOnes = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tableType];
            int numberOfEdges = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tableType];
            
            if (jcTableInfo.fpProps != null) {
                // fpProps holds the fingerprint length in bits, bits per pattern and pattern
                // length. The length becomes whole ints, so 512 gives 16 and 500 truncates to 15.
                numberOfInts = jcTableInfo.fpProps[0] / 32;
                numberOfOnes = jcTableInfo.fpProps[1];
                numberOfEdges = jcTableInfo.fpProps[2];
            }
            
            StructureTableOptions   tableOptions = new StructureTableOptions(jcTableInfo.tableName, tableType);
            tableOptions.setFpNumberOfInts(numberOfInts);
            tableOptions.setFpNumberOfOnes(numberOfOnes);
            tableOptions.setFpNumberOfBonds(numberOfEdges);
            tableOptions.setExtraColumnDefinitions(jcTableInfo.colDefs);
            tableOptions.setStandardizerConfig(jcTableInfo.standardizerConfig);
            tableOptions.setAbsoluteStereo(jcTableInfo.absoluteStereo);
            tableOptions.setChemTermColsConfig(ctColConfig);
            
            UpdateHandler.createStructureTable(ch, tableOptions);
            // The commit happens only when creation succeeds; on an exception the finally block
            // closes the handler without committing.
            ch.getConnection().commit();
        }
        finally {
            JccConnectionManager.getInstance().close(ch);
        }
    }
    
    
    /**
     * Reads the option as text and leaves its translation, including a missing value, to
     * SharedJchemBaseOptions.
     */
    public static int getTableType(CxOptions opts) {
        String ttString = opts.getStringValue("tableType");
        return SharedJchemBaseOptions.tableTypeStringToInt(ttString);
    }
     
     
    /**
     * Parses "key=value" pairs separated by semicolons, splitting each at its first '=' and
     * upper-casing the key: "mw=a;logp=b=c" gives {MW=a, LOGP=b=c}. StringTokenizer skips empty
     * segments, a later duplicate key overwrites an earlier one, and a segment without '=' is
     * rejected. An absent option yields null rather than an empty map.
     */
    public static Map<String, String> getChemTermColsCfg(CxOptions opts) {
        String      optionName = "ctColCfg";
        String      ctColCfgString = opts.getStringValue(optionName);
        
        if (ctColCfgString == null) {
            return null;
        }
        
        Map<String, String> map = new HashMap<String, String>();
        StringTokenizer st = new StringTokenizer(ctColCfgString, ";");
        while(st.hasMoreTokens()) {
            String ss = st.nextToken();
            final int eqsPos = ss.indexOf('=');
            
            if (eqsPos == -1) {
                throw new IllegalArgumentException("Invalid format for " + optionName + ": " + ss);
            }

            map.put(ss.substring(0, eqsPos).toUpperCase(), ss.substring(eqsPos + 1));
        }
        
        return map;
    }

    
    /**
     * Recomputes the stored data for the table, enabling standardization exactly when a
     * standardizer configuration is supplied. Unlike the other operations, it connects the handler
     * explicitly before use.
     */
    public void regenerateJcTable(JcTableInfo jcTableInfo) throws Exception {
        ConnectionHandler ch = getCm().getConnectionHandler(jcTableInfo);
        ch.connectToDatabase();
        
        try {
            UpdateHandler.recalculateTable(ch, jcTableInfo.tableName, jcTableInfo.standardizerConfig != null, jcTableInfo.standardizerConfig, null, null, null);    
        } finally {
            getCm().close(ch);
        }
    }
    
    
    private void dropJcTable(JcTableInfo jcTableInfo) throws Exception {
        ConnectionHandler ch = getCm().getConnectionHandler(jcTableInfo);
        try {
            UpdateHandler.dropStructureTable(ch, jcTableInfo.tableName);
        } finally {
            getCm().close(ch);
        }
    }
    
    
    /**
     * Each name is followed by the literal "{sep}", so tables A and B give "A{sep}B{sep}" and no
     * tables give an empty string.
     */
    private String listJcTable(JcTableInfo jcTableInfo) throws Exception {
        ConnectionHandler ch = getCm().getConnectionHandler(jcTableInfo);
        
        try {
            StringBuffer b = new StringBuffer();
            DatabaseProperties dbProps = new DatabaseProperties(ch, false);
            Vector<String> v = dbProps.getStructureTableNames();
            for (Iterator<String> iter = v.iterator(); iter.hasNext(); ) {
                String tableName = iter.next();
                b.append(tableName).append("{sep}");
            }
            
            return b.toString();
        } finally {
            getCm().close(ch);
        }
    }


    /**
     * Failures from the manager reach the client as a RemoteException; success returns nothing.
     */
    public void purgeConnectionCache(String userName) throws RemoteException {
        try {
            getCm().purgeCache(userName);
        }
        catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }
}
