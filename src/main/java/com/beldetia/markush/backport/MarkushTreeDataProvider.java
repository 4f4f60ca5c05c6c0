/*
 * Builds the child nodes of the Markush tree and its root node, and refreshes the molecule of a
 * node already in the tree. getTreeData makes one node per R-group id found in the parent's
 * molecule, in ascending id order. It then slots in a node for each bridge whose two R-groups sit
 * in one fragment of that molecule. Every child comes from createMarkushTreeNode, which fuses that
 * R-group's fragments and hit-colors the result. getRootNode wraps a copy of the scaffold, and
 * updateMolInfo rebuilds either kind of node to swap a fresh molecule into an existing one.
 */
package com.beldetia.markush.backport;

import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MarkushTreeDataProvider {

    private final FragmentModel fragmentModel;
    /**
     * Taken from the model once at construction and used to color every node this provider
     * creates.
     */
    private final HitColoringController hitColoringController;

    MarkushTreeDataProvider(GuiFragmentModel model){
        this.fragmentModel = model;
        hitColoringController = model.getHitColoringController();
    }

    List<MarkushTreeNode> getTreeData(MarkushTreeNode parentNode) {
        List<MarkushTreeNode> nodeList = new ArrayList<MarkushTreeNode>();
        Set<Integer> rGroupSet = RgMoleculeUtils.collectRGroupIds(parentNode
                .getMolecule());
        // Sorting fixes the order of siblings: ids {3,1,2} give nodes R1, R2, R3.
        List<Integer> rGroupList = new ArrayList<Integer>(rGroupSet);
        Collections.sort(rGroupList);
        for (int rGroupId : rGroupList) {
            nodeList.add(createMarkushTreeNode(rGroupId));
        }
        if (!fragmentModel.getBridgeIds().isEmpty()) {
            // The molecule is cloned so that splitting it into fragments leaves the parent node's
            // molecule intact.
            Molecule[] frags = parentNode.getMolecule().clone().convertToFrags();
            // This private copy of the model's bridge ids shrinks as bridges are matched. Each
            // bridge therefore yields at most one node, even when several fragments contain both
            // of its ids.
            Set<RgroupBridgeId> bridgeIds = new HashSet<RgroupBridgeId>(fragmentModel.getBridgeIds());
            for (Molecule frag : frags) {
                Set<Integer> ids = RgMoleculeUtils.collectRGroupIds(frag);
                List<RgroupBridgeId> listToRemove = new ArrayList<RgroupBridgeId>();
                for (RgroupBridgeId bridgeId : bridgeIds) {
                    if (ids.contains(bridgeId.getRgroupId1()) && ids.contains(bridgeId.getRgroupId2())) {
                        final int rGroupId = fragmentModel.getRGroupId(bridgeId);
                        final MarkushTreeNode node = createMarkushTreeNode(rGroupId);
                        // The bridge node goes right after the node of its second R-group: nodes
                        // [1,2,3] and a bridge of 1 and 2 give [1,2,B,3]. If no node has that id,
                        // the bridge node is dropped, yet the bridge is still marked as used.
                        for (int i = 0; i < nodeList.size(); i++) {
                            if (nodeList.get(i).getRGroupId() == bridgeId.getRgroupId2()) {
                                nodeList.add(i + 1, node);
                                break;
                            }
                        }
                        listToRemove.add(bridgeId);
                    }
                }
                bridgeIds.removeAll(listToRemove);
            }
        }
        return nodeList;
    }

    MarkushTreeNode getRootNode(){
        // The single-argument constructor gives the root the id -1 and a caption built from an
        // empty molecule, so updateNode must run again once the scaffold is set.
        MarkushTreeNode rootNode = new MarkushTreeNode(fragmentModel);
        // The scaffold is cloned so that contracting S-groups does not change the model's
        // scaffold.
        Molecule rootFragment = fragmentModel.getScaffold().clone();
        rootFragment.contractSgroups();
        rootNode.setMolecule(rootFragment);
        rootNode.updateNode();
        HitColoringController.createDocumentFor(rootNode.getMolecule());
        hitColoringController.colorTreeNode(rootNode);
        return rootNode;
    }

    void updateMolInfo(MarkushTreeNode node) {
        final MarkushTreeNode parentNode = node.getParent();
        // A child is refreshed by rebuilding all of its parent's children and taking the molecule
        // of the first one with the same id. If none matches, the node keeps its old molecule.
        // Only the molecule is replaced; the caption is left as it was.
        if (parentNode != null) {
            List<MarkushTreeNode> treeData = getTreeData(parentNode);
            for (MarkushTreeNode newNode : treeData) {
                if (newNode.getRGroupId() == node.getRGroupId()) {
                    node.setMolecule(newNode.getMolecule());
                    return;
                }
            }
        } else {
            MarkushTreeNode rootNode = getRootNode();
            node.setMolecule(rootNode.getMolecule());
        }
    }

    /**
     * Fuses every fragment the model holds for the id into one molecule, so the node shows all of
     * them together. It then prepares and colors that molecule in the same order as getRootNode.
     */
    private MarkushTreeNode createMarkushTreeNode(int rGroupId) {
            Molecule mol = RgMoleculeUtils.fuseFragments(fragmentModel.getFragments(rGroupId));
            MarkushTreeNode node = new MarkushTreeNode(mol, fragmentModel, rGroupId);
            HitColoringController.createDocumentFor(node.getMolecule());
            hitColoringController.colorTreeNode(node);
            return node;
    }
}
