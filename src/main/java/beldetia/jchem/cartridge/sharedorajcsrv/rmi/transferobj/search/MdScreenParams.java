/*
 * Bundles a metadata object and a screen configuration string as a serializable pair that is set
 * once in the constructor and only read afterwards; toString relies on MdMetaData's own toString.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;

import java.io.Serializable;

public class MdScreenParams implements Serializable {
	private MdMetaData mdmeta;
	private String screenConfiguration;
	
	public MdScreenParams(MdMetaData mdmeta, String screenConfiguration) {
		this.mdmeta = mdmeta;
		this.screenConfiguration = screenConfiguration;
	}

	public MdMetaData getMdmeta() {
		return mdmeta;
	}

	public String getScreenConfiguration() {
		return screenConfiguration;
	}

	@Override
	public String toString() {
		return "MdScreenParams [mdmeta=" + mdmeta + ", screenConfiguration="
				+ screenConfiguration + "]";
	}
}
