/*
 * Compares two CIP nodes by their tetrahedral descriptors and returns -1, 1 or 0 for node1 against
 * node2. With both values known, R or S wins over r or s, and r wins over s. A tetrahedral node
 * wins over a node with no descriptor. When both nodes are tetrahedral but either value is
 * UNKNOWN, no ranking is tried and the result is 0.
 */
package beldetia.calculations.cip;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import java.util.Comparator;

final class Rule4cComparator implements Comparator<CIPObject> {

    private final CIPRules.CIPRulesCollection rulesCollection;
    private final DigraphConstructor constructor;

    public Rule4cComparator(CIPRules.CIPRulesCollection rulesCollection, DigraphConstructor constructor) {
        this.rulesCollection = rulesCollection;
        this.constructor = constructor;
    }

    @Override
    public int compare(final CIPObject node1, final CIPObject node2) {
        final CIPStereoDescriptorIface stereoDesc1 = node1.getDescriptor();
        final CIPStereoDescriptorIface stereoDesc2 = node2.getDescriptor();
        if (
                stereoDesc1 != null && stereoDesc1.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL &&
                        stereoDesc2 != null && stereoDesc2.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL) {
            final MoleculeGraph molecule = constructor.getMolecule();


            // One UNKNOWN side decides nothing here: the block is skipped and 0 is returned,
            // unlike the missing-descriptor cases below.
            if (stereoDesc1.getStereoValue() != CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN &&
                    stereoDesc2.getStereoValue() != CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN) {
                final CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue value1;

                // A direct calculation on the molecule is made only for distinct indexes and a
                // node that is not a symmetric ring object; otherwise the auxiliary value from
                // getAuxTH is used.
                if (node1.getIndex() != node2.getIndex() && !node1.isSymmtericRingObject()) {
                    final CIPStereoDescriptorIface stereo1 = node1.calculateTHDescriptor(molecule, constructor);
                    value1 = ((TetrahedralStereoIUPACDescriptor)stereo1).getStereoValue();
                } else {
                    value1 = node1.getAuxTH(rulesCollection, constructor);
                }

                final CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue value2;
                if (node1.getIndex() != node2.getIndex() && !node2.isSymmtericRingObject()) {
                    final CIPStereoDescriptorIface stereo2 = node2.calculateTHDescriptor(molecule, constructor);
                    value2 = ((TetrahedralStereoIUPACDescriptor)stereo2).getStereoValue();
                } else {
                    value2 = node2.getAuxTH(rulesCollection, constructor);
                }

                // R/S versus r/s ranks here in either order; R versus S and equal values fall
                // through to 0.
                if ((value1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R ||
                        value1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S) &&
                        (value2 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.r ||
                                value2 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.s)) {
                    return -1;
                } else if ((value1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.r ||
                        value1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.s) &&
                        (value2 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R ||
                                value2 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S)) {
                    return 1;
                } else if (
                        value1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.r &&
                        value2 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.s
                        ) {
                    // Both values are lowercase: r against s gives -1 and s against r gives 1, so
                    // r against r and s against s still tie.
                    return -1;
                } else if (
                        value1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.s &&
                        value2 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.r
                        ) {
                    return 1;
                }
            }
        } else if (stereoDesc1 != null && stereoDesc2 == null && stereoDesc1.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL) {
            // A tetrahedral descriptor wins over a missing one. A non-tetrahedral descriptor set
            // against a missing one matches no branch and ties.
            return -1;
        } else if (stereoDesc1 == null && stereoDesc2 != null && stereoDesc2.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL) {
            return 1;
        }

        // Reached for equal or unranked values, any UNKNOWN value, mixed descriptor types, and two
        // missing descriptors.
        return 0;
    }
}
