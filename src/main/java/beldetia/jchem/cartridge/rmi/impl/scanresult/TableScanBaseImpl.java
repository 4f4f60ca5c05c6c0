/*
 * Base for remote table scans. The constructor records the index name for the scan's index table
 * in a static reverse map and wraps the scan in a RemoteTask whose timeout comes from the options.
 * getNextHits and getId both ping that task; getNextHits then defers to the subclass's
 * getNextHits0 and routes any failure through RmiExceptionHandler. Options are parsed into
 * CxOptions on first use and the haltOnError flag is cached from them.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.rmi.impl.RmiExceptionHandler;
import beldetia.jchem.cartridge.server.task.RemoteTask;
import beldetia.jchem.cartridge.server.task.TimeWatchedTask;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.CxOptions;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public abstract class TableScanBaseImpl implements TableScan {

    private static final Logger logger = Logger.getLogger(TableScanBaseImpl.class.getName());

    /**
     * Maps a qualified index table name to schema.indexName; it is shared by all scans, and this
     * class only adds or overwrites entries, so a later scan on the same table replaces the value.
     */
    private static final ConcurrentHashMap<String, String> idxNameReverseMap =
            new ConcurrentHashMap<String, String>();

    private TableScanInfo tableScanInfo;

    /**
     * Filled on first use; two threads may both parse the options, and the last write wins.
     */
    private volatile CxOptions cxOptions;

    private volatile Boolean haltOnError;

    private TimeWatchedTask task;

    public TableScanBaseImpl(TableScanInfo tableScanInfo) throws IOException {

        idxNameReverseMap.put(
                tableScanInfo.getIndexTableQName(),
                tableScanInfo.getIndexSchemaName() + "." + tableScanInfo.getIndexName());

        this.tableScanInfo = tableScanInfo;
        task = new RemoteTask(this, tableScanInfo.getSessionInfo(),
                tableScanInfo.getUserAssignedId(), getScanResultTimeout(tableScanInfo));

    }

    /**
     * Reads resultTimeout from the options: absent gives -1, "30" gives 30, and a non-numeric
     * value throws NumberFormatException.
     */
    public static int getScanResultTimeout(TableScanInfo tableScanInfo) {

        CxOptions cxOptions = new CxOptions(tableScanInfo.getOptions());
        String timeout = cxOptions.getStringValue("resultTimeout");
        if (timeout == null) {

            return -1;

        } else {

            return Integer.parseInt(timeout);

        }

    }

    @Override
    public void dispose() throws Exception {

        task.dispose();

    }

    @Override
    public Long getMemoryUsage() throws Exception {

        return null;

    }

    @Override
    public String getDescription() throws Exception {

        return null;

    }

    @Override
    public long getId() throws RemoteException {

        // The id is whatever ping returns, so every getId call also pings the task.
        return task.ping();

    }

    @Override
    public byte[][] getNextHits() throws RemoteException {

        try {

            task.ping();
            return getNextHits0();

        } catch (Throwable throwable) {

            RmiExceptionHandler.handleError(logger, throwable);
            // handleError is expected not to return; the null return is reached only if it does.
            assert false;
            return null;

        }

    }

    protected int getThreadCount(String workerCountPropertyName) throws IOException {

        return getThreadCount(tableScanInfo, workerCountPropertyName);

    }

    /**
     * A positive thread count in the scan info wins, so 3 is used as is, while 0 or a negative
     * value defers to JccConfig's value for the named property.
     */
    public static int getThreadCount(TableScanInfo tableScanInfo, String workerCountPropertyName)
            throws IOException {

        int threadCount = tableScanInfo.getThreadCount();
        if (threadCount <= 0) {

            threadCount = JccConfig.getInstance().
                    getThreadCount(workerCountPropertyName);

        }

        return threadCount;

    }

    /**
     * Same rule as above, but a non-positive count falls back to the given default instead of a
     * config property.
     */
    public static int getThreadCount(TableScanInfo tableScanInfo, int defaultThreadCount)
            throws IOException {

        int threadCount = tableScanInfo.getThreadCount();
        if (threadCount <= 0) {

            threadCount = defaultThreadCount;

        }

        return threadCount;

    }

    @Override
    public String toString() {

        return getClass().getName() + "[super=" + super.toString() + ",tableScanInfo="
                + tableScanInfo + "]";

    }

    protected abstract byte[][] getNextHits0() throws Exception;

    public static final String getIndexNameByIdxTableQName(String idxTableQName) {

        return idxNameReverseMap.get(idxTableQName);

    }

    protected CxOptions getCxOptions() {

        if (cxOptions == null) {

            cxOptions = new CxOptions(tableScanInfo.getOptions());

        }

        return cxOptions;

    }

    protected boolean getHaltOnError() {

        if (haltOnError == null) {

            // Defaults to true when the option is absent.
            haltOnError = getCxOptions().getBoolValue("haltOnError", true);

        }

        return haltOnError;

    }

}
