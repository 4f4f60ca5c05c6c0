package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

/**
 * <p>A particle (e.g. a matrix) which express different rotations in Euler angles.
 *
 */
class EulerRotate implements RotationByAngles {
    Matrix3x3 r;

    public EulerRotate() {
        r = new Matrix3x3();
    }

    /**
     *
     * @param tx alpha
     * @param ty beta
     * @param tz gamma
     */
    @Override
    public void setEulerXYZ(double tx, double ty, double tz) {
        // The matrix equals Rz(tz) * Ry(ty) * Rx(tx), with rows written in order; its last row,
        // -s2, c2*s1, c1*c2, shows this.
        final double c1 = MolGeom.cos(tx);
        final double s1 = MolGeom.sin(tx);
        final double c2 = MolGeom.cos(ty);
        final double s2 = MolGeom.sin(ty);
        final double c3 = MolGeom.cos(tz);
        final double s3 = MolGeom.sin(tz);

        r.setParams(
                c2 * c3,
                c3 * s1 * s2 - c1 * s3,
                c1 * c3 * s2 + s1 * s3,
                c2 * s3,
                c1 * c3 + s1 * s2 * s3,
                c1 * s2 * s3 - c3 * s1,
                -s2,
                c2 * s1,
                c1 * c2);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.alignment.RotationByAngles#rotate(double[])
     */
    @Override
    public double[] rotate(double[] x) {
        // Callers should use the returned array rather than rely on x alone.
        x = r.mulAndWriteBack(x);
        return x;
    }
}
