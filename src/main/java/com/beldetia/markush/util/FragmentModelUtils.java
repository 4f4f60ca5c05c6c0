package com.beldetia.markush.util;

import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.model.FragmentModel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Provides utility methods for the {@link FragmentModel} class.
 */
public final class FragmentModelUtils {

    /**
     * Aliased R-groups are moved above this ID so they stay apart from ordinarily numbered groups.
     */
    private static final  int RGROUP_ID_OFFSET_FOR_ALIAS = 31000;

    private FragmentModelUtils() {
        // prevents instantiation
    }

    /**
     * Collects all R-atoms of the fragment model.
     * @param fragModel the fragment model
     * @return the list of R-atoms (empty if the fragment model has no R-atoms)
     */
    public static List<MolAtom> collectRAtoms(FragmentModel fragModel) {
        // 134 is the atom number used for R-atoms.
        return collectAtoms(fragModel, MolAtom.RGROUP); // R-atom
    }

    /**
     * Collects all atoms of the fragment model having the specified atom number.
     * @param fragModel the fragment model
     * @param atno the atom number to collect
     * @return the list of atoms (empty if the fragment model has no such atom)
     */
    public static List<MolAtom> collectAtoms(FragmentModel fragModel, int atno) {
        List<MolAtom> result = new ArrayList<MolAtom>();
        for (Molecule mol : fragModel) {
            for (int i = 0, count = mol.getAtomCount(); i < count; i++) {
                MolAtom atom = mol.getAtom(i);
                if (atom.getAtno() == atno) {
                    result.add(atom);
                }
            }
        }
        return result;
    }

    /**
     * Collects the R-group IDs of the fragment model.
     * @param fragModel the fragment model
     * @return the R-group IDs (empty if the model has no R-groups)
     */
    public static Set<Integer> collectAllRGroupIds(FragmentModel fragModel) {
        Set<Integer> result = new HashSet<Integer>();
        // Defined R-groups, R-atom references and bridge IDs are all counted, so an ID used
        // anywhere counts as taken.
        result.addAll(fragModel.getRGroupIdList());
        for (MolAtom atom : collectRAtoms(fragModel)) {
            result.add(atom.getRgroup());
        }
        for (RgroupBridgeId bridgeId : fragModel.getBridgeIds()) {
            result.add(fragModel.getRGroupId(bridgeId));
        }
        return result;
    }

    /**
     * Checks if the specified R-group is part of an R-group bridge.
     * @param fragModel the fragment model
     * @param rGroupId the R-group ID
     * @return true if the specified R-group is part of an R-group bridge
     */
    public static boolean isRelatedToBridge(FragmentModel fragModel, int rGroupId) {
        if (fragModel.getBridgeCount() == 0) {
            return false;
        }
        for (RgroupBridgeId bridgeId : fragModel.getBridgeIds()) {
            // The bridge's own ID and both of the R-group IDs it joins all count as related.
            if (rGroupId == bridgeId.getRgroupId1() || rGroupId == bridgeId.getRgroupId2()
                    || rGroupId == fragModel.getRGroupId(bridgeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects all used R-group IDs in the fragment model and its R-groups.
     * An R-group ID will be used by the model if it is: <br>
     * &nbsp; - used in the scaffold as an R-atom <br>
     * &nbsp; - used in an R-group alternative's scaffold as an R-atom <br>
     * &nbsp; - used in an R-group alternative's fragment <br>
     * @param fragModel the fragment model
     * @return the used R-group ID's (empty if the fragment model has no used R-groups)
     */
    public static Set<Integer> collectUsedRGroupIds(FragmentModel fragModel) {
        Set<Integer> usedRGroups = new HashSet<Integer>();
        Queue<Integer> queue = new ArrayDeque<Integer>();
        // The queue holds R-group IDs whose contents still need scanning; usedRGroups.add
        // returning false stops repeated and cyclic visits.
        queue.add(-1); // -1 is the scaffolds's ID

        while (!queue.isEmpty()) {
            int rGroupId = queue.poll();
            for (int id : collectUsedRGroupIds(fragModel, rGroupId)) {
                if (usedRGroups.add(id)) {
                    queue.add(id);
                }
            }
        }

        return usedRGroups;
    }

    /**
     * Collects the used R-group IDs of the specified R-group.
     * See {@link #collectUsedRGroupIds(FragmentModel)} for details.
     * @param fragModel the fragment model
     * @param rGroupId the R-group ID
     * @return the used R-group ID's in the given R-group (empty if the it has no used R-groups)
     */
    public static Set<Integer> collectUsedRGroupIds(FragmentModel fragModel, int rGroupId) {
        return rGroupId == -1
                ? collectUsedRGroupIds(fragModel, Arrays.asList(fragModel.getScaffold()))
                : collectUsedRGroupIds(fragModel, fragModel.getFragments(rGroupId));
    }

    private static Set<Integer> collectUsedRGroupIds(FragmentModel fragModel,
                                                     Collection<Molecule> fragments) {
        Set<Integer> usedRGroups = new HashSet<Integer>();
        // a bridge is included in usedRGroups only if both of its R-groups
        // are used in the same fragment
        for (Molecule frag : fragments) {
            Set<Integer> ids = MoleculeUtils.collectRGroupIds(frag);
            usedRGroups.addAll(ids);
            for (RgroupBridgeId bridgeId : fragModel.getBridgeIds()) {
                // A bridge counts as used only when both of its end R-groups occur in one
                // fragment; across two fragments it does not.
                if (ids.contains(bridgeId.getRgroupId1())
                        && ids.contains(bridgeId.getRgroupId2())) {
                    usedRGroups.add(fragModel.getRGroupId(bridgeId));
                }
            }
        }
        return usedRGroups;
    }

    /**
     * Finds the next suitable R-group ID of the fragment model.
     * This method looks for holes in the sorted list of R-group IDs and
     * returns the first hole if it is larger than 10000; otherwise
     * returns the largest R-group ID + 1.
     * @param fragModel the fragment model
     * @return the next suitable R-group ID of the fragment model
     * (1 if the fragment model has no R-groups)
     */
    public static int findNextRGroupId(FragmentModel fragModel) {
        List<Integer> rGroupIds = new ArrayList<Integer>(collectAllRGroupIds(fragModel));
        if (rGroupIds.isEmpty()) {
            return 1;
        }
        Collections.sort(rGroupIds);
        for (int i = 0; i < rGroupIds.size() - 1; i++) {
            // A gap above 10000 between neighboring IDs is read as a separate ID range, and the
            // next ID comes right after the lower one; for IDs {1, 2, 31001} the result is 3.
            if (rGroupIds.get(i + 1) - rGroupIds.get(i) > 10000) {
                return rGroupIds.get(i) + 1;
            }
        }
        return Collections.max(rGroupIds) + 1;
    }

    /**
     * Assigns an alias to the specified R-group (also updates R-atom labels).
     * Sets the R-group ID and R-atom labels according to the value of: {@code alias}
     * Reassigns the R-group to the smallest unused R-group ID greater than
     * {@value #RGROUP_ID_OFFSET_FOR_ALIAS}.
     * @param fragModel the fragment model
     * @param rGroupId the ID of the R-group
     * @param alias the new name (may contain TeX formatting)
     */
    public static void reassignRGroup(FragmentModel fragModel,
                                      int rGroupId,
                                      String alias) {
        if (StringUtils.isBlank(alias)) {
            throw new IllegalArgumentException("R-group name must not be empty.");
        }

        // find a suitable new R-group ID
        int newRGroupId = RGROUP_ID_OFFSET_FOR_ALIAS + 1;
        Set<Integer> allRGroupIds = collectAllRGroupIds(fragModel);
        while (allRGroupIds.contains(newRGroupId)) {
            newRGroupId++;
        }

        // change the R-group ID
        reassignRGroup(fragModel, rGroupId, newRGroupId);

        // change the R-atom labels
        for (MolAtom rAtom : collectRAtoms(fragModel)) {
            if (rAtom.getRgroup() == newRGroupId) {
                rAtom.setAliasstr(alias);
                // store the unformatted label if the alias contains formatting
                String unformattedLabel = getUnformattedLabel(alias);
                // The plain label is stored only when TeX formatting changed the text.
                if (!alias.equals(unformattedLabel)) {
                    rAtom.putProperty(
                            NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString(),
                            unformattedLabel);
                }
            }
        }
    }

    // converts TeX formatted R-group label to plain old Java string
    private static String getUnformattedLabel(String alias) {
        ShortTeXDocument std = new ShortTeXDocument(alias);
        std.disableAutoFormatting();
        return std.toString();
    }

    /**
     * Reassigns the ID of an R-group definition within the fragment model.
     * The labels of the affected R-atoms are removed.
     * @param fragModel the fragment model
     * @param oldRGroupId the old R-group ID to change
     * @param newRGroupId the new R-group ID
     */
    public static void reassignRGroup(FragmentModel fragModel,
                                      int oldRGroupId,
                                      int newRGroupId) {
        // Reassigning an ID to itself does nothing, and the checks below are skipped.
        if (newRGroupId == oldRGroupId) {
            return;
        }
        // 32767 is the upper limit enforced for R-group IDs.
        if (newRGroupId > 32767) {
            throw new IllegalArgumentException("R-group ID must be at most 32767.");
        }
        if (fragModel.isBridge(oldRGroupId)) {
            throw new IllegalArgumentException("R-group bridge cannot be reassigned.");
        }
        Set<Integer> allRGroupIds = collectAllRGroupIds(fragModel);
        if (allRGroupIds.contains(newRGroupId)) {
            throw new IllegalArgumentException("R-group R" + newRGroupId + " is already used.");
        }
        Map<Integer, Integer> rGroupMapping = new HashMap<Integer, Integer>();
        rGroupMapping.put(oldRGroupId, newRGroupId);
        // Every other ID maps to itself, so reassignRGroupDefinitions finds an entry for each ID
        // it reads, bridge ends included.
        for (int id : allRGroupIds) {
            if (!rGroupMapping.containsKey(id)) {
                rGroupMapping.put(id, id);
            }
        }

        reassignRGroupDefinitions(fragModel, rGroupMapping);

        // update the R-atoms of the reassigned R-group
        for (MolAtom rAtom : collectRAtoms(fragModel)) {
            if (rAtom.getRgroup() == oldRGroupId) {
                rAtom.setRgroup(newRGroupId);
                rAtom.setAliasstr(null); // remove the label properties
                rAtom.removeProperty(
                        NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString());
            }
        }
    }

    /**
     * Reassigns the IDs of the R-groups within the fragment model.
     * The actual names (labels) will not be changed.
     * @param fragModel the fragment model
     * @param rGroupMapping the R-group ID mapping: old R-group ID -> new R-group ID
     * @see #reassignRGroup(FragmentModel, int, int)
     */
    public static void reassignRGroups(FragmentModel fragModel,
                                       Map<Integer, Integer> rGroupMapping) {
        // R-atoms are relabeled first; the model may be inconsistent until the definitions are
        // moved as well.
        changeRAtomIds(fragModel, rGroupMapping);
        reassignRGroupDefinitions(fragModel, rGroupMapping);
    }

    /*
     * Alters the IDs of the R-atoms.
     * The fragment model's state may become invalid after the change.
     */
    private static void changeRAtomIds(FragmentModel fragModel,
                                         Map<Integer, Integer> rGroupMapping) {
        for (MolAtom atom : collectRAtoms(fragModel)) {
            int oldId = atom.getRgroup();
            // A missing mapping makes get return null, and unboxing it throws
            // NullPointerException, so the map must cover every R-atom ID.
            atom.setRgroup(rGroupMapping.get(oldId));
        }
    }

    /*
     * Reassigns the IDs of the R-group alternatives and R-group bridges.
     * All mapped definitions are removed first and then added again with their new IDs.
     */
    private static void reassignRGroupDefinitions(FragmentModel fragModel,
                                                  Map<Integer, Integer> rGroupMapping) {
        Map<Integer, List<Molecule>> rGroupDefMap = new HashMap<Integer, List<Molecule>>();
        Map<RgroupBridgeId, List<Molecule>> bridgeDefMap =
                new TreeMap<RgroupBridgeId, List<Molecule>>();
        Map<RgroupBridgeId, Boolean> bridgeSwapped = new HashMap<RgroupBridgeId, Boolean>();
        // All old definitions are removed before any are added, so swapping IDs such as 1->2 and
        // 2->1 cannot collide.
        for (int oldId : rGroupMapping.keySet()) {
            if (fragModel.isBridge(oldId)) {
                RgroupBridgeId oldBridgeId = fragModel.getBridgeId(oldId);
                int newId1 = rGroupMapping.get(oldBridgeId.getRgroupId1());
                int newId2 = rGroupMapping.get(oldBridgeId.getRgroupId2());
                RgroupBridgeId newBridgeId = new RgroupBridgeId(newId1, newId2);
                bridgeDefMap.put(newBridgeId, fragModel.getFragments(oldId));
                // If the new end IDs are in reverse order, the attachment points of the bridge
                // fragments are flipped when they are added back.
                bridgeSwapped.put(newBridgeId, newId1 > newId2);
                fragModel.removeBridge(oldBridgeId);
            } else {
                int newId = rGroupMapping.get(oldId);
                rGroupDefMap.put(newId, fragModel.getFragments(oldId));
                fragModel.removeRGroup(oldId);
            }
        }

        for (int newId : rGroupDefMap.keySet()) {
            fragModel.addFragments(newId, rGroupDefMap.get(newId), false);
        }

        for (RgroupBridgeId newBridgeId : bridgeDefMap.keySet()) {
            int newId = fragModel.createBridge(newBridgeId);
            boolean swapped = bridgeSwapped.get(newBridgeId);
            for (Molecule fragment : bridgeDefMap.get(newBridgeId)) {
                fixAttachmentPoints(fragment, swapped);
                fragModel.addFragment(newId, fragment, false);
            }
        }
    }

    private static void fixAttachmentPoints(Molecule fragment, boolean swap) {
        if (swap) {
            MolAtom[] attachments = MolImportUtil.getAttachments(fragment);
            // Only fragments with exactly two attachment points are changed; others are left as
            // they are.
            if (attachments.length == 2) {
                attachments[0].setRgroupAttachmentPointOrder(2);
                attachments[1].setRgroupAttachmentPointOrder(1);
            }
        }
    }

}
