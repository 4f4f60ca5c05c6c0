/*
 * Walks a chain of superatom groups linked through attachment points 1 and 2, starting from a
 * destination atom reached over a crossing bond, and turns that chain into one or two selection
 * fragments. The constructor first wraps free carbon backbones that belong to no group into
 * temporary superatom groups, then recurses through findFragment, which appends each visited
 * group, with the bond that reached it, to two parallel lists. Meeting an already recorded bond
 * marks the chain cyclic, and getFragments then splits it at the longest recorded bond.
 * getFragments empties the temporary groups as its last step, so a second call works on emptied
 * groups.
 */
package beldetia.core.calculations;

import beldetia.core.switcher.FeatureSwitcher;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.util.ArrayList;
import java.util.List;

public class SequenceFragmenter {

    /**
     * Parallel to chainGroups: entry i is the bond through which group i was reached.
     */
    private final List<MolBond> chainBonds;
    private final List<SuperatomSgroup> chainGroups;
    /**
     * Temporary groups built by findUngroupedElements; removeAddedGroups strips their atoms.
     */
    private final List<SuperatomSgroup> ungrupedElements;
    private boolean isCyclic;
    private MolAtom destinationAtom;
    /**
     * Starts true; only isSequence() can clear it, and nothing sets it back.
     */
    private boolean isSequence;

    public SequenceFragmenter(MolAtom _destinationAtom, MolBond crossingBond) {

        chainBonds = new ArrayList();
        chainGroups = new ArrayList();
        isCyclic = false;
        isSequence = true;

        this.destinationAtom = _destinationAtom;
        // The parent is cast to Molecule, so the destination atom must belong to one.
        ungrupedElements = findUngroupedElements((Molecule) _destinationAtom.getParent());
        findFragment(_destinationAtom, crossingBond);
    }

    public List<SelectionMolecule> getFragments() {
        List<SelectionMolecule> fragments = new ArrayList();
        if (isCyclic) {
            MolBond cyclicBond = getCyclicBond();
            // The group appended last before the walk met a repeated bond.
            SuperatomSgroup cyclicGroup = chainGroups.get(chainGroups.size() - 1);

            // Example: chainBonds [b0, b1, b2, b3] with b2 longest gives index 2, so frag1 holds
            // groups 0–1 and frag2 holds groups 2–3, after which group 3 (the last one) is dropped
            // from frag2.
            int index = chainBonds.indexOf(cyclicBond);
            List<SuperatomSgroup> frag1 = new ArrayList(chainGroups.subList(0, index));
            frag1.remove(cyclicGroup);

            List<SuperatomSgroup> frag2 = new ArrayList(chainGroups.subList(index, chainGroups.size()));
            frag2.remove(cyclicGroup);

            fragments.add(createMolecule(frag1));
            fragments.add(createMolecule(frag2));

        } else {
            fragments.add(createMolecule(chainGroups));
        }

        // Runs after both fragments are built, so they still see the atoms of the temporary
        // groups.
        removeAddedGroups();

        return fragments;
    }
    
    public void removeAddedGroups() {
        for (SuperatomSgroup sasg : ungrupedElements) {
            for (MolAtom atom : sasg.getAtomArray()) {
                sasg.removeAtom(atom);
            }
        }
    }

    /**
     * Builds one fragment from the groups: a contracted group contributes its superatom, an
     * expanded one contributes all its atoms, and either way its leaving or terminal atoms follow,
     * chosen by the feature switch.
     */
    private SelectionMolecule createMolecule(List<SuperatomSgroup> chain) {
        SelectionMolecule mol = new SelectionMolecule();
        for (SuperatomSgroup sasg : chain) {
            if(sasg.isContracted()) {
                mol.add(sasg.getSuperAtom());
            } else {
                for (MolAtom atom : sasg.getAtomArray()) {
                    mol.add(atom);
                }
                
            }
            if (FeatureSwitcher.isLeavingGroupAllowed) {
                for (MolAtom atom : SuperatomSgroupUtil.getLeavingAtoms(sasg)) {
                    mol.add(atom);
                }
            } else {
                for (MolAtom atom : SuperatomSgroupUtil.getTerminalAtoms(sasg)) {
                    mol.add(atom);
                }
            }

        }

        // findFragment stops at the destination atom when it is a leaving or terminal atom and
        // never stores it, so it is added here.
        if (FeatureSwitcher.isLeavingGroupAllowed) {
            if (destinationAtom instanceof LeavingGroupAtom) {
                mol.add(destinationAtom);
            }
        } else {
            if (isTerminalAtom(destinationAtom)) {
                mol.add(destinationAtom);
            }
        }

        return mol;
    }

    /**
     * Depth-first walk; it ends at leaving or terminal atoms, at atoms outside any group, and as
     * soon as a cycle is detected.
     */
    private void findFragment(MolAtom to, MolBond crossingBond) {
        if (FeatureSwitcher.isLeavingGroupAllowed) {
            if (to instanceof LeavingGroupAtom) {
                return;
            }
        } else {
            if (isTerminalAtom(to)) {
                return;
            }
        }

        SuperatomSgroup sasg;
        if (to instanceof SgroupAtom) {
            sasg = ((SgroupAtom) to).getSgroup();
        } else {
            // Assumes any attach-parent group is a SuperatomSgroup; a different type fails the
            // cast.
            sasg = (SuperatomSgroup) to.getAttachParentSgroup();
        }

        if (sasg != null) {
            storeElement(sasg, crossingBond);
            // Once a repeated bond is seen, every pending call returns without following further
            // attachment points.
            if (isCyclic) {
                return;
            }

            // attachment point 1 을 따라 다음 sgroup을 찾는다.
            if (sasg.getAttachmentPointOrders().contains(1)) {
                AttachmentPoint ap = sasg.getAttachmentPoint(1);
                MolBond bond = ap.getBond();
                // Skipping the bond we arrived through keeps the walk from going straight back to
                // the previous group.
                if (bond != null && bond != crossingBond) {
                    // Tries the partner of the superatom first, then the partner of the attachment
                    // atom; if neither end is found the whole call returns and attachment point 2
                    // is not followed.
                    if (bond.getOtherAtom(sasg.getSuperAtom()) != null) {
                        // sgroup의 superAtom의 다른 결합문자
                        findFragment(bond.getOtherAtom(sasg.getSuperAtom()), bond);
                    } else if (bond.getOtherAtom(ap.getAtom()) != null) {
                        // attachment atom 의 다른 결합문자
                        findFragment(bond.getOtherAtom(ap.getAtom()), bond);
                    } else {
                        return;
                    }
                }
            }

            // attachment point 2 를 따라 다음 sgroup을 찾는다.
            if (sasg.getAttachmentPointOrders().contains(2)) {
                AttachmentPoint ap = sasg.getAttachmentPoint(2);
                MolBond bond = ap.getBond();
                if (bond != null && bond != crossingBond) {
                    if (bond.getOtherAtom(sasg.getSuperAtom()) != null) {
                        // sgroup의 superAtom의 다른 결합문자
                        findFragment(bond.getOtherAtom(sasg.getSuperAtom()), bond);
                    } else if (bond.getOtherAtom(ap.getAtom()) != null) {
                        // attachment atom 의 다른 결합문자
                        findFragment(bond.getOtherAtom(ap.getAtom()), bond);
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * A crossing bond that is already listed means the walk has come back round a loop; the group
     * is not stored twice.
     */
    private void storeElement(SuperatomSgroup sasg, MolBond crossingBond) {
        if (chainBonds.contains(crossingBond)) {
            isCyclic = true;
        } else {
            chainBonds.add(crossingBond);
            chainGroups.add(sasg);
        }
    }

    /**
     * Despite its name, minLength tracks the largest length seen, and the strict comparison keeps
     * the first of equal bonds: lengths [1.5, 2.0, 2.0] pick the second bond. If no length is
     * above zero, the first recorded bond is used.
     */
    public MolBond getCyclicBond() {
        MolBond cyclicBond = null;
        double minLength = 0.0;
        for (MolBond bond : chainBonds) {
            if (bond.getLength() > minLength) {
                minLength = bond.getLength();
                cyclicBond = bond;
            }
        }
        if (minLength < 0.01 && cyclicBond == null) {
            cyclicBond = chainBonds.get(0);
        }
        return cyclicBond;
    }

    public boolean isCyclic() {
        return isCyclic;
    }

    /**
     * Terminal means either an ungrouped atom with exactly one bond whose neighbour is grouped, or
     * the only atom of a one-atom group.
     */
    private boolean isTerminalAtom(MolAtom atom) {
        boolean isTerminalAtom = false;

        SuperatomSgroup sasg = getSgroup(atom);
        if (sasg == null && atom.getBondCount() == 1
                && getSgroup(atom.getBond(0).getOtherAtom(atom)) != null) {
            isTerminalAtom = true;

        } else if (sasg != null && sasg.getAtomCount() == 1) {
            isTerminalAtom = true;
        }

        return isTerminalAtom;
    }

    private SuperatomSgroup getSgroup(MolAtom atom) {
        SuperatomSgroup sasg = null;
        if (atom instanceof SgroupAtom) {
            sasg = ((SgroupAtom) atom).getSgroup();
        } else {
            sasg = (SuperatomSgroup) atom.getAttachParentSgroup();
        }
        return sasg;
    }

    /**
     * Looks for ungrouped carbons that sit in an N–C–C(=O) pattern and wraps each match, with its
     * side chain, in a new group carrying attachment point 1 on the nitrogen and 2 on the carbonyl
     * carbon.
     */
    private List<SuperatomSgroup> findUngroupedElements(Molecule molecule) {
        List<SuperatomSgroup> ungroupedElements = new ArrayList();
        for(MolAtom atom: molecule.getAtomArray()) {
            if(getSgroup(atom) == null && atom.getAtno() == 6) {
                MolAtom[] backbone = getBackbone(atom);
                if(isBackBone(backbone)) {
                    SuperatomSgroup sasg = new SuperatomSgroup(null);
                    // Slot 4 is the side-chain carbon; without it the group is only the alpha
                    // carbon, nitrogen, carbonyl carbon and oxygen.
                    if(backbone[backbone.length - 1]==null) {
                        for(int i=0; i<backbone.length - 1; i++) {
                            sasg.add(backbone[i]);
                        }
                    } else {
                        for(int i=0; i<backbone.length; i++) {
                        sasg.add(backbone[i]);
                        }
                        // Grows the side chain from every bond of the side-chain carbon except the
                        // one back to the alpha carbon, using that bond's length as the reference
                        // length.
                        for(MolBond bond: backbone[backbone.length-1].getBondArray()) {
                            if(bond != backbone[backbone.length-1].getBondTo(backbone[0])) {
                                findMissingParts(sasg, bond.getOtherAtom(backbone[backbone.length-1]), bond , bond.getLength());
                            }
                        }
                    }
                    
                    for(MolBond bond: backbone[1].getBondArray()) {
                        if(bond != backbone[1].getBondTo(backbone[0])) {
                            sasg.addAttachmentPoint(backbone[1], 1, bond);
                            break;
                        }
                    }
                    
                    // Skips the bonds to the alpha carbon and to the double-bonded oxygen, leaving
                    // the bond toward the next residue.
                    for(MolBond bond: backbone[2].getBondArray()) {
                        if(bond != backbone[2].getBondTo(backbone[0]) && bond != backbone[2].getBondTo(backbone[3])) {
                            sasg.addAttachmentPoint(backbone[2], 2, bond);
                            break;
                        }
                    }
                    
                    ungroupedElements.add(sasg);
                }
            }
        }
        
        return ungroupedElements;
    }
    
    /**
     * Adds atoms reached over bonds whose length is within 0.001 of the reference; a bond of
     * another length is taken as a crossing, and the atom before it gets attachment point 3 on
     * that bond. Once point 3 exists, every open call stops looking at further bonds.
     */
    private void findMissingParts(SuperatomSgroup sasg, MolAtom to, MolBond excludedBond, double expectedBondLenght) {
        if(Math.abs(excludedBond.getLength() - expectedBondLenght) > 0.001) {
            sasg.add(excludedBond.getOtherAtom(to));
            sasg.addAttachmentPoint(excludedBond.getOtherAtom(to), 3, excludedBond);
            return; 
        } else { 
            if(!sasg.contains(to) && getSgroup(to) == null) {
                sasg.add(to);
                for(MolBond bond: to.getBondArray()) {
                    if(sasg.getAttachmentPointOrders().contains(3)) {
                        return;
                    }
                    if(bond != excludedBond) {
                        findMissingParts(sasg, bond.getOtherAtom(to), bond, expectedBondLenght);
                    }
                }
            } else {
                return;
            }
        }
    }
    
    /**
     * Only slots 0–3 must be filled; slot 4 may stay null.
     */
    private boolean isBackBone(MolAtom[] backbone) {
        boolean isBackBone = true;
        
        for(int i=0; i<backbone.length-1; i++) {
            if(backbone[i]==null) {
                isBackBone = false;
                break;
            }
        }
        return isBackBone;
    }
    
    private MolAtom[] getBackbone(MolAtom atom) {
        MolAtom[] backbone = new MolAtom[5];
        
        // check if the atom is atached to other atoms in the expected way.
        if(atom.getBondCount() == 3 || atom.getBondCount() == 2) {
            backbone[0] = atom;
            MolAtom[] attachmentAtoms = findAttachmentAtoms(atom);
            for(int i=0; i<attachmentAtoms.length; i++) {
                backbone[i+1] = attachmentAtoms[i];
            }
        }
        
        return backbone;
    }
    
    /**
     * Slot 0 takes a nitrogen neighbour, slots 1–2 a carbon neighbour with its double-bonded
     * oxygen, and slot 3 any other carbon neighbour; a later neighbour of the same kind overwrites
     * an earlier one.
     */
    private MolAtom[] findAttachmentAtoms(MolAtom atom) {
        MolAtom[] attachmentAtoms = new MolAtom[4];
        for(MolBond bond: atom.getBondArray()) {
            MolAtom otherAtom = bond.getOtherAtom(atom);
            if(otherAtom.getAtno()==7) {
                attachmentAtoms[0] = otherAtom;
            } else if (otherAtom.getAtno()==6) {
                MolAtom[] secondAttachmentAtoms = getSecondAttachmentAtoms(atom, otherAtom);
                if(secondAttachmentAtoms[0] != null) {
                    attachmentAtoms[1] = secondAttachmentAtoms[0];
                    attachmentAtoms[2] = secondAttachmentAtoms[1];
                } else {
                    attachmentAtoms[3] = otherAtom;
                }
            }
        }
        return attachmentAtoms;
    }
    
    /**
     * Returns the neighbour carbon and its oxygen when a double bond to oxygen exists; otherwise
     * both slots stay null.
     */
    private MolAtom[] getSecondAttachmentAtoms(MolAtom atom, MolAtom otherAtom) {
        MolAtom[] secondAttachmentAtoms = new MolAtom[2];
        for(MolBond otherBond: otherAtom.getBondArray()) {
            if(otherBond.getOtherAtom(otherAtom).getAtno() == 8 &&
               otherBond.getType() == BondType.DOUBLE.ordinal()) {
                secondAttachmentAtoms[0] = otherAtom;
                secondAttachmentAtoms[1] = otherBond.getOtherAtom(otherAtom);
                break;
            }
        }
        return secondAttachmentAtoms;
    }
        
    /**
     * False as soon as any atom of the parent is neither in a group nor terminal; the result
     * sticks in the field for later calls.
     */
    public boolean isSequence() {
        
        for (MolAtom atom : destinationAtom.getParent().getAtomArray()) {
            Sgroup sasg = getSgroup(atom);
            if (sasg == null && !isTerminalAtom(atom)) {
                isSequence = false;
                break;
            }
        }
        return isSequence;
    }
}
