/*
 * A Swing tree node that stores a Molecule as its user object, together with an R-group id (-1 for
 * the root) and a caption. updateNode derives the caption, and whether the node may have children,
 * from the molecule and the model's bridges. isRecursive walks up the ancestors so that an R-group
 * already open higher up is not expanded again. The border color fields only hold values for
 * whoever paints the node.
 */
package com.beldetia.markush.backport;

import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import java.awt.Color;
import java.util.Collection;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

class MarkushTreeNode extends DefaultMutableTreeNode {
    public static final Color NEUTRAL_BORDER_COLOR = Color.DARK_GRAY;
    public static final Color SELECTED_BORDER_COLOR = new Color(0, 224, 0);
    public static final Color ERROR_BORDER_COLOR = Color.RED;
    public static final Color HIT_BORDER_COLOR = Color.BLUE;

    /**
     * Per-node colors start from the shared constants; the selected color has no setter.
     */
    private Color defaultBorderColor = NEUTRAL_BORDER_COLOR;
    private Color selectedBorderColor = SELECTED_BORDER_COLOR;
    private Color taggedBorderColor = ERROR_BORDER_COLOR;

    /**
     * This is -1 for a root made by the single-argument constructor, and it is fixed for the
     * node's lifetime.
     */
    private final int rGroupId;

    private String nodeCaption;

    private boolean tagged = false;

    private final FragmentModel fragmentModel;

    MarkushTreeNode(FragmentModel model){
        this.rGroupId = -1;
        this.fragmentModel = model;
        setMolecule(new Molecule());
        updateNode();
    }

    MarkushTreeNode(Molecule mol, FragmentModel model, int rGroupId) {
        this.rGroupId = rGroupId;
        this.fragmentModel = model;
        setMolecule(mol);
        updateNode();
    }

    public Molecule getMolecule(){
        return getUserObject();
    }

    public Molecule getUserObject(){
        // Throws ClassCastException if a non-Molecule user object was set through the inherited
        // setter.
        return (Molecule)super.getUserObject();
    }

    public void setMolecule(Molecule molecule) {
        setUserObject(molecule);
    }

    public int getRGroupId() {
        return rGroupId;
    }

    /**
     * Returns true when any ancestor carries the same id, e.g. R1 > R2 > R1. Such a node is kept
     * leaf-only so the tree cannot unfold the same R-group forever.
     */
    boolean isRecursive() {
        MarkushTreeNode parentNode = getParent();
        while (parentNode != null) {
            if (parentNode.rGroupId == this.rGroupId) {
                return true;
            }
            parentNode = parentNode.getParent();
        }
        return false;
    }

    public MarkushTreeNode getParent(){
        return (MarkushTreeNode)super.getParent();
    }

    public void updateNode(){
        final Molecule molecule = getMolecule();
        // The argument 0 is passed through to getFragCount as is.
        final int fragCount = molecule.getFragCount(0);
        final Set<Integer> rGroupSet = RgMoleculeUtils.collectRGroupIds(molecule);
        setAllowsChildren(false);
        final String displayName = fragmentModel.getDisplayName(rGroupId);

        final Collection<RgroupBridgeId> bridgeIds = fragmentModel.getBridgeIds();
        int bridgeCount = 0;
        // A bridge counts only when both of its R-group ids occur somewhere in this molecule.
        for (RgroupBridgeId id : bridgeIds) {
            if (rGroupSet.contains(id.getRgroupId1()) && rGroupSet.contains(id.getRgroupId2())) {
                bridgeCount++;
            }
        }
        if (!rGroupSet.isEmpty()) {
            // Caption "name [fragments,children]": one fragment, ids {1,2} and a bridge of 1 and 2
            // give "name [1,3]". With no ids, only the fragment count is shown and the node
            // becomes a leaf.
            nodeCaption = String.format("%s [%d,%d]", displayName, fragCount, rGroupSet.size()+bridgeCount);
            setAllowsChildren(true);
        } else{
            nodeCaption = String.format("%s [%d]", displayName, fragCount);
            setAllowsChildren(false);
        }
        // Checked last so it overrides the earlier setting. While a constructor runs there is no
        // parent yet, so a node only becomes non-expandable here when updateNode is called again
        // after it is inserted into the tree.
        if (isRecursive()) {
            setAllowsChildren(false);
        }
    }

    String getNodeCaption() {
        return nodeCaption;
    }

    boolean isTagged() {
        return tagged;
    }

    void setTagged(boolean tagged) {
        this.tagged = tagged;
    }

    Color getDefaultBorderColor() {
        return defaultBorderColor;
    }

    public void setDefaultBorderColor(Color defaultBorderColor) {
        this.defaultBorderColor = defaultBorderColor;
    }

    Color getSelectedBorderColor() {
        return selectedBorderColor;
    }

    Color getTaggedBorderColor() {
        return taggedBorderColor;
    }

    void setTaggedBorderColor(Color taggedBorderColor) {
        this.taggedBorderColor = taggedBorderColor;
    }
}
