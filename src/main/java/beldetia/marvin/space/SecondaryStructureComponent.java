package beldetia.marvin.space;

import beldetia.marvin.space.drawing.VectorUtil;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.ColorPaletteUtil;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL2;

/**
 * The backbone of the protein chains of a macromolecule drawn as a smooth curve through the
 * C-alpha atoms: a "Tube", a flat "Ribbon", or a "Cartoon" where helices and sheets are wide bands
 * and the rest is a thin tube. Coloured ("SecondaryStructure.ColorType") by secondary structure,
 * residue, chain, position (rainbow), B-factor or one constant colour.
 */
public class SecondaryStructureComponent extends GraphicComponent {
    /**
     * Spline samples per gap between two C-alpha atoms; a chain of n residues gives (n-1)*6+1
     * rings, e.g. 3 residues give 13.
     */
    private static final int SEGMENTS = 6;
    private static final int SIDES = 8;
    private static final float TUBE_RADIUS = 0.3f;
    private static final float HELIX_WIDTH = 1.1f;
    private static final float SHEET_WIDTH = 0.9f;
    private static final float RIBBON_WIDTH = 0.8f;
    private static final float THICKNESS = 0.15f;

    private final MacroMoleculeComponent mmc;
    private String drawTypeName = "Cartoon";
    private String colorType = "SecondaryStructure";
    /**
     * Display list id, 0 while none has been generated; listValid false makes the next draw
     * recompile it.
     */
    private int displayList;
    private boolean listValid;

    /** One chain's C-alpha trace. */
    private static final class Trace {
        final List<float[]> points = new ArrayList<>();
        final List<Integer> ssType = new ArrayList<>();
        final List<byte[]> colors = new ArrayList<>();
    }

    public SecondaryStructureComponent(MacroMoleculeComponent mmc) {
        this.mmc = mmc;
        modifiesOrigin = false;
        color = new float[] {0.8f, 0.8f, 0.8f};
        setName("Secondary structure");
        // The box covers every atom of every polymer, including hidden chains and non-protein
        // polymers, so it does not change when chains are hidden.
        for (MacroMoleculeComponent.MoleculeVisualizer mv : mmc.getComponents()) {
            if (mv instanceof PolymerVisualizer) {
                MoleculeIterators.AtomIteratorInterface ai = mv.getAtomIterator(false);
                for (ai.reset(); ai.hasNext(); ai.next())
                    boundingBox.setWithCondition(ai.getX(), ai.getY(), ai.getZ());
            }
        }
        boundingBox.ready();
    }

    private List<Trace> traces() {
        List<Trace> traces = new ArrayList<>();
        int residues = 0;
        for (MacroMoleculeComponent.MoleculeVisualizer mv : mmc.getComponents()) {
            if (mv instanceof PolymerVisualizer && ((PolymerVisualizer) mv).getPolymer() instanceof MacroMolecule.Protein)
                residues += ((MacroMolecule.Protein) ((PolymerVisualizer) mv).getPolymer()).getCAlphaAtomIterator().getCount();
        }
        // The range counts the residues of all protein chains, visible or not; Math.max keeps it
        // non-empty with zero or one residue.
        Palette rainbow = new Palette(ColorPaletteUtil.RAINBOW, 0, Math.max(1, residues - 1));
        // B-factor colours need the lowest and highest value of all drawn chains. So the first
        // pass records (trace index, residue index, value) with a silver placeholder, and the
        // palette is applied afterwards.
        float bmin = Float.MAX_VALUE, bmax = -Float.MAX_VALUE;
        List<float[]> bf = new ArrayList<>();
        int position = 0;
        for (MacroMoleculeComponent.MoleculeVisualizer mv : mmc.getComponents()) {
            if (!(mv instanceof PolymerVisualizer) || !mv.isVisible())
                continue;
            PolymerVisualizer pv = (PolymerVisualizer) mv;
            if (!(pv.getPolymer() instanceof MacroMolecule.Protein))
                continue;
            MacroMolecule.Protein protein = (MacroMolecule.Protein) pv.getPolymer();
            MacroMolecule.Protein.AtomIterator ca = protein.getCAlphaAtomIterator();
            MoleculeIterators.AtomPropertyInterface props = protein.getAtomProperty();
            Trace t = new Trace();
            for (ca.reset(); ca.hasNext(); ca.next()) {
                t.points.add(new float[] {(float) ca.getX(), (float) ca.getY(), (float) ca.getZ()});
                t.ssType.add(ca.getSecondaryStructureType());
                byte[] c;
                if (colorType.equalsIgnoreCase("Residue"))
                    c = Colors.getResidueByteColor(ca.getResidueType());
                else if (colorType.equalsIgnoreCase("Chain"))
                    c = Colors.getChainColor(pv.getChainNumber());
                else if (colorType.equalsIgnoreCase("Rainbow"))
                    c = rainbow.getByteColor(position);
                else if (colorType.equalsIgnoreCase("Constant"))
                    c = new byte[] {(byte) (color[0] * 127), (byte) (color[1] * 127), (byte) (color[2] * 127)};
                else if (colorType.equalsIgnoreCase("B-factor")) {
                    float b = props.getBFactor(ca.current());
                    bmin = Math.min(bmin, b);
                    bmax = Math.max(bmax, b);
                    // traces.size() is the index this chain will get once it is added below.
                    bf.add(new float[] {traces.size(), t.colors.size(), b});
                    c = Colors.silver;
                } else
                    c = Colors.getSecondaryTypeColor(ca.getSecondaryStructureType());
                t.colors.add(c);
                position++;
            }
            // A single point gives no spline segment, so chains with fewer than two C-alpha atoms
            // are not drawn.
            if (t.points.size() >= 2)
                traces.add(t);
        }
        if (!bf.isEmpty()) {
            Palette p = new Palette(ColorPaletteUtil.BLUE_WHITE_RED, bmin, bmax);
            for (float[] e : bf) {
                // Skips entries whose trace index is past the traces that were kept.
                if ((int) e[0] < traces.size())
                    traces.get((int) e[0]).colors.set((int) e[1], p.getByteColor(e[2]));
            }
        }
        return traces;
    }

    /** Catmull-Rom point between points i and i+1 at parameter t. */
    private static float[] spline(List<float[]> p, int i, float t) {
        // At chain ends the end point stands in for the missing neighbour, so the curve still
        // passes through every C-alpha: t=0 gives p1, t=1 gives p2.
        float[] p0 = p.get(Math.max(0, i - 1)), p1 = p.get(i), p2 = p.get(i + 1), p3 = p.get(Math.min(p.size() - 1, i + 2));
        float t2 = t * t, t3 = t2 * t;
        float[] r = new float[3];
        for (int c = 0; c < 3; c++) {
            r[c] = 0.5f * (2 * p1[c] + (-p0[c] + p2[c]) * t + (2 * p0[c] - 5 * p1[c] + 4 * p2[c] - p3[c]) * t2
                    + (-p0[c] + 3 * p1[c] - 3 * p2[c] + p3[c]) * t3);
        }
        return r;
    }

    private static float[] norm(float[] a) {
        float l = (float) Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        // A zero-length vector gives +z instead of NaN components.
        return l == 0 ? new float[] {0, 0, 1} : new float[] {a[0] / l, a[1] / l, a[2] / l};
    }

    /** Rebuilds the drawing of the traces, e.g. after the GL context or the draw settings changed. */
    public void reCreate() {
        listValid = false;
    }

    private void build() {
        // Generated once and reused; each rebuild recompiles the same id.
        if (displayList == 0)
            displayList = gl.glGenLists(1);
        gl.glNewList(displayList, GL2.GL_COMPILE);
        // Colours and widths are baked into the list, so any change of colour or draw type must
        // clear listValid.
        for (Trace t : traces())
            drawTrace(t);
        gl.glEndList();
        listValid = true;
    }

    private void drawTrace(Trace t) {
        List<float[]> p = t.points;
        List<float[]> centre = new ArrayList<>();
        List<Integer> residue = new ArrayList<>();
        for (int i = 0; i + 1 < p.size(); i++) {
            for (int s = 0; s < SEGMENTS; s++) {
                centre.add(spline(p, i, s / (float) SEGMENTS));
                // The first half of each gap takes the style and colour of residue i, the second
                // half those of residue i+1.
                residue.add(s < SEGMENTS / 2 ? i : i + 1);
            }
        }
        centre.add(p.get(p.size() - 1));
        residue.add(p.size() - 1);
        float[] prevSide = null;
        float[][] ring = null;
        byte[] prevColor = null;
        for (int k = 0; k < centre.size(); k++) {
            // Central difference of the neighbouring samples, one-sided at the two ends.
            float[] tangent = norm(VectorUtil.VSub(centre.get(Math.min(k + 1, centre.size() - 1)), centre.get(Math.max(k - 1, 0))));
            int r = residue.get(k);
            float[] toNext = VectorUtil.VSub(p.get(Math.min(r + 1, p.size() - 1)), p.get(Math.max(r - 1, 0)));
            // The part of the direction between the residue's neighbouring C-alphas that is
            // perpendicular to the tangent; this orients the band. If that direction is parallel
            // to the tangent, norm falls back to +z.
            float[] side = norm(VectorUtil.Cross(tangent, VectorUtil.Cross(toNext, tangent)));
            // Flips the side vector when it turns by more than 90 degrees from the previous ring,
            // so the band does not twist half a turn.
            if (prevSide != null && side[0] * prevSide[0] + side[1] * prevSide[1] + side[2] * prevSide[2] < 0)
                side = new float[] {-side[0], -side[1], -side[2]};
            prevSide = side;
            float[] up = norm(VectorUtil.Cross(tangent, side));
            float width = halfWidth(t.ssType.get(r));
            float[][] next = width > 0 ? band(centre.get(k), side, up, width) : tube(centre.get(k), side, up);
            byte[] c = t.colors.get(r);
            // Rings are joined only when they have the same vertex count. Where a tube (8) meets a
            // band (4), no strip is drawn between them.
            if (ring != null && ring.length == next.length)
                strip(ring, next, prevColor, c);
            ring = next;
            prevColor = c;
        }
    }

    /** Half width of the band at a residue, or 0 for a tube. */
    private float halfWidth(int ssType) {
        if (drawTypeName.equalsIgnoreCase("Tube"))
            return 0;
        if (drawTypeName.equalsIgnoreCase("Ribbon"))
            return RIBBON_WIDTH;
        if (ssType == MacroMolecule.HELIX)
            return HELIX_WIDTH;
        if (ssType == MacroMolecule.SHEET)
            return SHEET_WIDTH;
        // In Cartoon mode, coil and every other structure type is drawn as a tube.
        return 0;
    }

    /** The outline of a flat band: four corners with their normals (x, y, z, nx, ny, nz). */
    private static float[][] band(float[] c, float[] side, float[] up, float w) {
        float[][] r = new float[4][6];
        // Corners go around the outline. The top two take the up normal and the bottom two the
        // down normal, so the narrow edges are lit like the faces.
        float[][] corners = {{w, THICKNESS}, {-w, THICKNESS}, {-w, -THICKNESS}, {w, -THICKNESS}};
        for (int i = 0; i < 4; i++) {
            float[] n = i < 2 ? up : new float[] {-up[0], -up[1], -up[2]};
            for (int a = 0; a < 3; a++) {
                r[i][a] = c[a] + corners[i][0] * side[a] + corners[i][1] * up[a];
                r[i][3 + a] = n[a];
            }
        }
        return r;
    }

    /** The outline of a round tube. */
    private static float[][] tube(float[] c, float[] side, float[] up) {
        float[][] r = new float[SIDES][6];
        for (int i = 0; i < SIDES; i++) {
            double a = 2 * Math.PI * i / SIDES;
            float cs = (float) Math.cos(a), sn = (float) Math.sin(a);
            for (int k = 0; k < 3; k++) {
                float n = cs * side[k] + sn * up[k];
                r[i][k] = c[k] + TUBE_RADIUS * n;
                r[i][3 + k] = n;
            }
        }
        return r;
    }

    private void strip(float[][] a, float[][] b, byte[] ca, byte[] cb) {
        gl.glBegin(GL2.GL_QUAD_STRIP);
        // Goes to a.length inclusive, repeating vertex 0 to close the loop; both rings must have
        // the same length.
        for (int i = 0; i <= a.length; i++) {
            float[] u = a[i % a.length], v = b[i % b.length];
            // Each ring gets its own residue's colour, so with smooth shading the colour blends
            // along the strip.
            gl.glColor3bv(ca, 0);
            gl.glNormal3f(u[3], u[4], u[5]);
            gl.glVertex3f(u[0], u[1], u[2]);
            gl.glColor3bv(cb, 0);
            gl.glNormal3f(v[3], v[4], v[5]);
            gl.glVertex3f(v[0], v[1], v[2]);
        }
        gl.glEnd();
    }

    @Override
    public void draw() {
        if (!visible || gl == null)
            return;
        if (!listValid)
            build();
        // Restores the enable and lighting state changed below. Culling is off so the flat bands
        // are visible from both sides.
        gl.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_LIGHTING_BIT);
        gl.glEnable(GL2.GL_COLOR_MATERIAL);
        gl.glColorMaterial(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
        gl.glDisable(GL2.GL_CULL_FACE);
        gl.glCallList(displayList);
        gl.glPopAttrib();
    }

    /** The trace is not picked; clicks go through to the atoms. */
    @Override
    protected void drawSelection(int mode) {
    }

    /** "SecondaryStructure.DrawType" (Cartoon, Ribbon, Tube) and "SecondaryStructure.ColorType". */
    @Override
    public void setDrawProperty(String name, String value) {
        // Null values are ignored and not stored.
        if (value == null)
            return;
        storeDrawProperty(name, value);
        if (name.equals("SecondaryStructure.DrawType")) {
            // "Off" only hides the component and keeps the previous draw type.
            if (value.equals("Off"))
                setVisible(false);
            else
                drawTypeName = value;
            listValid = false;
        } else if (name.equals("SecondaryStructure.ColorType")) {
            colorType = value;
            listValid = false;
        }
    }

    @Override
    public void setColor(float[] c) {
        super.setColor(c);
        listValid = false;
    }

    @Override
    public void onRemoveGraphicComponent() {
        super.onRemoveGraphicComponent();
        // The list can only be deleted while a GL is known; the id is reset either way so build
        // generates a new one.
        if (displayList != 0 && gl != null)
            gl.glDeleteLists(displayList, 1);
        displayList = 0;
        listValid = false;
    }
}
