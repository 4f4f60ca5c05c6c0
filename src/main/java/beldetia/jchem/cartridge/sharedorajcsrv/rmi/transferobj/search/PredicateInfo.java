/*
 * Holds a numeric range and an operator flag for a search predicate; a missing bound is stored as
 * NaN.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

public class PredicateInfo implements Serializable {
	private double  start;
	private double  stop;
	private int 	opFlag;

	/**
	 * A null start or stop becomes Double.NaN, so callers must test with Double.isNaN, since NaN
	 * never equals itself.
	 */
	public PredicateInfo(final Double start, final Double stop, final int opFlag) throws Exception {
		this.start = (start == null) ? Double.NaN : start.doubleValue();
		this.stop = (stop == null) ? Double.NaN : stop.doubleValue();
		this.opFlag = opFlag;
	}

	public double getStart() {
		return start;
	}

	public double getStop() {
		return stop;
	}

	public int getOpFlag() {
		return opFlag;
	}
	
	/**
	 * Formats as start/stop/opFlag, so start 0.8, stop null and flag 2 give 0.8/null/2.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(nullOrDouble(start));
		sb.append("/");
		sb.append(nullOrDouble(stop));
		sb.append("/");
		sb.append(getOpFlag());
		return sb.toString();
	}
	
	private String nullOrDouble(double v) {
		return Double.isNaN(v) ? "null" : String.valueOf(v);
	}
}
