package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ConversionUtil;

/**
 * Reads the leaving group of an attachment point from the node that the file gives for it: a
 * leaving group superatom (an atom node with a block, labelled e.g. "OH"), or an atom that an
 * "LGRP" group record marks. The element is that of the (first) atom, the name the label, and
 * the crossing bond type that of the bond joining the node to the rest.
 */
public class SkcLeavingGroupParser {

    private final LeavingGroupBuilder builder;
    private final SkcTreeNode node;

    public SkcLeavingGroupParser(LeavingGroupBuilder builder, SkcTreeNode leavingGroupNode) {
        this.builder = builder;
        this.node = leavingGroupNode;
    }

    public void parse() {
        SkcTreeNode atom = node;
        String name = null;
        if (node.getChildCount() > 0) {
            // Only the first atom child is used. Without one, the element is read from the node
            // itself.
            for (SkcTreeNode child : node.getChildrenWithType(33)) {
                atom = child;
                break;
            }
            if (node.hasProperty(25)) {
                name = SkcParserUtil.readString(node.getProperty(25));
            }
        } else {
            // For a plain atom, the LGRP label comes before the atom's own label (25).
            name = findGroupLabel();
            if (name == null && node.hasProperty(25)) {
                name = SkcParserUtil.readString(node.getProperty(25));
            }
        }
        // Carbon when the node has no element property (23).
        int atno = 6;
        if (atom.hasProperty(23)) {
            atno = ConversionUtil.joinToInt(atom.getProperty(23), 0, 2);
        }
        builder.setAtomicNumber(atno);
        // Without a label, the element symbol names the leaving group.
        builder.setAlternativeName(name != null ? name : PeriodicSystem.getSymbol(atno));
        builder.setCrossingBondType(findCrossingBondType());
        builder.add();
    }

    /** The label of the LGRP record whose first attachment record names this atom. */
    private String findGroupLabel() {
        // The child index in the parent, which is how the group records and bonds refer to atoms.
        int index = SkcParserUtil.getNodeIndex(node);
        for (SkcTreeNode sibling : node.getParent().getChildrenWithType(34)) {
            byte[] type = sibling.getProperty(202);
            byte[] attach = sibling.getProperty(164);
            if (type != null && "LGRP".equals(SkcParserUtil.readString(type)) && attach != null
                    && attach.length >= 6 && ConversionUtil.joinToInt(attach, 4, 6) == index
                    && sibling.hasProperty(52)) {
                return SkcParserUtil.readString(sibling.getProperty(52));
            }
        }
        return null;
    }

    /** The type of the first bond of the parent that ends at this node; single if none. */
    private BondType findCrossingBondType() {
        int index = SkcParserUtil.getNodeIndex(node);
        for (SkcTreeNode bond : node.getParent().getChildrenWithType(32)) {
            byte[] ends = bond.getProperty(39);
            // Bytes 0-1 and 2-3 are the bond's two ends, and either may be this node.
            if (ends != null && ends.length >= 4 && (ConversionUtil.joinToInt(ends, 0, 2) == index
                    || ConversionUtil.joinToInt(ends, 2, 4) == index)) {
                byte[] type = bond.getProperty(40);
                // A bond without a type record (40) is single.
                return type == null ? BondType.SINGLE
                        : SkcParserUtil.convertBondNumberToBondType(ConversionUtil.joinToInt(type));
            }
        }
        return BondType.SINGLE;
    }
}
