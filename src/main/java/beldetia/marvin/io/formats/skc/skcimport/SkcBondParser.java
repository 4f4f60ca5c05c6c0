package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.BondBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.graphical.GraphicalBondBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.StereoType;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parser class for bonds.
 */
public class SkcBondParser<A, B> {

    /** Type definitions for reacting center field. */
    private static class ReactingCenterTypes {
        /**
         * Codes 6, 10 and 14 are declared here but parseReactingCenter has no case for them, so
         * those values leave the reacting center unset.
         */
        private static final int CENTER                   = 1;
        private static final int NOT_CHANGE               = 2;
        private static final int MAKE_OR_BREAK            = 4;
        private static final int BREAK_OR_NOT_CHANGE      = 6;
        private static final int CHANGE                   = 8;
        private static final int CHANGE_OR_NOT_CHANGE     = 10;
        private static final int MAKE_AND_CHANGE          = 12;
        private static final int BREAK_OR_CHANGE_OR_NOT_CHANGE = 14;
        private static final int NOT_CENTER               = 15;
    }

    /** Type definitions for topology field. */
    private static class TopologyTypes {
        private static final int RING = 1;
        private static final int CHAIN = 2;
    }

    /** Type definitions for stereo field. */
    private static class StereoTypes {
        private static final int UP = 1;
        private static final int CIS_OR_TRANS = 3;
        private static final int WIGGLY = 4;
        private static final int DOWN = 6;
    }

    private static final Logger LOGGER = Logger.getLogger(SkcBondParser.class.getName());

    /** Root node. */
    private final transient SkcTreeNode node;

    /** Builder for new bonds. */
    private transient BondBuilder<B> builder;

    /** Builder for new atoms. */
    private final transient MoleculeBuilder<A, B> creator;

    /** Atoms of the molecule. */
    private final transient Map<Integer, A> atoms;

    /** Abbreviations of the molecule. */
    private final transient Map<Integer, A> abbrevMap;

    /** Default bond thickness. */
    private final transient double defaultThickness = 0.0625;

    /**
     * Constructor for <code>SkcBondParser</code>.
     * @param node object node
     * @param creator builder for the new bond
     * @param atoms atoms of the parent molecule
     * @param abbrevs abbreviations of the parent molecule
     */
    public SkcBondParser(final SkcTreeNode node, final MoleculeBuilder<A, B> creator,
        final Map<Integer, A> atoms, final Map<Integer, A> abbrevs) {
        this.node = node;
        this.creator = creator;
        this.atoms = atoms;
        this.abbrevMap = abbrevs;
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("SkcBondParser created with object " + node);
        }
    }

    /**
     * Parses a bond that binds to an atom object if exists or
     * an abbreviation if atoms are absent.
     * @return Parsed bond object
     */
    public B parse() {
        createBuilder();

        // Properties are applied in the order the node yields them, so if a key repeats, the later
        // value replaces the earlier one on the builder.
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Bond property reading: "
                        + entry.getKey() + " Value: " + entry.getValue());
            }
            switch (entry.getKey()) {
            case 40:
                parseBondType(entry.getValue());
                break;
            case 5:
                parseThickness(entry.getValue());
                break;
            case 88:
                parseColor(entry.getValue());
                break;
            case 41:
                parseSpecialProperties(entry.getValue());
                break;
            case 43:
                parseTopology(entry.getValue());
                break;
            case 44:
                parseReactingCenter(entry.getValue());
                break;
            case 45:
                // Key 45 is a flag: its presence alone turns on stereo search, and its byte value
                // is not read.
                builder.setStereoSearch();
                break;
            default:
                break;
            }
        }
        // The bond is only added after every property has been applied to the builder.
        B b = builder.add();
        // The finished bond is stored back on the node under key 9016, so later parsing can find
        // it from the node.
        node.setCXNPoperty(9016, b);
        return b;
    }

    /**
     * Creates the builder for a new bond. Based on the two node given in bond object
     * gets the src and dest atoms in the parent atom map and builds a bond between them.
     * If an atom is not found then uses the abbreviation with its attachment index.
     */
    private void createBuilder() {
        byte[] headAtomByte = node.getProperty(39);
        // Property 39 holds two 2-byte atom ids: bytes 0-1 are the first end, bytes 2-3 the second
        // end.
        int headAtom1 = ConversionUtil.joinToInt(headAtomByte, 0, 2);
        int headAtom2 = ConversionUtil.joinToInt(headAtomByte, 2, 4);
        A atom1 = atoms.get(headAtom1);
        A atom2 = atoms.get(headAtom2);
        // An end missing from the atom map is looked up among the abbreviations instead, with its
        // attachment index taken from 9002 for the first end or 9003 for the second.
        if (atom1 == null && atom2 == null) {
            A abbrev1 = abbrevMap.get(headAtom1);
            // Only the first byte of the attachment property is read, so the index ranges over a
            // single byte.
            int attachIndex1 = node.getProperty(9002)[0];
            A abbrev2 = abbrevMap.get(headAtom2);
            int attachIndex2 = node.getProperty(9003)[0];
            builder = creator.createBondBuilder(abbrev1, attachIndex1,
                abbrev2, attachIndex2);
        } else if (atom1 == null) {
            A abbrev = abbrevMap.get(headAtom1);
            int attachIndex = node.getProperty(9002)[0];
            builder = creator.createBondBuilder(abbrev, atom2, attachIndex);
        } else if (atom2 == null) {
            A abbrev = abbrevMap.get(headAtom2);
            int attachIndex = node.getProperty(9003)[0];
            builder = creator.createBondBuilder(atom1, abbrev, attachIndex);
        } else {
            builder = creator.createBondBuilder(atom1, atom2);
        }
        // This string is built on every call, even when FINER logging is off.
        LOGGER.finer("bond between " + atom1 + " and " + atom2);
    }

    private void parseReactingCenter(final byte[] values) {
        int reactingCenter = ConversionUtil.joinToInt(values);
        switch (reactingCenter) {
        case ReactingCenterTypes.CENTER:
            builder.setReactingCenter(BondPropertyType.ReactingCenter.CENTER);
            break;
        case ReactingCenterTypes.NOT_CHANGE:
            builder.setReactingCenter(BondPropertyType.ReactingCenter.NOT_CHANGE);
            break;
        case ReactingCenterTypes.MAKE_OR_BREAK:
            builder.setReactingCenter(BondPropertyType.ReactingCenter.MAKE_OR_BREAK);
            break;
        case ReactingCenterTypes.CHANGE:
            builder.setReactingCenter(BondPropertyType.ReactingCenter.CHANGE);
            break;
        case ReactingCenterTypes.MAKE_AND_CHANGE:
            builder.setReactingCenter(BondPropertyType.ReactingCenter.MAKE_AND_CHANGE);
            break;
        case ReactingCenterTypes.NOT_CENTER:
            builder.setReactingCenter(BondPropertyType.ReactingCenter.NOT_CENTER);
            break;
        default:
        }
    }

    private void parseTopology(final byte[] values) {
        int topology = ConversionUtil.joinToInt(values);
        switch (topology) {
        case TopologyTypes.CHAIN:
            builder.setTopology(BondPropertyType.Topology.CHAIN);
            break;
        case TopologyTypes.RING:
            builder.setTopology(BondPropertyType.Topology.RING);
            break;
        default:
        }
    }

    /**
     * Sets bond type based on the bond order field of the bond node.
     * @param values bond field
     */
    private void parseBondType(final byte[] values) {
        int bondTypeNumber = ConversionUtil.joinToInt(values);
        BondType bondType = SkcParserUtil.convertBondNumberToBondType(bondTypeNumber);
        builder.setType(bondType);
    }

    /**
     * Sets stereo type based on the special field of the bond node.
     * @param values special field
     */
    private void parseSpecialProperties(final byte[] values) {
        int stereoTypeNumber = ConversionUtil.joinToInt(values);
        GraphicalBondBuilder.DisplayMode mode = GraphicalBondBuilder.DisplayMode.PLAIN;
        // When property 82 is present, up and down codes change only how the bond is drawn (bold
        // or hashed), not its stereo.
        boolean stereoBond = !node.hasProperty(82);
        switch (stereoTypeNumber) {
        case StereoTypes.WIGGLY:
            builder.setStereo(StereoType.WIGGLY);
            break;
        case StereoTypes.CIS_OR_TRANS:
            builder.setDoubleBondStereo(BondPropertyType.DoubleBondStereo.CIS_OR_TRANS);
            break;
        case StereoTypes.DOWN:
            if (stereoBond) {
                builder.setStereo(StereoType.DOWN);
            } else {
                mode = GraphicalBondBuilder.DisplayMode.HASHED;
            }
            break;
        case StereoTypes.UP:
            if (stereoBond) {
                builder.setStereo(StereoType.UP);
            } else {
                mode = GraphicalBondBuilder.DisplayMode.BOLD;
            }
            break;
        default:
        }
        // Display mode is always set on a graphical builder, so a code not matched here resets it
        // to PLAIN.
        if (builder instanceof GraphicalBondBuilder) {
            ((GraphicalBondBuilder) builder).setDisplayMode(mode);
        }
    }

    /**
     * Parse bond thickness.
     * @param values thickness field
     */
    private void parseThickness(final byte[] values) {
        // The raw field is in tenths; for example a stored 5 becomes 0.5 before it is scaled.
        double thickness = SkcParserUtil.scaleBondThickness(ConversionUtil.joinToInt(values) / 10.0);
        // A thickness within 0.0001 of the default 0.0625 is not set, so the builder keeps its own
        // default.
        if (Math.abs(thickness - defaultThickness) > 0.0001 && builder instanceof GraphicalBondBuilder) {
            ((GraphicalBondBuilder) builder).setThickness(thickness);
        }
    }

    /**
     * Parse bond color.
     * @param values color field
     */
    private void parseColor(final byte[] values) {
        Color color = SkcParserUtil.parseColor(values);
        if (builder instanceof GraphicalBondBuilder) {
            ((GraphicalBondBuilder) builder).setColor(color);
        }
    }
}
