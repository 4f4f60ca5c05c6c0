package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;

import com.jogamp.common.nio.Buffers;

import java.awt.Color;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

public abstract class GraphicComponent implements UsableObject {

	public static final int RENDERING_QUALITY_LOW    = 1;
    public static final int RENDERING_QUALITY_MEDIUM = 2;
    public static final int RENDERING_QUALITY_HIGH   = 3;

    /**
     * This is the element type meaning the whole component rather than one of its parts.
     */
    protected static final int COMPONENT_TYPE_ENTIRE = 1;

    protected GraphicCell graphicCell = null;
    protected UOID uoid;

    protected GL2 gl = null;
    protected GLU glu = null;

    /* Bounding box of the component; translations are propagated to it. */
    protected BoundingBox boundingBox = new BoundingBox();
    /** Whether the component takes part in the cell's bounding box, so adding it refits the view. */
    protected boolean modifiesOrigin = true;

    protected int renderingQuality = RENDERING_QUALITY_MEDIUM;

    /* Type of drawable. Depends on implementation. */
    protected int drawType;

    /* List of associated graphic components */
    protected ArrayList associatedComponents = new ArrayList(); 

    /* Selection identifiers.*/
    protected boolean active = false;

    protected ComponentElement pickedItem;

    /** 
	 * Buffer for items selected
	 */
    IntBuffer selectBuf = Buffers.newDirectIntBuffer(4096);
    protected int mousex;
    protected int mousey;

    protected GraphicComponent() {
    }

    /**
     * Sets progress bar. Default implementation does nothing.
     * Method must be overridden in order to set progress bar.
     *
     * @param progressBar Progress bar that can be updated during the given
     *                    operation (that could be a long duration one).
     */
    public void setProgressBar(final ProgressBarInterface progressBar) {}

    /*
     * Callback method after removal from universe.
     */
    public void onRemoveGraphicComponent() {

        // Unselecting happens before the handles are freed and before subclass cleanup().
        unSelect();
        
        // The matrix handles come from GeomCalc.newMatrix() and are released here, so rotate and
        // projection calls must not follow removal.
        GeomCalc.deleteMatrix(rm);
        GeomCalc.deleteMatrix(irm);
        
        cleanup();
    }

    public UOID getId() { return uoid; }

    void setId(final UOID id) { this.uoid = id; }

    void setId(final int cellIndex, final int componentIndex) { uoid = new UOID(cellIndex, componentIndex); }

    public boolean isGraphicComponent() { return true; }

    public GraphicComponent getGraphicComponent() { return this; }

    /**
	 * Current name of the component.
	 */
    protected String name = getClass().getName();
    
    public String getName() { return name; }

    public String toString() { return name; }

    public void setName(final String str) { name = str; }

    protected float []color = {1f, 1f, 1f};

    public Color getColor() { return Utils.toColor(color); }

    public void setColor(final Color color) { this.color = Utils.fromColor(color); }

    /**
     * The array is stored as given, not copied, so later changes by the caller alter the drawn
     * colour.
     */
    public void setColor(float[] color) { this.color = color; }

    public void setColor(final int red, final int green, final int blue)
    {
        // Only the low 8 bits of each channel count, for example 255 gives 1.0, 128 about 0.502,
        // 256 gives 0, and -1 gives 1.0.
        final float []newColor = {(red & 0xFF) / 255f, (green & 0xFF) / 255f, (blue & 0xFF) / 255f};;
        this.color = newColor;
    }

    public void setColor(final float red, final float green, final float blue)
    {
        final float []newColor = {red, green, blue};;
        this.color = newColor;
    }

    public GraphicCell getCell() { return graphicCell; }

    void setCell(final GraphicCell graphicCell) { this.graphicCell = graphicCell; }

    public Iterator getAssociatedComponents()
    {
        return associatedComponents.iterator();
    }

    /**
	 * Associates a {@link GraphicComponent} with current object. Following
	 * an association, current {@link GraphicComponent} {@link #associatedComponents list of 
	 * associated objects} will be informed in case of any {@link #notifySelection}, 
	 * {@link #notifyUnSelection}, {@link #notifyVisibility}, {@link #notifyInvisibility}
	 * or {@link #notifyCoordinateChange}. 
	 * @param gc  an associated {@link GraphicComponent}
	 */
    public void associate(final GraphicComponent gc)
    {
    	// Duplicates are ignored, so an associated component is notified once per event.
    	// contains() compares with equals().
    	if(!associatedComponents.contains(gc))
    	{
        	associatedComponents.add(gc);
    	}
    }

    /**
	 * Removes association with a {@link GraphicComponent}
	 */
    public void removeAssociation(final GraphicComponent gc)
    {
    	if(associatedComponents.contains(gc))
    	{
    		associatedComponents.remove(gc);
    	}
    }

    /**
	 * Notification on selection of the given component. Default implementation is empty.
	 */
    public void receiveNotificationOnSelection(final GraphicComponent gc) {}

    public void receiveNotificationOnUnSelection(final GraphicComponent gc) {}

    public void receiveNotificationOnVisibility(final GraphicComponent gc) {}

    public void receiveNotificationOnInvisibility(final GraphicComponent gc) {}

    public void receiveNotificationOnCoordinateChange(final GraphicComponent gc) {}

    /**
	 * Sends notification of selection to all {@link #associatedComponents associated objects}.
	 */
    public void notifySelection()
    {
    	// A receiver that calls associate() or removeAssociation() on this component during the
    	// loop makes the ArrayList iterator throw ConcurrentModificationException.
    	final Iterator i = associatedComponents.iterator();
    	GraphicComponent gc;
    	
    	while(i.hasNext())
    	{
    		gc = (GraphicComponent) i.next();
    		gc.receiveNotificationOnSelection(this);
    	}
    }

     public void notifyUnSelection()
    {
    	final Iterator i = associatedComponents.iterator();
    	GraphicComponent gc;
    	
    	while(i.hasNext())
    	{
    		gc = (GraphicComponent) i.next();
    		gc.receiveNotificationOnUnSelection(this);
    	}
    }

      public void notifyVisibility()
     {
     	final Iterator i = associatedComponents.iterator();
     	GraphicComponent gc;
     	
     	while(i.hasNext())
     	{
     		gc = (GraphicComponent) i.next();
     		gc.receiveNotificationOnVisibility(this);
     	}
     }

       public void notifyInvisibility()
      {
      	final Iterator i = associatedComponents.iterator();
      	GraphicComponent gc;
      	
      	while(i.hasNext())
      	{
      		gc = (GraphicComponent) i.next();
      		gc.receiveNotificationOnInvisibility(this);
      	}
      }

       public void notifyCoordinateChange()
      {
      	final Iterator i = associatedComponents.iterator();
      	GraphicComponent gc;
      	
      	while(i.hasNext())
      	{
      		gc = (GraphicComponent) i.next();
      		gc.receiveNotificationOnCoordinateChange(this);
      	}
      }

       /*
        * Motion mode of the component.
        */
       protected int motionMode = 1;
       public void setMotionMode(final int motionMode) { this.motionMode = motionMode; }

       public void setGL(GL2 gl, GLU glu)
       {
           this.gl = gl; this.glu = glu;
       }

       public void setRenderingQuality(final int quality)
       {
           renderingQuality = quality;
       }

       protected Properties drawProperties = new Properties();

       protected void storeDrawProperty(final String name, final String value)
       {
           drawProperties.setProperty(name, value);
       }

       /**
        * The default ignores every key. drawProperties only changes through storeDrawProperty(),
        * so with this default, setDrawProperties() leaves it empty.
        */
       public void setDrawProperty(final String name, final String value)
           throws Exception
       {
       }

       public String getDrawProperty(final String name)
       {
           return drawProperties.getProperty(name);
       }

       public Properties getDrawProperties()
       {
           return drawProperties;
       }

       public void setDrawProperties(final Properties props) throws Exception
       {
           // The old properties are dropped before the new ones are applied. If setDrawProperty()
           // throws part way, only the keys before it remain.
           drawProperties.clear();
           addDrawProperties(props);
       }

       public void addDrawProperties(final Properties props) throws Exception
       {
           String key;

           for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
               key = (String) e.nextElement();
               setDrawProperty(key, props.getProperty(key));
           }
       }

       /*
        * Matrix of orientation and its inverse.
        */
       protected int  rm = GeomCalc.newMatrix();
       protected int irm = GeomCalc.newMatrix();

       /*
        * Sets the rotational matrix (orientation)
        * and inverts it.
        */
       public void setRotateMatrix(final float[] matrix)
       {
           GeomCalc.setMatrix(rm, matrix);
           // irm is recomputed on every set so that projectVector() always uses the inverse of the
           // current rm.
           GeomCalc.invertMatrix(rm, irm);
       }

       /*
        * Projects a vector from world to
        * camera coord. system.
        */
       public void projectVector(final float[] vector3)
       {
           final int v = GeomCalc.newVector(vector3);

           GeomCalc.multVectorWithMatrix(v, irm);

           vector3[0] = GeomCalc.getX(v);
           vector3[1] = GeomCalc.getY(v);
           vector3[2] = GeomCalc.getZ(v);

           // The temporary GeomCalc vector must be released on every call, or handles accumulate.
           GeomCalc.deleteVector(v);
       }

       /** 
    	* Draws the object. Default implementation draws coordinate axes
    	* at the origin.
    	*/
       public void draw()
       {
           // Lighting is off so the glColor3bv colours show unshaded. Lighting is re-enabled at
           // the end whatever its earlier state.
           gl.glDisable(GL2.GL_LIGHTING);
           gl.glEnable(GL2.GL_BLEND);

           gl.glLineWidth(2.0f);
           gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);

           // The axes are 20 units long from the origin: Z blue, Y green, X red.
           gl.glBegin(GL2.GL_LINES);

           gl.glColor3bv(Colors.blue, 0);
           gl.glVertex3d(0.0, 0.0, 0.0);
           gl.glVertex3d(0.0, 0.0, 20.0);

           gl.glColor3bv(Colors.green, 0);
           gl.glVertex3d(0.0, 0.0, 0.0);
           gl.glVertex3d(0.0, 20.0, 0.0);

           gl.glColor3bv(Colors.red, 0);
           gl.glVertex3d(0.0, 0.0, 0.0);
           gl.glVertex3d(20.0, 0.0, 0.0);

           gl.glEnd();

           gl.glDisable(GL2.GL_BLEND);
           gl.glEnable(GL2.GL_LIGHTING);
       }

       protected void glColor()
       {
           gl.glColor3f(color[0], color[1], color[2]);
       }

       /*
        * Draw coordinate axes that meet the given
        * coordinates.
        */
       protected void drawCoordinateAxes()
       {
           final float []c = new float[3];

           // getCoordinates(c) consumes the picked item, so the axes are drawn at that item once
           // and then at the bounding centre.
           getCoordinates(c);

           gl.glDisable(GL2.GL_LIGHTING);

           gl.glColor3d(1.0, 1.0, 1.0);

           gl.glBegin(GL2.GL_LINES);
           gl.glVertex3f(c[0], c[1], c[2]);
           gl.glVertex3f(c[0], c[1], c[2] + 20f);
           gl.glVertex3f(c[0], c[1], c[2]);
           gl.glVertex3f(c[0], c[1] + 20f, c[2]);
           gl.glVertex3f(c[0], c[1], c[2]);
           gl.glVertex3f(c[0] + 20f, c[1], c[2]);
           gl.glEnd();

           gl.glEnable(GL2.GL_LIGHTING);
       }

       protected void drawBoundingBox()
       {
           boundingBox.draw(gl);
       }

       public int getRenderingQuality() { return renderingQuality; }

       protected void drawSelection(int mode)
       {
           // The name stack is only pushed in GL_SELECT mode, so a normal render through this
           // method leaves the stack untouched.
           if (mode == GL2.GL_SELECT) {
               gl.glPushName(1);
           }

           draw();
           drawTransparentPart();
           draw2DPart();

           if (mode == GL2.GL_SELECT) {
               gl.glPopName();
           }
       }

       protected boolean visible = true;

       public boolean isVisible() { return visible; }

       public boolean isVisible(final ComponentElement ce) { return isVisible(); }

       public void setVisible(final boolean visible) {

           // The early return means notifications are sent only on a real change of visibility.
           if (this.visible == visible) { return; }

           this.visible = visible;

           if (visible) { notifyVisibility(); }

           else notifyInvisibility();
       }

       public void hideSelected() {

           // Only selected components are hidden, and they are unselected first. unSelect() sends
           // no notification.
           if (isSelected()) {
               unSelect();
               setVisible(false);
           }
       }

       public void hideUnselected() {

           if (!isSelected()) {
               setVisible(false);
           }
       }

       public void showFaded() {
       }
       
       public void fadeSelected() {
       }
       
       public void fadeUnselected() {
       }

       public boolean hasTransparentPart() { return false; }

       public void drawTransparentPart() {}

       public boolean has2DPart() { return false; }

       public void draw2DPart() {}

       public float getZCoordinateTo2DPart() { return 0f; }

       public void translate(final float []values) {

           // Only the bounding box is moved here; associated components are told afterwards so
           // they can follow.
           boundingBox.translate(values);

           notifyCoordinateChange();
       }

       public void rotate(final float []point, final float []angles) {
       }

       /*
        * Rotates given point around the given centroid.
        */
       public void rotate(final float []point, final float []angles,
                          final float []centroid)
       {
           final int p = GeomCalc.newVector(point);

           rotate(p, angles, centroid);

           // copy the result back into the given array

           System.arraycopy(GeomCalc.getFloatVector(p), 0, point, 0, 3);

           GeomCalc.deleteVector(p);
       }

       /**
        * The point handle is changed in place: it is moved to the origin, rotated about X, then Y,
        * then Z (angles in radians), and shifted back. Changing the order changes the result.
        */
       public void rotate(final int point, final float []angles,
                          final float []centroid)
       {
           /*
            * shift to the origin
            */
           GeomCalc.decrease(point, centroid);

           /*
            * rotate around coordinates
            */
           GeomCalc.rotateX(point, Math.sin(angles[0]), Math.cos(angles[0]));
           GeomCalc.rotateY(point, Math.sin(angles[1]), Math.cos(angles[1]));
           GeomCalc.rotateZ(point, Math.sin(angles[2]), Math.cos(angles[2]));

           // shift back
           GeomCalc.increase(point, centroid);
       }

       public void resize(double x, double y, double z) {
       }

       public boolean isControllable(final String name) { return false; }

       public BoundingBox getBoundingBox() { return boundingBox; }

       public double getBoundingSphereRadius() {

           return boundingBox.getBoundingRadius();
       }

       /**
        * Returns coordinates of the currently picked item (see methods
        * <code>locateObject()</code> and <code>touchObject()</code>).
        * This is a method for convenience only, the same result can be
        * got by deriving a given component's <code>ComponentElement</code>
        * (e.g. via <code>getComponentElement()</code>) and calling other
        * <code>getCoordinates(ComponentElement ce, float []c)</code> method.
        *
        * @param c Array of length 3.
        */
       public void getCoordinates(float []c)
       {
           if (pickedItem != null) {

        		// assume it is entire component
               if (pickedItem.getElementType() == COMPONENT_TYPE_ENTIRE && boundingBox != null) {
                   float []bc = boundingBox.getBoundingCenter();
                   c[0] = bc[0]; c[1] = bc[1]; c[2] = bc[2];
               }

               // The bounding centre written just above is only a default. This call may overwrite
               // c for other element types in subclasses.
               getCoordinates(pickedItem, c);

               // The picked item is one-shot: after one read, later calls fall back to the
               // bounding-box centre until locateObject() picks again.
               pickedItem = null;
           }

           else {

               if (boundingBox != null) {
                   float []bc = boundingBox.getBoundingCenter();
                   c[0] = bc[0]; c[1] = bc[1]; c[2] = bc[2];
               }
           }
       }

       /**
        * Returns coordinates of the item specified by <code>ce</code>.
        *
        * @param ce Component element, specification of a component part.
        * @param c Array of length 3.
        */
       public void getCoordinates(final ComponentElement ce, float []c)
       {
           if (ce.getElementType() == COMPONENT_TYPE_ENTIRE && boundingBox != null) {

               float []bc = boundingBox.getBoundingCenter();

               c[0] = bc[0]; c[1] = bc[1]; c[2] = bc[2];
           }
       }

       /**
        * Returns description of currently picked item (see method
        * <code>getCoordinates()</code>).
        */
       public String getDescription()
       {
           if (pickedItem != null) {

			   // assume it is entire component
               final ComponentElement picked = pickedItem;
               // pickedItem must be cleared before the call below. For an entire-component
               // element, getDescription(element) calls back into getDescription(), which then
               // finds pickedItem null and returns name instead of recursing.
               pickedItem = null;
               return getDescription(picked);
           }

           return name;
       }

       /**
        * Returns description of the item specified by <code>element</code>.
        *
        * @param element Component element, specification of a component part.
        */
       public String getDescription(final ComponentElement element)
       {
           // Calling the no-argument form here also consumes any pending pickedItem, so the result
           // may describe that item instead of this element.
           if (element.getElementType() == COMPONENT_TYPE_ENTIRE) { // return description for the whole component

               return getDescription();
           }

           return name;
       }

       /**
        * Should return an array of label information values, corresponding
        * to the given label type. The subclasses should override this method
        * application-specific way.
        *
        * <p>Default implementation returns <code>null</code>.</p>
        *
        * @param labeltype Type of the label.
        * @param onlyOnHeavyAtoms Whether labels are requested on heavy atoms only.
        *
        * @return Label information as an array of component elements.
        */
       public ComponentElement []getLabelInformation(String labeltype,
                                                     boolean onlyOnHeavyAtoms)
       {
           return null;
       }

       public ComponentElement []getLabelInformation(String labeltype) {

           return getLabelInformation(labeltype, false);
       }

       public ComponentElement getComponentElement() {

           // When selected, this replaces any picked item with a fresh entire-component element.
           // Otherwise it returns the current pickedItem, which may be null.
           if (active) { pickedItem = new ComponentElement(this, COMPONENT_TYPE_ENTIRE, 0); }

           return pickedItem;
       }

       public UsableObject getUsableObject(final UOID id) {

           return this; // default implementation, override it if you want
       }

       /** 
		 * Make all of drawable items selectable from a drawing
		 * component.
		 * @return object's distance in 3-dimensional space from the point of the click  
		 */
       public double locateObject(final int x, final int y)
       {
           mousex = x;
           mousey = y;

           selectBuf.clear();
           // The size passed here must not exceed the 4096-int capacity of selectBuf. clear()
           // above resets its position so OpenGL writes from the start.
           gl.glSelectBuffer(4096, selectBuf);
           gl.glRenderMode(GL2.GL_SELECT);
           // The name stack must be initialised after entering select mode, before drawSelection()
           // pushes its name.
           gl.glInitNames();

		   //draw the drawable items.
           drawSelection(GL2.GL_SELECT);

           // Switching back to GL_RENDER returns the hit count. A negative count, which OpenGL
           // reports when the select buffer overflows, is treated like no hit.
           int hits = gl.glRenderMode(GL2.GL_RENDER);

           return touchObject(hits);
       }

       /**
        * <b>touchObject()</b> computes a 'touch selection'.
        *
        * @param hits number of objects returned
        */
       protected double touchObject(int hits)
       {
           pickedItem = null;

           if (hits > 0) {

               // Let pickObject() process each hit in the selection area.

               int offset = 0;
               float []modelview = new float[16];

               gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, modelview, 0);

               // This starts at -1, the same value returned when nothing is hit, so a pickObject()
               // that never writes maxZ looks like a miss.
               double []maxZ = new double[1]; maxZ[0] = -1.0;

               for (int i = 0; i < hits; ++i) {

                   // The offset handed to pickObject() is 4 for the first hit and then grows by 5
                   // per hit (4 here plus 1 after), giving 4, 9, 14, and so on. The default
                   // pickObject() ignores it.
                   offset += 4; // skip 4 elements of a name

                   pickObject(offset, maxZ, modelview);

                   ++offset;
               }

               // GL errors are only checked and printed when there was at least one hit. They are
               // compared to the text "no error", not to the numeric code.
               int errorCode = gl.glGetError();

               String errorString = glu.gluErrorString(errorCode);

               if (errorString != null && !errorString.equals("no error")) {

                   System.out.println("Locate object:  >>>  " + errorString + "  <<<  ");
               }

               return maxZ[0];
           }

           return -1.;
       }

       /*
        * Function called from touchObject(). Its default implementation
        * picks the entire component. Override it, if desired.
        */
       protected void pickObject(final int offset, final double []maxZ, final float []modelview)
       {
           pickedItem = new ComponentElement(this, COMPONENT_TYPE_ENTIRE, 0);
           pickedItem.setDescription(name);
           // The default pick reports -200 as its depth. touchObject() returns this value, and -1
           // when there were no hits.
           maxZ[0] = -200.0;
       }

       public boolean isSelected() { return active; }

       /*
        * Default implementation delegates to isSelected().
        * Override this method if so required (in case
        * of molecules, for example.
        */

       public boolean isSelected(final ComponentElement ce) { return isSelected(); }

       public boolean hasSelectedElements() { return active; }

       public void select() {

           if (active) { return; }

           active = true;
       }

       public void select(final ComponentElement ce) { select(); }

       /*
        * Selection of individual component elements by puting the
        * component into the given selection box. Only entire components
        * can be selected in this sense by default.
        */
       public void selectComponentElementsInside(final BoundingBox box)
       {
           // The box must contain this component's bounding box entirely, faces included; a
           // partial overlap selects nothing.
           if (boundingBox.minx() >= box.minx() && boundingBox.miny() >= box.miny() &&
                   boundingBox.minz() >= box.minz() && boundingBox.maxx() <= box.maxx() &&
                   boundingBox.maxy() <= box.maxy() && boundingBox.maxz() <= box.maxz()) {

               select();
           }
       }

       public void unSelect() {

           if (!active) { return; }

           active = false;
       }

       public void unSelect(final ComponentElement ce) { unSelect(); }

       public void invertSelection() {

           // This uses the picked item from the last locateObject() and does not clear it.
           if (pickedItem == null) { return; }

           if (isSelected(pickedItem)) { unSelect(pickedItem); }

           else select(pickedItem);
       }

       public void invertSelection(final ComponentElement ce) { invertSelection(); }

       public void extendSelection() {

           // extendSelection() and exclusiveSelection() behave the same here: both just select
           // this component when something is picked.
           if (pickedItem == null) { return; }

           select();
       }

       public void extendSelection(final ComponentElement ce) { select(); }

       public void exclusiveSelection() {

           if (pickedItem == null) { return; }

           select();
       }

       public void exclusiveSelection(final ComponentElement ce) { select(); }

       public void cleanup() {}
}
