/*
 * Compares two CIP nodes by their tetrahedral stereo descriptors and returns -1 when node1 takes
 * precedence, 1 when node2 does, and 0 for a tie. A tetrahedral node wins over a node with no
 * descriptor. A known tetrahedral value wins over an UNKNOWN one. When both values are known, each
 * node's IUPAC value is derived, and R or S wins over r or s. Every other pairing ties.
 */
package beldetia.calculations.cip;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import java.util.Comparator;

final class Rule4aComparator implements Comparator<CIPObject> {

    /**
     * Passed to getAuxTH when a value is not calculated directly; the constructor also supplies
     * the molecule for calculateTHDescriptor.
     */
    private final CIPRules.CIPRulesCollection rulesCollection;
    private final DigraphConstructor constructor;

    public Rule4aComparator(CIPRules.CIPRulesCollection rulesCollection, DigraphConstructor constructor) {
        this.rulesCollection = rulesCollection;
        this.constructor = constructor;
    }

    @Override
    public int compare(final CIPObject node1, final CIPObject node2) {
        final CIPStereoDescriptorIface stereoDesc1 = node1.getDescriptor();
        final CIPStereoDescriptorIface stereoDesc2 = node2.getDescriptor();
        if (
                stereoDesc1 != null && stereoDesc1.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL &&
                        stereoDesc2 != null && stereoDesc2.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL
                ) {
            final MoleculeGraph molecule = constructor.getMolecule();
            if (stereoDesc1.getStereoValue() != CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN &&
                    stereoDesc2.getStereoValue() != CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN) {
                final CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue value1;

                // A direct calculation is used only when the two nodes have different indexes and
                // node1 is not a symmetric ring object; comparing a node with one of the same
                // index, or a symmetric ring object, falls back to the auxiliary value.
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

                // Example: value1 R and value2 s gives -1. R against S, r against s, or two equal
                // values match no branch and end as 0.
                if ((value1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R || value1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S) &&
                        (value2 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.r || value2 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.s)) {
                    return -1;
                } else if ((value1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.r || value1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.s) &&
                        (value2 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R || value2 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S)) {
                    return 1;
                }
            } else {
                // At least one side is UNKNOWN here, so at most one check passes: a known node1
                // gives -1, a known node2 gives 1, and two UNKNOWN values tie.
                if (stereoDesc1.getStereoValue() != CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN) {
                    return -1;
                }

                if (stereoDesc2.getStereoValue() != CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN) {
                    return 1;
                }

            }
        } else if (stereoDesc1 != null && stereoDesc2 == null && stereoDesc1.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL) {
            // A tetrahedral descriptor wins over a missing one. A non-tetrahedral descriptor set
            // against a missing or tetrahedral one matches no branch and ties.
            return -1;
        } else if (stereoDesc1 == null && stereoDesc2 != null && stereoDesc2.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL) {
            return 1;
        }

        return 0;
    }
}
