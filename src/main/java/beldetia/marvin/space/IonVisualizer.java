/*
 * Renders one single-atom hetero component (an ion) of a macromolecule with OpenGL as a solid
 * sphere, a dotted sphere or a three-axis wire cross, and keeps its selection, visibility,
 * highlight and drawing-property state. The constructor reads the atom's position, atomic number,
 * covalent radius and CPK color once. Drawing is lazy: setGL must supply a context before the
 * first draw(), which allocates and compiles three display lists. Later property changes only
 * raise needRecreate flags, and draw() recompiles just the stale lists that the current draw type
 * uses. The owning MacroMoleculeComponent receives selection notices and supplies ids, component
 * elements and the matrix used to turn selection disks.
 */
package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;
import beldetia.marvin.space.drawing.DefaultSettingsProvider;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.UniformSphere;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

public class IonVisualizer 
    implements MoleculeIterators.MoleculeInterface,
               MacroMoleculeComponent.MoleculeVisualizer,
               UsableObject {

    /**
     * Tessellation precisions passed to getUniformSphere for high, medium and low quality;
     * setQuality picks one of them.
     */
    protected static final int DEFAULT_H_PRECISION  = 5;
    protected static final int DEFAULT_M_PRECISION  = 4;
    protected static final int DEFAULT_L_PRECISION  = 3;
    protected static final double DEFAULT_BALL_RADIUS  = 0.4;
    protected static final double DEFAULT_LINE_WIDTH  = 2.0;
    protected static final float [] DEFAULT_COLOR = new float [] {0.529411765f, 0.117647059f, 0.807843137f};
    

    public static final int DRAW_TYPE_DOTTED = 1;
    public static final int DRAW_TYPE_WIRE = 2;
    public static final int DRAW_TYPE_BALL = 3;
    public static final int DRAW_TYPE_SPACEFILL = 4;

    /**
     * Static and shared by all instances, so each constructor re-puts the same four entries.
     * setDrawType uses it to turn property values such as "Ball" into draw-type constants.
     */
    protected static HashMap drawTypes = new HashMap();

    protected Properties drawProperties = new Properties();


    protected String name;

    MacroMolecule.HeteroComponent ion = null;

    /**
     * Ion centre taken once in the constructor; the bounding box, the solid list, selection disks
     * and box selection all use it.
     */
    double x;
    double y;
    double z;
    /**
     * Covalent radius used by spacefill and dotted modes; ballRadius is used by ball and wire
     * modes.
     */
    double radius;
    double ballRadius = DEFAULT_BALL_RADIUS;
    double lineWidth = DEFAULT_LINE_WIDTH;
    int atNo;

    MacroMoleculeComponent mmc = null;
    GL2 gl = null;
    GLU glu = null;
    protected BoundingBox boundingBox = new BoundingBox();

    private int drawType = DRAW_TYPE_SPACEFILL;        
    // 1 = CPK coloring, 2 = custom color
    private int colorType = 1;
    // 1 = low, 2 = medium, 3 = high
    private int quality = 2;
    private boolean visible = true;
    private boolean highlighted = false;

    int precision = DEFAULT_M_PRECISION;

    protected UniformSphere ball = null;

    protected boolean selected = false;        
    /**
     * OpenGL list names stay -1 until setListIndices runs inside initDraw.
     */
    protected int displaylist = -1;    
    protected int ballDlist = -1;
    protected int wireDlist = -1;

    /**
     * Dirty flags set by property and selection changes and cleared when
     * generateNecessaryDisplayLists or initDraw recompiles the matching list.
     */
    protected boolean needRecreateBall = true;
    protected boolean needRecreateDisplayList = true;
    protected boolean needRecreateWire = true;

    protected boolean initialized = false;

    /**
     * Shared cursor that every pass over the atoms must reset() before use.
     */
    MoleculeIterators.AtomIteratorInterface atoms = null;
    MoleculeIterators.AtomPropertyInterface atomProps = null;

    /**
     * Holds the array reference itself, so the shared default array and any array given to
     * setColor(float[]) are used without copying.
     */
    protected float [] color = DEFAULT_COLOR;
    private float [] cpkcolor;


    /**
     * Fallback when the component does not hold exactly one atom: origin, atomic number 1, radius
     * 1.0 and the unknown-atom color, so drawing still works.
     */
    public IonVisualizer(MacroMolecule.HeteroComponent hc, MacroMoleculeComponent mmc) {
        drawTypes.put("Dotted", new Integer(DRAW_TYPE_DOTTED));
        drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
        drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));        
        drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));

        ion = hc;
        this.mmc = mmc;
        atoms = ion.getAtomIterator(false);
        atomProps = ion.getAtomProperty();
        if (atoms.getCount() != 1) {
            System.out.println("Not exactly 1 atom in ION! "+atoms.getCount());
            x = 0.0;
            y = 0.0;
            z = 0.0;
            atNo = 1;
            radius = 1.0;
            cpkcolor = Colors.unknownAtomF;
        } else {
            // Position and element come from atom 0 of the molecule, not from the iterator that
            // later passes use.
            MolAtom ma = hc.getMolecule().getAtom(0);
            x = ma.getX();
            y = ma.getY();
            z = ma.getZ();
            atNo = ma.getAtno();
            radius = PeriodicSystem.getCovalentRadius(atNo);
            // A zero covalent radius becomes 2.0 so that spacefill does not scale the unit sphere
            // to a point.
            if (radius == 0.0) radius = 2.0;
            cpkcolor = Colors.getCPKColor(atNo);
        }
        setBoundingBox();
        name = ion.getName();
    }

    public Molecule getMolecule() {
        return ion.getMolecule();
    }

    /**
     * Any exception from the delete calls is caught and logged, including the NullPointerException
     * thrown when setGL was never called.
     */
    public void onRemove() {
        try {
            gl.glDeleteLists(displaylist, 1);
            gl.glDeleteLists(ballDlist, 1);
            gl.glDeleteLists(wireDlist, 1);
        } catch(Exception ex) {
            System.out.println(this.getClass().getName()+": error calling glDeleteLists: "+ex.getMessage());
        }        
    }

    public UOID getId() {
        return mmc.getUsableObjectId(this);
    }

    public boolean isGraphicComponent() {
        return false;
    }

    public GraphicComponent getGraphicComponent() {
        return mmc;
    }

    public ComponentElement getComponentElement() {
        return mmc.getComponentElement(this);
    }

    public MacroMoleculeComponent getMacroMoleculeComponent() {
        return mmc;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public void setName(String n) {
        name = n;
    }

   /**
    * Spacefill and dotted show the covalent radius; every other type shows ballRadius.
    */
   private double getRadius() {
       if ((drawType == DRAW_TYPE_SPACEFILL) || (drawType == DRAW_TYPE_DOTTED)) return radius;
       return ballRadius;
   }

    public void setGL(GL2 gl, GLU glu) { 
        this.gl = gl;
        this.glu = glu;
    }

    /**
     * Fixed half-width of 2 whatever the radius: an ion at (1, 0, 0) gets a box from (-1, -2, -2)
     * to (3, 2, 2).
     */
    private void setBoundingBox() {
        float e = 2f;
        boundingBox.setMin((float)x - e, (float)y - e, (float)z - e);
        boundingBox.setMax((float)x + e, (float)y + e, (float)z + e);
        boundingBox.ready();
    }

    public boolean hasTransparentPart() {
        return false;
    }

    public void drawTransparentPart() {
        return;
    }

    /**
     * Order matters: an invisible ion returns before any GL work; lists are allocated once, then
     * stale ones are recompiled, then drawn.
     */
    public void draw() {
        if (!visible) return;

        if (!initialized) {
            initDraw();
            initialized = true;
        }

        generateNecessaryDisplayLists();

        if (drawType == DRAW_TYPE_WIRE) {
            // Highlight in wire mode only widens lines by 1; the width is reset to 1 afterwards so
            // later drawing is not affected.
            if (highlighted) gl.glLineWidth((float)lineWidth+1f);
            else gl.glLineWidth((float)lineWidth);
            gl.glCallList(wireDlist);
            gl.glLineWidth(1f);
        } else {

            if (highlighted) {
                // Highlight material is applied before the call and replaced afterwards with gray
                // ambient and specular and shininess 100 on both faces, so it affects this ion
                // only.
                gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_AMBIENT, Colors.yellowF, 0);
                gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_SPECULAR, Colors.whiteF, 0);
                gl.glMaterialf(GL2.GL_FRONT, GL2.GL_SHININESS, 30.f);
            }

            if (drawType == DRAW_TYPE_DOTTED) {
                // Dotted mode draws the sphere's vertices as 2-pixel points; culling is switched
                // off so back-side points show, and fill mode and culling are restored after the
                // call.
                gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_POINT);
                gl.glDisable(GL2.GL_CULL_FACE);
                gl.glPointSize(2f);
            }
            gl.glCallList(displaylist);
            if (drawType == DRAW_TYPE_DOTTED) {
                gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
                gl.glEnable(GL2.GL_CULL_FACE);
            }

            if (highlighted) {
                gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, Colors.grayF, 0);
                gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, Colors.grayF, 0);
                gl.glMaterialf(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 100.f);
            }
        }
    }


    /**
     * The ball list is compiled before the solid list that calls it. Each call allocates three new
     * list names; reCreate also enters here.
     */
    public void initDraw() {
        setListIndices();
        generateBallDlist();
        needRecreateBall = false;
        generateDisplayList();
        needRecreateDisplayList = false;
        generateWireDlist();
        needRecreateWire = false;
    }

    /**
     * Lists for modes not in use stay flagged and are rebuilt only on a later switch. For example,
     * select() in spacefill rebuilds the solid list now, but the wire list waits until drawType
     * becomes wire.
     */
    private void generateNecessaryDisplayLists() {
        if (needRecreateDisplayList && (drawType != DRAW_TYPE_WIRE)) {
            generateDisplayList();
            needRecreateDisplayList = false;
        }
        if (needRecreateBall && (drawType != DRAW_TYPE_WIRE)) {
            generateBallDlist();
            needRecreateBall = false;
        }
        if (needRecreateWire && (drawType == DRAW_TYPE_WIRE)) {
            generateWireDlist();
            needRecreateWire = false;
        }
    }

    private void setListIndices() {
        displaylist = gl.glGenLists(1);
        ballDlist = gl.glGenLists(1);
        wireDlist = gl.glGenLists(1);
    }

    /**
     * Lighting is off while compiling so the glColor from setColor shows directly. Each atom from
     * the iterator gets three axis segments of length 2 × ballRadius centred on it, and lighting
     * is turned back on at the end.
     */
    private void generateWireDlist() {
        gl.glNewList(wireDlist, GL2.GL_COMPILE);
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_BLEND);

        setColor();
        atoms.reset();
        while (atoms.hasNext()) {
            gl.glPushMatrix();
            gl.glTranslated(atoms.getX(),
                            atoms.getY(),
                            atoms.getZ());
            gl.glBegin(GL2.GL_LINES);
            gl.glVertex3d(ballRadius, 0.0, 0.0);
            gl.glVertex3d(-ballRadius, 0.0, 0.0);
            gl.glVertex3d(0.0, ballRadius, 0.0);
            gl.glVertex3d(0.0, -ballRadius, 0.0);
            gl.glVertex3d(0.0, 0.0, ballRadius);
            gl.glVertex3d(0.0, 0.0, -ballRadius);
            gl.glEnd();
            gl.glPopMatrix();
            atoms.next();
        }

        gl.glEnable(GL2.GL_LIGHTING);
        gl.glDisable(GL2.GL_BLEND);
        gl.glLineWidth(1f);
        gl.glEndList();
    }


    /**
     * The color and scale are fixed at compile time, so any change to selection, color type, draw
     * type or ballRadius must flag this list.
     */
    private void generateDisplayList() {
        gl.glNewList(displaylist, GL2.GL_COMPILE);
        gl.glPushMatrix();

        setColor();
        gl.glTranslated(x, y, z);
        // Spacefill and dotted scale the unit ball by the covalent radius; ball and wire use
        // ballRadius, e.g. 0.4 shrinks the unit sphere to 0.4 Å.
        if ((drawType != DRAW_TYPE_SPACEFILL) && 
            (drawType != DRAW_TYPE_DOTTED)) {
            gl.glScaled(ballRadius, ballRadius, ballRadius);
        } else {
            gl.glScaled(radius, radius, radius);
        }
        // A call inside a compiled list runs the ball list by reference, so recompiling only the
        // ball after a quality change is enough.
        gl.glCallList(ballDlist);

        gl.glPopMatrix();
        gl.glEndList();
    }

    /**
     * Selection wins over the color type; colorType 1 uses the CPK color and any other value uses
     * the custom color.
     */
    private void setColor() {
        if (selected) gl.glColor3bv(Colors.selected, 0);
        else if (colorType == 1) gl.glColor3f(cpkcolor[0], cpkcolor[1], cpkcolor[2]);
        else gl.glColor3f(color[0], color[1], color[2]);
    }

    private void generateBallDlist() {
        // A unit-radius sphere at the current precision; generateDisplayList scales it to the
        // needed size.
        ball = Renderer.spheres.getUniformSphere(precision, 1f);
        ball.generateRendererDisplayList(ballDlist, gl);
    }

    public int getAtomCount(boolean useImplicitH) {
        return atoms.getCount();
    }

    public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean useImplicitH) {
        return atoms;
    }

    public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
        return atomProps;
    }

    /**
     * An ion has no bonds, so the count is 0 and the bond iterator is null.
     */
    public int getBondCount(boolean useImplicitH) {
        return 0;
    }

    public MoleculeIterators.BondIteratorInterface getBondIterator(boolean useImplicitH) {
        return null;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public Color getColor() {
        return Utils.toColor(getColorF());
    }

    /**
     * Returns the custom color only for colorType 2, and the stored array itself rather than a
     * copy.
     */
    public float [] getColorF() {
        return colorType == 2 ? color : cpkcolor;
    }


    public boolean isSelectedAtom(int ai) {
        return selected;
    }

    /**
     * The early return stops repeated notices to the component; selectAtom and unSelectAtom change
     * the same flags but send no notice.
     */
    public void select() {
        if (selected) return;
        selected = true;
        needRecreateDisplayList = true;
        needRecreateWire = true;
        mmc.notifySelection();
    }

    public void selectComponentElementsInside(BoundingBox bb) {
        // Tests only the constructor-time centre, not the sphere's extent.
        if (bb.contains((float)x, (float)y, (float)z)) select();
    }

    public void selectAtom(int ai) {
         if (selected) return;
         selected = true;
         needRecreateDisplayList = true;
         needRecreateWire = true;
    }

    public int selectedAtomCount() {
        return selected ? 1 : 0;
    }


    public String getDescription(ComponentElement ce) {
        return ion.getName();
    }

    /**
     * The case-insensitive label type "molecule" yields the component's element; any other type
     * yields an empty array.
     */
    public ComponentElement [] getLabelInformation(String labelType) {
        if (labelType.equalsIgnoreCase("molecule")) 
            return new ComponentElement [] {mmc.getComponentElement(this)};

        return new ComponentElement [0];
    }


    public boolean isSelected() {
        return selected;
    }

    public void unSelect() {
        if (!selected) return;
        selected = false;
        needRecreateDisplayList = true;
        needRecreateWire = true;
        mmc.notifyUnSelection();
    }

    /**
     * Draws a flat disk as a picking or selection target. r2 = r·√2/2 gives the 45° rim points;
     * with r = 0.4, r2 ≈ 0.283. The fan has the centre plus nine rim points, the last repeating
     * the first to close the ring. Translating to the centre, multiplying by the mmc.irm matrix
     * and translating back turns the disk about the ion's centre. In GL_SELECT mode each visible
     * atom's index is pushed as the name for hit records.
     */
    public void drawAtomSelection(int mode) {
        double r = 0.0;
        switch (drawType) {
        case DRAW_TYPE_SPACEFILL:
        case DRAW_TYPE_DOTTED:
            r = getRadius();
            break;

        default:
            r = ballRadius;
            break;
        }
        double r2 = r * Math.sqrt(2.0)/2.0;

        atoms.reset();
        while (atoms.hasNext()) {
            if (isAtomVisible(atoms.current())) {
                if (mode == GL2.GL_SELECT) gl.glPushName(atoms.current());
                gl.glPushMatrix();
                gl.glTranslated(x, y, z);
                gl.glMultMatrixf(GeomCalc.getMatrix(mmc.irm), 0);
                gl.glTranslated(-x,-y,-z);
                gl.glBegin(GL2.GL_TRIANGLE_FAN);
                gl.glVertex3d(x, y, z);

                gl.glVertex3d(x-r, y, z);
                gl.glVertex3d(x-r2, y-r2, z);
                gl.glVertex3d(x,  y-r, z);
                gl.glVertex3d(x+r2, y-r2, z);
                gl.glVertex3d(x+r,  y, z);
                gl.glVertex3d(x+r2, y+r2, z);
                gl.glVertex3d(x,  y+r, z);                
                gl.glVertex3d(x-r2, y+r2, z);
                gl.glVertex3d(x-r,  y, z);

                gl.glEnd();
                gl.glPopMatrix();
                if (mode == GL2.GL_SELECT) gl.glPopName();
            }
            atoms.next();
        }
    }

    public void unSelectAtom(int ai) {
        if (!selected) return;
         selected = false;
         needRecreateDisplayList = true;
         needRecreateWire = true;
    }


    //#####>    V I S I B L I T Y     M A N A G E M E N T

    public boolean isVisible() {
        return visible;
    }

    public boolean isAtomVisible(int a) {
        return isVisible();
    }

    public int getVisibleAtomCount() {
        return visible ? 1 : 0;
    }

    /**
     * Asks the component to recompute its bounding box; no list is flagged because draw() returns
     * early while the ion is hidden.
     */
    public void setVisible(boolean v) {
        if (visible == v) return;
        visible = v;
        mmc.setBoundingBox();
        return;
    }

    public void showFaded() {
        return;
    }

    /**
     * Unselects first, which notifies the component, then hides.
     */
    public void hideSelected() {
        if (selected) {
            unSelect();
            setVisible(false);
        }
    }

    public void hideUnselected() {
        if (!selected) setVisible(false);
    }

    public void fadeSelected() {
        return;
    }

    public void fadeUnselected() {
        return;
    }

    public boolean isAtomFaded(int ai) {
        return false;
    }


    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * No list is flagged because highlighting is applied in draw(), not compiled into a list.
     */
    public void setHighlighted(boolean v) {
        if (highlighted == v) return;
        highlighted = v;
    }


    public int getColorType() {
        return colorType;
    }


    /**
     * Names match case-insensitively; any other name is ignored.
     */
    private void setQuality(String propertyName) {
        if (propertyName.equalsIgnoreCase("medium") && (quality != GraphicComponent.RENDERING_QUALITY_MEDIUM)) setQuality(GraphicComponent.RENDERING_QUALITY_MEDIUM);
        else if (propertyName.equalsIgnoreCase("high") && (quality != GraphicComponent.RENDERING_QUALITY_HIGH)) setQuality(GraphicComponent.RENDERING_QUALITY_HIGH);
        else if (propertyName.equalsIgnoreCase("low") && (quality != GraphicComponent.RENDERING_QUALITY_LOW)) setQuality(GraphicComponent.RENDERING_QUALITY_LOW);
    }

    

    /**
     * Only the ball list is flagged, because the solid list calls it by reference.
     */
    private void setQuality(int quality) {
        if (this.quality == quality) return;
        this.quality = quality;
        if (quality == GraphicComponent.RENDERING_QUALITY_HIGH) precision = DEFAULT_H_PRECISION;
        else if (quality == GraphicComponent.RENDERING_QUALITY_MEDIUM) precision = DEFAULT_M_PRECISION;
        else if (quality == GraphicComponent.RENDERING_QUALITY_LOW) precision = DEFAULT_L_PRECISION;
        needRecreateBall = true;
    }


    /**
     * An unknown name makes get() return null, so unboxing throws; the exception is logged, dt
     * stays -1 and nothing changes. Only the solid list is flagged, since the unit ball and the
     * wire cross do not depend on the draw type.
     */
    private void setDrawType(String drawType) {
        int dt = -1;

        try {
            
            dt = (Integer)drawTypes.get(drawType);
        } catch(Exception e) {
            System.out.println("Unexpected type of draw: "+drawType);
        }

        if ((this.drawType == dt) || (dt == -1)) return;
        this.drawType = dt;
        needRecreateDisplayList = true;
        return;
    }


    /**
     * Only the exact, case-sensitive value "CPK" selects CPK coloring; any other string selects
     * the custom color.
     */
    private void setColorType(String propertyValue) {
        int ct = -1;
        if (propertyValue.equals("CPK")) ct = 1; 
        else ct = 2;

        if ((colorType == ct) || (ct == -1)) return;
        colorType = ct;
        needRecreateDisplayList = true;
        needRecreateWire = true;
        return;
    }

    public void setColor(java.awt.Color color) {
        this.color = Utils.fromColor(color);        
    }

    public void setColor(float [] color) {
        this.color = color;
        needRecreateDisplayList = true;
        needRecreateWire = true;
    }

    public void setColor(float r, float g, float b) {
        setColor(new float [] {r, g, b});
    }

    public String getDrawProperty(String propertyName) {
        return drawProperties.getProperty(propertyName);
    }

    /**
     * "Quality" is forwarded as "Ion.Quality". A "Colors.CPK…" name flags the solid list only
     * while the ion is selected and is not stored. Only names starting with "Ion" are stored and
     * then applied; for example, ("Ion.BallRadius", "0.5") sets ballRadius to 0.5 and flags all
     * three lists.
     */
    public void setDrawProperty(String propertyName, String propertyValue) {
        if (propertyName.equals("Quality")) {
           setDrawProperty("Ion.Quality", propertyValue);
           return;
        } else if (propertyName.startsWith("Colors.CPK") && selected) {
            needRecreateDisplayList = true;
        }


        if (!propertyName.startsWith("Ion")) return;

        drawProperties.setProperty(propertyName, propertyValue);


        if (propertyName.equals("Ion.DrawType")) setDrawType(propertyValue);
        else if (propertyName.equals("Ion.ColorType")) setColorType(propertyValue);
        else if (propertyName.equals("Ion.Color")) setColor(DefaultSettingsProvider.decodeColor(propertyValue));
        else if (propertyName.equals("Ion.Quality")) setQuality(propertyValue);
        else if (propertyName.equals("Ion.BallRadius")) {
            // A non-numeric value makes Float.valueOf throw NumberFormatException after the raw
            // string is already stored.
            ballRadius = Float.valueOf(propertyValue).floatValue();
            needRecreateBall = true;
            needRecreateWire = true;
            needRecreateDisplayList = true;
        } else if (propertyName.equals("Ion.LineWidth")) {
            lineWidth = Float.valueOf(propertyValue).floatValue();
            needRecreateBall = true;
            needRecreateWire = true;
        } else if (propertyName.equals("Ion.Visible")) {
            setVisible(Boolean.valueOf(propertyValue));
        }       
    }

    /**
     * Re-allocates and recompiles all three lists at once, without waiting for the dirty flags.
     */
    public void reCreate() {
        initDraw();
    }

}
