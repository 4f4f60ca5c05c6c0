package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.structure.MarkushStructureForBuilder;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.util.ConversionUtil;

/**
 * Parser class for Markush structures.
 */
public class SkcMarkushStructureParser<A, B> {

    /** Builder class for markush structures. */
    private transient MarkushStructureBuilder<A, B> markushBuilder;

    /** Chemical context for builders. */
    private final transient StructureBuilderFactory<A, B> factory;

    /** Root node. */
    private final transient SkcTreeNode root;

    /** Document builder. */
    private final transient DocumentBuilder<A, B> docBuilder;

    /**
     * Constructor for a parser for a markush structure.
     *
     * @param docBuilder input output builder
     * @param root markush object node
     * @param factory Chemical context for the builders
     */
    public SkcMarkushStructureParser(final DocumentBuilder<A, B> docBuilder,
        final SkcTreeNode root, final StructureBuilderFactory<A, B> factory) {
        this.docBuilder = docBuilder;
        this.root = root;
        this.factory = factory;

    }

    /**
     * Parse starts.
     *
     * @return the parsed markush structure
     * @throws MolFormatException if there are problems with reading or the file
     */
    public MarkushStructureForBuilder parse() throws MolFormatException {
        // Order matters: readRoot creates markushBuilder, which both the definitions and the
        // R-logic steps use.
        readRoot();
        readDefinitions();
        readRLogic();
        return markushBuilder.construct();
    }

    /**
     * Looks after definitions of rgroups and calls the parsing for them.
     *
     * @throws MolFormatException if there are problems with reading or the file
     */
    private void readDefinitions() throws MolFormatException {
        for (SkcTreeNode node : root.getChildren()) {
            // Type 12 children are split two ways: R-group definitions are read here, and all
            // other type 12 children become root fragments in readRoot.
            if (node.getType() == 12
                && SkcParserUtil.isItRgDefinition(node)) {
                readDefinition(node);
            }
        }
    }

    /**
     * Reads the root structure and creates the markush builder for it.
     *
     * @throws MolFormatException if there are problems with reading or the file
     */
    private void readRoot() throws MolFormatException {
        // A reaction root is parsed as a whole reaction, while other roots are assembled from
        // their non-definition fragments.
        if (SkcParserUtil.isItReaction(root)) {
            // Without a document builder, the factory creates the builders; with one, the document
            // builder does, so the result belongs to that document.
            if (docBuilder == null) {
                ReactionBuilder<A, B> rootReactionBuilder =
                    factory.createReactionBuilder();
                SkcReactionMoleculeParser<A, B> reactionParser =
                    new SkcReactionMoleculeParser<A, B>(root, factory, rootReactionBuilder);
                reactionParser.parse();
                markushBuilder = factory.createMarkushStructureBuilder(
                    rootReactionBuilder.construct());
            } else {
                ReactionBuilder<A, B> rootReactionBuilder =
                    docBuilder.createReactionBuilder();
                SkcReactionMoleculeParser<A, B> reactionParser =
                    new SkcReactionMoleculeParser<A, B>(root, factory, rootReactionBuilder);
                reactionParser.parse();
                markushBuilder = docBuilder.createMarkushStructureBuilder(
                    rootReactionBuilder.construct());
            }
        } else {
            if (docBuilder == null) {
                MoleculeBuilder<A, B> rootMoleculeBuilder = factory.createMoleculeBuilder();
                for (SkcTreeNode node : root.getChildren()) {
                    if (node.getType() == 12
                        && !SkcParserUtil.isItRgDefinition(node)) {
                        readRootFragment(node, rootMoleculeBuilder);
                    }
                }
                markushBuilder = factory.createMarkushStructureBuilder(
                    rootMoleculeBuilder.construct());
            } else {
                MoleculeBuilder<A, B> rootMoleculeBuilder = docBuilder.createMoleculeBuilder();
                for (SkcTreeNode node : root.getChildren()) {
                    if (node.getType() == 12
                        && !SkcParserUtil.isItRgDefinition(node)) {
                        readRootFragment(node, rootMoleculeBuilder);
                    }
                }
                markushBuilder = docBuilder.createMarkushStructureBuilder(
                    rootMoleculeBuilder.construct());
            }
        }
        markushBuilder.setName(SkcParserUtil.readMoleculeName(root));
    }

    private void readRLogic() {
        for (SkcTreeNode node : root.getChildren()) {
            // Type 20 children hold R-logic, and they are parsed only after every R-group member
            // exists.
            if (node.getType() == 20) {
                SkcRLogicParser<A, B> rlParser =
                        new SkcRLogicParser<A, B>(node, markushBuilder);
                rlParser.parse();
            }
        }
    }

    /**
     * Parse a definition of an rgroup.
     *
     * @param rgDefinition definition node
     * @throws MolFormatException if there are problems with reading or the file
     */
    private void readDefinition(final SkcTreeNode rgDefinition)  throws MolFormatException {
        int rgDefinitionNo = readRgDefinitionNo(rgDefinition);
        readRgMembers(rgDefinition, rgDefinitionNo);
    }

    /**
     * Parse a rgroup member.
     *
     * @param rgDefinition definition node
     * @param rgDefinitionNo number of the definition
     * @throws MolFormatException if there are problems with reading or the file
     */
    private void readRgMembers(final SkcTreeNode rgDefinition,
        final int rgDefinitionNo) throws MolFormatException {

        for (SkcTreeNode rgMember : rgDefinition.getChildren()) {
            if (rgMember.getType() == 12) {
                MoleculeBuilder<A, B> rgMemberBuilder =
                        markushBuilder.createRgroupMemberBuilder(rgDefinitionNo);
                SkcMoleculeParser<A, B> moleculeParser = new
                    SkcMoleculeParser<A, B>(rgMember, rgMemberBuilder, factory);
                moleculeParser.parse();
                rgMemberBuilder.construct();
             }
        }
    }

    /**
     * Reads the number of rgroup definition in the actual rgroup definition.
     *
     * @param node actual definition node
     * @return number of rgroup definition
     */
    private int readRgDefinitionNo(final SkcTreeNode node) {
        // With no type 17 child the number stays 0; with several, the last one wins.
        int rgDefinitionNo = 0;
        for (SkcTreeNode rgIdInfo : node.getChildren()) {
            if (rgIdInfo.getType() == 17) {
                rgDefinitionNo = ConversionUtil.joinToInt(
                    rgIdInfo.getProperty(49));
            }
        }
        return rgDefinitionNo;
    }

    /**
     * Reading molecule fragments of the superstructure.
     *
     * @param node actual fragment
     * @param rgRootBuilder superstructure builder
     * @throws MolFormatException if there are problems with reading or the file
     */
    private void readRootFragment(
        final SkcTreeNode node,
        final MoleculeBuilder<A, B> rgRootBuilder)  throws MolFormatException {

        SkcMoleculeParser<A, B> moleculeParser =
            new SkcMoleculeParser<A, B>(node, rgRootBuilder, factory);
        moleculeParser.parse();
    }
}
