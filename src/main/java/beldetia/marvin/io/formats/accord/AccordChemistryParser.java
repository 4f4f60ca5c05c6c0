package beldetia.marvin.io.formats.accord;

import beldetia.common.util.Pair;
import beldetia.core.builders.MoleculeBuilder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a molecule from the chemistry node of an Accord document. Its children are the atoms
 * (node types {@value #ATOM}, R-group atoms {@value #R_ATOM}, star atoms {@value #STAR_ATOM}),
 * the bonds ({@value #BOND}) and the superatoms ({@value #SUPERATOM}); property 1 of the node is
 * the name of the molecule. The atoms are built first, then the bonds, which refer to the atoms
 * by id, then the superatoms, which refer to atoms and bonds by id.
 */
public class AccordChemistryParser<A, B> {

    /** Node type of an element atom. */
    public static final int ATOM = 10319;
    /** Node type of an R-group atom (its symbol is "R" and the group number). */
    public static final int R_ATOM = 10303;
    /** Node type of a star (any) atom. */
    public static final int STAR_ATOM = 10323;
    /** Node type of a bond. */
    public static final int BOND = 10307;
    /** Node type of a superatom (abbreviation). */
    public static final int SUPERATOM = 10314;

    private final AccordTreeNode chemistry;
    private final MoleculeBuilder<A, B> builder;

    public AccordChemistryParser(AccordTreeNode chemistry, MoleculeBuilder<A, B> builder) {
        this.chemistry = chemistry;
        this.builder = builder;
    }

    public void parse() {
        // The name is read as UTF-8; without property 1 no name is set.
        byte[] name = chemistry.getProperty(1);
        if (name != null) {
            builder.setName(new String(name, StandardCharsets.UTF_8));
        }
        Map<Integer, A> atoms = new HashMap<>();
        // Three passes instead of one, so bonds and superatoms may come before the atoms they
        // refer to. Other child types are ignored.
        for (AccordTreeNode node : chemistry.getChildren()) {
            int type = node.getType();
            if (type == ATOM || type == R_ATOM || type == STAR_ATOM) {
                AccordAtomParser<A, B> parser = new AccordAtomParser<A, B>(node, builder);
                A atom = parser.parse();
                // A repeated atom id replaces the earlier entry, so bonds refer to the later atom.
                atoms.put(parser.getAtomId(), atom);
            }
        }
        // Passed to every bond parser and then to every superatom parser, which refer to bonds by
        // id.
        Map<Integer, Pair<A, A>> bondEnds = new HashMap<>();
        for (AccordTreeNode node : chemistry.getChildren()) {
            if (node.getType() == BOND) {
                new AccordBondParser<A, B>(node, builder, atoms, bondEnds).parse();
            }
        }
        for (AccordTreeNode node : chemistry.getChildren()) {
            if (node.getType() == SUPERATOM) {
                new AccordSuperatomParser<A, B>(node, builder, atoms, bondEnds).parse();
            }
        }
    }
}
