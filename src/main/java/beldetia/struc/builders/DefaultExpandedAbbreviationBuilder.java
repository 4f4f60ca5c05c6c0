package beldetia.struc.builders;

import beldetia.core.builders.AttachedDataBuilder;
import beldetia.core.builders.ExpandedAbbreviationBuilder;
import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

/**
 * Builds a superatom S-group over atoms of the molecule; the group is added expanded. When it is
 * added, each bond leaving the group is bound to an attachment point of its atom (the leaving
 * group of that point is removed).
 */
class DefaultExpandedAbbreviationBuilder implements ExpandedAbbreviationBuilder<Integer, Integer> {

    private final DefaultMoleculeBuilder owner;
    /** The group being built. */
    final SuperatomSgroup group;

    DefaultExpandedAbbreviationBuilder(DefaultMoleculeBuilder owner, SuperatomSgroup group) {
        this.owner = owner;
        this.group = group;
    }

    @Override
    public void setLabel(String label) {
        group.setSubscript(label);
    }

    @Override
    public Integer addAtom(Integer atom) {
        group.add(owner.atom(atom));
        // The same id is returned. The atom stays in the molecule and only joins the group.
        return atom;
    }

    @Override
    public LeavingGroupBuilder createAttachment(Integer atom, int order) {
        AttachmentPoint ap = group.addAttachmentPoint(owner.atom(atom), order);
        // Leaving groups are built on the owner's molecule, which holds the group's atoms.
        return new DefaultLeavingGroupBuilder(owner.getMolecule(), group, ap);
    }

    @Override
    public AttachedDataBuilder<Integer> createAttachedDataBuilder() {
        return new DefaultAttachedDataBuilder(owner, group);
    }

    @Override
    public void add() {
        Molecule mol = owner.getMolecule();
        // The group is added before its crossing bonds are searched. Crossing bonds are found from
        // the atoms it holds at this point.
        mol.addSgroup(group, false);
        MolBond[] crossing = group.findCrossingBonds();
        // inner[i] is the group's atom on crossing bond i, so the two arrays run in parallel.
        MolAtom[] inner = group.getCrossingAtoms(crossing);
        for (int i = 0; i < crossing.length; i++) {
            SuperatomSgroupUtil.addCrossingBond(group, inner[i], crossing[i]);
        }
    }
}
