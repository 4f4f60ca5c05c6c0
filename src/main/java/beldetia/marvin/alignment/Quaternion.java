/*
 * Represents a rotation as an unnormalized quaternion (u, v, w, s) with two caches: n, the inverse
 * squared norm, and r, the rotation matrix built without dividing by the norm. rotate applies r
 * and then scales by n, which gives the rotation of the unit quaternion. setAxisAndAngle and
 * setEulerXYZ refresh both caches, but setParams and getParamsFrom only store values, so
 * updateNorm and updateRotationMatrix must follow them. Per-parameter derivative matrices are
 * built into the shared gradientMatrix, which dXYZdparam then applies to a point.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.text.DecimalFormat;

class Quaternion implements RotationByAngles {

    double u, v;
    double w = 0.0;
    double s = 1.0;

    /**
     * Inverse squared norm 1/(u²+v²+w²+s²), kept current by updateNorm.
     */
    double n;
    Matrix3x3 r;
    /**
     * Scratch matrices reused by every createGradientMatrix call, so gradientMatrix holds only the
     * last parameter's derivative.
     */
    Matrix3x3 dRdPar;
    Matrix3x3 gradientMatrix;
    double[] gradientTemp = new double[3];

    public Quaternion() {
        r = new Matrix3x3();
        dRdPar = new Matrix3x3();
        gradientMatrix = new Matrix3x3();
        updateNorm();
        updateRotationMatrix();
    }

    @Override
    protected Quaternion clone()  {
        Quaternion q = new Quaternion();
        // getParamsFrom only copies u, v, w, s, while new Quaternion() already holds n and r for
        // the identity. The caches are therefore recomputed from the copied parameters.
        q.getParamsFrom(this);
        q.updateNorm();
        q.updateRotationMatrix();
		return q;
    }

    @Override
    public String toString()  {
        // m is 1/|q|, so the second group of printed values is the unit quaternion.
        double m = Math.sqrt(n);
        return " " + u + " " + v + " " + w + " " + s + "\n normalized: " + u * m + " " + v * m + " " + w * m + " "
               + s * m;
    }

    void getParamsFrom(Quaternion q) {
        setParams(q.u, q.v, q.w, q.s);
	}

    void setParams(double u, double v, double w, double s) {
        this.u = u;
        this.v = v;
        this.w = w;
        this.s = s;
	}

    public void setAxisAndAngle(double axisX, double axisY, double axisZ, double angle)  {
        double l = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
        if (l < 1.0e-4) {
            throw new UnsupportedOperationException("Axis length approaches zero");
		}
        double cos = MolGeom.cos(angle / 2);
        // Dividing by l normalizes the axis, so the result has unit norm: axis (0, 0, 2) gives (0,
        // 0, sin(angle/2), cos(angle/2)).
        double sin = MolGeom.sin(angle / 2) / l;
        setParams(axisX * sin, axisY * sin, axisZ * sin, cos);
        updateRotationMatrix();
        updateNorm();
	}

    public double getS() {
        return s;
	}

    public double getU() {
        return u;
	}

    public double getV() {
        return v;
	}

    public double getW() {
        return w;
	}

    @Override
    public void setEulerXYZ(double phi, double theta, double psi)  {
        double cp = MolGeom.cos(phi / 2);
        double ct = MolGeom.cos(theta / 2);
        double cf = MolGeom.cos(psi / 2);
        double sp = MolGeom.sin(phi / 2);
        double st = MolGeom.sin(theta / 2);
        double sf = MolGeom.sin(psi / 2);
        // Products of half-angle sines and cosines compose the three axis rotations into one
        // quaternion of unit norm.
        setParams (sp * ct * cf - cp * st * sf, cp * st * cf + sp * ct * sf, cp * ct * sf - sp * st * cf, cp * ct * cf
                   + sp * st * sf);
        updateRotationMatrix();
        updateNorm();
	}

    void updateRotationMatrix() {
        // Quaternion-to-matrix formula with s as the scalar part; the entries grow with the
        // squared norm, which rotate cancels by multiplying with n.
        r.setParams(s * s + u * u - v * v - w * w, 2 * (u * v - s * w), 2 * (u * w + s * v), 2 * (u * v + s * w), s
                    * s - u * u + v * v - w * w, 2 * (v * w - s * u), 2 * (u * w - s * v), 2 * (v * w + s * u), s * s
                    - u * u - v * v + w * w);
	}

    public String angleAndAxis() {
        double m = Math.sqrt(n);
        // s·m is cos(theta/2), so acos gives half the angle; dividing the normalized vector part
        // by sin(theta/2) recovers a unit axis, and for the identity (u = v = w = 0) this is 0/0,
        // printed as NaN.
        double theta = Math.acos(s * m) * 2;
        double myU = u * m / Math.sin(theta / 2);
        double myV = v * m / Math.sin(theta / 2);
        double myW = w * m / Math.sin(theta / 2);
        DecimalFormat df = new DecimalFormat("0.000");
        return "theta: " + MolGeom.forHumans(theta) + " { " + df.format(myU) + " " + df.format(myV) + " " + df.format(myW)
               + " }";
	}

    /**
     * Derivative of n·R with respect to one parameter p: 2n·M − 2p·n²·R, where M holds R's partial
     * derivatives halved and factor is p, since dn/dp = −2p·n². It reads r and n, so both must be
     * current.
     */
    private void createGradientMatrixX(double r00, double r01, double r02, double r10, double r11, double r12,
                                       double r20, double r21, double r22, double factor) {
        dRdPar.setParams(r00, r01, r02, r10, r11, r12, r20, r21, r22);
        dRdPar.multiplyByScalar(2 * n);
        gradientMatrix.getParamsFrom(r);
        gradientMatrix.multiplyByScalar(-factor * 2 * n * n);
        gradientMatrix.add(dRdPar);
	}

    void createGradientMatrixS() {
        // The entries are dR/ds halved, e.g. dR00/ds = 2s and dR01/ds = −2w; the u, v and w
        // variants follow the same pattern.
        createGradientMatrixX(s, -w, v, w, s, -u, -v, u, s, s);
	}

    void createGradientMatrixU() {
        createGradientMatrixX(u, v, w, v, -u, -s, w, s, -u, u);
	}

    void createGradientMatrixV() {
        createGradientMatrixX(-v, u, s, u, v, w, -s, w, -v, v);
	}

    void createGradientMatrixW() {
        createGradientMatrixX(-w, -s, u, s, -w, v, u, v, w, w);
	}

    @Override
    public double[] rotate(double[] x) {
        x = r.mulAndWriteBack(x);
        // Scaling by n makes this a true rotation for any nonzero norm, so points keep their
        // length.
        x[0] *= n; x[1] *= n; x[2] *= n;
        return x;
	}

    double[] dXYZdparam(double[] x) {
        // Uses the matrix from the last createGradientMatrix call, so that call must come first
        // for the wanted parameter.
        gradientTemp = gradientMatrix.multiplyByVec(x, gradientTemp);
        return gradientTemp;
	}

    void updateNorm() {
        double d = u * u + v * v + w * w + s * s;
        if (d < 0.00001) {
            throw new UnsupportedOperationException(" Axis length approaches zero: " + d);
		}
        n = 1.0 / d;
	}

    void multiply(Quaternion other)  {
        double newU = -w * other.v + v * other.w;
        double newV = w * other.u - u * other.w;
        double newW = -v * other.u + u * other.v;
        newU += s * other.u + other.s * u;
        newV += s * other.v + other.s * v;
        newW += s * other.w + other.s * w;
        double sNew = other.s * s - u * other.u - v * other.v - w * other.w;
        u = newU;
        v = newV;
        w = newW;
        s = sNew;
        throw new UnsupportedOperationException("Not sure if this is ok.");
	}

}
