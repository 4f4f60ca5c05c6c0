/*
 * Draws a 3D arrow made of a cylinder stem and a cone head. It sits at an anchor point and points
 * along a direction vector held by index in GeomCalc's vector store. OpenGL display lists are
 * allocated on the first draw: the stem and head geometry lists are composed by arrowDisplayList,
 * and displayList adds draw mode, colour, translation and rotation, then calls arrowDisplayList.
 * Setters raise one of two dirty flags: needRecreateDisplayList for position, orientation,
 * selection and draw type, or needRecreateArrow for radius, length and precision. Each draw
 * recompiles only the dirty lists before calling displayList. Solid arrows are drawn in the opaque
 * pass, other draw types in the transparent pass, and string draw properties are routed through
 * setDrawProperty.
 */
package beldetia.marvin.space;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.GeomCalc;
import beldetia.marvin.space.render.Cylinder;
import beldetia.marvin.space.render.Renderer;

import java.awt.Color;

public class PharmacophoreArrow extends GraphicComponent implements UsableObject {

    private static final double DEFAULT_RADIUS = 0.1;
    private static final double DEFAULT_LENGTH = 1.0;
    /**
     * Tessellation precision passed to the cylinder and cone factories for high, medium and low
     * rendering quality.
     */
    private static final int DEFAULT_H_PRECISION = 30;
    private static final int DEFAULT_M_PRECISION = 20;
    private static final int DEFAULT_L_PRECISION = 14;

    private static final int DRAW_TYPE_FILLED = 0;
    private static final int DRAW_TYPE_TRANSPARENT = 1;
    private static final int DRAW_TYPE_WIRE = 2;
    public static final String[] DRAW_TYPES = {"Solid", "Transparent", "Mesh"};
    /**
     * Each entry equals its own position in DRAW_TYPES, so getDrawType can index DRAW_TYPES
     * directly with drawType.
     */
    private static final int[] DRAW_TYPE_VALUES = { DRAW_TYPE_FILLED, DRAW_TYPE_TRANSPARENT, DRAW_TYPE_WIRE };

    /**
     * Fill colour used when the arrow is not active, drawn with alpha 0.5; awtColor is only read
     * by getColor.
     */
    private float color[] = {1.0f, 1.0f, 0.0f};
    private float awtColor[] = {1.0f, 1.0f, 0.0f};

    private double x = 0;
    private double y = 0;
    private double z = 0;
    /**
     * Holds a handle into GeomCalc's vector store, not coordinates; components are read with
     * GeomCalc.getX/Y/Z and the slot is freed in onRemoveGraphicComponent.
     */
    private int vector;  // a vector describing the orientation of the arrow
    private double radius = DEFAULT_RADIUS;
    private double length = DEFAULT_LENGTH;

    private boolean highlighted = false;
    private boolean initialized = false;

    private int precision = DEFAULT_M_PRECISION;
    private Cylinder arrowHead;
    private Cylinder arrow;
    /**
     * A value of -1 means the list is not yet allocated; setListIndices assigns real names on the
     * first draw.
     */
    private int displayList = -1;
    private int arrowDisplayList = -1;

    private int arrowList = -1;
    private int arrowHeadList = -1;

    /**
     * Dirty flags consumed by generateNecessaryDisplayLists; both start true, but initDraw
     * compiles everything and clears them first.
     */
    private boolean needRecreateDisplayList = true;
    private boolean needRecreateArrow = true;


    public PharmacophoreArrow() {
        super();
        // No orientation vector is allocated here; the field keeps its default 0 until setPosition
        // is called.
        drawType = DRAW_TYPE_FILLED;
        modifiesOrigin = false;
    }

    public PharmacophoreArrow(ComponentElement ce) {
        super();

        float[] c = new float[3];
        ce.getCoordinates(c);
        x = c[0];
        y = c[1];
        z = c[2];
        // The orientation starts along +y.
        vector = GeomCalc.newVector(0.0f, 1.0f, 0.0f);
        drawType = DRAW_TYPE_FILLED;
        modifiesOrigin = false;
    }

    public PharmacophoreArrow(double px, double py, double pz) {
        super();
        x = px;
        y = py;
        z = pz;
        vector = GeomCalc.newVector(0.0f, 1.0f, 0.0f);
        drawType = DRAW_TYPE_FILLED;
        modifiesOrigin = false;
    }

    public void onRemoveGraphicComponent() {
         super.onRemoveGraphicComponent();
         // Releases the GeomCalc slot allocated by a constructor or setPosition.
         GeomCalc.deleteVector(vector);
    }

    public void setPosition(double px, double py, double pz) {
        x = px; y = py; z = pz;
        // Resets the orientation to +y by allocating a fresh vector.
        vector = GeomCalc.newVector(0.0f, 1.0f, 0.0f);
    }

    /**
     * The item argument is ignored; the result is always the arrow's anchor point.
     */
    public void getCoordinates(ComponentElement item, float c[]) {
        c[0] = (float)x;
        c[1] = (float)y;
        c[2] = (float)z;
    }

    public String getDescription() {
        return "Pharmacophore arrow";
    }

    public String getName() {
        return "Pharmacophore arrow";
    }

    public String toString() {
        return getName();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double r) {
        radius = r;
        // Radius is baked into the cylinder and cone geometry, so the arrow lists must be rebuilt.
        needRecreateArrow = true;
    }

    public java.awt.Color getColor() {
        return Utils.toColor(awtColor);
    }

    public void select() {
        super.select();
        // Marks displayList for recompilation on the next draw.
        needRecreateDisplayList = true;
    }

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

    public void translate(float[] v) {
        x += v[0];
        y += v[1];
        z += v[2];
        // The translation is compiled into displayList, so it must be recompiled to show the new
        // anchor.
        needRecreateDisplayList = true;
        super.translate(v);
    }

    /**
     * Each component of v is an angle, and its half-angle sine and cosine are passed to GeomCalc.
     * The vector is turned about x, then y, then z, and the order changes the result. center is
     * ignored, so the arrow turns about its own anchor.
     */
    public void rotate(float[] v, float[] center) {
        GeomCalc.rotateX(vector, Math.sin(v[0]*0.5), Math.cos(v[0]*0.5));
        GeomCalc.rotateY(vector, Math.sin(v[1]*0.5), Math.cos(v[1]*0.5));
        GeomCalc.rotateZ(vector, Math.sin(v[2]*0.5), Math.cos(v[2]*0.5));
        needRecreateDisplayList = true;
        notifyCoordinateChange();
    }

    public void resize(double x, double y, double z) {
        // Mouse deltas are scaled down tenfold: resize(2,0,0) gives x=0.2, so radius goes from 0.1
        // to 0.3, which lies inside (0.1, 1.0). A step that would leave its open range is dropped
        // whole, not clamped.
        x /= 10.0;
        y /= 10.0;
        z /= 10.0;

        if (x != 0 || y != 0) {
            if (length+y > 0.1 && length+y < 10)
                length += y;
            if (radius+x > 0.1 && radius+x < 1.0)
                radius += x;
            needRecreateArrow = true;
        }
        else if (z != 0) {
            if (length+z > 0.1 && length+z < 10)
                length += z;
            needRecreateArrow = true;
        } 
    }

    /**
     * Returns whether this component can be manipulated (rotated/translated/resized)
     * with the mouse. This depends wheter the component is active or not.
     */
    public boolean isControllable(String type) {
        // Only active components are controllable; the type argument is not consulted.
        if (!active) return false;
        return true;
    }

    /**
     * Returns true if this component is not drawn solid
     * and so has to be drawn within the transparent pass.
     */
    public boolean hasTransparentPart() {
        return drawType != DRAW_TYPE_FILLED;
    }

    /**
     * Draws the transparent part of this object.
     */
    public void drawTransparentPart() {
        if (!visible) return;
        // Display lists are allocated lazily by whichever pass draws first.
        if (!initialized) {
            initDraw();
            initialized = true;
        }
        generateNecessaryDisplayLists();
        // While highlighted, front faces get white ambient and specular with shininess 30.
        // Afterwards both faces are set to gray with shininess 100.
        if (highlighted) {
            gl.glMaterialfv(gl.GL_FRONT, gl.GL_AMBIENT, Colors.whiteF, 0);
            gl.glMaterialfv(gl.GL_FRONT, gl.GL_SPECULAR, Colors.whiteF, 0);
            gl.glMaterialf(gl.GL_FRONT, gl.GL_SHININESS, 30.0f);
        }
        gl.glCallList(displayList);
        if (highlighted) {
            gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_AMBIENT, Colors.grayF, 0);
            gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_SPECULAR, Colors.grayF, 0);
            gl.glMaterialf(gl.GL_FRONT_AND_BACK, gl.GL_SHININESS, 100.0f);
        }
    }

    /**
     * Draws this object.
     */
    public void draw() {
        // Only solid arrows are drawn in the opaque pass; other draw types go through
        // drawTransparentPart.
        if (visible && drawType == DRAW_TYPE_FILLED) {
            if (!initialized) {
                initDraw();
                initialized = true;
            }
            generateNecessaryDisplayLists();
            if (highlighted) {
                gl.glMaterialfv(gl.GL_FRONT, gl.GL_AMBIENT, Colors.whiteF, 0);
                gl.glMaterialfv(gl.GL_FRONT, gl.GL_SPECULAR, Colors.whiteF, 0);
                gl.glMaterialf(gl.GL_FRONT, gl.GL_SHININESS, 30.0f);
            }
            gl.glCallList(displayList);
            if (highlighted) {
                gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_AMBIENT, Colors.grayF, 0);
                gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_SPECULAR, Colors.grayF, 0);
                gl.glMaterialf(gl.GL_FRONT_AND_BACK, gl.GL_SHININESS, 100.0f);
            }
        }
    }

    /**
     * Initializes the drawing.
     * Allocates and generates the display lists.
     */
    public void initDraw() {
        setListIndices();
        generateArrowList();
        // Both flags are cleared right after compiling, so generateNecessaryDisplayLists does not
        // rebuild the lists again in the same draw.
        needRecreateArrow = false;
        generateDisplayList();
        needRecreateDisplayList = false;
    }

    private void generateNecessaryDisplayLists() {
        // displayList calls arrowDisplayList by name, which OpenGL resolves when the list
        // executes. Recompiling only the arrow list is therefore enough after a geometry change.
        if (needRecreateDisplayList) {
            generateDisplayList();
            needRecreateDisplayList = false;
        }
        if (needRecreateArrow) {
            generateArrowList();
            needRecreateArrow = false;
        }
    }

    private void setListIndices() {
        displayList = gl.glGenLists(1);
        arrowDisplayList = gl.glGenLists(1);
        arrowList = gl.glGenLists(1);
        arrowHeadList = gl.glGenLists(1);
    }


    private void generateDisplayList() {
       // Mode state, colour, translation and rotation are all frozen into this list, which is why
       // any change to them sets needRecreateDisplayList.
       gl.glNewList(displayList, gl.GL_COMPILE);
       gl.glDisable(gl.GL_CULL_FACE);
       gl.glPushMatrix();

        // Wire mode draws polygon outlines with blending. Transparent mode blends and turns off
        // depth writes.
        if (drawType == DRAW_TYPE_WIRE) {
            gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_LINE);
            gl.glDisable(gl.GL_CULL_FACE);
            gl.glEnable(gl.GL_BLEND);
        } else if (drawType == DRAW_TYPE_TRANSPARENT) {
            gl.glDisable(gl.GL_CULL_FACE);
            gl.glEnable(gl.GL_BLEND);
            gl.glDepthMask(false);
        }

        if (active) {
            byte col[] = Colors.selected;
            // glColor4b maps byte 127 to 1.0, so alpha 63 is about 0.5, matching the non-active
            // alpha.
            gl.glColor4b(col[0], col[1], col[2], (byte)63);
        }
        else {
            gl.glColor4f(color[0], color[1], color[2], 0.5f);
        }

        gl.glTranslated(x, y, z);

        // rotate the z axis onto the orientation vector
        double angle = Math.acos(GeomCalc.getZ(vector))*180.0/Math.PI;
        // The axis (-vy, vx, 0) is z cross v, and acos(vz) is the angle in degrees, for a unit
        // vector. For v=(0,1,0) the angle is 90 degrees about -x, which turns +z onto +y.
        gl.glRotated(angle, -GeomCalc.getY(vector), GeomCalc.getX(vector), 0.0);

        if (active) {
            byte col[] = Colors.selected;
            gl.glColor4b(col[0], col[1], col[2], (byte)63);
        }
        else
            gl.glColor4f(color[0], color[1], color[2], 0.5f);

        gl.glCallList(arrowDisplayList);


        // Undoes the mode changes: fill mode, culling on, blending off and depth writes on, so
        // later drawing is unaffected.
        if (drawType == DRAW_TYPE_WIRE) {
            gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);
            gl.glDisable(gl.GL_BLEND);
            gl.glEnable(gl.GL_CULL_FACE);
        } else if (drawType == DRAW_TYPE_TRANSPARENT){
            	gl.glEnable(gl.GL_CULL_FACE);
		gl.glDisable(gl.GL_BLEND);
		gl.glDepthMask(true);
        }

        // The pop also discards the head translation and scale that arrowDisplayList leaves on the
        // matrix stack.
        gl.glPopMatrix();

        gl.glEnable(gl.GL_CULL_FACE);
       gl.glEndList();
    }


    private void generateArrowList() {

        // The stem is a unit-length cylinder whose length comes from the z scale below; the cone's
        // radius is 1.4 times the stem's.
        arrow = Renderer.cylinders.getCylinder(precision, 1, radius);
        arrow.generateRendererDisplayList(arrowList, gl);

        arrowHead = Renderer.cylinders.getCone(precision, radius*1.4);
        arrowHead.generateRendererDisplayList(arrowHeadList, gl);

        gl.glNewList(arrowDisplayList, gl.GL_COMPILE);
          gl.glPushMatrix();
          //cylinder used for arrow stem, using the length variable
          gl.glScaled(1.0, 1.0, Math.abs(length));
          if (length < 0.0) {
            gl.glRotated(180.0, 1.0, 0.0, 0.0);
          }
          gl.glCallList(arrowList);
          gl.glPopMatrix();

           // The head sits at the stem tip (z = length) and is scaled to 20% of length along z, so
           // length 1.0 gives a head 0.2 tall.
           gl.glTranslated(0.0, 0.0, length);
           if (length < 0.0) {
            gl.glRotated(180.0, 1.0, 0.0, 0.0);
          }
          gl.glScaled(1.0, 1.0, length * 0.2);

          gl.glCallList(arrowHeadList);

       gl.glEndList();
    }

    /**
     * Picking method for picking within the scene.
     *
     * @param offset      starting offset within the picking map.
     * @param maxZ        the actual maximal z value of the picked items.
     * @param modelview   the current modelview matrix.
     */
    protected void pickObject(int offset, double[] maxZ, float[] modelview) {
            // Only the anchor point is moved into eye space; its z stands for the whole arrow's
            // depth.
            int aIdx = GeomCalc.newVector((float)x, (float)y, (float)z);
            GeomCalc.multVectorWithMatrix(aIdx, modelview);

            // The picked element uses index 1 and the select-buffer name at offset. When visible,
            // maxZ[0] becomes the anchor's eye-space z.
            pickedItem = new ComponentElement(this, 1, selectBuf.get(offset));
            if (isVisible(pickedItem))
                maxZ[0] = GeomCalc.getZ(aIdx);

            GeomCalc.deleteVector(aIdx);
    }

    /**
     * Cleanup method called by the Renderer when the handled
     * graphical object is destroyed.
     * Removes the generated display lists.
     */
    public void cleanup() {
        try {
            // Each freed name is reset to 0 so that a second cleanup skips it. GL exceptions are
            // printed rather than thrown.
            if (arrowHeadList != 0) {
                gl.glDeleteLists(arrowHeadList, 1);
                arrowHeadList = 0;
            }
            if (displayList != 0) {
                gl.glDeleteLists(displayList, 1);
                displayList = 0;
            }
            if (arrowDisplayList != 0) {
                gl.glDeleteLists(arrowDisplayList, 1);
                arrowDisplayList = 0;
            }
            if (arrowList != 0) {
                gl.glDeleteLists(arrowList, 1);
                arrowList = 0;
            }
        } catch (Exception ex) {
            System.out.println(getClass().getName() + ": error calling glDeleteLists: " + ex.getMessage());
        }
    }

    public void setDrawType(String type) {

        // Names not found in DRAW_TYPES leave the draw type unchanged.
        int id = ArrayTools.indexOf(DRAW_TYPES, type);
        if (id != -1) {
            drawType = DRAW_TYPE_VALUES[id];
            needRecreateDisplayList = true;
        }
    }

    public String getDrawType() {
        return DRAW_TYPES[drawType];
    }

    public void setRenderingQuality(String quality) {
        // Matching ignores case. Unknown strings, or a quality equal to the current one, do
        // nothing.
        if (quality.equalsIgnoreCase("medium") && renderingQuality != RENDERING_QUALITY_MEDIUM)
            setRenderingQuality(RENDERING_QUALITY_MEDIUM);
        else if (quality.equalsIgnoreCase("high") && renderingQuality != RENDERING_QUALITY_HIGH)
            setRenderingQuality(RENDERING_QUALITY_HIGH);
        else if (quality.equalsIgnoreCase("low") && renderingQuality != RENDERING_QUALITY_LOW)
            setRenderingQuality(RENDERING_QUALITY_LOW);
    }

    public void setRenderingQuality(int quality) {
        if (renderingQuality == quality)
            return;
        renderingQuality = quality;
        // An unrecognised int still updates renderingQuality but leaves precision unchanged; the
        // arrow lists are rebuilt either way.
        if (quality == RENDERING_QUALITY_HIGH) precision = DEFAULT_H_PRECISION;
        else if (quality == RENDERING_QUALITY_MEDIUM) precision = DEFAULT_M_PRECISION;
        else if (quality == RENDERING_QUALITY_LOW) precision = DEFAULT_L_PRECISION;
        needRecreateArrow = true;
    }

    public void setDrawProperty(String propertyName, String propertyValue) {
        if (propertyName.equals("Quality")) {
            // the global quality is forwarded to this component's own quality property
            setDrawProperty("PharmacophoreArrow.Quality", propertyValue);
            return;
        }
        // Properties of other component types are ignored. Matching ones are stored before being
        // applied.
        if (!propertyName.startsWith("PharmacophoreArrow"))
            return;
        storeDrawProperty(propertyName, propertyValue);

        if (propertyName.equalsIgnoreCase("PharmacophoreArrow.DrawType"))
            setDrawType(propertyValue);
        if (propertyName.equalsIgnoreCase("PharmacophoreArrow.Quality"))
            setRenderingQuality(propertyValue);
    }

}
