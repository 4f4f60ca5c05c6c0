package beldetia.struc;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue;

import java.util.Arrays;
import java.util.Objects;

/**
 * Double bond stereo labelled E/Z (seqCis/seqTrans when pseudo-asymmetric) by the CIP rules; the
 * ligands of each part are in decreasing CIP priority.
 */
public class CisTransStereoIUPACDescriptor implements CIPStereoDescriptorIface {

    private final CisTransStereoIUPACValue value;
    private final StereoActivePart[] parts;

    /**
     * @param value the stereo value
     * @param part1 the first end and its ligands
     * @param part2 the second end and its ligands
     */
    public CisTransStereoIUPACDescriptor(CisTransStereoIUPACValue value,
            StereoActivePart part1, StereoActivePart part2) {
        this.value = value;
        // The ends keep the order given, and equals and hashCode depend on it; inside each part
        // the ligands are in CIP priority order, as stated above.
        this.parts = new StereoActivePart[] {part1, part2};
    }

    @Override
    public CIPType getType() {
        return CIPType.CISTRANS;
    }

    @Override
    public CisTransStereoIUPACValue getStereoValue() {
        return value;
    }

    @Override
    public StereoActivePart[] getStereoActiveParts() {
        // Returns a copy of the array; changing it leaves this descriptor as it is, but the part
        // objects are the same ones.
        return parts.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CisTransStereoIUPACDescriptor)) {
            return false;
        }
        CisTransStereoIUPACDescriptor other = (CisTransStereoIUPACDescriptor) o;
        // The value is compared by reference; the parts are compared element by element, in order.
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
