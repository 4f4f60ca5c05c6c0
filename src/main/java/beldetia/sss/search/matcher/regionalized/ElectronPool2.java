/*
 * Holds the bond count and electron range carried by a graph edge, and makes each change to them
 * undoable through the matcher's logger.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.sss.search.matcher.RegionMatchingLogger;

import org.jgrapht.graph.DefaultEdge;

/**
 * An ElectronPool2 (EP) Class representing the net electron donation between
 * two {@link IRegion}s.
 */
public class ElectronPool2 extends DefaultEdge {

    private static final long serialVersionUID = 1L;
    /**
     * Must be set before any setter is called, since every setter logs through it.
     */
    RegionMatcher matcher;

    private int bondCount = 0;

    private int electronMin = 0;

    private int electronMax = 0;

    public int getElectronMin() {
        return electronMin;
    }

    public int getElectronMax() {
        return electronMax;
    }

    public int getBondCount() {
        return bondCount;
    }

    /**
     * Logs a snapshot of all three values taken before the assignment, so reverting the log in
     * reverse order restores each earlier state.
     */
    public void setElectronMin(int newElectronMin) {
        matcher.getLogOut().addChange(createElectronPoolStateReverter());
        electronMin = newElectronMin;
    }

    public void setElectronMax(int newelectronMax) {
        matcher.getLogOut().addChange(createElectronPoolStateReverter());
        electronMax = newelectronMax;
    }

    public void setBondCount(int newbondCount) {
        matcher.getLogOut().addChange(createElectronPoolStateReverter());
        bondCount = newbondCount;
    }

    private RegionMatchingLogger.RevertibleRegionMatchingChange createElectronPoolStateReverter() {
        final int[] state = saveState();
        return new RegionMatchingLogger.RevertibleRegionMatchingChange() {
            @Override
            public void revert() {
                loadState(state);
            }
        };
    }

    public int[] saveState() {
        return new int[] { bondCount, electronMin, electronMax };
    }

    /**
     * Expects the order written by saveState: bond count, minimum, maximum. Assigns the fields
     * directly, so reverting adds nothing to the log.
     */
    public void loadState(int[] savedState) {
        this.bondCount = savedState[0];
        this.electronMin = savedState[1];
        this.electronMax = savedState[2];
    }

}
