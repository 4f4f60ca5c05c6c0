/*
 * Serializable record of a task's id, name and total work amount.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import java.io.Serializable;

public class IndexingTask implements Serializable {

	public long taskId;

	public String taskName;

	public int totalWork;

}
