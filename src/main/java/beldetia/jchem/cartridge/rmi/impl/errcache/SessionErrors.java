/*
 * Holds one session's error records in arrival order with their insertion times, and tracks since
 * when the list has been empty. ErrorCacheImpl's clean-up pass calls removeOldErrors and then
 * isEmptyLongEnough to decide whether to drop the session, and addRecord clears the empty mark.
 * Reads may remove the records they return, a per-session choice defaulting to true.
 */
package beldetia.jchem.cartridge.rmi.impl.errcache;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

class SessionErrors {

	private List<ErrorRecordWrapper> errors;
	
	/**
	 * Null while records exist or before any emptiness check; checkEmpty sets it only if null, so
	 * repeated checks do not move it forward.
	 */
	private volatile Date emptySince;
	private volatile boolean removeRecordsWhenAccessed;
	private volatile long errorRecordExpirationTime;
	private volatile long emptySessionErrorsExpirationTime;
	
	public SessionErrors() {
		super();
		this.errors = new Vector<ErrorRecordWrapper>();
		// The 1000l keeps the product in long: 2,419,200,000 ms (28 days) exceeds the int maximum
		// of 2,147,483,647; the record expiry below, 3,600,000 ms, is one hour.
		this.emptySessionErrorsExpirationTime = 1000l * 60 * 60 * 24 * 7 * 4;
		this.errorRecordExpirationTime = 1000l * 60 * 60;
		this.removeRecordsWhenAccessed = true;
	}
	public synchronized void addRecord(ErrorRecord errorRecord){
		this.emptySince = null;
		this.errors.add(new ErrorRecordWrapper(errorRecord));
	}
	public synchronized void removeOldErrors() {
		Date olderThan = null;
		Iterator<ErrorRecordWrapper> iter = this.errors.iterator();
		while (iter.hasNext()) {
			// The cutoff is computed once, and only if the list is non-empty: with a one-hour
			// expiry, a record added 61 minutes ago is removed, one added 59 minutes ago stays.
			if (olderThan == null)
				olderThan = this.olderThan(this.errorRecordExpirationTime);
			ErrorRecordWrapper wrapper = iter.next();
			if (wrapper.timeStamp.before(olderThan)) {
				iter.remove();
			}
		}
		this.checkEmpty();
	}
	public synchronized ErrorRecord[] getErrorRecords(int count) {
		List<ErrorRecord> l = new ArrayList<ErrorRecord>();
		Iterator<ErrorRecordWrapper> iter = this.errors.iterator();
		for (int i = 0; iter.hasNext() && i < count; i++) {
			ErrorRecord record = iter.next().errorRecord;
			l.add(record);
			if (this.removeRecordsWhenAccessed)
				iter.remove();
		}
		ErrorRecord[] records = new ErrorRecord[l.size()];
		l.toArray(records);
		return records;
	}
	public synchronized ErrorRecord[] getErrorRecords(
			Long scanId, int count) {
		List<ErrorRecord> l = new ArrayList<ErrorRecord>();
		Iterator<ErrorRecordWrapper> iter = this.errors.iterator();
		// i counts every record examined, skipped ones included, so count bounds records looked
		// at: with count 2 and the first two records from another scan, the result is empty.
		for (int i = 0; iter.hasNext() && i < count; i++) {
			ErrorRecord record = iter.next().errorRecord;
			if (scanId != null)
				if (record.getScanId() != scanId.intValue())
					continue;
			l.add(record);
			if (this.removeRecordsWhenAccessed)
				iter.remove();
		}
		// Only an unfiltered read can mark the session empty.
		if (scanId == null)
			this.checkEmpty();
		ErrorRecord[] records = new ErrorRecord[l.size()];
		l.toArray(records);
		return records;
	}
	public synchronized int getErrorCount() { 
		return this.errors.size();
	}
	public synchronized void clearErrors() {
		this.errors.clear();
		this.checkEmpty();
	}
	public synchronized boolean isEmptyLongEnough() {
		if (this.emptySince == null)
			return false;
		// True once the list has stayed empty longer than emptySessionErrorsExpirationTime.
		return this.emptySince.before(
			this.olderThan(this.emptySessionErrorsExpirationTime));
	}
	public void setEmptySessionErrorsExpirationTime(
			long emptySessionErrorsExpirationTime) {
		this.emptySessionErrorsExpirationTime = 
						emptySessionErrorsExpirationTime;
	}
	public void setErrorRecordExpirationTime(
			long errorRecordExpirationTime) {
		this.errorRecordExpirationTime = errorRecordExpirationTime;
	}
	public void setRemoveRecordsOnAccess(boolean removeRecordsWhenAccessed) {
		this.removeRecordsWhenAccessed = removeRecordsWhenAccessed;
	}
	private void checkEmpty() {
		if (this.errors.size() == 0 && this.emptySince == null)
			this.emptySince = new Date();
	}
	private Date olderThan(long expirationTime) {
		// Current time minus expirationTime; anything earlier counts as expired.
		return new Date(new Date().getTime() - expirationTime);
	}
}
