/*
 * Turns one sgroup node of an SKC tree into an sgroup or an expanded abbreviation in the molecule
 * being built. parse reads the type property first to pick the builder, or stops for link nodes
 * and unknown types. It then flood-fills member atoms from marked sibling atoms across bond nodes,
 * adds residue leaving groups, and makes a second pass over all properties for labels, brackets,
 * correspondence, repeat count, connectivity and attached data. Atoms and molecules come from
 * caller maps keyed by the parent's child index. Sibling markers 9004 and 9005 are cleared and
 * attached-data children gain 9007, so the shared tree changes.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.ExpandedAbbreviationBuilder;
import beldetia.core.builders.ExpandedAminoAcidBuilder;
import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalSgroupBuilder;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.SgroupType;
import beldetia.struc.builders.DefaultExpandedAminoAcidBuilder;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.ConversionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A and B are the atom and bond types of the MoleculeBuilder; an instance holds the per-node state
 * that parse fills, such as the chosen builder and the atom mapping.
 */
public class SkcSgroupParser<A, B> {

    /**
     * Numeric codes of the connectivity property (241) as parseConnectivity reads them; any other
     * code leaves the connectivity unchanged.
     */
    private static class ConnectivityTypes {

        private static final int HEAD_TO_TAIL = 0;
        private static final int HEAD_TO_HEAD = 1;
        private static final int UNKNOWN = 2;
    }
    /**
     * Set by parseType for every listed type except 2; parse, addAtoms, parseData and parseLabel
     * test it for null to decide whether the node is an abbreviation.
     */
    private transient SgroupBuilder<A, B> builder;
    /**
     * Set only for type 2, either as an expanded amino acid or a plain expanded abbreviation;
     * leaving groups are attached only through this builder.
     */
    private transient ExpandedAbbreviationBuilder<A, B> abbrevBuilder;
    /**
     * Created by the first bracket property when builder is a GraphicalSgroupBuilder and shared by
     * all bracket setters; it stays null otherwise, so parse adds a bracket only if one was
     * started.
     */
    private transient GraphicalObjectBuilder bracketBuilder;
    private final transient SkcTreeNode node;
    /**
     * Built atoms keyed by child index within parent, the same index used for tree lookups.
     */
    private final transient Map<Integer, A> atoms;
    private final transient Map<Integer, B> bonds;
    /**
     * Atom collections keyed by child index; a marked child of type 12 contributes its whole
     * collection.
     */
    private final transient Map<Integer, Collection<A>> mols;
    private final transient SkcTreeNode parent;
    /**
     * Atoms of the marked non-molecule children that seed the flood fill; addAtoms records the new
     * atom of only these.
     */
    private final transient List<A> attachmentPoints = new ArrayList<A>();
    private final transient MoleculeBuilder<A, B> creator;
    /**
     * Maps an original atom to the atom the abbreviation builder returned for it;
     * parseLeavingGroup needs it to address attachment atoms.
     */
    private final Map<A, A> addedAttachmentAtomIndices = new HashMap<A, A>();
    /**
     * Lazily loaded residue dictionaries: slot 0 one-letter amino acids, 1 three-letter amino
     * acids, 2 DNA, 3 RNA.
     */
    private transient DefaultDictionary[] dictionaries;

    /**
     * Only stores the inputs and looks up the parent whose children hold atoms, bonds and data;
     * nothing is read from the node until parse.
     */
    public SkcSgroupParser(SkcTreeNode node,
            MoleculeBuilder<A, B> creator,
            Map<Integer, A> atoms,
            Map<Integer, B> bonds,
            Map<Integer, Collection<A>> mols) {
        this.atoms = atoms;
        this.mols = mols;
        this.node = node;
        this.bonds = bonds;
        this.creator = creator;
        this.parent = node.getParent();
        this.dictionaries = new DefaultDictionary[4];
    }

    /**
     * Steps run in a fixed order. The type picks the builder. Member atoms are added before
     * leaving groups because parseLeavingGroup reads the atom mapping that addAtoms fills. The
     * bracket and the sgroup are added only after every remaining property has been applied.
     */
    public void parse() throws MolFormatException {
        @SuppressWarnings("unchecked")
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        // Only the first property with key 54 is used; the break ends the scan after it.
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            if (entry.getKey() != 54) {
                // We need the type before the attachment points,
                // hence this loop.
                continue;
            }
            // Residue types AA, XLINKAA and dAA make type 2 build an expanded amino acid rather
            // than a plain abbreviation.
            boolean isAminoAcid = false;
            if (node.hasProperty(202)) {
                String residueType = SkcParserUtil.readString(node.getProperty(202));
                if (residueType.equals("AA") || residueType.equals("XLINKAA") || residueType.equals("dAA")) {
                    isAminoAcid = true;
                }
            }
            // A true result means a link node or an unrecognized type, so nothing is built or
            // added.
            if (parseType(entry.getValue(), isAminoAcid)) {
                return;
            }
            break;
        }
        // Child indices of the attachment atoms, read against the parent from property 164;
        // parseLeavingGroup pairs each with an attachment order.
        List<Integer> attachmentAtomIndices = SkcParserUtil.markSgroupAttachmentPoints(parent, node.getProperty(164));
        parseExpandedSgroup();
        parseLeavingGroup(attachmentAtomIndices);

        @SuppressWarnings("unchecked")
        Iterator<Map.Entry<Integer, byte[]>> allPropertyIterator = node.getPropertyIterator();
        // Second pass over every property; keys not listed are ignored here, and 54 was already
        // handled.
        while (allPropertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = allPropertyIterator.next();
            switch (entry.getKey()) {
                // Keys 52 and 248 both go to parseLabel.
                case 52:
                    parseLabel(entry.getValue());
                    break;
                case 247:
                    parseBracketType(entry.getValue());
                    break;
                case 242:
                    parseBracketCoordinate(entry.getValue());
                    break;
                case 246:
                    // Correspondence reads property 246 itself, so the entry value is not passed.
                    parseCorrespondence();
                    break;
                case 245:
                    parseComponent(entry.getValue());
                    break;
                case 244:
                    parseRepeatCount(entry.getValue());
                    break;
                case 241:
                    parseConnectivity(entry.getValue());
                    break;
                case 248:
                    parseLabel(entry.getValue());
                    break;
                case 5:
                    parseBracketThickness(entry.getValue());
                    break;
                case 88:
                    parseBracketColor(entry.getValue());
                    break;
                case 9008:
                    parseData(entry.getValue());
                    break;
                default:
                    break;
            }
        }
        // The bracket is added before the sgroup it belongs to.
        if (bracketBuilder != null) {
            bracketBuilder.add();
        }
        // A null builder means type 2 chose the abbreviation builder, so that one is added.
        if (builder == null) {
            abbrevBuilder.add();
        } else {
            builder.add();
        }
    }

    /**
     * Adds one attachment per attachment atom index to an abbreviation that has a residue type
     * (202). The order comes from the atom's 9001 bytes. The leaving group comes either from an
     * explicit node listed in 9015 or, failing that, from the residue dictionary.
     */
    private void parseLeavingGroup(List<Integer> attachmentAtomIndices) throws MolFormatException {
        // Sgroups, and abbreviations without a residue type, get no attachments here.
        if (abbrevBuilder == null || !node.hasProperty(202)) {
            return;
        }
        Map<Integer, SkcTreeNode> leavingGroups = getLeavingGroups(attachmentAtomIndices);
        Map<SkcTreeNode, List<Integer>> attachmentOrders = getAttachmentOrders(attachmentAtomIndices);
        // residueType picks the dictionary, and residueName, from property 52, is the dictionary
        // key.
        String residueType = SkcParserUtil.readString(node.getProperty(202));
        String residueName = SkcParserUtil.readString(node.getProperty(52));
        for (int attachmentAtomIndex : attachmentAtomIndices) {
            SkcTreeNode attachmentAtom = node.getParent().getChild(attachmentAtomIndex);
            if (!attachmentAtom.hasProperty(9001)) {
                throw new MolFormatException("Invalid attachment order information.");
            }
            // Orders are consumed first to last per atom node, so an atom listed twice takes its
            // next order each time; an atom with order bytes {1, 2} listed twice gets 1, then 2.
            int order = attachmentOrders.get(attachmentAtom).remove(0);
            // An empty mapping means addAtoms recorded no attachment atom.
            if (this.addedAttachmentAtomIndices.isEmpty()) {
                throw new MolFormatException("Invalid attachment point information");
            }
            // With leaving groups switched off, the else branch creates only the bare attachment
            // with its order.
            if (FeatureSwitcher.isLeavingGroupAllowed) {
                // The attachment is made on the atom the abbreviation builder returned for the
                // original atom, found through addedAttachmentAtomIndices.
                LeavingGroupBuilder leavingGroupBuilder = abbrevBuilder.createAttachment(this.addedAttachmentAtomIndices.get(atoms.get(attachmentAtomIndex)), order);
                SkcTreeNode leavingGroupNode = leavingGroups.get(attachmentAtomIndex);
                // No explicit leaving-group node, so the leaving group comes from the residue
                // dictionary; an order the dictionary residue lacks adds nothing.
                if (leavingGroupNode == null) {
                    // A three-character name such as Ala selects the three-letter dictionary (slot
                    // 1); any other length, such as A, selects slot 0.
                    boolean threeLetter = residueName.length() == 3;
                    int dictType = threeLetter ? 1 : 0;
                    // Residue types other than AA, XLINKAA, DNA and RNA get no dictionary leaving
                    // group.
                    if (residueType.equals("AA") || residueType.equals("XLINKAA")) {
                        if (this.dictionaries[dictType] == null) {
                            this.dictionaries[dictType] = Dictionaries.getAminoAcidDictionary(threeLetter);
                        }
                        SuperatomSgroup residue = this.dictionaries[dictType].get(residueName);
                        if (residue.getAttachmentPointOrders().contains(order)) {
                            AttachmentPoint ap = residue.getAttachmentPoint(order);
                            // Glu and Asp get a hydrogen leaving group on their third attachment point
                            if ((order == 3) && (residueName.equals("E") || residueName.equals("D")
                                    || residueName.equals("Glu") || residueName.equals("Asp"))) {
                                ap.getLeavingGroupAtom().setAtno(1);
                            }
                            addLeavingGroup(leavingGroupBuilder, ap);
                        }
                        continue;
                    } else if (residueType.equals("DNA")) {
                        if (this.dictionaries[2] == null) {
                            this.dictionaries[2] = Dictionaries.getFastaDNADictionary();
                        }
                        // DNA residues are labelled dA, dC, dG and dT, while the dictionary keys
                        // are the bare letters.
                        SuperatomSgroup residue = this.dictionaries[2].get(residueName.startsWith("d") ? residueName.substring(1) : residueName);
                        if (residue.getAttachmentPointOrders().contains(order)) {
                            AttachmentPoint ap = residue.getAttachmentPoint(order);
                            addLeavingGroup(leavingGroupBuilder, ap);
                        }
                        continue;
                    } else if (residueType.equals("RNA")) {
                        if (this.dictionaries[3] == null) {
                            this.dictionaries[3] = Dictionaries.getFastaRNADictionary();
                        }
                        SuperatomSgroup residue = this.dictionaries[3].get(residueName);
                        if (residue.getAttachmentPointOrders().contains(order)) {
                            AttachmentPoint ap = residue.getAttachmentPoint(order);
                            addLeavingGroup(leavingGroupBuilder, ap);
                        }
                    }
                } else {
                    // An explicit leaving-group node is parsed into the same leaving group
                    // builder.
                    SkcLeavingGroupParser leavingGroupParser = new SkcLeavingGroupParser(leavingGroupBuilder, leavingGroupNode);
                    leavingGroupParser.parse();
                }
            } else {
                abbrevBuilder.createAttachment(this.addedAttachmentAtomIndices.get(atoms.get(attachmentAtomIndex)), order);
            }
        }
    }

    /**
     * Setting the properties of leaving atoms (atno, alt. name, bond type) after
     * getting the required properties from the attachment points.
     */
    private void addLeavingGroup(LeavingGroupBuilder builder, AttachmentPoint attachmentPoint) {
        if (!FeatureSwitcher.isLeavingGroupAllowed) {
            return;
        }
        LeavingGroupAtom leavingAtom = attachmentPoint.getLeavingGroupAtom();
        builder.setAtomicNumber(leavingAtom.getAtno());
        builder.setAlternativeName(leavingAtom.getAlternativeName());
        builder.setCrossingBondType(BondType.createBondType(attachmentPoint.getCrossingBondType()));
        // The leaving group is committed only after atomic number, name and crossing bond type are
        // set.
        builder.add();
    }

    /**
     * Builds, for each attachment atom node, the list of its attachment orders, one signed byte
     * per order from property 9001. A missing or empty property throws MolFormatException. A node
     * listed twice maps to a single fresh list.
     */
    private Map<SkcTreeNode, List<Integer>> getAttachmentOrders(List<Integer> attachmentAtomIndices) throws MolFormatException {
        Map<SkcTreeNode, List<Integer>> attachmentOrders = new HashMap<SkcTreeNode, List<Integer>>();
        for (int attachmentAtomIndex : attachmentAtomIndices) {
            SkcTreeNode attachmentAtom = node.getParent().getChild(attachmentAtomIndex);
            byte[] attachmentOrderArray = attachmentAtom.getProperty(9001);
            if (attachmentOrderArray == null) {
                throw new MolFormatException("Missing attachment order information.");
            }
            if (attachmentOrderArray.length == 0) {
                throw new MolFormatException("Invalid attachment point order information.");
            }
            List<Integer> attachmentOrderList = new ArrayList<Integer>();
            for (int i = 0; i < attachmentOrderArray.length; ++i) {
                attachmentOrderList.add((int) attachmentOrderArray[i]);
            }
            attachmentOrders.put(attachmentAtom, attachmentOrderList);
        }
        return attachmentOrders;
    }

    /**
     * Maps each attachment atom index to its explicit leaving group node from property 9015. That
     * property holds one two-byte child index per attachment atom, in the same order as
     * attachmentAtomIndices. The value 65535 means no node, so the dictionary is used. Returns an
     * empty map when leaving groups are switched off.
     */
    private Map<Integer, SkcTreeNode> getLeavingGroups(List<Integer> attachmentAtomIndices) throws MolFormatException {
        Map<Integer, SkcTreeNode> leavingGroups = new HashMap<Integer, SkcTreeNode>();
        if (!FeatureSwitcher.isLeavingGroupAllowed) {
            return leavingGroups;
        }
        if (node.hasProperty(9015)) {
            byte[] leavingGroupsArray = node.getProperty(9015);
            for (int i = 0; i < leavingGroupsArray.length; i += 2) {
                // Entry i/2 belongs to the (i/2)-th attachment atom; with four bytes, bytes 2 and
                // 3 describe the second attachment atom.
                int leavingGroupIndex = ConversionUtil.joinToInt(leavingGroupsArray, i, i + 2);
                if (leavingGroupIndex != 65535) {
                    leavingGroups.put(attachmentAtomIndices.get(i / 2), node.getParent().getChild(leavingGroupIndex));
                }
            }
        }
        return leavingGroups;
    }

    /**
     * Property 9008 lists attached data children: the first byte is the count and each following
     * byte is one child index, so {2, 7, 9} parses children 7 and 9. Each child is flagged with
     * 9007 and parsed into whichever builder is active.
     */
    private void parseData(byte[] values) {
        int count = ConversionUtil.joinToInt(values, 0, 1);
        for (int i = 0; i < count; i++) {
            int index = ConversionUtil.joinToInt(values, i + 1, i + 2);
            parent.getChild(index).addProperty(9007, null);
            SkcAttachedDataParser<A, B> parser;
            if (builder == null) {
                parser = new SkcAttachedDataParser<A, B>(creator, atoms, parent.getChild(index), abbrevBuilder);
            } else {
                parser = new SkcAttachedDataParser<A, B>(creator, atoms, parent.getChild(index), builder);
            }
            parser.parse();
        }
    }

    /**
     * Sets the head and tail crossing bonds and the flipped flag of an sgroup. The four bracketing
     * atoms come from findCorrespondence in the order left-min, left-max, right-max, right-min.
     * Bytes 1 to 4 of property 246 hold the stored correspondence. Returns without change when
     * findCorrespondence finds nothing.
     */
    private void parseCorrespondence() throws MolFormatException {
        // Reference order that both lists are compared against.
        final int[] originalCorr = new int[]{
            1, 2, 3, 4
        };

        SkcParserUtil.AttachInfo ainfo = SkcParserUtil.findCorrespondence(parent, node.getProperty(164));
        if (ainfo == null) {
            return;
        }
        int[] currentAtomList = new int[4];
        currentAtomList[0] = ainfo.leftMinAtom;
        currentAtomList[1] = ainfo.leftMaxAtom;
        currentAtomList[2] = ainfo.rightMaxAtom;
        currentAtomList[3] = ainfo.rightMinAtom;

        List<B> bonds = getCrossingBondsFrom(ainfo);
        if (bonds != null) {
            // Left bonds become the head pair and right bonds the tail pair.
            this.builder.setHeadCrossingBonds(bonds.get(0), bonds.get(1));
            this.builder.setTailCrossingBonds(bonds.get(2), bonds.get(3));
        }
        byte[] corrBytes = node.getProperty(246);
        int[] correspondence = new int[4];
        correspondence[0] = ConversionUtil.joinToInt(corrBytes, 1, 2);
        correspondence[1] = ConversionUtil.joinToInt(corrBytes, 2, 3);
        correspondence[2] = ConversionUtil.joinToInt(corrBytes, 3, 4);
        correspondence[3] = ConversionUtil.joinToInt(corrBytes, 4, 5);

        // Each pair (0-1, 2-3) that differs from the reference adds one, for both lists, so flip
        // ranges 0 to 4 and even parity sets flipped. Example: stored {1, 2, 3, 4} with atoms {5,
        // 6, 3, 4} gives flip 1, so flipped is false; stored {2, 1, 3, 4} with the same atoms
        // gives 2, so flipped is true.
        int flip = 0;
        for (int i = 0; i < 4; i += 2) {
            if (correspondence[i] != originalCorr[i] || correspondence[i + 1] != originalCorr[i + 1]) {
                flip++;
            }
            if (currentAtomList[i] != originalCorr[i] || currentAtomList[i + 1] != originalCorr[i + 1]) {
                flip++;
            }
        }
        if (flip % 2 == 0) {
            this.builder.setFlipped(true);
        } else {
            this.builder.setFlipped(false);
        }
    }

    /**
     * Reads the built bond stored under CXN property 9016 of each of the four crossing bond
     * children, in left-min, left-max, right-max, right-min order, matching the head and tail
     * split in parseCorrespondence.
     */
    private List<B> getCrossingBondsFrom(SkcParserUtil.AttachInfo ainfo) {
        List<B> result = new ArrayList<B>();
        result.add((B) parent.getChild(ainfo.leftMinBondIndex).getCXNProperty(Integer.valueOf(9016)));
        result.add((B) parent.getChild(ainfo.leftMaxBondIndex).getCXNProperty(Integer.valueOf(9016)));
        result.add((B) parent.getChild(ainfo.rightMaxBondIndex).getCXNProperty(Integer.valueOf(9016)));
        result.add((B) parent.getChild(ainfo.rightMinBondIndex).getCXNProperty(Integer.valueOf(9016)));
        return result;
    }

    /**
     * Writes to builder, so it applies to sgroup types, not to abbreviations.
     */
    private void parseRepeatCount(byte[] value) {
        int repeatCount = ConversionUtil.joinToInt(value);
        builder.setRepeatCount(repeatCount);
    }

    /**
     * Overrides the HEAD_TO_TAIL default that parseType sets for some types; a code other than 0,
     * 1 or 2 keeps the current setting.
     */
    private void parseConnectivity(byte[] value) {
        int connectivity = ConversionUtil.joinToInt(value);
        switch (connectivity) {
            case ConnectivityTypes.HEAD_TO_TAIL:
                builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case ConnectivityTypes.HEAD_TO_HEAD:
                builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_HEAD);
                break;
            case ConnectivityTypes.UNKNOWN:
                builder.setConnectivity(SgroupBuilder.Connectivity.UNKNOWN);
                break;
        }

    }

    /**
     * Collects member atoms. Starting from the marked atom children, it repeats passes over the
     * bond list. Any bond with one end already in the group pulls in the other end and is dropped.
     * Passes stop when one adds nothing, giving every atom reachable from the seeds through
     * collected bonds. Example: seed 3 with bonds [3-4, 4-5] adds 4 and then 5 in the first pass;
     * in the order [4-5, 3-4] it needs a second pass for 5.
     */
    private void parseExpandedSgroup() {
        Map<Integer, SkcTreeNode> sgroupAtoms = new HashMap<Integer, SkcTreeNode>();
        Set<A> atomSet = new HashSet<A>();
        List<int[]> bonds = new ArrayList<int[]>();
        List<int[]> removeBonds = new ArrayList<int[]>();
        collectAtomsAndBonds(sgroupAtoms, bonds, atomSet);
        boolean more = true;
        while (more) {
            more = false;
            for (int[] bond : bonds) {
                // bond[0] && binding => bond[1]
                if (sgroupAtoms.containsKey(bond[0])) {
                    sgroupAtoms.put(bond[1], parent.getChild(bond[1]));
                    A atom = atoms.get(bond[1]);
                    atomSet.add(atom);
                    removeBonds.add(bond);
                    more = true;
                } else if (sgroupAtoms.containsKey(bond[1])) {
                    // bond[1] && binding => bond[0]
                    sgroupAtoms.put(bond[0], parent.getChild(bond[0]));
                    A atom = atoms.get(bond[0]);
                    atomSet.add(atom);
                    removeBonds.add(bond);
                    more = true;
                }
            }
            // Used bonds are removed only after the pass, since the list is being iterated; each
            // productive pass removes at least one bond, so the loop ends.
            bonds.removeAll(removeBonds);
            removeBonds.clear();
        }
        // The set removes duplicates, so an atom reached through several bonds is added once.
        addAtoms(atomSet);



    }

    /**
     * Scans every child of the parent. Children with 9000 are skipped. A 9004 marker is removed,
     * and that child is neither a bond nor a seed, so a bond marked 9004 does not spread the fill.
     * Type 32 children become bonds from the two two-byte atom indices in property 39. Children
     * marked 9005 become seeds and lose the marker.
     */
    private void collectAtomsAndBonds(Map<Integer, SkcTreeNode> sgroupAtoms, List<int[]> bonds, Set<A> atomSet) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            SkcTreeNode currentNode = parent.getChild(i);
            if (!currentNode.hasProperty(9000)) {
                if (currentNode.hasProperty(9004)) {
                    currentNode.removeProperty(9004);
                } else if (currentNode.getType() == 32) {
                    byte[] headAtomByte = currentNode.getProperty(39);
                    int atom1 = ConversionUtil.joinToInt(headAtomByte, 0, 2);
                    int atom2 = ConversionUtil.joinToInt(headAtomByte, 2, 4);
                    int[] bond = new int[]{atom1, atom2};
                    bonds.add(bond);
                } else if (currentNode.hasProperty(9005)) {
                    if (currentNode.getType() == 12) {
                        // A molecule child is added straight away and does not seed the flood
                        // fill.
                        addAtoms(mols.get(i));
                    } else {
                        attachmentPoints.add(atoms.get(i));
                        sgroupAtoms.put(i, currentNode);
                        atomSet.add(atoms.get(i));
                    }
                    currentNode.removeProperty(9005);
                }
            }
        }
    }

    /**
     * Adds atoms to the active builder; for an abbreviation it also maps each seed atom to the
     * atom addAtom returns, which parseLeavingGroup looks up.
     */
    private void addAtoms(Collection<A> atoms) {
        if (builder == null) {
            for (A atom : atoms) {
                A index = abbrevBuilder.addAtom(atom);
                if (this.attachmentPoints.contains(atom)) {
                    this.addedAttachmentAtomIndices.put(atom, index);
                }
            }
        } else {
            for (A atom : atoms) {
                this.builder.addAtom(atom);
            }
        }
    }

    /**
     * For an expanded amino acid builder, a one-character alias is the one-letter name and any
     * other length the three-letter name; other abbreviations and sgroups take it as their label.
     */
    private void parseLabel(byte[] values) {
        String alias = SkcParserUtil.readString(values);
        if (builder == null) {
            if (abbrevBuilder instanceof DefaultExpandedAminoAcidBuilder) {
                if (alias.length() == 1) {
                    ((ExpandedAminoAcidBuilder) abbrevBuilder).setOneLetterName(alias);
                } else {
                    ((ExpandedAminoAcidBuilder) abbrevBuilder).setThreeLetterName(alias);
                }
            } else {
                abbrevBuilder.setLabel(alias);
            }

        } else {
            builder.setLabel(alias);
        }

    }

    /**
     * The first bracket property of any kind creates the shared bracket builder, and non-graphical
     * builders ignore bracket properties. Code 1 means round and every other code square.
     */
    private void parseBracketType(byte[] values) {
        if (builder instanceof GraphicalSgroupBuilder) {
            if (this.bracketBuilder == null) {
                this.bracketBuilder = ((GraphicalSgroupBuilder) builder).createSgroupBracketBuilder();
            }
            int skcType = ConversionUtil.joinToInt(values);
            GraphicalObjectBuilder.BracketType builderType = (skcType == 1) ? GraphicalObjectBuilder.BracketType.ROUND
                    : GraphicalObjectBuilder.BracketType.SQUARE;
            this.bracketBuilder.setBracketType(builderType);
        }
    }

    private void parseBracketThickness(byte[] values) {
        if (builder instanceof GraphicalSgroupBuilder) {
            if (this.bracketBuilder == null) {
                this.bracketBuilder = ((GraphicalSgroupBuilder) builder).createSgroupBracketBuilder();
            }
            // Thickness is stored in tenths: 15 becomes 1.5 before scaleThickness.
            int thickness = ConversionUtil.joinToInt(values);
            this.bracketBuilder.setThickness(SkcParserUtil.scaleThickness((double) thickness / 10.0d));
        }
    }

    private void parseBracketCoordinate(byte[] values) {
        if (builder instanceof GraphicalSgroupBuilder) {
            if (this.bracketBuilder == null) {
                this.bracketBuilder = ((GraphicalSgroupBuilder) builder).createSgroupBracketBuilder();
            }
            DPoint3[] coords = SkcParserUtil.parseBracketCoordinates(values);
            this.bracketBuilder.setBracketCorners(coords);
        }
    }

    private void parseBracketColor(byte[] values) {
        if (builder instanceof GraphicalSgroupBuilder) {
            if (this.bracketBuilder == null) {
                this.bracketBuilder = ((GraphicalSgroupBuilder) this.builder).createSgroupBracketBuilder();
            }
            this.bracketBuilder.setLineColor(SkcParserUtil.parseColor(values));
        }
    }

    /**
     * Component order 0 gives the label c and any other n gives cn, so 3 becomes c3; this writes
     * to builder, so it applies to sgroup types.
     */
    private void parseComponent(byte[] values) {
        int componentOrder = ConversionUtil.joinToInt(values);
        if (componentOrder == 0) {
            this.builder.setLabel("c");
        } else {
            this.builder.setLabel("c" + componentOrder);
        }
    }

    /**
     * Maps the SKC type code to a builder and returns true for a link node (1) or an unknown code,
     * telling parse to stop. Code 2 makes an abbreviation builder and every other listed code an
     * sgroup builder. Codes 3, 6 to 12 and 18 also preset HEAD_TO_TAIL connectivity, which
     * property 241 may later override.
     */
    private boolean parseType(byte[] values, boolean isAminoAcid) {
        boolean linkNode = false;
        int type = ConversionUtil.joinToInt(values);
        switch (type) {
            case 1:
                linkNode = true;
                break;
            case 2:
                if (isAminoAcid) {
                    this.abbrevBuilder = creator.createExpandedAminoAcidBuilder();
                } else {
                    this.abbrevBuilder = creator.createExpandedAbbreviationBuilder();
                }
                break;
            case 3:
                this.builder = this.creator.createSgroupBuilder(SgroupType.SRU);
                this.builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 4:
                this.builder = this.creator.createSgroupBuilder(SgroupType.MONOMER);
                break;
            case 5:
                this.builder = this.creator.createSgroupBuilder(SgroupType.MER);
                break;
            case 6:
                this.builder = this.creator.createSgroupBuilder(SgroupType.COPOLYMER);
                this.builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 10:
                this.builder = this.creator.createSgroupBuilder(SgroupType.CROSSLINK);
                this.builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 12:
                this.builder = this.creator.createSgroupBuilder(SgroupType.MODIFICATION);
                this.builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 8:
                this.builder = this.creator.createSgroupBuilder(SgroupType.COPOLYMER_RAN);
                this.builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 7:
                this.builder = this.creator.createSgroupBuilder(SgroupType.COPOLYMER_ALT);
                this.builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 9:
                this.builder = this.creator.createSgroupBuilder(SgroupType.COPOLYMER_BLK);
                this.builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 13:
                this.builder = this.creator.createSgroupBuilder(SgroupType.COMPONENT);
                break;
            case 14:
                this.builder = this.creator.createSgroupBuilder(SgroupType.MIXTURE);
                break;
            case 15:
                this.builder = this.creator.createSgroupBuilder(SgroupType.FORMULATION);
                break;
            case 18:
                this.builder = this.creator.createSgroupBuilder(SgroupType.ANY);
                this.builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 16:
                this.builder = this.creator.createSgroupBuilder(SgroupType.MULTIPLE);
                break;
            case 17:
                this.builder = this.creator.createSgroupBuilder(SgroupType.GENERIC);
                break;
            case 11:
                this.builder = this.creator.createSgroupBuilder(SgroupType.GRAFT);
                this.builder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            default:
                linkNode = true;
                break;
        }
        return linkNode;
    }

}
