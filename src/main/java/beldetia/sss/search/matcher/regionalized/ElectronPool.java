/*
 * Treats an edge between two regions of a matching graph as a pool holding a bond count and a
 * closed electron range, and moves bonds and electrons between pools as matching proceeds. Growing
 * a pool draws the same amount from the pools linking each non-logical endpoint to the unmatched
 * region, and a pool whose bond count reaches zero leaves the graph. Count changes and edge
 * removals are logged so the matcher's logger can undo them in reverse order; inconsistent counts
 * raise ElectronImbalanceException.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.sss.search.matcher.RegionMatchingLogger;

import org.jgrapht.Graph;

public class ElectronPool extends ElectronPool2 {

    private static final long serialVersionUID = 1L;

    /**
     * Graph in which this pool is an edge; its endpoints are read from here on each call.
     */
    private Graph<IRegion, ElectronPool> g;

    /**
     * Region vertex that the donating pools connect to.
     */
    private IRegion unmatched;

    /**
     * Starts with zero bonds and the range [0..0], without logging anything.
     */
    public ElectronPool(RegionMatcher matcher, Graph<IRegion, ElectronPool> g, IRegion unmatched) {
        this.matcher = matcher;
        this.g = g;
        this.unmatched = unmatched;
    }

    public ElectronPool(RegionRepresentative regionRepresentative, RegionMatcher matcher,
            Graph<IRegion, ElectronPool> g, IRegion unmatched) {
        // matcher must be set first, because each setter below logs through matcher.getLogOut().
        this.matcher = matcher;
        this.g = g;
        this.unmatched = unmatched;
        setBondCount(regionRepresentative.bondCnt);
        setElectronMin(regionRepresentative.eCnt);
        setElectronMax(regionRepresentative.eCnt);
    }

    public void expand(boolean isOriginalBondAromatic) {

        IRegion r1 = g.getEdgeSource(this);
        IRegion r2 = g.getEdgeTarget(this);
        // The endpoints' constraints are combined with ExpansionConstraint.min, and that single
        // constraint is taken from each donor pool and added here.
        ExpansionConstraint constraint = ExpansionConstraint.min(r1.expansionConstraint(), r2.expansionConstraint());

        ElectronPool um1 = g.getEdge(r1, unmatched);
        ElectronPool um2 = g.getEdge(r2, unmatched);

        if (!r1.isLogical()) {
            if (um1 != null) {

                um1.subtract(constraint, isOriginalBondAromatic);

            } else {
                throw new ElectronImbalanceException("valid region has no more bonds to donate!");
            }
        }

        if (!r2.isLogical()) {
            if (um2 != null) {

                um2.subtract(constraint, isOriginalBondAromatic);

            } else {
                throw new ElectronImbalanceException("valid region has no more bonds to donate!");
            }
        }

        // The addition and both subtractions finish before any validate call, since validate may
        // drop an emptied donor from the graph and trigger region validation.
        add(constraint);

        if (!r1.isLogical()) {
            um1.validate();
        }

        if (!r2.isLogical()) {
            um2.validate();
        }
    }

    void validate() {
        if (getBondCount() <= 0) {

            // remove this from the matcher easily
            IRegion v1 = g.getEdgeSource(this);
            IRegion v2 = g.getEdgeTarget(this);

            g.removeEdge(this);
            RegionMatchingLogger r = matcher.getLogOut();
            // v1 and v2 hold the endpoints read before removal, while the graph still held this
            // edge.
            r.addChange(RegionMatchingLogger.createEdgeRemovalChange(g, this, v1,
                    v2));

            matcher.validateRegion(v1);
            matcher.validateRegion(v2);

        }
    }

    /**
     * Example: with range [2..4], raise 2 gives [4..4], while raise 3 would give 5 > 4 and throws.
     */
    void raiseMinimum(int raise) {
        if (raise + getElectronMin() > getElectronMax()) {
            throw new ElectronImbalanceException("predicted overflow");
        }
        setElectronMin(getElectronMin() + raise);
    }

    /**
     * Fixes the pool to exactly min + i electrons. Example: range [2..6] and i = 3 give [5..5]; i
     * = 5 exceeds the span 4 and throws.
     */
    void closingElectronCount(int i) {
        if (i > (getElectronMax() - getElectronMin())) {
            throw new ElectronImbalanceException("EP overload");
        } else {
            int e = getElectronMin() + i;
            setElectronMax(e);
            setElectronMin(e);

            IRegion v1 = g.getEdgeSource(this);
            IRegion v2 = g.getEdgeTarget(this);

            matcher.validateRegion(v1);
            matcher.validateRegion(v2);

        }
    }

    /**
     * Interval subtraction: taking [c..d] from [a..b] yields [a-d..b-c], the widest range still
     * possible. Example: 3 bonds with [4..8] minus a constraint needing 1 bond with [2..4] leaves
     * 2 bonds with [0..6] before clamping.
     */
    private void subtract(ExpansionConstraint constraint, boolean isOriginalBondAromatic) {
        setBondCount(getBondCount() - constraint.neededBonds());
        setElectronMin(getElectronMin() - constraint.maxElectrons());
        setElectronMax(getElectronMax() - constraint.minElectrons());

        // these two ifs clamp the electron range to what the remaining bonds
        // can hold

        if (getElectronMax() > ExpansionConstraint.TAUTOMER_REGION.maxElectrons() * getBondCount()) {

            setElectronMax(ExpansionConstraint.TAUTOMER_REGION.maxElectrons() * getBondCount());

        }

        if (getElectronMin() < ExpansionConstraint.TAUTOMER_REGION.minElectrons() * getBondCount()) {

            setElectronMin(ExpansionConstraint.TAUTOMER_REGION.minElectrons() * getBondCount());

        }

        if (getElectronMax() < ExpansionConstraint.TAUTOMER_REGION.minElectrons() * getBondCount()) {
            // the remaining bonds cannot get enough electrons; this is only
            // tolerated if the original bond is aromatic
            if (isOriginalBondAromatic) {
                // nothing to do for an originally aromatic bond
            } else {
                throw new ElectronImbalanceException("energy underflow");
            }
        }

        // The source region's valence checker, when present, caps the maximum further; a minimum
        // above that cap is an overflow.
        final ValenceChecker valenceChecker = g.getEdgeSource(this).getValenceChecker();
        int maxElectronCount = ExpansionConstraint.TAUTOMER_REGION.maxElectrons() * getBondCount();

        if (valenceChecker != null) {
            maxElectronCount = Math.min(maxElectronCount, valenceChecker.getMaxRemainingElectronCount());
        }

        setElectronMax(Math.min(getElectronMax(), maxElectronCount));

        if (getElectronMin() > maxElectronCount) {
            throw new ElectronImbalanceException("energy overflow");
        }
    }

    /**
     * Interval addition: [a..b] plus [c..d] gives [a+c..b+d]; each of the three setters logs its
     * own change.
     */
    private void add(ExpansionConstraint constraint) {
        setBondCount(getBondCount() + constraint.neededBonds());
        setElectronMin(getElectronMin() + constraint.minElectrons());
        setElectronMax(getElectronMax() + constraint.maxElectrons());
    }

    public boolean canExpand() {
        return true;
    }

    @Override
    public String toString() {
        return String.format("b: %d e: [%d..%d]", getBondCount(), getElectronMin(), getElectronMax());

    }
}
