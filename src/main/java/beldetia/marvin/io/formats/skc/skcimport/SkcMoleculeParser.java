package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.util.ConversionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the chemistry of a molecule node (a segment, type 12), or of the block of a superatom,
 * into a molecule or abbreviation builder. The children are read by kind: first the atoms
 * (type 33; an atom with a child block is a superatom) and nested segments, then the bonds
 * (type 32), the multicenter groups, the S-groups (type 34) and the data of the molecule
 * (type 35, unless marked as read with 9007). Bonds and groups refer to atoms
 * by their child index. Nodes marked as removed (9000) or as leaving groups (9014) are skipped,
 * and so are the group records of superatoms (with the contracted flag 61), which the superatom
 * parser reads.
 */
public class SkcMoleculeParser<A, B> {

    private final SkcTreeNode node;
    private final MoleculeBuilder<A, B> builder;
    private final StructureBuilderFactory<A, B> factory;

    public SkcMoleculeParser(SkcTreeNode node, MoleculeBuilder<A, B> builder,
                             StructureBuilderFactory<A, B> factory) {
        this.node = node;
        this.builder = builder;
        this.factory = factory;
    }

    /**
     * Builds the children of the node.
     *
     * @return the atoms built for each child index: one atom for an atom or superatom node, all
     *         atoms of a nested segment
     * @throws MolFormatException if the data of the node is inconsistent
     */
    public Map<Integer, Collection<A>> parse() throws MolFormatException {
        // The marking must come before the loops below, which skip or route nodes by the flags it
        // sets.
        SkcParserUtil.markLinkNodes(node);
        SkcParserUtil.markEnchancedStereo(node);
        SkcParserUtil.markAttachedDataForSgroups(node);
        SkcParserUtil.markLeavingGroups(node);
        SkcParserUtil.markSimpleMultiCenters(node);

        // Plain atoms and superatoms are kept apart, each by child index. Bonds, groups and data
        // receive both maps or only the plain atoms.
        Map<Integer, A> atoms = new HashMap<>();
        Map<Integer, A> abbrevs = new HashMap<>();
        Map<Integer, B> bonds = new HashMap<>();
        // LinkedHashMap keeps the children's order in the result.
        Map<Integer, Collection<A>> result = new LinkedHashMap<>();
        List<SkcTreeNode> children = node.getChildren();
        // Every atom is built before any bond, so a bond may refer to an atom that comes later in
        // the file.
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode child = children.get(i);
            if (isSkipped(child)) {
                continue;
            }
            if (child.getType() == 33) {
                A atom;
                if (child.getChildCount() > 0) {
                    atom = new SkcSuperAtomParser<A, B>(child, builder, factory, i).parse();
                    abbrevs.put(i, atom);
                } else {
                    atom = new SkcAtomParser<A, B>(child, builder).parse();
                    atoms.put(i, atom);
                }
                result.put(i, Collections.singletonList(atom));
            } else if (child.getType() == 12) {
                Collection<A> inner = new ArrayList<>();
                // A nested segment builds into the same builder. Only its collected atoms are kept
                // under index i, so bonds at this level cannot end at it.
                for (Collection<A> c : new SkcMoleculeParser<A, B>(child, builder, factory).parse().values()) {
                    inner.addAll(c);
                }
                result.put(i, inner);
            }
        }
        int multiCenters = 0;
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode child = children.get(i);
            // A record with 207 but without 41 is a multicenter group and is never read as a bond,
            // whatever its type.
            boolean multiCenter = child.hasProperty(207) && !child.hasProperty(41);
            if (multiCenter) {
                multiCenters++;
            } else if (child.getType() == 32 && !child.hasProperty(9000)) {
                // Checked first, so a bond to an unknown index throws instead of being built.
                checkEnds(child, atoms, abbrevs);
                bonds.put(i, new SkcBondParser<A, B>(child, builder, atoms, abbrevs).parse());
            }
        }
        // The multicenter parser is given the ordinal of each group, and runs after all bonds
        // exist.
        for (int n = 0; n < multiCenters; n++) {
            new SkcSimpleMultiCenterParser<A, B>(node, builder, n, atoms, abbrevs).parse();
        }
        for (SkcTreeNode child : children) {
            // S-groups come after the bonds because they take the bond map. Groups with the
            // contracted flag (61) belong to their superatom.
            if (child.getType() == 34 && !isSkipped(child) && !child.hasProperty(61)) {
                new SkcSgroupParser<A, B>(child, builder, atoms, bonds, result).parse();
            }
        }
        for (SkcTreeNode child : children) {
            // Data of the molecule comes last. 9007 marks data already read with an S-group.
            if (child.getType() == 35 && !child.hasProperty(9007) && !isSkipped(child)) {
                new SkcAttachedDataParser<A, B>(builder, atoms, child).parse();
            }
        }
        return result;
    }

    private static boolean isSkipped(SkcTreeNode child) {
        return child.hasProperty(9000) || child.hasProperty(9014);
    }

    /** A bond must join two atoms (or superatoms) read before it. */
    private void checkEnds(SkcTreeNode bond, Map<Integer, A> atoms, Map<Integer, A> abbrevs)
            throws MolFormatException {
        byte[] ends = bond.getProperty(39);
        if (ends == null || ends.length < 4) {
            throw new MolFormatException("Invalid bond information.");
        }
        // Both ends, at bytes 0-1 and 2-3.
        for (int k = 0; k < 4; k += 2) {
            int index = ConversionUtil.joinToInt(ends, k, k + 2);
            // An end at a skipped node, a nested segment or an index out of range fails here.
            if (!atoms.containsKey(index) && !abbrevs.containsKey(index)) {
                throw new MolFormatException("Invalid bond information: no atom " + index + ".");
            }
        }
    }
}
