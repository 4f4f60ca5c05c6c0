package beldetia.jchem.db.distributed;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;

/**
 * Implement this for JVM local or RMI cases.
 */

public interface DistributedNodeFactory {

	public DistributedNodes createDistributedNode(DistributedTableInfo distributedTableInfo, String jchemPropertiesTableName) throws Exception;

}
