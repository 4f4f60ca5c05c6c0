/*
 * Tracks electron bookkeeping while query bonds are matched to target bonds during a
 * tautomer-aware search. It uses an undirected graph whose vertices are query regions, target
 * regions and fixed auxiliary bond-type regions, and whose edges are ElectronPool objects. The
 * constructor links every region to the unmatched vertex and sets up the target valence checkers
 * and the hydrogen and isotope checkers. putMatch then fixes a target bond type, checks valence,
 * expands the shared pool of the two regions and runs the checkers. validateRegion sums pool
 * bounds to lock a region or tighten its pools. Graph edits and bond changes are logged for
 * revert, and close is called at the end to validate the remaining regions.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.common.util.ArrayTools;
import beldetia.sss.search.matcher.BondPair;
import beldetia.sss.search.matcher.RegionMatchingLogger;
import beldetia.struc.BondType;
import beldetia.struc.MolBond;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.graph.SimpleGraph;

public class RegionMatcher {

    /**
     * SimpleGraph allows neither self loops nor parallel edges, so a pair of regions shares at
     * most one ElectronPool, and getSharedElectronPool relies on that.
     */
    private Graph<IRegion, ElectronPool> g = new SimpleGraph<IRegion, ElectronPool>(ElectronPool.class);

    private Regionalized q;
    private Regionalized t;

    private IRegion unmatched = AuxilaryRegion.unMatched;

    private EvolvingGenericTautomer evolvingGenericTautomer;
    /**
     * Run in list order by putMatch: hydrogen count first, then the mass-2 check, then the mass-3
     * check.
     */
    List<GenericTautomerSearchChecker> checkers;

    /**
     * validateRegion returns at once for these; the auxiliary regions are locked from the start,
     * so they are never validated.
     */
    private Set<IRegion> lockedRegions = new HashSet<IRegion>();
    
    /**
     * Replaceable through setLogOut; the isotope checkers fetch it through getLogOut on every
     * match, so a replacement also applies to them.
     */
    private RegionMatchingLogger regionMatchingLogger = new RegionMatchingLogger();

    RegionMatcher(Regionalized rq, Regionalized rt) {
        this.q = rq;
        this.t = rt;

        // auxilaries
        {
            g.addVertex(AuxilaryRegion.unMatched);
            lockedRegions.add(AuxilaryRegion.unMatched);
            g.addVertex(AuxilaryRegion.eSingleBond);
            lockedRegions.add(AuxilaryRegion.eSingleBond);
            g.addVertex(AuxilaryRegion.eDoubleBond);
            lockedRegions.add(AuxilaryRegion.eDoubleBond);
            g.addVertex(AuxilaryRegion.eTripleBond);
            lockedRegions.add(AuxilaryRegion.eTripleBond);
            g.addVertex(AuxilaryRegion.eAromatic);
            lockedRegions.add(AuxilaryRegion.eAromatic);
            g.addVertex(AuxilaryRegion.eCoordinate);
            lockedRegions.add(AuxilaryRegion.eCoordinate);
            g.addVertex(AuxilaryRegion.eAnyBond);
            lockedRegions.add(AuxilaryRegion.eAnyBond);
            g.addVertex(AuxilaryRegion.eSorDBond);
            lockedRegions.add(AuxilaryRegion.eSorDBond);
            g.addVertex(AuxilaryRegion.eSorABond);
            lockedRegions.add(AuxilaryRegion.eSorABond);
            g.addVertex(AuxilaryRegion.eDorABond);
            lockedRegions.add(AuxilaryRegion.eDorABond);
        }

        // vertices
        {
            for (RegionRepresentative regionRepresentative : rq.regions) {
                g.addVertex(regionRepresentative);
                // Each region starts with an edge to the unmatched vertex, so every region has at
                // least one pool before any match.
                g.addEdge(regionRepresentative, unmatched, new ElectronPool(regionRepresentative, this, g, unmatched));
            }
            // Must exist before the loop below, because each target valence checker is given it.
            evolvingGenericTautomer = new EvolvingGenericTautomer(rt.regions, t.genericTautomer);
            for (RegionRepresentative regionRepresentative : rt.regions) {
                g.addVertex(regionRepresentative);
                g.addEdge(regionRepresentative, unmatched, new ElectronPool(regionRepresentative, this, g, unmatched));
                // Only target regions get valence checkers; putMatch calls them only for
                // non-logical target regions.
                regionRepresentative.addValenceChecker(t.genericTautomer, t.kekuleOrigMol, evolvingGenericTautomer, this);
            }
            
            checkers = new ArrayList<GenericTautomerSearchChecker>();
            checkers.add(new HydrogenCountChecker(q.kekuleOrigMol, evolvingGenericTautomer, t.kekuleOrigMol));
            checkers.add(new IsotopeHCountChecker(q.kekuleOrigMol, rt.regions, t.kekuleOrigMol, 2, this));
            checkers.add(new IsotopeHCountChecker(q.kekuleOrigMol, rt.regions, t.kekuleOrigMol, 3, this));
        }
    }

    /**
     * Looks up ElectronPool of rq, rt and asks it if it can expand
     */
    @Deprecated
    public boolean isMatchingBond(int qBondIdx, int tBondIdx) {
        // Unlike putMatch, this neither fixes bond types nor expands the pool; it only asks
        // whether expansion is possible.
        IRegion rq = q.getRegionForBond(qBondIdx);
        IRegion rt = t.getRegionForBond(tBondIdx);
        if (rq.isLogical() && rt.isLogical()) {
            return true; // considering 2 logical for a match without any constraints.
        }

        ElectronPool shep = getSharedElectronPool(rq, rt);
        return shep.canExpand();
    }

    private ElectronPool getSharedElectronPool(IRegion rq, IRegion rt) {
        // The graph is undirected, so the order of rq and rt does not matter; a new edge is logged
        // so a revert removes it again.
        ElectronPool e = g.getEdge(rq, rt);
        if (e == null) {
            g.addEdge(rq, rt, e = new ElectronPool(this, g, unmatched));
            regionMatchingLogger.addChange(RegionMatchingLogger.createEdgeAdditionChange(g, e));
        }
        return e;
    }

    /**
     * Looks up ElectronPool of rq, rt and expands it.
     */
    public boolean putMatch(BondPair bondPair) {
        int qBondIdx = bondPair.qBondIdx;
        int tBondIdx = bondPair.tBondIdx;
        
        // Aromaticity is taken from the target generic tautomer, and it steers both the query-side
        // region lookup and the pool expansion.
        final boolean isOriginalBondAromatic = t.genericTautomer.getBond(tBondIdx).getBondType() == BondType.AROMATIC;
        
        IRegion rq = q.getRegionForBond(qBondIdx, isOriginalBondAromatic); // this may return an AuxilaryRegion
        IRegion rt = t.getRegionForBond(tBondIdx);
        
        // Nothing is logged or changed in this case.
        if (rq.isLogical() && rt.isLogical()) {
            return true; // considering 2 logical for a match without any constraints.
        }

        final MolBond bond = evolvingGenericTautomer.getMol().getBond(tBondIdx);
        
        // The old type is logged before fixRegionBond changes it, so reverting the log restores
        // the bond even when a later step fails.
        RegionMatchingLogger.RevertibleRegionMatchingChange bondChange = createEvolvingGenericTautomerBondChangeLog(bond, bond.getType());
        regionMatchingLogger.addChange(bondChange);
        evolvingGenericTautomer.fixRegionBond(tBondIdx, q.kekuleOrigMol.getBond(qBondIdx).getType());

        // On a failed valence check the bond change stays in place but is already logged; the
        // caller is expected to revert.
        if (!rt.isLogical() && !rt.getValenceChecker().fixRegionBond(tBondIdx, q.kekuleOrigMol.getBond(qBondIdx).getType())) {
            return false;
        }
        
        ElectronPool shep = getSharedElectronPool(rq, rt);
        shep.expand(isOriginalBondAromatic);
        
        // IsotopeHCountChecker never returns false and throws instead, so its failures reach the
        // caller as exceptions.
        for (GenericTautomerSearchChecker checker : checkers) {
            if (!checker.addMatch(bondPair)) {
                return false;
            }
        }
        return true;
    }

    private RegionMatchingLogger.RevertibleRegionMatchingChange createEvolvingGenericTautomerBondChangeLog(final MolBond bond, final int type) {
        RegionMatchingLogger.RevertibleRegionMatchingChange bondChange = new RegionMatchingLogger.RevertibleRegionMatchingChange() {
            @Override
            public void revert() {
                bond.setType(type);
            }
        };
        return bondChange;
    }

    /**
     * Sums the minimum and maximum electrons over all pools touching the region, then acts on how
     * many pools are still open (min ≠ max).
     */
    void validateRegion(IRegion v1) {
        if (lockedRegions.contains(v1)) {
            return;
        }

        Set<ElectronPool> edges = g.edgesOf(v1);
        // TODO: optimize: when eMax is equal to eMin for a pool, this pool does not need further inspection.

        int eMin = 0, eMax = 0;
        int nonEqualCnt = 0;
        ElectronPool lastNonEqual = null;
        for (ElectronPool electronPool : edges) {
            eMin += electronPool.getElectronMin();
            eMax += electronPool.getElectronMax();
            if (electronPool.getElectronMin() != electronPool.getElectronMax()) {
                lastNonEqual = electronPool;
                nonEqualCnt++;
            }
        }
        
        // Even the pool minimums need more electrons than the region has, so no assignment can
        // work.
        if (eMin > v1.getElectronCount()) {
            throw new ElectronImbalanceException("cant server that many electrons");
        }
        
        switch (nonEqualCnt) {
        // Every pool is fixed, so the sum must equal the region's count exactly.
        case 0:
            lockedRegions.add(v1);
            assert eMin == eMax;
            if (eMin != v1.getElectronCount()) {
                throw new ElectronImbalanceException("electron imbalance");
            }
            break;
        // Only one pool is open, so its value is determined; it receives the electrons left after
        // all minimums. Example: count 4, fixed pool 2, open pool [0,2] gives eMin 2 and passes 2.
        case 1:
            lockedRegions.add(v1);
            assert eMin >= 0;
            lastNonEqual.closingElectronCount(v1.getElectronCount() - eMin);
            break;

        default:
            // checking is performed when there are more electrons available than electrons are needed.
            if (eMax > v1.getElectronCount()) { // there is room for imbalance

                Set<ElectronPool> toValidate = Sets.newHashSet();

                for (ElectronPool electronPool : edges) {
                    if(electronPool.getElectronMin()==electronPool.getElectronMax()){
                        continue;
                    }

                    // Total available if this pool gave only its minimum and every other pool gave
                    // its maximum.
                    int localMX = eMax - electronPool.getElectronMax() + electronPool.getElectronMin();

                    // Example: count 4 with pools [2,2], [0,2] and [0,1] gives eMax 5. For [0,2],
                    // localMX is 3, so 1 is passed to raiseMinimum. For [0,1], localMX is 4, so
                    // nothing changes.
                    if (localMX < v1.getElectronCount()) { // when raising electronPool's minimum to the localMX, we notice that there is not enough electrons for the remaining ElectronPools. The same will hold if we raise minimum more...
                        int raise = v1.getElectronCount() - localMX;
                        electronPool.raiseMinimum(raise);
                        toValidate.add(electronPool);
                    }
                }
                
                // Validation runs after the loop, so every raise is computed from the same eMax
                // snapshot taken before any pool changed.
                for (ElectronPool electronPool : toValidate) {
                    electronPool.validate();
                }
            }
            break;
        }
    }

    /**
     * Validates every query and target region that is not locked yet.
     */
    public void close() {
        // Query regions are validated before target regions; a region locked during this pass is
        // skipped when it is reached.
        for (IRegion iRegion : q.regions) {
            if (!lockedRegions.contains(iRegion)) {
                validateRegion(iRegion);
            }
        }
        for (IRegion iRegion : t.regions) {
            if (!lockedRegions.contains(iRegion)) {
                validateRegion(iRegion);
            }
        }
    }
    
    /**
     * Gives graph-export attributes: every vertex is labelled and filled, auxiliary regions get
     * fillbgcolor brown, regions in the given array green, and all others red.
     */
    static class VertexPropProvider implements Function<IRegion, Map<String, String>> {

        private final RegionRepresentative[] regionRepresentative;

        public VertexPropProvider(RegionRepresentative[] regionRepresentative) {
            this.regionRepresentative = regionRepresentative;
        }

        @Override
        public Map<String, String> apply(IRegion input) {
            Map<String, String> ret = new HashMap<String, String>();
            ret.put("label", input.toString());
            ret.put("style", "filled");
            if (input instanceof AuxilaryRegion) {
                ret.put("fillbgcolor", "brown");
            } else if (ArrayTools.contains(regionRepresentative, input)) {
                ret.put("fillcolor", "green");
            } else {
                ret.put("fillcolor", "red");
            }
            return ret;
        }
    }

    /**
     * Labels each edge with its ElectronPool's toString.
     */
    static class EdgePropProvider implements Function<ElectronPool, Map<String, String>> {
        @Override
        public Map<String, String> apply(ElectronPool input) {
            Map<String, String> ret = new HashMap<String, String>();
            ret.put("label", input.toString());
            return ret;
        }
    }

    Graph<IRegion, ElectronPool> getGraph() {
        return g;
    }

    RegionRepresentative[] getQueryRegionRepresentative() {
        return q.regions;
    }
    
    /**
     * Also changes where the isotope checkers log, since they read the logger through getLogOut on
     * every match.
     */
    public void setLogOut(RegionMatchingLogger regionMatchingLogger) {
        this.regionMatchingLogger = regionMatchingLogger;
    }
    
    public RegionMatchingLogger getLogOut() {
        return regionMatchingLogger;
    }

}
