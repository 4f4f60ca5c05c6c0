package beldetia.struc;

import beldetia.core.structure.AbbreviationForBuilder;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.structure.SequenceFactory;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

/**
 * Builds residue sequences as a {@link Molecule} of contracted superatom S-groups (one per
 * residue), bonding attachment point 2 of each residue (C-terminal for amino acids, 3' for
 * nucleotides) to attachment point 1 of the next one (N-terminal, 5').
 */
public class DefaultSequenceBuilderFactory
        implements SequenceFactory<MoleculeForBuilder, AbbreviationForBuilder<Integer>> {

    /** Attachment point order towards the previous residue. */
    private static final int PREVIOUS = 1;
    /** Attachment point order towards the next residue. */
    private static final int NEXT = 2;

    @Override
    public MoleculeForBuilder createStructure() {
        return new Molecule();
    }

    @Override
    @SuppressWarnings("unchecked")
    public AbbreviationForBuilder<Integer> addResidue(MoleculeForBuilder structure,
            SuperatomSgroup template) {
        Molecule mol = (Molecule) structure;
        // The residue's S-group is read back as the last S-group of mol, which assumes fuse
        // appends the template's S-groups after the existing ones.
        mol.fuse(template.createMolecule());
        return (AbbreviationForBuilder<Integer>) mol.getSgroup(mol.getSgroupCount() - 1);
    }

    @Override
    public void connect(MoleculeForBuilder structure, AbbreviationForBuilder<Integer> first,
            AbbreviationForBuilder<Integer> second) {
        SuperatomSgroup sg1 = (SuperatomSgroup) first;
        SuperatomSgroup sg2 = (SuperatomSgroup) second;
        // The bond runs from the NEXT attachment atom of first to the PREVIOUS attachment atom of
        // second, so first must precede second in the chain.
        MolAtom attach1 = sg1.getAttachmentPoint(NEXT).getAtom();
        MolAtom attach2 = sg2.getAttachmentPoint(PREVIOUS).getAtom();
        SuperatomSgroupUtil.addBondToSgroupAtoms((Molecule) structure,
                sg1.getSuperAtom(), sg2.getSuperAtom(), attach1, attach2);
    }
}
