/*
 * Pairs a target fingerprint byte array with the metadata screening parameters. The array is
 * stored and returned by reference, so a caller's later changes show through the getter, and
 * toString formats the bytes through JCartLogFunctions.toString.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogFunctions;

import java.io.Serializable;

public class ScreenParams implements Serializable {
	private byte[] targetFp;
	private MdScreenParams mdScreenParams;
	
	public ScreenParams(byte[] targetFp, MdScreenParams mdScreenParams) {
		this.targetFp = targetFp;
		this.mdScreenParams = mdScreenParams;
	}

	public byte[] getTargetFp() {
		return targetFp;
	}

	public MdScreenParams getMdScreenInfo() {
		return mdScreenParams;
	}

	@Override
	public String toString() {
		return "ScreenParams [targetFp=" + JCartLogFunctions.toString(targetFp)
				+ ", mdScreenInfo=" + mdScreenParams + "]";
	}
}
