package beldetia.jchem.db;

import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransactionRollbackException;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

/**
 * Utility class to handle the exceptions thrown by interrupted SQL connections.
 */
public enum InterruptSQLHandler {

    INSTANCE;

    private static final Logger log = Logger.getLogger(InterruptSQLHandler.class.getName());

    /**
     * Sets the current thread name and handles the exceptions thrown by interrupt.
     * @param callable Callable
     * @param threadName The current thread will be renamed to this name.
     * @param <T> Type of the callable
     * @return Callable result
     * @throws Exception if an exception occurs
     */
    private <T> T handleInterrupt(Callable<T> callable, String threadName) throws Exception {
        // The old name is saved so the finally block can restore it however the call ends.
        String oldName = Thread.currentThread().getName();
        try {
            Thread.currentThread().setName(threadName);
            return callable.call();
        } catch (InterruptedException e) {
            //Pre/post query filter string can also cause interrupt
            log.fine("InterruptedException was thrown during "
                    + Thread.currentThread().getName()
                    + ". It was possible caused by interruption, or pre/post filter query option. Stopping ...");
            // The interrupt flag is set again so code further up the stack can still see the
            // interruption after the exception has been handled.
            Thread.currentThread().interrupt();
            // Each handled exception makes the call return null instead of throwing, so callers
            // must expect null for an interrupted query.
            return null;
        } catch (SQLNonTransientConnectionException e) {
            log.fine("SQLTransientConnectionException was thrown during "
                    + Thread.currentThread().getName()
                    + ", possible caused by interruption. Stopping ...");
            Thread.currentThread().interrupt();
            return null;
        } catch (SQLTransactionRollbackException e) {
            log.fine("SQLTransactionRollbackException was thrown during "
                    + Thread.currentThread().getName()
                    + ", possible caused by interruption. Stopping ...");
            Thread.currentThread().interrupt();
            return null;
        } finally { // reset old name
            Thread.currentThread().setName(oldName);
        }
    }

    /**
     * Creates a callable, that can rename the running SQL threads and handles shutdown exceptions.
     * @param callable Callable that executes the running query
     * @param threadName The current thread will be temporally renamed to this name.
     * @return Callable
     * @param <T> Type of the callable
     */
    public <T> Callable<T> addInterruptHandling(final Callable<T> callable, final String threadName) {
        // The wrapper runs on whichever thread calls it, so that thread is the one renamed.
        return new Callable<T>() {
            @Override
            public T call() throws Exception {
                return handleInterrupt(callable, threadName);
            }
        };
    }

}
