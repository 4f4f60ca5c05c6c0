/*
 * Turns raw SKC tree data, in which each node carries byte-array properties under integer keys,
 * into marker properties (keys 9000 to 9015) that later import steps can test. It also supplies
 * small decoders for strings, fonts, colors, coordinates and bond types. All methods are static
 * and the only field is the logger, so every piece of state travels through the nodes' properties.
 * Marking methods read index fields from one node and write markers onto the sibling atoms and
 * bonds those fields name, so call order matters: liftAtoms and liftBonds skip nodes that already
 * carry 9000, which the abbreviation copying and the attachment-point marking set. liftBonds then
 * needs a map that covers every end atom of the bonds it copies.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.AttachedDataBuilder.ContextType;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;

import java.awt.Color;
import java.awt.Font;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import static beldetia.util.ConversionUtil.joinToBytes;
import static beldetia.util.ConversionUtil.joinToInt;

/**
 * Holds no instance state; each method works only on the nodes and arrays passed in.
 */
public class SkcParserUtil {

    /**
     * Every use is guarded by isLoggable(FINER), so the message strings are only built when that
     * level is enabled.
     */
    private static final Logger LOGGER = Logger.getLogger(SkcParserUtil.class.getName());

    /**
     * Marks the crossing bonds and attachment atoms of an abbreviation and
     * sets the attachment order of the attachment atoms.
     *
     * @param parent The parent node of the abbreviation attachment data
     * @param values The byte[] value of the abbreviation attachment data
     * @param attachBondSize The number of attachment points to process
     * @return The list of indexes of the attachment atoms
     * @throws MolFormatException if an error occurs reading the information
     *         from the SKC file
     */
    public static List<Integer> markAbbreviationAttachmentPoints(SkcTreeNode parent, byte[] values, int attachBondSize) throws MolFormatException {
        Vector<Integer> polymerAttachmentAtoms = new Vector<>();
        List<Integer> attachmentAtomIndices = new ArrayList<>();
        // Layout of values: byte 0 is the record count and byte 1 is not read. Each 7-byte record
        // from offset 2 holds a 2-byte crossing bond index, a 2-byte attachment atom index, a
        // 1-byte attachment point character, one unread byte and a 1-byte child flag. With a count
        // of 2 the records start at offsets 2 and 9.
        int count = values[0];
        int pos = 2;
        int order = 1;
        for (int i=0; i < count; i++) {
            // pos points at the record start here; the next line moves it to the atom index, and
            // the character is read relative to that, at record offset 4.
            int crossingBondIndex = joinToInt(values, pos, pos+2);
            pos += 2;
            int attachAtomIndex = joinToInt(values, pos, pos+2);
            char attachmentPoint = (char)joinToInt(values, pos+2, pos+3);
            // Records past attachBondSize end the scan before validation and return what was
            // collected; with attachBondSize 1 and count 3, only the first record is processed and
            // records 2 and 3 are never checked for 0xFFFF.
            if (i + 1 > attachBondSize) {
                return attachmentAtomIndices;
            }
            // The crossing bond index gets the same 0xFFFF check only when the record is used
            // below.
            if (attachAtomIndex == 0xFFFF) {
                throw new MolFormatException("Invalid attachment point information.");
            }
            // Skips the 2-byte atom index, the character byte and the unread byte, leaving pos on
            // the child flag.
            pos += 4;
            int child = values[pos];
            pos++;
            // A child flag of 1 leaves the record without any marker and keeps its atom out of the
            // returned list.
            if (child != 1) {
                if (crossingBondIndex == 0xFFFF) {
                    throw new MolFormatException("Invalid attachment point information.");
                }
                SkcTreeNode bond =
                            parent.getChild(crossingBondIndex);
                bond.addProperty(9000, null);
                // Property 39 of a bond holds its two end atom indices, 2 bytes each; the end that
                // differs from the attachment atom is marked 9000 along with the bond. For a bond
                // (5, 9), attachment atom 9 marks atom 5 and attachment atom 5 marks atom 9.
                byte[] headAtomByte = bond.getProperty(39);
                int otherAtom = joinToInt(headAtomByte, 0, 2);
                // Only the first end is compared, so if neither end equals the attachment atom,
                // the first end is the one marked.
                if (attachAtomIndex != otherAtom) {
                    parent.getChild(otherAtom).addProperty(
                            9000, null);
                } else {
                    otherAtom = joinToInt(headAtomByte, 2, 4);
                    parent.getChild(otherAtom).addProperty(
                            9000, null);
                }

                // The attachment points are stored as the characters
                // 'A', 'B' and 'C'; any other value gets the next free order.
                if (attachmentPoint == 'A') {
                    attachmentAtomIndices.add(attachAtomIndex);
                    setAttachmentOrder(parent.getChild(attachAtomIndex), 1);
                } else if (attachmentPoint == 'B') {
                    attachmentAtomIndices.add(attachAtomIndex);
                    setAttachmentOrder(parent.getChild(attachAtomIndex), 2);
                } else if (attachmentPoint == 'C') {
                    attachmentAtomIndices.add(attachAtomIndex);
                    setAttachmentOrder(parent.getChild(attachAtomIndex), 3);
                } else {
                    // The counter starts at 1 and advances only in this branch, so two records
                    // with other characters get 1 and 2 regardless of any 'A', 'B' or 'C' records
                    // beside them.
                    attachmentAtomIndices.add(attachAtomIndex);
                    setAttachmentOrder(parent.getChild(attachAtomIndex), order);
                    order++;
                }
                polymerAttachmentAtoms.add(attachAtomIndex);
            }
        }        
        return attachmentAtomIndices;
    }

    /**
     * Appends one order to the atom's 9001 array, so an atom used by several attachment points
     * keeps all its orders in record order: a first call with 2 gives [2], and a second call with
     * 1 gives [2, 1]. Orders are narrowed to a byte.
     */
    private static void setAttachmentOrder(SkcTreeNode atomNode, int order) {
        if (atomNode.hasProperty(9001)) {
            byte[] attachmentOrderArray = atomNode.getProperty(9001);
            int size = attachmentOrderArray.length + 1;
            attachmentOrderArray = Arrays.copyOf(attachmentOrderArray, size);
            attachmentOrderArray[size-1] = (byte)order;
            atomNode.addProperty(9001, attachmentOrderArray);
        } else {
            byte[] attachmentOrderArray = new byte[] {(byte)order};
            atomNode.addProperty(9001, attachmentOrderArray);
        }
    }

    /**
     * Marks the crossing bonds and attachment atoms of an S-group and
     * sets the attachment order of the attachment atoms.
     *
     * @param parent The parent node of the S-group attachment data
     * @param values The byte[] value of the S-group attachment data
     * @return The list of indexes of the attachment atoms with a crossing bond
     * @throws MolFormatException if an error occurs reading the information
     *         from the SKC file
     */
    public static List<Integer> markSgroupAttachmentPoints(SkcTreeNode parent,  byte[] values) throws MolFormatException {
        Vector<Integer> sgroupAttachmentAtoms = new Vector<>();
        // Reads the same layout as the abbreviation records: the count at byte 0 and 7-byte
        // records from offset 2. Unlike the abbreviation variant, every record up to the count is
        // processed.
        int count = values[0];
        int pos = 2;
        int order = 1;
        for (int i=0; i < count; i++) {
            int crossingBondIndex = joinToInt(values, pos, pos+2);
            pos += 2;
            int attachAtomIndex = joinToInt(values, pos, pos+2);
            char attachmentPoint = (char)joinToInt(values, pos+2, pos+3);
            if (attachAtomIndex == 0xFFFF) {
                throw new MolFormatException("Invalid attachment point information.");
            }
            pos += 4;
            int child = values[pos];
            pos++;
            // A child flag of 1 gets only the 9005 marker: no order, no crossing bond marker and
            // no entry in the returned list.
            if (child == 1) {
                parent.getChild(attachAtomIndex).addProperty(9005, null);
            } else {
                // Duplicates are kept, so an atom named by two records appears twice in the
                // result.
                sgroupAttachmentAtoms.add(attachAtomIndex);
                if (crossingBondIndex == 0xFFFF) {
                    throw new MolFormatException("Invalid attachment point information.");
                }
                SkcTreeNode bond = parent.getChild(crossingBondIndex);
                // Crossing bonds here get 9004 rather than the 9000 used for abbreviations, and
                // neither bond end is marked.
                bond.addProperty(9004, null);

                // The attachment points are stored as the characters
                // 'A', 'B' and 'C'; any other value gets the next free order.
                if (attachmentPoint == 'A') {
                    parent.getChild(attachAtomIndex).addProperty(9005, null);
                    setAttachmentOrder(parent.getChild(attachAtomIndex), 1);
                } else if (attachmentPoint == 'B') {
                    parent.getChild(attachAtomIndex).addProperty(9005, null);
                    setAttachmentOrder(parent.getChild(attachAtomIndex), 2);
                } else if (attachmentPoint == 'C') {
                    parent.getChild(attachAtomIndex).addProperty(9005, null);
                    setAttachmentOrder(parent.getChild(attachAtomIndex), 3);
                } else {
                    // Orders follow the abbreviation rule: 'A', 'B' and 'C' give fixed orders 1 to
                    // 3, and other characters draw from a counter that starts at 1.
                    parent.getChild(attachAtomIndex).addProperty(9005, null);
                    setAttachmentOrder(parent.getChild(attachAtomIndex), order);
                    order++;
                }
            }
        }
        return sgroupAttachmentAtoms;
    }
    
    /**
     * Add linknodenumber property on atom nodes that are linked with link nodes.
     * @param currentMol Current molecule.
     * @throws MolFormatException if the link node information is invalid
     */
    public static void markLinkNodes(SkcTreeNode currentMol) throws MolFormatException {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Marking link nodes started in molecule: " + currentMol);
        }
        for (SkcTreeNode node: currentMol.getChildren()) {
            // Only type-34 nodes whose property 54 reads 1 are handled; the others are left
            // untouched.
            if (node.getType() == 34) {
                int type = joinToInt(node.getProperty(54));
                if (type == 1) {
                    byte[] values = node.getProperty(164);
                    // This reads the 2-byte linked atom index at offset 4 of the attachment data.
                    int linkNodeIndex = joinToInt(values, 4, 6);
                    if (linkNodeIndex == 0xFFFF) {
                        throw new MolFormatException("Invalid attachment point information.");
                    }
                    // The linked atom is looked up among the siblings of the type-34 node and
                    // receives the node's own property 244 value as its 9006 marker.
                    node.getParent().getChild(linkNodeIndex).addProperty(9006, node.getProperty(244));
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer(node.getParent().getChild(linkNodeIndex) + " got a link node property with value " + node.getProperty(244));
                    }
                }
            }
        }
    }

    /**
     * Marks the head atoms of the multi-center bonds and the atoms
     * connected to both head atoms of such a bond.
     */
    public static void markSimpleMultiCenters(SkcTreeNode node) {
        // index numbers the qualifying bonds from 0 in child order and is shared by both head
        // atoms and the related atoms, so all markers of one multi-center bond carry the same
        // number. Children are tested only by properties 207 and 41, not by node type.
        int index = 0;
        for (int i = 0; i < node.getChildCount(); i++) {
            SkcTreeNode bond = node.getChild(i);
            if (bond.hasProperty(207) && !bond.hasProperty(41)) {
                byte[] headAtomByte = bond.getProperty(39);
                int headAtom1 = joinToInt(headAtomByte, 0, 2);
                int headAtom2 = joinToInt(headAtomByte, 2, 4);
                // Each head atom gets a one-element 9012 array holding the index narrowed to a
                // byte.
                node.getChild(headAtom1).addProperty(9012, new byte[] {(byte)index});
                node.getChild(headAtom2).addProperty(9012, new byte[] {(byte)index});
                findMultiCenterRelatedAtoms(headAtom1, headAtom2, node, index);
                index++;
            }
        }
    }

    /**
     * Counts, for each other atom, how many bonds join it to one of the two head atoms; an atom
     * that reaches 2 is bonded to both heads. Bonds with property 207 are not counted.
     */
    private static void findMultiCenterRelatedAtoms(int head1, int head2,
            SkcTreeNode currentMol, int index) {
        Map<Integer, Integer> relatedAtoms = new HashMap<>();
        for (SkcTreeNode node: currentMol.getChildrenWithType(32)) {
            if (node.hasProperty(207)) {
                continue;
            }
            byte[] headAtomByte = node.getProperty(39);
            int headAtom1 = joinToInt(headAtomByte, 0, 2);
            int headAtom2 = joinToInt(headAtomByte, 2, 4);
            // Count the neighbour on the other end of bonds touching a head atom
            if (headAtom1 != head1 && headAtom1 != head2) {
                if (headAtom2 == head1 || headAtom2 == head2) {
                    if (relatedAtoms.containsKey(headAtom1)) {
                        relatedAtoms.put(headAtom1, relatedAtoms.get(headAtom1) + 1);
                    } else {
                        relatedAtoms.put(headAtom1, 1);
                    }
                }
            } else if (relatedAtoms.containsKey(headAtom2)) {
                relatedAtoms.put(headAtom2, relatedAtoms.get(headAtom2) + 1);
            } else {
                relatedAtoms.put(headAtom2, 1);
            }
            // Marking runs after every bond rather than once at the end; repeating it changes
            // nothing, because removeBonds only re-adds 9000 and addNextProperty ignores an index
            // that is already present.
            markMultiCenterRelatedAtoms(relatedAtoms, currentMol, head1, head2, index);
        }
    }

    /**
     * For each atom counted exactly twice, marks its bonds to both heads with 9000 and records the
     * multi-center index in the atom's 9013 array, kept as [count, index...]; a new array starts
     * as [1, index].
     */
    private static void markMultiCenterRelatedAtoms(Map<Integer,Integer> relatedAtoms,
            SkcTreeNode currentMol, int head1, int head2, int index) {

        for (Map.Entry<Integer, Integer> entry: relatedAtoms.entrySet()) {
            if (entry.getValue() == 2) {
                removeBonds(entry.getKey(), head2, currentMol);
                removeBonds(entry.getKey(), head1, currentMol);
                if (currentMol.getChild(entry.getKey()).hasProperty(9013)) {
                    addNextProperty(currentMol.getChild(entry.getKey()), (byte)index, 9013);
                } else {
                    currentMol.getChild(entry.getKey()).addProperty(9013, new byte[]{1, (byte)index});
                }
            }
        }
    }

    /**
     * Marks with 9000 every type-32 bond whose two ends are the given atoms in either order, so
     * parallel bonds between the same pair are all marked.
     */
    private static void removeBonds(int head1, int head2, SkcTreeNode currentMol) {
        for (SkcTreeNode node: currentMol.getChildrenWithType(32)) {
            byte[] headAtomByte = node.getProperty(39);
            int headAtom1 = joinToInt(headAtomByte, 0, 2);
            int headAtom2 = joinToInt(headAtomByte, 2, 4);
            if (headAtom1 == head1 && headAtom2 == head2
                    ||
                headAtom1 == head2 && headAtom2 == head1) {
                node.addProperty(9000, null);
            }
        }
    }

    /**
     * Adds value to a [count, value...] array unless it is already there. For example, [1, 5] plus
     * 7 gives [2, 5, 7]. The duplicate check skips the count byte.
     */
    private static void addNextProperty(SkcTreeNode node, byte value, int propertyConstant) {
        byte[] values = node.getProperty(propertyConstant);
        for (int i = 1; i < values.length; i++) {
            if (values[i] == value) {
                return;
            }
        }
        // The count byte, not the array length, sets the new size, and the whole old array is
        // copied; [2, 5, 7] plus 9 becomes [3, 5, 7, 9].
        int size = joinToInt(values, 0, 1);
        size++;
        byte[] newValues = new byte[size+1];
        for (int i = 0; i < values.length; i++) {
            newValues[i] = values[i];
        }
        newValues[0] = (byte)size;
        newValues[newValues.length-1] = value;
        node.addProperty(propertyConstant, newValues);
    }

    /**
     * Walks the molecule's children once in order, turning enhanced-stereo type-35 nodes into atom
     * markers 9009, 9010 or 9011 and tagging each consumed type-35 node with 9007. Because
     * clearStereoProperties runs before each write, the last node that names an atom decides its
     * marker.
     */
    public static void markEnchancedStereo(SkcTreeNode currentMol) {
        for (SkcTreeNode node: currentMol.getChildren()) {
            if (node.getType() == 35) {
                // Property 253 selects the branch: 0 means an entry that names one atom through
                // property 251 and a label through property 252, and any other value is matched by
                // label alone.
                int type = joinToInt(node.getProperty(253));
                if (type == 0) {
                    String name = readString(node.getProperty(252));
                    int atomIndex = joinToInt(node.getProperty(251));
                    // Only this label must match exactly; the two group labels below are matched
                    // with contains.
                    if (name.equals("MDL_STEABS")) {
                        clearStereoProperties(currentMol.getChild(atomIndex));
                        currentMol.getChild(atomIndex).addProperty(9011, null);
                        node.addProperty(9007, null);
                    } else if (name.contains("MDL_STERAC")) {
                        // Only the final character is parsed, so "MDL_STERAC3" gives group 3 and a
                        // two-digit suffix keeps only its last digit; a non-digit final character
                        // makes Byte.parseByte throw NumberFormatException.
                        byte order = Byte.parseByte(name.substring(name.length()-1));
                        clearStereoProperties(currentMol.getChild(atomIndex));
                        currentMol.getChild(atomIndex).addProperty(9010, new byte[]{order});
                        node.addProperty(9007, null);
                    } else if (name.contains("MDL_STEREL")) {
                        byte order = Byte.parseByte(name.substring(name.length()-1));
                        clearStereoProperties(currentMol.getChild(atomIndex));
                        currentMol.getChild(atomIndex).addProperty(9009, new byte[]{order});
                        node.addProperty(9007, null);
                    }
                } else {
                    String name = readString(node.getProperty(252));
                    if (name.equals("SMMX:seqid")) {
                        node.addProperty(9007, null);
                        // Without any type-19 child, the first end atoms of bonds carrying
                        // property 41 get 9010 with value 1; with one, the branch below gives them
                        // 9011 with value 0 instead.
                        if (currentMol.getChildrenWithType(19).size() == 0) {
                            for (SkcTreeNode bond: currentMol.getChildren()) {
                                if (bond.getType() == 32 && bond.hasProperty(41)) {
                                    byte[] headAtomByte = bond.getProperty(39);
                                    int atomIndex = joinToInt(headAtomByte, 0, 2);
                                    clearStereoProperties(currentMol.getChild(atomIndex));
                                    currentMol.getChild(atomIndex).addProperty(9010, new byte[]{(byte)1});
                                    node.addProperty(9007, null);
                                }
                            }
                        } else {
                            for (SkcTreeNode bond: currentMol.getChildren()) {
                                if (bond.getType() == 32 && bond.hasProperty(41)) {
                                    byte[] headAtomByte = bond.getProperty(39);
                                    int atomIndex = joinToInt(headAtomByte, 0, 2);
                                    clearStereoProperties(currentMol.getChild(atomIndex));
                                    currentMol.getChild(atomIndex).addProperty(9011, new byte[]{(byte)0});
                                    node.addProperty(9007, null);
                                }
                            }
                        }
                    } else if (name.equals("MDL_RESIDUE_ATTACHMENT_ORDER")) {
                        node.addProperty(9007, null);
                    } else if (name.contains("SMMX")) {
                        node.addProperty(9007, null);
                    }
                }
            } else if (node.getType() == 19) {
                for (SkcTreeNode bond: currentMol.getChildren()) {
                    if (bond.getType() == 32 && bond.hasProperty(41)) {
                        byte[] headAtomByte = bond.getProperty(39);
                        int atomIndex = joinToInt(headAtomByte, 0, 2);
                        clearStereoProperties(currentMol.getChild(atomIndex));
                        currentMol.getChild(atomIndex).addProperty(9011, new byte[]{(byte)0});
                    }
                }
            }
        }
    }

    /**
     * Removes all three stereo markers, so an atom carries at most the one written after this
     * call.
     */
    private static void clearStereoProperties(SkcTreeNode node) {
        node.removeProperty(9010);
        node.removeProperty(9011);
        node.removeProperty(9009);
    }
    
    /**
     * Links each type-35 node whose property 250 reads 1 to the node named by its property 251,
     * and tags the data node with 9007 only when that link succeeds.
     */
    public static void markAttachedDataForSgroups(SkcTreeNode currentMol) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Marking data sgroups in sgroups started in molecule: " + currentMol);
        }
        for (int i = 0; i < currentMol.getChildCount(); i++) {
            SkcTreeNode node = currentMol.getChild(i);
            if (node.getType() == 35 && joinToInt(node.getProperty(250))
                    == 1) {
                int index = joinToInt(node.getProperty(251));
                // The data node's own position i among the molecule's children is what gets
                // stored.
                if (setAttachedDataProperties(index, currentMol, i)) {
                    node.addProperty(9007, null);
                }
            }
        }
    }

    /**
     * Returns true only when the target is a type-34 node. The target's 9008 array lists the
     * positions of all data nodes pointing at it in [count, index...] form, each narrowed to a
     * byte, and a position already listed is not added again.
     */
    private static boolean setAttachedDataProperties(int sgroupIndex,
            SkcTreeNode currentMol, int attachedDataIndex) {
        boolean set = false;
        if (currentMol.getChild(sgroupIndex).getType() == 34) {
            if (currentMol.getChild(sgroupIndex).hasProperty(9008)) {
                addNextProperty(currentMol.getChild(sgroupIndex), (byte)attachedDataIndex, 9008);
                set = true;
            } else {
                currentMol.getChild(sgroupIndex).addProperty(9008,
                            new byte[]{1, (byte)attachedDataIndex});
                set = true;
            }
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer(currentMol.getChild(sgroupIndex) + " is marked as having a attached data as a child.");
            }
        }
        return set;
    }

    /**
     * Result of findCorrespondence: the four atom fields hold 1-based record positions (1 to 4)
     * within the attachment data, not atom indices, and the four bond fields hold the crossing
     * bond indices of those same records.
     */
    protected static class AttachInfo {

        final int leftMinAtom;
        final int leftMaxAtom;
        final int rightMinAtom;
        final int rightMaxAtom;
        final int leftMinBondIndex;
        final int leftMaxBondIndex;
        final int rightMinBondIndex;
        final int rightMaxBondIndex;

        public AttachInfo(int lminA, int lmaxA, int rminA, int rmaxA,
                int lminB, int lmaxB, int rminB, int rmaxB) {
            this.leftMinAtom = lminA;
            this.leftMaxAtom = lmaxA;
            this.rightMinAtom = rminA;
            this.rightMaxAtom = rmaxA;
            this.leftMinBondIndex = lminB;
            this.leftMaxBondIndex = lmaxB;
            this.rightMinBondIndex = rminB;
            this.rightMaxBondIndex = rmaxB;
        }

        @Override
        public String toString() {
            return "Atoms: " + leftMinAtom + "\t" + leftMaxAtom +
                    "\t" + rightMinAtom + "\t" + rightMaxAtom + "\n"
                    + "Bonds: " + leftMinBondIndex + "\t" + leftMaxBondIndex +
                    "\t" + rightMinBondIndex + "\t" + rightMaxBondIndex;
        }

    }

    /**
     * Sorts exactly four attachment records into two pairs by the float x of each attachment atom
     * and orders each pair by y. Returns null for any other count or when any record has child
     * flag 1. The two largest x values form the right pair and the other two form the left pair.
     */
    protected static AttachInfo findCorrespondence(SkcTreeNode parent, byte[] values) {
        Map<Integer, Double> xCoordinates = new HashMap<>();
        Map<Integer, Double> yCoordinates = new HashMap<>();
        List<Integer> attachBonds = new ArrayList<>();
        int count = values[0];
        if (count != 4) {
            // only exactly four attachment points are handled
            return null;
        }
        int pos = 2;
        for (int i=0; i<count; i++) {
            int attachBondIndex = joinToInt(values, pos, pos+2);
            pos += 2;
            int attachAtomIndex = joinToInt(values, pos, pos+2);
            attachBonds.add(attachBondIndex);
            // Same 7-byte record layout; this skips the atom index, the character byte and the
            // unread byte.
            pos += 4;
            int child = values[pos];
            pos ++;
            if (child == 1) { // hydrogen attachment
                return null;
            }

            SkcTreeNode atom = parent.getChild(attachAtomIndex);
            // Property 22 holds the atom coordinates as raw float bits, with x in bytes 0 to 3 and
            // y in bytes 4 to 7.
            byte[] coordinates = atom.getProperty(22);
            double x = Float.intBitsToFloat(joinToInt(coordinates, 0, 4));
            double y =  Float.intBitsToFloat(joinToInt(coordinates, 4, 8));
            xCoordinates.put(i+1, x);
            yCoordinates.put(i+1, y);
        }

        int lmin = 0;
        int lmax = 0;
        int rmin = 0;
        int rmax = 0;
        // The scans start from 0, so a position is picked only when its x is greater than 0, and
        // on ties the earlier position wins.
        double max = 0;

        for (int i = 1; i < 5; i++) {
            if (xCoordinates.get(i) > max) {
                max = xCoordinates.get(i);
                rmax = i;
            }
        }
        max = 0;
        for (int i = 1; i < 5; i++) {
            if (xCoordinates.get(i) > max && i != rmax) {
                max = xCoordinates.get(i);
                rmin = i;
            }
        }
        // The two remaining positions fill lmax first and lmin second, in ascending order.
        for (int i = 1; i < 5; i++) {
            if (i != rmax && i != rmin) {
                if (lmax != 0) {
                    lmin = i;
                } else {
                    lmax = i;
                }
            }
        }

        // After these swaps, the "min" slot of each pair holds the larger y. Worked example: x =
        // 5, 1, 4, 2 and y = 3, 7, 8, 1 for positions 1 to 4 give rmax 1 and rmin 3, then lmax 2
        // and lmin 4, which swap because 1 < 7, ending as lmin 2, lmax 4, rmin 3, rmax 1.
        if (yCoordinates.get(lmin) < yCoordinates.get(lmax)) {
            int tmp = lmin;
            lmin = lmax;
            lmax = tmp;
        }
        if (yCoordinates.get(rmin) < yCoordinates.get(rmax)) {
            int tmp = rmin;
            rmin = rmax;
            rmax = tmp;
        }

        // Record positions are 1-based, so the bond list is read at position minus 1.
        return new AttachInfo(lmin, lmax, rmin, rmax,
                attachBonds.get(lmin-1), attachBonds.get(lmax-1),
                attachBonds.get(rmin-1), attachBonds.get(rmax-1));
    }

    /**
     * Maps each referenced node index to a context: type-33 nodes to ATOM, type-32 nodes to
     * SINGLEBOND, DOUBLEBOND or BOND by property 40, and any other node to GROUP only when values
     * holds a single entry. Entries are two bytes apart, and each index is read with
     * joinToInt(values, i, i+1). An index listed twice yields one map entry.
     */
    public static Map<Integer, ContextType> parseRelations(SkcTreeNode parent, byte[] values) {
        Map<Integer, ContextType> relations = new HashMap<>();
        for (int i = 0; i < values.length; i+=2) {
            int index = joinToInt(values, i, i+1);
            if (parent.getChild(index).getType() == 33) {
                relations.put(index, ContextType.ATOM);
            } else if (parent.getChild(index).getType() == 32) {
                byte[] type = parent.getChild(index).getProperty(40);
                if (type == null) {
                    // A missing bond type is treated as raw value 1.
                    type = new byte[] {(byte)1}; // single bond default
                }
                // The raw value is compared with the ordinals of BondType.SINGLE and
                // BondType.DOUBLE, so this mapping follows that enum's declaration order.
                if (joinToInt(type) == BondType.SINGLE.ordinal()) {
                    relations.put(index, ContextType.SINGLEBOND);
                } else if (joinToInt(type) == BondType.DOUBLE.ordinal()) {
                    relations.put(index, ContextType.DOUBLEBOND);
                } else {
                    relations.put(index, ContextType.BOND);
                }
            } else if (values.length == 2) {
                // A single relation to a node that is neither an atom
                // nor a bond refers to a group
                relations.put(index, ContextType.GROUP);
            }
        }
        return relations;
    }

    public static ContextType checkContext(SkcTreeNode parent,
            Map<Integer, ContextType> relations) {
        if (relations.size() > 1) {
            // Multiple relations give a bond context if they are a bond
            // and its two atoms, otherwise a group context.
            ContextType bondContextType = checkBondContext(parent, relations);
            if (bondContextType != null) {
                return bondContextType;
            }
            return ContextType.GROUP;
        }
        // A single relation returns its own type; an empty map makes iterator().next() throw
        // NoSuchElementException, so callers must pass at least one relation.
        return relations.values().iterator().next();
    }

    /**
     * Accepts only two ATOM entries and one bond entry whose property 39 ends are those two atoms,
     * in either order; a GROUP entry or a third atom gives null. Relations {3: ATOM, 4: ATOM, 10:
     * DOUBLEBOND}, with bond 10 joining 4 and 3, return DOUBLEBOND.
     */
    private static ContextType checkBondContext(SkcTreeNode parent,
            Map<Integer, ContextType> relations) {
        if (relations.size() != 3) {
            return null;
        }
        int atomCount = 0;
        int atoms[] = new int[2];
        int bond = -1;
        ContextType bondContextType = null;
        for (Map.Entry<Integer, ContextType> entry : relations.entrySet()) {
            ContextType value = entry.getValue();
            if (value == ContextType.ATOM) {
                if (atomCount == 2) {
                    return null;
                }
                atoms[atomCount++] = entry.getKey();
            } else if (value == ContextType.BOND
                    || value == ContextType.SINGLEBOND
                    || value == ContextType.DOUBLEBOND) {
                bond = entry.getKey();
                bondContextType = value;
            } else  {
                return null;
            }
        }
        if (bond != -1) {
            byte[] bondAtoms = parent.getChild(bond).getProperty(39);
            int atom1 = joinToInt(bondAtoms, 0, 2);
            int atom2 = joinToInt(bondAtoms, 2, 4);
            if (atoms[0] == atom1 && atoms[1] == atom2
                    || atoms[0] == atom2 && atoms[1] == atom1) {
                return bondContextType;
            }
        }
        return null;
    }

    /**
     * Converts raw SKC drawing units to model coordinates: x and y are shifted by 1435 and 959 and
     * divided by 129.8, y is negated, and z passes through. The point (1564.8, 829.2) maps to
     * (1.0, 1.0).
     */
    public static DPoint3 scale(double x, double y, double z) {
        double x_m = (x - 1435.0) / 129.8;
        double y_m = - (y - 959.0) / 129.8;
        return new DPoint3(x_m, y_m, z);
    }
    
    public static String readString(byte[] values) {
        return readString(values, "UTF-8");
    }

    /**
     * Drops the first byte before decoding, so values needs at least one byte; copyOfRange throws
     * IllegalArgumentException on an empty array. parseFont passes a length byte followed by the
     * text, and the length value is not checked here. An unknown charset name makes
     * Charset.forName throw.
     */
    public static String readString(byte[] values, String encode) {
        return new String(Arrays.copyOfRange(values,
                1, values.length), Charset.forName(encode));
    }

    /**
     * Decodes the bytes before the first zero byte as UTF-8; if there is no zero byte, end stays 0
     * and the result is empty, as it is for a leading zero. [0x41, 0x42, 0, 0x43] gives "AB".
     */
    public static String readFont(byte[] values) {
        int end = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == (byte)0) {
                end = i;
                break;
            }
        }
        return new String(Arrays.copyOfRange(values,
                0, end), Charset.forName("UTF-8"));
    }

    /**
     * Text is stored as pairs of a character byte and a style byte; this takes the first byte of
     * each of lenght pairs from start, and readTextSyteIndexes takes the second. With bytes 'H',
     * 0, 'i', 1 from start and lenght 2, the text is "Hi". The String constructor without a
     * charset uses the platform default.
     */
    public static String readDataText(byte[] values, int start, int lenght) {
        byte[] dataText = new byte[lenght];
        int index = 0;
        for (int i = start; i < start+lenght*2; i += 2) {
            dataText[index] = values[i];
            index++;
        }
        return new String(dataText);
    }
    
    public static int[] readTextSyteIndexes(byte[] values, int start, int lenght) {
        int[] styleIndexes = new int[lenght];
        int index = 0;
        for (int i = start; i < start+lenght*2; i += 2) {
            // Negative style bytes become 0, so indexes range from 0 to 127; in the "Hi" example
            // the indexes are [0, 1].
            styleIndexes[index] = values[i+1] < 0 ? 0: values[i+1];
            index++;
        }
        return styleIndexes;
    }

    /**
     * Checks only the root's direct children; definitions nested deeper are not examined.
     */
    public static boolean isItMarkushStructure(SkcTreeNode root) {
        for (SkcTreeNode node: root.getChildren()) {
            if (isItRgDefinition(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a type-12 node whose property 59 starts with 2 and which has no child of type 4 or
     * 14.
     */
    public static boolean isItRgDefinition(SkcTreeNode node) {
        return node.getType() == 12
                && node.hasProperty(59)
                && node.getProperty(59)[0] == 2
                && !hasGraphicChild(node);
    }

    private static boolean hasGraphicChild(SkcTreeNode node) {
        for (SkcTreeNode childNode: node.getChildren()) {
            if (childNode.getType() == 4
                    || childNode.getType() == 14) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns an empty string, not null, when property 64 is absent.
     */
    public static String readMoleculeName(SkcTreeNode node) {
        if (node.hasProperty(64)) {
            return readString(node.getProperty(64));
        }
        return "";
    }

    /**
     * True only for exactly one type-14 node; zero or several give false.
     */
    public static boolean isItReaction(SkcTreeNode node) {
        return countArrows(node) == 1;
    }

    /**
     * Counts type-14 nodes among the root's children plus those one level below type-12 children;
     * deeper nodes, and children of other types, are not counted.
     */
    private static int countArrows(SkcTreeNode root) {
        int arrowCount = 0;
        for (SkcTreeNode node: root.getChildren()) {
            if (node.getType() == 14) {
                arrowCount++;
            } else if (node.getType() == 12) {
                for (SkcTreeNode childNode: node.getChildren()) {
                    if (childNode.getType() == 14) {
                        arrowCount++;
                    }
                }
            }
        }
        return arrowCount;
    }
    
    /**
     * Reads one byte per channel in red, green, blue order; Color throws IllegalArgumentException
     * if a channel comes out outside 0 to 255.
     */
    public static Color parseColor(byte[] values) {
        int r = joinToInt(values, 0, 1);
        int g = joinToInt(values, 1, 2);
        int b = joinToInt(values, 2, 3);
        return new Color(r, g, b);
    }
    
    /**
     * Layout: byte 0 holds the name length n, bytes 1 to n hold the name, the next two bytes hold
     * ten times the point size, and the byte after that holds the style code. For "Arial" (n = 5),
     * the size sits at bytes 6 and 7 and the style at byte 8.
     */
    public static Font parseFont(byte[] values) {
        int byteCount = 0;

        // byteCount++ as the first argument passes 0 and leaves 1 for the second, since Java
        // evaluates arguments left to right, so this reads byte 0 alone.
        int typeLength = joinToInt(values, byteCount++, byteCount);
        // The copy starts at the length byte because readString drops its first byte, which leaves
        // exactly the n name bytes.
        String fontType = readString(Arrays.copyOfRange(values, byteCount-1, byteCount+typeLength));

        byteCount += typeLength;

        // Integer division truncates, so a stored 125 gives size 12.
        int fontSize = joinToInt(values, byteCount, byteCount+2) / 10; // stored size is ten times the font size
        byteCount += 2;

        // Same post-increment pattern: reads the one style byte and moves byteCount past it.
        int italicBoldUnderLine = joinToInt(values, byteCount++, byteCount);

        int fontStyle = convertFontStyle(italicBoldUnderLine);

        return new Font(fontType, fontStyle, fontSize);
    }

    /**
     * A stored thickness of 0.7 maps to 0.0625, and other values scale linearly from there.
     */
    public static double scaleThickness(double thickness) {
        return (thickness / 0.7) * 0.0625;
    }

    /**
     * Scales by 0.0625 without the 0.7 divisor of scaleThickness, so 2 gives 0.125.
     */
    public static double scaleBondThickness(double thickness) {
        return thickness * 0.0625;
    }

    /**
     * A stored length of 20 maps to 0.6, so 10 gives 0.3.
     */
    public static double scaleArrowLength(double arrowLength) {
        return (arrowLength / 20.0) * 0.6;
    }

    /**
     * A stored width of 10 maps to 0.4, so 5 gives 0.2.
     */
    public static double scaleArrowWidth(double arrowWidth) {
        return (arrowWidth / 10.0) * 0.4;
    }

    /**
     * Swaps the first two entries in place; the array needs at least two elements.
     */
    public static void swapPoints(DPoint3[] arrowEndPoints) {
        DPoint3 temp = arrowEndPoints[0];
        arrowEndPoints[0] = arrowEndPoints[1];
        arrowEndPoints[1] = temp;
    }

    /**
     * Returns the signed sweep, in degrees, of an arc from start through middle to end around
     * center. It adds the angle between start and middle to the angle between middle and end, both
     * measured at center.
     */
    public static double calculateAngle(DPoint3 start, DPoint3 end,
            DPoint3 middle, DPoint3 center) {
        double startToMiddle = getSquareDifference(start, middle);
        double endToMiddle = getSquareDifference(end, middle);
        double centerToStart = getSquareDifference(center, start);
        double centerToEnd = getSquareDifference(center, end);
        double centerToMiddle = getSquareDifference(center, middle);

        // Each quotient is the cosine of an angle at center by the law of cosines, (a² + b² − c²)
        // / (2ab), where a and b are distances from center and c is the chord. If a point
        // coincides with center, the quotient is 0/0 and acos returns NaN.
        double dividendStart = (centerToStart + centerToMiddle - startToMiddle);
        double dividerStart  = Math.sqrt(centerToStart * centerToMiddle) * 2.0;
        double dividendEnd   = (centerToEnd + centerToMiddle - endToMiddle);
        double dividerEnd    = Math.sqrt(centerToEnd * centerToMiddle) * 2.0;

        // The scaled copies serve only the sign tests; scale keeps the order of x and reverses the
        // order of y, so the first test holds when the raw middle y is at most the center y.
        DPoint3 start_scaled = scale(start.x, start.y, 0);
        DPoint3 end_scaled = scale(end.x, end.y, 0);
        DPoint3 middle_scaled = scale(middle.x, middle.y, 0);
        DPoint3 center_scaled = scale(center.x, center.y, 0);
        double angle = 0.0;
        // Worked example: center (0, 0), start (1, 0), middle (0, 1) and end (−1, 0) give two
        // right angles summing to 180. The raw middle y of 1 is greater than the center y of 0, so
        // the else branch runs, and start x 1 > end x −1 keeps the result at +180.
        if (middle_scaled.y - center_scaled.y >= 0) {
            if (start_scaled.x - end_scaled.x <= 0) {
                angle = Math.toDegrees(Math.acos(dividendStart / dividerStart)
                        + Math.acos(dividendEnd / dividerEnd));
            } else {
                angle = - Math.toDegrees(Math.acos(dividendStart / dividerStart)
                        + Math.acos(dividendEnd / dividerEnd));
            }

        } else {
            if (start_scaled.x - end_scaled.x <= 0) {
                angle = - Math.toDegrees(Math.acos(dividendStart / dividerStart)
                        + Math.acos(dividendEnd / dividerEnd));
            } else {
                angle = Math.toDegrees(Math.acos(dividendStart / dividerStart)
                        + Math.acos(dividendEnd / dividerEnd));
            }
        }
        return angle;
    }

    /**
     * Raw bond type values of the SKC import.
     */
    private static class BondTypes {

        private static final int SINGLE = 1;
        private static final int DOUBLE = 2;
        private static final int TRIPLE = 3;
        private static final int AROMATIC = 4;
        private static final int SINGLE_OR_DOUBLE = 5;
        private static final int SINGLE_OR_AROMATIC = 6;
        private static final int DOUBLE_OR_AROMATIC = 7;
        private static final int ANY = 8;
    }
    
    /**
     * Converts the given raw bond type value.
     *
     * @param integerBondType The raw value of the bond type information
     *        from the SKC file
     * @return the matching bond type, single bond for unknown values
     */
    public static BondType convertBondNumberToBondType(int integerBondType) {
        // Any code outside 1 to 8, including 0 and negatives, falls to the default and yields a
        // single bond.
        BondType bondType = null;
        switch (integerBondType) {
            case BondTypes.SINGLE:
                bondType = BondType.SINGLE;
                break;
            case BondTypes.DOUBLE:
                bondType = BondType.DOUBLE;
                break;
            case BondTypes.TRIPLE:
                bondType = BondType.TRIPLE;
                break;
            case BondTypes.AROMATIC:
                bondType = BondType.AROMATIC;
                break;
            case BondTypes.SINGLE_OR_DOUBLE:
                bondType = BondType.SINGLE_OR_DOUBLE;
                break;
            case BondTypes.SINGLE_OR_AROMATIC:
                bondType = BondType.SINGLE_OR_AROMATIC;
                break;
            case BondTypes.DOUBLE_OR_AROMATIC:
                bondType = BondType.DOUBLE_OR_AROMATIC;
                break;
            case BondTypes.ANY:
                bondType = BondType.ANY;
                break;
            default:
                bondType = BondType.SINGLE;
        }
        return bondType;
    }

    /**
     * Returns the squared distance in the x-y plane, ignoring z; the law-of-cosines terms in
     * calculateAngle use these squares directly.
     */
    private static double getSquareDifference(DPoint3 first, DPoint3 second) {
        double x = first.x - second.x;
        double y = first.y - second.y;
        return x * x + y * y;
    }

    /**
     * Codes act as bit flags: 1 is bold, 2 is italic and 4 is underline, which is dropped, so 5
     * maps to bold; codes outside 0 to 7 stay plain.
     */
    private static int convertFontStyle(int italicBoldUnderLine) {
        int style = Font.PLAIN;
        if (italicBoldUnderLine == 0) {
            style = Font.PLAIN;
        } else if (italicBoldUnderLine == 1) {
            style = Font.BOLD;
        } else if (italicBoldUnderLine == 2) {
            style = Font.ITALIC;
        } else if (italicBoldUnderLine == 3) {
            style = Font.BOLD | Font.ITALIC;
        } else if (italicBoldUnderLine == 4) {
            style = Font.PLAIN; // There is no underline in java.
        } else if (italicBoldUnderLine == 5) {
            style = Font.BOLD; // There is no underline in java.
        } else if (italicBoldUnderLine == 6) {
            style = Font.ITALIC; // There is no underline in java.
        } else if (italicBoldUnderLine == 7) {
            style = Font.BOLD | Font.ITALIC; // There is no underline in java.
        }
        return style;
    }

    /**
     * Scans the property entries for key 242 and reports whether the first two of its four bracket
     * points differ; a node without that key gives false.
     */
    public static boolean hasDifferentBracketCoordinates(SkcTreeNode node) {
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            if (entry.getKey() == 242) {
                return parseDifferentCoordinates(entry.getValue());
            }

        }
        return false;
    }

    private static boolean parseDifferentCoordinates(byte[] value) {
        DPoint3[] coords = parseBracketCoordinates(value);
        return !coords[0].equals(coords[1]);
    }

    /**
     * Each of the four points takes 4 bytes from offset 1, x in the first two and y in the next
     * two, so point 2 reads x from bytes 9 and 10 and y from bytes 11 and 12. values must hold at
     * least 17 bytes, and byte 0 is not read. Every point is passed through scale.
     */
    public static DPoint3[] parseBracketCoordinates(byte[] values) {
        int nPoints = 4;
        double[] x = new double[nPoints];
        double[] y = new double[nPoints];
        for (int i = 0; i < nPoints; i++) {
            int start = 4 * i;
            x[i] = joinToInt(values, start + 1, start + 3);
            y[i] = joinToInt(values, start + 3, start + 5);
        }
        DPoint3[] points = new DPoint3[nPoints];
        for (int i = 0; i < nPoints; i++) {
            points[i] = scale(x[i], y[i], 0);
        }
        return points;
    }

    /**
     * Reads 2-byte bond indices from offset 1 to the end of the array; byte 0, the count, is not
     * consulted, so the array length decides how many entries are read. [2, a, b, c, d] yields two
     * indices.
     */
    public static List<Integer> getCrossingBondIndices(byte[] values) throws MolFormatException {
        int bondIndex = -1;
        List<Integer> bondIndices = new ArrayList<>();
        for (int i=1; i < values.length; i+=2) {
            bondIndex = joinToInt(values, i, i+2);
            if (bondIndex == 0xFFFF) {
                throw new MolFormatException("Invalid attachment point information.");
            }
            bondIndices.add(bondIndex);
        }
        return bondIndices;
    }

    /**
     * Moves the attachment atoms of an abbreviation out to the abbreviation's parent and points
     * the crossing bonds at the moved copies. The lists are parallel: crossing bond i belongs to
     * attachment atom i, so the atom list must be at least as long as the bond list. Attachment
     * atom indices refer to the abbreviation's children; crossing bond indices and superAtomIndex
     * refer to the parent's children.
     */
    public static Map<Integer, Integer> fixWrongAbbreviationNodes(List<Integer> attachmentAtomIndices, 
            List<Integer> crossingBondIndices,
            SkcTreeNode superAtomNode, int superAtomIndex) throws MolFormatException {
        Map<Integer, Integer> indices = new HashMap<>();
        SkcTreeNode parent = superAtomNode.getParent();
        for (int i = 0; i < crossingBondIndices.size(); i++) {
            int crossingBond = crossingBondIndices.get(i);
            SkcTreeNode atom = null;
            int attachmentAtom = attachmentAtomIndices.get(i);
            boolean added = false;
            // An attachment atom shared by several crossing bonds is copied once, and later bonds
            // reuse the parent index stored in indices.
            if (indices.containsKey(attachmentAtom)) {
                added = true;
            } else {
                atom = superAtomNode.getChild(attachmentAtom);
            }
            SkcTreeNode bond = parent.getChild(crossingBond);
            
            int atomIndex = -1;
            if (added) {
                atomIndex = indices.get(attachmentAtom);
            } else {
                // The copy is appended, so its parent index is the new child count minus 1; with
                // 20 parent children it lands at 20. The original is marked 9000, which makes
                // liftAtoms skip it later.
                SkcTreeNode newAtom = copyNode(atom);
                atom.addProperty(9000, null);
                parent.addChild(newAtom);
                indices.put(attachmentAtom, parent.getChildCount()-1);
                atomIndex = parent.getChildCount()-1;
            }
            // The bond end equal to superAtomIndex is overwritten in the bytes of the array
            // returned by getProperty(39), with no later addProperty call. With superAtomIndex 7
            // and the copy at 20, bond (7, 3) becomes (20, 3).
            byte[] headAtoms = bond.getProperty(39);
            int atNo1 = joinToInt(headAtoms, 0, 2);
            int atNo2 = joinToInt(headAtoms, 2, 4);
            byte[] atomBytes = new byte[2];
            joinToBytes(atomBytes, atomIndex);
            if (atNo1 == superAtomIndex) {
                headAtoms[0] = atomBytes[0];
                headAtoms[1] = atomBytes[1];
            } else if (atNo2 == superAtomIndex) {
                headAtoms[2] = atomBytes[0];
                headAtoms[3] = atomBytes[1];
            } else {
                // When neither end is superAtomIndex the method throws, after the atom copy has
                // already been appended to the parent.
                throw new MolFormatException("Invalid atom information.");
            }
        }
        return indices;
    }

    /**
     * Builds a node of the same type and hands it every property entry, with the value as returned
     * by the iterator, and every child in order.
     */
    private static SkcTreeNode copyNode(SkcTreeNode node) {
        SkcTreeNode newNode = new SkcTreeNode(node.getType());
        Iterator<Map.Entry<Integer, byte[]>> iterator = node.getPropertyIterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = iterator.next();
            newNode.addProperty(entry.getKey(), entry.getValue());
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            newNode.addChild(node.getChild(i));
        }
        return newNode;
    }

    /**
     * Copies each type-33 child of the abbreviation that lacks a 9000 marker to the end of the
     * parent, marks the original 9000, and maps the child's position in the abbreviation to its
     * new parent index. With 20 parent children and unmarked atoms at positions 0 and 1, the
     * result is {0: 20, 1: 21}.
     */
    public static Map<Integer, Integer> liftAtoms(SkcTreeNode superAtomNode) {
        Map<Integer, Integer> indices = new HashMap<>();
        List<SkcTreeNode> children = superAtomNode.getChildren();
        SkcTreeNode parent = superAtomNode.getParent();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode node = children.get(i);
            if (node.getType() == 33 && !node.hasProperty(9000)) {
                SkcTreeNode atom = copyNode(node);
                node.addProperty(9000, null);
                parent.addChild(atom);
                indices.put(i, parent.getChildCount()-1);
            }
        }
        return indices;
    }

    /**
     * Copies each unmarked type-32 child of the abbreviation to the parent and rewrites both ends
     * through indices, whose keys are child positions in the abbreviation and whose values are
     * parent indices; every end atom of these bonds must be a key.
     */
    public static void liftBonds(SkcTreeNode superAtomNode, Map<Integer, Integer> indices) throws MolFormatException {
        List<SkcTreeNode> children = superAtomNode.getChildren();
        SkcTreeNode parent = superAtomNode.getParent();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode node = children.get(i);
            if (node.getType() == 32 && !node.hasProperty(9000)) {
                SkcTreeNode bond = copyNode(node);
                // The original is marked before the index check, so a bond that throws below stays
                // marked and is never appended.
                node.addProperty(9000, null);

                byte[] headAtoms = bond.getProperty(39);
                int atNo1 = joinToInt(headAtoms, 0, 2);
                int atNo2 = joinToInt(headAtoms, 2, 4);

                byte[] atom1Bytes = new byte[2];
                byte[] atom2Bytes = new byte[2];
                if (!indices.containsKey(atNo1) || !indices.containsKey(atNo2)) {
                    throw new MolFormatException("Invalid atom information.");
                }
                joinToBytes(atom1Bytes, indices.get(atNo1));
                joinToBytes(atom2Bytes, indices.get(atNo2));
                headAtoms[0] = atom1Bytes[0];
                headAtoms[1] = atom1Bytes[1];
                headAtoms[2] = atom2Bytes[0];
                headAtoms[3] = atom2Bytes[1];
                parent.addChild(bond);

                SkcTreeNode a1 = parent.getChild(indices.get(atNo1));
                SkcTreeNode a2 = parent.getChild(indices.get(atNo2));

                // An end atom with children of its own keeps its crossing bond list in property
                // 60; there, the bond's old position i in the abbreviation is replaced by its new
                // parent index.
                if (a1.getChildCount() > 0) {
                    fixAttachmentbonds(i, parent.getChildCount()-1, a1);
                } 
                if (a2.getChildCount() > 0) {
                    fixAttachmentbonds(i, parent.getChildCount()-1, a2);
                }
            }
        }
    }

    /**
     * Property 60 is [count, index...] with 2-byte entries from offset 1; every entry equal to
     * oldIndex is overwritten in place, and a count above two throws before any change.
     */
    private static void fixAttachmentbonds(int oldIndex, int newIndex, SkcTreeNode superAtomNode) throws MolFormatException {
        byte[] attachmentBonds = superAtomNode.getProperty(60);
        byte[] indexBytes = new byte[2];
        joinToBytes(indexBytes, newIndex);
        int attachBondSize = joinToInt(attachmentBonds, 0, 1);
        if (attachBondSize > 2) {
            // Moving more than two attachment points to the new structure is not handled.
            throw new MolFormatException("Abbreviations with more than two attachment atoms not yet supported.");
        }
        for (int i=1; i < attachmentBonds.length; i+=2) {
            int atNo = joinToInt(attachmentBonds, i, i+2);
            if (atNo == oldIndex) {
                attachmentBonds[i] = indexBytes[0];
                attachmentBonds[i+1] = indexBytes[1];
            }
        }
    }

    /**
     * Finds every type-32 sibling with an end equal to this node's own index and encodes them as
     * [count, index...] with 2-byte entries from offset 1, the layout getCrossingBondIndices reads
     * and property 60 uses. Bonds at parent positions 4 and 9 give a 5-byte array whose first byte
     * is 2. The count is narrowed to a byte.
     */
    public static byte[] findCrossingBonds(SkcTreeNode superAtomNode) {
        List<Integer> crossingBonds = new ArrayList<>();
        int atomIndex = getNodeIndex(superAtomNode);
        SkcTreeNode parent = superAtomNode.getParent();
        List<SkcTreeNode> nodes = parent.getChildren();
        for (int i=0; i < nodes.size(); i++) {
            if (nodes.get(i).getType() == 32
                    && isHeadAtom(nodes.get(i), atomIndex)) {
                crossingBonds.add(i);
            }
        }
        byte[] crossingBondsArray = new byte[crossingBonds.size() * 2 + 1];
        crossingBondsArray[0] = (byte)crossingBonds.size();
        for (int i = 1; i < crossingBondsArray.length; i+=2) {
            byte[] index = new byte[2];
            joinToBytes(index, crossingBonds.get((i - 1) / 2));
            crossingBondsArray[i] = index[0];
            crossingBondsArray[i+1] = index[1];
        }
        return crossingBondsArray;
    }

    /**
     * Compares by reference, so an equal but different node is not found; returns -1 when the node
     * is not among its parent's children.
     */
    public static int getNodeIndex(SkcTreeNode node) {
        SkcTreeNode parent = node.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChild(i) == node) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isHeadAtom(SkcTreeNode bondNode, int atomIndex) {
        byte[] headAtomByte = bondNode.getProperty(39);
        int headAtom1 = joinToInt(headAtomByte, 0, 2);
        int headAtom2 = joinToInt(headAtomByte, 2, 4);
        if (headAtom1 == atomIndex || headAtom2 == atomIndex) {
            return true;
        }
        return false;
    }

    /**
     * Marks leaving groups, labelled "LGRP" in property 202, with 9014 and records them on
     * neighbouring nodes. The crossing bonds of all type-34 nodes and of type-33 nodes with
     * property 60 are collected once, before any marking. Each child is checked two ways: through
     * its own type-34 children whose property 54 reads 2, and through its own property 202.
     */
    public static void markLeavingGroups(SkcTreeNode molecule) throws MolFormatException {
        Map<SkcTreeNode, List<Integer>> crossingBondsMap = collectCrossingBonds(molecule);

        for (int index = 0; index < molecule.getChildCount(); index++) {
            SkcTreeNode node = molecule.getChild(index);
            for (SkcTreeNode sgroup: node.getChildrenWithType(34)) {
                int type = joinToInt(sgroup.getProperty(54));
                if ( type == 2 ) {
                    byte[] stype = sgroup.getProperty(202);
                    if (stype != null) {
                        String prop = readString(stype);
                        // readString drops the first byte of property 202, so the comparison
                        // covers only the bytes after it.
                        if ("LGRP".equals(prop)) {
                            node.addProperty(9014, null);
                            // The child's own molecule index is what setLeavingGroupBonds receives
                            // as the leaving group index.
                            setLeavingGroupBonds(node, index, crossingBondsMap);
                        }
                    }
                }
            }
            byte[] type = node.getProperty(202);
            if (type != null && readString(type).equals("LGRP")) {
                node.addProperty(9014, null);
                byte[] lgrpAttachmentPointsArray = node.getProperty(164);
                // Only the first attachment record is read: bytes 2 and 3 hold its crossing bond,
                // and bytes 4 and 5 hold its atom, which is treated as the leaving group atom.
                int crossingBondIndex = joinToInt(lgrpAttachmentPointsArray, 2, 4);
                int leavingGroupIndex = joinToInt(lgrpAttachmentPointsArray, 4, 6);
                molecule.getChild(leavingGroupIndex).addProperty(9014, null);
                molecule.getChild(crossingBondIndex).addProperty(9000, null);
                // Every other type-34 node whose collected crossing bonds include this bond gets
                // the leaving group atom written into its 9015 slot for that bond.
                for (SkcTreeNode sgroupNode: molecule.getChildrenWithType(34)) {
                    if (sgroupNode == node) {
                        continue;
                    }
                    List<Integer> crossingBondIndices = crossingBondsMap.get(sgroupNode);
                    if (crossingBondIndices.contains(crossingBondIndex)) {
                        setLeavingGroupInfo(sgroupNode, crossingBondIndex, leavingGroupIndex, crossingBondsMap.get(sgroupNode));
                    }
                }
            }
        }
    }

    /**
     * Maps each type-34 child to the first two bytes of each 7-byte record of its property 164,
     * starting at offset 2, and each type-33 child with property 60 to its 2-byte entries from
     * offset 1. The number of records comes from the array length; the count bytes are not read.
     */
    private static Map<SkcTreeNode, List<Integer>> collectCrossingBonds(SkcTreeNode moleculeNode) {
        Map<SkcTreeNode, List<Integer>> crossingBonds = new HashMap<>();
        for (int index = 0; index < moleculeNode.getChildCount(); index++) {
            SkcTreeNode node = moleculeNode.getChild(index);
            if (node.getType() == 34) {
                byte[] attachmentPointsArray = node.getProperty(164);
                List<Integer> crossingBondsIndices = new ArrayList<>();
                for (int i=2; i < attachmentPointsArray.length; i+=7) {
                    int crossingBondIndex = joinToInt(attachmentPointsArray, i, i+2);
                    crossingBondsIndices.add(crossingBondIndex);
                }
                crossingBonds.put(node, crossingBondsIndices);
            } else if (node.getType() == 33
                            && node.hasProperty(60)) {
                byte[] crossingBondArray = node.getProperty(60);
                List<Integer> crossingBondsIndices = new ArrayList<>();
                for (int i=1; i < crossingBondArray.length; i+=2) {
                    int crossingBondIndex = joinToInt(crossingBondArray, i, i+2);
                    crossingBondsIndices.add(crossingBondIndex);
                }
                crossingBonds.put(node, crossingBondsIndices);
            }

        }
        return crossingBonds;
    }

    /**
     * Takes the first crossing bond in the node's property 60, marks it 9000, and follows it to
     * the end atom that is not leavingGroupIndex. That atom is left as it is when it has no
     * children; otherwise its 9015 slot for the bond is set to leavingGroupIndex. A node at 6
     * whose first crossing bond joins (6, 3) leads to atom 3.
     */
    private static void setLeavingGroupBonds(SkcTreeNode superAtomSgroupNode, int leavingGroupIndex, Map<SkcTreeNode, List<Integer>> crossingBondsMap) throws MolFormatException {
        SkcTreeNode parent = superAtomSgroupNode.getParent();
        byte[] bonds = superAtomSgroupNode.getProperty(60);
        int index = joinToInt(bonds, 1, 3);
        SkcTreeNode crossingBond = parent.getChild(index);
        crossingBond.addProperty(9000, null);
        byte[] headAtoms = crossingBond.getProperty(39);
        int atNo1 = joinToInt(headAtoms, 0, 2);
        int atNo2 = joinToInt(headAtoms, 2, 4);
        SkcTreeNode superAtomNode = parent.getChild(atNo1 == leavingGroupIndex ? atNo2 : atNo1);
        if (superAtomNode.getChildCount() == 0) {
            return;
        }
        setLeavingGroupInfo(superAtomNode, index, leavingGroupIndex, crossingBondsMap.get(superAtomNode));
    }

    /**
     * Property 9015 runs parallel to crossingBondList, with one 2-byte leaving group index per
     * crossing bond, and slots without a known group hold 0xFF 0xFF. The first call builds the
     * whole array, and later calls overwrite only the matching slots in place. With crossing bonds
     * [12, 15], bond 15 and group 6, the array is FF FF followed by the 2-byte form of 6.
     */
    private static void setLeavingGroupInfo(SkcTreeNode node, int bondIndex, int leavingGroupIndex, List<Integer> crossingBondList) {
        if (node.hasProperty(9015)) {
            byte[] leavingGroupsArray = node.getProperty(9015);
            for (int i = 0; i < crossingBondList.size(); i++) {
                int crossingBondIndex = crossingBondList.get(i);
                if (crossingBondIndex == bondIndex) {
                    byte[] leavingGroupArray = new byte[2];
                    joinToBytes(leavingGroupArray, leavingGroupIndex);
                    leavingGroupsArray[i*2] = leavingGroupArray[0];
                    leavingGroupsArray[i*2+1] = leavingGroupArray[1];
                    node.addProperty(9015, leavingGroupsArray);
                }
            }
        } else {
            byte[] leavingGroupsArray = new byte[crossingBondList.size() * 2];
            for (int i=0; i < crossingBondList.size(); i++) {
                int crossingBondIndex = crossingBondList.get(i);
                byte[] leavingGroupArray = new byte[2];
                if (crossingBondIndex == bondIndex) {
                    joinToBytes(leavingGroupArray, leavingGroupIndex);
                } else {
                    leavingGroupArray = new byte[]{(byte)0xFF, (byte)0xFF};
                }
                leavingGroupsArray[i*2] = leavingGroupArray[0];
                leavingGroupsArray[i*2+1] = leavingGroupArray[1];
                node.addProperty(9015, leavingGroupsArray);
            }
        }
    }
}
