package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.AttachedDataBuilder;
import beldetia.core.builders.AttachedDataBuilder.ContextType;
import beldetia.core.builders.ExpandedAbbreviationBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.util.ConversionUtil;

import java.util.Map;

/**
 * Reads an attached data node (type 35) into a data S-group, of the molecule or as a child of a
 * group:
 * the field name (252), the value (the text of the text record 21) and the atoms and context
 * that the relations (251, child indices) give.
 */
public class SkcAttachedDataParser<A, B> {

    private final Map<Integer, A> atoms;
    private final SkcTreeNode node;
    private final AttachedDataBuilder<A> builder;

    /**
     * @param creator the builder of the molecule the group is in
     * @param atoms the atoms of the molecule by child index
     * @param node the attached data node
     * @param group the builder of the group the data belongs to
     */
    public SkcAttachedDataParser(MoleculeBuilder<A, B> creator, Map<Integer, A> atoms, SkcTreeNode node,
                                 SgroupBuilder<A, B> group) {
        this(atoms, node, group.createAttachedDataBuilder());
    }

    /** Like the other constructors, for data of the molecule itself. */
    public SkcAttachedDataParser(MoleculeBuilder<A, B> creator, Map<Integer, A> atoms, SkcTreeNode node) {
        this(atoms, node, creator.createAttachedDataBuilder());
    }

    /** Like the other constructor, for data of an abbreviation. */
    public SkcAttachedDataParser(MoleculeBuilder<A, B> creator, Map<Integer, A> atoms, SkcTreeNode node,
                                 ExpandedAbbreviationBuilder<A, B> group) {
        this(atoms, node, group.createAttachedDataBuilder());
    }

    private SkcAttachedDataParser(Map<Integer, A> atoms, SkcTreeNode node, AttachedDataBuilder<A> builder) {
        this.atoms = atoms;
        this.node = node;
        this.builder = builder;
    }

    public void parse() {
        if (node.hasProperty(252)) {
            builder.setFieldName(SkcParserUtil.readString(node.getProperty(252)));
        }
        byte[] text = node.getProperty(21);
        // 28 is the size of the text header.
        if (text != null && text.length >= 28) {
            // The character count (bytes 14-15) and the font count (bytes 18-19), as the writer
            // lays them out.
            int length = ConversionUtil.joinToInt(text, 14, 16);
            int fonts = ConversionUtil.joinToInt(text, 18, 20);
            // Characters follow the 28-byte header and 35 bytes for each font: one font gives 63,
            // two give 98.
            int start = 63 + (fonts - 1) * 35;
            // Text that would run past the record is not read, and the data stays unset.
            if (start + 2 * length <= text.length) {
                builder.setData(SkcParserUtil.readDataText(text, start, length));
            }
        }
        // GROUP is kept when there are no relations, or when the relations are empty.
        ContextType context = ContextType.GROUP;
        byte[] relationBytes = node.getProperty(251);
        if (relationBytes != null && relationBytes.length >= 2) {
            Map<Integer, ContextType> relations = SkcParserUtil.parseRelations(node.getParent(), relationBytes);
            if (!relations.isEmpty()) {
                context = SkcParserUtil.checkContext(node.getParent(), relations);
            }
            for (Map.Entry<Integer, ContextType> e : relations.entrySet()) {
                // Relations to child indices not in the atom map add no atom.
                if (e.getValue() == ContextType.ATOM && atoms.get(e.getKey()) != null) {
                    builder.addAtom(atoms.get(e.getKey()));
                }
            }
        }
        // The context is set before add(), for every data node.
        builder.setContext(context);
        builder.add();
    }
}
