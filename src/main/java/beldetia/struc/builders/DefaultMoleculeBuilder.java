package beldetia.struc.builders;

import beldetia.core.builders.AbbreviationAtomBuilder;
import beldetia.core.builders.AttachedDataBuilder;
import beldetia.core.builders.AtomBuilder;
import beldetia.core.builders.BondBuilder;
import beldetia.core.builders.ExpandedAbbreviationBuilder;
import beldetia.core.builders.ExpandedAminoAcidBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.core.structure.StructureForBuilder;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Builds a {@link Molecule}. Atoms and bonds are identified by the order they were added in
 * (0, 1, ...); an abbreviated group added contracted is identified by its superatom.
 */
public class DefaultMoleculeBuilder implements MoleculeBuilder<Integer, Integer> {

    /** The molecule being built. */
    protected final Molecule mol;
    private final List<MolAtom> atoms = new ArrayList<>();
    private final List<MolBond> bonds = new ArrayList<>();
    private final Consumer<Molecule> onConstruct;
    /** Drawing styles of the document, null if the builder is not graphical. */
    final DocumentStyles styles;

    /** Creates a builder of a new molecule. */
    public DefaultMoleculeBuilder() {
        this(new Molecule(), null, null);
    }

    /**
     * @param mol the molecule to build
     * @param onConstruct called with the molecule by {@link #construct()}, or null
     * @param styles the drawing styles of the document, or null for a non-graphical builder
     */
    DefaultMoleculeBuilder(Molecule mol, Consumer<Molecule> onConstruct, DocumentStyles styles) {
        this.mol = mol;
        this.onConstruct = onConstruct;
        this.styles = styles;
    }

    @Override
    public void setName(String name) {
        mol.setName(name);
    }

    @Override
    public AtomBuilder<Integer> createAtomBuilder() {
        // Whether styles is null decides, for every builder created here, between the plain and
        // the graphical variant.
        return styles == null ? new DefaultAtomBuilder(this) : new DefaultGraphicalAtomBuilder(this, styles);
    }

    @Override
    public AbbreviationAtomBuilder<Integer> createAbbrevAtomBuilder(StructureForBuilder abbreviation) {
        // The abbreviation must be a Molecule; any other StructureForBuilder throws
        // ClassCastException.
        Molecule group = (Molecule) abbreviation;
        return styles == null ? new DefaultAbbreviationAtomBuilder(this, group)
                : new DefaultGraphicalAbbreviationAtomBuilder(this, group, styles);
    }

    @Override
    public BondBuilder<Integer> createBondBuilder(Integer atom1, Integer atom2) {
        return newBondBuilder(atom(atom1), 0, atom(atom2), 0);
    }

    @Override
    public BondBuilder<Integer> createBondBuilder(Integer atom1, Integer atom2, int attachmentOrder) {
        MolAtom a1 = atom(atom1);
        MolAtom a2 = atom(atom2);
        // The attachment order goes to whichever end is an abbreviated group: the first atom if it
        // is one, otherwise the second; the other end gets 0.
        boolean firstIsGroup = DefaultBondBuilder.groupOf(a1) != null;
        return newBondBuilder(a1, firstIsGroup ? attachmentOrder : 0, a2, firstIsGroup ? 0 : attachmentOrder);
    }

    @Override
    public BondBuilder<Integer> createBondBuilder(Integer abbrev1, int attachmentOrder1, Integer abbrev2,
            int attachmentOrder2) {
        return newBondBuilder(atom(abbrev1), attachmentOrder1, atom(abbrev2), attachmentOrder2);
    }

    private BondBuilder<Integer> newBondBuilder(MolAtom a1, int order1, MolAtom a2, int order2) {
        return styles == null ? new DefaultBondBuilder(this, a1, order1, a2, order2)
                : new DefaultGraphicalBondBuilder(this, a1, order1, a2, order2, styles);
    }

    @Override
    public ExpandedAbbreviationBuilder<Integer, Integer> createExpandedAbbreviationBuilder() {
        return new DefaultExpandedAbbreviationBuilder(this, new SuperatomSgroup(mol));
    }

    @Override
    public ExpandedAminoAcidBuilder<Integer, Integer> createExpandedAminoAcidBuilder() {
        return new DefaultExpandedAminoAcidBuilder(this, new AminoAcidSgroup(mol));
    }

    @Override
    public SgroupBuilder<Integer, Integer> createSgroupBuilder(SgroupType type) {
        return styles == null ? new DefaultSgroupBuilder(this, type) : new DefaultGraphicalSgroupBuilder(this, type);
    }

    @Override
    public AttachedDataBuilder<Integer> createAttachedDataBuilder() {
        // No S-group is given, unlike DefaultSgroupBuilder, which passes its own group.
        return new DefaultAttachedDataBuilder(this, null);
    }

    /**
     * Finishes the molecule. Atoms are built with 2D coordinates, so a molecule with atoms is
     * two-dimensional.
     */
    @Override
    public StructureForBuilder construct() {
        // The dimension is raised only from 0: a dimension already set is kept, and an empty
        // molecule stays 0.
        if (mol.getAtomCount() > 0 && mol.getDim() == 0) {
            mol.setDim(2);
        }
        // The callback runs after the dimension is set, so the enclosing reaction or R-group
        // receives the finished molecule.
        if (onConstruct != null) {
            onConstruct.accept(mol);
        }
        return mol;
    }

    /** Returns the molecule being built. */
    Molecule getMolecule() {
        return mol;
    }

    /** Adds the atom to the molecule and returns its identifier. */
    int addAtom(MolAtom a) {
        // The identifier is the index in this builder's list, not in the molecule; the two differ
        // once atoms are registered without being added here.
        mol.add(a);
        return register(a);
    }

    /** Gives an identifier to an atom already in the molecule. */
    int register(MolAtom a) {
        // Identifiers are never reused; registering the same atom again gives it a second
        // identifier.
        atoms.add(a);
        return atoms.size() - 1;
    }

    /** Adds the bond to the molecule and returns its identifier. */
    int addBond(MolBond b) {
        mol.add(b);
        bonds.add(b);
        return bonds.size() - 1;
    }

    /** Returns the atom of the identifier. */
    MolAtom atom(Integer id) {
        // Null, negative and too-large identifiers all throw IllegalArgumentException.
        if (id == null || id < 0 || id >= atoms.size()) {
            throw new IllegalArgumentException("No atom with identifier " + id);
        }
        return atoms.get(id);
    }

    /** Returns the bond of the identifier. */
    MolBond bond(Integer id) {
        if (id == null || id < 0 || id >= bonds.size()) {
            throw new IllegalArgumentException("No bond with identifier " + id);
        }
        return bonds.get(id);
    }
}
