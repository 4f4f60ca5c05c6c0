package com.beldetia.virtuallib.sc.model.sdf;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.virtuallib.sc.util.IntListSet;

import java.io.Serializable;

/**
 * Simple class holding attachmet point (R or Z) infrormation.
 */
public class Attachment implements Serializable{
    static final long serialVersionUID = 0;

    /**
     * Atom currently holding R or Z
     */
    private final int attachmentAtomIndex;

    /**
     * Atom attached to the R or Z atom
     */
    private final int attachedAtomIndex;

    // Index of the attachemnt. -1 means not yet assigned; it is used during
    // fragment construction stage
    private final int attachmentIndex;

    private final int bondOrder;

    public Attachment(int attachmentAtomIndex,
                      int attachedAtomIndex,
                      int attachmentIndex,
                      int bondOrder){
        this.attachmentAtomIndex = attachmentAtomIndex;
        this.attachedAtomIndex = attachedAtomIndex;
        this.attachmentIndex = attachmentIndex;
        this.bondOrder = bondOrder;
    }

    /**
     * R attachment points are recognized by atno 134 or by an alias starting with R.
     * Non R atoms must not bear an alias starting with R,
     * otherwise wrong attachments could be detected
     * @return true if the atom is an R attachment atom
     */
    public static boolean isRAtom(Molecule mol, int atomindex){
        MolAtom a = mol.getAtom(atomindex);
        if(a.getAtno() == MolAtom.RGROUP){
            return true;
        }
        String alias = a.getAliasstr();
        if(alias != null && alias.startsWith("R")){
            return true;
        }
        return false;
    }
    public static boolean isZAtom(Molecule mol, int atomindex){
        MolAtom a = mol.getAtom(atomindex);
        String alias = a.getAliasstr();
        return alias != null && alias.startsWith("Z");
    }


    /**
     * @param mol Molecule containing an attachment atom
     * @param attachmentAtomIndex Index of an attachment atom; only bond order (single, double, ...) is extracted,
     *  stereo information is ignored
     * @param attachmentIndex R or Z index of the attachment
     */
    static Attachment create(Molecule mol, int attachmentAtomIndex, int attachmentIndex){
        MolAtom a = mol.getAtom(attachmentAtomIndex);
        // An attachment atom must be a terminal pseudoatom with exactly one bond, so getBond(0)
        // below is its only bond and defines both the neighbour and the bond order.
        if(a.getBondCount() != 1){
            throw new IllegalArgumentException("Atom " + attachmentAtomIndex + " has nore tha 1 bond(s): " + a.getBondCount());
        }

        MolBond b = a.getBond(0);
        // Only the bond type is kept; stereo flags on the bond are dropped.
        int bondOrder = b.getType();
        int attachedAtomIndex = mol.indexOf(b.getOtherAtom(a));
        // An index equal to the attachment atom means a self-loop; a negative index means the
        // neighbour is not in mol. Either way the attachment cannot be recorded.
        if(attachedAtomIndex < 0 || attachedAtomIndex > mol.getAtomCount() || attachedAtomIndex == attachmentAtomIndex){
            throw new IllegalArgumentException("Attachment tom " + attachmentAtomIndex + " has bond to atom: " + attachedAtomIndex);
        }

        return new Attachment(attachmentAtomIndex, attachedAtomIndex, attachmentIndex, bondOrder);
    }

    /**
     * Checks that mol still matches this record: atno 136, alias prefix+index, a single bond of
     * the stored order, to the stored neighbour. Throws IllegalArgumentException on the first
     * mismatch.
     */
    public void ensureValidRepresentation(Molecule mol, String prefix){
        MolAtom a = mol.getAtom(attachmentAtomIndex);
        if(a.getAtno() != MolAtom.PSEUDO){
            throw new IllegalArgumentException("Inconsistent atom type. Expected 136, got " + a.getAtno());
        }

        // An unassigned attachment (index -1) is expected to carry the label prefix + "?", e.g.
        // "R?"; an assigned one carries e.g. "R3".
        String expLabel = prefix + (attachmentIndex< 0 ? "?" : Integer.toString(attachmentIndex));
        if(!expLabel.equals(a.getAliasstr())){
            throw new IllegalArgumentException("Alias mismatch. Expected " + expLabel + ", got " + a.getAliasstr());
        }
        if(a.getBondCount() != 1){
            throw new IllegalArgumentException("Bond count mismatch. Expected 1, got " + a.getBondCount());
        }
        MolBond b = a.getBond(0);
        if (b.getType() != bondOrder){
            throw new IllegalArgumentException("Bond type mismatch. Expected " + bondOrder + ", got " + b.getType());
        }

        MolAtom attached = b.getOtherAtom(a);
        if(attachedAtomIndex != mol.indexOf(attached)){
            throw new IllegalArgumentException("Attached atom index mismatch. Expected " + attachedAtomIndex + ", got " + mol.indexOf(attached));
        }
    }

    public static Attachment forScaffoldR(Molecule mol, int attachmentAtomIndex){
        MolAtom a = mol.getAtom(attachmentAtomIndex);
        String alias = a.getAliasstr();
        int attachmentIndex;
        // An atno 134 atom takes its index from getRgroup(); otherwise the alias "R<n>" is parsed,
        // e.g. "R2" gives 2. A non-numeric suffix makes parseInt throw NumberFormatException.
        if(a.getAtno() == MolAtom.RGROUP){
            attachmentIndex = a.getRgroup();
        }else{
            if(alias == null || !alias.startsWith("R")){
                throw new IllegalArgumentException("Atom " + attachmentAtomIndex + " is not an R atom; neither has proper alias; atno: "
                    + a.getAtno() + " alias: " + alias);
            }
            attachmentIndex = Integer.parseInt(alias.substring(1));
        }
        // Both kinds are normalised to atno 136 with alias "R<n>", the form
        // ensureValidRepresentation(mol, "R") expects. This mutates mol before create() validates
        // bonding.
        a.setAtno(MolAtom.PSEUDO);
        a.setAliasstr("R" + attachmentIndex);
        return create(mol, attachmentAtomIndex, attachmentIndex);
    }
    public static Attachment forFragmentZ(Molecule mol, int attachmentAtomIndex){
        MolAtom a = mol.getAtom(attachmentAtomIndex);
        String alias = a.getAliasstr();
        if(alias == null){
            throw new IllegalArgumentException("Fragment atom " + attachmentAtomIndex + " alias is null");
        }
        if(alias.isEmpty()){
            throw new IllegalArgumentException("Fragment atom " + attachmentAtomIndex + " alias is empty");
        }
        if(!alias.startsWith("Z")){
            throw new IllegalArgumentException("Fragment atom " + attachmentAtomIndex + " alias is is malformed: " + alias);
        }

        // "Z" alone or a non-numeric suffix makes parseInt throw NumberFormatException. A negative
        // suffix such as "Z-1" is rejected below.
        int attachmentIndex = Integer.parseInt(alias.substring(1));

        if(attachmentIndex < 0){
            throw new IllegalArgumentException("Fragment atom " + attachmentAtomIndex + " alias is is malformed: " + alias);
        }

        // Normalises the atom in place, e.g. alias "Z01" is rewritten to "Z1".
        a.setAtno(MolAtom.PSEUDO);
        a.setAliasstr("Z" + attachmentIndex);
        return create(mol, attachmentAtomIndex, attachmentIndex);
    }
    /**
     * Extends the fragment molecule <i>mol</i> with a Z pseudoatom, attached to atom <i>attachedAtomIndex</i>
     * with a bond order <i>bondOrder</i>
     */
    public static Attachment addZAttachment(Molecule mol, int attachedAtomIndex, int zIndex, int bondOrder){
        // The new pseudoatom is added before its bond, so create() sees exactly one bond on it.
        MolAtom a = new MolAtom(MolAtom.PSEUDO);
        a.setAliasstr("Z" + zIndex);
        mol.add(a);
        int attachmentAtomIndex = mol.indexOf(a);
        MolAtom at = mol.getAtom(attachedAtomIndex);
        MolBond b = new MolBond(a, at);
        b.setType(bondOrder);
        mol.add(b);
        return Attachment.create(mol, attachmentAtomIndex, zIndex);
    }


    /**
     * Replaces an atom with an R according to the input parameter
     * @param rno The index of the newly created R group; use -1 for dynamic to be determined
     */
    public static Attachment replaceAtomWithR(Molecule mol, int attachmentAtomIndex, int rno){
        MolAtom ma = mol.getAtom(attachmentAtomIndex);
        ma.setAtno(MolAtom.PSEUDO);
        // With rno < 0 the alias becomes "R?" and the attachment index stays -1, marking it
        // unassigned. Charge and mass number are cleared because the atom now only marks a cut
        // point.
        ma.setAliasstr("R" + (rno < 0 ? "?" : Integer.toString(rno)));
        ma.setCharge(0);
        ma.setMassno(0);
        return create(mol, attachmentAtomIndex, rno);
    }
    public static Attachment replaceAtomWithR(Molecule mol, int attachmentAtomIndex){
        return replaceAtomWithR(mol, attachmentAtomIndex, -1);
    }



    public int getAttachmentIndex() {
        return attachmentIndex;
    }
    public int getAttachedAtomIndex() {
        return attachedAtomIndex;
    }

    public int getAttachmentAtomIndex() {
        return attachmentAtomIndex;
    }

    public int getBondOrder() {
        return bondOrder;
    }

    @Override
    public String toString(){
        return "R/Z " + attachmentIndex + ", attachmentAtom: " + attachmentAtomIndex
                + ", attached to " + attachedAtomIndex + ", bond order " + bondOrder;
    }

    /**
     * Remaps both atom indices into the positions they hold within atomSelection. Attachment index
     * and bond order are kept unchanged. Both atoms must be selected, otherwise
     * IllegalArgumentException is thrown.
     */
    public Attachment transform(IntListSet atomSelection){
        int ama = atomSelection.indexOf(attachmentAtomIndex);
        if(ama < 0){
            throw new IllegalArgumentException("Attachment atom not found in the selection");
        }

        int ada = atomSelection.indexOf(attachedAtomIndex);
        if(ada < 0){
            throw new IllegalArgumentException("Attached atom not found in the selection");
        }
        return new Attachment(ama, ada, attachmentIndex, bondOrder);
    }


}
