package beldetia.sss.search;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue;

import java.util.Arrays;

/**
 * One higher order stereo unit of a molecule: its kind, its value and the atoms that define it
 * (the ends of the cumulene, axis or bond, or the substituted bridge atom).
 */
public class HigherOrderStereoRecord {

    private final HigherOrderStereoType type;
    private final CIPValue value;
    private final int[] atoms;

    public HigherOrderStereoRecord(HigherOrderStereoType type, CIPValue value, int... atoms) {
        this.type = type;
        this.value = value;
        // The array is copied in and out, so callers cannot change a record; atoms[0] is the atom
        // its per-atom list is kept under.
        this.atoms = atoms.clone();
    }

    public HigherOrderStereoType getType() {
        return type;
    }

    /** A CisTransStereoValue, AxialStereoValue, AtropStereoValue or {@link BicycloStereoValue}. */
    public CIPValue getValue() {
        return value;
    }

    /** The indexes of the atoms that define the unit. */
    public int[] getAtoms() {
        // A copy: changing it leaves the record unchanged.
        return atoms.clone();
    }

    @Override
    public String toString() {
        return type + " " + value + " " + Arrays.toString(atoms);
    }
}
