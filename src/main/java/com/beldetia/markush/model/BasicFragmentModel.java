/*
 * Keeps a Markush structure as one scaffold molecule plus ordered fragment lists keyed by R-group
 * ID, with each R-group bridge mapped to an R-group ID of its own, and converts to and from
 * RgMolecule. setMarkush reads the root, every R-group's members and the bridge references, then
 * restores memberless bridges from a string property. getMarkush builds an RgMolecule the other
 * way and writes that property, so memberless bridges survive a round trip. The clone flag passed
 * at each entry point decides whether the model holds copies or the caller's own instances. The
 * nested iterator walks the scaffold and then the fragments.
 */
package com.beldetia.markush.model;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.MoleculeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

/**
 * Default implementation of the FragmentModel interface.
 */
public class BasicFragmentModel implements FragmentModel {

    /**
     * Base for R-group IDs created by createBridge; with no bridges yet, the first candidate is
     * 30001.
     */
    protected static final int RG_BRIDGE_ID_OFFSET = 30000;
    /**
     * Key of the molecule property that holds bridges with no fragments, written by getMarkush and
     * read back by setMarkush.
     */
    protected static final String PROP_EMPTY_BRIDGES = "empty_rgroup_bridges";

    protected Molecule scaffold = new Molecule();
    /**
     * Maps an R-group ID to its ordered fragments; removeFragments and setFragments drop the key
     * rather than keep an empty list, and addFragments never creates one.
     */
    protected final Map<Integer, List<Molecule>> fragments = new HashMap<Integer, List<Molecule>>();
    /**
     * Maps a bridge to the R-group ID whose entry in fragments holds its members; isBridge and
     * getBridgeId search the values, so they take time linear in the bridge count.
     */
    protected final Map<RgroupBridgeId, Integer> bridgeMap = new HashMap<RgroupBridgeId, Integer>();

    public BasicFragmentModel() {
    }

    public BasicFragmentModel(Molecule molecule) {
        setMarkush(molecule);
    }

    public BasicFragmentModel(Molecule molecule, boolean clone) {
        setMarkush(molecule, clone);
    }

    public BasicFragmentModel(FragmentModel fragModel) {
        set(fragModel);
    }

    @Override
    public void set(FragmentModel fragModel) {
        // Replaces all state; the bridge map is rebuilt through the other model's getRGroupId, so
        // each bridge keeps its R-group number.
        scaffold = fragModel.getScaffold().clone();
        fragments.clear();
        for (int rgId : fragModel.getRGroupIds()) {
            fragments.put(rgId, MoleculeUtils.cloneMolecules(fragModel.getFragments(rgId)));
        }
        bridgeMap.clear();
        for (RgroupBridgeId bridgeId : fragModel.getBridgeIds()) {
            bridgeMap.put(bridgeId, fragModel.getRGroupId(bridgeId));
        }
    }

    @Override
    public final void setMarkush(Molecule molecule) {
        setMarkush(molecule, true);
    }

    @Override
    public void setMarkush(Molecule molecule, boolean clone) {
        // A plain Molecule carries no R-groups, so it becomes the scaffold and any previous
        // fragments and bridges are dropped.
        if (!(molecule instanceof RgMolecule)) {
            scaffold = getMol(molecule, clone);
            fragments.clear();
            bridgeMap.clear();
            return;
        }
        RgMolecule markush = (RgMolecule) molecule;
        scaffold = getMol(markush.getRoot(), clone);
        fragments.clear();
        int rgCount = markush.getRgroupCount();
        for (int i = 0; i < rgCount; i++) {
            int rgId = markush.getRgroupId(i);
            List<Molecule> molList = new ArrayList<Molecule>();
            int memberCount = markush.getRgroupMemberCount(i);
            for (int j = 0; j < memberCount; j++) {
                molList.add(getMol(markush.getRgroupMember(i, j), clone));
            }
            fragments.put(rgId, molList);
        }
        bridgeMap.clear();
        for (RgroupBridgeId bridgeId : markush.getRgroupBridgeIds()) {
            bridgeMap.put(bridgeId, markush.getRgroupId(bridgeId));
        }
        // Runs after the bridge references are read, so a bridge listed in the property overwrites
        // any mapping already put for it.
        restoreEmptyBridgesFromProperty(markush);
    }

    @Override
    public final RgMolecule getMarkush() {
        return getMarkush(true);
    }

    @Override
    public final RgMolecule convertToMarkush() {
        return getMarkush(false);
    }

    private RgMolecule getMarkush(boolean clone) {
        RgMolecule markush = new RgMolecule();
        markush.setDim(scaffold.getDim());
        markush.setRoot(getMol(scaffold, clone));
        for (int rGroupId : fragments.keySet()) {
            for (Molecule mol : fragments.get(rGroupId)) {
                markush.addRgroup(rGroupId, getMol(mol, clone));
            }
        }
        // Bridges are linked only after every R-group is added, because the lookup needs the
        // bridge's R-group index; a bridge with no fragments gets -1 here and is kept by
        // storeEmptyBridgesAsProperty instead.
        for (RgroupBridgeId bridgeId : bridgeMap.keySet()) {
            int rGroupIndex = markush.findRgroupIndex(bridgeMap.get(bridgeId));
            if (rGroupIndex != -1) {
                RgMoleculeUtil.addRgroupBridgeReference(markush, rGroupIndex, bridgeId);
            }
        }
        storeEmptyBridgesAsProperty(markush);
        CleanUtil.arrangeComponents(markush, true, true);
        return markush;
    }

    /**
     * With clone false the same instance is returned after removeParent and removeDocument, so
     * later edits to it are seen by both the caller and this model or returned markush.
     */
    private static Molecule getMol(Molecule mol, boolean clone) {
        if (clone) {
            return mol.clone();
        }
        MoleculeUtil.removeParent(mol);
        MoleculeUtil.removeDocument(mol);
        return mol;
    }

    @Override
    public final Molecule getScaffold() {
        return scaffold;
    }

    @Override
    public final void setScaffold(Molecule molecule) {
        setScaffold(molecule, true);
    }

    @Override
    public void setScaffold(Molecule molecule, boolean clone) {
        scaffold = getMol(molecule, clone);
    }

    @Override
    public final int getRGroupCount() {
        return fragments.size();
    }

    @Override
    public final Collection<Integer> getRGroupIds() {
        // Returns a copy, so callers may change the model while looping; order follows the
        // HashMap, use getRGroupIdList for ascending IDs.
        return new ArrayList<Integer>(fragments.keySet());
    }

    @Override
    public final List<Integer> getRGroupIdList() {
        List<Integer> result = new ArrayList<Integer>(fragments.keySet());
        Collections.sort(result);
        return result;
    }

    @Override
    public final boolean containsRGroup(int rGroupId) {
        return fragments.containsKey(rGroupId);
    }

    @Override
    public final int getFragmentCount(int rGroupId) {
        List<Molecule> list = fragments.get(rGroupId);
        return list != null ? list.size() : 0;
    }

    @Override
    public final List<Molecule> getFragments(int rGroupId) {
        List<Molecule> list = fragments.get(rGroupId);
        // The view reflects later changes to this R-group's list but rejects writes; changes go
        // through addFragments or setFragments.
        return list != null ? Collections.unmodifiableList(list) : Collections.<Molecule>emptyList();
    }

    @Override
    public final void addFragment(int rGroupId, Molecule fragment) {
        addFragments(rGroupId, Arrays.asList(fragment), true);
    }

    @Override
    public void addFragment(int rGroupId, Molecule fragment, boolean clone) {
        addFragments(rGroupId, Arrays.asList(fragment), clone);
    }

    @Override
    public final void addFragments(int rGroupId, Collection<Molecule> fragments) {
        addFragments(rGroupId, fragments, true);
    }

    @Override
    public void addFragments(int rGroupId, Collection<Molecule> fragments, boolean clone) {
        // Returning before ensureFragmentList keeps empty input from creating an empty list for a
        // new ID.
        if (fragments.isEmpty()) {
            return;
        }
        List<Molecule> fragmentList = ensureFragmentList(rGroupId);
        for (Molecule mol : fragments) {
            fragmentList.add(getMol(mol, clone));
        }
    }

    private List<Molecule> ensureFragmentList(int rGroupId) {
        List<Molecule> fragmentList = fragments.get(rGroupId);
        if (fragmentList == null) {
            fragmentList = new ArrayList<Molecule>();
            fragments.put(rGroupId, fragmentList);
        }
        return fragmentList;
    }

    @Override
    public final void setFragments(int rGroupId, Collection<Molecule> fragments) {
		setFragments(rGroupId, fragments, true);
	}

    @Override
    public void setFragments(int rGroupId, Collection<Molecule> fragments, boolean clone) {
        if (fragments.isEmpty()) {
            this.fragments.remove(rGroupId);
            return;
        }
        // Molecules already in this R-group (matched by equals through a HashSet) are kept as the
        // same instance and only the others are cloned, so reordering the list from getFragments
        // and passing it back keeps the existing objects; the old set is taken before put replaces
        // the list.
        if (clone) {
            List<Molecule> oldFragmentList = this.fragments.get(rGroupId);
            Set<Molecule> oldFragmentSet = oldFragmentList != null ? new HashSet<Molecule>(oldFragmentList) : Collections.<Molecule>emptySet();
            List<Molecule> fragmentList = new ArrayList<Molecule>();
            this.fragments.put(rGroupId, fragmentList);
            for (Molecule mol : fragments) {
                fragmentList.add(oldFragmentSet.contains(mol) ? mol : mol.clone());
            }
        } else {
            List<Molecule> fragmentList = new ArrayList<Molecule>();
            for (Molecule mol : fragments) {
                fragmentList.add(getMol(mol, false));
            }
            this.fragments.put(rGroupId, fragmentList);
        }
    }

    @Override
    public void removeFragment(int rGroupId, int index) {
        removeFragments(rGroupId, index);
    }

    @Override
    public void removeFragments(int rGroupId, int... indexes) {
        List<Molecule> fragmentList = fragments.get(rGroupId);
        if (fragmentList == null) {
            throw new IllegalArgumentException("The given R-group does not exist in the model (ID: " + rGroupId + ").");
        }
        // Sorting the caller's array in place, then removing from the highest index down, keeps
        // earlier removals from shifting later positions: removing {2, 0} from [A,B,C,D] drops C,
        // then A, leaving [B,D]. A repeated index removes two different items, for example {1,1}
        // on [A,B,C] removes C, then B.
        Arrays.sort(indexes);
        for (int i = indexes.length - 1; i >= 0; i--) {
            fragmentList.remove(indexes[i]);
        }
        if (fragmentList.isEmpty()) {
            fragments.remove(rGroupId);
        }
    }

    @Override
    public void removeRGroup(int rGroupId) {
        // A bridge mapped to this ID stays in bridgeMap with no fragments; removeBridge drops
        // both.
        fragments.remove(rGroupId);
    }

    @Override
    public final int getBridgeCount() {
        return bridgeMap.size();
    }

    @Override
    public final Collection<RgroupBridgeId> getBridgeIds() {
        return new ArrayList<RgroupBridgeId>(bridgeMap.keySet());
    }

    @Override
    public final boolean isBridge(int rGroupId) {
        return bridgeMap.containsValue(rGroupId);
    }

    @Override
    public final RgroupBridgeId getBridgeId(int rGroupId) {
        for (Map.Entry<RgroupBridgeId, Integer> entry : bridgeMap.entrySet()) {
            if (entry.getValue().equals(rGroupId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public final boolean containsBridge(RgroupBridgeId bridgeId) {
        return bridgeMap.containsKey(bridgeId);
    }

    @Override
    public final Integer getRGroupId(RgroupBridgeId bridgeId) {
        return bridgeMap.get(bridgeId);
    }

    @Override
    public int createBridge(RgroupBridgeId bridgeId) {
        if (bridgeMap.get(bridgeId) != null) {
            throw new IllegalArgumentException("The given R-group bridge already exists in this model.");
        }
        // Starts at offset plus bridge count plus 1 and steps up past any ID already used in the
        // model; with two bridges the candidate is 30003, and if 30003 is taken the result is
        // 30004.
        int rgId = RG_BRIDGE_ID_OFFSET + bridgeMap.size() + 1;
        Set<Integer> allRGroupIds = FragmentModelUtils.collectAllRGroupIds(this);
        while (allRGroupIds.contains(rgId)) {
            rgId++;
        }
        bridgeMap.put(bridgeId, rgId);
        return rgId;
    }

    @Override
    public void removeBridge(RgroupBridgeId bridgeId) {
        Integer rGroupId = bridgeMap.remove(bridgeId);
        if (rGroupId != null) {
            fragments.remove(rGroupId);
        }
    }

    @Override
    public String getDisplayName(int rGroupId) {
        // SCAFFOLD_ID is -1, so -1 is named as the scaffold even when no R-group has that ID.
        if (rGroupId == SCAFFOLD_ID) {
            return "Scaffold";
        } else if (isBridge(rGroupId)) {
            return getBridgeId(rGroupId).toString();
        }
        return "R" + rGroupId;
    }

    private void storeEmptyBridgesAsProperty(Molecule markush) {
        List<String> bridges = new ArrayList<String>();
        for (RgroupBridgeId bridgeId : bridgeMap.keySet()) {
            int rgId = bridgeMap.get(bridgeId);
            if (getFragmentCount(rgId) == 0) {
                // Each memberless bridge becomes "id1+id2:rgId"; for example, a bridge between R1
                // and R2 stored as 30001 gives "1+2:30001", and entries are joined with commas.
                bridges.add(String.format("%d+%d:%d", bridgeId.getRgroupId1(), bridgeId.getRgroupId2(), rgId));
            }
        }
        if (!bridges.isEmpty()) {
            String bridgeProp = StringUtils.join(bridges, ',');
            markush.setProperty(PROP_EMPTY_BRIDGES, bridgeProp);
        }
    }

    private void restoreEmptyBridgesFromProperty(Molecule markush) {
        // Each entry is split at its first '+' and first ':'; a malformed entry is logged as a
        // warning and skipped, and the remaining entries are still read.
        if (markush.getPropertyObject(PROP_EMPTY_BRIDGES) != null) {
            String bridgeProp = MPropHandler.convertToString(markush.properties(), PROP_EMPTY_BRIDGES);
            for (String bridge : bridgeProp.split(",")) {
                try {
                    int sep1 = bridge.indexOf('+');
                    int sep2 = bridge.indexOf(':');
                    int rgId1 = Integer.parseInt(bridge.substring(0, sep1));
                    int rgId2 = Integer.parseInt(bridge.substring(sep1 + 1, sep2));
                    int bridgeRgId = Integer.parseInt(bridge.substring(sep2 + 1));
                    bridgeMap.put(new RgroupBridgeId(rgId1, rgId2), bridgeRgId);
                } catch (Exception e) {
                    Logger.getLogger(BasicFragmentModel.class.getName()).log(Level.WARNING, "Illegal bridge definition in molecule property: \"" + bridge + "\".", e);
                }
            }
        }
    }

    @Override
    public final Iterator<Molecule> iterator() {
        return new FragmentIterator();
    }

    /**
     * next always holds the element one step ahead, so hasNext is only a null check and next()
     * computes the following element before returning.
     */
    public class FragmentIterator implements Iterator<Molecule> {

        private Molecule next;
        private final List<Integer> rGroupIds;
        private List<Molecule> currentFragmentList;
        private int rGroupIndex;
        private int fragmentIndex;

        private FragmentIterator() {
            // The scaffold comes first; the R-group IDs are a sorted snapshot taken here, while
            // each fragment list is fetched from fragments only when its turn comes.
            next = scaffold;
            rGroupIds = getRGroupIdList();
            rGroupIndex = -1;
            // rGroupIndex starts at -1 so this first call moves to index 0.
            nextRGroup();
        }

        @Override
        public boolean hasNext() {
            return (next != null);
        }

        @Override
        public Molecule next() {
            if (next == null) {
                throw new NoSuchElementException("No more elements.");
            }
            Molecule result = next;
            next = findNext();
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Removal is not supported by this iterator.");
        }

        private void nextRGroup() {
            rGroupIndex++;
            fragmentIndex = 0;
            // A null list ends iteration: either every ID is used up, or fragments.get returns
            // null for an ID removed since the snapshot.
            currentFragmentList = (rGroupIndex < rGroupIds.size()) ? fragments.get(rGroupIds.get(rGroupIndex)) : null;
        }

        /**
         * Passes over empty or exhausted R-groups and returns null once the last list is consumed.
         */
        private Molecule findNext() {
            while (currentFragmentList != null) {
                if (fragmentIndex < currentFragmentList.size()) {
                    return currentFragmentList.get(fragmentIndex++);
                }
                nextRGroup();
            }
            return null;
        }
    }
}
