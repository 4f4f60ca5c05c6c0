package com.beldetia.alchemist.metabolizer;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Placeholder child of a metabolite tree node whose metabolites are not
 * computed yet: it makes the node expandable, and it is replaced by the real
 * children when they arrive.
 */
public class VirtualNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    public VirtualNode() {
        // Does not allow children, so the tree draws it as a leaf; its text shows until it is
        // replaced.
        super("Calculating...", false);
    }
}
