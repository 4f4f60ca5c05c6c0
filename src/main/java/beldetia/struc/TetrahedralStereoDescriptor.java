package beldetia.struc;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue;

import java.util.Objects;

/**
 * Tetrahedral stereo center with the parity the recognizer found (ODD/EVEN relative to the ligand
 * order of its stereo active part).
 */
public class TetrahedralStereoDescriptor implements CIPStereoDescriptorIface {

    private final TetrahedralStereoValue value;
    private final StereoActivePart part;
    private final int explicitHydrogenIndex;

    /**
     * Creates a descriptor of a center without an explicit hydrogen ligand.
     */
    public TetrahedralStereoDescriptor(TetrahedralStereoValue value, StereoActivePart part) {
        // -1 is the marker for no hydrogen ligand, and it is what getExplicitHydrogenIndex
        // returns.
        this(value, part, -1);
    }

    /**
     * @param value the stereo value
     * @param part the center and its ligands
     * @param explicitHydrogenIndex index of the explicit hydrogen ligand, or -1 when there is none
     */
    public TetrahedralStereoDescriptor(TetrahedralStereoValue value, StereoActivePart part,
            int explicitHydrogenIndex) {
        this.value = value;
        this.part = part;
        this.explicitHydrogenIndex = explicitHydrogenIndex;
    }

    @Override
    public CIPType getType() {
        return CIPType.TETRAHEDRAL;
    }

    @Override
    public TetrahedralStereoValue getStereoValue() {
        return value;
    }

    @Override
    public StereoActivePart[] getStereoActiveParts() {
        // A new one-element array is made on each call, so a caller that changes it leaves this
        // descriptor unchanged.
        return new StereoActivePart[] {part};
    }

    /**
     * Returns the atom index of the explicit hydrogen ligand of the center, or -1 if it has none.
     * Parity is counted without this ligand.
     */
    public int getExplicitHydrogenIndex() {
        return explicitHydrogenIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TetrahedralStereoDescriptor)) {
            return false;
        }
        TetrahedralStereoDescriptor other = (TetrahedralStereoDescriptor) o;
        // The hydrogen index takes part in equality. Two descriptors with the same value and part
        // differ if only one of them records an explicit hydrogen.
        return value == other.value && part.equals(other.part)
                && explicitHydrogenIndex == other.explicitHydrogenIndex;
    }

    @Override
    public int hashCode() {
        // This hashes the same three fields that equals compares, which keeps the two consistent.
        return Objects.hash(value, part, explicitHydrogenIndex);
    }

    @Override
    public String toString() {
        // The hydrogen index is left out, so descriptors that are unequal only by that index print
        // the same.
        return "TETRAHEDRAL " + value + " " + part;
    }
}
