package beldetia.marvin.alignment;

/**
 * A rotation given by three Euler angles about the x, y and z axes, applied to points.
 */
interface RotationByAngles {

    /**
     * Sets the angles that later rotate calls use.
     */
    void setEulerXYZ(double x, double y, double z);

    /** Rotates the point {x, y, z} and returns the rotated point. */
    double[] rotate(double[] p);
}
