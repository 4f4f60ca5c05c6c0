package beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj;

import java.io.Serializable;

/**
 * Collection of information about memory usage of the JVM and cached
 * tables in the Agent. It is the return value of the method
 * <code>getGlobalMemoryInfo</code> of 
 * <code>NodeAdmin</code> interface.
 */
public class GlobalMemoryInfo implements Serializable {
	/**
	 * Public mutable fields are filled on the node and read by the caller after RMI transfer.
	 */
	private static final long serialVersionUID = 4311618567906810992L;
	
	/**
	 * The total amount of memory available to the JVM.
	 */
	public long totalJvmMemory;
	/**
	 * The amount of free memory in the JVM. This includes the not yet
	 * allocated memory as well.
	 */
	public long freeJvmMemory;
	/**
	 * The maximum memory available to the JVM.
	 */
	public long maxJvmMemory;
	/**
	 * Details about the cached tables and created indexes in the JVM.
	 */
	public String[][] cachedTables;
	/**
	 * The address of the Database server node where the agent is running.
	 */
	public String node;
}
