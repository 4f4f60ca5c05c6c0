package beldetia.struc;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue;

import java.util.Arrays;
import java.util.Objects;

/**
 * Atropisomeric bond labelled M/P (m/p when pseudo-asymmetric) by the CIP rules; the ligands of
 * each part are in decreasing CIP priority.
 */
public class AtropStereoIUPACDescriptor implements CIPStereoDescriptorIface {

    private final AtropStereoIUPACValue value;
    private final StereoActivePart[] parts;

    /**
     * @param value the stereo value
     * @param part1 the first end and its ligands
     * @param part2 the second end and its ligands
     */
    public AtropStereoIUPACDescriptor(AtropStereoIUPACValue value,
            StereoActivePart part1, StereoActivePart part2) {
        this.value = value;
        // The parts keep the order given. Equality depends on that order, so swapped parts make
        // unequal descriptors.
        this.parts = new StereoActivePart[] {part1, part2};
    }

    @Override
    public CIPType getType() {
        return CIPType.ATROP;
    }

    @Override
    public AtropStereoIUPACValue getStereoValue() {
        return value;
    }

    @Override
    public StereoActivePart[] getStereoActiveParts() {
        // Only the array is copied; the part objects are shared with the caller.
        return parts.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AtropStereoIUPACDescriptor)) {
            return false;
        }
        AtropStereoIUPACDescriptor other = (AtropStereoIUPACDescriptor) o;
        // The values are compared by identity and the parts pairwise, in order.
        return value == other.value && Arrays.equals(parts, other.parts);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal descriptors hash equally.
        return Objects.hash(value, Arrays.hashCode(parts));
    }

    @Override
    public String toString() {
        // Assumes exactly two parts. The text is the same as that of AtropStereoDescriptor, so the
        // class cannot be told apart from it.
        return "ATROP " + value + " " + parts[0] + " " + parts[1];
    }
}
