/*
 * Holds two final switches that choose whether a generic tautomer is calculated for the query and
 * for the target.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

public class TautomerSearchParams implements Serializable {
	/**
	 * This fixed serialVersionUID keeps serialized instances compatible only as long as it stays
	 * unchanged.
	 */
	private static final long serialVersionUID = -3246098264660103661L;
	private final boolean calcTargetGenericTautomer;
	private final boolean calcQueryGenericTautomer;

	/**
	 * Parameter order is query then target, the reverse of the field order, so callers must pass
	 * the query flag first.
	 */
	public TautomerSearchParams(boolean calcQueryGenericTautomer, boolean calcTargetGenericTautomer) {
		this.calcQueryGenericTautomer = calcQueryGenericTautomer;
		this.calcTargetGenericTautomer = calcTargetGenericTautomer;
	}

	public boolean isCalcQueryGenericTautomer() {
		return calcQueryGenericTautomer;
	}

	public boolean isCalcTargetGenericTautomer() {
		return calcTargetGenericTautomer;
	}

	@Override
	public String toString() {
		return "TautomerGenInfo [calcTargetGenericTautomer=" + calcTargetGenericTautomer
				+ ", calcQueryGenericTautomer=" + calcQueryGenericTautomer + "]";
	}
}
