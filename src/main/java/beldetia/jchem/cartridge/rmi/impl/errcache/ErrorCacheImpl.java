/*
 * Keeps error records per session id in memory behind one process-wide instance, and runs a daemon
 * thread that periodically drops expired records and sessions that stayed empty too long. Every
 * map access, including the clean-up pass, happens while holding this object's monitor. The
 * clean-up thread releases that monitor only while waiting, and open, close and setCleanUpInterval
 * also use the monitor to signal it. close only works after a successful open: it stops the
 * thread, waits for its acknowledgement and empties the map.
 */
package beldetia.jchem.cartridge.rmi.impl.errcache;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ErrorCache;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ErrorCacheImpl 
	implements ErrorCache, Runnable {
	
	private enum Status {
		STOPPED, STARTING, RUNNING, STOPPING
	}
	
	/**
	 * The instance is created on the first instance() call, and class initialization guarantees it
	 * is created once.
	 */
	private static class SingletonHolder {
		public static final ErrorCacheImpl instance = new ErrorCacheImpl();
	}
	
	private static final Logger logger = 
		Logger.getLogger(ErrorCacheImpl.class.getName());

	private static final Logger oracleTraceLogger =
        Logger.getLogger("beldetia.jchem.cartridge.oracleTraceLog");
	
	/**
	 * Guarded by this object's monitor, not by the map itself.
	 */
	private Map<String, SessionErrors> bySessionIdErrMap;
	
	private CountDownLatch openLatch;
	
	/**
	 * Milliseconds between clean-up passes; open resets it to 10 * 60 * 1000 = 600000 (ten
	 * minutes), and it goes straight to Object.wait, where 0 means wait until notified.
	 */
	private volatile long errorCleanUpInterval;
	
	private volatile Status status;
	
	private ErrorCacheImpl() {
		bySessionIdErrMap = new HashMap<String, SessionErrors>();
		status = Status.STOPPED;
	}

	/**
	 * Allowed only from STOPPED; if interrupted while waiting for the thread to start, it returns
	 * quietly with status left at STARTING.
	 */
	public synchronized void open() {
		if (this.status != Status.STOPPED)
			throw new IllegalArgumentException("I am not stopped");
		this.status = Status.STARTING;
		this.errorCleanUpInterval = 10 * 60 * 1000;
		try {
			startCleanUpThread();
		} catch (InterruptedException ie) {
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, ie.getMessage(), ie);
			return;
		}
		this.status = Status.RUNNING;
	}

	public synchronized void close()
		throws InterruptedException {
		if (this.status == Status.RUNNING) {
			this.status = Status.STOPPING;
			// Wakes the clean-up thread from its timed wait so it sees STOPPING and leaves its
			// loop; the wait below releases the monitor so that thread can run, and returns on its
			// final notify.
			this.notify();
			this.wait();
			this.bySessionIdErrMap.clear();
			this.status = Status.STOPPED;
		} else
			throw new IllegalStateException("I am not running");
	}
	
	public void run() { // : clean up thread
		// Counted down before entering the synchronized loop: open holds the monitor while
		// awaiting this latch, so taking the monitor first would block both threads.
		this.openLatch.countDown();
		this.cycleThroughCleanUp();
	}
	
	private synchronized void cycleThroughCleanUp() {
		while (this.status != Status.STOPPING) {
			try {
				if (logger.isLoggable(Level.FINE))
					logger.fine("Sleeping " + this.errorCleanUpInterval + "...");
				// Ends on timeout or on a notify; a notify from setCleanUpInterval therefore
				// triggers a pass at once.
				this.wait(this.errorCleanUpInterval);
				if (this.status != Status.STOPPING)
					this.cleanUp();
			} catch (Throwable t) {
				if (logger.isLoggable(Level.SEVERE))
					logger.log(Level.SEVERE, t.getMessage(), t);
			}
		}
		// Acknowledges close, which is waiting on the monitor.
		this.notify();
	}
	
	private void cleanUp() { 
		// looks through all open sessions and removesthe old error records,
		// then checks if the sessions are empty for a longer time and if so
		// removes it
		if (logger.isLoggable(Level.FINE))
			logger.fine("Starting clean up");
		Iterator<String> sidIterator = 
						this.bySessionIdErrMap.keySet().iterator();
		while (sidIterator.hasNext()) {
			String sessionId = sidIterator.next();
			SessionErrors sessionErrors = 
							this.bySessionIdErrMap.get(sessionId);
			if (sessionErrors == null)
				continue;
			sessionErrors.removeOldErrors();
			// Removing through the iterator avoids a ConcurrentModificationException from the
			// ongoing key-set iteration.
			if (sessionErrors.isEmptyLongEnough())
				sidIterator.remove();
		}
	}
		
	public synchronized void addErrorRecord(
			String sessionId, ErrorRecord errorRecordecord) {
		if (logger.isLoggable(Level.FINER))
			logger.finer("sessionId=" + sessionId + ", " + 
							"errorRecord=" + errorRecordecord);
		SessionErrors sessionErrors = this.getSessionErrors(sessionId);
		sessionErrors.addRecord(errorRecordecord);
	}
	
	public static ErrorCacheImpl instance() {
		return SingletonHolder.instance;
	}
	
	public long getCleanUpInterval() { 
		return this.errorCleanUpInterval;
	}
	
	public synchronized void setCleanUpInterval(long cleanUpInterval) {
		this.errorCleanUpInterval = cleanUpInterval;
		// Wakes the clean-up thread so the new interval applies now instead of after the old wait
		// ends.
		this.notify();
	}
	
	private void startCleanUpThread() throws InterruptedException{
		this.openLatch = new CountDownLatch(1);
		// One daemon thread, so the clean-up loop never keeps the JVM alive.
		ExecutorService cleanUpThreads = Executors.newFixedThreadPool(1, 
			new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = Executors.defaultThreadFactory().newThread(r);
					t.setDaemon(true);
					return t;
				}
			});
		cleanUpThreads.submit(this);
		this.openLatch.await();
	}

	/**
	 * Creates and stores an entry on first use, so clearCache and the setters create one for an
	 * unknown id, while getErrors and getErrorCount do not.
	 */
	private SessionErrors getSessionErrors(
			String sessionId) {
		SessionErrors sessionErrors = this.bySessionIdErrMap.get(sessionId);
		if (sessionErrors == null) {
			sessionErrors = new SessionErrors();
			this.bySessionIdErrMap.put(sessionId, sessionErrors);
		}
		return sessionErrors;
	}
	
	public synchronized int getSessionErrorsCount() {
		return this.bySessionIdErrMap.size();
	}
	
	public synchronized ErrorRecord[] getErrors(
			String sessionId, Long scanId, int count) {
		SessionErrors sessionErrors = this.bySessionIdErrMap.get(sessionId);
		if (sessionErrors == null)
			return new ErrorRecord[0];
		ErrorRecord[] errRecords = sessionErrors.getErrorRecords(scanId, count);
		if (logger.isLoggable(Level.FINE))
			logger.fine("Returning " + errRecords.length + " record(s)...");
		return errRecords;
	}
	
	public synchronized int getErrorCount(String sessionId) {
		if (logger.isLoggable(Level.FINE))
			logger.fine("sessionId=" + sessionId);
		SessionErrors sessionErrors = this.bySessionIdErrMap.get(sessionId);
		if (sessionErrors == null) {
			if (logger.isLoggable(Level.FINE))
				logger.fine("No errors found for sessionId=" + sessionId);
			return 0;
		}
		return sessionErrors.getErrorCount();
	}
	public synchronized void clearCache(String sessionId) {
		SessionErrors sessionErrors = this.getSessionErrors(sessionId);
		sessionErrors.clearErrors();
	}
	public synchronized void setErrorRecordExpirationTime(String sessionId, 
			long expirationTime) {
		SessionErrors sessionErrors = this.getSessionErrors(sessionId);
		sessionErrors.setErrorRecordExpirationTime(expirationTime);
	}
	public synchronized void setEmptySessionErrorsExpirationTime(
			String sessionId, long emptySessionErrorsExpirationTime) {
		SessionErrors sessionErrors = this.getSessionErrors(sessionId);
		sessionErrors.setEmptySessionErrorsExpirationTime(
								emptySessionErrorsExpirationTime);
	}
	public synchronized void setRemoveRecordsOnAccess(String sessionId, 
				boolean removeRecordsWhenAccessed) {
		SessionErrors sessionErrors = this.getSessionErrors(sessionId);
		sessionErrors.setRemoveRecordsOnAccess(removeRecordsWhenAccessed);
	}

    public void addTraceToServerSideLog(LogRecord logRecord) {
        try {
            // If logging throws, the stack trace and the record go to standard error instead.
            oracleTraceLogger.log(logRecord);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("serversidelog: "+logRecord);
        }
    }
}
