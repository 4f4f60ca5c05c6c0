package beldetia.struc.builders;

import beldetia.core.builders.AbbreviationBuilder;
import beldetia.core.builders.AminoAcidBuilder;
import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.structure.StructureForBuilder;

/**
 * Creates the builders of {@link beldetia.struc.Molecule}, {@link beldetia.struc.RxnMolecule} and
 * {@link beldetia.struc.RgMolecule} structures. Atoms and bonds are identified by integers.
 */
public class DefaultStructureBuilderFactory implements StructureBuilderFactory<Integer, Integer> {

    @Override
    public MoleculeBuilder<Integer, Integer> createMoleculeBuilder() {
        return new DefaultMoleculeBuilder();
    }

    @Override
    public ReactionBuilder<Integer, Integer> createReactionBuilder() {
        // No callback and no styles: the reaction is non-graphical and is only returned by
        // construct().
        return new DefaultReactionBuilder(null, null);
    }

    @Override
    public MarkushStructureBuilder<Integer, Integer> createMarkushStructureBuilder(StructureForBuilder root) {
        // The root must be a Molecule, or the constructor throws IllegalArgumentException.
        return new DefaultMarkushStructureBuilder(root, null, null);
    }

    @Override
    public AbbreviationBuilder<Integer, Integer> createAbbreviationBuilder() {
        return new DefaultAbbreviationBuilder();
    }

    @Override
    public AminoAcidBuilder<Integer, Integer> createAminoAcidBuilder() {
        return new DefaultAminoAcidBuilder();
    }
}
