/*
 * Builds node sets for the RMI case. Each createDistributedNode call runs the loader again, so
 * every table gets a DistributedUsingRmiConnection over the node list current at that moment, and
 * the loader's exception is passed on to the caller.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;

import java.util.List;
import java.util.concurrent.Callable;

public class DistributedNodeRmiFactory implements DistributedNodeFactory {
	
	private final Callable<List<? extends SearchNode>> nodeListLoader;
	
	public DistributedNodeRmiFactory(Callable<List<? extends SearchNode>> nodeListLoader) {
		this.nodeListLoader = nodeListLoader;
	}
	
	@Override
	public DistributedNodes createDistributedNode(DistributedTableInfo distributedTableInfo, String jchemPropertiesTableName) throws Exception {
		// The last constructor argument is passed as null.
		return new DistributedUsingRmiConnection(nodeListLoader.call(), distributedTableInfo, jchemPropertiesTableName, null);
	}

	public static interface NodeListGetter {

		public List<? extends SearchNode> getNodeList();
		
	}
	
}
