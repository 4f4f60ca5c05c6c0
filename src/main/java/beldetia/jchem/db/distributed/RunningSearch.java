package beldetia.jchem.db.distributed;

public class RunningSearch {

	// >=0 if only one node is used
	// -1 if all nodes are used
	private final Integer usedNode;

    private final boolean[] isRunning;
    private final boolean[] availableNewHits;
    
    /**
     * usedNode -1 means every node is polled; any other value means only that index is, and an
     * out-of-range value leaves all flags false. Example: nodeCount 3, usedNode 1 gives {false,
     * true, false}.
     */
    public RunningSearch(int nodeCount, int usedNode) {
        this.usedNode = Integer.valueOf(usedNode);
        isRunning = new boolean[nodeCount];
        // setting up pull order: if only one node is used get results only from there
        // if more then one node is involved get results from all involved node
        if (usedNode != -1) {
            for (int i = 0; i < isRunning.length; i++) {
                isRunning[i] = (i == usedNode) ? true : false;
            }
        } else {
            for (int i = 0; i < isRunning.length; i++) {
                isRunning[i] = true;
            }
        }
        
        // initially we assume that all running nodes have results
        availableNewHits = isRunning.clone();

    }
    
    public int getUsedNode() {
        return usedNode;
    }
    
    /**
     * The live array is returned, so callers update the state in place.
     */
    public boolean[] getIsRunningArray() {
        return isRunning;
    }

    public boolean[] getAvailableNewHitsArray() {
        return availableNewHits;
    }


}
