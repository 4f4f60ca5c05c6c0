/*
 * Edits a DefaultTreeModel of nodes holding Metabolite user objects to hide or show disabled
 * metabolites and to add or remove VirtualNode children under active leaves. Each package-level
 * entry point does nothing on a null root and otherwise recurses from the root. Every change goes
 * through insertNodeInto or removeNodeFromParent, so model listeners see it. Hiding detaches
 * disabled nodes; showing reattaches a node under the node that the metabolite-to-node map gives
 * for its parent metabolite. Children are kept in reverse formation order by sortChildren.
 */
package com.beldetia.alchemist.metabolizer;

import beldetia.metabolism.Metabolite;
import beldetia.metabolism.Metabolizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/** Helper class for handling enabled and disabled metabolites. */
class EnableDisableHelper {

    /**
     * Compares the Metabolite user objects with Metabolizer.FormationComparator and throws
     * IllegalArgumentException if either node holds anything else.
     */
    private static final Comparator<DefaultMutableTreeNode> NODE_FORMATION_COMPARATOR
            = new Comparator<DefaultMutableTreeNode>() {
                private Metabolizer.FormationComparator comparator = new Metabolizer.FormationComparator();

                @Override
                public int compare(DefaultMutableTreeNode o1,
                        DefaultMutableTreeNode o2) {
                    if (o1.getUserObject() instanceof Metabolite
                            && o2.getUserObject() instanceof Metabolite) {
                        return comparator.compare(
                                (Metabolite) o1.getUserObject(),
                                (Metabolite) o2.getUserObject());
                    } else {
                        throw new IllegalArgumentException("Can not compare nodes.");
                    }
                }
            };

    /** Removes disabled nodes. */
    static void removeAllDisabled(DefaultTreeModel model) {
        if (model.getRoot() != null) {
            removeDisabled((DefaultMutableTreeNode) model.getRoot(), model);
        }
    }

    /** Removes virtual last steps from disabled nodes. */
    static void removeAllVirtualFromDisabled(DefaultTreeModel model) {
        if (model.getRoot() != null) {
            removeVirtualFromDisabled((DefaultMutableTreeNode) model.getRoot(), model);
        }
    }

    /** Adds virtual last steps to enabled nodes. */
    static void addVirtualNodeToAllEnabled(DefaultTreeModel model) {
        if (model.getRoot() != null) {
            addVirtualNodeToEnabled((DefaultMutableTreeNode) model.getRoot(), model);
        }
    }

    /** Adds enabled nodes. */
    static void addAllEnabled(DefaultTreeModel model,
            Map<Metabolite, DefaultMutableTreeNode> metaboliteMap) {
        if (model.getRoot() != null) {
            addEnabled((DefaultMutableTreeNode) model.getRoot(), model, metaboliteMap);
        }
    }

    /** Adds disabled nodes. */
    static void addAllDisabled(DefaultTreeModel model,
            Map<Metabolite, DefaultMutableTreeNode> metaboliteMap) {
        if (model.getRoot() == null) {
            return;
        }

        DefaultMutableTreeNode parent;
        // Each disabled metabolite is inserted at index 0 under its parent's node, and the parent
        // is re-sorted. A metabolite with no parent becomes the new root. One whose parent has no
        // node in the map is only logged.
        for (Map.Entry<Metabolite, DefaultMutableTreeNode> entry : metaboliteMap.entrySet()) {
            if (!entry.getKey().isEnabled()) {
                if (entry.getKey().getParent() != null) {
                    parent = metaboliteMap.get(entry.getKey().getParent());
                    if (parent != null) {
                        model.insertNodeInto(entry.getValue(), parent, 0);
                        sortChildren(model, parent);
                    } else {
                        Logger.getLogger(EnableDisableHelper.class.getName())
                                .log(Level.WARNING, "Parent node missing for metabolite: "
                                        + entry.getKey());
                    }
                } else {
                    model.setRoot(entry.getValue());
                }
            }
        }
    }

    private static void removeDisabled(DefaultMutableTreeNode root,
            DefaultTreeModel model) {
        if (root.getUserObject() instanceof Metabolite) {
            // Children are copied first because the removals below shift the indices this loop
            // would walk.
            final Set<TreeNode> nodes = new LinkedHashSet<TreeNode>(root.getChildCount());
            for (int i = 0; i < root.getChildCount(); i++) {
                nodes.add(root.getChildAt(i));
            }

            // Children are handled before their parent, so a disabled node is judged after its
            // subtree has been pruned.
            for (TreeNode node : nodes) {
                if (node instanceof DefaultMutableTreeNode) {
                    removeDisabled((DefaultMutableTreeNode) node, model);
                }
            }

            // The model's root is kept even when disabled. For other disabled nodes, the
            // VirtualNode children are gathered first, then removed one by one with model events.
            // After that, the node is detached together with any children still under it.
            if (root != model.getRoot() && !((Metabolite) root.getUserObject()).isEnabled()) {
                final List<VirtualNode> nodeList = new ArrayList<VirtualNode>(1);
                for (int i = 0; i < root.getChildCount(); i++) {
                    if (root.getChildAt(i) instanceof VirtualNode) {
                        nodeList.add((VirtualNode) root.getChildAt(i));
                    }
                }

                while (!nodeList.isEmpty()) {
                    model.removeNodeFromParent(nodeList.remove(0));
                }
                model.removeNodeFromParent(root);
            }
        }
    }

    private static void removeVirtualFromDisabled(DefaultMutableTreeNode root,
            DefaultTreeModel model) {
        // Copied for the same reason as in removeDisabled, since removals shift child indices
        // mid-loop.
        final Set<TreeNode> nodes = new LinkedHashSet<TreeNode>(root.getChildCount());
        for (int i = 0; i < root.getChildCount(); i++) {
            nodes.add(root.getChildAt(i));
        }

        for (TreeNode node : nodes) {
            if (node instanceof DefaultMutableTreeNode) {
                // Only VirtualNode children of a disabled metabolite node are removed; other
                // children are only descended into.
                removeVirtualFromDisabled((DefaultMutableTreeNode) node, model);
            } else if (node instanceof VirtualNode
                    && root.getUserObject() instanceof Metabolite
                    && !((Metabolite) root.getUserObject()).isEnabled()) {
                model.removeNodeFromParent((VirtualNode) node);
            }
        }
    }

    private static void addVirtualNodeToEnabled(DefaultMutableTreeNode root,
            DefaultTreeModel model) {
        if (root.getUserObject() instanceof Metabolite) {
            for (int i = 0; i < root.getChildCount(); i++) {
                if (root.getChildAt(i) instanceof DefaultMutableTreeNode) {
                    addVirtualNodeToEnabled((DefaultMutableTreeNode) root.getChildAt(i), model);
                }
            }
            // Checked after the recursion, so only a node that is still a leaf, ACTIVE and enabled
            // gets a VirtualNode.
            if (root.getChildCount() == 0
                    && Metabolite.State.ACTIVE.equals(((Metabolite) root.getUserObject()).getState())
                    && ((Metabolite) root.getUserObject()).isEnabled()) {
                model.insertNodeInto(new VirtualNode(), root, 0);
            }
        }
    }

    private static void addEnabled(DefaultMutableTreeNode root,
            DefaultTreeModel model,
            Map<Metabolite, DefaultMutableTreeNode> metaboliteMap) {
        if (root.getUserObject() instanceof Metabolite) {
            if (((Metabolite) root.getUserObject()).isEnabled()
                    && root.getUserObject() instanceof Metabolite) {
                DefaultMutableTreeNode parent = metaboliteMap.get(((Metabolite) root.getUserObject()).getParent());
                // isNodeRelated is true when both nodes share a root, so a node already in the
                // tree is not inserted twice; with no parent node in the map, the node stays where
                // it is.
                if (parent != null && !parent.isNodeRelated(root)) {
                    model.insertNodeInto(root, parent, 0);
                }
            }
            for (int i = 0; i < root.getChildCount(); i++) {
                if (root.getChildAt(i) instanceof DefaultMutableTreeNode) {
                    addEnabled((DefaultMutableTreeNode) root.getChildAt(i), model, metaboliteMap);
                }
            }
            // Here isEnabled is not checked: any ACTIVE node left without children after the
            // recursion gets a VirtualNode.
            if (Metabolite.State.ACTIVE.equals(((Metabolite) root.getUserObject()).getState())
                    && root.getChildCount() == 0) {
                model.insertNodeInto(new VirtualNode(), root, 0);
            }
            sortChildren(model, root);
        }
    }

    /**
     * Moves the DefaultMutableTreeNode children into reverse formation order at the front, pushing
     * other children after them; each such child must hold a Metabolite or the comparator throws.
     */
    private static void sortChildren(DefaultTreeModel model,
            DefaultMutableTreeNode node) {
        if (node.getUserObject() instanceof Metabolite) {
            final List<DefaultMutableTreeNode> nodeList
                    = new ArrayList<DefaultMutableTreeNode>(node.getChildCount());
            for (int i = 0; i < node.getChildCount(); i++) {
                if (node.getChildAt(i) instanceof DefaultMutableTreeNode) {
                    nodeList.add((DefaultMutableTreeNode) node.getChildAt(i));
                }
            }
            Collections.sort(nodeList, NODE_FORMATION_COMPARATOR);
            Collections.reverse(nodeList);

            // Example: children B, A, C with formation order A, B, C give the list C, B, A; at i =
            // 0 the child is B, so C is removed and reinserted at 0, after which B and A already
            // match.
            for (int i = 0; i < nodeList.size(); i++) {
                if (node.getChildAt(i) != nodeList.get(i)) {
                    model.removeNodeFromParent(nodeList.get(i));
                    model.insertNodeInto(nodeList.get(i), node, i);
                }
            }
        }
    }

}
