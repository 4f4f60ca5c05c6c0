package beldetia.marvin.calculations;

/**
 * An explicit hydrogen atom of a plugin's input molecule, kept so that it can be put back on the
 * result molecule after the calculation made hydrogens implicit: the index of the atom it is
 * bonded to, its mass number and its coordinates.
 */
public class HydrogenData {

    private final int parentIndex;
    private final int massno;
    private final double x;
    private final double y;
    private final double z;

    /**
     * All fields are final and set only here, so an instance never changes after construction.
     */
    public HydrogenData(int parentIndex, int massno, double x, double y, double z) {
        this.parentIndex = parentIndex;
        this.massno = massno;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Index of the atom the hydrogen is bonded to. */
    public int getParentIndex() {
        return parentIndex;
    }

    /** Mass number of the hydrogen, 0 for natural. */
    public int getMassno() {
        return massno;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
