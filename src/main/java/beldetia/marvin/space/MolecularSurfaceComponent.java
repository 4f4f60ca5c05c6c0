package beldetia.marvin.space;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.space.grid.Grid;
import beldetia.marvin.space.grid.IsoSurface;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.ColorPaletteUtil;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

/**
 * The surface of one or more molecules (or chains), or an isosurface of volumetric data.
 * Molecular surfaces are built on a grid around the atoms and triangulated where the field crosses
 * zero:
 * <ul>
 * <li>1 "van der Waals": the union of the atoms' van der Waals spheres;</li>
 * <li>2 "Solvent-accessible": the spheres grown by the probe radius;</li>
 * <li>3 "Blobby": a sum of Gaussians, one per atom, so that nearby atoms melt together;</li>
 * <li>4 "Connolly": the solvent-excluded surface, where the probe touches the atoms;</li>
 * <li>5 isosurface: where volumetric data (a cube file, a shape) equals the threshold.</li>
 * </ul>
 * The surface can be coloured by its nearest atoms (atom type, residue, chain, secondary structure,
 * rainbow, B-factor), by the electrostatic potential of the atoms' charges, or by a property grid
 * mapped onto it ({@link #mapPropertyToSurface}); the last two go through a palette.
 */
public class MolecularSurfaceComponent extends GraphicComponent {
    public static final int VDW_SURFACE = 1;
    public static final int SAS_SURFACE = 2;
    public static final int BLOBBY_SURFACE = 3;
    public static final int CONNOLLY_SURFACE = 4;
    public static final int ISO_SURFACE = 5;

    /** The threshold of isosurfaces made without one (the scene's default iso value). */
    public static final float DEFAULT_THRESHOLD = 0.018f;

    private static final float MARGIN = 2f;

    private final List<MoleculeIterators.MoleculeInterface> molecules = new ArrayList<>();
    private VolumetricData volumetricData;
    private float threshold = DEFAULT_THRESHOLD;
    private int surfaceType;
    private float probeRadius = 1.4f;
    private float resolution = 0.55f;
    private boolean autoResolution = true;
    private String quality = "Medium";
    private boolean simplification;
    private String colorType = "Constant";
    private String surfaceDrawType;
    private int palette = ColorPaletteUtil.RED_WHITE_BLUE;
    private ProgressBarInterface progressBar;

    private SurfaceComponent surface;
    private float[] vertices = new float[0];
    private float[] normals = new float[0];
    private int[] triangles = new int[0];
    private float[] mappedValues;
    private double minMapped;
    private double maxMapped;
    private boolean colorMapperEnabled;
    private Boolean exclusiveDrawing;

    /**
     * A surface of molecules ({@link MoleculeIterators.MoleculeInterface}s, e.g. chains and
     * ligands); it is built when {@link #setSurfaceType} names its kind.
     */
    public MolecularSurfaceComponent(List mols) {
        // Every element must be a MoleculeInterface, or the cast fails. Nothing is built until
        // setSurfaceType is called.
        for (Object o : mols)
            molecules.add((MoleculeIterators.MoleculeInterface) o);
        setName("Surface");
    }

    /** The isosurface of volumetric data at a threshold, around a molecule (may be null). */
    public MolecularSurfaceComponent(MoleculeIterators.MoleculeInterface mif, VolumetricData vd, float threshold) {
        if (mif != null)
            molecules.add(mif);
        volumetricData = vd;
        this.threshold = threshold;
        surfaceType = ISO_SURFACE;
        setName("Isosurface");
        // Isosurfaces are built at once, from the volumetric data.
        build();
    }

    /** The isosurface of a molecule's volumetric data at the default threshold. */
    public MolecularSurfaceComponent(MoleculeComponent mc, VolumetricData vd) {
        this(mc, vd, DEFAULT_THRESHOLD);
    }

    @Override
    public void setProgressBar(ProgressBarInterface progressBar) {
        this.progressBar = progressBar;
    }

    /** The kind of surface by its menu name ("van der Waals", "Solvent-accessible", "Blobby", "Connolly"); builds it. */
    public void setSurfaceType(String type) {
        if (type.equalsIgnoreCase("van der Waals"))
            surfaceType = VDW_SURFACE;
        else if (type.toLowerCase().startsWith("solvent"))
            surfaceType = SAS_SURFACE;
        else if (type.equalsIgnoreCase("Blobby"))
            surfaceType = BLOBBY_SURFACE;
        else if (type.equalsIgnoreCase("Connolly"))
            surfaceType = CONNOLLY_SURFACE;
        else
            throw new IllegalArgumentException("Unknown surface type: " + type);
        build();
    }

    /** 1 van der Waals, 2 solvent accessible, 3 blobby, 4 Connolly, 5 isosurface (0 before it is built). */
    public int getSurfaceType() {
        return surfaceType;
    }

    /** The level of an isosurface. */
    public float getSurfaceThreshold() {
        return threshold;
    }

    private float gridSpacing() {
        // An explicit resolution is used only when auto resolution is off. Otherwise quality picks
        // the spacing, with Medium (0.55 Å) for any unknown name.
        if (!autoResolution)
            return resolution;
        if ("Low".equalsIgnoreCase(quality))
            return 0.8f;
        if ("High".equalsIgnoreCase(quality))
            return 0.35f;
        return 0.55f;
    }

    /** (Re)builds the triangles for the current type and settings, then colours them. */
    private void build() {
        if (surfaceType == 0)
            return;
        progress("Computing surface", 0);
        Grid grid;
        float level;
        if (surfaceType == ISO_SURFACE) {
            grid = new Grid(volumetricData);
            level = threshold;
        } else {
            grid = atomField();
            level = 0;
        }
        IsoSurface iso = new IsoSurface(grid, level);
        vertices = iso.getVertices();
        normals = iso.getNormals();
        triangles = iso.getTriangles();
        if (simplification)
            simplify();
        // New vertices make old per-vertex mapped values meaningless, so colouring falls back to
        // the colour type.
        mappedValues = null;
        colorMapperEnabled = false;
        createSurface();
        progress("Computing surface", 100);
    }

    private void progress(String msg, int percent) {
        if (progressBar != null) {
            progressBar.setMessage(msg);
            // The percentage is scaled to the bar's maximum: with a maximum of 1000, 80 % gives
            // 800.
            progressBar.setProgress(percent * progressBar.getMaximum() / 100);
        }
    }

    /** Atom positions, radii and the grid box. */
    private final class Atoms {
        final List<float[]> pos = new ArrayList<>();
        final List<Float> radius = new ArrayList<>();
        final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};

        Atoms() {
            for (MoleculeIterators.MoleculeInterface m : molecules) {
                MoleculeIterators.AtomIteratorInterface ai = m.getAtomIterator(false);
                for (ai.reset(); ai.hasNext(); ai.next()) {
                    float[] p = {(float) ai.getX(), (float) ai.getY(), (float) ai.getZ()};
                    float r = (float) PeriodicSystem.getVanDerWaalsRadius(ai.getAtomType());
                    // Elements with no positive van der Waals radius get 1.7 Å.
                    if (r <= 0)
                        r = 1.7f;
                    pos.add(p);
                    radius.add(r);
                    for (int c = 0; c < 3; c++) {
                        // The box bounds include each atom's radius, so whole spheres fit.
                        min[c] = Math.min(min[c], p[c] - r);
                        max[c] = Math.max(max[c], p[c] + r);
                    }
                }
            }
        }
    }

    /**
     * The field whose zero level is the surface: positive inside. For van der Waals and solvent
     * accessible surfaces it is the largest (radius - distance) over the atoms, for the blobby one
     * the Gaussian sum minus one, for the Connolly one the distance from the nearest probe centre
     * minus the probe radius.
     */
    private Grid atomField() {
        Atoms atoms = new Atoms();
        // A surface of zero atoms would have an empty box.
        if (atoms.pos.isEmpty())
            throw new IllegalStateException("No atoms for the surface");
        float h = gridSpacing();
        // The probe radius widens the box only for the solvent-accessible and Connolly surfaces,
        // whose spheres grow by it; MARGIN keeps grid points outside the surface on every side, so
        // the zero crossing is closed.
        float pad = MARGIN + (surfaceType == VDW_SURFACE || surfaceType == BLOBBY_SURFACE ? 0 : probeRadius);
        float[] origin = new float[3];
        int[] n = new int[3];
        for (int c = 0; c < 3; c++) {
            origin[c] = atoms.min[c] - pad;
            // Points run from origin to at least max + pad, both ends included. A span of 10 Å at
            // h = 0.55 gives ceil(18.18) + 1 = 20 points, covering 10.45 Å.
            n[c] = (int) Math.ceil((atoms.max[c] + pad - origin[c]) / h) + 1;
        }
        float[][][] f = new float[n[0]][n[1]][n[2]];
        float extra = surfaceType == VDW_SURFACE || surfaceType == BLOBBY_SURFACE ? 0 : probeRadius;
        // The max field starts below any value an atom writes (an atom writes at least -2h within
        // its reach), so untouched points stay outside. The blobby field is a sum, so it starts at
        // 0.
        fill(f, surfaceType == BLOBBY_SURFACE ? 0 : -pad - 1);
        for (int a = 0; a < atoms.pos.size(); a++) {
            float[] p = atoms.pos.get(a);
            float r = atoms.radius.get(a) + extra;
            // A Gaussian at 2.5 r adds exp(-5.25), about 0.005, so it is cut off there. The sphere
            // fields only need r + 2h, enough for the zero crossing and the points around it to
            // hold real distances.
            float reach = surfaceType == BLOBBY_SURFACE ? 2.5f * r : r + 2 * h;
            int[] lo = new int[3], hi = new int[3];
            for (int c = 0; c < 3; c++) {
                // The reach is clamped to the grid, so atoms near the box edge never index outside
                // it.
                lo[c] = Math.max(0, (int) Math.floor((p[c] - reach - origin[c]) / h));
                hi[c] = Math.min(n[c] - 1, (int) Math.ceil((p[c] + reach - origin[c]) / h));
            }
            for (int i = lo[0]; i <= hi[0]; i++) {
                float dx = origin[0] + i * h - p[0];
                for (int j = lo[1]; j <= hi[1]; j++) {
                    float dy = origin[1] + j * h - p[1];
                    for (int k = lo[2]; k <= hi[2]; k++) {
                        float dz = origin[2] + k * h - p[2];
                        float d2 = dx * dx + dy * dy + dz * dz;
                        if (surfaceType == BLOBBY_SURFACE)
                            f[i][j][k] += (float) Math.exp(-(d2 / (r * r) - 1));
                        else
                            f[i][j][k] = Math.max(f[i][j][k], r - (float) Math.sqrt(d2));
                    }
                }
            }
            // Progress is reported every 200 atoms and reaches at most 80 % while filling.
            if (a % 200 == 0)
                progress("Computing surface", 80 * a / atoms.pos.size());
        }
        if (surfaceType == BLOBBY_SURFACE) {
            for (float[][] x : f)
                for (float[] y : x)
                    for (int k = 0; k < y.length; k++)
                        y[k] -= 1;
        } else if (surfaceType == CONNOLLY_SURFACE) {
            // The Connolly field starts from the solvent-accessible one, because the probe radius
            // was added to every atom above.
            f = excludedField(f, n, h);
        }
        float[][] axes = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        return new Grid(origin, axes, new float[] {h, h, h}, f);
    }

    private static void fill(float[][][] f, float v) {
        for (float[][] x : f)
            for (float[] y : x)
                java.util.Arrays.fill(y, v);
    }

    /**
     * From the solvent-accessible field to the solvent-excluded one: every grid point outside the
     * accessible region next to it is a probe centre; a point is inside the excluded surface when
     * it is farther than the probe radius from all probe centres.
     */
    private float[][][] excludedField(float[][][] sas, int[] n, float h) {
        // Distances are capped at probeRadius + 2h, so a point far from every probe centre ends at
        // 2h inside. With probe 1.4 and h 0.55, reach is ceil(2.5 / 0.55) = 5 cells, an 11³ block
        // per probe centre.
        float big = probeRadius + 2 * h;
        float[][][] d = new float[n[0]][n[1]][n[2]];
        fill(d, big);
        int reach = (int) Math.ceil(big / h);
        for (int i = 0; i < n[0]; i++) {
            for (int j = 0; j < n[1]; j++) {
                for (int k = 0; k < n[2]; k++) {
                    // Probe centres are outside points (value ≤ 0) that share a face with an
                    // inside point, i.e. the accessible surface snapped to the grid.
                    if (sas[i][j][k] > 0 || !nextToInside(sas, n, i, j, k))
                        continue;
                    for (int a = Math.max(0, i - reach); a <= Math.min(n[0] - 1, i + reach); a++) {
                        for (int b = Math.max(0, j - reach); b <= Math.min(n[1] - 1, j + reach); b++) {
                            for (int c = Math.max(0, k - reach); c <= Math.min(n[2] - 1, k + reach); c++) {
                                // Distances are measured between grid points, so they are exact
                                // only up to the grid spacing.
                                float dist = h * (float) Math.sqrt((a - i) * (a - i) + (b - j) * (b - j) + (c - k) * (c - k));
                                if (dist < d[a][b][c])
                                    d[a][b][c] = dist;
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < n[0]; i++)
            for (int j = 0; j < n[1]; j++)
                for (int k = 0; k < n[2]; k++)
                    d[i][j][k] = sas[i][j][k] > 0 ? d[i][j][k] - probeRadius : -probeRadius;
        return d;
    }

    private static boolean nextToInside(float[][][] f, int[] n, int i, int j, int k) {
        // Only the six face neighbours count; the bounds checks keep edge points from indexing
        // outside the grid.
        return (i > 0 && f[i - 1][j][k] > 0) || (i + 1 < n[0] && f[i + 1][j][k] > 0)
                || (j > 0 && f[i][j - 1][k] > 0) || (j + 1 < n[1] && f[i][j + 1][k] > 0)
                || (k > 0 && f[i][j][k - 1] > 0) || (k + 1 < n[2] && f[i][j][k + 1] > 0);
    }

    /**
     * Reduces the triangles by clustering: vertices in the same cell of a grid twice as coarse as
     * the surface's are merged into their mean; triangles that collapse are dropped.
     */
    public void surfaceSimplification() {
        // Each call coarsens the current triangles again. Mapped values are per vertex, so they no
        // longer fit and are cleared.
        simplify();
        if (mappedValues != null)
            mappedValues = null;
        colorMapperEnabled = false;
        createSurface();
    }

    private void simplify() {
        float cell = 2 * gridSpacing();
        Map<Long, Integer> clusters = new HashMap<>();
        int nv = vertices.length / 3;
        int[] map = new int[nv];
        List<float[]> sums = new ArrayList<>();
        for (int v = 0; v < nv; v++) {
            // Three 21-bit cell indices are packed into one long key. The mask keeps the low 21
            // bits of each index, so negative coordinates also give keys.
            long key = (((long) Math.floor(vertices[3 * v] / cell) & 0x1FFFFF) << 42)
                    | (((long) Math.floor(vertices[3 * v + 1] / cell) & 0x1FFFFF) << 21)
                    | ((long) Math.floor(vertices[3 * v + 2] / cell) & 0x1FFFFF);
            Integer c = clusters.get(key);
            if (c == null) {
                c = sums.size();
                clusters.put(key, c);
                // Slots 0 to 2 sum the positions, 3 to 5 the normals, and 6 counts the vertices.
                sums.add(new float[7]);
            }
            float[] s = sums.get(c);
            for (int k = 0; k < 3; k++) {
                s[k] += vertices[3 * v + k];
                s[3 + k] += normals[3 * v + k];
            }
            s[6]++;
            map[v] = c;
        }
        float[] nvtx = new float[sums.size() * 3];
        float[] nnrm = new float[sums.size() * 3];
        for (int c = 0; c < sums.size(); c++) {
            float[] s = sums.get(c);
            float len = (float) Math.sqrt(s[3] * s[3] + s[4] * s[4] + s[5] * s[5]);
            for (int k = 0; k < 3; k++) {
                nvtx[3 * c + k] = s[k] / s[6];
                // Merged normals are renormalised. Opposite normals that cancel give a zero normal
                // instead of dividing by zero.
                nnrm[3 * c + k] = len == 0 ? 0 : s[3 + k] / len;
            }
        }
        int[] tri = new int[triangles.length];
        int t = 0;
        for (int i = 0; i < triangles.length; i += 3) {
            int a = map[triangles[i]], b = map[triangles[i + 1]], c = map[triangles[i + 2]];
            // A triangle is dropped when two of its corners fall into the same cluster. Only such
            // collapsed triangles are removed.
            if (a != b && b != c && a != c) {
                tri[t++] = a;
                tri[t++] = b;
                tri[t++] = c;
            }
        }
        vertices = nvtx;
        normals = nnrm;
        // The triangle array is trimmed to the ones kept.
        triangles = java.util.Arrays.copyOf(tri, t);
    }

    /** Puts the triangles into a drawable surface and colours it. */
    private void createSurface() {
        SurfaceComponent s = new SurfaceComponent(vertices.length / 3, triangles.length / 3);
        s.manuallySetNormals(true);
        for (int v = 0; v < vertices.length / 3; v++) {
            s.putVertex(vertices[3 * v], vertices[3 * v + 1], vertices[3 * v + 2]);
            s.putNormal(normals[3 * v], normals[3 * v + 1], normals[3 * v + 2]);
        }
        for (int i = 0; i < triangles.length; i += 3)
            s.putTriangle(triangles[i], triangles[i + 1], triangles[i + 2]);
        // The old surface releases its GL resources only when a GL context exists.
        if (surface != null && gl != null)
            surface.onRemoveGraphicComponent();
        surface = s;
        surface.setColor(color);
        // A new SurfaceComponent is created on every build, so draw type, exclusive drawing and GL
        // are reapplied to it.
        if (surfaceDrawType != null)
            surface.setDrawType(surfaceDrawType);
        if (exclusiveDrawing != null)
            surface.setExclusiveDrawing(exclusiveDrawing);
        if (gl != null)
            surface.setGL(gl, glu);
        boundingBox.clear();
        for (int v = 0; v < vertices.length / 3; v++)
            boundingBox.setWithCondition(vertices[3 * v], vertices[3 * v + 1], vertices[3 * v + 2]);
        boundingBox.ready();
        applyColors();
    }

    /** Colours the vertices by the current colour type (constant colour when nothing else applies). */
    private void applyColors() {
        if (surface == null)
            return;
        // Mapped values win over the colour type. Without molecules, nearest-atom colours have no
        // atoms to use, so the constant colour is used instead.
        if (mappedValues != null) {
            paintMapped();
            return;
        }
        if (colorType.equalsIgnoreCase("Constant") || molecules.isEmpty()) {
            surface.coloring(false);
            surface.setColor(color);
            return;
        }
        if (colorType.equalsIgnoreCase("Electrostatic Potential")) {
            mapValues(electrostaticPotential(), true);
            return;
        }
        surface.coloring(true);
        NearestAtoms near = new NearestAtoms();
        for (int v = 0; v < vertices.length / 3; v++)
            surface.putColor(near.colorAt(vertices[3 * v], vertices[3 * v + 1], vertices[3 * v + 2]));
    }

    /** The molecules' atoms, for looking up the atom nearest to a vertex. */
    private final class NearestAtoms {
        final List<float[]> pos = new ArrayList<>();
        final List<MoleculeIterators.MoleculeInterface> owner = new ArrayList<>();
        final List<Integer> index = new ArrayList<>();
        final List<Integer> chain = new ArrayList<>();
        final Map<Long, List<Integer>> cells = new HashMap<>();
        /**
         * Atoms are binned in cubes of 4 Å for the nearest-atom lookup.
         */
        static final float CELL = 4f;
        Palette bfactors;
        Palette rainbow;

        NearestAtoms() {
            float bmin = Float.MAX_VALUE, bmax = -Float.MAX_VALUE;
            for (int m = 0; m < molecules.size(); m++) {
                MoleculeIterators.MoleculeInterface mi = molecules.get(m);
                MoleculeIterators.AtomIteratorInterface ai = mi.getAtomIterator(false);
                for (ai.reset(); ai.hasNext(); ai.next()) {
                    float[] p = {(float) ai.getX(), (float) ai.getY(), (float) ai.getZ()};
                    int a = pos.size();
                    pos.add(p);
                    owner.add(mi);
                    index.add(ai.current());
                    // The chain colour uses the polymer's chain number, and otherwise the
                    // molecule's position in the list.
                    chain.add(mi instanceof PolymerVisualizer ? ((PolymerVisualizer) mi).getChainNumber() : m);
                    cells.computeIfAbsent(cellKey(p[0], p[1], p[2]), x -> new ArrayList<>()).add(a);
                    float bf = mi.getAtomProperty().getBFactor(ai.current());
                    bmin = Math.min(bmin, bf);
                    bmax = Math.max(bmax, bf);
                }
            }
            bfactors = new Palette(ColorPaletteUtil.BLUE_WHITE_RED, bmin, bmax);
            // Rainbow colours follow the atom order. The upper bound is at least 1, so a single
            // atom still gives a non-empty range.
            rainbow = new Palette(ColorPaletteUtil.RAINBOW, 0, Math.max(1, pos.size() - 1));
        }

        long cellKey(float x, float y, float z) {
            return (((long) Math.floor(x / CELL) & 0x1FFFFF) << 42) | (((long) Math.floor(y / CELL) & 0x1FFFFF) << 21)
                    | ((long) Math.floor(z / CELL) & 0x1FFFFF);
        }

        int nearest(float x, float y, float z) {
            int best = -1;
            float bd = Float.MAX_VALUE;
            // Rings of 1, 2 and 3 cells are searched (cubes of 3, 5 and 7 cells), stopping at the
            // first that holds any atom. A vertex with no atom in its 7³ block returns -1 and is
            // coloured silver.
            for (int r = 1; r <= 3 && best < 0; r++) {
                int cx = (int) Math.floor(x / CELL), cy = (int) Math.floor(y / CELL), cz = (int) Math.floor(z / CELL);
                for (int i = cx - r; i <= cx + r; i++)
                    for (int j = cy - r; j <= cy + r; j++)
                        for (int k = cz - r; k <= cz + r; k++) {
                            List<Integer> l = cells.get((((long) i & 0x1FFFFF) << 42) | (((long) j & 0x1FFFFF) << 21) | ((long) k & 0x1FFFFF));
                            if (l == null)
                                continue;
                            for (int a : l) {
                                float[] p = pos.get(a);
                                float d = (p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y) + (p[2] - z) * (p[2] - z);
                                if (d < bd) {
                                    bd = d;
                                    best = a;
                                }
                            }
                        }
            }
            return best;
        }

        byte[] colorAt(float x, float y, float z) {
            int a = nearest(x, y, z);
            if (a < 0)
                return Colors.silver;
            MoleculeIterators.AtomPropertyInterface props = owner.get(a).getAtomProperty();
            int i = index.get(a);
            String t = colorType;
            if (t.equalsIgnoreCase("Atom Type"))
                return Colors.getCPKByteColor(props.getType(i));
            if (t.equalsIgnoreCase("Residue Type"))
                return Colors.getResidueByteColor(props.getResidueTypeId(i));
            if (t.equalsIgnoreCase("Chain Type"))
                return Colors.getChainColor(chain.get(a));
            if (t.equalsIgnoreCase("Secondary Structure Type"))
                return Colors.getSecondaryTypeColor(props.getSecondaryStructureType(i));
            if (t.equalsIgnoreCase("B-factor"))
                return bfactors.getByteColor(props.getBFactor(i));
            if (t.equalsIgnoreCase("Rainbow"))
                return rainbow.getByteColor(a);
            return toBytes(color);
        }
    }

    private static byte[] toBytes(float[] c) {
        // Components from 0 to 1 scale to 0 to 127, so 1.0 gives 127.
        return new byte[] {(byte) Math.round(c[0] * 127), (byte) Math.round(c[1] * 127), (byte) Math.round(c[2] * 127)};
    }

    /** Coulomb potential (e/Å) of the atoms' partial (or formal) charges at each vertex. */
    private float[] electrostaticPotential() {
        List<float[]> q = new ArrayList<>();
        for (MoleculeIterators.MoleculeInterface m : molecules) {
            MoleculeIterators.AtomIteratorInterface ai = m.getAtomIterator(true);
            MoleculeIterators.AtomPropertyInterface props = m.getAtomProperty();
            for (ai.reset(); ai.hasNext(); ai.next()) {
                float charge;
                try {
                    // Any failure to read a partial charge falls back to the atom's formal charge.
                    // Zero charges are skipped, since they add nothing.
                    charge = props.getPartialAtomCharge(ai.current());
                } catch (Exception e) {
                    charge = props.getCharge(ai.current());
                }
                if (charge != 0)
                    q.add(new float[] {(float) ai.getX(), (float) ai.getY(), (float) ai.getZ(), charge});
            }
        }
        float[] values = new float[vertices.length / 3];
        for (int v = 0; v < values.length; v++) {
            double phi = 0;
            for (float[] c : q) {
                double dx = vertices[3 * v] - c[0], dy = vertices[3 * v + 1] - c[1], dz = vertices[3 * v + 2] - c[2];
                // The distance is clamped at 0.5 Å, so a vertex on a charge gets at most 2q. No
                // Coulomb constant is applied, so a +1 charge 2 Å away adds 0.5. The cost is
                // vertices × charges.
                phi += c[3] / Math.max(0.5, Math.sqrt(dx * dx + dy * dy + dz * dz));
            }
            values[v] = (float) phi;
        }
        return values;
    }

    /** Colours the surface by the values of a property grid at its vertices. */
    public void mapPropertyToSurface(Grid grid) {
        // Values are sampled at the current vertices. Rebuilding or simplifying clears them.
        float[] values = new float[vertices.length / 3];
        for (int v = 0; v < values.length; v++)
            values[v] = grid.getValue(vertices[3 * v], vertices[3 * v + 1], vertices[3 * v + 2]);
        mapValues(values, false);
    }

    /** Colours the surface by volumetric data (e.g. a potential from a cube file) at its vertices. */
    public void mapPropertyToSurface(VolumetricData vd) {
        mapPropertyToSurface(new Grid(vd));
    }

    /**
     * When symmetric, the range is made symmetric about zero so that zero gets the palette's
     * middle colour: min -0.3 and max 0.1 become -0.3 to 0.3. With no values the range is 0 to 0.
     */
    private void mapValues(float[] values, boolean symmetric) {
        mappedValues = values;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (float v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        if (values.length == 0)
            min = max = 0;
        if (symmetric) {
            double m = Math.max(Math.abs(min), Math.abs(max));
            min = -m;
            max = m;
        }
        minMapped = min;
        maxMapped = max;
        colorMapperEnabled = true;
        paintMapped();
    }

    private void paintMapped() {
        if (surface == null)
            return;
        Palette p = new Palette(palette, (float) minMapped, (float) maxMapped);
        surface.coloring(true);
        for (float v : mappedValues)
            surface.putColor(p.getByteColor(v));
    }

    /** True while the surface is coloured by values through a palette. */
    public boolean isColorMapperEnabled() {
        return colorMapperEnabled;
    }

    public double getMinimumMappedValue() {
        return minMapped;
    }

    public double getMaximumMappedValue() {
        return maxMapped;
    }

    /** Recolours mapped values with a built-in palette of {@link ColorPaletteUtil}. */
    public void setPalette(int id) {
        // Negative palette ids are ignored and the current palette is kept.
        if (id < 0)
            return;
        palette = id;
        if (mappedValues != null)
            paintMapped();
    }

    /** The id of the palette mapped values are coloured with. */
    public int getPalette() {
        return palette;
    }

    public void setExclusiveDrawing(boolean b) {
        exclusiveDrawing = b;
        if (surface != null)
            surface.setExclusiveDrawing(b);
    }

    @Override
    public void setColor(float[] c) {
        super.setColor(c);
        // The surface takes the new colour only under constant colouring, so per-vertex colours
        // are not overwritten. The stored colour is still used by later builds.
        if (surface != null && mappedValues == null && colorType.equalsIgnoreCase("Constant"))
            surface.setColor(c);
    }

    @Override
    public void setColor(float r, float g, float b) {
        setColor(new float[] {r, g, b});
    }

    @Override
    public void setColor(Color c) {
        setColor(Utils.fromColor(c));
    }

    /**
     * Surface draw properties: "Quality", "Surface.ProbeRadius", "Surface.Resolution",
     * "Surface.AutoResolution", "Surface.Simplification" (used by the next build),
     * "Surface.IsoValue" (rebuilds an isosurface at that magnitude, keeping its sign),
     * "Surface.Color", "Surface.ColorType", "Surface.DrawType", "Surface.Palette".
     */
    @Override
    public void setDrawProperty(String name, String value) {
        if (value == null)
            return;
        // Quality, probe radius, resolution and simplification are only stored and take effect at
        // the next build.
        storeDrawProperty(name, value);
        switch (name) {
            case "Quality": quality = value; break;
            case "Surface.ProbeRadius": probeRadius = Float.parseFloat(value); break;
            case "Surface.Resolution": resolution = Float.parseFloat(value); break;
            case "Surface.AutoResolution": autoResolution = Boolean.parseBoolean(value); break;
            case "Surface.Simplification": simplification = Boolean.parseBoolean(value); break;
            case "Surface.IsoValue":
                if (surfaceType == ISO_SURFACE) {
                    // Only the magnitude is taken, and the current threshold's sign is kept: with
                    // a threshold of -0.02, "0.05" gives -0.05. The surface is rebuilt only when
                    // the threshold changes.
                    float v = Math.abs(Float.parseFloat(value));
                    float t = threshold < 0 ? -v : v;
                    if (t != threshold) {
                        threshold = t;
                        build();
                    }
                }
                break;
            case "Surface.Color":
                colorType = "Constant";
                mappedValues = null;
                colorMapperEnabled = false;
                // The value is decoded by Color.decode, e.g. "#FF0000". Choosing a colour also
                // switches back to constant colouring.
                setColor(Color.decode(value));
                applyColors();
                break;
            case "Surface.ColorType":
                colorType = value;
                // Any other colour type drops mapped values so that nearest-atom colours apply.
                if (!value.equalsIgnoreCase("Electrostatic Potential"))
                    mappedValues = null;
                colorMapperEnabled = false;
                applyColors();
                break;
            case "Surface.DrawType":
                surfaceDrawType = value;
                if (surface != null)
                    surface.setDrawType(value);
                // "Off" hides the component, and no other draw type makes it visible again.
                if (value.equals("Off"))
                    visible = false;
                break;
            case "Surface.Palette":
                setPalette(ColorPaletteUtil.getBuiltInPaletteId(value));
                break;
            default:
                break;
        }
    }

    @Override
    public void setGL(GL2 gl, GLU glu) {
        super.setGL(gl, glu);
        if (surface != null)
            surface.setGL(gl, glu);
    }

    @Override
    public void setRotateMatrix(float[] matrix) {
        super.setRotateMatrix(matrix);
        if (surface != null)
            surface.setRotateMatrix(matrix);
    }

    @Override
    public void setVisible(boolean v) {
        super.setVisible(v);
        if (surface != null)
            surface.setVisible(v);
    }

    @Override
    public void draw() {
        // The component's own visibility is checked as well as the surface's, since "Off" sets
        // only this component's flag.
        if (surface != null && visible)
            surface.draw();
    }

    @Override
    public boolean hasTransparentPart() {
        return surface != null && surface.hasTransparentPart();
    }

    @Override
    public void drawTransparentPart() {
        if (surface != null && visible)
            surface.drawTransparentPart();
    }

    /** Surfaces are not picked; clicks go through to the atoms. */
    @Override
    protected void drawSelection(int mode) {
    }

    @Override
    public void onRemoveGraphicComponent() {
        super.onRemoveGraphicComponent();
        if (surface != null && gl != null)
            surface.onRemoveGraphicComponent();
        surface = null;
    }
}
