package beldetia.marvin.modelling.mm.mmff94;

/**
 * MMFF94 torsion term over the atoms i-j-k-l:
 * E = 0.5 (V1 (1 + cos phi) + V2 (1 - cos 2 phi) + V3 (1 + cos 3 phi)).
 * Its single internal coordinate is the dihedral angle (atoms i, j, k, l); the derivative is
 * dE/dphi per radian.
 */
public class TorsionComponent extends MMFFComponent {

    private final double v1, v2, v3;

    TorsionComponent(MMFF94 ff, int i, int j, int k, int l, double[] v) {
        super(ff, new int[] {i, j, k, l}, new InternalCoordinate(i, j, k, l));
        v1 = v[0];
        v2 = v[1];
        v3 = v[2];
    }

    @Override
    double calc(double[] crd, double[] grad) {
        double[] d = new double[12];
        double phi = dihedral(crd, atoms[0], atoms[1], atoms[2], atoms[3], d);
        // At phi = pi every term vanishes, so E = 0 whatever the barriers.
        double e = 0.5 * (v1 * (1 + Math.cos(phi)) + v2 * (1 - Math.cos(2 * phi)) + v3 * (1 + Math.cos(3 * phi)));
        double s = ff.torsionSwitch(crd, atoms, grad, e);
        // This is dE/dphi of the formula above, scaled by the same switch value s as the energy.
        derivative[0] = s * 0.5 * (-v1 * Math.sin(phi) + 2 * v2 * Math.sin(2 * phi) - 3 * v3 * Math.sin(3 * phi));
        if (grad != null) {
            add(grad, d, derivative[0]);
        }
        return e * s;
    }
}
