/*
 * Builds 3D grids of a weighted volume-overlap score between two molecules, one grid for each pair
 * of types whose weight in col is positive, and stores them as molecule properties. The shared
 * TypePairIterator walks the index pairs over typesOfShape1 and typesOfShape2 and skips
 * zero-weight pairs. fillVolData resets it and calls volData for each pair. volData sizes a box
 * from both shapes' extents widened by margin, then samples value at each bin-spaced point by
 * summing the atomic and product overlap constraints. bin and margin must be set before volData is
 * called, because they fix the grid.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.Molecule;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;

public class VolumeOverlapGrid extends VolumeOverlap {

    /**
     * Multiplier applied to every nonzero value returned by value; it changes grid values, not
     * point spacing.
     */
    float scaleVis = 100f;
    /**
     * Padding added beyond the combined extent of both shapes on each side of every axis.
     */
    private float margin = 1f;
    /**
     * Spacing between grid points on all three axes; halving it raises the point count about
     * eightfold.
     */
    private float bin = 0.5f;
    /**
     * One instance is shared with getIterator, and fillVolData resets it, so any walk in progress
     * through getIterator restarts.
     */
    private final TypePairIterator it = new TypePairIterator();

    public VolumeOverlapGrid(AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException {
        super(am1, am2);
    }

    public void setBin(float bin) {
        this.bin = bin;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    /**
     * Gives the union of the two shapes' extents on axis i: the smaller of the two minima, or the
     * larger of the two maxima, using type ty1 in sum1 and ty2 in sum2.
     */
    double getMinMax(int i, boolean max, int ty1, int ty2) {
        double v1 = sum1.getMinMax(i, max, ty1);
        double v2 = sum2.getMinMax(i, max, ty2);
        if (max) {
            return Math.max(v1, v2);
        }
        return Math.min(v1, v2);

    }

    /**
     * Yields type pairs as [typesOfShape1[a], typesOfShape2[b]], but only those with a positive
     * weight. Here hasNext does the advancing, so it must be called before each next.
     */
    public class TypePairIterator implements Iterator<int[]> {

        private int[] nextIndexes = new int[2];
        private int[] ret = new int[2];

        private int getMaxPos(int i) {
            if (i == 0) {
                return typesOfShape1.length - 1;
            } else if (i == 1) {
                return typesOfShape2.length - 1;
            }
            throw new IllegalStateException("Index exceeded");
        }

        /**
         * Works like an odometer with index 0 turning fastest. With 2 types in shape 1 and 3 in
         * shape 2, the order is (0,0),(1,0),(0,1),(1,1),(0,2),(1,2). After the last pair
         * nextIndexes becomes null, and the following call sets ret to null.
         */
        private void calcNext() {
            if (nextIndexes == null) {
                ret = null;
                return;
            } else {
                ret[0] = typesOfShape1[nextIndexes[0]];
                ret[1] = typesOfShape2[nextIndexes[1]];
            }
            int i = 0;
            for (; i < nextIndexes.length; i++) {
                if (nextIndexes[i] == getMaxPos(i)) {
                    nextIndexes[i] = 0;
                } else {
                    break;
                }
            }
            if (i == nextIndexes.length) {
                nextIndexes = null;
            } else {
                nextIndexes[i] = nextIndexes[i] + 1;
            }
            // A pair with weight zero or below is skipped by recursing to the next one. This may
            // end with ret null if no weighted pair remains.
            try {
                double w = col.getWeight(ret[0], ret[1]);
                if (w > 0) {
                    return;
                } else {
                    calcNext();
                }
            } catch (AlignmentException ali) {
                throw new IllegalStateException(ali);
            }
        }

        @Override
        public boolean hasNext() {
            calcNext();
            return ret != null;
        }

        @Override
        public int[] next() {
            // Returns the same array each time; the next hasNext overwrites it, so callers must
            // copy it to keep a pair.
            return ret;
        }

        /**
         * Restarts the iteration, whether or not it has finished. Once the end is reached
         * nextIndexes and ret are null, so they are allocated again here.
         */
        public void reset() {
            if (nextIndexes == null) {
                nextIndexes = new int[2];
            }
            Arrays.fill(nextIndexes, 0);
            if (ret == null) {
                ret = new int[2];
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Each pair's grid is stored on m under the key VOLUMETRIC_DATA:type1_type2, and m itself is
     * returned.
     */
    public Molecule fillVolData(Molecule m) throws AlignmentException {
        it.reset();
        while (it.hasNext()) {
            int[] p = it.next();
            VolumetricData vol = volData(p[0], p[1]);
            m.properties().set("VOLUMETRIC_DATA:" + p[0] + "_" + p[1], vol);
        }
        return m;
    }

    /**
     * Returns 0 for a pair without positive weight. Otherwise each constraint is set to the type
     * pair and weight before its value at crd is added, and the sum is multiplied by scaleVis.
     */
    double value(double[] crd, int i1, int i2) throws AlignmentException {
        double f = 0;
        double w = col.getWeight(i1, i2);
        if (w > 0.0) {
            for (VolumeOverlapConstraint vc : atomicOverlaps) {
                vc.calcTypeScale(i1, i2, am1.getColors());
                vc.setCurrentColorWeight(w);
                f += vc.getValue(crd);
            }
            for (VolumeOverlapConstraint vc : productOverlaps) {
                vc.calcTypeScale(i1, i2, am1.getColors());
                vc.setCurrentColorWeight(w);
                f += vc.getValue(crd);
            }
            f *= scaleVis;
        }
        return f;
    }

    public void setScaleVis(float scaleVis) {
        this.scaleVis = scaleVis;
    }

    public VolumetricData volData(int type1, int type2) throws AlignmentException {
        initConstraints();
        double[] crdPos = new double[3];
        float[] step = new float[]{bin, bin, bin};
        float[][] axes = new float[][]{new float[]{bin, 0, 0}, new float[]{0, bin, 0}, new float[]{0, 0, bin}};
        float origo[] = new float[3];
        origo[0] = (float) (getMinMax(0, false, type1, type2) - margin);
        double maxX = getMinMax(0, true, type1, type2) + margin;
        origo[1] = (float) (getMinMax(1, false, type1, type2) - margin);
        double maxY = getMinMax(1, true, type1, type2) + margin;
        origo[2] = (float) (getMinMax(2, false, type1, type2) - margin);
        double maxZ = getMinMax(2, true, type1, type2) + margin;
        // Point counts are truncated. With an x extent of -2..3, margin 1 and bin 0.5, origo is
        // -3, maxX is 4 and sizeX is 14, so points run from -3 to 3.5.
        int sizeX = (int) ((maxX - origo[0]) / bin);
        int sizeY = (int) ((maxY - origo[1]) / bin);
        int sizeZ = (int) ((maxZ - origo[2]) / bin);
        int tot = sizeZ * sizeY * sizeX;
        System.err.println("total gridpoint : "+tot);
        int c = 0;
        // The grid is indexed [z][y][x], while the loops run x outermost.
        float[][][] grid = new float[sizeZ][sizeY][sizeX];
        double last = Double.MAX_VALUE;
        DecimalFormat d = new DecimalFormat("0.");
        for (int ix = 0; ix < sizeX; ix++) {
            crdPos[0] = origo[0] + ix * bin;
            for (int iy = 0; iy < sizeY; iy++) {
                crdPos[1] = origo[1] + iy * bin;
                for (int iz = 0; iz < sizeZ; iz++) {
                    crdPos[2] = origo[2] + iz * bin;
                    grid[iz][iy][ix] = (float) value(crdPos, type1, type2);
                    c++;
                    double per = (((double)c)/((double)tot))*100.0;
                    // A progress line is printed whenever the percentage crosses a multiple of 10,
                    // because the remainder then drops below the previous one. The first point
                    // always prints, since last starts at MAX_VALUE.
                    if (per%10.0<last ) System.err.println(d.format(per)+"%");
                    last = per%10.0;
                }
            }
        }
        return new VolumetricData(axes, step, origo, grid);
    }
    
    public TypePairIterator getIterator() {
        return it;
    }
}
