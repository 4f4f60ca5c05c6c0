package beldetia.jchem.cartridge.sharedorajcsrv.costestim;

import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Holds the index and function cost estimation values of an operator,
 * with a static cache keyed by the sloppy operator name.
 */
public class OperatorCostFactors {
    private static final JCartLogger logger = JCartLogger.getLogger(OperatorCostFactors.class);

    /** "CPU;I/O;Network" */
    public static final String ELEMENT_SEPARATOR = ";";
    private SloppyOperatorName opName;
    private CostFactors indexCosts;
    private CostFactors funcCosts;
    /**
     * A plain static HashMap shared by all callers with no synchronization. A later cache call for
     * the same sloppy name replaces the earlier entry.
     */
    private static final Map<String,OperatorCostFactors> costEstimationCache = new HashMap<>();

    /**
     * Constructor.
     * @param opName
     * @param indexCosts
     * @param funcCosts
     */
    public OperatorCostFactors(String opName, CostFactors indexCosts, CostFactors funcCosts) {
        this.opName = new SloppyOperatorName(opName);
        this.indexCosts = indexCosts;
        this.funcCosts = funcCosts;
    }

    /**
     * Constructor.
     * @param opName Name of the operator or function.
     * @param costFactorsStr The index cost factors followed by the function cost factors,
     * each separated by {@link #ELEMENT_SEPARATOR}.
     */
    public OperatorCostFactors(String opName, String costFactorsStr) {
        // Throws IllegalArgumentException before parsing if the name holds no supported sloppy
        // name.
        this.opName = new SloppyOperatorName(opName);
        // Expects exactly six numeric tokens, index CPU, I/O and network, then the function ones,
        // for example "1.0;2.0;0.5;3.0;1.0;0.0". Fewer tokens throw NoSuchElementException, a
        // non-number throws NumberFormatException, and any extra tokens are ignored.
        StringTokenizer t = new StringTokenizer(costFactorsStr, ELEMENT_SEPARATOR);
        double cpuCost = Double.parseDouble(t.nextToken());
        double ioCost = Double.parseDouble(t.nextToken());
        double netCost = Double.parseDouble(t.nextToken());
        indexCosts = new CostFactors(cpuCost, ioCost, netCost);
        cpuCost = Double.parseDouble(t.nextToken());
        ioCost = Double.parseDouble(t.nextToken());
        netCost = Double.parseDouble(t.nextToken());
        funcCosts = new CostFactors(cpuCost, ioCost, netCost);
    }

    public CostFactors getFuncCosts() {
        return funcCosts;
    }

    public void setFuncCosts(CostFactors funcCosts) {
        this.funcCosts = funcCosts;
    }

    public CostFactors getIndexCosts() {
        return indexCosts;
    }

    public void setIndexCosts(CostFactors indexCosts) {
        this.indexCosts = indexCosts;
    }

    public SloppyOperatorName getOpName() {
        return opName;
    }

    /**
     * Returns the representation of the attributes, the order of indexCosts return value values
     * is CPU, I/O, Network, then all three of funcCosts, separated by {@link #ELEMENT_SEPARATOR}.
     */
    @Override
    public String toString() {
        // Produces the same six-token layout the string constructor parses, so the output can be
        // read back. It throws NullPointerException if either cost holder is null.
        return indexCosts.getCpuCost()+ELEMENT_SEPARATOR+indexCosts.getIoCost()
                +ELEMENT_SEPARATOR+indexCosts.getNetworkCost()+ELEMENT_SEPARATOR+
               funcCosts.getCpuCost()+ELEMENT_SEPARATOR+funcCosts.getIoCost()
                +ELEMENT_SEPARATOR+funcCosts.getNetworkCost();
    }

    public static OperatorCostFactors getCostFactorsFromCache(String opName) {
        // The lookup key is the sloppy name, not the full operator name, so "JC_CONTAINS" and
        // "CONTAINS_X" share one entry. An unsupported name throws IllegalArgumentException
        // instead of returning null.
        String sloppy = SloppyOperatorName.getMatchingSloppy(opName);
        // Returns null when nothing has been cached for this sloppy name.
        return costEstimationCache.get(sloppy);
    }

    public static void cache(OperatorCostFactors ocf) {
        String opName = ocf.getOpName().getSloppyName();
        // Stores the instance itself, so later setter calls on it are visible to every reader of
        // the cache.
        costEstimationCache.put(opName, ocf);
        if (logger.isDebugEnabled())
            logger.debug("costEstimation set for " + opName);
    }

}
