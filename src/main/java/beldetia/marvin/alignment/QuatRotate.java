package beldetia.marvin.alignment;

import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;

/**
 * Maps a rotation vector, with angle = its length, to a quaternion and gives rotation-matrix
 * derivatives. The work buffers are reused, so one instance must not be shared across threads, and
 * returned objects are overwritten by the next call.
 */
class QuatRotate {

    private static final double CUTOFF_ANGLE = Math.PI;
    private static final double MIN_ANGLE = 0.01;
    private final double[] prods = new double[9];
    private final Quaternion q = new Quaternion();

    private final double[] dqdvi = new double[4]; // dq/d(third component of the ith vector)
    private final Quaternion dqdv = new Quaternion();

    private final Matrix3x3 dRdVi = new Matrix3x3();
    private final double[] jcol = new double[3];
    private final double[] v = new double[3];
    private final double[][] jstore = new double[3][3];
    private final Matrix3x3 dRdV3XVab = new Matrix3x3();

    /**
     * Scales v in place only; theta is a local copy, so callers keep their own theta. For example
     * theta=3*pi/2 gives v scaled by 1-2pi/(3pi/2) = -1/3, an angle of pi/2 in the opposite
     * direction.
     */
    private void checkParametrization(double[] v, double theta) {
        /**
         * Here we decide in which branch of the rotation vector map we are, and
         * if necessary transform into the proper branch
         */
        if (theta > CUTOFF_ANGLE) {
            double fac = theta;
            if (theta > 2.0 * Math.PI) { // check if the theta angle is above 2 PI
                theta = theta % (2.0 * Math.PI);
                fac = theta / fac;
                CoordinateCalculation.mul(v, fac); // reduce to the [-PI,PI] branch
            }
            if (theta > Math.PI) { // check 2nd branch
                fac = theta;
                theta = 2 * Math.PI - theta;
                fac = 1 - 2 * Math.PI / fac;
                CoordinateCalculation.mul(v, fac); // reduce to the 1st
            }
        }
    }

    /**
     * Changes v in place; afterwards it holds the vector part of the quaternion. The shared q is
     * returned.
     */
    public Quaternion getExpM(double[] v, double theta) {
        checkParametrization(v, theta);
        if (theta > CUTOFF_ANGLE) {
            theta = CoordinateCalculation.getLength(v);
        }

        // The cosine and sine use the reduced angle, the length of v after
        // checkParametrization rescales it.
        double cosp = Math.cos(0.5 * theta);
        double sinp = Math.sin(0.5 * theta);

        // Near zero sin(theta/2)/theta goes to 0.5 + theta^2/48, its Taylor series, which avoids
        // 0/0.
        if (theta < MIN_ANGLE) { // for small angles we use a series expansion to avoid the divison by zero
            CoordinateCalculation.mul(v, 0.5 + theta * theta / 48.0);
        } else {
            CoordinateCalculation.mul(v, sinp / theta);
        }
        q.setParams(v[0], v[1], v[2], cosp);
        q.updateNorm();

        return q;
    }

    /**
     * Return the derivative of the quaternion with respect to a vector
     * component. We have dq/dv{1-3} from v{1-3} and dq/dtheta from theta, and
     * putting it together;
     *
     * dq/dvi = (dq/dvi + dq/dtheta (dtheta/dvi) = (vi/theta) dq/dtheta + dq/dvi
     * (dtheta/dvi) dtheta/dvi = vi/theta dq/dtheta = -0.5*v_i*sin(theta/2)
     * dq/dvj = vij/theta dq/dtheta i != j
     */
    private Quaternion getdQdV3i(double[] v, int i, double theta) {
        double cosp = Math.cos(0.5 * theta);
        double sinp = Math.sin(0.5 * theta);
        // Only 0..2 are valid; i2 and i3 are the other two axes in cyclic order.
        if (i < 0 || i >= 3) {
            throw new UnsupportedOperationException("Derivative index is wrong !");
        }
        int i2 = (i + 1) % 3;
        int i3 = (i + 2) % 3;
        if (theta < MIN_ANGLE) { // to avoid divisions by zero
            double tsinc = 0.5 + theta * theta / 48.0;
            // This series term stands for the d/dtheta of sin(theta/2)/theta, divided by theta,
            // near zero.
            double vterm = v[i] * (theta * theta / 40.0 - 1.0) / 24.0;
            dqdvi[3] = -0.5 * v[i] * tsinc;
            dqdvi[i] = v[i] * vterm + tsinc;
            dqdvi[i2] = v[i2] * vterm;
            dqdvi[i3] = v[i3] * vterm;
        } else {
            double ang = 1.0 / theta;
            double ang2 = v[i] * ang * ang;
            double sang = sinp * ang;
            double cterm = ang2 * (0.5 * cosp - sang);
            dqdvi[3] = -0.5 * v[i] * sang;
            dqdvi[i] = cterm * v[i] + sang;
            dqdvi[i2] = cterm * v[i2];
            dqdvi[i3] = cterm * v[i3];
        }
        dqdv.setParams(dqdvi[0], dqdvi[1], dqdvi[2], dqdvi[3]);
        dqdv.updateNorm();
        return dqdv;
    }

    /**
     * Derivative of the rotation matrix from the quaternion and its
     * derivative with respect to one vector component.
     */
    private Matrix3x3 getdRdV3i(Quaternion q, Quaternion dQdV3i) {
        // Terms for the derivative of the quaternion rotation matrix; setParams puts them in
        // row-major order.
        prods[0] = -4.0 * q.u * dQdV3i.u; // Gdx
        prods[1] = -4.0 * q.v * dQdV3i.v; // Gdy
        prods[2] = -4.0 * q.w * dQdV3i.w; // Gdz
        prods[3] = 2.0 * (q.u * dQdV3i.v + q.v * dQdV3i.u); // Gxy
        prods[4] = 2.0 * (q.s * dQdV3i.w + q.w * dQdV3i.s); // Gzs
        prods[5] = 2.0 * (q.u * dQdV3i.w + q.w * dQdV3i.u); // Gxz
        prods[6] = 2.0 * (q.v * dQdV3i.s + q.s * dQdV3i.v); // Gys
        prods[7] = 2.0 * (q.w * dQdV3i.v + q.v * dQdV3i.w); // Gyz
        prods[8] = 2.0 * (q.s * dQdV3i.u + q.u * dQdV3i.s); // Gxs
        dRdVi.setParams(prods[1] + prods[2], prods[3] - prods[4], prods[5] + prods[6], prods[3] + prods[4], prods[0] + prods[2], prods[7] - prods[8], prods[5] - prods[6], prods[7] + prods[8], prods[0] + prods[1]);
        return dRdVi;
    }

    /**
     * @param vx 1st input vector component
     * @param vy 2nd vector component
     * @param vz 3rd vector component
     * @param vab the vector difference
     * @return the negated Jacobian to each vector component.
     *
     * J = [dR/dV1 | dR/dV2 | dR/dV3](Vab)
     */
    public Matrix3x3 getdRdV3XVab(double vx, double vy, double vz, double[] vab) {
        // Copies into the buffer v, so the caller's components are left unchanged.
        v[0] = vx;
        v[1] = vy;
        v[2] = vz;
        // The rotation angle is the vector's length.
        double theta = CoordinateCalculation.getLength(v);
        checkParametrization(v, theta);
        theta = CoordinateCalculation.getLength(v);
        double cosp = Math.cos(0.5 * theta);
        double sinp = Math.sin(0.5 * theta);

        // Same step as getExpM, but v keeps the rotation vector, which the
        // derivative terms below read.
        double scale;
        if (theta < MIN_ANGLE) {
            scale = 0.5 + theta * theta / 48.0;
        } else {
            scale = sinp / theta;
        }
        q.setParams(v[0] * scale, v[1] * scale, v[2] * scale, cosp);
        q.updateNorm();

        // This inlines getdQdV3i and getdRdV3i for each of the three vector components.
        for (int i = 0; i < 3; i++) { // assuming 3 vector params, regardless of the theta
            int i2 = (i + 1) % 3;
            int i3 = (i + 2) % 3;
            if (theta < MIN_ANGLE) // to avoid divisions by zero
            {
                double tsinc = 0.5 + theta * theta / 48.0;
                double vterm = v[i] * (theta * theta / 40.0 - 1.0) / 24.0;
                dqdvi[3] = -0.5 * v[i] * tsinc;
                dqdvi[i] = v[i] * vterm + tsinc;

                dqdvi[i2] = v[i2] * vterm;
                dqdvi[i3] = v[i3] * vterm;
            } else {
                double ang = 1.0 / theta;
                double ang2 = v[i] * ang * ang;
                double sang = sinp * ang;
                double cterm = ang2 * (0.5 * cosp - sang);
                dqdvi[3] = -0.5 * v[i] * sang;

                dqdvi[i] = cterm * v[i] + sang;

                dqdvi[i2] = cterm * v[i2];
                dqdvi[i3] = cterm * v[i3];
            }
            dqdv.setParams(dqdvi[0], dqdvi[1], dqdvi[2], dqdvi[3]);
            dqdv.updateNorm();
            Quaternion dQdV3i = dqdv;

            prods[0] = -4.0 * q.u * dQdV3i.u; // Gdx
            prods[1] = -4.0 * q.v * dQdV3i.v; // Gdy
            prods[2] = -4.0 * q.w * dQdV3i.w; // Gdz
            prods[3] = 2.0 * (q.u * dQdV3i.v + q.v * dQdV3i.u);// Gxy
            prods[4] = 2.0 * (q.s * dQdV3i.w + q.w * dQdV3i.s);// Gzs
            prods[5] = 2.0 * (q.u * dQdV3i.w + q.w * dQdV3i.u);// Gxz
            prods[6] = 2.0 * (q.v * dQdV3i.s + q.s * dQdV3i.v);// Gys
            prods[7] = 2.0 * (q.w * dQdV3i.v + q.v * dQdV3i.w);// Gyz
            prods[8] = 2.0 * (q.s * dQdV3i.u + q.u * dQdV3i.s);// Gxs

            dRdVi.setParams(prods[1] + prods[2], prods[3] - prods[4], prods[5] + prods[6], prods[3] + prods[4], prods[0] + prods[2], prods[7] - prods[8], prods[5] - prods[6], prods[7] + prods[8], prods[0] + prods[1]);

            Matrix3x3 dRdV3i = dRdVi;
            // Column i of the Jacobian is (dR/dv_i)*vab.
            dRdV3i.multiplyByVec(vab, jcol);
            jstore[0][i] = jcol[0];
            jstore[1][i] = jcol[1];
            jstore[2][i] = jcol[2];
        }
       dRdV3XVab.setParams(jstore[0][0],jstore[0][1],jstore[0][2],jstore[1][0],jstore[1][1],jstore[1][2],jstore[2][0],jstore[2][1],jstore[2][2]);
        // Negated as the javadoc above states.
        dRdV3XVab.multiplyByScalar(-1.0);
         return dRdV3XVab;
    }
}
