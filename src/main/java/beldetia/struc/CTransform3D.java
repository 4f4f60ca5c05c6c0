package beldetia.struc;

import java.io.Serializable;

/**
 * A 4x4 affine transformation matrix acting on column vectors: a point p is mapped to M p.
 * {@link #mul(CTransform3D)} multiplies from the right, so in <code>a.mul(b)</code> the transform
 * <code>b</code> is applied first.
 */
public class CTransform3D implements Cloneable, Serializable {

    private static final long serialVersionUID = -3528937458712043562L;

    /**
     * Tolerance for treating an element as zero in is3d and a scale as vanishing in setScale.
     */
    private static final double EPS = 1e-12;

    public double m00, m01, m02, m03;
    public double m10, m11, m12, m13;
    public double m20, m21, m22, m23;
    /**
     * For affine transforms the last row is 0 0 0 1. transform() divides by w when it is anything
     * else.
     */
    public double m30, m31, m32, m33;

    /**
     * Creates the identity transform.
     */
    public CTransform3D() {
        setIdentity();
    }

    /**
     * Creates a copy of t.
     */
    public CTransform3D(CTransform3D t) {
        set(t);
    }

    /**
     * Copies the elements of t into this transform.
     */
    public void set(CTransform3D t) {
        m00 = t.m00; m01 = t.m01; m02 = t.m02; m03 = t.m03;
        m10 = t.m10; m11 = t.m11; m12 = t.m12; m13 = t.m13;
        m20 = t.m20; m21 = t.m21; m22 = t.m22; m23 = t.m23;
        m30 = t.m30; m31 = t.m31; m32 = t.m32; m33 = t.m33;
    }

    public void setIdentity() {
        m00 = 1; m01 = 0; m02 = 0; m03 = 0;
        m10 = 0; m11 = 1; m12 = 0; m13 = 0;
        m20 = 0; m21 = 0; m22 = 1; m23 = 0;
        m30 = 0; m31 = 0; m32 = 0; m33 = 1;
    }

    /**
     * Sets this to this * t, so that t is applied before the original transform.
     */
    public void mul(CTransform3D t) {
        // Both operands are copied out before any field is written, so t may be this itself;
        // a.mul(a) squares a.
        double[][] a = toArray(this), b = toArray(t), c = new double[4][4];
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                double s = 0;
                for (int k = 0; k < 4; ++k) {
                    s += a[i][k] * b[k][j];
                }
                c[i][j] = s;
            }
        }
        fromArray(c);
    }

    /**
     * Transforms p in place.
     */
    public void transform(DPoint3 p) {
        double x = m00 * p.x + m01 * p.y + m02 * p.z + m03;
        double y = m10 * p.x + m11 * p.y + m12 * p.z + m13;
        double z = m20 * p.x + m21 * p.y + m22 * p.z + m23;
        double w = m30 * p.x + m31 * p.y + m32 * p.z + m33;
        // w = 1 skips the division, and w = 0 leaves x, y, z undivided instead of making them
        // infinite. Example: m33 = 2 and the rest of the row 0 maps (2, 4, 6) to (1, 2, 3).
        if (w != 1 && w != 0) {
            x /= w;
            y /= w;
            z /= w;
        }
        p.x = x;
        p.y = y;
        p.z = z;
    }

    /**
     * Sets the translation part, leaving the rest unchanged.
     */
    public void setTranslation(double x, double y, double z) {
        m03 = x;
        m13 = y;
        m23 = z;
    }

    /**
     * Sets the translation part to the vector p, leaving the rest unchanged.
     */
    public void setTranslation(DPoint3 p) {
        setTranslation(p.x, p.y, p.z);
    }

    /**
     * Sets the upper 3x3 part to a rotation by <code>angle</code> radians around the axis
     * (x, y, z) (right-hand rule), leaving the translation unchanged. The axis need not be
     * normalized.
     */
    public void setRotation(double x, double y, double z, double angle) {
        double l = Math.sqrt(x * x + y * y + z * z);
        // A zero-length axis falls back to the z axis instead of dividing by zero.
        if (l == 0) {
            x = 0;
            y = 0;
            z = 1;
        } else {
            x /= l;
            y /= l;
            z /= l;
        }
        // Rodrigues' formula with a unit axis. Example: axis z and angle pi/2 give m00 = 0, m01 =
        // -1, m10 = 1, so (1, 0, 0) goes to (0, 1, 0).
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        m00 = t * x * x + c;     m01 = t * x * y - s * z; m02 = t * x * z + s * y;
        m10 = t * x * y + s * z; m11 = t * y * y + c;     m12 = t * y * z - s * x;
        m20 = t * x * z - s * y; m21 = t * y * z + s * x; m22 = t * z * z + c;
    }

    /**
     * Sets the translation so that the point c stays fixed under the linear part of the
     * transform, which thus rotates (scales) around c.
     */
    public void setRotationCenter(DPoint3 c) {
        // The translation is c minus L c, so M c = c. Example: a 90 degree z rotation around (1,
        // 0, 0) has L c = (0, 1, 0) and translation (1, -1, 0).
        m03 = c.x - (m00 * c.x + m01 * c.y + m02 * c.z);
        m13 = c.y - (m10 * c.x + m11 * c.y + m12 * c.z);
        m23 = c.z - (m20 * c.x + m21 * c.y + m22 * c.z);
    }

    /**
     * Sets this to the pure rotation Rz(c) Ry(b) Rx(a): rotation around the x axis by a, then
     * around y by b, then around z by c (radians).
     * @see #getEuler()
     */
    public void setEuler(double a, double b, double c) {
        double ca = Math.cos(a), sa = Math.sin(a);
        double cb = Math.cos(b), sb = Math.sin(b);
        double cc = Math.cos(c), sc = Math.sin(c);
        // This clears the translation and the last row, so the result is a pure rotation.
        setIdentity();
        m00 = cc * cb; m01 = cc * sb * sa - sc * ca; m02 = cc * sb * ca + sc * sa;
        m10 = sc * cb; m11 = sc * sb * sa + cc * ca; m12 = sc * sb * ca - cc * sa;
        m20 = -sb;     m21 = cb * sa;                m22 = cb * ca;
    }

    /**
     * Returns the Euler angles {a, b, c} of the rotation part (scale removed), in the convention
     * of {@link #setEuler(double, double, double)}.
     */
    public double[] getEuler() {
        double s = getScale();
        if (s == 0) {
            return new double[3];
        }
        // Dividing by the uniform scale leaves the entries of the rotation. This holds when all
        // three axes are scaled alike.
        double r20 = m20 / s, r21 = m21 / s, r22 = m22 / s, r10 = m10 / s, r00 = m00 / s;
        // The clamp keeps asin from returning NaN when rounding puts the value just beyond plus or
        // minus 1.
        double b = Math.asin(Math.max(-1.0, Math.min(1.0, -r20)));
        double a, c;
        if (Math.abs(Math.cos(b)) > 1e-9) {
            a = Math.atan2(r21, r22);
            c = Math.atan2(r10, r00);
        } else {
            // gimbal lock: only a - c (or a + c) is determined
            a = Math.atan2(-m12 / s, m11 / s);
            // With c pinned to 0, the whole remaining rotation around the shared axis is reported
            // in a.
            c = 0;
        }
        return new double[] {a, b, c};
    }

    /**
     * Returns the uniform scale factor, the cube root of the absolute determinant of the upper
     * 3x3 part (a reflection, such as the y flip of screen coordinates, does not make it
     * negative; see {@link #determinant()} for that).
     */
    public double getScale() {
        // cbrt keeps the sign, so a mirror with scale 2 has det -8 and cbrt -2, and abs makes that
        // 2.
        return Math.abs(Math.cbrt(det3()));
    }

    /**
     * Rescales the upper 3x3 part so that its scale factor has absolute value s, keeping the
     * rotation, any reflection and the translation.
     */
    public void setScale(double s) {
        double old = getScale();
        // A near-zero scale cannot be rescaled by a ratio. The linear part becomes s times the
        // identity, and any rotation is lost.
        if (old < EPS) {
            m00 = s; m01 = 0; m02 = 0;
            m10 = 0; m11 = s; m12 = 0;
            m20 = 0; m21 = 0; m22 = s;
            return;
        }
        // Example: old = 2 and s = 3 give f = 1.5. Every linear entry is multiplied by f, so det3
        // grows by f cubed.
        double f = s / old;
        m00 *= f; m01 *= f; m02 *= f;
        m10 *= f; m11 *= f; m12 *= f;
        m20 *= f; m21 *= f; m22 *= f;
    }

    /**
     * Determinant of the whole 4x4 matrix.
     */
    public double determinant() {
        double[][] a = toArray(this);
        double d = 0;
        for (int j = 0; j < 4; ++j) {
            // Laplace expansion along the first row with alternating signs. Zero entries skip
            // their minor.
            double s = ((j & 1) == 0 ? 1 : -1) * a[0][j];
            if (s != 0) {
                d += s * minor3(a, 0, j);
            }
        }
        return d;
    }

    /**
     * Determinant of the 2x2 part acting on x and y.
     */
    public double determinant2D() {
        return m00 * m11 - m01 * m10;
    }

    /**
     * Returns true if the transform mixes the z coordinate with x or y, that is, it rotates out
     * of the xy plane.
     */
    public boolean is3d() {
        // Only the terms coupling z with x or y count. Scaling z (m22) or translating along z does
        // not make a transform 3D.
        return Math.abs(m02) > EPS || Math.abs(m12) > EPS || Math.abs(m20) > EPS
                || Math.abs(m21) > EPS;
    }

    /**
     * Inverts this transform in place. A singular matrix is left unchanged.
     */
    public void invert() {
        double[][] a = toArray(this), inv = new double[4][4];
        for (int i = 0; i < 4; ++i) {
            inv[i][i] = 1;
        }
        // Gauss-Jordan elimination with partial pivoting. The row operations that reduce a to the
        // identity, applied to inv, turn it into the inverse.
        for (int col = 0; col < 4; ++col) {
            int piv = col;
            for (int r = col + 1; r < 4; ++r) {
                if (Math.abs(a[r][col]) > Math.abs(a[piv][col])) {
                    piv = r;
                }
            }
            // Only local arrays have changed at this point; fromArray runs just at the end, so
            // returning leaves the fields untouched.
            if (Math.abs(a[piv][col]) < 1e-300) {
                return;
            }
            // Rows of a and inv are swapped together so they stay in step.
            double[] tmp = a[col]; a[col] = a[piv]; a[piv] = tmp;
            tmp = inv[col]; inv[col] = inv[piv]; inv[piv] = tmp;
            double d = a[col][col];
            for (int j = 0; j < 4; ++j) {
                a[col][j] /= d;
                inv[col][j] /= d;
            }
            for (int r = 0; r < 4; ++r) {
                if (r != col && a[r][col] != 0) {
                    double f = a[r][col];
                    for (int j = 0; j < 4; ++j) {
                        a[r][j] -= f * a[col][j];
                        inv[r][j] -= f * inv[col][j];
                    }
                }
            }
        }
        fromArray(inv);
    }

    @Override
    public CTransform3D clone() {
        // Copies through the copy constructor, so no CloneNotSupportedException needs handling.
        return new CTransform3D(this);
    }

    @Override
    public String toString() {
        return "[" + m00 + " " + m01 + " " + m02 + " " + m03 + "; "
                + m10 + " " + m11 + " " + m12 + " " + m13 + "; "
                + m20 + " " + m21 + " " + m22 + " " + m23 + "; "
                + m30 + " " + m31 + " " + m32 + " " + m33 + "]";
    }

    private double det3() {
        return m00 * (m11 * m22 - m12 * m21) - m01 * (m10 * m22 - m12 * m20)
                + m02 * (m10 * m21 - m11 * m20);
    }

    private static double minor3(double[][] a, int row, int col) {
        // The 3x3 minor is filled row by row, skipping the given row and column.
        double[] m = new double[9];
        int k = 0;
        for (int i = 0; i < 4; ++i) {
            if (i == row) {
                continue;
            }
            for (int j = 0; j < 4; ++j) {
                if (j != col) {
                    m[k++] = a[i][j];
                }
            }
        }
        return m[0] * (m[4] * m[8] - m[5] * m[7]) - m[1] * (m[3] * m[8] - m[5] * m[6])
                + m[2] * (m[3] * m[7] - m[4] * m[6]);
    }

    private static double[][] toArray(CTransform3D t) {
        return new double[][] {
            {t.m00, t.m01, t.m02, t.m03},
            {t.m10, t.m11, t.m12, t.m13},
            {t.m20, t.m21, t.m22, t.m23},
            {t.m30, t.m31, t.m32, t.m33}};
    }

    private void fromArray(double[][] a) {
        m00 = a[0][0]; m01 = a[0][1]; m02 = a[0][2]; m03 = a[0][3];
        m10 = a[1][0]; m11 = a[1][1]; m12 = a[1][2]; m13 = a[1][3];
        m20 = a[2][0]; m21 = a[2][1]; m22 = a[2][2]; m23 = a[2][3];
        m30 = a[3][0]; m31 = a[3][1]; m32 = a[3][2]; m33 = a[3][3];
    }
}
