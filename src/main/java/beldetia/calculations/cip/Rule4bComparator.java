/*
 * Ranks tetrahedral CIP nodes against a reference pair that this comparator records on first use,
 * so its results depend on earlier calls. The first call where both nodes carry known tetrahedral
 * descriptors stores their IUPAC values and atom indexes, then returns 0. Each later such call
 * places every node under one of the two recorded atoms through getMainIndex. It then prefers the
 * node whose value equals the value recorded for its own branch. Cases outside this return 0.
 */
package beldetia.calculations.cip;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import java.util.Comparator;

final class Rule4bComparator implements Comparator<CIPObject> {

    private final CIPRules.CIPRulesCollection rulesCollection;
    private final DigraphConstructor constructor;
    /**
     * Reference IUPAC values of the recorded pair: slot 0 from node1 and slot 1 from node2. A null
     * slot 0 means nothing is recorded yet.
     */
    private final CIPStereoDescriptorIface.CIPValue[] descriptorPairs = new CIPStereoDescriptorIface.CIPValue[2];
    /**
     * Atom indexes matched slot by slot with descriptorPairs; they are read only once slot 0 holds
     * a value.
     */
    private final int[] atomIndexes = new int[2];

    public Rule4bComparator(CIPRules.CIPRulesCollection rulesCollection, DigraphConstructor constructor) {
        this.rulesCollection = rulesCollection;
        this.constructor = constructor;
    }

    @Override
    public int compare(final CIPObject node1, final CIPObject node2) {
        final CIPStereoDescriptorIface stereoDesc1 = node1.getDescriptor();
        final CIPStereoDescriptorIface stereoDesc2 = node2.getDescriptor();
        if (
                stereoDesc1 != null && stereoDesc1.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL &&
                        stereoDesc2 != null && stereoDesc2.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL &&
                        stereoDesc1.getStereoValue() != CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN &&
                        stereoDesc2.getStereoValue() != CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN
                ) {

            final MoleculeGraph molecule = constructor.getMolecule();
            final CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue value1;
            // A value is calculated directly only for distinct indexes and a node that is not a
            // symmetric ring object; otherwise getAuxTH supplies it.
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

            // If value1 is null, slot 0 stays empty and the next qualifying call records the pair
            // again.
            if (descriptorPairs[0] == null) {
                descriptorPairs[0] = value1;
                descriptorPairs[1] = value2;
                atomIndexes[0] = node1.getIndex();
                atomIndexes[1] = node2.getIndex();
            } else {
                final int mainIndex1 = getMainIndex(node1);
                final int mainIndex2 = getMainIndex(node2);
                // A node under neither recorded atom, or two nodes under the same one, cannot be
                // ranked against the reference.
                if (mainIndex1 == -1 || mainIndex2 == -1 || mainIndex1 == mainIndex2) {
                    return 0;
                }

                // Example: the reference is (R, S) for atoms 5 and 9. Node1 under 5 with R and
                // node2 under 9 with R match slot 0 but not slot 1, so the result is -1. Both
                // matching, or neither matching, gives 0.
                if (descriptorPairs[mainIndex1] == value1 && descriptorPairs[mainIndex2] != value2) {
                    return -1;
                } else if (descriptorPairs[mainIndex1] != value1 && descriptorPairs[mainIndex2] == value2) {
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Returns the slot whose recorded index equals the node's own index. Failing that, it walks
     * getParent to the nearest ancestor that matches, and otherwise returns -1. Slot 0 is tested
     * first, so when both recorded indexes are equal, every match maps to slot 0.
     */
    private int getMainIndex(final CIPObject object) {
        int mainIndex = -1;
        if (object.getIndex() == atomIndexes[0]) {
            mainIndex = 0;
        } else if (object.getIndex() == atomIndexes[1]) {
            mainIndex = 1;
        } else {
            CIPObject parent = object.getParent();
            while (parent != null) {
                if (parent.getIndex() == atomIndexes[0]) {
                    mainIndex = 0;
                    break;
                } else if (parent.getIndex() == atomIndexes[1]){
                    mainIndex = 1;
                    break;
                }
                parent = parent.getParent();
            }
        }
        return mainIndex;
    }
}
