package beldetia.marvin.io.formats.accord;

import beldetia.common.util.Pair;
import beldetia.core.builders.BondBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.StereoType;
import beldetia.util.ConversionUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * This class parses a bond block. Instantly needs an 
 * AccordTreeNode which is the bond block, a MoleculeBuilder instance,
 *  useful for creating a builder for the bond's creation and 2 Maps used 
 * within the class.
 */
public class AccordBondParser<A,B> {
    private final transient AccordTreeNode bondNode;
    private transient BondBuilder<B> builder;
    private final transient MoleculeBuilder<A,B> creator;
    private final transient Map<Integer, A> atoms;
    private final transient Map<Integer, Pair<A,A>> atomsToBonds;
    
    private static class BondTypes {
        private static final int SINGLE = 1;
        private static final int DOUBLE = 2;
        private static final int TRIPLE = 3;
    }
    
    private static class StereoTypes {
        private static final int UP_FROM_ATOM1 = 1;
        private static final int DOWN_FROM_ATOM1 = 2;
        private static final int WIGGLY_FROM_ATOM1 = 3;
        private static final int UP_FROM_ATOM2 = 6;
        private static final int DOWN_FROM_ATOM2 = 7;
    }
    
    private static class DoubleBondStereoTypes {
        private static final int CIS_OR_TRANS = 3;
    }

    /**
     * Constructs a new BondParser object.
     * @param bondNode the AccordTreeNode of the bond
     * @param creator a MoleculeBuilder instance responsible for creating builders
     * @param atoms a Map from atom ids to the atoms
     * @param atomsToBonds a Map where the end atoms of each bond are stored by bond id
     */
    public AccordBondParser(AccordTreeNode bondNode, MoleculeBuilder<A,B> creator, Map<Integer, A> atoms, Map<Integer, Pair<A,A>> atomsToBonds) {
        this.bondNode = bondNode;
        this.creator = creator;
        this.atoms = atoms;
        this.atomsToBonds = atomsToBonds;
    }

    /**
     * Creates the bond described by the bond block
     * @return returns the built bond
     */
    public B parse() {
        BondType bondType = null;
        // -1 marks an absent stereo property, matching none of the stereo cases so no stereo is
        // set.
        int stereo = -1;
        int dbStereo = -1;
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = bondNode.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            // property keys: 1 order, 2 stereo, 5 double bond stereo
            switch (entry.getKey()) {
                case 1:
                    bondType = parseType(entry.getValue());
                    break;
                case 2:
                    stereo = ConversionUtil.joinToInt(entry.getValue());
                    break;
                case 5:
                    dbStereo = ConversionUtil.joinToInt(entry.getValue());
                    break;
            }
        }
        createBuilder(bondType, stereo, dbStereo);
        return builder.add();
    }

    private void createBuilder(BondType bondType, int stereo, int dbStereo) {
        // The first child is taken to be the identity node holding the bond id and its two end
        // atom ids.
        AccordTreeNode identity = bondNode.getChild(0);
        int bondId = ConversionUtil.joinToInt(identity.getProperty(1));
        // two 2-byte atom ids
        byte[] headAtomByte = identity.getProperty(2);
        // Bytes 0-1 give the first atom id and bytes 2-3 the second.
        int headAtom1 = ConversionUtil.joinToInt(headAtomByte, 0, 2);
        int headAtom2 = ConversionUtil.joinToInt(headAtomByte, 2, 4);
        // An id not yet in the atoms map yields null, so atoms must be parsed before their bonds.
        A atom1 = atoms.get(headAtom1);
        A atom2 = atoms.get(headAtom2);
        // The pair is stored in the original atom order even when the bond is built reversed
        // below, so superatom lookups see the file's order.
        atomsToBonds.put(bondId, new Pair<>(atom1, atom2));
        // Wedges drawn from the second atom are built with the atoms swapped, so the stereo start
        // is always the builder's first atom.
        if (stereo == StereoTypes.UP_FROM_ATOM2 || stereo == StereoTypes.DOWN_FROM_ATOM2) {
            builder = creator.createBondBuilder(atom2, atom1);
        } else {
            builder = creator.createBondBuilder(atom1, atom2);
        }
        // Without an order property the builder keeps its default type.
        if (bondType != null) {
            builder.setType(bondType);
        }
        setStereo(stereo);
        if (dbStereo == DoubleBondStereoTypes.CIS_OR_TRANS) {
            builder.setDoubleBondStereo(BondPropertyType.DoubleBondStereo.CIS_OR_TRANS);
        }
    }

    private void setStereo(int stereo) {
        switch (stereo) {
            case StereoTypes.UP_FROM_ATOM1:
            case StereoTypes.UP_FROM_ATOM2:
                builder.setStereo(StereoType.UP);
                break;
            case StereoTypes.DOWN_FROM_ATOM1:
            case StereoTypes.DOWN_FROM_ATOM2:
                builder.setStereo(StereoType.DOWN);
                break;
            case StereoTypes.WIGGLY_FROM_ATOM1:
                builder.setStereo(StereoType.WIGGLY);
                break;
        }
    }

    private BondType parseType(byte[] values) {
        int bondTypeNumber = ConversionUtil.joinToInt(values);
        return convertBondNumberToBondType(bondTypeNumber);
    }

    private BondType convertBondNumberToBondType(int integerBondType) {
        BondType bondType;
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
            default:
                // Unknown bond order numbers fall back to a single bond.
                bondType = BondType.SINGLE;
        }
        return bondType;
    }
}
