package com.beldetia.markush.overlap;

import beldetia.enumeration.AromUtil;
import beldetia.enumeration.ExpansionUtil;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.overlap.enumeration.AmbiguousRingEnumerator;
import com.beldetia.markush.util.MoleculeUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

/**
 * The overlap check builds up a search tree. All tentacles starting from the
 * scaffold are expanded into fragments from the second fragment model. If the
 * expansion is valid (there is a match with the target structure), then the
 * search goes on the with a new tentacle formed of the previous one and a new
 * fragment, until all tentacles are expanded.
 *
 */
public class OverlapTree {

    /**
     * The fragment model whose scaffold and R-group fragments are expanded; fragment indexes
     * stored in nodes refer to its per-R-group lists.
     */
    protected final OverlapFragmentModel query;
    protected final MolSearch searcher;
    protected final OverlapTreeNode root;

    protected int searchCount = 0;

    private final Map<Molecule, Integer> tentacleFragmentIndexes = new IdentityHashMap<Molecule, Integer>();

    /**
     * This constructor calls an overridable method {@link #createRootNode()}
     * and could cause problem if derived from outside of the class.
     */
    protected OverlapTree(OverlapFragmentModel query, Molecule target) {
        this(query, target, OverlapUtils.HomologySearchOption.BROAD);
    }

    protected OverlapTree(OverlapFragmentModel query, Molecule target, OverlapUtils.HomologySearchOption homologyOption) {
        this.query = query;
        // createRootNode is overridable and runs before searcher is assigned, so an override must
        // not use the searcher.
        this.root = createRootNode();
        this.searcher = OverlapUtils.createSearcher(target, homologyOption);
    }

    protected OverlapTreeNode createRootNode() {
        return new OverlapTreeNode(this.query);
    }

    /**
     * Builds the search tree containing the search of the first fragment model
     * on the target.
     *
     * @return true if the first fragment model is contained in the target
     */
    public boolean build() throws SearchException {
        // Breadth-first: every valid node whose tentacle still has R-atoms is expanded, and a node
        // stops growing once all its R-atoms are filled.
        Queue<OverlapTreeNode> queue = new ArrayDeque<OverlapTreeNode>();
        queue.add(this.root);

        while (!queue.isEmpty()) {
            OverlapTreeNode node = queue.remove();
            // A node may have been invalidated after it was queued, because handleMissingMatch
            // deleted it or an ancestor, so validity is checked on removal rather than on
            // insertion.
            if (node.isValid()
                    && MoleculeUtils.containsRAtom(node.getTentacle())) {
                queue.addAll(createChildren(node));
            }
        }
        // The root becomes invalid only when a missing match cascades deletion all the way up, so
        // this tells whether the whole scaffold fits the target.
        return this.root.isValid();
    }

    /**
     * Collect all R-atoms of a tentacle and build children nodes from them
     * (with all fragments). Tentacles with invalid search results will be
     * discarded, valid tentacles will be added to the list.
     */
    protected List<OverlapTreeNode> createChildren(OverlapTreeNode parentNode)
            throws SearchException {
        List<OverlapTreeNode> nodes = new ArrayList<OverlapTreeNode>();

        Molecule parentTentacle = parentNode.getTentacle();
        for (MolAtom parentRAtom : MoleculeUtils.collectRAtoms(parentTentacle)) {
            List<Molecule> childTentacles = expandRAtom(parentTentacle, parentRAtom);

            // Each R-atom must be matched by at least one fragment; one match is enough for the
            // R-atom, even if other fragments fail.
            boolean hasMatch = false;
            for (int fragmentIndex = 0; fragmentIndex < childTentacles.size(); fragmentIndex++) {
                Molecule tentacle = childTentacles.get(fragmentIndex);
                Integer modelIndex = tentacleFragmentIndexes.get(tentacle);
                int nodeFragmentIndex = modelIndex != null ? modelIndex : fragmentIndex;
                searchCount++;

                // A single tentacle can yield several child nodes, one per hit, since the same
                // expansion may fit the target in more than one placement.
                for (SearchHit tentacleHit : findTentacleHits(tentacle, parentNode.getTentacleHit())) {
                    // nodeFragmentIndex is the fragment model index recorded by expandRAtom, so
                    // fragments dropped by the aromaticity check do not shift it.
                    OverlapTreeNode node = parentNode.addChild(
                            parentRAtom, nodeFragmentIndex, tentacle, tentacleHit);
                    nodes.add(node);
                    hasMatch = true;
                }
            }

            if (!hasMatch) {
                boolean continueBuild = handleMissingMatch(parentNode, parentRAtom, childTentacles);
                if (!continueBuild) {
                    // After the default handler deletes the parent, its remaining R-atoms are not
                    // tried; nodes already collected for earlier R-atoms are still returned but
                    // fail isValid in build.
                    break;
                }
            }
        }

        return nodes;
    }

    private SearchHit[] findTentacleHits(
            Molecule tentacle, SearchHit parentHit) throws SearchException {
        Molecule queryMol = OverlapUtils.prepareQuery(tentacle);
        this.searcher.setQuery(queryMol);

        // The parent's atom mapping is fixed first, so the child hit extends the parent placement
        // instead of matching the tentacle anywhere in the target.
        setFixedHit(parentHit);

        // Tentacles that still have R-atoms keep every hit, because each may lead to a different
        // complete expansion; a fully expanded tentacle only needs to prove that a match exists.
        if (MoleculeUtils.containsRAtom(tentacle)) {
            return OverlapUtils.findAllHits(searcher);
        } else {
            return OverlapUtils.findFirstHit(searcher);
        }
    }

    /**
     * The default behavior for missing match is to delete the parent node and
     * stop the build.
     *
     * @return whether the build should continue
     */
    protected boolean handleMissingMatch(
            OverlapTreeNode parentNode, MolAtom parentAtom,
            List<Molecule> childTentacles) {
        parentNode.delete();
        return false;
    }

    /**
     * Expands an R-atom into tentacles. Order of the resulting molecules follow
     * the order fragment (see fragment models) of the corresponding R-group.
     */
    protected List<Molecule> expandRAtom(Molecule base, MolAtom rAtom) {
        int rGroupId = rAtom.getRgroup();
        List<Molecule> fragments = query.getFragments(rGroupId);
        List<Molecule> resultList = new ArrayList<Molecule>(fragments.size());

        Set<String> ambigAromMarkers = AromUtil.getAmbigAromRingMarkers(rAtom);

        tentacleFragmentIndexes.clear();
        for (int i = 0; i < fragments.size(); i++) {
            Molecule fragment = fragments.get(i);
            // The base is cloned per fragment so that each expansion starts from the unchanged
            // parent tentacle.
            Molecule tentacle = base.clone();
            // Atom indexes are preserved by clone, so the same index finds the copy of rAtom.
            MolAtom targetAtom = tentacle.getAtom(base.indexOf(rAtom));

            // remove all RAtom from tentacle clone except the targetAtom
            for (MolAtom atom : MoleculeUtils.collectRAtoms(tentacle)) {
                if (atom != targetAtom) {
                    tentacle.removeAtom(atom);
                }
            }

            // The fragment is cloned because insertion consumes it, and the model's fragment must
            // stay reusable.
            Molecule fragmentClone = fragment.clone();
            ExpansionUtil.insertRgroupMember(tentacle, targetAtom, fragmentClone, true);
            tentacle.valenceCheck();

            // Expansions whose ambiguous aromatic rings cannot be resolved are dropped, shifting
            // the indexes of the later fragments in the result.
            if (AmbiguousRingEnumerator.updateAromaticity(base, tentacle, ambigAromMarkers)) {
                setQueryProperties(tentacle);
                resultList.add(tentacle);
                tentacleFragmentIndexes.put(tentacle, i);
            }
        }
        return resultList;
    }

    protected void setQueryProperties(Molecule mol) {
        SubtitutionCountMarker.setQueryProperties(mol);
    }

    private void setFixedHit(SearchHit parentHit) {
        // Only positive entries are fixed; a zero or negative entry means no target atom. The root
        // hit is empty, so nothing is fixed for the scaffold search.
        int[] singleHit = parentHit.getSingleHit();
        for (int i = 0; i < singleHit.length; i++) {
            if (singleHit[i] > 0) {
                this.searcher.addMatch(i, singleHit[i]);
            }
        }
    }

    /**
     * @return the root
     */
    public OverlapTreeNode getRoot() {
        return root;
    }

    /**
     * Displays in how many steps the tree was built.
     */
    public int getSearchCount() {
        return searchCount;
    }

    public FragmentModel createReducedFragmentModel() {
        FragmentModel result = new OverlapResultBuilder().build(root);
        OverlapInputPreprocessor.removeExtraProperties(result);
        return result;
    }

    public FragmentModel createFusedFragmentModel() {
        // Maps each R-group id to the indexes of fragments used anywhere in the tree; a TreeSet
        // keeps them sorted and free of duplicates.
        Map<Integer, Set<Integer>> fragmentUsageMap = new HashMap<Integer, Set<Integer>>();

        Queue<OverlapTreeNode> queue = new ArrayDeque<OverlapTreeNode>();
        // The root is skipped, because its R-group id is -1 and its fragments come from the
        // scaffold.
        Collection<OverlapTreeNode> children = root.getChildren();
        queue.addAll(children);

        while (!queue.isEmpty()) {
            OverlapTreeNode node = queue.remove();

            Set<Integer> set = fragmentUsageMap.get(node.getRGroupId());
            if (set == null) {
                set = new TreeSet<Integer>();
                fragmentUsageMap.put(node.getRGroupId(), set);
            }

            set.add(node.getFragmentIndex());

            queue.addAll(node.getChildren());
        }

        BasicFragmentModel result = new BasicFragmentModel();
        result.setScaffold(query.getScaffold());

        for (int rGroup : fragmentUsageMap.keySet()) {
            for (int fragmentIndex : fragmentUsageMap.get(rGroup)) {

                result.addFragment(
                        rGroup,
                        query.getFragments(rGroup).get(fragmentIndex));
            }
        }

        OverlapInputPreprocessor.removeExtraProperties(result);

        return result;
    }

    @Override
    public String toString() {
        if (root.isValid()) {
            return toString(root);
        } else {
            return "Invalid tree";
        }
    }

    private static String toString(OverlapTreeNode node) {
        StringBuilder sb = new StringBuilder();
        sb.append(node.toString());
        sb.append(System.getProperty("line.separator"));

        for (OverlapTreeNode child : node.getChildren()) {
            sb.append(toString(child));
        }
        return sb.toString();
    }

}
