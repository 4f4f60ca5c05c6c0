/*
 * Holds three mutable cost figures, CPU, I/O and network, each a double set by the constructor and
 * replaceable through its setter; no range checks are made, so negative or NaN values are stored
 * and returned unchanged.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.costestim;

public class CostFactors {
    private double cpuCost;
    private double ioCost;
    private double networkCost;

    public CostFactors(double cpuCost, double ioCost, double networkCost) {
        this.cpuCost = cpuCost;
        this.ioCost = ioCost;
        this.networkCost = networkCost;
    }

    public double getCpuCost() {
        return cpuCost;
    }

    public double getIoCost() {
        return ioCost;
    }

    public double getNetworkCost() {
        return networkCost;
    }

    public void setCpuCost(double cpuCost) {
        this.cpuCost = cpuCost;
    }

    public void setIoCost(double ioCost) {
        this.ioCost = ioCost;
    }

    public void setNetworkCost(double networkCost) {
        this.networkCost = networkCost;
    }
}
