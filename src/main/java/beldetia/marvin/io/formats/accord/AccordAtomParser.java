package beldetia.marvin.io.formats.accord;

import beldetia.core.builders.AtomBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.struc.AtomProperty;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ConversionUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class parses an atom block from the Accord document. Instantly needs an
 * AccordTreeNode, which is the atom block, and a MoleculeBuilder instance to
 * create an AtomBuilder.
 */
public class AccordAtomParser<A,B> {

    private final transient AccordTreeNode atomNode;
    private final transient AtomBuilder<A> atomBuilder;
    /**
     * Stays -1 until parse() meets an identity child node, so a caller reading it before parse()
     * or for an atom without one gets -1.
     */
    private int atomId = -1;

    /**
     * Creates a new instance of AccordAtomParser and initializes its fields.
     * @param atomNode the node of the atom
     * @param creator the MoleculeBuilder used to create the atom builder
     */
    public AccordAtomParser(AccordTreeNode atomNode, MoleculeBuilder<A,B> creator) {
        this.atomNode = atomNode;
        atomBuilder = creator.createAtomBuilder();
    }

    /**
     * Creates an atom builder from the atom block
     * @return returns the builded atom
     */
    public A parse() {
        // Properties are applied in iteration order, so a later entry with the same meaning
        // overrides an earlier one on the builder.
        Iterator<Map.Entry<Integer, byte[]>> iterator = atomNode.getPropertyIterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, byte[]> property = iterator.next();
            // property keys: 1 charge, 2 radical, 4 isotope, 7 symbol
            switch (property.getKey()) {
                case 7:
                    parseSymbol(property.getValue());
                    break;
                case 4:
                    parseIsotope(property.getValue());
                    break;
                case 1:
                    parseCharge(property.getValue());
                    break;
                case 2:
                    parseRadical(property.getValue());
                    break;
            }
        }
        // Child nodes are read after the node's own properties, so coordinates and the atom id are
        // set last, just before the atom is added.
        parseAtomProperties();
        // The builder is created once in the constructor, so parse() is meant to be called only
        // once per parser.
        return atomBuilder.add();
    }

    private void parseAtomProperties() {
        List<AccordTreeNode> childlist = atomNode.getChildren();
        Iterator<AccordTreeNode> iterator = childlist.iterator();
        boolean coordinatesRead = false;
        while (iterator.hasNext()) {
            AccordTreeNode child = iterator.next();
            // coordinate child nodes
            if (child.getType() == 1031917 ||
                    child.getType() == 1030317 ||
                    child.getType() == 1032317) {
                double xCoord = 0;
                double yCoord = 0;
                Iterator<Map.Entry<Integer, byte[]>> iter2 = child.getPropertyIterator();
                while (iter2.hasNext()) {
                    Map.Entry<Integer, byte[]> property = iter2.next();
                    switch (property.getKey()) {
                        case 1:
                            // The four bytes are read as an int and reinterpreted as an IEEE float
                            // bit pattern, not converted numerically.
                            xCoord = Float.intBitsToFloat(ConversionUtil.joinToInt(property.getValue()));
                            break;
                        case 2:
                            // the y axis is mirrored
                            yCoord = -Float.intBitsToFloat(ConversionUtil.joinToInt(property.getValue()));
                            break;
                    }
                }
                if (!coordinatesRead) {
                    atomBuilder.setCoordinates(xCoord, yCoord);
                    coordinatesRead = true;
                }
                // Only the first coordinate child is used; the loop goes on so an identity
                // node placed after it is still read.
                continue;
            }
            // identity child nodes
            if (child.getType() == 1032150 || 
                    child.getType() == 1030550 ||
                    child.getType() == 1032550) {
                byte[] property = child.getProperty(1);
                atomId = ConversionUtil.joinToInt(property);
            }
        }
    }


    private void parseRadical(byte[] value) {
        int radicalCount = ConversionUtil.joinToInt(value);
        // The spin is read from property 3 of the same node, so a radical count of 2 or 3 needs
        // that property present to resolve.
        int spin = ConversionUtil.joinToInt(atomNode.getProperty(3));
        AtomProperty.Radical radical = createRadical(radicalCount, spin);
        atomBuilder.setRadical(radical);
    }

    private void parseIsotope(byte[] value) {
        int massNo = ConversionUtil.joinToInt(value);
        atomBuilder.setIsotope(massNo);
    }

    private void parseCharge(byte[] value) {
        int charge = ConversionUtil.joinToInt(value);
        atomBuilder.setCharge(charge);
    }

    private void parseSymbol(byte[] value) {
        // Uses the platform default charset.
        String symbol = new String(value);
        if (atomNode.getType() == 10303) { 
            atomBuilder.setQueryAtom(AtomPropertyType.QueryAtom.R);
            // The first character of the symbol is dropped and the rest taken as the R-group
            // number, e.g. "R12" gives 12; an empty remainder leaves the R-group id unset.
            String number = symbol.substring(1);
            if (number.length() > 0 && StringUtils.isNumeric(number)) {
                atomBuilder.setRgroupId(Integer.parseInt(number));
            }
        } else if (atomNode.getType() == 10323) { 
            atomBuilder.setQueryAtom(AtomPropertyType.QueryAtom.STAR);
        } else {
            int atNo = PeriodicSystem.findAtomicNumber(symbol);
            atomBuilder.setAtomicNumber(atNo);
        }
    }

    /**
     * Any combination not listed, including count 0 or count 2 with a spin other than 1 or 3,
     * yields NO_RADICAL.
     */
    private AtomProperty.Radical createRadical(int radicalCount, int spin) {
        AtomProperty.Radical radical;
        radical = AtomProperty.Radical.NO_RADICAL;
        if (radicalCount == 1) {
            radical = AtomProperty.Radical.MONOVALENT;
        } else if (radicalCount == 2 && spin == 1) {
            radical = AtomProperty.Radical.DIVALENT_SINGLET;
        } else if (radicalCount == 2 && spin == 3) {
            radical = AtomProperty.Radical.DIVALENT_TRIPLET;
        } else if (radicalCount == 3 && spin == 2) {
            radical = AtomProperty.Radical.TRIVALENT_DOUBLET;
        } else if (radicalCount == 3 && spin == 4) {
            radical = AtomProperty.Radical.TRIVALENT_QUARTET;
        }
        return radical;
    }

    /**
     * Returns the id of the atom given by its identity node.
     * 
     * @return id of the atom
     */
    public int getAtomId() {
        return atomId;
    }

}
