package beldetia.struc;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AtropStereoValue;

import java.util.Arrays;
import java.util.Objects;

/**
 * Atropisomeric bond with the parity the recognizer found relative to the ligand orders of its two
 * stereo active parts (the two atoms of the hindered bond).
 */
public class AtropStereoDescriptor implements CIPStereoDescriptorIface {

    private final AtropStereoValue value;
    private final StereoActivePart[] parts;

    /**
     * @param value the stereo value
     * @param part1 the first end and its ligands
     * @param part2 the second end and its ligands
     */
    public AtropStereoDescriptor(AtropStereoValue value,
            StereoActivePart part1, StereoActivePart part2) {
        this.value = value;
        // The parts keep the order given. Equality depends on that order, so swapping part1 and
        // part2 gives an unequal descriptor.
        this.parts = new StereoActivePart[] {part1, part2};
    }

    @Override
    public CIPType getType() {
        return CIPType.ATROP;
    }

    @Override
    public AtropStereoValue getStereoValue() {
        return value;
    }

    @Override
    public StereoActivePart[] getStereoActiveParts() {
        // Only the array is copied: callers cannot replace a part, but they get the same part
        // objects.
        return parts.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AtropStereoDescriptor)) {
            return false;
        }
        AtropStereoDescriptor other = (AtropStereoDescriptor) o;
        // The values are compared by identity and the parts element by element, in order.
        return value == other.value && Arrays.equals(parts, other.parts);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal descriptors hash equally.
        return Objects.hash(value, Arrays.hashCode(parts));
    }

    @Override
    public String toString() {
        // Assumes exactly two parts, which the constructor always creates.
        return "ATROP " + value + " " + parts[0] + " " + parts[1];
    }
}
