/*
 * Builds line-segment geometry for a molecule's bonds and shows bond order as parallel offset
 * lines. The constructor walks the bonds through BondIterator. Fixed-offset and plain lines go
 * into flat vertex and color lists, which become one color-buffered line drawable. Bonds that need
 * view-dependent offsets go to the nested OrthoWire, which recomputes its offsets from the current
 * view matrix on every draw and is handed back through the shared dynamic-drawable map. createData
 * is a separate static path that writes bond lines into a GData and splits bonds at their midpoint
 * for two-color display.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.AtomProperty;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.Utils;
import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ITransform;
import beldetia.marvin.space.util.Palette;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;

import com.jogamp.common.nio.Buffers;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Wire implements IDrawable {

    /**
     * Main static line drawable, assigned in the constructor, which either sets it or throws; the
     * forwarding IDrawable methods at the end all act on it.
     */
    IDrawable _drawable;
    /**
     * Caller-owned map; the constructor stores the OrthoWire in it under key 0, and HashMap.put
     * replaces any entry already under that key.
     */
    protected HashMap<Integer, IDrawable> _dynamicDrawables;

    @Override
    public IDrawable clone() {
        // Any clone call throws, for both Wire and OrthoWire.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Drawable which provides orthogonal bond shifting on the screen.
     */
    private class OrthoWire implements IDrawable {

        /**
         * Direction of view axis without transformation.
         */
        private final float[] _viewVect = new float[]{0f, 0f, 1f};
        /**
         * Flat vertex array, six floats per bond (two vertices of x,y,z), kept between draws and
         * reallocated by draw.
         */
        private float[] _vArr;
        /**
         * Flat color array with the same layout as _vArr, holding r,g,b for each vertex.
         */
        private float[] _cArr;
        /**
         * Line drawable rebuilt on each draw; it is null before the first draw, which is why
         * cleanup, setColor and getVertexCount check it.
         */
        private IDrawable _drawable;

        @Override
        public IDrawable clone() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Per-bond record; the unit direction _e is computed once here, so draw needs only one
         * cross product per bond each frame.
         */
        private class BondInfo {

            public float[] _pos1;
            public float[] _pos2;
            public float[] _shift;
            public float[] _e;
            public int _bondType;
            public float[] _color1;
            public float[] _color2;

            public BondInfo(float[] pos1, float[] pos2, float[] shift, int bondType, float[] c) {
                // Single-color form: both ends of the bond share c.
                this(pos1, pos2, shift, bondType, c, c);
            }

            public BondInfo(float[] pos1, float[] pos2, float[] shift, int bondType, float[] c1, float[] c2) {
                _pos1 = pos1;
                _pos2 = pos2;
                _shift = shift;
                _bondType = bondType;
                _color1 = c1;
                _color2 = c2;
                _e = VectorUtil.VSub(pos2, pos1);
                VectorUtil.Normalize(_e);
            }
        }
        /**
         * Filled by add during Wire's constructor and never cleared, so each draw emits every bond
         * added so far.
         */
        private ArrayList<BondInfo> _bondInfos = new ArrayList<BondInfo>();
        /**
         * Object is used to transform direction vector of view axis, and compute
         * view matrix.
         */
        private ITransform _transform;

        public OrthoWire() throws DrawableException {
            // The transform comes from the factory at construction; draw reads its view matrix
            // every frame.
            _transform = DrawableFactory.Get().CreateTransform();
        }

        /**
         * draw uses only shift[0], as a signed distance along a view-dependent direction; bondType
         * is stored but draw does not read it.
         */
        public void add(float[] pos1, float[] pos2, float[] shift, int bondType, float[] c1, float[] c2) {
            _bondInfos.add(new BondInfo(pos1, pos2, shift, bondType, c1, c2));
        }

        @Override
        public void draw() {
            boolean arraysCreated = false;

            // Creating/recreating arrays
            if (_vArr == null || _cArr == null || _vArr.length < _bondInfos.size()) {
                // For example, 3 stored bonds give arrays of 3*3*2 = 18 floats each.
                _vArr = new float[_bondInfos.size() * 3 * 2];//bonds * length (x,y,z) * 2 vertices
                _cArr = new float[_bondInfos.size() * 3 * 2];//bonds * length (r,g,b) * 2 vertices
                // Colors are copied only when this flag is set, so later draws reuse the colors
                // already in _cArr.
                arraysCreated = true;
            }

            // Getting rotation
            float[] vm = _transform.getViewMatrix();

            // Transforming view vector
            float[] transformedViewVect = VectorUtil.MatMul(vm, _viewVect);

            //Filling buffer
            int i = 0;//vertex
            int j = 0;//color

            for (BondInfo bi : _bondInfos) {
                // The shift direction is perpendicular to both the bond and the transformed view
                // axis, so the lines of a multiple bond spread across the screen instead of along
                // the line of sight.
                float[] shiftDir = VectorUtil.Cross(bi._e, transformedViewVect);
                // NaN marks a degenerate cross product; the bond direction with its components
                // rotated to (y,z,x) is used instead, so e = (0,1,0) gives (1,0,0).
                if (Float.isNaN(shiftDir[0])) {
                    shiftDir[0] = bi._e[1];
                    shiftDir[1] = bi._e[2];
                    shiftDir[2] = bi._e[0];
                } else {
                    VectorUtil.Normalize(shiftDir);
                }

                // Both ends move by the same vector, keeping the line parallel to the bond;
                // because shift[0] is signed, opposite shifts land on opposite sides. Example:
                // pos1 (0,0,0), shiftDir (1,0,0) and shift[0] = -0.1 give (-0.1,0,0).
                _vArr[i++] = bi._pos1[0] + shiftDir[0] * bi._shift[0];
                _vArr[i++] = bi._pos1[1] + shiftDir[1] * bi._shift[0];
                _vArr[i++] = bi._pos1[2] + shiftDir[2] * bi._shift[0];

                _vArr[i++] = bi._pos2[0] + shiftDir[0] * bi._shift[0];
                _vArr[i++] = bi._pos2[1] + shiftDir[1] * bi._shift[0];
                _vArr[i++] = bi._pos2[2] + shiftDir[2] * bi._shift[0];

                if (arraysCreated) {
                    _cArr[j++] = bi._color1[0];
                    _cArr[j++] = bi._color1[1];
                    _cArr[j++] = bi._color1[2];

                    _cArr[j++] = bi._color2[0];
                    _cArr[j++] = bi._color2[1];
                    _cArr[j++] = bi._color2[2];
                }
            }

            //Create linelist
            try {
                // A new line drawable is created from the current vertex array on every draw.
                _drawable = DrawableFactory.Get().CreateLines(_vArr);
            } catch (DrawableException ex) {
                Logger.getLogger(Wire.class.getName()).log(Level.SEVERE, null, ex);
            }

            // A fixed base color is set on the plain line drawable before it is wrapped with the
            // per-vertex color buffer.
            _drawable.setColor(new float[]{1, 0, 1});

            //Attach ColorBufferDrawable
            try {
                // The wrapper replaces _drawable, so the draw below and later cleanup calls act on
                // the color-buffered version.
                _drawable = DrawableFactory.Get().CreateColorBuffer(_drawable, _cArr);
            } catch (DrawableException ex) {
                Logger.getLogger(Wire.class.getName()).log(Level.SEVERE, null, ex);
            }

            _drawable.draw();
        }

        @Override
        public void init() {
        }

        @Override
        public void cleanup() {
            if (_drawable != null) {
                _drawable.cleanup();
            }
        }

        @Override
        public DrawType getDrawType() {
            // DYNAMIC marks this drawable as view-dependent; it reaches the caller through the
            // dynamic-drawable map, and Wire.draw does not draw it.
            return DrawType.DYNAMIC;
        }

        @Override
        public void setColor(float[] color) {
            // Before the first draw there is nothing to color, and the next draw replaces
            // _drawable, so a color set here lasts only until then.
            if (_drawable != null) {
                _drawable.setColor(color);
            }
        }

        @Override
        public void select(boolean select) {
        }

        @Override
        public int getVertexCount() {
            return _drawable == null ? 0 : _drawable.getVertexCount();
        }
    }

    /**
     * Adapts a Molecule to MoleculeInterface by keeping two atom iterators and two bond iterators,
     * one pair that enumerates hydrogens and one that does not, and picking between them by the
     * enumerateHydrogens flag.
     */
    private static class MIImpl implements MoleculeIterators.MoleculeInterface {

        MoleculeIterators.MoleculeAtomIterator atoms = new MoleculeIterators().getMoleculeAtomIterator();
        MoleculeIterators.MoleculeAtomIterator atomsWithH = new MoleculeIterators().getMoleculeAtomIterator();
        MoleculeIterators.MoleculeBondIterator bonds = new MoleculeIterators().getMoleculeBondIterator();
        MoleculeIterators.MoleculeBondIterator bondsWithH = new MoleculeIterators().getMoleculeBondIterator();
        AtomProperty.MoleculeAtomProperty atomProps = new AtomProperty().getAtomProperty();

        /**
         * MoleculeIterator interface for accessing bond and atom data
         * efficiently
         *
         * @param mol molecule which atom/bond data will be iterated
         */
        public MIImpl(Molecule mol) {
            // The second argument selects hydrogen enumeration: false for the plain pair here,
            // true for the WithH pair below.
            atoms.setMolecule(mol, false);
            bonds.setMolecule(mol, false);
            atomProps.setMolecule(mol);

            atomsWithH.setMolecule(mol, true);
            bondsWithH.setMolecule(mol, true);
        }

        @Override
        public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean enumerateHydrogens) {
            // Returns the same stored instance on every call, not a new iterator.
            return enumerateHydrogens ? atomsWithH : atoms;
        }

        @Override
        public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
            return atomProps;
        }

        @Override
        public MoleculeIterators.BondIteratorInterface getBondIterator(boolean enumerateHydrogens) {
            return enumerateHydrogens ? bondsWithH : bonds;
        }

        @Override
        public int getAtomCount(boolean enumerateHydrogens) {
            // Counts come from the iterator that matches the flag, so they agree with what
            // getAtomIterator would enumerate.
            return enumerateHydrogens ? atomsWithH.getCount() : atoms.getCount();
        }

        @Override
        public int getBondCount(boolean enumerateHydrogens) {
            return enumerateHydrogens ? bondsWithH.getCount() : bonds.getCount();
        }
    }
    private static final float bondDistance = 1f;//angstrom
    private static final float bondRadius = 0.1f;
    private static final float bw = bondRadius;
    /**
     * Triple-bond side offsets of ±1.5 × 0.1 = ±0.15 along x; getShift turns them into offsets
     * perpendicular to the bond.
     */
    private static final float eTBond1[] = new float[]{-bw * 1.5f, 0, 0};
    private static final float eTBond2[] = new float[]{bw * 1.5f, 0, 0};
    /**
     * Double-bond side offsets of ±0.1, narrower than the triple-bond pair.
     */
    private static final float eDBond1[] = new float[]{-bw, 0, 0};
    private static final float eDBond2[] = new float[]{bw, 0, 0};

    /**
     * Skips bonds that touch hydrogens or lone pairs. Double bonds become two shifted lines,
     * triple bonds two shifted lines plus a center line, and every other bond type a single center
     * line.
     */
    public static GData createData(MoleculeIterators.BondIteratorInterface bi, MoleculeIterators.AtomPropertyInterface api,
            int colorType, float[] defColor, int chainNo, Palette bFactorPalette) {
        boolean drawHydrogens = false;
        boolean drawLonePairs = false;
        boolean smoothStickColoring = false;
        boolean doubleBonds = true;
        float[] vert1;
        float[] vert2;
        float[] vert12;
        GData gData = new GData();
        gData.push(1, bi.getCount());
        List<Float> vArr = gData.vertices;
        List<Short> cArr = gData.colors;
        int pos = 0;
        short[] col1, col2;
        boolean twoPiece;
        // Enumeration starts again from the first bond; every path through the loop must call
        // bi.next(), including each skip, or the loop would not advance.
        bi.reset();

        while (bi.hasNext()) {
            // hydrogens (1) and lone pairs (130) are not drawn
            if (bi.getAtomType(1) == 1
                    || bi.getAtomType(2) == 1
                    || bi.getAtomType(1) == 130
                    || bi.getAtomType(2) == 130) {
                bi.next();
                continue;
            }
            // When the settings say the bond is not one piece, it is split at the midpoint vert12.
            // For vert1 (0,0,0) and vert2 (2,0,0), vert12 is (1,0,0), and the points added are
            // vert1 and vert12 in col1, then vert12 and vert2 in col2.
            twoPiece = !DefaultSettingsProvider.drawBondOnePiece(bi, colorType, api);
            vert1 = new float[]{bi.getX(1), bi.getY(1), bi.getZ(1)};
            vert2 = new float[]{bi.getX(2), bi.getY(2), bi.getZ(2)};
            vert12 = new float[]{(vert1[0] + vert2[0]) / 2, (vert1[1] + vert2[1]) / 2, (vert1[2] + vert2[2]) / 2};
            // Each end's color is looked up for atom 1 or atom 2 and converted to the short form
            // that GData stores.
            col1 = Utils.toByteColor(DefaultSettingsProvider.getColor(defColor, bi, api, 1,
                    colorType, chainNo, bFactorPalette));
            col2 = Utils.toByteColor(DefaultSettingsProvider.getColor(defColor, bi, api, 2,
                    colorType, chainNo, bFactorPalette));

            // Infinite end coordinates are replaced by 0 one component at a time, so no infinite
            // value reaches GData from the end points.
            if (Float.isInfinite(vert1[0])) {
                vert1[0] = 0;
            }
            if (Float.isInfinite(vert1[1])) {
                vert1[1] = 0;
            }
            if (Float.isInfinite(vert1[2])) {
                vert1[2] = 0;
            }
            if (Float.isInfinite(vert2[0])) {
                vert2[0] = 0;
            }
            if (Float.isInfinite(vert2[1])) {
                vert2[1] = 0;
            }
            if (Float.isInfinite(vert2[2])) {
                vert2[2] = 0;
            }
            // Type 3 falls through to the center line after its two shifted lines, and type 2
            // skips the center line with continue. Any other type, including single bonds, gets
            // only the center line.
            switch (bi.getBondType()) {
                case 3:
                    // e1 and e2 come from offsets of equal size and opposite sign, so they point
                    // to opposite sides of the bond at distance 0.15.
                    float[] e1 = getShift(vert1, vert2, eTBond1);
                    float[] e2 = getShift(vert1, vert2, eTBond2);

                    gData.add(vert1, col1, e1);
                    if (twoPiece) {
                        gData.add(vert12, col1, e1);
                        gData.add(vert12, col2, e1);
                    }
                    gData.add(vert2, col2, e1);

                    gData.add(vert1, col1, e2);
                    if (twoPiece) {
                        gData.add(vert12, col1, e2);
                        gData.add(vert12, col2, e2);
                    }
                    gData.add(vert2, col2, e2);
                    break;
                case 2:
                    e1 = getShift(vert1, vert2, eDBond1);
                    e2 = getShift(vert1, vert2, eDBond2);

                    gData.add(vert1, col1, e1);
                    if (twoPiece) {
                        gData.add(vert12, col1, e1);
                        gData.add(vert12, col2, e1);
                    }
                    gData.add(vert2, col2, e1);

                    gData.add(vert1, col1, e2);
                    if (twoPiece) {
                        gData.add(vert12, col1, e2);
                        gData.add(vert12, col2, e2);
                    }
                    gData.add(vert2, col2, e2);
                    // a double bond has no center line
                    bi.next();
                    continue;
            }
            // The center line uses the unshifted add form, with the same midpoint split when
            // twoPiece is set.
            gData.add(vert1, col1);
            if (twoPiece) {
                gData.add(vert12, col1);
                gData.add(vert12, col2);
            }
            gData.add(vert2, col2);
            bi.next();
        }

        return gData;
    }

    /**
     * Constructor from MoleculeIterators.MoleculeInterface which provides
     * efficient iterator access to molecule atom and bond data.
     *
     * @param molecule instance of MoleculeIterators.MoleculeInterface
     * @throws DrawableException if drawing fails
     */
    public Wire(HashMap<Integer, IDrawable> dynamicDrawables, int drawType,
            int[] atomDrawTypes, final MoleculeIterators.MoleculeInterface molecule) throws DrawableException {

        // Dynamic drawables to be passed back
        _dynamicDrawables = dynamicDrawables;

        // Both lists grow in step, six floats per line, so the two buffers below come out the same
        // length.
        ArrayList<Float> vArr = new ArrayList<Float>();
        ArrayList<Float> cArr = new ArrayList<Float>();

        //Orthogonally shifted bond drawable
        OrthoWire _orthoWire = new OrthoWire();

        // i stays 0 through the loop and is used only for the map key at the end.
        int i = 0;
        for (BondIterator.BondData bd : new BondIterator(
                (MacroMoleculeComponent.MoleculeVisualizer) molecule, molecule,
                DrawableFactory.GetSettingsProvider().GetDrawHydrogens(),
                DrawableFactory.GetSettingsProvider().GetDrawLonePairs(),
                DrawableFactory.GetSettingsProvider().SmoothStickColoring(),
                DrawableFactory.GetSettingsProvider().GetColorType(),
                atomDrawTypes,
                DrawableFactory.GetSettingsProvider().GetFactorPalette())) {

            // Bond order is shown only when DisplayBondOrder is on; otherwise double and triple
            // bonds fall to the simple-bond branch as one unshifted line.
            if (DrawableFactory.GetSettingsProvider().DisplayBondOrder() && bd._bondType == 3) {

                //Triple bond shifting

                float[] shift3 = DrawableFactory.GetSettingsProvider().GetBondShifting(3, bd._bondType, drawType);

                // This triple-bond branch adds one line, shifted by the settings' index-3 offset.
                // With OrthogonalBonds the offset is applied each frame by OrthoWire; otherwise it
                // is fixed now through getShift.
                if (DrawableFactory.GetSettingsProvider().OrthogonalBonds()) {
                    // drawType is passed into BondInfo's bondType slot.
                    _orthoWire.add(bd._pos1, bd._pos2, shift3, drawType, bd._color1, bd._color2);
                } else {
                    // AddVertex adds the two shifted end points, and the two AddColor calls keep
                    // one color per vertex.
                    AddVertex(vArr, bd._pos1, bd._pos2, shift3);
                    AddColor(cArr, bd._color1);
                    AddColor(cArr, bd._color2);
                }

            } else if (DrawableFactory.GetSettingsProvider().DisplayBondOrder() && bd._bondType == 2) {

                //Double bond shifting

                float[] shift = DrawableFactory.GetSettingsProvider().GetBondShifting(1, bd._bondType, drawType);

                // Double bonds get two lines, from shift indices 1 and 2, each sent to OrthoWire
                // or to the static lists by the same rule as the triple bond.
                if (DrawableFactory.GetSettingsProvider().OrthogonalBonds()) {
                    _orthoWire.add(bd._pos1, bd._pos2, shift, drawType, bd._color1, bd._color2);
                } else {
                    AddVertex(vArr, bd._pos1, bd._pos2, shift);
                    AddColor(cArr, bd._color1);
                    AddColor(cArr, bd._color2);
                }

                shift = DrawableFactory.GetSettingsProvider().GetBondShifting(2, bd._bondType, drawType);

                if (DrawableFactory.GetSettingsProvider().OrthogonalBonds()) {
                    _orthoWire.add(bd._pos1, bd._pos2, shift, drawType, bd._color1, bd._color2);
                } else {
                    AddVertex(vArr, bd._pos1, bd._pos2, shift);
                    AddColor(cArr, bd._color1);
                    AddColor(cArr, bd._color2);
                }

            } else {

                // Simple bond

                vArr.add(bd._pos1[0]);
                vArr.add(bd._pos1[1]);
                vArr.add(bd._pos1[2]);

                // The second end point follows the first directly, giving one unshifted two-vertex
                // line per simple bond.
                vArr.add(bd._pos2[0]);
                vArr.add(bd._pos2[1]);
                vArr.add(bd._pos2[2]);

                AddColor(cArr, bd._color1);
                AddColor(cArr, bd._color2);

            }

        }

        // Fill vertex buffer
        FloatBuffer vertexBuffer = Buffers.newDirectFloatBuffer(vArr.size());
        // Capacity equals the number of floats collected; for 2 simple bonds that is 2*6 = 12.
        vertexBuffer.rewind();

        // Fill color buffer
        FloatBuffer colorBuffer = Buffers.newDirectFloatBuffer(vArr.size());
        // Sized from vArr because both lists hold six floats per line.
        colorBuffer.rewind();

        // Each boxed Float is unboxed into the direct buffer in list order.
        for (float f : vArr) {
            vertexBuffer.put(f);
        }

        for (float b : cArr) {
            colorBuffer.put(b);
        }

        // Main wire drawable
        // Create linelist
        _drawable = DrawableFactory.Get().CreateLines(vertexBuffer);

        // As in OrthoWire, a base color is set before the per-vertex color buffer wraps the lines.
        _drawable.setColor(new float[]{1, 0, 1});

        //Attach ColorBufferDrawable
        _drawable = DrawableFactory.Get().CreateColorBuffer(_drawable, colorBuffer);

        // The key is always 0, since i is not advanced in the loop, and the OrthoWire is stored
        // even when no bond was added to it.
        dynamicDrawables.put(i++, _orthoWire);
    }

    /**
     * Appends only the first three components (r,g,b) of c.
     */
    private static void AddColor(ArrayList<Float> cArr, float[] c) {
        cArr.add(c[0]);
        cArr.add(c[1]);
        cArr.add(c[2]);
    }

    /**
     * Expresses the shift vector in the basis formed by the unit vectors from
     * pos3 to pos1 and to pos2 and their normal.
     *
     * @param pos1 3D point coordinates
     * @param pos2 3D point coordinates
     * @param pos3 3D point coordinates, origin of the basis vectors
     * @param shift shift vector
     * @return transformed shift vector
     */
    private static float[] getShiftNormal(float[] pos1, float[] pos2, float[] pos3, float[] shift) {

        float[] e1 = VectorUtil.Normalize2(VectorUtil.VSub(pos1, pos3));
        float[] e2 = VectorUtil.Normalize2(VectorUtil.VSub(pos2, pos3));
        float[] n = VectorUtil.Cross(e1, e2);

        VectorUtil.Normalize(n);

        float[] mat = new float[]{
            e1[0], e2[0], n[0], 0,
            e1[1], e2[1], n[1], 0,
            e1[2], e2[2], n[2], 0
        };

        return VectorUtil.MatMul(mat, shift);

    }

    /**
     * Returns the direction of the shift perpendicular to the bond, scaled by
     * the first component of the shift vector.
     *
     * @param pos1 position1 of bond
     * @param pos2 position2 of bond
     * @param shift shift vector
     * @return shift vector perpendicular to the bond
     */
    private static float[] getShift(float[] pos1, float[] pos2, float[] shift) {
        // After the Normalize below, e is the unit bond direction; eShift is the unit direction of
        // the shift vector.
        float[] e = VectorUtil.VSub(pos2, pos1);
        float[] eShift = VectorUtil.Normalize2(shift);

        VectorUtil.Normalize(e);
        // The axis is perpendicular to both the bond and the shift; crossing it with e again gives
        // a direction perpendicular to the bond, in the plane of the bond and the shift.
        float[] axis = VectorUtil.Cross(e, eShift);

        // If shift[0] is 0, s is 0 and the fallback axis is zero, but the result is then scaled by
        // |shift[0]| = 0 anyway.
        if (Float.isNaN(axis[0]) || VectorUtil.Distance(new float[]{0, 0, 0}, axis) == 0) {//bond vector is parallel to shift
            // The sign of the shift picks the side, as eShift does in the other case.
            float s = Math.signum(shift[0]);
            axis[0] = e[1] * s;
            axis[1] = e[2] * s;
            axis[2] = e[0] * s;
        } else {
            VectorUtil.Normalize(axis);
        }
        // Worked case: bond (0,1,0) with shift (-0.15,0,0) gives axis (0,0,1), eShift2 (1,0,0) and
        // a result of (-0.15,0,0); shift (0.15,0,0) flips both cross products and gives
        // (0.15,0,0).
        float[] eShift2 = VectorUtil.Cross(e, axis);

        if (Float.isNaN(eShift[0])) {
            eShift[0] = 0;
        }
        if (Float.isNaN(eShift[1])) {
            eShift[1] = 0;
        }
        if (Float.isNaN(eShift[2])) {
            eShift[2] = 0;
        }

        // The result points to the side of the shift, scaled by the size of shift[0]. For example, eTBond1
        // gives an offset of length 0.15, on the side opposite to +x when the bond is
        // perpendicular to x.
        return new float[]{
                    eShift2[0] * -Math.abs(shift[0]),
                    eShift2[1] * -Math.abs(shift[0]),
                    eShift2[2] * -Math.abs(shift[0])};
    }

    /**
     * @param fArr destination float array
     * @param pos1 position1 of bond
     * @param pos2 position2 of bond
     * @param shift shift
     */
    private static void AddVertex(ArrayList<Float> fArr, float[] pos1, float[] pos2, float[] shift) {
        // Both end points get the same perpendicular offset, so the shifted line stays parallel to
        // the bond and keeps its length.
        float[] eShift = getShift(pos1, pos2, shift);
        fArr.add(pos1[0] + eShift[0]);
        fArr.add(pos1[1] + eShift[1]);
        fArr.add(pos1[2] + eShift[2]);

        fArr.add(pos2[0] + eShift[0]);
        fArr.add(pos2[1] + eShift[1]);
        fArr.add(pos2[2] + eShift[2]);
    }

    @Override
    public void cleanup() {
        // Cleans up only the main line drawable; the OrthoWire placed in the shared map is not
        // touched here.
        _drawable.cleanup();
    }

    @Override
    public void select(boolean select) {
        _drawable.select(select);
    }

    @Override
    public void setColor(float[] color) {
        _drawable.setColor(color);
    }

    @Override
    public void init() {
        _drawable.init();
    }

    @Override
    public void draw() {
        // Draws only the static lines; the view-dependent bonds held by OrthoWire are drawn
        // through the dynamic-drawable map.
        _drawable.draw();
    }

    @Override
    public DrawType getDrawType() {
        return _drawable.getDrawType();
    }

    @Override
    public int getVertexCount() {
        return _drawable.getVertexCount();
    }
}
