/*
 * Streams reaction products from a queue filled by a reactor to a remote caller in chunks.
 * getNextProducts blocks on the queue until it has resultChunkSize strings or meets the end
 * marker. After the marker, the queue reference is cleared so later calls return null. A Throwable
 * found in the queue is stored and rethrown on that call and every later one. dispose releases the
 * remote task and then stops the reactor.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.server.task.RemoteTask;
import beldetia.jchem.cartridge.servlets.react.JCartReactor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ReactProducts;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReactProductsImpl implements ReactProducts {

    private static Logger logger = Logger.getLogger(ReactProductsImpl.class.getName());

    /**
     * Holds product strings, Throwables or the JCartReactor.POISON end marker. It is set to null
     * once the marker is taken.
     */
    private LinkedBlockingQueue<?> productQueue;
    private JCartReactor jCartReactor;
    /**
     * With 0 or less the size check never matches, so one call drains the queue until the end
     * marker.
     */
    private int resultChunkSize;
    /**
     * The first error taken from the queue; once set, every later call rethrows it.
     */
    private Throwable error;

    private RemoteTask remoteTask;

    public ReactProductsImpl(SessionInfo userInfo, String userAssignedOpId, String taskDescription,
            LinkedBlockingQueue<?> productQueue, JCartReactor jCartReactor, int resultChunkSize)
            throws IOException {
        // Registers this object as a remote task for the session under the caller's operation id.
        remoteTask = new RemoteTask(this, userInfo, userAssignedOpId, 0);

        this.productQueue = productQueue;
        this.jCartReactor = jCartReactor;
        this.resultChunkSize = resultChunkSize;
    }

    /**
     * Gets the next product structures, up to resultChunkSize. null implies end.
     */
    @Override
    public String[] getNextProducts() throws RemoteException {
        try {
            if (hasPreviousMarkerOrError()) {
                return null;
            }
            ArrayList<String> newProducts = new ArrayList<String>();
            // take blocks until the producer supplies an item, so this call waits for products.
            String product = getNextProductFromQueue();
            StringBuffer debugBuffer = null;
            if (logger.isLoggable(Level.FINE)) {
                debugBuffer = new StringBuffer();
            }
            while (product != null) {
                if (debugBuffer != null) {
                    if (debugBuffer.length() > 0) {
                        debugBuffer.append(";");
                    }
                    debugBuffer.append(product);
                }
                newProducts.add(product);
                // A full chunk is returned at once. For example, with chunk size 3 and 7 products,
                // calls return 3, 3 and then 1 product, and the next call returns null.
                if (newProducts.size() == resultChunkSize) {
                    String[] prodArray = new String[newProducts.size()];
                    newProducts.toArray(prodArray);
                    if (debugBuffer != null) {
                        logger.fine("Returning " + debugBuffer.toString());
                    }
                    return prodArray;
                }
                product = getNextProductFromQueue();
            }
            // Reached only after the end marker: any remaining products are returned, or null if
            // there are none.
            return returnLeftOver(newProducts);
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    /**
     * A stored error is checked before the queue, so an error outranks end of stream.
     */
    private boolean hasPreviousMarkerOrError() throws Throwable {
        if (error != null) {
            throw error;
        } else {
            return productQueue == null;
        }
    }

    private String getNextProductFromQueue() throws Throwable {
        Object obj = productQueue.take();
        // The marker is compared by identity.
        if (obj == JCartReactor.POISON) {
            //end, further calls should return null
            productQueue = null;
            return null;
        } else if (obj instanceof Throwable) {
            error = (Throwable) obj;
            throw error;
        } else {
            return (String) obj;
        }
    }

    private String[] returnLeftOver(ArrayList<String> newProducts) {
        if (newProducts.size() > 0) {
            String[] prodArray = new String[newProducts.size()];
            newProducts.toArray(prodArray);
            if (logger.isLoggable(Level.FINE)) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < prodArray.length; i++) {
                    String prod = prodArray[i];
                    if (sb.length() > 0) {
                        sb.append(";");
                    }
                    sb.append(prod);
                }
                logger.fine("Returning " + sb.toString());
            }
            return prodArray;
        } else {
            return null;
        }
    }

    /**
     * Disposes the remote task and stops the reactor.
     */
    @Override
    public void dispose() throws RemoteException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("dispose called");
        }
        try {
            // The reactor is stopped in the finally block even if task disposal fails, and errors
            // from each step are handled separately.
            try {
                remoteTask.dispose();
            } catch (Throwable tbl) {
                RmiExceptionHandler.handleError(logger, tbl);
            }
        } finally {
            try {
                jCartReactor.stop();
            } catch (Throwable throwable) {
                RmiExceptionHandler.handleError(logger, throwable);
            }
        }
    }

    /**
     * No memory usage or description is reported; callers receive null.
     */
    @Override
    public Long getMemoryUsage() throws Exception {
        return null;
    }

    @Override
    public String getDescription() throws Exception {
        return null;
    }
}
