package beldetia.struc;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoValue;

import java.util.Arrays;
import java.util.Objects;

/**
 * Double bond stereo with the relative position (CIS/TRANS) of the first ligands of its two
 * stereo active parts, as the recognizer found it.
 */
public class CisTransStereoDescriptor implements CIPStereoDescriptorIface {

    private final CisTransStereoValue value;
    private final StereoActivePart[] parts;

    /**
     * @param value the stereo value
     * @param part1 the first end and its ligands
     * @param part2 the second end and its ligands
     */
    public CisTransStereoDescriptor(CisTransStereoValue value,
            StereoActivePart part1, StereoActivePart part2) {
        this.value = value;
        // The parts keep the order given; equals and hashCode depend on that order, so the same
        // bond with its ends swapped is a different descriptor.
        this.parts = new StereoActivePart[] {part1, part2};
    }

    @Override
    public CIPType getType() {
        return CIPType.CISTRANS;
    }

    @Override
    public CisTransStereoValue getStereoValue() {
        return value;
    }

    @Override
    public StereoActivePart[] getStereoActiveParts() {
        // Returns a copy of the array, so callers cannot replace the parts held here; the part
        // objects themselves are shared.
        return parts.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CisTransStereoDescriptor)) {
            return false;
        }
        CisTransStereoDescriptor other = (CisTransStereoDescriptor) o;
        return value == other.value && Arrays.equals(parts, other.parts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, Arrays.hashCode(parts));
    }

    @Override
    public String toString() {
        return "CISTRANS " + value + " " + parts[0] + " " + parts[1];
    }
}
