package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.logging.LogRecord;

/**
 * RMI interface of jccrmiserver's ErrorCache service.
 *
 */
public interface ErrorCache extends Remote {
   /**
    * Getting errors removes them from the cache unless this is turned off per session.
    */
   boolean REMOVE_RECORDS_WHEN_ACCESSED_DEFAULT = true;
   /**
    * 4 * 7 * 24 * 3600 * 1000 = 2,419,200,000 ms; the 4L keeps the product from overflowing int.
    */
   long DEFAULT_EMPTY_SESSIONERRORS_EXPIRATION_TIME = 4L * 7 * 24 * 3600 * 1000;         // 4 weeks
   /**
    * 600,000 ms fits in int arithmetic, then widens to long.
    */
   long DEFAULT_ERROR_CLEANUP_INTERVAL = 10 * 60 * 1000;                                 // 10 minutes
   /**
    * 3,600,000 ms.
    */
   long DEFAULT_ERROR_EXPIRATION_TIME = 60 * 60 * 1000;                                  // 1 hour

   /**
    * Sets the interval of executing the cleanup procedure.
    * @param interval
    */
   void setCleanUpInterval(long interval) throws RemoteException;

   /**
    * Adds one error record to the cache.
    * @param sessionId
    * @param er
    */
   void addErrorRecord(String sessionId, ErrorRecord er) throws RemoteException;

   /**
    * Gets errors from the specified session. If removeWhenAccessed flag is true, returned
    * ErrorRecords are removed from the cache.
    *
    * @param sessionId the session ID.
    * @param minDateTime first error time.
    * @param maxTraceSize max number of traces
    * @return an array of ErrorRecord objects.
    */
   ErrorRecord[] getErrors(String sessionId, Long minDateTime, int maxTraceSize) throws RemoteException;

   /**
    * Get errors count
    * @param sessionId
    * @return the number of errors
    * @throws RemoteException
    */
   int getErrorCount(String sessionId) throws RemoteException;

   /**
    * Remove all errors from the given session.
    * @param sessionId
    */
   void clearCache(String sessionId) throws RemoteException;

   /**
    * Sets the expiration time of errors for a given session.
    * @param sessionId
    * @param milliSec
    * @throws RemoteException
    */
   void setErrorRecordExpirationTime(String sessionId, long milliSec) throws RemoteException;

   /**
    * Sets the expiration time of empty arrays.
    * @param sessionId
    * @param milliSec
    * @throws RemoteException
    */
   void setEmptySessionErrorsExpirationTime(String sessionId, long milliSec) throws RemoteException;

   /**
    * When set to <code>true</code>, the ErrorRecords are removed
    * from the cache when they were read.
    *
    * @param sessionId
    * @param b
    * @throws RemoteException
    */
   void setRemoveRecordsOnAccess(String sessionId, boolean b) throws RemoteException;

   /**
    * Accepts a client-side log record, and adds it to the server-side Logger.
    *
    * @param logRecord
    * @throws RemoteException
    */
   void addTraceToServerSideLog(final LogRecord logRecord) throws RemoteException;
}
