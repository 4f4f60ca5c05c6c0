/*
 * Holds a Markush structure split into an editable scaffold, lists of fragment molecules keyed by
 * R-group id, and a map from R-group bridge ids to the R-group ids that hold their fragments.
 * setMarkushMolecule takes a molecule apart into these pieces, and getMarkushMolecule builds a
 * fresh RgMolecule from them, so callers can edit pieces in between. Bridges get synthetic R-group
 * ids above RG_BRIDGE_ID_OFFSET, and the bridge map and fragment map share those ids. Removing an
 * R-group also drops its bridge entry.
 */
package com.beldetia.markush.backport;

import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;
import beldetia.struc.RgroupBridgeId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DefaultFragmentModel implements FragmentModel {

    /**
     * Bridge R-group ids are allocated upward from this value by createBridge.
     */
    static final int RG_BRIDGE_ID_OFFSET = 30000;

    private Molecule scaffold = new Molecule();
    /**
     * R-group id to its definition fragments, kept in insertion order.
     */
    private final Map<Integer, List<Molecule>> fragments = new HashMap<Integer, List<Molecule>>();
    /**
     * Each bridge maps to one R-group id, which is also a key in fragments after createBridge or
     * setMarkushMolecule.
     */
    private final Map<RgroupBridgeId, Integer> bridgeMap = new HashMap<RgroupBridgeId, Integer>();

    public DefaultFragmentModel() {}

    public DefaultFragmentModel(Molecule molecule) {
        setMarkushMolecule(molecule);
    }

    public void setMarkushMolecule(Molecule molecule) {
        RgMolecule markush = RgMoleculeUtils.getAsRgMolecule(molecule);
        // The scaffold and each member are cloned, so later edits to the model do not reach the
        // passed molecule.
        this.scaffold = markush.getRoot().clone();

        fragments.clear();
        for (int i = 0; i < markush.getRgroupCount(); i++) {
            int rgId = markush.getRgroupId(i);
            final List<Molecule> molList = new ArrayList<Molecule>();
            for (int j = 0; j < markush.getRgroupMemberCount(i); j++) {
                molList.add(markush.getRgroupMember(i, j).clone());
            }
            fragments.put(rgId, molList);
        }

        // bridgeMap is cleared here, so entries from an earlier molecule do not stay alongside the
        // new ones.
        bridgeMap.clear();
        for (RgroupBridgeId bridgeId: markush.getRgroupBridgeIds()) {
            bridgeMap.put(bridgeId, markush.getRgroupId(bridgeId));
        }

        // Ids collected from the molecule that have no members still get an empty list, so they
        // count in getRGroupCount.
        for (int rgId: RgMoleculeUtils.collectRGroupIds(markush)) {
            ensureRGroup(rgId);
        }
    }

    public RgMolecule getMarkushMolecule() {
        final RgMolecule markush = new RgMolecule();
        markush.setRoot(scaffold.clone());
        markush.setDim(scaffold.getDim());
        for (int rGroupId: fragments.keySet()) {
            RgMoleculeUtils.rebuildRGroup(markush, rGroupId, fragments.get(rGroupId));
        }

        for (RgroupBridgeId bridgeId: bridgeMap.keySet()) {
            int rGroupIndex = markush.findRgroupIndex(bridgeMap.get(bridgeId));
            // A bridge whose R-group the rebuilt molecule lacks (index -1) gets no bridge
            // reference.
            if (rGroupIndex != -1) {
                RgMoleculeUtil.addRgroupBridgeReference(markush, rGroupIndex, bridgeId);
            }
        }

        CleanUtil.arrangeComponents(markush);
        return markush;
    }

    public void setScaffold(Molecule molecule) {
        scaffold = molecule.clone();
    }

    public Molecule getScaffold() {
        // Returns the stored scaffold itself, so changes to it change the model; setScaffold
        // stores a clone instead.
        return scaffold;
    }

    public int getRGroupCount() {
        return fragments.keySet().size();
    }

    public final Set<Integer> getRGroupIdSet() {
        return Collections.unmodifiableSet(fragments.keySet());
    }

    /**
     * Ascending order, e.g. ids {30001, 2, 1} give [1, 2, 30001].
     */
    public final List<Integer> getRGroupIdList() {
        List<Integer> result = new ArrayList<Integer>(getRGroupIdSet());
        Collections.sort(result);
        return result;
    }

    public int getFragmentCount(int rGroupId) {
        List<Molecule> list = fragments.get(rGroupId);
        return (list == null) ? 0 : list.size();
    }

    public List<Molecule> getFragments(int rGroupId) {
        // A known id yields the stored list itself, so changes through it reach the model; an
        // unknown id yields an immutable empty list.
        return fragments.containsKey(rGroupId) ? fragments.get(rGroupId) : Collections.<Molecule>emptyList();
    }

    public void addFragment(int rGroupId, Molecule molecule) {
        addFragments(rGroupId, Arrays.asList(molecule));
    }

    public void addFragments(int rGroupId, List<Molecule> molecules) {
        ensureRGroup(rGroupId);
        final List<Molecule> fragmentList = fragments.get(rGroupId);

        for (Molecule mol : molecules) {
            // The input is cloned before splitting, so it stays unchanged, and one input molecule
            // can add several fragments.
            Molecule[] newFragments = mol.clone().convertToFrags();
            Collections.addAll(fragmentList, newFragments);
        }
    }

    /**
     * The R-group must exist, or fragmentList is null and remove throws. Each piece is inserted at
     * the same index, so pieces end up reversed: pieces [A, B] replacing index 1 of [x, old, y]
     * give [x, B, A, y].
     */
    public void setFragment(int rGroupId, int index, Molecule molecule) {
        List<Molecule> fragmentList = fragments.get(rGroupId);
        fragmentList.remove(index);
        Molecule[] newFragments = molecule.clone().convertToFrags();
        for (Molecule fragment : newFragments) {
            fragmentList.add(index, fragment);
        }
    }

    public void ensureRGroup(int rGroupId) {
        if (!fragments.containsKey(rGroupId)) {
            fragments.put(rGroupId, new ArrayList<Molecule>());
        }
    }

    public void removeFragments(int rGroupId) {
        // An unknown id is not created here, since its count is 0.
        if (getFragmentCount(rGroupId) > 0) {
            fragments.put(rGroupId, new ArrayList<Molecule>());
        }
    }

    public void removeRGroup(int rGroupId) {
        fragments.remove(rGroupId);
        // Keeps the bridge map from pointing at a removed R-group.
        if (isBridge(rGroupId)) {
            RgroupBridgeId bridgeId = getBridgeId(rGroupId);
            bridgeMap.remove(bridgeId);
        }
    }

    public void removeFragment(int rGroupId, int index) {
        fragments.get(rGroupId).remove(index);
    }

    public void removeFragments(int rGroupId, int[] indexes) {
        // Sorts the caller's array in place, then removes from the highest index down so earlier
        // removals don't shift later ones: [3, 1] removes index 3, then 1.
        Arrays.sort(indexes);
        List<Molecule> fragmentList = fragments.get(rGroupId);
        for (int i = indexes.length - 1 ; i >= 0 ; i--) {
            fragmentList.remove(indexes[i]);
        }
    }

    public Collection<RgroupBridgeId> getBridgeIds() {
        return Collections.unmodifiableCollection(bridgeMap.keySet());
    }

    public boolean isBridge(int rGroupId) {
        return bridgeMap.containsValue(rGroupId);
    }

    public RgroupBridgeId getBridgeId(int rGroupId) {
        // Linear search; if several bridges share an id, the first met in map order is returned.
        for (Map.Entry<RgroupBridgeId, Integer> entry : bridgeMap.entrySet()) {
            if (entry.getValue().equals(rGroupId)) {
                return entry.getKey();
            }
        }

        return null;
    }

    public boolean containsBridge(RgroupBridgeId bridgeId) {
        return (bridgeMap.get(bridgeId) != null);
    }

    public Integer getRGroupId(RgroupBridgeId bridgeId) {
        return bridgeMap.get(bridgeId);
    }

    public int createBridge(RgroupBridgeId bridgeId) {
        if (bridgeMap.get(bridgeId) != null) {
            throw new IllegalArgumentException("R-group bridge already exists in this model.");
        }

        // find an unused RGroup ID > RG_BRIDGE_ID_OFFSET
        int rgId = RG_BRIDGE_ID_OFFSET + bridgeMap.size() + 1;
        while (fragments.containsKey(rgId)) {
            rgId++;
        }

        bridgeMap.put(bridgeId, rgId);
        ensureRGroup(rgId);
        return rgId;
    }

    public String getDisplayName(int rGroupId) {
        // -1 denotes the scaffold rather than an R-group.
        if (rGroupId == -1) {
            return "Scaffold";
        }

        if (isBridge(rGroupId)) {
            return getBridgeId(rGroupId).toString();
        }

        return "R" + rGroupId;
    }

}
