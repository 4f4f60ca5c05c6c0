package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.util.ConversionUtil;

import java.util.List;
import java.util.Map;

/**
 * Replaces the wrong abbreviations of a molecule node by their atoms (the import option "Fsg").
 * A superatom (an atom node with a child block) is wrong when its block holds no contracted
 * abbreviation record (a group node of type 2 with the contracted flag 61), so it cannot be read
 * as an abbreviation. Its attachment atoms, its other atoms and its inner bonds are copied into
 * the molecule, the crossing bonds are pointed at the copied attachment atoms, and the superatom
 * and the originals are marked as removed (9000).
 */
public class SkcWrongAbbreviationFixer {

    private final SkcTreeNode molecule;

    public SkcWrongAbbreviationFixer(SkcTreeNode molecule) {
        this.molecule = molecule;
    }

    /**
     * Fixes the wrong abbreviations of the molecule node.
     *
     * @throws MolFormatException if the attachment data of an abbreviation is invalid
     */
    public void fix() throws MolFormatException {
        // The count is read once, so children appended during the loop are not visited.
        int count = molecule.getChildCount();
        for (int i = 0; i < count; i++) {
            SkcTreeNode node = molecule.getChild(i);
            // Only atom nodes (33) that own a block and are not yet marked as removed are checked.
            if (node.getType() != 33 || node.getChildCount() == 0 || node.hasProperty(9000)) {
                continue;
            }
            SkcTreeNode group = null;
            boolean contracted = false;
            // Every group child is scanned: one contracted abbreviation record anywhere keeps the
            // superatom. The first group with attachment data (164) is the one used.
            for (SkcTreeNode child : node.getChildrenWithType(34)) {
                int type = child.hasProperty(54) ? ConversionUtil.joinToInt(child.getProperty(54)) : 0;
                contracted |= type == 2 && child.hasProperty(61);
                if (group == null && child.hasProperty(164)) {
                    group = child;
                }
            }
            // Superatoms that read as abbreviations are skipped, and so are those with no
            // attachment data.
            if (contracted || group == null) {
                continue;
            }
            // Property 60 lists the crossing bonds; without it they are searched in the block.
            byte[] bondList = node.hasProperty(60) ? node.getProperty(60) : SkcParserUtil.findCrossingBonds(node);
            List<Integer> crossingBonds = SkcParserUtil.getCrossingBondIndices(bondList);
            List<Integer> attachAtoms = SkcParserUtil.markAbbreviationAttachmentPoints(node,
                    group.getProperty(164), crossingBonds.size());
            // Each crossing bond needs an attachment atom; surplus attachment atoms are accepted.
            if (attachAtoms.size() < crossingBonds.size()) {
                throw new MolFormatException("Invalid attachment point information.");
            }
            Map<Integer, Integer> indices = SkcParserUtil.fixWrongAbbreviationNodes(attachAtoms, crossingBonds, node, i);
            // The attachment atom indices are put first; a key also returned by liftAtoms takes
            // the later value.
            indices.putAll(SkcParserUtil.liftAtoms(node));
            SkcParserUtil.liftBonds(node, indices);
            // The marker is set last, and the 9000 check above skips the node on a later run.
            node.addProperty(9000, null);
        }
    }
}
