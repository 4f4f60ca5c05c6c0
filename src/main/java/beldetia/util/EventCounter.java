/*
 * Sliding-window limiter: addWithCheck records the current time only when the events in the last
 * period milliseconds stay within maxEventCount. With the one-argument constructor maxEventCount
 * is 0, so every event is refused until setMaxEventCount is called.
 */
package beldetia.util;

import java.util.Date;
import java.util.Vector;

public class EventCounter{

	long period;
	int maxEventCount;

	Vector<Long> v = new Vector<Long>();

	public EventCounter(long period){
		this.period = period;
	}

	public EventCounter(long period, int maxEventCount){
		this.period = period;
		this.maxEventCount = maxEventCount;
	}

	/**
	 * Example: period 1000, max 2, events at 0 and 500; a call at 1200 drops 0, keeps 500 and is
	 * accepted. Refused calls are not recorded.
	 */
	public synchronized boolean addWithCheck(){
		long now = new Date().getTime();
		long periodAgo = now-period;
		// drop events that are older than the period
		while (!v.isEmpty() && v.elementAt(0) < periodAgo){
			v.removeElementAt(0);
		}
		if (v.size()+1 <= maxEventCount || maxEventCount == EventCounter.UNLIMITED){
			v.addElement(new Long(now));
			return true;
		}
		return false;
	}

	/**
	 * Expired events are pruned only inside addWithCheck, so this count can include them.
	 */
	public int getNumberOfSearchesForCurrentPeriod(){
		return v.size();
	}



	public static final int UNLIMITED = Integer.MAX_VALUE;

	public int getMaxEventCount(){
		return maxEventCount;
	}


	public void setMaxEventCount(int maxEventCount){
		this.maxEventCount = maxEventCount;
	}


}
