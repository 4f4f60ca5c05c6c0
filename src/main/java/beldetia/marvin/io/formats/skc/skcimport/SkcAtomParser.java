/*
 * Builds one atom from the keyed byte properties of an SKC tree node through an AtomBuilder
 * obtained from the molecule builder. parse walks the node's properties in iterator order,
 * dispatches each known integer key to a decoder that sets builder fields, ignores unknown keys,
 * and finally adds the atom. The decoders share state: atNo starts at 6 and is overwritten by the
 * atomic-number decoder, and the isotope decoder reads it, so the isotope result depends on
 * whether that key came earlier. Property 232 supplies a symbol string used by both the
 * atomic-number and atom-list decoders.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.common.util.IntVector;
import beldetia.core.builders.AtomBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.graphical.GraphicalAtomBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.AtomProperty;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.DPoint3;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds an atom from the properties of an SKC tree node.
 */
public class SkcAtomParser<A, B> {

    /**
     * Accumulates every property set during parse; add() at the end turns them into the atom.
     */
    private final transient AtomBuilder<A> builder;
    private final transient SkcTreeNode node;

    /**
     * Property 80 codes: 1 sets inversion and 2 sets retention; any other value leaves reaction
     * stereo unset.
     */
    private static class ReactionStereoTypes {
        private final static int INVERSION = 1;
        private final static int RETENTION = 2;
    }

    /**
     * Property 28 codes mapped by parseRadical; values outside 1–3 make it throw.
     */
    private static class RadicalTypes {
        private final static int RAD2_SINGLET = 1;
        private final static int RAD1 = 2;
        private final static int RAD2_TRIPLET = 3;
    }

    /**
     * Defaults to 6 so an atom without an atomic-number property is built as that element, and
     * isotope decoding still has a value to look up.
     */
    private transient int atNo = 6;
    private static final Logger LOGGER = Logger.getLogger(SkcAtomParser.class.getName());

    /**
     * Creates a new instance of SkcAtomParser.
     *
     * @param node SkcTreeNode which contains the properties of the atom
     * @param creator creator
     */
    public SkcAtomParser(SkcTreeNode node, MoleculeBuilder<A, B> creator) {
        this.builder = creator.createAtomBuilder();
        this.node = node;
        // Sets the default now so the builder holds a valid element before any property overrides
        // it.
        builder.setAtomicNumber(this.atNo);

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("SkcAtomParser created with object " + node);
        }
    }

    public A parse() {
        // Decoders run in the node's property order, and a later key can overwrite what an earlier
        // one set, such as the alias or query atom.
        for (Iterator<Map.Entry<Integer, byte[]>> it = node.getPropertyIterator(); it.hasNext();) {
            Map.Entry<Integer, byte[]> entry = it.next();
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Atom property reading: "+entry.getKey()+" Value: "+entry.getValue());
            }
            switch (entry.getKey().intValue()) {
                case 23:
                    parseAtomicNumber(entry.getValue());
                    break;
                case 31:
                    parseRingBondCount(entry.getValue());
                    break;
                case 32:
                    parseSubstituentCount(entry.getValue());
                    break;
                case 24:
                    parseAtomList(entry.getValue());
                    break;
                case 29:
                    parseIsotope(entry.getValue());
                    break;
                case 11:
                    parseFont(entry.getValue());
                    break;
                case 27:
                    parseCharge(entry.getValue());
                    break;
                case 25:
                    parseAlias(entry.getValue());
                    break;
                case 22:
                    parseCoordinate(entry.getValue());
                    break;
                case 28:
                    parseRadical(entry.getValue());
                    break;
                case 30:
                    parseValence(entry.getValue());
                    break;
                case 36:
                    parseExtraLabel(entry.getValue());
                    break;
                case 88:
                    parseColor(entry.getValue());
                    break;
                case 80:
                    parseReactionStereo(entry.getValue());
                    break;
                case 96:
                    parseAtomMap(entry.getValue());
                    break;
                case 37:
                    // Property 37 only matters together with property 26, which is fetched
                    // directly rather than waiting for its own turn in the loop.
                    readAtomNumberAsMapIfNeeded(entry.getValue(), node.getProperty(26));
                    break;
                case 9010:
                    parseEnhancedStereo(true, entry.getValue());
                    break;
                case 9009:
                    parseEnhancedStereo(false, entry.getValue());
                    break;
                case 9011:
                    // The mere presence of key 9011 marks absolute enhanced stereo; its value is
                    // not read.
                    builder.setEnhancedStereo(AtomPropertyType.EnhancedStereo.ABS, 0);
                    break;
                case 9006:
                    parselinkNode(entry.getValue());
                    break;
            }
        }
        return this.builder.add();
    }

    /**
     * Uses property 26 as the atom map only when property 37 decodes to 6 and property 26 exists;
     * otherwise nothing is set.
     */
    private void readAtomNumberAsMapIfNeeded(byte[] value, byte[] atom_number) {
        int display = ConversionUtil.joinToInt(value);
        if (display == 6 && atom_number != null){
            int map = ConversionUtil.joinToInt(atom_number);
            builder.setMap(map);
        }
    }

    private void parseReactionStereo(byte[] values) {
        int stereo = ConversionUtil.joinToInt(values);

        switch (stereo){
            case ReactionStereoTypes.INVERSION:
                builder.setReactionStereo(AtomBuilder.ReactionStereo.INVERSION);
                break;
            case ReactionStereoTypes.RETENTION:
                builder.setReactionStereo(AtomBuilder.ReactionStereo.RETENTION);
        }

    }

    private void parseAtomMap(byte[] value) {
        int map = ConversionUtil.joinToInt(value);
        // Accepts only 1 to 1022. Zero, negatives and 1023 or above leave the map unset, so this
        // property cannot clear a map set from property 26.
        if (map > 0 && map < 1023) {
            builder.setMap(map);
        }
    }

    /**
     * The flag picks the group kind: true (key 9010) gives AND and false (key 9009) gives OR. The
     * decoded value is the group number.
     */
    private void parseEnhancedStereo(boolean and, byte[] values) {
        int number = ConversionUtil.joinToInt(values);
        if (and) {
            builder.setEnhancedStereo(AtomPropertyType.EnhancedStereo.AND, number);
        } else {
            builder.setEnhancedStereo(AtomPropertyType.EnhancedStereo.OR, number);
        }
    }

    private void parseValence(byte[] value) {
        int valence = ConversionUtil.joinToInt(value);
        // A stored value of 0xf is turned into valence 0; every other value passes through
        // unchanged.
        if (valence == 0xf) {
            valence = 0;
        }
        builder.setValenceProp(valence);

    }

    private void parselinkNode(byte[] values) {
        int repeatCount = ConversionUtil.joinToInt(values);
        builder.setLinkNode(repeatCount);
    }

    private void parseAtomicNumber(byte[] values) {
        // The first two bytes are tested alone for 0x113. Only then is the full value decoded, so
        // the value must be at least two bytes long.
        this.atNo = ConversionUtil.joinToInt(new byte[] { values[0], values[1] });

        if (this.atNo == 0x113) {
            // For this code, the bytes from offset 4 to the end hold the R-group id, and the
            // atomic number is not changed.
            int rgId = ConversionUtil.joinToInt(values, 0x04, values.length);
            builder.setQueryAtom(AtomPropertyType.QueryAtom.R);
            builder.setRgroupId(rgId);
            return;
        }
        this.atNo = ConversionUtil.joinToInt(values);

        String symbol = null;
        // Without property 232, the decoded number is used directly as the atomic number.
        if (node.hasProperty(232)) {
            symbol = SkcParserUtil.readString(node.getProperty(232));
            // Symbols in the amino-acid set become pseudo atoms carrying that symbol as alias,
            // whatever the numeric code.
            if(AtomPropertyType.aminoAcids.contains(symbol)){
                builder.setQueryAtom(AtomPropertyType.QueryAtom.PSEUDO);
                builder.setAlias(symbol);
                return;
            }
            // Each listed code applies only when the symbol matches; a mismatch breaks out and
            // falls through to setAtomicNumber with the raw code. Example: code 0x68 with symbol
            // "D" yields atomic number 1, isotope 2 and the special-symbol flag, while 0x68 with
            // any other symbol sets atomic number 0x68.
            switch (this.atNo) {
                case 0x68: // Special H
                    if (symbol.equals("D")) { // Deuterium
                        builder.setAtomicNumber(1);
                        builder.setIsotope(2);
                        builder.setSpecialSymbol(true);
                        return;
                    }
                    break;
                case 0x69: // Special H
                    if (symbol.equals("T")) { // Tritium
                        builder.setAtomicNumber(1);
                        builder.setIsotope(3);
                        builder.setSpecialSymbol(true);
                        return;
                    }
                    break;
                case 0x6a:
                    if (symbol.equals("R")) {
                        builder.setQueryAtom(AtomPropertyType.QueryAtom.R);
                        return;
                    }
                    break;
                case 0x6b:
                    if (symbol.equals("X")) {
                        builder.setQueryAtom(AtomPropertyType.QueryAtom.X);
                        return;
                    }
                    break;
                case 0x84:
                    if (symbol.equals("H+")) { //Proton
                        builder.setAtomicNumber(1);
                        builder.setCharge(1);
                        return;
                    }
                    break;
                case 0x85:
                    if (symbol.equals("H2")) { // Dihydrogen
                        builder.setAtomicNumber(1);
                        builder.setAlias("H2");
                        return;
                    }
                    break;
                case 0x97: //Special H when elementListType
                    if (symbol.equals("D")) { // Deuterium
                        builder.setAtomicNumber(1);
                        builder.setIsotope(2);
                        builder.setSpecialSymbol(true);
                        return;
                    }
                    break;
                case 0x98: //Special H when elementListType
                    if (symbol.equals("T")) { // Tritium
                        builder.setAtomicNumber(1);
                        builder.setIsotope(3);
                        builder.setSpecialSymbol(true);
                        return;
                    }
                    break;
                case 0x99: //X when elementListType
                    if (symbol.equals("X")) {
                        builder.setQueryAtom(AtomPropertyType.QueryAtom.X);
                        return;
                    }
                    break;
                case 0x9a:
                    if (symbol.equals("R")) {
                        builder.setQueryAtom(AtomPropertyType.QueryAtom.R);
                        return;
                    }
                    break;
                case 0x9b:
                    if (symbol.equals("H2")) { // Dihydrogen
                        builder.setAtomicNumber(1);
                        builder.setAlias("H2");
                        return;
                    }
                    break;
                case 0x9f:
                    if (symbol.equals("Pol")) { // Polymer
                        builder.setQueryAtom(AtomPropertyType.QueryAtom.PSEUDO);
                        builder.setAlias("Pol");
                        return;
                    }
                    break;
                case 0xa0:
                    if (symbol.equals("Mod")) { // Module
                        builder.setQueryAtom(AtomPropertyType.QueryAtom.PSEUDO);
                        builder.setAlias("Mod");
                        return;
                    }
                    break;
                case 0x101:
                    if (symbol.equals("Q")) {
                        builder.setQueryAtom(AtomPropertyType.QueryAtom.Q);
                        return;
                    }
                    break;
                case 0x102:
                    if (symbol.equals("A")) {
                        builder.setQueryAtom(AtomPropertyType.QueryAtom.A);
                        return;
                    }
                    break;
                case 0x103:
                    if (symbol.equals("*")) {
                        builder.setQueryAtom(AtomPropertyType.QueryAtom.STAR);
                        return;
                    }
                    break;
                // The two list codes return without checking the symbol; the elements themselves
                // come from parseAtomList.
                case 0x10e:
                    builder.setQueryAtom(AtomPropertyType.QueryAtom.LIST);
                    return;
                case 0x10f:
                    builder.setQueryAtom(AtomPropertyType.QueryAtom.NOTLIST);
                    return;
            }
        }
        builder.setAtomicNumber(this.atNo);
    }

    private void parseCoordinate(byte[] values) {
        // The first 4 bytes hold x and the next 4 hold y, each as float bits, so the value needs
        // at least 8 bytes. Both are scaled by SkcParserUtil with z fixed at 0.
        double xCoord = Float.intBitsToFloat(ConversionUtil.joinToInt(values, 0x0, 0x4));
        double yCoord = Float.intBitsToFloat(ConversionUtil.joinToInt(values, 0x4, 0x8));
        DPoint3 coord = SkcParserUtil.scale(xCoord, yCoord, 0.0);
        builder.setCoordinates(coord.x, coord.y);

    }

    private void parseCharge(byte[] values) {
        // The charge is stored with an offset of 0x10: 0x11 gives +1, 0x10 gives 0 and 0x0f gives
        // −1.
        int charge = ConversionUtil.joinToInt(values) - 0x10;
        builder.setCharge(charge);
    }

    private void parseIsotope(byte[] values) {
        int isotope = ConversionUtil.joinToInt(values);
        // Relies on atNo from an earlier atomic-number property, or the default 6.
        int mass = (int) Math.round(PeriodicSystem.getMass(this.atNo));
        // Zero means the element's rounded mass. Otherwise the value is offset by 0x13: with a
        // rounded mass of 12, a stored 0x14 gives 13 and 0x12 gives 11.
        if (isotope == 0) {
            builder.setIsotope(mass + isotope);
        } else {
            isotope = isotope - 0x13;
            builder.setIsotope(mass + isotope);
        }
    }

    private void parseRadical(byte[] values) {
        int radical = ConversionUtil.joinToInt(values);
        switch (radical) {
            case RadicalTypes.RAD1:
                builder.setRadical(AtomProperty.Radical.MONOVALENT);
                break;
            case RadicalTypes.RAD2_SINGLET:
                builder.setRadical(AtomProperty.Radical.DIVALENT_SINGLET);
                break;
            case RadicalTypes.RAD2_TRIPLET:
                builder.setRadical(AtomProperty.Radical.DIVALENT_TRIPLET);
                break;
            default:
                // Any unexpected code aborts parse with an exception, so no atom is added.
                throw new IllegalArgumentException("Unknown radical type.");
        }
    }

    private void parseExtraLabel(byte[] values) {
        String value = SkcParserUtil.readString(values);
        builder.setExtraLabel(value);
    }

    /**
     * Known aliases also set a query-atom type; every alias, matched or not, is stored with
     * setAlias afterwards.
     */
    private void parseAlias(byte[] values) {
        String alias = SkcParserUtil.readString(values);
        if (alias.equals("M")) {
            builder.setQueryAtom(AtomPropertyType.QueryAtom.M);
        } else if (alias.equals("MH")) {
            builder.setQueryAtom(AtomPropertyType.QueryAtom.MH);
        } else if (alias.equals("AH")) {
            builder.setQueryAtom(AtomPropertyType.QueryAtom.AH);
        } else if (alias.equals("QH")) {
            builder.setQueryAtom(AtomPropertyType.QueryAtom.QH);
        } else if (alias.equals("XH")) {
            builder.setQueryAtom(AtomPropertyType.QueryAtom.XH);
        } else if (alias.equals("G") || alias.equals("GH") || alias.equals("G*") || alias.equals("GH*")) {
            builder.setQueryAtom(AtomPropertyType.QueryAtom.PSEUDO);
            // Generic "G" forms are turned into pseudo atoms and get query property "0" set to −1.
            builder.setQueryProperty("0", -1);
        } else if (AtomPropertyType.belsteinGeneric.contains(alias)){
            builder.setQueryAtom(AtomPropertyType.QueryAtom.BEILSTEINGENERIC);
        }
        builder.setAlias(alias);
    }

    private void parseSubstituentCount(byte[] values) {
        // Only the first byte is read and offset by 3: stored 5 gives 2. Stored 2 gives −1, which
        // is raised to 0, so stored 2 and 3 both mean 0.
        int sub = values[0] - 0x3;
        if (sub == -1) {
            sub = 0;
        }
        builder.setQueryProperty("s", sub);
    }


    /**
     * The first byte holds the element count. Two one-entry patterns expand to fixed lists.
     * Otherwise entries are read from offsets 1, 3, 5 and so on, one byte each. The symbols of
     * property 232 between the first '[' and the first ']' are used to check the count. If the
     * number of comma-separated symbols differs from the byte count, the list is rebuilt from
     * those symbols through PeriodicSystem. This path requires property 232 with a bracketed list;
     * for example, "[N,O,S]" with count 3 keeps the byte entries.
     */
    private void parseAtomList(byte[] values) {
        int count = values[0];
        int c = 1;
        // The first special pattern expands to every element that PeriodicSystem reports as a
        // metal.
        if (count == 1 && values[1] == 0x16 && values[2] == 0x01) {
            int[] list = createMetalList();
            builder.setList(list);
            return;
        }
        if (count == 1 && ((int)values[1] & 0xff) == 0x99 && values[2] == 0x0) {
            // The second special pattern expands to this fixed list of atomic numbers.
            int[] list = { 9, 17, 35, 53, 85 };
            builder.setList(list);
            return;
        }

        int[] list = new int[count];
        for (int i = 0; i < count; i++) {
            list[i] = (int) values[c];
            c += 2;
        }

        byte[] symbolValues = node.getProperty(232);
        String symbols = SkcParserUtil.readString(symbolValues);
        symbols = symbols.substring(symbols.indexOf('[')+1, symbols.indexOf(']'));
        String[] symbolList =  symbols.split(",");


        if (symbolList.length == list.length){  //sanity check : valid bracket list contains as much element symbols as the nodes
           builder.setList(list);
        } else {
           list = new int[symbolList.length];
           for (int i=0 ; i<symbolList.length; i++){
               list[i] = PeriodicSystem.findAtomicNumber(symbolList[i]);
           }
           builder.setList(list);
        }

    }

    /**
     * Scans atomic numbers from 0 up to the element count and keeps those reported as metals; 86
     * is only the vector's initial capacity.
     */
    private int[] createMetalList() {
        IntVector metals = new IntVector(86);
        for (int atno = 0; atno < PeriodicSystem.getElementCount(); atno++) {
            if (PeriodicSystem.isMetal(atno)) {
                metals.add(atno);
            }
        }
        return metals.toArray();
    }

    private void parseRingBondCount(byte[] values) {
        int count = ConversionUtil.joinToInt(values);
        // Stored 2 means 0 ring bonds, and other values are offset by 3: stored 5 gives 2, and
        // stored 3 also gives 0.
        if (count == 0x2) {
            builder.setQueryProperty("rb", 0);
        } else {
            builder.setQueryProperty("rb", count - 0x3);
        }
    }

    private void parseColor(byte[] values) {
        // Colour and font are decoded every time but kept only when the builder is graphical;
        // other builders drop them.
        Color color = SkcParserUtil.parseColor(values);
        if (builder instanceof GraphicalAtomBuilder) {
            ((GraphicalAtomBuilder) builder).setColor(color);
        }
    }

    private void parseFont(byte[] values) {
        Font font = SkcParserUtil.parseFont(values);
        if (builder instanceof GraphicalAtomBuilder) {
            ((GraphicalAtomBuilder) builder).setFont(font);
        }
    }
}
