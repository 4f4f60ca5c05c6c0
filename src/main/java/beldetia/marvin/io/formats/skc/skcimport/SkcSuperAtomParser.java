package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.AbbreviationAtomBuilder;
import beldetia.core.builders.AbbreviationBuilder;
import beldetia.core.builders.AminoAcidBuilder;
import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.GraphicalAbbreviationAtomBuilder;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class parses superatom nodes of an SkcTreeNode.
 */
public class SkcSuperAtomParser<A, B> {

    /**
     * The SkcTreeNode containing the information.
     */
    private final transient SkcTreeNode superAtomNode;
    /**
     * A factory creating things.
     */
    private final transient StructureBuilderFactory<A, B> factory;
    /**
     * The MoleculeBuilder the abbreviation atom is added to.
     */
    private final transient MoleculeBuilder<A, B> molBuilder;
    /**
     * An AbbreviationAtomBuilder to build the result abbreviation atom.
     */
    private transient AbbreviationAtomBuilder<A> abbrevAtomBuilder;
    /**
     * The node index of the superatom.
     */
    private final transient int nodeIndex;
    /**
     * Child indices of the attachment atoms of the superatom node.
     */
    private transient List<Integer> attachAtomIndexes;
    /**
     * Maps attachment atom nodes to their attachment point orders.
     */
    private transient Map<SkcTreeNode, List<Integer>> attachmentOrders = new HashMap<SkcTreeNode, List<Integer>>();
    /**
     * Holds the alias read in parse(); its length decides between the one-letter and three-letter
     * amino acid dictionaries.
     */
    private transient String residueName;
    /**
     * Dictionaries used to determine leaving groups. Index ranges are as follows:
     * 0 - 1: amino acids, 2: DNA, 3: RNA
     */
    private transient DefaultDictionary[] dictionaries;
    /**
     * Logger for this class.
     */
    public static final Logger LOGGER =
            Logger.getLogger(SkcSuperAtomParser.class.getName());

    /**
     * Initializes a new instance of the class.
     *
     * @param node        the node to be parsed
     * @param creator     the molecule builder the abbreviation atom is added to
     * @param factory     a factory to create the objects
     * @param index       the node index of the superatom
     */
    public SkcSuperAtomParser(SkcTreeNode node, MoleculeBuilder<A, B> creator, StructureBuilderFactory<A, B> factory,
            int index) {
        this.factory = factory;
        this.molBuilder = creator;
        this.superAtomNode = node;
        nodeIndex = index;
        // The four slots match the index ranges described on the field and are filled lazily, on
        // first use.
        dictionaries = new DefaultDictionary[4];
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("SkcSuperAtomParser created with object " + node);
        }
    }

    /**
     * Parses the superatom node and creates an appropritate abbreviation,
     * then returns it.
     * @return the representing element of the abbreviation in the molecule
     * @throws MolFormatException if there are some problems with the format
     */
    @SuppressWarnings("CyclomaticComplexity")
    public A parse() throws MolFormatException {
        SkcTreeNode sgroupNode = findSgroupNode();
        // With no residue type property the type stays empty, so a plain abbreviation builder is
        // used.
        String residueType = "";
        if (sgroupNode.hasProperty(202)) {
            residueType = SkcParserUtil.readString(sgroupNode.getProperty(202));
        }
        String alias = SkcParserUtil.readString(superAtomNode.getProperty(25));
        AbbreviationBuilder<A, B> abbrevBuilder = null;

        if (residueType.equals("AA") || residueType.equals("XLINKAA")
                || residueType.equals("dAA")) {
            abbrevBuilder = factory.createAminoAcidBuilder();
            // A one-character alias is taken as a one-letter amino acid code; any other length is
            // stored as a three-letter name.
            if (alias.length() == 1) {
                ((AminoAcidBuilder) abbrevBuilder).setOneLetterName(alias);
            } else {
                ((AminoAcidBuilder) abbrevBuilder).setThreeLetterName(alias);
            }
        } else {
            abbrevBuilder = factory.createAbbreviationBuilder();
        }
        abbrevBuilder.setLabel(alias);
        residueName = alias;
        // The children must be parsed before construct(), because attachment points and leaving
        // groups are added to the builder there.
        parseChildren(abbrevBuilder, sgroupNode, residueType);
        // Every case of the property loop below writes to abbrevAtomBuilder, so it has to exist
        // before the loop begins.
        abbrevAtomBuilder = molBuilder.createAbbrevAtomBuilder(abbrevBuilder.construct());
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = superAtomNode.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            switch (entry.getKey()) {
                case 25:
                    parseAlias(entry.getValue());
                    break;
                case 22:
                    parseCoordinate(entry.getValue());
                    break;
                case 60:
                    // Attachment orders are read again here, because parseChildren has already
                    // used up the lists from the earlier read.
                    parseAttachBonds(entry.getValue());
                    break;
                case 88:
                    parseColor(entry.getValue());
                    break;
                case 11:
                    parseFont(entry.getValue());
                    break;
                default:
                    break;
            }
        }
        return abbrevAtomBuilder.add();
    }

    /**
     * Parses the children of the superatom node into the abbreviation and
     * creates its attachment points.
     *
     * @param abbrevBuilder an AbbreviationBuilder to build the result abbreviation
     * @param sgroupNode    a Node containing information about the abbreviations
     * @param residueType   the biological residue type of the abbreviation
     */
    private void parseChildren(AbbreviationBuilder<A, B> abbrevBuilder, SkcTreeNode sgroupNode, String residueType)
            throws MolFormatException {

        // A superatom without attachment point data in its sgroup node is rejected.
        byte[] attachmentPoints = sgroupNode.getProperty(164);
        if (attachmentPoints == null) {
            throw new MolFormatException("The file does not contain attachment point information.");
        }
        // When the superatom lacks crossing bond indices, they are copied from the sgroup node or
        // computed; the coordinates are filled in only on this path.
        if (!superAtomNode.hasProperty(60)) {
            byte[] attachBondIndiciesArray = sgroupNode.getProperty(60);
            if (attachBondIndiciesArray == null) {
                attachBondIndiciesArray = SkcParserUtil.findCrossingBonds(superAtomNode);
            }
            superAtomNode.addProperty(60, attachBondIndiciesArray);
            if (!superAtomNode.hasProperty(22)) {
                byte[] coordinateArray = sgroupNode.getProperty(22);
                superAtomNode.addProperty(22, coordinateArray);
            }
        }
        // The bond array holds one leading byte and then two bytes per bond; a length of 5 gives
        // (5 - 1) / 2 = 2 bonds.
        int attachBondSize = (superAtomNode.getProperty(60).length - 1) / 2;
        attachAtomIndexes =
                SkcParserUtil.markAbbreviationAttachmentPoints(superAtomNode, attachmentPoints, attachBondSize);

        // The order lists must be built before the loop below, which removes their first elements.
        getAttachmentOrders(); // Obtains attachment point order information for the attachment points
        SkcMoleculeParser<A, B> abbrevParser = new SkcMoleculeParser<A, B>(superAtomNode, abbrevBuilder, factory);
        Map<Integer, Collection<A>> atoms = abbrevParser.parse();

        Map<Integer, SkcTreeNode> leavingGroups = getLeavingGroups();

        for (Integer integer : attachAtomIndexes) {
            int attachmentAtomIndex = integer;
            SkcTreeNode attachmentAtom = superAtomNode.getChild(attachmentAtomIndex);
            if (!attachmentAtom.hasProperty(9001)) {
                throw new MolFormatException("Invalid attachment order information.");
            }
            // The order of an attachment point is determined by the list in the node's property.
            // Elements are removed from the list as soon used. The first element of the list unused yet
            // is used to determine the current order.
            int order = attachmentOrders.get(attachmentAtom).remove(0);
            if (FeatureSwitcher.isLeavingGroupAllowed) {
                LeavingGroupBuilder leavingGroupBuilder;
                // Only the first atom parsed for that child index is used as the attachment atom.
                leavingGroupBuilder = abbrevBuilder.createAttachment(atoms.get(attachmentAtomIndex).iterator().next(), order);
                SkcTreeNode leavingGroupNode = leavingGroups.get(attachmentAtomIndex);
                if (leavingGroupNode == null) {
                    // Otherwise dictionaries will be used
                    boolean threeLetter = residueName.length() == 3;
                    // Slot 1 holds the three-letter amino acid dictionary and slot 0 the
                    // one-letter one.
                    int dictType = threeLetter ? 1 : 0;

                    // Leaving group information will be taken from the dictionaries, if it is not read from the SKC file.
                    // First we try the dictionary of the found amino acids,
                    // After this nucleotides are tried.
                    if (residueType.equals("AA") || residueType.equals("XLINKAA")) {
                        if (dictionaries[dictType] == null) {
                            dictionaries[dictType] = Dictionaries.getAminoAcidDictionary(threeLetter);
                        }
                        SuperatomSgroup residue = dictionaries[dictType].get(residueName);
                        // A residue missing from the dictionary, or one without this order, gets
                        // no leaving group for this attachment point.
                        if (residue != null && residue.getAttachmentPointOrders().contains(order)) {
                            AttachmentPoint ap = residue.getAttachmentPoint(order);
                            // The third attachment point of Glu and Asp gets a hydrogen leaving group
                            if (order == 3 && (residueName.equals("E") || residueName.equals("D") || residueName.equals("Glu") || residueName.equals("Asp"))) {
                                // This sets the atomic number on the attachment point of the
                                // cached dictionary entry, so later lookups of the same residue
                                // see the same leaving group atom.
                                ap.getLeavingGroupAtom().setAtno(1);
                            }
                            addLeavingGroup(leavingGroupBuilder, ap);
                        }
                    } else if (residueType.equals("DNA")) {
                        if (dictionaries[2] == null) {
                            dictionaries[2] = Dictionaries.getFastaDNADictionary();
                        }
                        // DNA residues are labelled dA, dC, dG and dT, while the dictionary keys
                        // are the bare letters.
                        SuperatomSgroup residue = dictionaries[2].get(residueName.startsWith("d") ? residueName.substring(1) : residueName);
                        if (residue.getAttachmentPointOrders().contains(order)) {
                            AttachmentPoint ap = residue.getAttachmentPoint(order);
                            addLeavingGroup(leavingGroupBuilder, ap);
                        }
                    } else if (residueType.equals("RNA")) {
                        if (dictionaries[3] == null) {
                            dictionaries[3] = Dictionaries.getFastaRNADictionary();
                        }
                        SuperatomSgroup residue = dictionaries[3].get(residueName);
                        if (residue.getAttachmentPointOrders().contains(order)) {
                            AttachmentPoint ap = residue.getAttachmentPoint(order);
                            addLeavingGroup(leavingGroupBuilder, ap);
                        }
                    }
                } else {
                    // Leaving group information is read from the SKC file
                    SkcLeavingGroupParser leavingGroupParser;
                    leavingGroupParser = new SkcLeavingGroupParser(leavingGroupBuilder, leavingGroupNode);
                    leavingGroupParser.parse();
                }
            } else {
                abbrevBuilder.createAttachment(atoms.get(attachmentAtomIndex).iterator().next(), order);
            }
        }
    }

    /**
     * Also returns early when leaving groups are turned off, matching the guard in parseChildren.
     */
    private void addLeavingGroup(LeavingGroupBuilder builder, AttachmentPoint attachmentPoint) {
        if (!FeatureSwitcher.isLeavingGroupAllowed) {
            return;
        }
        LeavingGroupAtom leavingAtom = attachmentPoint.getLeavingGroupAtom();
        builder.setAtomicNumber(leavingAtom.getAtno());
        builder.setAlternativeName(leavingAtom.getAlternativeName());
        builder.setCrossingBondType(BondType.createBondType(attachmentPoint.getCrossingBondType()));
        builder.add();
    }

    /**
     * Obtains attachment point order information for the attachment points.
     * @throws MolFormatException if order information is corrupted or missing
     */
    private void getAttachmentOrders() throws MolFormatException {
        for (Integer integer : attachAtomIndexes) {
            int attachmentAtomIndex = integer;
            SkcTreeNode attachmentAtom = superAtomNode.getChild(attachmentAtomIndex);
            // Each byte is one order value, taken as a signed Java byte, so values above 127
            // become negative.
            byte[] attachmentOrderArray = attachmentAtom.getProperty(9001);
            if (attachmentOrderArray == null) {
                throw new MolFormatException("Missing attachment order information.");
            }
            if (attachmentOrderArray.length == 0) {
                throw new MolFormatException("Invalid attachment point order information.");
            }
            List<Integer> attachmentOrderList = new ArrayList<Integer>();
            for (int i = 0; i < attachmentOrderArray.length; i++) {
                attachmentOrderList.add(Integer.valueOf(attachmentOrderArray[i]));
            }
            // Entries are keyed by node and replaced on every call, so each call resets the lists
            // that the remove(0) calls consume.
            attachmentOrders.put(attachmentAtom, attachmentOrderList);
        }
    }

    /**
     * Returns a list of leaving group information.
     *
     * @return list of leaving group information
     * @throws MolFormatException if the information in the file is corrupted
     */
    @SuppressWarnings("PMD.UnnecessaryLocalBeforeReturn")
    private Map<Integer, SkcTreeNode> getLeavingGroups() throws MolFormatException {
        // An empty map means every attachment point falls back to the dictionaries or gets no
        // leaving group.
        Map<Integer, SkcTreeNode> leavingGroups = new HashMap<Integer, SkcTreeNode>();
        if (!FeatureSwitcher.isLeavingGroupAllowed) {
            return leavingGroups;
        }
        if (superAtomNode.hasProperty(9015)) {
            byte[] leavingGroupsArray = superAtomNode.getProperty(9015);
            // Entries are two bytes long and follow the order of attachAtomIndexes; 0xFFFF marks
            // an attachment point without a leaving group node.
            for (int i = 0; i < leavingGroupsArray.length; i += 2) {
                int leavingGroupIndex = ConversionUtil.joinToInt(leavingGroupsArray, i, i + 2);
                if (leavingGroupIndex != 0xFFFF) {
                    // Leaving group indices point to siblings of the superatom, under its parent.
                    leavingGroups.put(attachAtomIndexes.get(i / 2), superAtomNode.getParent().getChild(leavingGroupIndex));
                }
            }
        }
        return leavingGroups;
    }

    /**
     * Finds the node representing the Sgroup itself.
     *
     * @return  The SkcTreenode that represents the node itself.
     * @throws MolFormatException if sgroup not found
     */
    private SkcTreeNode findSgroupNode() throws MolFormatException {
        for (SkcTreeNode node : superAtomNode.getChildrenWithType(34)) {
            int type = ConversionUtil.joinToInt(node.getProperty(54));
            // The first type 34 child that has property 61 and a type value of 2 is taken as the
            // sgroup node.
            if (node.hasProperty(61) && type == 2) {
                return node;
            }
        }
        throw new MolFormatException("Sgroup node not found for the superatom.");
    }

    /**
     * Sets the name of the abbreviation.
     */
    private void parseAlias(byte[] values) {
        // The first byte is skipped, and the rest is decoded with the platform default charset.
        String leftName = new String(Arrays.copyOfRange(values, 1, values.length));
        abbrevAtomBuilder.setLeftName(leftName);
        // The same text is used for both the left and the right name.
        abbrevAtomBuilder.setRightName(leftName);
    }

    /**
     * Creates new coordinates from the data represented by the given byte array.
     * @param values byte array representing coordinates to be parsed
     */
    private void parseCoordinate(byte[] values) {
        // Each coordinate is a four-byte IEEE float stored as int bits: x first, then y.
        double xCoord = Float.intBitsToFloat(ConversionUtil.joinToInt(values, 0, 4));
        double yCoord = Float.intBitsToFloat(ConversionUtil.joinToInt(values, 4, 8));
        DPoint3 coord = SkcParserUtil.scale(xCoord, yCoord, 0.0);
        abbrevAtomBuilder.setCoordinates(coord.x, coord.y);
    }

    /**
     * Parses the crossing bond indices and stores the attachment point orders
     * on the crossing bonds.
     *
     * @param values the byte array containing the information.
     */
    private void parseAttachBonds(byte[] values) throws MolFormatException {
        // A one-byte array holds only the leading byte with no bonds, which is invalid when
        // attachment atoms exist.
        if (values.length == 1 && !attachAtomIndexes.isEmpty()) {
            throw new MolFormatException("Invalid attachment point information.");
        }
        getAttachmentOrders(); // Obtains attachment point order information for the attachment points
        // Entries start after the leading byte and take two bytes each; the n-th bond pairs with
        // the n-th attachment atom index.
        for (int i = 1; i < values.length; i += 2) {
            int index = ConversionUtil.joinToInt(values, i, i + 2);
            if (index == 0xFFFF) {
                throw new MolFormatException("Invalid attachment point information.");
            }
            SkcTreeNode crossingBond = superAtomNode.getParent().getChild(index);
            byte[] headAtomByte = crossingBond.getProperty(39);
            int atNo1 = ConversionUtil.joinToInt(headAtomByte, 0, 2);
            int atNo2 = ConversionUtil.joinToInt(headAtomByte, 2, 4);
            int order = -1;
            int attachAtomIndex = attachAtomIndexes.get((i - 1) / 2);
            order = attachmentOrders.get(superAtomNode.getChild(attachAtomIndex)).remove(0);
            // The order goes to property 9002 when the superatom is the bond's first atom and to
            // 9003 when it is the second; a bond touching neither gets nothing, yet still uses up
            // an order.
            if (nodeIndex == atNo1) {
                superAtomNode.getParent().getChild(index).
                        addProperty(9002, new byte[]{(byte) order});
            } else if (nodeIndex == atNo2) {
                superAtomNode.getParent().getChild(index).
                        addProperty(9003, new byte[]{(byte) order});
            }
        }
    }

    /**
     * Sets the color of the abbreviation.
     */
    private void parseColor(byte[] values) {
        Color color = SkcParserUtil.parseColor(values);
        // Color and font are applied only when the builder is graphical; otherwise they are
        // dropped without notice.
        if (abbrevAtomBuilder instanceof GraphicalAbbreviationAtomBuilder) {
            ((GraphicalAbbreviationAtomBuilder) abbrevAtomBuilder).setColor(color);
        }
    }

    /**
     * Sets the font of the abbreviation.
     */
    private void parseFont(byte[] values) {
        Font font = SkcParserUtil.parseFont(values);
        if (abbrevAtomBuilder instanceof GraphicalAbbreviationAtomBuilder) {
            ((GraphicalAbbreviationAtomBuilder) abbrevAtomBuilder).setFont(font);
        }
    }
}
