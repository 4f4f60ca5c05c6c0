/*
 * Carries a growing list of descriptor management entries for indexing. Each add builds a new
 * array one element longer, copies the old entries into it and puts the new entry last.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import java.io.Serializable;

/**
 * RMI transfer object for molecule descriptor management operations during indexing.
 *
 */
public class MolDescriptorOpsInfo implements Serializable {

	private MdManagementInfo[] mdManagementInfo = new MdManagementInfo[]{};

	public MolDescriptorOpsInfo() {
	}

	/**
	 * Passing a null array here makes a later addMdManagementData throw NullPointerException when
	 * addElem reads the array's length.
	 */
	public MolDescriptorOpsInfo(final MdManagementInfo[] mdManagementInfo) {
		this.mdManagementInfo = mdManagementInfo;
	}

	public void addMdManagementData(final MdManagementInfo mdManagementInfo) {
		this.mdManagementInfo = addElem(this.mdManagementInfo, mdManagementInfo);
	}

	private MdManagementInfo[] addElem(final MdManagementInfo[] array, final MdManagementInfo elem) {
		final MdManagementInfo[] rc = new MdManagementInfo[array.length+1];
		System.arraycopy(array, 0, rc, 0, array.length);
		rc[array.length] = elem;
		return rc;
	}

	public MdManagementInfo[] getMdManagementInfo() {
		return mdManagementInfo;
	}

}
