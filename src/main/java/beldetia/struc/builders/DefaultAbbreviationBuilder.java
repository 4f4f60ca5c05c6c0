package beldetia.struc.builders;

import beldetia.core.builders.AbbreviationBuilder;
import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.core.structure.StructureForBuilder;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Builds an abbreviation: a molecule whose atoms all belong to one superatom S-group.
 * {@link #construct()} returns that molecule, which a molecule builder's abbreviated-group atom
 * builder then moves into its molecule.
 */
class DefaultAbbreviationBuilder extends DefaultMoleculeBuilder implements AbbreviationBuilder<Integer, Integer> {

    /** The group being built. */
    final SuperatomSgroup group;

    DefaultAbbreviationBuilder() {
        this(new Molecule());
    }

    private DefaultAbbreviationBuilder(Molecule m) {
        this(m, new SuperatomSgroup(m));
    }

    /** @param group the group to build, of molecule m */
    DefaultAbbreviationBuilder(Molecule m, SuperatomSgroup group) {
        // No structure callback and no styles are given. The molecule is returned by construct
        // instead.
        super(m, null, null);
        this.group = group;
    }

    @Override
    public void setLabel(String label) {
        group.setSubscript(label);
    }

    @Override
    public LeavingGroupBuilder createAttachment(Integer atom, int order) {
        // Atom ids are mapped to the MolAtom objects of this builder's molecule.
        AttachmentPoint ap = group.addAttachmentPoint(atom(atom), order);
        return new DefaultLeavingGroupBuilder(getMolecule(), group, ap);
    }

    @Override
    public StructureForBuilder construct() {
        Molecule m = getMolecule();
        // Every atom of the molecule joins the group, so the abbreviation covers all of its atoms.
        // The contains check keeps an atom from being added twice.
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (!group.contains(a)) {
                group.add(a);
            }
        }
        // The group is added only after its atom list is complete.
        m.addSgroup(group, false);
        return super.construct();
    }
}
