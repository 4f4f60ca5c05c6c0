/*
 * Estimates molecular volume numerically by sampling a regular grid over the atoms' bounding box
 * and adding one small cube for each grid point that falls inside at least one atom's van der
 * Waals sphere. The constructor builds one sphere per atom and widens the box padding, and
 * volume() then scans the grid.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Computation of molecular volume by spherical grid.
 */
class MolecularVolumeGrid {

    /**
     * Padding added to each side of the bounding box; the constructor raises it to the largest
     * atomic radius so every sphere fits inside the box.
     */
    private float margin = 2.5f;
    /**
     * Grid spacing; each inside point adds bin cubed, 1e-6. A 10-unit-wide box holds 1000 points
     * per axis, 1e9 points in all.
     */
    private final float bin = 0.01f;
    private final Sphere[] sphere;

    private static class Sphere {
        double[] center;
        double radius;
        public Sphere(double[] center, double radius) {
            this.center = center;
            this.radius = radius;
        }

        public boolean isIn(double[] crdPos) {
            double r = MolGeom.getLength(center, crdPos);
            return r < radius;
        }
    }

    public MolecularVolumeGrid(Molecule m) {
        double[][] crd = MolGeom.getCoordniates(m);
        sphere = new Sphere[m.getAtomCount()];
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            double r = PeriodicSystem.getVanDerWaalsRadius(a.getAtno());
            if(margin < r) margin = (float) r;
            sphere[i] = new Sphere(crd[i], r);
        }
    }

    /**
     * Returns the smallest or largest center coordinate on axis i, seeding from the first sphere;
     * with no atoms it returns negative infinity.
     */
    private double getMinMax(int i, boolean max) {
        double val = Double.NEGATIVE_INFINITY;
        boolean first = true;
        for(Sphere s : sphere) {
            double c = s.center[i];
            if(first) {
                val = c;
                first = false;
            }
            if(max) {
                if(c > val) val = c;
            }else{
                if(c < val) val = c;
            }
        }
        return val;
    }

    public double volume(){
        double v = 0;
        double[] crdPos = new double[3];
        float[] origo = new float[3];
        origo[0] = (float)(getMinMax(0, false) - margin);
        double maxX = getMinMax(0, true) + margin;
        origo[1] = (float) (getMinMax(1, false) - margin);
        double maxY = getMinMax(1, true) + margin;
        origo[2] = (float) (getMinMax(2, false) - margin);
        double maxZ = getMinMax(2, true) + margin;

        // Casting truncates, so a partial last step on each axis is not sampled.
        int sizeX = (int) ((maxX - origo[0]) / bin);
        int sizeY = (int) ((maxY - origo[1]) / bin);
        int sizeZ = (int) ((maxZ - origo[2]) / bin);
        for(int ix = 0; ix < sizeX; ix++){
            crdPos[0] = origo[0] + ((float) ix)*bin;
            for(int iy = 0; iy < sizeY; iy++){
                crdPos[1] = origo[1] + ((float) iy)*bin;
                for(int iz = 0; iz < sizeZ; iz++){
                    crdPos[2] = origo[2] + ((float) iz)*bin;
                    v += getFunctionValue(crdPos);
                }
            }
        }
        return v;
    }

    private double getFunctionValue(double[] crdPos) {
        for(Sphere s : sphere){
            // Returns at the first containing sphere, so overlapping atoms count each point only
            // once.
            if(s.isIn(crdPos)) return bin*bin*bin;
        }
        return 0;
    }
}
