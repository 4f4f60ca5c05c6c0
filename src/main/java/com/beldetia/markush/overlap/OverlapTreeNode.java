/*
 * Represents one node of the overlap search tree: the root holds a copy of the scaffold and an
 * empty hit, and each child records the R-atom it expanded, the fragment index used, the resulting
 * tentacle and its search hit. Children are created only through addChild, so the parent and
 * children links stay consistent. Validity is inherited: deleting a node makes its whole subtree
 * invalid without visiting it, and delete climbs towards the root while an R-atom is left with no
 * expansion. toString prints one indented line per node.
 */
package com.beldetia.markush.overlap;

import beldetia.formats.MolExporter;
import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OverlapTreeNode {
    
    private static final Logger logger =
            Logger.getLogger(OverlapTreeNode.class.getName());

    protected final FragmentModel fragModel;
    protected final MolAtom parentAtom;
    protected final int fragmentIndex;
    protected final Molecule tentacle;
    protected final SearchHit tentacleHit;
    protected final OverlapTreeNode parent;
    protected final List<OverlapTreeNode> children = new ArrayList<OverlapTreeNode>();

    /**
     * Set to false only by delete; isValid also consults every ancestor.
     */
    private boolean valid = true;
    
    public OverlapTreeNode(FragmentModel model) {
        this.fragModel = model;
        this.parentAtom = null;
        this.fragmentIndex = 0;
        this.tentacle = model.getScaffold().clone();
        // The root has an empty mapping array, so its hit fixes no atoms.
        this.tentacleHit = new SearchHit(new int[0]);
        this.parent = null;
    }
    
    protected OverlapTreeNode(
            OverlapTreeNode parent, MolAtom parentAtom,
            int fragmentIndex, Molecule tentacle, SearchHit hit) {
        this.fragModel = parent.fragModel;
        this.parentAtom = parentAtom;
        this.fragmentIndex = fragmentIndex;
        this.tentacle = tentacle;
        this.tentacleHit = hit;
        this.parent = parent;
    }
    
    public OverlapTreeNode addChild(
            MolAtom parentAtom, int fragmentIndex, Molecule tentacle, SearchHit tentacleHit) {
        OverlapTreeNode child = new OverlapTreeNode(
                this, parentAtom, fragmentIndex, tentacle, tentacleHit);
        children.add(child);
        return child;
    }
    
    public int getRGroupId() {
        // The root has no parent atom, so it reports -1.
        return (this.parentAtom != null) ? this.parentAtom.getRgroup() : -1;
    }
    
    public int getFragmentIndex() {
        return fragmentIndex;
    }
    
    public MolAtom getParentAtom() {
        return this.parentAtom;
    }

    public Molecule getTentacle() {
        return tentacle;
    }

    public SearchHit getTentacleHit() {
        return tentacleHit;
    }

    public boolean isRoot() {
        return this.parent == null;
    }

    public OverlapTreeNode getParent() {
        return parent;
    }
    
    public List<OverlapTreeNode> getChildren() {
        return this.children;
    }

    boolean isValid() {
        // Walks up the parent chain, so one deleted ancestor invalidates all descendants.
        return this.valid && (this.parent == null || this.parent.isValid());
    }

    protected Molecule getAsFragment() {
        Molecule clone;
        if (isRoot()) {
            clone = this.fragModel.getScaffold().clone();
        } else {
            // fragmentIndex indexes the fragment list of the parent atom's R-group, e.g. index 2
            // of R1 clones the third R1 fragment.
            clone = this.fragModel.getFragments(getRGroupId()).get(fragmentIndex).clone();
        }
        return clone;
    }

    protected void delete() {
        this.valid = false;

        // root fragment model shouldn't be deleted
        if (isRoot()) {
            return;
        }

        // Removed first, so the sibling scan below does not count this node.
        this.parent.getChildren().remove(this);
        
        // delete parent if there is no other child remaining under the parent's R-group
        boolean lastNodeOfRGroup = true;
        for (OverlapTreeNode sibling : this.parent.getChildren()) {
            // Compares atoms by identity, so children of other R-atoms do not keep the parent.
            // E.g. parent atom a with children A0 and A1: deleting A0 keeps the parent, and then
            // deleting A1 deletes it too.
            if (sibling.parentAtom == parentAtom) {
                lastNodeOfRGroup = false;
                break;
            }
        }
        
        if (lastNodeOfRGroup) {
            // The recursion ends at the root, which is marked invalid but stays in place.
            this.parent.delete();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Indents one tab per ancestor.
        for (int i = 0; i < this.calculateLevel(); i++) {
            sb.append("\t");
        }
        if (this.isRoot()) {
            sb.append("Scaffold: ");
        } else {
            // if the same R-group appears on the same fragment twice,
            // they can be distinguished based on the parent atom index
            int parentAtomIndex = parentAtom.getParent().indexOf(parentAtom);
            sb.append(String.format("R%d[%d]:%d: ",
                    this.getRGroupId(), parentAtomIndex, this.fragmentIndex));
        }

        sb.append(this.exportTentacle());
        return sb.toString();
    }

    protected int calculateLevel() {
        int level = 0;
        OverlapTreeNode node = this;
        while (node.parent != null) {
            level++;
            node = node.parent;
        }
        return level;
    }

    protected String exportTentacle() {
        // Works on a clone so the stored tentacle keeps its properties and flags.
        Molecule mol = this.tentacle.clone();
        for (MolAtom atom : mol.getAtomArray()) {
            atom.clearProperties();
        }
        for (MolBond bond : mol.getBondArray()) {
            bond.clearProperties();

            // Clears only the topology bits of the bond flags and keeps the other bits.
            bond.setFlags(bond.getFlags() & ~MolBond.TOPOLOGY_MASK);
        }
        try {
            return MolExporter.exportToFormat(mol, "cxsmarts");
        } catch (IOException ex) {
            // If the mrv export also fails, the first exception is logged and rethrown wrapped.
            try {
                return MolExporter.exportToFormat(mol, "mrv");
            } catch (IOException ex1) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
                throw new IllegalArgumentException(ex);
            }
        }
    }
}
