/*
 * Checks that each query atom bearing explicit hydrogens of one mass number (2 or 3, fixed per
 * instance) maps to a target atom or target tautomer region that still has at least that many such
 * hydrogens. The constructor builds two budgets: per-region target counts and per-atom query
 * counts. addMatch spends them as bond pairs are matched, and throws IsotopeHCountException when a
 * budget falls short. Every spend is logged as a revertible change in the RegionMatcher's logger,
 * so undoing the log restores both maps.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.sss.search.datasgroup.ElectronAndDTMatchingChecker;
import beldetia.sss.search.matcher.BondPair;
import beldetia.sss.search.matcher.RegionMatchingLogger;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IsotopeHCountChecker implements GenericTautomerSearchChecker {
    
    /**
     * Both molecules are read only in the constructor, to count isotope hydrogens around each
     * atom.
     */
    private Molecule queryKekuleOrigMol;
    /**
     * Query atom index to the number of its explicit isotope hydrogens; an entry is removed once
     * its atom has been checked, so each query atom is charged only once.
     */
    private Map<Integer, Integer> queryAtomsWithIsotopeH;
    private Molecule targetKekuleOrigMol;
    /**
     * @key list of indexes of a region's atoms
     * @value number of Ds/Ts
     */
    private Map<Set<Integer>, Integer> targetIsotopeHCounts;
    /**
     * Mass number of the hydrogens counted, 2 or 3 as passed by RegionMatcher; it picks both the
     * sgroup counter and the error text.
     */
    private int massNo;
    private RegionMatcher regionMatcher;

    public IsotopeHCountChecker(Molecule queryKekuleOrigMol, RegionRepresentative[] regions, Molecule targetKekuleOrigMol, int massNo, RegionMatcher regionMatcher) {
        this.queryKekuleOrigMol = queryKekuleOrigMol;
        this.targetKekuleOrigMol = targetKekuleOrigMol;
        this.massNo = massNo;
        this.regionMatcher = regionMatcher;

        targetIsotopeHCounts = getIsotopeHCounts(regions);
        queryAtomsWithIsotopeH = getQueryAtomsWithIsotopeH();
    }

    private Map<Set<Integer>, Integer> getIsotopeHCounts(RegionRepresentative[] regions) {
        Map<Set<Integer>, Integer> ret = new HashMap<Set<Integer>, Integer>();
        for (RegionRepresentative representative : regions) {
            // With massNo 2 the region count comes from getDCount on the sgroup data, otherwise
            // from getTCount.
            int dCount = massNo == 2 ? ElectronAndDTMatchingChecker.getDCount(representative.getSgroup().getData()) : ElectronAndDTMatchingChecker.getTCount(representative.getSgroup().getData());
            // Regions whose count is zero get no entry, so a target atom lying only in them is
            // treated as having no isotope hydrogens.
            if (dCount != 0) {
                HashSet<Integer> tautomerRegionAtoms = new HashSet<Integer>();
                for (Regionalized.BondEndPoints bondEndPoints : representative.getRegionBonds()) {
                    tautomerRegionAtoms.add(bondEndPoints.larger);
                    tautomerRegionAtoms.add(bondEndPoints.smaller);
                }
                ret.put(tautomerRegionAtoms, dCount);
            }
        }
        // Atoms already covered by a counted region are excluded below, so their own explicit
        // isotope hydrogens are not counted a second time.
        Set<Integer> allTautomerAtoms = new HashSet<Integer>();
        for (Set<Integer> tautomerInds : ret.keySet()) {
            allTautomerAtoms.addAll(tautomerInds);
        }
        for (MolAtom atom : targetKekuleOrigMol.getAtomArray()) {
            final int dCount = getDCount(atom);
            if (dCount > 0) {
                final int atomInd = targetKekuleOrigMol.indexOf(atom);
                if (!allTautomerAtoms.contains(atomInd)) {
                    // A target atom outside every counted region gets its own singleton key; for
                    // example, atom 5 with two bonded mass-2 hydrogens becomes {5} → 2.
                    ret.put(Sets.newHashSet(atomInd), dCount);
                }
            }
        }
        return ret;
    }
    
    private Map<Integer, Integer> getQueryAtomsWithIsotopeH() {
        Map<Integer, Integer> queryAtomsToCheck = new HashMap<Integer, Integer>();
        for (MolAtom atom : queryKekuleOrigMol.getAtomArray()) {
            final int dCount = getDCount(atom);
            if (dCount > 0) {
                queryAtomsToCheck.put(queryKekuleOrigMol.indexOf(atom), dCount);
            }
        }
        return queryAtomsToCheck;
    }

    /**
     * Counts neighbours that are hydrogen (atomic number 1) with this checker's mass number, so
     * with massNo 3 it counts tritium even though the name says D.
     */
    private int getDCount(MolAtom atom) {
        int explicitDcount = 0;
        for (MolBond bond : atom.getBondArray()) {
            MolAtom otherAtom = bond.getOtherAtom(atom);
            if (otherAtom.getAtno() == 1 && otherAtom.getMassno() == massNo) {
                ++explicitDcount;
            }
        }
        return explicitDcount;
    }
    

    /* (non-Javadoc)
     * @see beldetia.sss.search.matcher.regionalized.GenericTautomerSearchChecker#addMatch(beldetia.sss.search.matcher.BondPair)
     */
    @Override
    public boolean addMatch(BondPair bondPair) {
        // Once every query atom has been consumed, nothing more can fail.
        if (queryAtomsWithIsotopeH.isEmpty()) {
            return true;
        }
        int qAtom1 = bondPair.qAtom1Idx;
        int tAtom1 = bondPair.tAtom1Idx;
        int qAtom2 = bondPair.qAtom2Idx;
        int tAtom2 = bondPair.tAtom2Idx;
        // Both end atoms of the matched bond are checked, because either end may carry isotope
        // hydrogens.
        int[][] matchingAtomPairs = {{qAtom1, tAtom1}, {qAtom2, tAtom2}};
        for (int[] pair : matchingAtomPairs) {
            int qAtom = pair[0];
            int tAtom = pair[1];
            
            Integer qDCount = queryAtomsWithIsotopeH.get(qAtom);
            if (qDCount != null) { // are we interested in this atom is at all
                int tDCount = 0;
                // Only regions still holding a positive count are searched, so a region emptied by
                // an earlier match yields null here.
                Set<Integer> targetRegion = getTargetRegionOfAtom(tAtom);
                if (targetRegion == null) { // target atom is not in any region holding isotope Hs
                    throw new IsotopeHCountException(getErrorString());
                }
                tDCount = targetIsotopeHCounts.get(targetRegion);
                // Example: a target region with 3 and a query atom needing 2 passes and leaves 1;
                // a second query atom needing 2 then throws.
                if (qDCount > tDCount) {
                    throw new IsotopeHCountException(getErrorString());
                }
                
                queryAtomsWithIsotopeH.remove(qAtom);
                RegionMatchingLogger.RevertibleRegionMatchingChange qIsotopeCountChange = getQueryIsotopeCountChange(qAtom, qDCount);
                regionMatcher.getLogOut().addChange(qIsotopeCountChange);
                
                // An exhausted region is dropped instead of being stored as 0, which keeps every
                // stored count positive.
                if (qDCount == tDCount) {
                    targetIsotopeHCounts.remove(targetRegion);
                } else { 
                    targetIsotopeHCounts.put(targetRegion, tDCount - qDCount);
                }
                
                // The revert stores the count from before this match, which undoes either the
                // removal or the decrement.
                RegionMatchingLogger.RevertibleRegionMatchingChange tIsotopeCountChange = getTargetIsotopeCountChange(targetRegion, tDCount);
                regionMatcher.getLogOut().addChange(tIsotopeCountChange);
            }
        }
        return true;
    }

    private RegionMatchingLogger.RevertibleRegionMatchingChange getTargetIsotopeCountChange(final Set<Integer> targetRegion, final int tDCount) {
        RegionMatchingLogger.RevertibleRegionMatchingChange tIsotopeCountChange = new RegionMatchingLogger.RevertibleRegionMatchingChange() {
            
            @Override
            public void revert() {
                targetIsotopeHCounts.put(targetRegion, tDCount);
            }
        };
        return tIsotopeCountChange;
    }

    private RegionMatchingLogger.RevertibleRegionMatchingChange getQueryIsotopeCountChange(final int atom, final Integer dCount) {
        RegionMatchingLogger.RevertibleRegionMatchingChange qIsotopeCountChange = new RegionMatchingLogger.RevertibleRegionMatchingChange() {
            @Override
            public void revert() {
                queryAtomsWithIsotopeH.put(atom, dCount);
            }
        };
        return qIsotopeCountChange;
    }

    private String getErrorString() {
        return massNo == 2 ? "too few target deuteriums." : "too few target tritiums.";
    }

    /**
     * Returns the last matching key in HashMap iteration order.
     */
    private Set<Integer> getTargetRegionOfAtom(int tAtom) {
        Set<Integer> region = null;
        for (Set<Integer> targetRegion : targetIsotopeHCounts.keySet()) {
            if (targetRegion.contains(tAtom)) {
                region = targetRegion;
            }
        }
        return region;
    }
    

    public static class IsotopeHCountException extends GenericTautomerSearchCheckerException {

        private static final long serialVersionUID = -7279881863060350510L;

        public IsotopeHCountException(String message) {
        }
        
    }

}
