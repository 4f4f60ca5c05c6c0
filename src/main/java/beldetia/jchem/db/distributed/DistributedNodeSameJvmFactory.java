/*
 * Builds node sets that run inside this JVM: each table gets a DistributedNodesInSameJvm with the
 * node count fixed when the factory was built.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;

import java.io.IOException;

public class DistributedNodeSameJvmFactory implements DistributedNodeFactory {

	private final int nodeCount;

	public DistributedNodeSameJvmFactory(int nodeCount) throws IOException {
		this.nodeCount = nodeCount;
	}

	@Override
	public DistributedNodes createDistributedNode(DistributedTableInfo distributedTableInfo, String jchemPropertiesTableName) {
		return new DistributedNodesInSameJvm(nodeCount, distributedTableInfo, jchemPropertiesTableName);
	}

}
