/*
 * Turns a parsed node tree into either a bare structure or a full graphical document.
 * readStructure picks one reader by checking Markush first, then reaction, and otherwise molecule,
 * and returns that structure. readGraphicalStructure can first run SkcWrongAbbreviationFixer on
 * child nodes of type 12. It then reads the header so that defaultFont and defaultColor are set
 * before the structure and graphical objects are parsed, and finally constructs the document from
 * its builder. The header fields are filled only on the document path; readStructure never reads
 * them.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.builders.graphical.GraphicalStructureBuilderFactory;
import beldetia.core.structure.DocumentForBuilder;
import beldetia.core.structure.StructureForBuilder;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

import java.awt.Color;
import java.awt.Font;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses the molecule(s) and graphical objects from a {@link SkcTreeNode}.
 * <P>
 * A <code>SkcTreeParser</code> will construct a {@link DocumentForBuilder} from
 * a {@link SkcTreeNode}. <br> A document may contain graphical objects and
 * molecules.
 *
 * @see SkcTreeNode
 * @see DocumentForBuilder
 */
public class SkcTreeParser<A, B> {

    /**
     * All reads start from this node; its children are examined by readMolecule and by the
     * abbreviation fix.
     */
    private final transient SkcTreeNode root;
    private transient Font defaultFont;
    /**
     * Null until readHeader sees a key-88 property; it is passed on to the graphical object
     * parser.
     */
    private transient Color defaultColor;
    /**
     * Read only by readGraphicalStructure, which uses it to decide whether to run the abbreviation
     * fix.
     */
    private transient boolean fixSgroups;
    private static final Logger LOGGER = Logger.getLogger(SkcTreeParser.class.getName());

    /**
     * <code>SkcTreeParser</code> constructor for a {@link SkcTreeNode}.
     *
     * @param node
     * @param fixSgroups
     */
    public SkcTreeParser(SkcTreeNode node, boolean fixSgroups) {
        this.root = node;
        this.fixSgroups = fixSgroups;
        // The guard keeps root.toString() from being built when FINE logging is off.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("SkcTreeParser created.");
            LOGGER.finest("With root node: " + this.root.toString());
        }
    }

    private StructureForBuilder readMolecule(StructureBuilderFactory<A, B> factory, MoleculeBuilder<A, B> molBuilder) throws MolFormatException {
        // The name comes from the root and is set before any child is parsed.
        molBuilder.setName(SkcParserUtil.readMoleculeName(this.root));
        List<SkcTreeNode> mols = this.root.getChildren();
        SkcMoleculeParser<A, B> parser;
        boolean moleculeFound = false;
        int basicObjects = 0;
        // Children of type 12 and type 10 are each parsed into the same builder, but only type 12
        // counts as finding a molecule; types 33 and 32 are only counted.
        for (int i = 0; i < mols.size(); i++) {
            SkcTreeNode mol = mols.get(i);
            if (mol.getType() == 12) {
                moleculeFound = true;
                parser = new SkcMoleculeParser<A, B>(mol, molBuilder, factory);
                parser.parse();
            } else if (mol.getType() == 10) {
                parser = new SkcMoleculeParser<A, B>(mol, molBuilder, factory);
                parser.parse();
            } else if (mol.getType() == 33
                    || mol.getType() == 32) {
                basicObjects++;
            }
        }
        // Parses the root itself when no type-12 child exists but some type-33 or type-32 child
        // does; with child types [10, 33], both the type-10 child and the root are parsed.
        if (!moleculeFound && basicObjects > 0) {
            parser = new SkcMoleculeParser<A, B>(this.root, molBuilder, factory);
            parser.parse();
        }
        return molBuilder.construct();
    }

    private void readGraphicalObjects(DocumentBuilder<A, B> documentBuilder, boolean readArrows) {
        // readArrows and the header's defaultColor are handed straight to the object parser.
        SkcGraphicalObjectParser<A, B> objectParser = new SkcGraphicalObjectParser<A, B>(this.root, documentBuilder, readArrows, this.defaultColor);
        objectParser.parse();
    }

    private StructureForBuilder readReaction(StructureBuilderFactory<A, B> factory, ReactionBuilder<A, B> reactionBuilder) throws MolFormatException {
        SkcReactionMoleculeParser<A, B> reactionParser = new SkcReactionMoleculeParser<A, B>(this.root, factory, reactionBuilder);
        reactionParser.parse();
        return reactionBuilder.construct();
    }

    private StructureForBuilder readMarkushStructure(StructureBuilderFactory<A, B> factory) throws MolFormatException {
        // No document builder is given here, unlike in readGraphicalMarkushStructure.
        SkcMarkushStructureParser<A, B> markushParser = new SkcMarkushStructureParser<A, B>(null, this.root, factory);
        return markushParser.parse();
    }

    private StructureForBuilder readGraphicalMarkushStructure(StructureBuilderFactory<A, B> factory, DocumentBuilder<A, B> docBuilder) throws MolFormatException {
        SkcMarkushStructureParser<A, B> markushParser = new SkcMarkushStructureParser<A, B>(docBuilder, this.root, factory);
        return markushParser.parse();
    }

    private void readHeader(DocumentBuilder<A, B> documentBuilder) {
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator;
        propertyIterator = this.root.getPropertyIterator();
        Map.Entry<Integer, byte[]> entry;
        while (propertyIterator.hasNext()) {
            entry = propertyIterator.next();
            // A later key-11 or key-88 property overwrites an earlier one.
            if (entry.getKey() == 11) {
                this.defaultFont = SkcParserUtil.parseFont(entry.getValue());
                // A plain 10 point Arial default font is not set on the document.
                if (!(this.defaultFont.getName().equals("Arial") && this.defaultFont.getSize() == 10 && this.defaultFont.getStyle() == Font.PLAIN)) {
                    documentBuilder.setDefaultFontType(this.defaultFont);
                }
            } else if (entry.getKey() == 88) {
                defaultColor = SkcParserUtil.parseColor(entry.getValue());
            }
        }
    }

    /**
     * Returns a {@link StructureForBuilder} from the given {@link SkcTreeNode}.
     *
     * @param factory
     * @return
     * @throws MolFormatException
     */
    public StructureForBuilder readStructure(StructureBuilderFactory<A, B> factory)
            throws MolFormatException {
        LOGGER.fine("Start reading a structure from SkcTreeNodes.");
        boolean isMarkush = SkcParserUtil.isItMarkushStructure(this.root);
        boolean isReaction = SkcParserUtil.isItReaction(this.root);
        // Markush is checked first, so a tree that matches both checks is read as Markush.
        if (isMarkush) {
            LOGGER.fine("Reading a Markush structure.");
            return readMarkushStructure(factory);
        } else if (isReaction) {
            LOGGER.fine("Reading a reaction.");
            return readReaction(factory, factory.createReactionBuilder());
        } LOGGER.fine("Reading a molecule.");
        return readMolecule(factory, factory.createMoleculeBuilder());
    }

    /**
     * Returns a {@link DocumentForBuilder} from the given {@link SkcTreeNode}.
     *
     * @param factory
     * @return
     * @throws MolFormatException
     */
    public DocumentForBuilder readGraphicalStructure(GraphicalStructureBuilderFactory<A, B> factory)
            throws MolFormatException {
        DocumentBuilder<A, B> docBuilder = factory.createDocumentBuilder();
        // There can be multiple mols in the node tree.
        if (fixSgroups) {
            for (SkcTreeNode node : this.root.getChildren()) {
                if (node.getType() == 12) {
                    SkcWrongAbbreviationFixer fixer = new SkcWrongAbbreviationFixer(node);
                    fixer.fix();
                }
            }
        }
        LOGGER.fine("Start reading a document from SkcTreeNodes.");
        boolean isMarkush = SkcParserUtil.isItMarkushStructure(this.root);
        boolean isReaction = SkcParserUtil.isItReaction(this.root);
        LOGGER.fine("Reading the Header of the SKC file");
        // The header must be read before the structure and object reads, because
        // readGraphicalObjects passes defaultColor on.
        readHeader(docBuilder);
        // The structure each reader returns is not kept; the document comes from
        // docBuilder.construct().
        if (isMarkush) {
            LOGGER.fine("Reading a Markush structure.");
            readGraphicalMarkushStructure(factory, docBuilder);
        } else if (isReaction) {
            LOGGER.fine("Reading a reaction.");
            readReaction(factory, docBuilder.createReactionBuilder());
        } else {
            LOGGER.fine("Reading a molecule.");
            readMolecule(factory, docBuilder.createMoleculeBuilder());
        }
        LOGGER.fine("Reading graphical objects.");
        // Arrows are read only when the tree is not a reaction.
        readGraphicalObjects(docBuilder, !isReaction);

        return docBuilder.construct();
    }
}
