/*
 * Finds every match of an R-group query in a target molecule by pairing a root substructure search
 * with per-member searches of the R-groups. The first findNext call after setTarget searches each
 * R-group member once; later, for each root hit it builds, per R-node, a list of valid member hits
 * attached at the root atoms that hit chose, plus a trailing dummy hit, and fills a pairwise
 * conflict table. A depth-first backtrack then picks one hit per R-node and tests occurrence and
 * dependency rules, RestH, chirality, exact-graph and S* counts. hitCombination, isDummy,
 * conflicts and hitBondIndexes persist between calls, so the next call resumes with the next
 * combination for the same root hit. When the query has explicit hydrogens, searching runs on a
 * hydrogen-expanded clone and result indexes of added hydrogens are translated back.
 */
package beldetia.sss.search.rg;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.ArrayTools;
import beldetia.core.util.BondTable;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;
import com.beldetia.search.util.rgmol.OccurrenceParser;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * R-group search engine that supports different attachment points in an R-node.
 *
 */
public class RgSearchComplex implements RgSearcher {

    /**
     * R-group query.
     */
    private RgSearchQuery query;
    /**
     * R-group member search.
     */
    private SimpleSearcher memberSearch = null;
    /**
     * Root structure search.
     */
    private SimpleSearcher rootSearch = null;
    /**
     * Search settings.
     */
    private MolSearchOptions searchOptions;
    /**
     * Pre-calculate memberSearch results.
     */
    private boolean substituentSearchReady = false;
    /**
     * A private hydrogen-expanded target is used if Hs are present in the query.
     */
    private boolean targetHydrogenized = false;
    /**
     * Same as inputTarget but with explicit hydrogens if needed.
     */
    private Molecule target = null;
    /**
     * Target molecule as given by the caller.
     */
    private Molecule inputTarget = null;
    /**
     * Cached clone of inputTarget with implicit hydrogens made explicit; built only when the query
     * has explicit H, and reset by setTarget so each new target gets its own copy.
     */
    private Molecule targetWithH = null;
    /**
     * Index of the selected valid hit for each R-node.
     */
    int[] hitCombination;
    /**
     * Whether the selected hit of each R-node is the dummy (empty) hit.
     */
    boolean[] isDummy;
    /**
     * For each backtrack level, the R-node index assigned at that level, or -1 before the level is
     * reached; the node order is chosen at run time by getNextRgNodeId.
     */
    int[] rgNodeIdInCombination;
    /**
     * Number of R-nodes; the constructor rejects zero, because the backtrack writes
     * rgNodeIdInCombination[0] unconditionally.
     */
    int rgNodeCount;
    private final RgNode[] rgnodes;

    /**
     * Indexed by R-group ID minus one: whether a node of that group may take the dummy hit; where
     * false, preCheckOccurrence strips the dummy hits of the group's nodes.
     */
    private boolean[] emptyHitCanSatisfyRGroup;
    /**
     * Per group, the number of R-nodes carrying it, which is the most non-dummy hits the group can
     * reach in one combination.
     */
    private int[] rGroupMaximumOccurrenceCount;
    /**
     * True for a group that some other group names as its dependency.
     */
    private boolean[] rGroupDepended;
    /**
     * Set when at least one group may stay empty; only then are occurrence and dependency bounds
     * tested at each forward step, not just on complete combinations.
     */
    private boolean needsOccurenceAndDependencyCalculationDuringBackTrack;
    /**
     * Root hit whose member combinations are being enumerated; null makes findNext fetch the next
     * root hit.
     */
    SearchHit lastHit = null;
    /**
     * True once valid hits and conflicts have been computed for lastHit, so that the backtrack
     * resumes instead of restarting.
     */
    boolean lastHitInitialized = false;
    /**
     * conflicts[a][b][i][j] with a < b is true when hit i of node a cannot be combined with hit j
     * of node b; only the a < b half is allocated.
     */
    boolean[][][][] conflicts = null;
    /**
     * Target bond indexes covered by the root hit plus the connecting bonds of the R-node hits
     * currently selected; updated on each forward and backward step and read by the RestH check.
     */
    Set<Integer> hitBondIndexes = null;
    private int[] excludedTargetAtoms;

    /**
     * Stores settings and target, copies the R-nodes into an array whose order fixes every node
     * index used later, then builds and configures the searchers.
     */
    public RgSearchComplex(MolSearchOptions seachOptions, String licenseEnvironment,
            RgSearchQuery query, Molecule target, int[] excludedTargetAtoms) throws SearchException {
        this.searchOptions = seachOptions;
        this.target = target;
        this.inputTarget = target;
        this.excludedTargetAtoms = excludedTargetAtoms;

        this.query = query;
        this.rgnodes = query.getRgnodes().toArray(new RgNode[0]);
        this.rgNodeCount = rgnodes.length;
        if (rgNodeCount == 0) {
            throw new IllegalArgumentException(
                "Rg molecule with only unused definitions is not supported by rgroup complex search.");
        }
        // Besides creating the searchers, this may replace the target field with a
        // hydrogen-expanded copy, so it must run after target and inputTarget are set.
        initSearcher();
    }

    /**
     * Resets everything derived from the previous target: the hydrogenized copy, the member hits
     * (recomputed on the next findNext) and the root hit progress.
     */
    @Override
    public void setTarget(Molecule target, int[] excludedTargetAtoms) {
        this.excludedTargetAtoms = excludedTargetAtoms;
        this.inputTarget = target;
        this.target = target;
        // Clearing the cache forces initHydrogenizeTarget to clone the new target rather than
        // reuse the previous one.
        targetWithH = null;

        substituentSearchReady = false;
        lastHit = null;
        lastHitInitialized = false;

        // Runs before the root searcher gets its target, so the root searcher receives the
        // hydrogen-expanded molecule when the query needs it.
        initHydrogenizeTarget();
        if (rootSearch != null) {
            rootSearch.setTarget(target, excludedTargetAtoms);
        }
    }

    /**
     * Runs the member searcher once for each member of every defined R-group and stores all hits
     * on the member; the stereo list is filled in the same order, so stereo entry k belongs to
     * search hit k, which the valid-hit and chirality checks rely on when they look entries up by
     * hit index.
     */
    private void searchForSubstituents() throws SearchException {
        memberSearch.setTarget(target, excludedTargetAtoms);

        // clear results from previous search
        for (int groupIndex = 0; groupIndex < query.getMaxRGroupId(); groupIndex++) {
            RgGroup rg = query.getRgroups()[groupIndex];
            if (rg != null) {
                for (int memberIndex = 0; memberIndex < rg.getMemberCount(); memberIndex++) {
                    RgMember rm = rg.getMember(memberIndex);
                    rm.clearSearchHits();
                }
            }
        }
        // collect search hits
        for (int groupIndex = 0; groupIndex < query.getMaxRGroupId(); groupIndex++) {
            RgGroup rg = query.getRgroups()[groupIndex];
            if (rg != null) {
                for (int memberIndex = 0; memberIndex < rg.getMemberCount(); memberIndex++) {
                    RgMember rm = rg.getMember(memberIndex);
                    Molecule mol = rm.getSearchMolecule();
                    memberSearch.setQuery(mol);
                    SearchHit hit = null;
                    List<Hashtable<String, Boolean>> stereoList = new ArrayList<Hashtable<String, Boolean>>();
                    while ((hit = memberSearch.findNextHit()) != null) {
                        rm.addSearchHit(hit);
                        Hashtable<String, Boolean> stereoMatching = getStereoMatchingDirections(memberSearch, hit.getSingleHit());
                        stereoList.add(stereoMatching);
                    }
                    rm.setStereoList(stereoList);
                }
            }
        }
    }

    /**
     * Returns the next complete hit or null when the root search is exhausted; each root hit may
     * yield several results, one per accepted member combination.
     */
    @Override
    public SearchHit findNext() throws SearchException {
        if (!substituentSearchReady) {
            searchForSubstituents();
            substituentSearchReady = true;
        }

        while (true) { // outer loop for iterating over root hits
            if (lastHit == null) { // root search has not started
                lastHit = rootSearch.findNextHit();
                lastHitInitialized = false;
                if (lastHit == null) { // root search has been finished
                    return null;
                }
            }
            // optimalization, memberHits iterate only on first time
            int[][] groupHitOld = lastHit.getGroupHit();
            // Positions follow the atom numbering of the original query: root atoms are copied
            // into their query positions and each R-node's position receives its member hit.
            int[][] groupHitNew = new int[groupHitOld.length + rgNodeCount][];
            // Recomputed on every call, including when the backtrack resumes on the same root hit.
            Hashtable<String, Boolean> hitStereo = getStereoMatchingDirections(rootSearch, lastHit.getSingleHit());
            // On success lastHit is kept, so the next call advances to the next combination of
            // this root hit.
            if (calculateNextCombinationForRootHit(lastHit, hitStereo)) {
                // root hit found && valid member hit combination found
                copyRootHitToFinalHit(groupHitOld, groupHitNew);
                copyMemberHitToRAtomHit(groupHitNew);
                correctAddedTargetHydrogenHitIndexes(groupHitNew);
                return new SearchHit(groupHitNew);
            }
            // skip to search for next root hit
            lastHit = null;
        }
    }

    /**
     * Only a hydrogenized target contains atoms that the caller's molecule lacks, so there is
     * nothing to translate otherwise.
     */
    private void correctAddedTargetHydrogenHitIndexes(int[][] groupHit) {
        if (!targetHydrogenized) {
            return;
        }
        for (int i = 0; i < groupHit.length; i++) {
            translateTargetHydrogenIndexes(groupHit[i]);
        }
    }

    /**
     * Translates indexes of hydrogens added to the target into the negated index of their heavy atom owner
     * (Integer.MIN_VALUE if the owner has index 0).
     */
    private void translateTargetHydrogenIndexes(int[] array) {
        // Every index at or above the input atom count is treated as an added hydrogen and
        // replaced by its first ligand's index, negated. Example: with 10 input atoms, hit index
        // 12 bonded to atom 3 becomes -3; bonded to atom 0 it becomes Integer.MIN_VALUE, since -0
        // would read as atom 0.
        if (array == null) {
            return;
        }
        int max = inputTarget.getAtomCount();
        for (int i = 0; i < array.length; i++) {
            if (array[i] >= max) {
                MolAtom hAtom = target.getAtom(array[i]);
                int ownerIndex = target.indexOf(hAtom.getLigand(0));
                if (ownerIndex == 0) {
                    array[i] = Integer.MIN_VALUE;
                } else {
                    array[i] = -ownerIndex;
                }
            }
        }
    }

    /**
     * Each R-node's result entry is every atom group of its chosen member hit concatenated into
     * one flat array.
     */
    private void copyMemberHitToRAtomHit(int[][] groupHitNew) {
        for (int rnIndex = 0; rnIndex < rgNodeCount; rnIndex++) {
            RgNode rgNode = rgnodes[rnIndex];
            RgNodeSearchHit nodeHit = rgNode.getValidHit(hitCombination[rnIndex]);
            groupHitNew[rgNode.atomIndex] = Ints.concat(nodeHit.searchHit.getGroupHit());
        }
    }

    /**
     * The root hit lists only original-query atoms whose atomic number is not 134, in order, so a
     * separate counter walks it. Example: if original atom 1 is such an atom, root entries h0, h1
     * go to positions 0 and 2, and position 1 is left for the R-node.
     */
    private void copyRootHitToFinalHit(int[][] groupHitOld, int[][] groupHitNew) {
        Molecule originalQuery = query.getOriginalQuery();
        int atomCount = originalQuery.getAtomCount();
        int hitIndex = 0;
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            if (originalQuery.getAtom(atomIndex).getAtno() != 134) {
                groupHitNew[atomIndex] = groupHitOld[hitIndex];
                hitIndex++;
            }
        }
    }

    /**
     * Convenience overload with no excluded target atoms.
     */
    public void setTarget(Molecule target) {
        setTarget(target, null);
    }

    /**
     * Order matters: group logic first, then the target hydrogenization, then searchers, so that
     * the root searcher is given the final target. A newly created searcher marks the options
     * dirty so the block after it configures it.
     */
    private void initSearcher() throws SearchException {

        initRGroupLogicChecker();

        initHydrogenizeTarget();

        if (rootSearch == null) {
            rootSearch = SimpleSearcherFactory.createSearcherWithoutAromatization();
            searchOptions.setDirty(true);
        }
        // Each searcher gets substructure-type options copied from the caller's settings, with
        // order-sensitive search switched on.
        if (searchOptions.isDirty()) {
            MolSearchOptions mso = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
            searchOptions.clonecopyOptions(mso);
            mso.setOrderSensitiveSearch(true);
            rootSearch = SimpleSearcherFactory.createSearcherWithoutAromatization(rootSearch, mso);
        }
        if (memberSearch == null) {
            memberSearch = SimpleSearcherFactory.createSearcherWithoutAromatization();
            searchOptions.setDirty(true);
        }
        if (searchOptions.isDirty()) {
            MolSearchOptions mso = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
            searchOptions.clonecopyOptions(mso);
            mso.setOrderSensitiveSearch(true);
            memberSearch = SimpleSearcherFactory.createSearcherWithoutAromatization(memberSearch, mso);
        }
        // The dirty flag is cleared only after both searchers were configured; clearing it earlier
        // would leave the member searcher unconfigured when only the options changed.
        searchOptions.setDirty(false);

        rootSearch.setTarget(target, excludedTargetAtoms);
        rootSearch.setQuery(query.getRoot());
    }

    /**
     * Fills the per-group tables used by the backtrack. Example: R1 on three nodes, with no
     * dependency either way, gives the test interval 0..2; if its occurrence rule accepts a count
     * there, a node of R1 may take the dummy hit.
     */
    private void initRGroupLogicChecker() {

        needsOccurenceAndDependencyCalculationDuringBackTrack = false;

        emptyHitCanSatisfyRGroup = new boolean[query.getRgroups().length];
        rGroupMaximumOccurrenceCount = new int[emptyHitCanSatisfyRGroup.length];
        rGroupDepended = new boolean[emptyHitCanSatisfyRGroup.length];
        for (RgNode rgNode : rgnodes) {
            // Group IDs are 1-based while the tables are 0-based.
            int rGroupid = rgNode.groupID - 1;
            rGroupMaximumOccurrenceCount[rGroupid]++;
            RgGroup rgGroup = query.getRgroups()[rGroupid];
            if (rgGroup != null && rgGroup.getDependency() != 0) {
                // A dependency holds the 1-based ID of another group; 0 means none.
                rGroupDepended[rgGroup.getDependency() - 1] = true;
            }
        }
        for (int i = 0; i < rGroupMaximumOccurrenceCount.length; i++) {//r group
            RgGroup rgGroup = query.getRgroups()[i];
            if (rgGroup == null) {  //undefined R-groups
                emptyHitCanSatisfyRGroup[i] = false;
            } else {
                String occurrence = rgGroup.getOccurrence();
                if ((rgGroup.getDependency() == 0) && (!rGroupDepended[i])) {
                    // then it checks the occurrence rule: if this group can be undefined
                    if ("".equals(occurrence)) {
                        emptyHitCanSatisfyRGroup[i] = false;
                    } else {
                        OccurrenceParser op = new OccurrenceParser(occurrence);
                        if (op.testInterval(0, rGroupMaximumOccurrenceCount[i] - 1)) {   //if 0 <= occurrence <= totalnode-1
                            emptyHitCanSatisfyRGroup[i] = true;
                            needsOccurenceAndDependencyCalculationDuringBackTrack = true;
                        } else {
                            emptyHitCanSatisfyRGroup[i] = false;
                        }
                    }
                } else {
                    // Groups that depend on, or are depended on by, another group may be empty
                    // here; their actual counts are judged later by
                    // checkOccurrenceAndDependencies.
                    emptyHitCanSatisfyRGroup[i] = true;
                    needsOccurenceAndDependencyCalculationDuringBackTrack = true;
                }
            }
        }
    }

    /**
     * Iterative depth-first search where level is the number of R-nodes already assigned. Below
     * rgNodeCount, the node chosen for the level moves to its next compatible hit or is unassigned
     * and the level drops; at rgNodeCount the complete combination gets the final checks. Returns
     * false once level reaches -1, meaning all combinations for this root hit are spent.
     */
    private boolean calculateNextCombinationForRootHit(SearchHit rootHit, Hashtable<String, Boolean> rootStereo) throws SearchException {

        int level = 0;         //indexing by 0
        // Read before initMemberHitBacktrack, which sets the flag; on a resumed root hit the
        // search starts at the deepest level so the previously returned combination's last node
        // moves on.
        if (lastHitInitialized) {
            level = rgNodeCount - 1;   //loop will modify the last hitted node
        }
        if (!initMemberHitBacktrack(rootHit, rootStereo)) {
            return false;
        }

        while (level != -1) {
            if (level < rgNodeCount) {
                int selectedNodeId = rgNodeIdInCombination[level];
                int selectedIndex = hitCombination[selectedNodeId];
                // When another hit remains for this node, try to advance; if none is compatible
                // the level stays the same and the next pass takes the backtrack branch.
                if ((hitCombination[selectedNodeId] + 1) < (rgnodes[selectedNodeId].getValidHitCount())) {
                    level = findNextSuitableRgNodeHitCombination(level, selectedNodeId, selectedIndex);
                } else {
                    // backtrack
                    if (selectedIndex > -1) {
                        // The node's connecting bonds are dropped from hitBondIndexes so RestH
                        // does not see bonds of an abandoned choice.
                        removeHitBondIndexes(rgnodes[selectedNodeId].getValidHit(selectedIndex));
                    }
                    // An unassigned node gets isDummy false and index -1, which makes it
                    // selectable again by getNextRgNodeId.
                    hitCombination[selectedNodeId] = -1;
                    rgNodeIdInCombination[level] = -1;
                    isDummy[selectedNodeId] = false;
                    level--;
                }
            } else { // deepest level, all of the combinations are compatible
                if (checkCurrentCombination(rootHit, rootStereo)) {
                    return true;
                } else {
                    // A failed complete combination steps back one level so the deepest node tries
                    // its next hit.
                    level--;
                }
            }
        }
        return false;
    }

    /**
     * On the first visit of a root hit it builds the valid hits, the conflict table, dummy removal
     * and the R-R connection and stereo conflicts, in that order: the R-R checks write into the
     * table calculateConflicts allocates. Returns false when a node is left with no hit at all.
     */
    private boolean initMemberHitBacktrack(SearchHit rootHit, Hashtable<String, Boolean> rootStereo) throws SearchException {
        if (!lastHitInitialized) {
            calculateValidHits(rootStereo, rootHit);
            calculateConflicts();
            if (!preCheckOccurrence()) {
                return false; //one occurrence is violated
            }
            checkRRConnections();
            checkRRCT(rootHit.getSingleHit());
            // hitBondIndexes starts with the bonds covered by the root hit; connecting bonds are
            // added as nodes are assigned.
            this.hitBondIndexes = getTargetHitBondIndexes(query.getRoot(), target, rootHit);

            hitCombination = new int[rgNodeCount];
            isDummy = new boolean[rgNodeCount];
            rgNodeIdInCombination = new int[rgNodeCount];

            Arrays.fill(hitCombination, -1);    //no valid hit selected (not even a dummy)
            Arrays.fill(rgNodeIdInCombination, -1);
            // All nodes are unassigned with isDummy false here, so this picks node 0.
            rgNodeIdInCombination[0] = getNextRgNodeId();
        }
        return true;
    }

    /**
     * For groups that may not be empty, the dummy hit is removed from each of their nodes; a node
     * then left with no hit means no combination exists for this root hit.
     */
    private boolean preCheckOccurrence() {
        for (RgNode rgNode : rgnodes) {
            int rgGroupid = rgNode.groupID - 1;
            if (!emptyHitCanSatisfyRGroup[rgGroupid]) {
                rgNode.removeDummyHit();
                if (rgNode.getValidHitCount() == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Final checks on a complete combination: RestH, chirality unless stereo is ignored, full
     * coverage for FULL and DUPLICATE searches, S* neighbor counts, then exact occurrence counts.
     */
    private boolean checkCurrentCombination(SearchHit rootHit, Hashtable<String, Boolean> rootStereo) {
        if (!checkRestH(rootHit)) {
            return false;
        }
        if (searchOptions.getStereoSearchType() != SearchConstants.STEREO_IGNORE && !checkChirality(rootStereo, rootHit.getSingleHit())) {
            return false;
        }
        if ((searchOptions.getSearchType() == SearchConstants.FULL || searchOptions.getSearchType() == SearchConstants.DUPLICATE) && !checkExactGraph(rootHit)) {
            return false;
        }

        int[] rHits = new int[query.getMaxRGroupId()];
        ArrayList<MolAtom> attPointsInTarget = new ArrayList<MolAtom>();
        countHitNumbersAndAttachmentPointsInTarget(rHits, attPointsInTarget);

        if (!checkSstarProperty(rootHit.getSingleHit(), false, attPointsInTarget)) {
            return false;
        }

        // The same counts serve as minimum and maximum, so each rule is tested at an exact value.
        // Example: R1 on two non-dummy nodes tests the interval 2..2.
        if (!checkOccurrenceAndDependencies(rHits, rHits)) {
            return false;
        }
        return true;
    }

    /**
     * For each non-dummy node, adds one to its group's count and collects the target atoms on the
     * member side of each connection, which the S* check then leaves out of its neighbor count.
     */
    public void countHitNumbersAndAttachmentPointsInTarget(int[] rHits, ArrayList<MolAtom> attPointsInTarget) {
        for (int rnIndex = 0; rnIndex < rgNodeCount; rnIndex++) {
            if (!isDummy[rnIndex]) {
                RgNode node = rgnodes[rnIndex];
                rHits[node.groupID - 1]++;
                int[] attPoints = node.getValidHit(hitCombination[rnIndex]).innerAtomIndexesInTarget;
                for (int conIndex = 0; conIndex < node.connectionCount; conIndex++) {
                    int idxTarget = attPoints[conIndex];
                    MolAtom atom = target.getAtom(idxTarget);
                    attPointsInTarget.add(atom);
                }
            }
        }
    }

    /**
     * Moves the node at this level through its remaining hits until one fits every assigned node
     * per the conflict table and, when needed, the partial occurrence bounds. Returns level + 1 on
     * success, having chosen the next node; otherwise returns level with the node left on its last
     * index.
     */
    public int findNextSuitableRgNodeHitCombination(int level, int selectedNodeId, int selectedIndex) {
        if (selectedIndex > -1) {
            // remove previously added hit in forward direction
            removeHitBondIndexes(rgnodes[selectedNodeId].getValidHit(selectedIndex));
        }
        //try to move forward
        boolean compatible = false;
        while (hitCombination[selectedNodeId] + 1 < rgnodes[selectedNodeId].getValidHitCount() && !compatible) {
            compatible = true;
            hitCombination[selectedNodeId]++;
            // Valid hits are laid out with real hits first and the dummy last, so an index at or
            // past the real-hit count is the dummy. Example: three real hits plus the dummy makes
            // index 3 the dummy.
            isDummy[selectedNodeId] = hitCombination[selectedNodeId] >= rgnodes[selectedNodeId].getNonDummyValidHitCount();
            for (int prevLevelNodeId = 0; prevLevelNodeId < rgNodeCount; prevLevelNodeId++) {
                if ((prevLevelNodeId != selectedNodeId) && (hitCombination[prevLevelNodeId] != -1)) {
                    boolean conflict;
                    // The table only stores pairs with the smaller node index first, so the
                    // indexes are swapped to match.
                    if (prevLevelNodeId < selectedNodeId) {
                        conflict = conflicts[prevLevelNodeId][selectedNodeId][hitCombination[prevLevelNodeId]][hitCombination[selectedNodeId]];
                    } else {
                        conflict = conflicts[selectedNodeId][prevLevelNodeId][hitCombination[selectedNodeId]][hitCombination[prevLevelNodeId]];
                    }
                    if (conflict) {
                        compatible = false;
                    }
                }
            }
            if (compatible) {
                // Bounds for what each group can still reach: the minimum counts assigned real
                // hits, the maximum subtracts assigned dummies from the node count. Example: R1 on
                // three nodes with one real, one dummy and one unassigned gives 1..2.
                int[] minOccurrenceCount = new int[query.getMaxRGroupId()];
                int[] maxOccurrenceCount = new int[query.getMaxRGroupId()];
                for (int i = 0; i < minOccurrenceCount.length; i++) {
                    minOccurrenceCount[i] = 0;
                    maxOccurrenceCount[i] = rGroupMaximumOccurrenceCount[i];
                }
                for (int i = 0; i < rgNodeCount; i++) {
                    if (hitCombination[i] != -1) {
                        RgNode node = rgnodes[i];
                        int rGroupid = node.groupID - 1;
                        if (!isDummy[i]) {
                            minOccurrenceCount[rGroupid]++;
                        } else {
                            maxOccurrenceCount[rGroupid]--;
                        }
                    }
                }
                if (needsOccurenceAndDependencyCalculationDuringBackTrack) {
                    compatible = checkOccurrenceAndDependencies(minOccurrenceCount, maxOccurrenceCount);
                }
            }
        }
        if (compatible) {
            selectedIndex = hitCombination[selectedNodeId];
            // The chosen hit's connecting bonds are recorded so RestH sees them once the
            // combination is complete.
            addHitBondIndexes(rgnodes[selectedNodeId].getValidHit(selectedIndex));
            //go to next level
            level++;
            if (level < rgNodeCount) {
                rgNodeIdInCombination[level] = getNextRgNodeId();
            }
        }
        return level;
    }

    /**
     * Only prefers a non-dummy node over a dummy one; since unassigned nodes are reset to isDummy
     * false, it returns the lowest-indexed unassigned node, or -1 when every node is assigned.
     */
    private int getNextRgNodeId() {
        int best = -1;
        for (int i = 0; i < rgNodeCount; i++) {
            if (hitCombination[i] == -1) {
                if (best == -1) {
                    best = i;
                } else if (isLessComplex(i, best)) {
                    best = i;
                }
            }
        }
        return best;
    }

    /**
     * Checks if nodeIdTested is preferred to nodeIdBest: a non-dummy node is preferred to a dummy one,
     * otherwise returns false.
     */
    private boolean isLessComplex(int nodeIdTested, int nodeIdBest) {
        if (isDummy[nodeIdTested] && !isDummy[nodeIdBest]) {
            return false;
        }
        if (!isDummy[nodeIdTested] && isDummy[nodeIdBest]) {
            return true;
        }
        return false;
    }

    /**
     * Adds the target bonds joining this R-node hit to its neighbors.
     */
    private void addHitBondIndexes(RgNodeSearchHit rgNodeHit) {
        for (int bondIndex : rgNodeHit.connectingBondIndexesInTarget) {
            hitBondIndexes.add(bondIndex);
        }
    }

    private void removeHitBondIndexes(RgNodeSearchHit rgNodeHit) {
        for (int bondIndex : rgNodeHit.connectingBondIndexesInTarget) {
            hitBondIndexes.remove(bondIndex);
        }
    }

    /**
     * Builds a map from target atom to the query atom that claims it, then keeps every target bond
     * whose two ends are both mapped and either map to the same query atom or to two query atoms
     * the query bonds. Negative hit entries are skipped. Example: target bond 4 joining atoms
     * mapped to bonded query atoms 0 and 1 is kept.
     */
    public static Set<Integer> getTargetHitBondIndexes(MoleculeGraph query, MoleculeGraph target, SearchHit searchHit) {
        int[] reverseMap = ArrayTools.createArray(target.getAtomCount(), -1);
        int[][] groupHit = searchHit.getGroupHit();
        for (int i = 0; i < groupHit.length; i++) {
            for (int targetAtomIdx : groupHit[i]) {
                if (targetAtomIdx >= 0) {
                    reverseMap[targetAtomIdx] = i;
                }
            }
        }
        Set<Integer> targetHitBondIndexes = new HashSet<Integer>();
        BondTable queryBondTable = query.getBondTable();
        for (int k = 0; k < target.getBondCount(); k++) {
            MolBond targetBond = target.getBond(k);
            int qAtomIndex1 = reverseMap[target.indexOf(targetBond.getAtom1())];
            int qAtomIndex2 = reverseMap[target.indexOf(targetBond.getAtom2())];
            if (qAtomIndex1 > -1 && qAtomIndex2 > -1 &&
                (qAtomIndex1 == qAtomIndex2 || queryBondTable.getBondIndex(qAtomIndex1, qAtomIndex2) > -1)) {
                targetHitBondIndexes.add(k);
            }
        }
        return targetHitBondIndexes;
    }

    /**
     * Allocates the upper-triangle table sized by all valid hits, dummy included, but only
     * compares real hits, so dummy entries stay false and a dummy combines with anything. Real
     * hits conflict when their atoms clash or their enhanced stereo disagrees.
     */
    public void calculateConflicts() {
        conflicts = new boolean[rgNodeCount][rgNodeCount][][];
        boolean[] isConflicted = new boolean[rgNodeCount];
        for (int rn1Index = 0; rn1Index < rgNodeCount - 1; rn1Index++) {
            RgNode rgNode1 = rgnodes[rn1Index];
            for (int rn2Index = rn1Index + 1; rn2Index < rgNodeCount; rn2Index++) {
                RgNode rgNode2 = rgnodes[rn2Index];
                conflicts[rn1Index][rn2Index] = new boolean[rgNode1.getValidHitCount()][rgNode2.getValidHitCount()];
                int hit1Count = rgNode1.getNonDummyValidHitCount();
                for (int hit1Index = 0; hit1Index < hit1Count; hit1Index++) {
                    int[][] groupHit1 = rgNode1.getValidHit(hit1Index).searchHit.getGroupHit();
                    int hit2Count = rgNode2.getNonDummyValidHitCount();
                    for (int hit2Index = 0; hit2Index < hit2Count; hit2Index++) {
                        int[][] groupHit2 = rgNode2.getValidHit(hit2Index).searchHit.getGroupHit();
                        if (RgSearchUtil.areConflictingHits(groupHit1, groupHit2) ||
                            !checkRREnhancedStereo(rgNode1, hit1Index, rgNode2, hit2Index)) {
                            conflicts[rn1Index][rn2Index][hit1Index][hit2Index] = true;
                            isConflicted[rn1Index] = true;
                            isConflicted[rn2Index] = true;
                        }
                    }
                }
            }
        }
        // A node with no conflicting hit and more than one valid hit loses its dummy hit.
        for (int rgIndex = 0; rgIndex < rgNodeCount; rgIndex++) {
            RgNode rgNode = rgnodes[rgIndex];
            if (!isConflicted[rgIndex] && rgNode.getValidHitCount() > 1) {
                rgNode.removeDummyHit();
            }
        }
    }

    /**
     * For each R-node, calculate list of valid search hits.
     * Valid hit means member structure match and chirality.
     *
     * @param rootHit
     * @throws SearchException
     */
    private void calculateValidHits(Hashtable<String, Boolean> rootStereo, SearchHit rootHit) throws SearchException {
        // Set first, so the backtrack treats this root hit as prepared from here on.
        lastHitInitialized = true;
        for (int rgnodeIndex = 0; rgnodeIndex < rgNodeCount; rgnodeIndex++) {
            RgNode rgnode = rgnodes[rgnodeIndex];
            RgGroup rg = query.getRgroups()[rgnode.groupID - 1];
            if (rg == null) {
                throw new UnsupportedQueryException("Undefined R-group: R" + rgnode.groupID);
            }
            int[][] outerAtomGroupHits = calculateOuterAtomGroupHits(rootHit, rgnode);
            calculateValidHitsOfRgNode(rootHit, rootStereo, rgnode, outerAtomGroupHits);
        }
    }

    /**
     * For a given R-node, calculate valid search hits for each attachment point.
     *
     * @param rootHit
     * @param rgnode
     * @return
     * @throws SearchException if an attachment point is not set
     */
    private int[][] calculateOuterAtomGroupHits(SearchHit rootHit, RgNode rgnode) throws SearchException {
        // For each connection, lists the target atoms the root hit assigns to the outer atom. A
        // negative ID marks a connection to another R-node and is stored as a one-element array
        // holding that ID, which the connection test recognizes; ID 0 means the attachment was
        // never set and is rejected.
        int[][] outerAtomGroupHits = new int[rgnode.connectionCount][];
        for (int connectionIndex = 0; connectionIndex < rgnode.connectionCount; connectionIndex++) {
            int id = rgnode.outerAtomID[connectionIndex]; // ID of outer atom in the root
            if (id > 0) {
                int indexInRoot = RgSearchUtil.getAtomIndexFromID(query.getRoot(), id);
                // Cloned so that later use of the array cannot change the root hit's own data.
                outerAtomGroupHits[connectionIndex] = rootHit.getGroupHit()[indexInRoot].clone();
            } else {
                if (id >= 0) {
                    throw new SearchException(connectionIndex == 0 ? "Primary attachment point not set." : "Secondary attachment point not set.");
                }
                outerAtomGroupHits[connectionIndex] = new int[]{id};
            }
        }
        return outerAtomGroupHits;
    }

    /**
     * Keeps each member hit that does not overlap the root hit and passes enhanced stereo and
     * every connection test; any failing connection discards the hit. The dummy hit is appended
     * after all real hits, which is the layout the dummy index tests depend on.
     */
    private void calculateValidHitsOfRgNode(SearchHit rootHit, Hashtable<String, Boolean> rootStereo, RgNode rgnode, int[][] outerRootAtomGroupHits) throws SearchException {
        assert outerRootAtomGroupHits.length == rgnode.connectionCount;
        RgGroup rgroup = query.getRgroups()[rgnode.groupID - 1];

        BondTable targetBondTable = target.getBondTable();
        rgnode.clearValidHits();
        /* Collect all the possible valid hits for the current R node */
        for (int memberIndex = 0; memberIndex < rgroup.getMemberCount(); memberIndex++) {
            RgMember member = rgroup.getMember(memberIndex);
            int memberHitCount = member.getBaseSearchHits().size();
            /* process hits one-by-one */
            for (int memberHitIndex = 0; memberHitIndex < memberHitCount; memberHitIndex++) {
                SearchHit baseSearchHit = member.getBaseSearchHits().get(memberHitIndex);
                // The extended hit, at the same index as the base hit, is where attachment atoms
                // are looked up; the base hit is what gets stored and conflict-tested.
                int[][] extendedGroupHit = member.getExtendedSearchHits().get(memberHitIndex).getGroupHit();
                /* test conflict with root hit */
                if (!RgSearchUtil.areConflictingHits(rootHit.getGroupHit(), baseSearchHit.getGroupHit())) {
                    if (searchOptions.getStereoSearchType() != SearchConstants.STEREO_IGNORE) {
                        /* test RM CR and CT */
                        Hashtable<String, Boolean> memberStereo = member.getStereoList().get(memberHitIndex);
                        if (!checkEnhancedStereo(rootStereo, memberStereo)) {
                            continue;
                        }
                    }
                    /* create new valid hit object */
                    RgNodeSearchHit validHit = new RgNodeSearchHit(baseSearchHit, rgnode.connectionCount);
                    validHit.rgMember = member;
                    // test and collect innerAtomIndex[], outerAtomIndex[] and connectingBondIndex[] in validHit
                    connections:
                    for (int connectionIndex = 0; ; connectionIndex++) {
                        if (connectionIndex >= rgnode.connectionCount) {
                            /* all connections matched, adds valid hit */
                            rgnode.addValidHit(validHit);
                            break;
                        }
                        int innerAtomIndexInMember = member.getAttachmentInnerAtomIndexes()[connectionIndex]; // ID of inner atom in current R-group member
                        int outerAtomIndexInMember = member.getAttachmentOuterAtomIndexes()[connectionIndex]; // ID of outer atom in current R-group member
                        if (innerAtomIndexInMember == -1 || outerAtomIndexInMember == -1) {
                            throw new SearchException("An attachment point is not connected.");
                        }

                        if (extendedGroupHit[outerAtomIndexInMember].length != 1) {
                            throw new SearchException("Invalid group hit for outer atom in R-group member.");
                        }
                        int outerAtomIndexInTarget = extendedGroupHit[outerAtomIndexInMember][0];
                        /* test connection match (only if a root hit is chosen) */
                        if (outerAtomIndexInTarget < 0 ||
                                outerRootAtomGroupHits[connectionIndex][0] >= 0 && !ArrayTools.contains(outerRootAtomGroupHits[connectionIndex], outerAtomIndexInTarget)) {
                            break;
                        }
                        // Takes the first candidate of the inner atom's group that is bonded to
                        // the outer target atom.
                        int innerAtomIndexInTarget = getConnectingAtom(outerAtomIndexInTarget, extendedGroupHit[innerAtomIndexInMember], targetBondTable);
                        if (innerAtomIndexInTarget < 0) {
                            break;
                        }
                        int targetBondIndex = targetBondTable.getBondIndex(outerAtomIndexInTarget, innerAtomIndexInTarget);
                        int targetBondType = target.getBond(targetBondIndex).getType();
                        int queryBondType = rgnode.connectingBondType[connectionIndex];
                        if (!areMatchingBondTypes(queryBondType, targetBondType, searchOptions.isExactBondMatching())) {
                            break;
                        }

                        if (searchOptions.getStereoSearchType() != SearchConstants.STEREO_IGNORE) {
                            /* test connection CT */
                            for (int l = 0; l < rgnode.rootCT.get(connectionIndex).size(); l++) {
                                int[] ct = rgnode.rootCT.get(connectionIndex).get(l);
                                int[] singleRootHit = rootHit.getSingleHit();
                                int node1 = innerAtomIndexInTarget;
                                int node2 = singleRootHit[RgSearchUtil.getAtomIndexFromID(query.getRoot(), ct[1])];
                                int node3 = singleRootHit[RgSearchUtil.getAtomIndexFromID(query.getRoot(), ct[2])];
                                int node4 = singleRootHit[RgSearchUtil.getAtomIndexFromID(query.getRoot(), ct[3])];
                                int cT = target.getStereo2(node1, node2, node3, node4);
                                if (!RgSearchUtil.isMatchingCT(ct[0], cT, searchOptions.getStereoSearchType() == SearchConstants.STEREO_EXACT)) {
                                    break connections;
                                }
                            }
                        }

                        validHit.innerAtomIndexesInTarget[connectionIndex] = innerAtomIndexInTarget;
                        validHit.outerAtomIndexesInTarget[connectionIndex] = outerAtomIndexInTarget;
                        validHit.connectingBondIndexesInTarget[connectionIndex] = targetBondIndex;
                    }
                }
            }
        }
        rgnode.addDummyHit();
    }

    /**
     * Helper method: finds connecting atom to targetAtom from the list of possible atoms
     * @param targetAtom atom index in target molecule
     * @param groupHit possible indexes of the connecting atom
     * @param targetBondTable
     * @return
     */
    static int getConnectingAtom(int targetAtom, int[] groupHit, BondTable targetBondTable) {
        // Returns the first in-range entry of groupHit bonded to targetAtom, or -1. Example:
        // targetAtom 5 with groupHit {-1, 8, 3}, where only 5-3 is a bond, returns 3.
        int maxIndex = targetBondTable.getAtomCount() - 1;
        if (targetAtom < 0 || targetAtom > maxIndex) {
            return -1;
        }
        for (int idx : groupHit) {
            if (idx >= 0 && idx <= maxIndex && targetBondTable.getBondIndex(targetAtom, idx) >= 0) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * For each root atom ID with a nonzero required count (array index is ID minus one), counts
     * the mapped target atom's neighbors that are neither hydrogen nor a member-side attachment
     * atom; the counts must be equal. Example: required 2, neighbors C, C, H and an attachment
     * atom gives 2 and passes. The loop runs only while fail is false.
     */
    private boolean checkSstarProperty(int[] rootHit, boolean fail, ArrayList<MolAtom> attPointsInTarget) {
        for (int sIndex = 0; sIndex < query.getSCounts().length && !fail; sIndex++) {
            int count = query.getSCounts()[sIndex];
            if (count != 0) {
                int indexInQuery = RgSearchUtil.getAtomIndexFromID(query.getRoot(), sIndex + 1);
                int tIndex = rootHit[indexInQuery];
                MolAtom atom = target.getAtom(tIndex);
                int sCount = 0;
                int ligands = atom.getBondCount();
                for (int y = 0; y < ligands; y++) {
                    MolAtom ligand = atom.getLigand(y);
                    if (ligand.getAtno() != 1 && !attPointsInTarget.contains(ligand)) {
                        sCount++;
                    }
                }
                if (!(count == sCount)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * For each R-node whose group has RestH, every root neighbor of the R atom must map to target
     * atoms whose heavy-atom bonds all lie in hitBondIndexes; query-to-root entries below zero are
     * neighbors outside the root and are skipped.
     */
    private boolean checkRestH(SearchHit rootHit) {
        for (int rnIndex = 0; rnIndex < rgNodeCount; rnIndex++) {
            RgNode rgnode = rgnodes[rnIndex];
            RgGroup rggroup = query.getRgroups()[rgnode.groupID - 1];
            if (rggroup.isRestH()) {
                MolAtom queryRAtom = query.getQuery().getAtom(rgnode.atomIndex);
                int qBondCount = queryRAtom.getBondCount();
                for (int attIndex = 0; attIndex < qBondCount; attIndex++) {
                    int neighborAtomIndexInQuery = query.getQuery().indexOf(queryRAtom.getLigand(attIndex));
                    int neighborAtomIndexInRoot = query.getQuery2RootMap()[neighborAtomIndexInQuery];
                    if (neighborAtomIndexInRoot >= 0) {
                        int[] targetOuterAtomIndexes = rootHit.getGroupHit()[neighborAtomIndexInRoot];
                        for (int targetOuterAtomIndex : targetOuterAtomIndexes) {
                            if(!checkAllBondsToHeavyAtomsAreCovered(targetOuterAtomIndex)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks that all bonds of the target atom to heavy atoms are present in the bond hits
     * (found in the root hit or in one of the R-node hits).
     * @param targetAtomIndex
     */
    private boolean checkAllBondsToHeavyAtomsAreCovered(int targetAtomIndex) {
        // Hydrogen ligands are ignored, so only bonds to heavy atoms must be covered.
        MolAtom targetAtom = target.getAtom(targetAtomIndex);
        int bondCount = targetAtom.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            MolAtom ligand = targetAtom.getLigand(i);
            if (ligand.getAtno() != 1) {
                int bondIndex = target.indexOf(targetAtom.getBond(i));
                if (!hitBondIndexes.contains(bondIndex)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks every chirality center and collects per-group outcomes into one map, which must agree
     * with the root's stereo directions and with those of each chosen non-dummy member hit. A
     * member's entry is found by locating the hit among its base hits.
     */
    private boolean checkChirality(Hashtable<String, Boolean> rootStereo, int[] rootHit) {
        Hashtable<String, Boolean> enhStereoList = new Hashtable<String, Boolean>();
        for (int chiralityCenterIndex = 0; chiralityCenterIndex < query.getChirality().size(); chiralityCenterIndex++) {
            if (!checkChiralityCenter(rootHit, enhStereoList, chiralityCenterIndex)) {
                return false;
            }
        }
        if (!checkEnhancedStereo(enhStereoList, rootStereo)) {
            return false;
        }
        for (int rgnodeIndex = 0; rgnodeIndex < rgNodeCount; rgnodeIndex++) {
            RgNode rgnode = rgnodes[rgnodeIndex];
            if (!isDummy[rgnodeIndex]) {
                RgNodeSearchHit validHit = rgnode.getValidHit(hitCombination[rgnodeIndex]);
                int[] rgHit = validHit.searchHit.getSingleHit();
                RgMember member = validHit.rgMember;
                int[][] hitList = member.getSingleBaseHits();
                int hitIndex = RgSearchUtil.getIndexIn2DArray(rgHit, hitList);
                Hashtable<String, Boolean> memberStereo = member.getStereoList().get(hitIndex);
                if (!checkEnhancedStereo(enhStereoList, memberStereo)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Reads ch[0] as the center ID, ch[1..4] as ligand references, ch[5] to ch[7] as inputs to the
     * comparison, ch[8] as the stereo group type and ch[9] as the group ID.
     */
    private boolean checkChiralityCenter(int[] localHit, Hashtable<String, Boolean> enhStereoList, int k) {
        int[] ch = query.getChirality().get(k);

        int rootCenter = RgSearchUtil.getAtomIndexFromID(query.getRoot(), ch[0]);
        int cent = localHit[rootCenter];
        MolAtom targetAtom = target.getAtom(cent);
        int rst = ch[8];
        int tst = targetAtom.getStereoGroupType();
        // A target atom without a group type counts as type 1 when the target or the options
        // declare absolute stereo.
        if (tst == 0 && (searchOptions.isTargetAbsoluteStereo() || target.isAbsStereo())) {
            tst = 1;
        }
        if (rst != tst) {
            if (rst == 1) {
                return false;//AND
            } else if (rst == 2) /*OR*/ {
                if (tst != 1) {
                    return false;
                }
            }
        }
        int[] i = new int[4];
        for (int l = 0; l < 4; l++) {
            int idx = ch[l + 1];
            if (idx == Integer.MAX_VALUE) {   //implicit H atom
                i[l] = idx;
            } else if (idx > 0) {   //ID of a mapped atom
                i[l] = localHit[RgSearchUtil.getAtomIndexFromID(query.getRoot(), idx)];
            } else {
                // A negative value refers to an R-node by its index. A value of -1000 or below
                // also marks the second attachment point. The check passes early when the node's
                // chosen hit is the dummy hit.
                int prisec = 0;
                // Example: -1002 gives prisec 1 and node 2, meaning the second attachment of node
                // 2.
                if (idx <= -1000) {
                    prisec = 1;
                    idx += 1000;
                }
                if (isDummy[-idx]) {
                    return true;
                }
                RgNode rn = rgnodes[-idx];
                int[] atts = rn.getValidHit(hitCombination[-idx]).innerAtomIndexesInTarget;
                i[l] = atts[prisec];
            }
        }
        int parSign = MolAtom.paritySign(i[0], i[1], i[2], i[3]);
        int par = target.getLocalParity(cent);
        int tAtomStereo = getAtomStereo(target.getAtom(cent), par);
        int qAtomStereo = ch[7];

        int chirality = RgSearchUtil.compareChiralities(
                ch[5], par, ch[6], parSign, qAtomStereo, tAtomStereo, !(searchOptions.getStereoSearchType() == SearchConstants.STEREO_IGNORE));
        // Result 2 passes at once, 0 fails, and type 1 requires result 1; other types record the
        // result under a key so that all centers of one group must agree. Example: type 3 with
        // group 4 uses key "&4".
        if (chirality == 2) {
            return true;
        } else if (chirality == 0) {
            return false;
        } else if (rst == 1/*AND*/) {
            return chirality == 1;
        } else {
            String key = "rel";
            switch (rst) {
                case 0:
                    key = "rel";
                    break;
                case 2:
                    key = "|";
                    break;
                case 3:
                    key = "&";
                    break;
            }
            if (rst != 0) {
                key += ch[9];    //group ID added to key
            }
            boolean value = (chirality == 1);
            Object prev = enhStereoList.put(key, value);
            if (prev != null && !prev.equals(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A group passes when it has no definition or no rule, or when its rule admits a count in
     * min..max. A failing group that is depended on rejects only if a dependent group passes its
     * full-interval test, cached in alreadyPassed, where null means not yet tested; a failing
     * group with no dependency either way rejects; a failing group that has a dependency is
     * tolerated.
     */
    private boolean checkOccurrenceAndDependencies(int[] minimumHitCount, int[] maximumHitCount) {
        assert (minimumHitCount.length == maximumHitCount.length);
        boolean[] canPass = new boolean[minimumHitCount.length];
        Boolean[] alreadyPassed = new Boolean[minimumHitCount.length];
        OccurrenceParser[] op = new OccurrenceParser[minimumHitCount.length];
        for (int t = 0; t < minimumHitCount.length; t++) {
            RgGroup rg = query.getRgroups()[t];
            if (rg == null) {
                canPass[t] = true;
                alreadyPassed[t] = true;
                continue;
            }
            String ost = rg.getOccurrence();
            if ("".equals(ost)) {
                canPass[t] = true;
                alreadyPassed[t] = true;
                continue;
            }
            op[t] = new OccurrenceParser(ost);
            canPass[t] = op[t].testInterval(minimumHitCount[t], maximumHitCount[t]);
        }
        for (int t = 0; t < canPass.length; t++) {
            if (!canPass[t]) {
                RgGroup rgGroup = query.getRgroups()[t];
                boolean isDependent = rGroupDepended[t];
                if (isDependent) {
                    // if this group is referenced in another group's dependency
                    for (int rgroupIndex = 0; rgroupIndex < (query.getRgroups().length); rgroupIndex++) {
                        RgGroup r = query.getRgroups()[rgroupIndex];
                        if (r != null && r.getDependency() == t + 1) {
                            if (alreadyPassed[rgroupIndex] == null) {//not checked before
                                alreadyPassed[rgroupIndex] = op[rgroupIndex].testFullInterval(minimumHitCount[rgroupIndex], maximumHitCount[rgroupIndex]);
                            }
                            if (alreadyPassed[rgroupIndex]) {
                                return false;
                            }
                        }
                    }
                }
                int dep = rgGroup.getDependency();
                if (!isDependent && dep == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when every entry of list1 appears with the same value in list2; not symmetric, and an
     * empty list1 always passes.
     */
    private boolean checkEnhancedStereo(Hashtable<String, Boolean> list1, Hashtable<String, Boolean> list2) {
        return list2.entrySet().containsAll(list1.entrySet());
    }

    /**
     * Every non-hydrogen target atom must be covered by the root hit or a chosen non-dummy member
     * hit; negative hit entries land in the set but are never looked up.
     */
    private boolean checkExactGraph(SearchHit rootHit) {
        Set<Integer> coveredTargetAtoms = new HashSet<Integer>();
        // add root hit atoms
        for (int[] x : rootHit.getGroupHit()) {
            coveredTargetAtoms.addAll(Ints.asList(x));
        }
        // add r-node atoms
        for (int rgnodeIndex = 0; rgnodeIndex < rgnodes.length; rgnodeIndex++) {
            RgNode rn = rgnodes[rgnodeIndex];
            if (!isDummy[rgnodeIndex]) {
                int[][] groupHit = rn.getValidHit(hitCombination[rgnodeIndex]).searchHit.getGroupHit();
                for (int[] x : groupHit) {
                    coveredTargetAtoms.addAll(Ints.asList(x));
                }
            }
        }
        // check
        int count = target.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = target.getAtom(i);
            if (atom.getAtno() == 1) {
                continue;
            }
            if (!coveredTargetAtoms.contains(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each stereo constraint between two R-nodes, ct[1] and ct[2] are root IDs, ct[3] the
     * 1-based index of the other node and ct[4] which of its attachments to use; each pair of real
     * hits whose target value does not match gets a conflict mark.
     */
    private void checkRRCT(int[] hit) {
        if (searchOptions.getStereoSearchType() == SearchConstants.STEREO_IGNORE) {
            return;
        }
        for (int rn1Index = 0; rn1Index < rgnodes.length; rn1Index++) {
            RgNode rgnode1 = rgnodes[rn1Index];
            int hit1Count = rgnode1.getNonDummyValidHitCount();
            for (int hit1Index = 0; hit1Index < hit1Count; hit1Index++) {
                // process each hit of R-node
                for (int conIndex = 0; conIndex < rgnode1.connectionCount; conIndex++) {
                    for (int ctRelIndex = 0; ctRelIndex < rgnode1.rNodeCT.get(conIndex).size(); ctRelIndex++) {
                        int[] ct = rgnode1.rNodeCT.get(conIndex).get(ctRelIndex);
                        int node1 = rgnode1.getValidHit(hit1Index).innerAtomIndexesInTarget[conIndex];
                        int node2 = hit[RgSearchUtil.getAtomIndexFromID(query.getRoot(), ct[1])];
                        int node3 = hit[RgSearchUtil.getAtomIndexFromID(query.getRoot(), ct[2])];
                        int rn2Index = ct[3] - 1;
                        RgNode rgnode2 = rgnodes[rn2Index];
                        int hit2Count = rgnode2.getNonDummyValidHitCount();
                        for (int hit2Index = 0; hit2Index < hit2Count; hit2Index++) {
                            int otherPriSec = ct[4];
                            int node4 = rgnode2.getValidHit(hit2Index).innerAtomIndexesInTarget[otherPriSec];
                            int cT = target.getStereo2(node1, node2, node3, node4);
                            if (!RgSearchUtil.isMatchingCT(ct[0], cT, searchOptions.getStereoSearchType() == SearchConstants.STEREO_EXACT)) {
                                // only the lower-index-first half of the conflict table is allocated
                                if (rn1Index < rn2Index) {
                                    conflicts[rn1Index][rn2Index][hit1Index][hit2Index] = true;
                                } else {
                                    conflicts[rn2Index][rn1Index][hit2Index][hit1Index] = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A negative outer ID -k means the connection goes to node k-1, so -3 means node 2. Each node
     * pair is handled once; two real hits fit only when the bond runs the same way from both
     * sides. Example: hit1 inner 4, outer 9 pairs with hit2 inner 9, outer 4.
     */
    private void checkRRConnections() {
        for (int rn1Index = 0; rn1Index < rgnodes.length; rn1Index++) {
            RgNode rgnode1 = rgnodes[rn1Index];
            for (int conn1Index = 0; conn1Index < rgnode1.connectionCount; conn1Index++) {
                if (rgnode1.outerAtomID[conn1Index] < 0) {
                    // if the current connection is connected to another R node
                    int rn2Index = -rgnode1.outerAtomID[conn1Index] - 1;
                    RgNode rgnode2 = rgnodes[rn2Index];
                    if (rn2Index > rn1Index) {
                        // calculate connection matching only for unique R node pairs
                        int hit1Count = rgnode1.getNonDummyValidHitCount();
                        for (int hit1Index = 0; hit1Index < hit1Count; hit1Index++) {
                            RgNodeSearchHit validHit1 = rgnode1.getValidHit(hit1Index);
                            int innerAtom1 = validHit1.innerAtomIndexesInTarget[conn1Index];
                            int outerAtom1 = validHit1.outerAtomIndexesInTarget[conn1Index];
                            for (int conn2Index = 0; conn2Index < rgnode2.connectionCount; conn2Index++) {
                                if (-rgnode2.outerAtomID[conn2Index] - 1 == rn1Index) {
                                    // check only the connection pointing to rnode1
                                    int hit2Count = rgnode2.getNonDummyValidHitCount();
                                    for (int hit2Index = 0; hit2Index < hit2Count; hit2Index++) {
                                        RgNodeSearchHit validHit2 = rgnode2.getValidHit(hit2Index);
                                        int innerAtom2 = validHit2.innerAtomIndexesInTarget[conn2Index];
                                        int outerAtom2 = validHit2.outerAtomIndexesInTarget[conn2Index];
                                        // check the edge between the two rnodes (innerAtom1 - outerAtom1) / (outerAtom2 - innerAtom2)
                                        if (innerAtom1 != outerAtom2 || outerAtom1 != innerAtom2) {
                                            conflicts[rn1Index][rn2Index][hit1Index][hit2Index] = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only requires hit1's stereo entries to appear in hit2's; calculateConflicts calls it with
     * the lower node index first.
     */
    private boolean checkRREnhancedStereo(RgNode rgnode1, int hit1Index, RgNode rgnode2, int hit2Index) {
        if (searchOptions.getStereoSearchType() == SearchConstants.STEREO_IGNORE) {
            return true;
        }
        int[] hit1 = rgnode1.getValidHit(hit1Index).searchHit.getSingleHit();
        RgMember rgmember1 = rgnode1.getValidHit(hit1Index).rgMember;
        int index1 = RgSearchUtil.getIndexIn2DArray(hit1, rgmember1.getSingleBaseHits());
        Hashtable<String, Boolean> stereo1 = rgmember1.getStereoList().get(index1);
        int[] hit2 = rgnode2.getValidHit(hit2Index).searchHit.getSingleHit();
        RgMember rgmember2 = rgnode2.getValidHit(hit2Index).rgMember;
        int index2 = RgSearchUtil.getIndexIn2DArray(hit2, rgmember2.getSingleBaseHits());
        Hashtable<String, Boolean> stereo2 = rgmember2.getStereoList().get(index2);
        return checkEnhancedStereo(stereo1, stereo2);
    }

    /**
     * Checks bond compatibility:
     * <li> if bond match is not exact, query bond type 0 matches any type, types 5, 6 and 7 match
     * either of their two alternatives
     * <li> in any other cases, bonds match if and only if their types are equal.
     * @param q query bond type
     * @param t target bond type
     * @param exactMatch
     * @return
     */
    protected static boolean areMatchingBondTypes(int q, int t, boolean exactMatch) {
        if (exactMatch) {
            return t == q;
        }
        // In exact mode even query type 0 matches only type 0, because the exact branch returns
        // first.
        if (q == 0) {
            return true;
        }
        switch (q) {
            case 5:
                return t == 1 || t == 2;
            case 6:
                return t == 1 || t == 4;
            case 7:
                return t == 2 || t == 4;
            default:
                return q == t;
        }
    }

    /**
     * Turns a local parity into the target stereo code passed to compareChiralities: parities 1,
     * 2, 5 and 6 give 32; parity 3 gives 64 when some bond of the atom has stereo value 48 seen
     * from that atom, else 0; anything else gives 0.
     */
    protected static int getAtomStereo(MolAtom atom, int parity) {
        switch (parity) {
            case 1:
            case 2:
            case 5:
            case 6:
                return 32;
            case 3:
                int c = atom.getBondCount();
                int i;
                // Empty loop body: it stops at the first matching bond, so i equal to c means none
                // matched.
                for (i = 0; i < c && atom.getBond(i).getStereo1(atom) != 48; i++);
                if (i == c) {
                    return 0;
                }
                return 64;
            default:
                return 0;
        }
    }

    /**
     * With explicit hydrogens in the query, searching runs on a cached clone with implicit
     * hydrogens made explicit and later index translation is turned on; otherwise the caller's
     * molecule is used as given.
     */
    private void initHydrogenizeTarget() {
        if (query.hasExplicitH()) {
            if (targetWithH == null) {
                targetWithH = inputTarget.clone();
                Hydrogenize.convertImplicitHToExplicit(targetWithH, null, 16384);
            }
            target = targetWithH;
            targetHydrogenized = true;
        } else {
            target = inputTarget;
            targetHydrogenized = false;
        }
    }

    /**
     * Only BaseMolSearch searchers can report stereo matching directions; any other searcher type
     * raises IllegalArgumentException.
     */
    private Hashtable<String, Boolean> getStereoMatchingDirections(SimpleSearcher ms, int[] hit) {
        if (ms instanceof BaseMolSearch) {
            return ((BaseMolSearch) ms).getStereoMatchingDirections(hit);
        } else {
            throw new IllegalArgumentException("Getting stereo matching directions is not implemented for " + ms.getClass().getName());
        }
    }
}
