package beldetia.marvin.space;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.GeomCalc;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.UniformSphere;

import java.awt.Color;

/**
 * Component that represents a point of a pharmacophore. To differentiate pharmacophoric functions of the points, different colors
 * are used.
 */
public class PharmacophorePoint extends GraphicComponent implements UsableObject {

    /**
     * Starting ball radius; resize moves it from here in steps of a tenth of the drag.
     */
    public static final float DEFAULT_RADIUS = 1.0f;

    /** The precision index used for the high renderign quality. */
    private final static int DEFAULT_H_PRECISION = 5;

    /** The precision index used for the medium renderign quality. */
    private final static int DEFAULT_M_PRECISION = 4;

    /** The precision index used for the low renderign quality. */
    private final static int DEFAULT_L_PRECISION = 3;

    /** The index of the DRAW_TYPES array where the string "Dotted" is. */
    private final static int DRAW_TYPE_DOTTED = 0;

    /** The index of the DRAW_TYPES array where the string "Mesh" is. */
    private final static int DRAW_TYPE_WIRE = 1;

    /** The index of the DRAW_TYPES array where the string "Solid" is. */
    private final static int DRAW_TYPE_FILLED = 2;

    /** The index of the DRAW_TYPES array where the string "Transparent" is. */
    private final static int DRAW_TYPE_TRANSPARENT = 3;

    /** The possible draw types. */
    public final static String[] DRAW_TYPES = { "Dotted", "Mesh", "Solid", "Transparent" };

    /** The draw type values in the same order as the DRAW_TYPES array. */
    private final static int[] DRAW_TYPE_VALUES = { DRAW_TYPE_DOTTED, DRAW_TYPE_WIRE, DRAW_TYPE_FILLED, DRAW_TYPE_TRANSPARENT };

    /** Indicates if the point is with unknown type. */
    public final static int UNKONWN_TYPE = 0;

    /** Indicates if the point is an acceptor point. */
    public final static int ACCEPTOR_TYPE = 1;

    /** Indicates if the point is a donator point. */
    public final static int DONOR_TYPE = 1 << 1;

    /** Indicates if the point is an anionic point. */
    public final static int ANIONIC_TYPE = 1 << 2;

    /** Indicates if the point is a cationic point. */
    public final static int CATIONIC_TYPE = 1 << 3;

    /** Indicates if the point is an hydrophobic point. */
    public final static int HYDROPHOBIC_TYPE = 1 << 4;

    /** Indicates if the point is in aromatic cycle. */
    public final static int AROMATIC_TYPE = 1 << 5;

    /** Indicates if the point is in excluded volume. */
    public final static int EXCLUDED_TYPE = 1 << 12;

    /** The accepted type of this point. Default: unknown. */
    private int pharmacophoreType = 0;

    // the color used to dispaly the point
    private float[] color = new float[3];

    // the awt color used to dispaly the point
    private float[] awtColor = { 1.0f, 1.0f, 1.0f };

    /**
     * Center of the ball in model coordinates.
     */
    private double x = 0, y = 0, z = 0;

    /** The current radius of the ball representing this component. */
    private float radius = DEFAULT_RADIUS;

    private boolean highlighted = false;

    private boolean initialized = false;

    /**
     * Sphere subdivision index passed to the sphere cache; it starts at medium quality.
     */
    int precision = DEFAULT_M_PRECISION;

    // The dlist used to display the points
    private int displaylist = 0;

    // The dlist used to generate the balls
    private int ballDlist = 0;

    // Flag which shows if we have to recreate the ball dlist.
    protected boolean needRecreateBall = true;

    // Flag which shows if we have to regenerate the main dlist
    protected boolean needRecreateDisplayList = true;

    /**
     * Type colors are mixed by blur; anionic and cationic are darker than acceptor and donor so
     * that points with only one of these flags still look different.
     */
    private static float[] unknownColor = { 1.0f, 1.0f, 1.0f }; // WHITE

    private static float[] anionicColor = { 0.8f, 0.0f, 0.0f }; // RED

    private static float[] cationicColor = { 0.0f, 0.0f, 0.8f }; // BLUE

    private static float[] acceptorColor = { 1.0f, 0.0f, 0.0f }; // RED

    private static float[] donorColor = { 0.0f, 0.0f, 1.0f }; // BLUE

    private static float[] hydrophobicColor = { 1.0f, 1.0f, 0.0f }; // YELLOW

    private static float[] aromaticColor = { 0.0f, 1.0f, 0.0f }; // GREEN

    private static float[] excludedColor = { 0.3f, 0.3f, 0.3f }; // DARK GRAY

    /* ********************************************************************** */
    /*                              CONSTRUCTORS                              */
    /* ********************************************************************** */
    /**
     * Default constructor.
     */
    public PharmacophorePoint() {
        // The default constructor keeps the origin and skips setting the bounding box, unlike the
        // others.
        drawType = DRAW_TYPE_TRANSPARENT;
        modifiesOrigin = false;
    }

    /**
     * Constructor.
     * 
     * @param ce
     *            the component element representing the point.
     */
    public PharmacophorePoint(ComponentElement ce) {
        // The element's coordinates are read as floats and held as doubles.
        float[] c = new float[3];
        ce.getCoordinates(c);
        x = c[0];
        y = c[1];
        z = c[2];
        drawType = DRAW_TYPE_TRANSPARENT;
        modifiesOrigin = false;
        setBoundingBox();
    }

    /**
     * Creates a new pharmacophore point.
     * 
     * @param x
     *            the x coordinate of the point
     * @param y
     *            the y coordinate of the point
     * @param z
     *            the z coordinate of the point
     */
    public PharmacophorePoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        drawType = DRAW_TYPE_TRANSPARENT;
        modifiesOrigin = false;
        setBoundingBox();
    }

    /* ********************************************************************** */
    /*                              PUBLIC METHODS                            */
    /* ********************************************************************** */
    /**
     * Sets the position of the point.
     * 
     * @param x
     *            the x coordinate of the point
     * @param y
     *            the y coordinate of the point
     * @param z
     *            the z coordinate of the point
     */
    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        setBoundingBox();
    }

    @Override
    public void getCoordinates(ComponentElement item, float[] c) {
        c[0] = (float) x;
        c[1] = (float) y;
        c[2] = (float) z;
    }

    @Override
    public String getDescription() {
        return getTypeName() + "point";
    }

    @Override
    public String getName() {
        return getTypeName() + "point";
    }

    /**
     * Names are built in a fixed order regardless of which flags were set first, and each ends
     * with a space ahead of "point".
     */
    private String getTypeName() {
        if (pharmacophoreType == UNKONWN_TYPE) {
            return "Unknown ";
        }
        StringBuffer sb = new StringBuffer();
        if (isAnionic()) {
            sb.append("Anionic ");
        }
        if (isCationic()) {
            sb.append("Cationic ");
        }
        if (isAromatic()) {
            sb.append("Aromatic ");
        }
        if (isHydrophobic()) {
            sb.append("Hydrophobic ");
        }
        if (isAcceptor()) {
            sb.append("Acceptor ");
        }
        if (isDonor()) {
            sb.append("Donor ");
        }
        if (isExcluded()) {
            sb.append("Excluded ");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getName();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(float r) {
        radius = r;
        needRecreateBall = true;
    }

    @Override
    public Color getColor() {
        return Utils.toColor(awtColor);
    }

    @Override
    public void select() {
        super.select();
        needRecreateDisplayList = true;
    }

    @Override
    public void unSelect() {
        super.unSelect();
        needRecreateDisplayList = true;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean flag) {
        highlighted = flag;
    }

    @Override
    public void translate(float[] v) {
        // Moving the point leaves the bounding box where it was; only setPosition and the
        // constructors set it.
        x += v[0];
        y += v[1];
        z += v[2];
        needRecreateDisplayList = true;
        notifyCoordinateChange();
    }

    @Override
    public void resize(double x, double y, double z) {
        y = y / 10.0;
        // The step is a tenth of the y drag (30 gives +3.0). Growth stops once the radius reaches
        // 10 and shrinking stops at 0.3 or below, but a single step may overshoot either bound,
        // e.g. 9.5 plus 3.0 gives 12.5.
        if ((!(radius <= 0.3) || (y > 0)) && (!(radius >= 10.0f) || (y < 0))) {
            setRadius(radius + (float) y);
        }
    }

    @Override
    public boolean isControllable(String type) {
        if (!active) {
            return false;
        }
        if (type.equalsIgnoreCase("Shift")) {
            return true;
        }
        if (type.equalsIgnoreCase("Resize")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasTransparentPart() {
        return drawType != DRAW_TYPE_FILLED;
    }

    @Override
    public void drawTransparentPart() {
        drawComponent();
    }

    @Override
    public void draw() {
        // Only filled points draw in the opaque pass; every other type draws in the transparent
        // pass, matching hasTransparentPart.
        if (drawType != DRAW_TYPE_FILLED) {
            return;
        }
        drawComponent();
    }

    private void drawComponent() {
        if (!visible) {
            return;
        }
        // The display list names and the ball are created lazily on the first draw, when gl is
        // first used here; type setters called before then set the flags, and initDraw clears
        // them.
        if (!initialized) {
            initDraw();
            initialized = true;
        }
        generateNecessaryDisplayLists();
        if (highlighted) {
            // GL_FRONT, GL_AMBIENT / GL_SPECULAR / GL_SHININESS
            gl.glMaterialfv(1028, 4608, Colors.whiteF, 0);
            gl.glMaterialfv(1028, 4610, Colors.whiteF, 0);
            gl.glMaterialf(1028, 5633, 30.0f);
        }

        // Draw the prepared display list
        gl.glCallList(displaylist);

        // Material after highlight is reset to gray on both faces, although the highlight itself
        // was set on the front face only.
        if (highlighted) {
            // GL_FRONT_AND_BACK, GL_AMBIENT / GL_SPECULAR / GL_SHININESS
            gl.glMaterialfv(1032, 4608, Colors.grayF, 0);
            gl.glMaterialfv(1032, 4610, Colors.grayF, 0);
            gl.glMaterialf(1032, 5633, 100.0f);
        }
    }

    /**
     * Sets the display color of the point according to it's properties.
     */
    private void setColor() {
        // The array is cleared first because blur treats all-zero as empty; without it the old
        // color would mix into the new one.
        color[0] = 0.0f;
        color[1] = 0.0f;
        color[2] = 0.0f;

        if (pharmacophoreType == UNKONWN_TYPE) {
            color[0] = unknownColor[0];
            color[1] = unknownColor[1];
            color[2] = unknownColor[2];
        } else {
            if (isAcceptor()) {
                blur(acceptorColor, color);
            }
            if (isDonor()) {
                blur(donorColor, color);
            }
            if (isHydrophobic()) {
                blur(hydrophobicColor, color);
            }
            if (isAromatic()) {
                blur(aromaticColor, color);
            }
            if (isAnionic()) {
                blur(anionicColor, color);
            }
            if (isCationic()) {
                blur(cationicColor, color);
            }
            if (isExcluded()) {
                blur(excludedColor, color);
            }
            // The active tint goes in last, so the selection color is always part of the mix on
            // top of every type color; the display list uses the plain selection color instead.
            if (active) {
                blur(Colors.selectedF, color);
            }
        }
        // awtColor now shares the color array, so later setColor calls change what getColor
        // returns without reassigning it.
        awtColor = color;
    }

    private void blur(float[] color, float[] newColor) {
        // Pure black counts as "nothing mixed yet", so the first color is copied as is; a later
        // mix that yields black starts over in the same way.
        if (newColor[0] == 0 && newColor[1] == 0 && newColor[2] == 0) {
            newColor[0] = color[0];
            newColor[1] = color[1];
            newColor[2] = color[2];
        } else {
            // Mixing scales the sum by 0.6 and clamps to 1, so red 1.0 over blue 1.0 gives (0.6,
            // 0, 0.6), and each later flag mixes into the running result, which makes the flag
            // order matter.
            float c0 = (newColor[0] + color[0]) * 0.6f;
            float c1 = (newColor[1] + color[1]) * 0.6f;
            float c2 = (newColor[2] + color[2]) * 0.6f;
            newColor[0] = Math.min(c0, 1.0f);
            newColor[1] = Math.min(c1, 1.0f);
            newColor[2] = Math.min(c2, 1.0f);
        }
    }

    public void initDraw() {
        // get the name for the display lists
        setListIndices();
        // create the ball
        generateBallDlist();
        needRecreateBall = false;
        // set the color of the point
        setColor();
        // create the display list for the points
        generateDisplayList();
        needRecreateDisplayList = false;
    }

    /**
     * Generates the necessary display lists.
     */
    private void generateNecessaryDisplayLists() {
        // The main list calls the ball list by name, so either one may be rebuilt on its own;
        // glCallList resolves the ball list when the main list runs.
        if (needRecreateDisplayList) {
            generateDisplayList();
            needRecreateDisplayList = false;
        }
        if (needRecreateBall) {
            generateBallDlist();
            needRecreateBall = false;
        }
    }

    /**
     * Gets the indices of the display lists to create.
     */
    private void setListIndices() {
        displaylist = gl.glGenLists(1);
        ballDlist = gl.glGenLists(1);
    }

    /** Prepares a drawing routine for the points and stores it in gl as displaylist. */
    private void generateDisplayList() {
        // GL_COMPILE
        gl.glNewList(displaylist, 4864);
        // Every state change made below is undone at the end of this list in reverse, so the list
        // leaves culling, blending, polygon mode and depth writes as it found them.
        gl.glPushMatrix();

        // 1032: GL_FRONT_AND_BACK, 6913: GL_LINE, 6912: GL_POINT, 2884: GL_CULL_FACE, 3042: GL_BLEND
        if (drawType == DRAW_TYPE_WIRE) {
            gl.glPolygonMode(1032, 6913);
            gl.glDisable(2884);
            gl.glEnable(3042);
        } else if (drawType == DRAW_TYPE_TRANSPARENT) {
            gl.glDisable(2884);
            gl.glEnable(3042);
            // Depth writes are turned off so the transparent sphere does not hide what is drawn
            // behind it later; they are turned back on after the ball.
            gl.glDepthMask(false);
        } else if (drawType == DRAW_TYPE_DOTTED) {
            gl.glDisable(2884);
            gl.glEnable(3042);
            gl.glPolygonMode(1032, 6912);
            gl.glPointSize(2.0f);
        }

        // Translate
        gl.glTranslated(x, y, z);

        if (active) {
            byte[] selColor = Colors.selected;
            // The selection color is a byte array passed to a float call, so the raw byte values
            // are used as float components.
            gl.glColor4f(selColor[0], selColor[1], selColor[2], 0.5f);
        } else {
            gl.glColor4f(color[0], color[1], color[2], 0.5f);
        }

        // Add ball
        gl.glCallList(ballDlist);

        // 6914: GL_FILL
        if (drawType == DRAW_TYPE_WIRE) {
            gl.glPolygonMode(1032, 6914);
            gl.glDisable(3042);
            gl.glEnable(2884);
        } else if (drawType == DRAW_TYPE_TRANSPARENT) {
            gl.glEnable(2884);
            gl.glDisable(3042);
            gl.glDepthMask(true);
        } else if (drawType == DRAW_TYPE_DOTTED) {
            gl.glEnable(2884);
            gl.glPolygonMode(1032, 6914);
            gl.glDisable(3042);
        }

        gl.glPopMatrix();
        gl.glEndList();
    }

    /**
     * Generates the ball display list with the currently set parameters.
     */
    private void generateBallDlist() {
        UniformSphere ball = Renderer.spheres.getUniformSphere(precision, radius);
        ball.generateRendererDisplayList(ballDlist, gl);
    }

    /**
     * Sets the bounding box of the point.
     */
    private void setBoundingBox() {
        // The box is a fixed 2 units around the center whatever the radius, so a ball bigger than
        // 2 sticks out of it.
        float e = 2.0f;
        boundingBox.setMin((float) x - e, (float) y - e, (float) z - e);
        boundingBox.setMax((float) x + e, (float) y + e, (float) z + e);
        boundingBox.ready();
    }

    @Override
    protected void pickObject(int offset, double[] maxZ, float[] modelview) {
        if (isVisible()) {
            int aIdx = GeomCalc.newVector((float) x, (float) y, (float) z);
            GeomCalc.multVectorWithMatrix(aIdx, modelview);
            // The picked element takes its second value from the selection buffer at the given
            // offset.
            pickedItem = new ComponentElement(this, 1, selectBuf.get(offset));
            // The picked depth is the eye-space z of the center plus the radius, which places the
            // ball's surface in front of the center.
            maxZ[0] = GeomCalc.getZ(aIdx) + radius;
            GeomCalc.deleteVector(aIdx);
        }
    }

    /* ********************************************************************** */
    /*                              PROPERTY METHODS                          */
    /* ********************************************************************** */
    public void setDrawType(String type) {
        int id = ArrayTools.indexOf(DRAW_TYPES, type);
        if (id != -1) {
            // Unknown names are ignored and keep the current draw type; the index in DRAW_TYPES
            // equals the draw type value, which getDrawType relies on.
            drawType = DRAW_TYPE_VALUES[id];
            needRecreateDisplayList = true;
        }
    }

    public String getDrawType() {
        // Only correct while drawType is one of the four indices of DRAW_TYPES.
        return DRAW_TYPES[drawType];
    }

    public boolean isAcceptor() {
        return (pharmacophoreType & ACCEPTOR_TYPE) != 0;
    }

    public void setAcceptor(boolean flag) {
        setType(ACCEPTOR_TYPE, flag);
        setColor();
        needRecreateDisplayList = true;
    }

    public boolean isDonor() {
        return (pharmacophoreType & DONOR_TYPE) != 0;
    }

    public void setDonor(boolean flag) {
        setType(DONOR_TYPE, flag);
        setColor();
        needRecreateDisplayList = true;
    }

    public boolean isHydrophobic() {
        return (pharmacophoreType & HYDROPHOBIC_TYPE) != 0;
    }

    public void setHydrophobic(boolean flag) {
        setType(HYDROPHOBIC_TYPE, flag);
        setColor();
        needRecreateDisplayList = true;
    }

    public boolean isAromatic() {
        return (pharmacophoreType & AROMATIC_TYPE) != 0;
    }

    public void setAromatic(boolean flag) {
        setType(AROMATIC_TYPE, flag);
        setColor();
        needRecreateDisplayList = true;
    }

    public boolean isAnionic() {
        return (pharmacophoreType & ANIONIC_TYPE) != 0;
    }

    public void setAnionic(boolean flag) {
        setType(ANIONIC_TYPE, flag);
        setColor();
        needRecreateDisplayList = true;
    }

    public boolean isCationic() {
        return (pharmacophoreType & CATIONIC_TYPE) != 0;
    }

    public void setCationic(boolean flag) {
        setType(CATIONIC_TYPE, flag);
        setColor();
        needRecreateDisplayList = true;
    }

    public boolean isExcluded() {
        return (pharmacophoreType & EXCLUDED_TYPE) != 0;
    }

    public void setExcluded(boolean flag) {
        setType(EXCLUDED_TYPE, flag);
        setColor();
        needRecreateDisplayList = true;
    }

    private void setType(int type, boolean flag) {
        if (flag) {
            pharmacophoreType = pharmacophoreType | type;
        } else {
            // Clearing uses the complement mask so other flags stay as they were.
            pharmacophoreType = pharmacophoreType & (~type);
        }
    }

    public void setRenderingQuality(String quality) {
        // 1: low, 2: medium, 3: high
        if (quality.equalsIgnoreCase("medium")) {
            // The check skips rebuilding the ball when the quality does not change; other strings
            // are ignored.
            if (renderingQuality != RENDERING_QUALITY_MEDIUM) {
                setRenderingQuality(RENDERING_QUALITY_MEDIUM);
            }
        } else if (quality.equalsIgnoreCase("high")) {
            if (renderingQuality != RENDERING_QUALITY_HIGH) {
                setRenderingQuality(RENDERING_QUALITY_HIGH);
            }
        } else if (quality.equalsIgnoreCase("low")) {
            if (renderingQuality != RENDERING_QUALITY_LOW) {
                setRenderingQuality(RENDERING_QUALITY_LOW);
            }
        }
    }

    @Override
    public void setRenderingQuality(int quality) {
        if (renderingQuality == quality) {
            return;
        }
        renderingQuality = quality;
        // Qualities other than 1 to 3 are stored but keep the old precision, and the ball is still
        // rebuilt.
        if (quality == RENDERING_QUALITY_HIGH) {
            precision = DEFAULT_H_PRECISION;
        } else if (quality == RENDERING_QUALITY_MEDIUM) {
            precision = DEFAULT_M_PRECISION;
        } else if (quality == RENDERING_QUALITY_LOW) {
            precision = DEFAULT_L_PRECISION;
        }
        needRecreateBall = true;
    }

    @Override
    public void setDrawProperty(String propertyName, String propertyValue) {
        // The bare "Quality" key is forwarded under the class prefix so it is stored and handled
        // like the prefixed one.
        if (propertyName.equals("Quality")) {
            setDrawProperty("PharmacophorePoint.Quality", propertyValue);
            return;
        }
        // Only keys with this class prefix are stored; the rest are dropped before storage.
        if (!propertyName.startsWith("PharmacophorePoint")) {
            return;
        }
        storeDrawProperty(propertyName, propertyValue);
        if (propertyName.equalsIgnoreCase("PharmacophorePoint.DrawType")) {
            setDrawType(propertyValue);
        } else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Quality")) {
            setRenderingQuality(propertyValue);
        } else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Acceptor")) {
            // Boolean.valueOf gives false for any text other than "true" in any case, so a bad
            // value clears the flag.
            setAcceptor(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Donor")) {
            setDonor(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Hydrophobic")) {
            setHydrophobic(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Aromatic")) {
            setAromatic(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Anionic")) {
            setAnionic(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Cationic")) {
            setCationic(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Excluded")) {
            setExcluded(Boolean.valueOf(propertyValue).booleanValue());
        }
    }

    @Override
    public void cleanup() {
        try {
            // Zero marks a list that was never created or has been freed, so cleanup may run more
            // than once.
            if (displaylist != 0) {
                gl.glDeleteLists(displaylist, 1);
                displaylist = 0;
            }
            if (ballDlist != 0) {
                gl.glDeleteLists(ballDlist, 1);
                ballDlist = 0;
            }
        } catch (Exception ex) {
            // Failures while freeing lists are only printed, so cleanup does not throw.
            System.out.println(getClass().getName() + ": error calling glDeleteLists: " + ex.getMessage());
        }
    }
}
