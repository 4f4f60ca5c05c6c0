package beldetia.struc;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoValue;

import java.util.Arrays;
import java.util.Objects;

/**
 * Axial stereo (allenes and other cumulated systems) with the parity the recognizer found
 * relative to the ligand orders of its two stereo active parts.
 */
public class AxialStereoDescriptor implements CIPStereoDescriptorIface {

    private final AxialStereoValue value;
    private final int centralAtomIndex;
    private final StereoActivePart[] parts;

    /**
     * @param value the stereo value
     * @param centralAtomIndex index of the central atom of the axis (the middle atom of an allene)
     * @param part1 the first end and its ligands
     * @param part2 the second end and its ligands
     */
    public AxialStereoDescriptor(AxialStereoValue value, int centralAtomIndex,
            StereoActivePart part1, StereoActivePart part2) {
        this.value = value;
        this.centralAtomIndex = centralAtomIndex;
        // The parts keep the order given, and equals compares them in that order.
        this.parts = new StereoActivePart[] {part1, part2};
    }

    @Override
    public CIPType getType() {
        return CIPType.AXIAL;
    }

    @Override
    public AxialStereoValue getStereoValue() {
        return value;
    }

    @Override
    public StereoActivePart[] getStereoActiveParts() {
        // Only the array is copied; the part objects are shared with the caller.
        return parts.clone();
    }

    /** Returns the index of the central atom of the axis. */
    public int getCentralAtomIndex() {
        return centralAtomIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AxialStereoDescriptor)) {
            return false;
        }
        AxialStereoDescriptor other = (AxialStereoDescriptor) o;
        // The central atom index also counts for equality, so descriptors that differ only in that
        // index are unequal.
        return value == other.value && Arrays.equals(parts, other.parts)
                && centralAtomIndex == other.centralAtomIndex;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal descriptors hash equally.
        return Objects.hash(value, Arrays.hashCode(parts), centralAtomIndex);
    }

    @Override
    public String toString() {
        // The central atom index is left out, so two unequal descriptors can print the same text.
        return "AXIAL " + value + " " + parts[0] + " " + parts[1];
    }
}
