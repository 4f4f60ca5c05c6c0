/*
 * Breaks ties between two CIP nodes that carry stereo descriptors of the same type, and dispatches
 * on that type to a cis/trans, tetrahedral or axial check. Each check derives both nodes' IUPAC
 * values the same way. It calculates a descriptor on the constructor's molecule when the nodes
 * have different indexes and the node is not a symmetric ring object. Otherwise it takes the
 * node's auxiliary value from the rules collection. The check returns -1 for seqCis over seqTrans,
 * R over S, or M over P, returns 1 for the mirrored pair, and 0 otherwise.
 */
package beldetia.calculations.cip;

import beldetia.struc.AxialStereoIUPACDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CisTransStereoIUPACDescriptor;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import java.util.Comparator;

final class Rule5Comparator implements Comparator<CIPObject> {

    /**
     * Used by every auxiliary lookup. The constructor also provides the molecule that each direct
     * descriptor calculation runs on.
     */
    private final CIPRules.CIPRulesCollection rulesCollection;
    private final DigraphConstructor constructor;

    public Rule5Comparator(CIPRules.CIPRulesCollection rulesCollection, DigraphConstructor constructor) {
        this.rulesCollection = rulesCollection;
        this.constructor = constructor;
    }

    @Override
    public int compare(final CIPObject node1, final CIPObject node2) {
        final CIPStereoDescriptorIface descriptor1 = node1.getDescriptor();
        final CIPStereoDescriptorIface descriptor2 = node2.getDescriptor();
        // A missing descriptor on either side, or descriptors of different types, gives 0, so a
        // described node never wins over an undescribed one here.
        if (descriptor1 != null && descriptor2 != null && descriptor1.getType() == descriptor2.getType()) {
            switch (descriptor1.getType()) {
            case CISTRANS:
                return checkCisTrans(node1, node2);
            case TETRAHEDRAL:
                // Only a pair of UNKNOWN values is skipped. A known value against an UNKNOWN one
                // still goes to checkTetrahedral, which decides only when the derived values are R
                // and S.
                if (descriptor1.getStereoValue() == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN &&
                        descriptor2.getStereoValue() == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN) {
                    return 0;
                }
                return checkTetrahedral(node1, node2);
            case AXIAL:
                return checkAxial(node1, node2);
            // Any other descriptor type ties.
            default:
                break;
            }
        }
        return 0;
    }


    /**
     * Same-index pairs and symmetric ring objects use getAuxCT, which, unlike getAuxTH, takes no
     * constructor.
     */
    private int checkCisTrans(final CIPObject node1, final CIPObject node2) {
        final MoleculeGraph molecule = constructor.getMolecule();

        final CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue value1;
        if (node1.getIndex() != node2.getIndex() && !node1.isSymmtericRingObject()) {
            final CIPStereoDescriptorIface cisTrans1 = node1.calculateCTDescriptor(molecule, constructor);
            value1 = ((CisTransStereoIUPACDescriptor)cisTrans1).getStereoValue();
        } else {
            value1 = node1.getAuxCT(rulesCollection);
        }

        final CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue value2;
        if (node1.getIndex() != node2.getIndex() && !node2.isSymmtericRingObject()) {
            final CIPStereoDescriptorIface cisTrans2 = node2.calculateCTDescriptor(molecule, constructor);
            value2 = ((CisTransStereoIUPACDescriptor)cisTrans2).getStereoValue();
        } else {
            value2 = node2.getAuxCT(rulesCollection);
        }

        // Example: node1 seqTrans and node2 seqCis gives 1, so the seqCis node takes precedence.
        // Equal values, or any value other than these two, give 0.
        if (value1 == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.seqTrans &&
                value2 == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.seqCis) {
            return 1;
        } else if (value1 == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.seqCis &&
                value2 == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.seqTrans) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Example: node1 R and node2 S gives -1. Lowercase r and s, equal values and any other result
     * tie, since no branch names them.
     */
    private int checkTetrahedral(final CIPObject node1, final CIPObject node2) {
        final MoleculeGraph molecule = constructor.getMolecule();

        final CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue value1;
        if (node1.getIndex() != node2.getIndex() && !node1.isSymmtericRingObject()) {
            final CIPStereoDescriptorIface tetrahedral1 = node1.calculateTHDescriptor(molecule, constructor);
            value1 = ((TetrahedralStereoIUPACDescriptor)tetrahedral1).getStereoValue();
        } else {
            value1 = node1.getAuxTH(rulesCollection, constructor);
        }

        final CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue value2;
        if (node1.getIndex() != node2.getIndex() && !node2.isSymmtericRingObject()) {
            final CIPStereoDescriptorIface tetrahedral2 = node2.calculateTHDescriptor(molecule, constructor);
            value2 = ((TetrahedralStereoIUPACDescriptor)tetrahedral2).getStereoValue();
        } else {
            value2 = node2.getAuxTH(rulesCollection, constructor);
        }

        if (value1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S &&
                value2 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R) {
            return 1;
        } else if (value1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R &&
                value2 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Uses calculateAXDescriptor or getAuxAX under the same selection rule. M wins over P, so
     * node1 P and node2 M returns 1, and any other pairing, equal values included, gives 0.
     */
    private int checkAxial(final CIPObject node1, final CIPObject node2) {
        final MoleculeGraph molecule = constructor.getMolecule();

        final CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue value1;
        if (node1.getIndex() != node2.getIndex() && !node1.isSymmtericRingObject()) {
            final CIPStereoDescriptorIface axial1 = node1.calculateAXDescriptor(molecule, constructor);
            value1 = ((AxialStereoIUPACDescriptor)axial1).getStereoValue();
        } else {
            value1 = node1.getAuxAX(rulesCollection);
        }

        final CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue value2;
        if (node1.getIndex() != node2.getIndex() && !node2.isSymmtericRingObject()) {
            final CIPStereoDescriptorIface axial2 = node2.calculateAXDescriptor(molecule, constructor);
            value2 = ((AxialStereoIUPACDescriptor)axial2).getStereoValue();
        } else {
            value2 = node2.getAuxAX(rulesCollection);
        }

        if (value1 == CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.P &&
                value2 == CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.M) {
            return 1;
        } else if (value1 == CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.M &&
                value2 == CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.P) {
            return -1;
        } else {
            return 0;
        }
    }
}
