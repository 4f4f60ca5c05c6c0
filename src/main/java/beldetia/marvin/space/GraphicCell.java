package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;
import beldetia.marvin.space.monitor.Monitor;
import beldetia.marvin.space.render.Sphere;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

/**
 * GraphicCell is the basic container of the graphic components:
 * Each component has to be added to a GraphicCell.
 * Each cell is a director reference frame for all of its components.
 * Indexes of the components are in the range of a cell.
 */
public class GraphicCell {
    protected static final int MAX_NUMBER_OF_COMPONENTS_PER_CELL = 256;

    /**
     * default tolerance if the mouse pointer is near
     * the border of the cells. Can be overwritten by
     * setNearEdgeTolerance.
     */
    protected static final int DEFAULT_NEAR_EDGE = 30;

    // MODE_NORMAL is the default
    protected final static int MODE_NORMAL = 1;
    // In the MODE_PICK viewport must not clear it's
    // depth buffer and must execute a gluPick.
    protected final static int MODE_PICK = 2;

    private ArrayList components;
    private ArrayList componentsToRemove = new ArrayList();
    // an active cell needs a red border around
    private boolean activeCell = false;
    // tells the parent canvaswindow if the component-hierarchy
    // must be updated after the rendering
    private boolean componentBecameSelected = false;
    private boolean componentBecameUnselected = false;
    // set if a component has been added, removed, or changed (shifted)
    // with respect to the z coordinate
    private boolean zOrderChanged = true;
    // position of the cell relative to the parent canvas
    private int inRow = 0;
    private int inColumn = 0;
    // identifier
    private UOID id = new UOID(0, -1);
    // OpenGL interfaces
    private GL2 gl;
    private GLU glu;
    // bounding radius of the cell, it will be calculated when
    // the cell is created firstly
    private double boundingSphereRadius = 1.0;
    // draw boundingsphere around the cell?
    private boolean drawSphere = false;
    // draw smooth color shading on the background
    private boolean smoothBackground = false;
    // if smooth, draw a gradient between backgroundColor and
    // backgroundColor2. If non smooth, use only backgroundcolor.
    private float[] backgroundColor = new float[4];
    private float[] backgroundColor2 = new float[4];
    // Properties for all GraphicComponents of the cell.
    private Properties cellDrawProperties = new Properties();
    // The tolerance for the nearEdgeTrick
    private int nearEdgeTolerance = DEFAULT_NEAR_EDGE;
    // normal rendering or picking
    private int mode = MODE_NORMAL;

    private int motionmode = 1;

    // mouse coordinates for gluPickMatrix
    private int mousex;

    private int mousey;
    private int verboseLevel = 0;
    // interface to glViewport and projection settings
    ViewPort viewport;

    /**
     * <b>POSTCONDITION</b><br>
     * All member variables are initialized as default.
     */
    public GraphicCell() {
        components = new ArrayList();
        viewport = new ViewPort(this);
    }

    /**
     * @param gl  OpenGL2 interface
     * @param glu OpenGLU interface
     *            <b>POSTCONDITION</b><br>
     *            Same as public GraphicCell().
     */
    public GraphicCell(GL2 gl, GLU glu) {
        // Both GL interfaces are mandatory for this constructor. The no-argument constructor
        // leaves them null until setContexts is called.
        if (gl == null || glu == null) {
            System.out
                    .println("OpenGL2 interfaces are not initialized properly.");
            throw new RuntimeException();
        }

        components = new ArrayList();

        this.gl = gl;
        this.glu = glu;

        viewport = new ViewPort(this);
    }

    public boolean isVerbose() {
        return verboseLevel != 0;
    }

    public int getVerboseLevel() {
        return verboseLevel;
    }

    public void setVerbose(boolean flag) {
        verboseLevel = flag ? 1 : 0;
    }

    public void setVerbose(int level) {
        verboseLevel = level;
    }

    /**
     * @return Index of the component within the parent canvas.
     */
    public int getIndex() {
        return id.getCellIndex();
    }

    /**
     * return the identifier (index) of the cell.
     */
    public UOID getId() {
        return id;
    }

    /**
     * Sets the cell's identifier. Is called from the parent canvas.
     *
     * @param index
     */
    public void setIndex(int index) {
        // The index is pushed into every component's UOID as well, so removeComponent and
        // containsComponent, which compare cell indices, still recognise the components after the
        // cell is renumbered.
        id.setCellIndex(index);
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.getId().setCellIndex(index);
        }
    }

    public void setSize(int width, int height) {
        viewport.setSize(width, height);
    }

    /*
    *get the Shift in X/Y to calculate the origin using
    *the center of the cell
    */
    public double getShiftX() {
        return viewport.getShiftX();
    }

    public double getShiftY() {
        return viewport.getShiftY();
    }

    /*
    *get near/far clip
    **/
    public float getNearClip() {
        return viewport.getNearClip();
    }

    public float getFarClip() {
        return viewport.getFarClip();
    }

    /*
    *get FovY which is needed for calculateing fog
    **/
    public float getFovY() {
        return viewport.getFovY();
    }

    public double getCameraZ() {
        return viewport.getCameraZ();
    }

    /**
     * @param component
     * @see GraphicComponent#addDrawProperties
     * @see GraphicComponent#setRotateMatrix
     * <b>POSTCONDITION</b><br>
     * Assigns the cell's draw properties to the component, and sets
     * the viewport's rotation matrix to the component as the initial
     * rotation matrix as well.
     * <b>RETURN</b><br>
     * The method returns the index of the newly added component
     */
    public int addComponent(GraphicComponent component) throws Exception {
        // The returned index is the list position. The component's own UOID component index is not
        // set here, so until correctComponentIndices runs after a removal it may not match.
        components.add(component);
        component.setCell(this);

        component.addDrawProperties(cellDrawProperties);

        // The viewport's rotation array is handed to the component directly, and the component is
        // assumed to read it without needing a copy.
        component.setRotateMatrix(viewport.getRotatationMatrix());
        // Only components that take part in the bounding box move the camera. Adding other
        // components leaves the view unchanged.
        if (component.modifiesOrigin) {
        	viewport.resetCameraZ(getBoundingBoxAndSetSphereRadius());
        }
        return components.size() - 1;
    }

    /*
    ** remove all selected components from this cell
    */
    public void removeSelectedComponents() {
        for (int i = 0; i < components.size(); i++) {
            GraphicComponent gc = (GraphicComponent) components.get(i);
            if (gc.isSelected()) {
                // Restarting at index -1 makes the loop begin again at 0 after i++. It is needed
                // because removeComponent can also remove associated components and shifts the
                // remaining ones. The scan ends only after a full pass finds no selected
                // component.
                removeComponent(gc);
                //The component on i is a selected one,
                //but we have removed the selected component, so
                //a new (maybe selected) component is in the position i.
                //We need to check again the component on i.
                i = -1;
            }
        }
    }

    /*
     * remove all components which are not selected from this cell
     */
    public void removeUnselectedComponents() {
        for (int i = 0; i < components.size(); i++) {
            GraphicComponent gc = (GraphicComponent) components.get(i);
            if (!gc.isSelected()) {
                // Restarting after each removal makes this quadratic in the component count. It is
                // still required, because a removal can cascade to associated components and
                // reorder the whole list.
                removeComponent(gc);
                //so, there is an unselected component in position i.
                //we should check again the component which will be on position i.
                i = -1;
            }
        }
    }

    public void removeUnselectedMonitors() {
        for (int i = 0; i < components.size(); i++) {
            GraphicComponent gc = (GraphicComponent) components.get(i);
            if (gc instanceof Monitor && !gc.isSelected()) {
                // Only unselected Monitor instances are removed. Other components are kept even if
                // they are unselected, although they can still disappear as associations of a
                // removed monitor.
                removeComponent(gc);
                //so, there is an unselected component in position i.
                //we should check again the component which will be on position i.
                i = -1;
            }
        }
    }

    /**
     * Removes the specified component.
     *
     * @param component the component to be removed
     * @return false, if there is no such component in this cell.
     * true otherwise.
     */
    public boolean removeComponent(GraphicComponent component) {
        // if the component being deleted is not in this cell
        if (component.getId().getCellIndex() != id.getCellIndex()) {
            System.err.println("Cell does not contain removable component.");
            return false;
        }
        // The component is queued rather than notified at once. Its onRemoveGraphicComponent
        // callback runs on the next draw(), which presumably is where a GL context is current.
        componentsToRemove.add(component);
        components.remove(component);

        //remove the component from the list of associations of other components
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.removeAssociation(component);
        }
        // Associated components are removed recursively, each through removeComponent. This can
        // cascade through chains of associations, for example a plane taking its arrows with it.
        removeAssociatedComponents(component);
        // Component indices must equal list positions. containsComponent and the picking code rely
        // on getComponentIndex matching the position in the list.
        correctComponentIndices();
        return true;
    }

    /** remove all components of the given class */
    public void removeComponent(Class componentClass) {
        for (int i = 0; i < components.size(); i++) {
            GraphicComponent gc = (GraphicComponent) components.get(i);
            if (gc.getClass() == componentClass) {
                // The class match is exact, so subclasses of componentClass are kept unless they
                // are removed as associations. The loop restarts because each removal can shrink
                // and shift the list unpredictably.
                removeComponent(gc);
                //The component on i has been removed, so
                //the list has changed.
                //We need to start checking again.
                i = -1;
            }
        }
    }


    /**
     * Removes the specified component.
     *
     * @param componentIndex the component's index inside the cell
     */
    public void removeComponent(int componentIndex) {
        removeComponent(getComponent(componentIndex));
    }


    /**
     * Removes all components from the graphic cell.
     *
     */
    public void removeAllComponents() {
        // Clearing bypasses association handling and index correction. Each component still gets
        // its removal callback on the next draw().
        componentsToRemove.addAll(components);
        components.clear();
    }


    /*
     * Go through the components in this cell
     * and correct the component indices if necessary.
     */
    private void correctComponentIndices() {
    	for (Iterator i = components.iterator(); i.hasNext(); ) {
            GraphicComponent gc = (GraphicComponent) i.next();
            // indexOf is linear, so this pass is quadratic. It relies on each component appearing
            // in the list only once; a duplicate entry would get the index of its first
            // occurrence.
            if (gc.getId().getComponentIndex() != components.indexOf(gc)) {
                gc.getId().setComponentIndex(components.indexOf(gc));
            }
        }
    }

    private void removeAssociatedComponents(GraphicComponent component) {
        for (Iterator i = component.getAssociatedComponents(); i.hasNext(); ) {
            // If there is another GraphicComponent associated with
            // this GraphicComponent, remove it from the components list too
            // (Example: If the Plane is removed, the Arrows should be removed
            // too.)
            GraphicComponent gc = (GraphicComponent) i.next();
            removeComponent(gc);
        }
    }


    /**
     * @return the number of components in this cell
     */
    public int getComponentCount() {
        return components.size();
    }

    public boolean hasSelectedComponent() {
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            if (gc.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSelectedComponentElement() {
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            if (gc.hasSelectedElements()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the component belongs to the cell.
     */
    public boolean containsComponent(GraphicComponent gc) {
        // A component with no id cannot be located in any cell.
        if (gc.getId() == null) {
            return false;
        }
        // All three checks are needed. A matching cell index alone is not enough, the bounds check
        // keeps getComponent from throwing, and the identity check catches stale indices after the
        // list has changed.
        return gc.getId().getCellIndex() == id.getCellIndex() &&
                gc.getId().getComponentIndex() < components.size() &&
                getComponent(gc.getId().getComponentIndex()) == gc;
    }

    /**
     * @param componentIndex the integer value reserved for the specified component
     * @return the component associated with the given index
     */
    public GraphicComponent getComponent(int componentIndex) {
        return (GraphicComponent) components.get(componentIndex);
    }

    public Iterator getComponentIterator() {
        return components.iterator();
    }

    /**
     * Checks if the component belonging to the cell's componentIndex is selected
     * or not.
     *
     * @param componentIndex
     * @return selection status of the specified component.
     */
    public boolean isSelectedComponent(int componentIndex) {
        return getComponent(componentIndex).isSelected();
    }

    public boolean isActive() {
        return activeCell;
    }

    public void setActive() {
        activeCell = true;
    }

    public void setInactive() {
        activeCell = false;
    }

    /**
     * Hide every selected component in the cell
     */
    public void hideSelectedComponents() {
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.hideSelected();
        }
    }

    /** for all components that are not selected: hide them */
    public void hideUnselectedComponents() {
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.hideUnselected();
        }
    }


    /**
     * @see GraphicComponent#fadeSelected
     */
    public void fadeSelectedComponents() {
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.fadeSelected();
        }
    }

    /**
     * For all components that are not selected: fade them.
     *
     * @see GraphicComponent
     * @see GraphicComponent#fadeUnselected
     */
    public void fadeUnselectedComponents() {
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.fadeUnselected();
        }
    }

    /**
     * Show all the components in this cell.
     */
    public void showAllComponents() {
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.setVisible(true);
        }
    }

    /**
     * Show all the components in this cell with specified class
     *
     * @param c that class of which objects should be shown
     */
    public void showAllComponents(Class c) {
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            if (gc.getClass().equals(c)) {
                gc.setVisible(true);
            }
        }
    }

    /**
     * Hide all the components in this cell with specified class
     *
     * @param c that class of which objects should be hidden
     */
    public void hideAllComponents(Class c) {
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            if (gc.getClass().equals(c)) {
                gc.setVisible(false);
            }
        }
    }

    /**
     * @see GraphicComponent#showFaded
     */
    public void showFaded() {
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.showFaded();
        }
    }

    /** Hide all GraphicMonitors in the cell */

    public void hideAllMonitors() {
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            if (gc instanceof Monitor) {
                gc.unSelect();
                gc.setVisible(false);
            }
        }
    }

    /** Show all GraphicMonitors in the cell */

    public void showAllMonitors() {
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            if (gc instanceof Monitor) {
                gc.setVisible(true);
            }
        }
    }

    /**
     * Sets the position of the view on the graphic canvas.
     * The argument values are the corresponding coordinates
     * of the canvas pixels.
     *
     * @param left   X coordinate
     * @param bottom Y coordinate
     */
    public void setOrigin(int left, int bottom) {
        viewport.setOrigin(left, bottom);
    }

    /**
     * Sets classvariables according to the parameters
     *
     * @param inRow
     * @param inColumn
     */
    public void setIndices(int inRow, int inColumn) {
        this.inRow = inRow;
        this.inColumn = inColumn;
    }

    /**
     * nearEdgeTolerance is the amount of pixels which
     * counts as near edge movement. Not a very good name
     * but works at the moment.
     */
    public void setNearEdgeTolerance(int tolerance) {
        nearEdgeTolerance = tolerance;
    }

    /** The cell will be a part of a graphic canvas.
       The canvas sets the cell position, index and
       OpenGL interfaces. */

    public void setContexts(int inRow, int inColumn, int index, int left,
                            int bottom, GL2 gl, GLU glu) {
        // Null interfaces are rejected before any state changes, so a failed call leaves the cell
        // untouched.
        if (gl == null || glu == null) {
            System.out
                    .println("OpenGL2 interfaces are not initialized properly.");
            throw new RuntimeException();
        }

        this.inRow = inRow;
        this.inColumn = inColumn;
        this.viewport.setLeft(left);
        this.viewport.setBottom(bottom);
        // The index must be set before the GL handles are assigned. This call also re-stamps the
        // component ids.
        setIndex(index);

        this.gl = gl;
        // ViewPort receives the GL handles through static setters, so the last cell to call
        // setContexts determines them for all viewports.
        ViewPort.setGL(gl);
        this.glu = glu;
        ViewPort.setGLU(glu);

        for (Iterator i = components.iterator(); i.hasNext();) {
            ((GraphicComponent) i.next()).setGL(gl, glu);
        }
    }

    public String getCellDrawProperty(String propertyName) {
        return (String) cellDrawProperties.get(propertyName);
    }

    public void setCellDrawProperties(Properties drawProperties)
            throws Exception {
        for (Enumeration e = drawProperties.propertyNames(); e
                .hasMoreElements();) {
            String key = (String) e.nextElement();
            setDrawProperty(key, drawProperties.getProperty(key));
        }
    }

    /**
     * The property is stored in cellDrawProperties before it is interpreted, so it is kept even if
     * parsing then throws. Numeric values that do not parse throw NumberFormatException out of
     * this method.
     */
    public void setDrawProperty(String propertyName, String propertyValue)
            throws Exception {
        cellDrawProperties.setProperty(propertyName, propertyValue);

        // Rotate entries map row r, column c of a 3x3 rotation onto index r*4+c of the 4x4 float
        // array. For example, Rotate12 maps to index 6 and Rotate20 maps to index 8.
        if (propertyName.equals("Rotate00")) {
            viewport.getRotatationMatrix()[0] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate01")) {
            viewport.getRotatationMatrix()[1] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate02")) {
            viewport.getRotatationMatrix()[2] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate10")) {
            viewport.getRotatationMatrix()[4] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate11")) {
            viewport.getRotatationMatrix()[5] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate12")) {
            viewport.getRotatationMatrix()[6] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate20")) {
            viewport.getRotatationMatrix()[8] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate21")) {
            viewport.getRotatationMatrix()[9] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate22")) {
            viewport.getRotatationMatrix()[10] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("CenterX")) {
            setTransformationCenterX(Float.parseFloat(propertyValue));
        } else if (propertyName.equals("CenterY")) {
            setTransformationCenterY(Float.parseFloat(propertyValue));
        } else if (propertyName.equals("CenterZ")) {
            setTransformationCenterZ(Float.parseFloat(propertyValue));
        } else if (propertyName.equals("Zoom")) {
            viewport.setCameraZ(Double.parseDouble(propertyValue));
        }
        /*
        * Fog, depthcue and clipping settings are handled by the viewport
        * and are not passed on to the components.
        */
        else if (propertyName.equals("Depthcue")) {
            viewport.enableFog(Boolean.valueOf(propertyValue));
            return;
        } else if (propertyName.equals("DrawSphere")) {
            setDrawSphere(Boolean.valueOf(propertyValue));
        } else if (propertyName.equals("Fog")) {
            // The single value is passed as both fog arguments.
            viewport.setFog(Integer.parseInt(propertyValue), Integer.parseInt(propertyValue));
            return;
        } else if (propertyName.equals("Depthcue.Near")) {
            viewport.setDepthCueNear(Integer.parseInt(propertyValue));
            return;
        } else if (propertyName.equals("Depthcue.Far")) {
            viewport.setDepthCueFar(Integer.parseInt(propertyValue));
            return;
        } else if (propertyName.equals("Clipping.Near")) {
            viewport.setClippingPlane(Float.parseFloat(propertyValue));
            return;
        } else if (propertyName.equals("Clipping.Far")) {
            viewport.setFarClippingPlane(Float.parseFloat(propertyValue));
            return;
        }

        // Every property not consumed above is forwarded to all current components, including
        // unknown names. Components added later receive the stored set through addComponent.
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.setDrawProperty(propertyName, propertyValue);
        }
    }

    public void setAntialias(boolean antialias) {
        viewport.setAntialias(antialias);
    }

    public void setMotionMode(int mode) {
        this.motionmode = mode;
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.setMotionMode(mode);
        }
    }


    /**
     * Returns the UOID of the most frontal object
     * on the screen at pixel X, Y.
     * Accepts a fully rendered scene.
     * <p/>
     * It calls the components' own locateObject method.
     */
    public UOID locateObject(int x, int y) {
        // The mode is switched to MODE_PICK for the whole search so that drawCell skips normal
        // drawing and setPickMatrix applies the pick region. It must be reset to MODE_NORMAL
        // before returning, or later frames would render nothing.
        mode = MODE_PICK;
        mousex = x;
        mousey = y;

        // restrict clearing to the area of this cell
        gl.glScissor(viewport.getLeft(), viewport.getBottom(), viewport.getWidth(),
                viewport.getHeight());

         gl.glClear(GL2.GL_COLOR_BUFFER_BIT |  
                    GL2.GL_DEPTH_BUFFER_BIT); 

        // to create the same clipping volume, it is
        // necessary to set (again) MATRIX frustum/ortho
        viewport.setMatrices();

        double maxz = -1;
        // The result always carries this cell's index. Its component index stays -1 when no
        // visible component reports a hit.
        UOID objectId = new UOID(id.getCellIndex(), -1);
        // every visible component is asked for the object under the pointer

        for (Iterator i = components.iterator(); i.hasNext();) {
        	GraphicComponent comp = (GraphicComponent) i.next();
        	if (!comp.isVisible()) {
        		continue;
        	}
        	// Each component is queried under its own pushed matrix with a freshly loaded
        	// modelview, so one component's transforms never leak into the next one's hit test.
        	gl.glPushMatrix();
        	//every component starts in its own world
        	viewport.setModelviewMatrix();
        	// return value from the locateObject is negative
        	double actz = comp.locateObject(x, y);
            if (actz < -1) {
            	// Picking keeps the hit closest to the viewer. Values from locateObject are
            	// negative, and only values below -1 count as hits, so -1 or above means nothing
            	// was hit. Among hits the larger value wins, so -2.5 beats -7.0. A component index
            	// of -1 marks "no hit yet", which makes the first hit win whatever maxz holds.
            	if (objectId.getComponentIndex() == -1 || actz > maxz) {
            		maxz = actz;
            		objectId.setComponentIndex(comp.getId().getComponentIndex());
            	}
            }
            gl.glPopMatrix();
        }
        // resume normal operations
        mode = MODE_NORMAL;
        return objectId;
    }


    /**
     * This method is an alternative, quicker locateObject, which only
     * finds clicks inside a single class of objects.
     * <p/>
     * Returns the UOID of the most frontal object
     * on the screen at pixel X, Y.
     * Accepts a fully rendered scene.
     * <p/>
     * It calls the components' own locateObject method.
     */
    public UOID locateObject(int x, int y, Class componentClass) {
        // The mode is switched to pick for the duration of the search and must be restored at the
        // end. drawCell draws nothing while the mode is MODE_PICK.
        mode = MODE_PICK;
        mousex = x;
        mousey = y;

        // restrict clearing to the area of this cell
        gl.glScissor(viewport.getLeft(), viewport.getBottom(), viewport.getWidth(),
                viewport.getHeight());
         gl.glClear(GL2.GL_COLOR_BUFFER_BIT |  
                    GL2.GL_DEPTH_BUFFER_BIT); 

        // to create the same clipping volume, it is
        // necessary to set (again) MATRIX frustum/ortho
        viewport.setMatrices();
        double maxz = -1;
        // The component index stays -1 if no visible component of exactly this class is hit.
        // Subclasses do not match, because the comparison is by class identity.
        UOID objectId = new UOID(id.getCellIndex(), -1);
        // every visible component of the given class is asked
        // for the object under the pointer
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent comp = (GraphicComponent) i.next();
            if (!comp.isVisible() || comp.getClass() != componentClass) {
            	continue;
            }
            gl.glPushMatrix();

            //every component starts in it's own world
            viewport.setModelviewMatrix();
            // return value from the locateObject is negative
            double actz = comp.locateObject(x, y);
            if (actz < -1) {
            	// Same rule as the unfiltered locateObject. Only values below -1 are hits, and the
            	// largest such value is the nearest object. The -1 component index means no hit
            	// has been recorded yet.
            	if (objectId.getComponentIndex() == -1 || actz > maxz) {
            		maxz = actz;
            		objectId.setComponentIndex(comp.getId().getComponentIndex());
            	}
            }
            gl.glPopMatrix();
        }
        // resume normal operations
        mode = MODE_NORMAL;
        return objectId;
    }

    /**
     * Check if the location (coordinates) is near
     * the edge of the cell.
     */
    public boolean locationNearEdgeX(int x, int y) {
        // The rows are assumed to be of equal height, and the bottom is computed as inRow times
        // height. A row of 2 with height 300 gives a band from 600 to 900, and points within
        // nearEdgeTolerance of either end count as near.
        int bottom = inRow * viewport.getHeight();
        int top = (inRow + 1) * viewport.getHeight();
        if ((top - y <= nearEdgeTolerance && y <= top)
                || ((y <= bottom + nearEdgeTolerance && y >= bottom)))
        {
            return true;
        }
        return false;
    }

    public boolean locationNearEdgeY(int x, int y) {
        int right = getRight();
        // The left edge check is inclusive at the edge itself, while the right edge check excludes
        // x equal to right.
        if (x - viewport.getLeft() < nearEdgeTolerance && x - viewport.getLeft() >= 0) {
            return true;
        }

        if (right - x < nearEdgeTolerance && right - x > 0) {
            return true;
        }
        return false;
    }

    /**
     * @return The width of the cell in pixel.
     */
    public int getWidth() {
        return viewport.getWidth();
    }

    /**
     * @return The height of the cell in pixel.
     */
    public int getHeight() {
        return viewport.getHeight();
    }

    public int getTop() {
        return viewport.getTop();
    }

    public int getBottom() {
        return viewport.getBottom();
    }

    public int getLeft() {
        return viewport.getLeft();
    }

    public int getRight() {
        return viewport.getRight();
    }

    /**
     * Toggle all selected components automatically
     * sets itself unselected.
     *
     * @see GraphicComponent
     * @see GraphicComponent#unSelect
     */
    public void clearSelections() {
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            if (gc.isSelected()) {
                // The flag is raised if any component was selected before clearing. It stays set
                // until componentBecameUnselected() reads it.
                componentBecameUnselected = true;
            }
            gc.unSelect();
        }
    }

    /**
     * Flag all the scene components and component vertices
     * within a bounding box as "selected".
     * The cell delegates to the components' own
     * selectComponentElementsInside methods.
     *
     * @see GraphicComponent#selectComponentElementsInside
     */
    public void selectComponentElementsInside(BoundingBox bb) {
        for (Iterator i = components.iterator(); i.hasNext();) {
            GraphicComponent gc = (GraphicComponent) i.next();
            boolean b = gc.isSelected();
            gc.selectComponentElementsInside(bb);
            // The flag is set only on a transition from unselected to selected. Components that
            // were already selected do not raise it.
            if (!b && gc.isSelected()) {
                componentBecameSelected = true;
            }
        }
    }

    /**
     * Selects the given component
     * after unselecting the previous one.
     *
     * @param itemIndex - integer value reserved for the specified component
     */
    public void exclusiveSelection(int itemIndex) {
        // Every component other than itemIndex is unselected. An itemIndex outside the range
        // unselects everything without error.
        for (int i = 0; i < components.size(); i++) {
            if (i == itemIndex) {
                boolean b = getComponent(itemIndex).isSelected();
                getComponent(itemIndex).exclusiveSelection();
                if (b && !getComponent(itemIndex).isSelected()) {
                    componentBecameUnselected = true;
                }
                if (!b && getComponent(itemIndex).isSelected()) {
                    componentBecameSelected = true;
                }
            } else {
                boolean b = getComponent(i).isSelected();
                getComponent(i).unSelect();
                if (b && !getComponent(i).isSelected()) {
                    componentBecameUnselected = true;
                }
            }
        }
    }

    /**
     * Extends the selection with the given object.
     *
     * @param itemIndex the integer value reserved for the specified component
     */
    public void extendSelection(int itemIndex) {
        boolean b = getComponent(itemIndex).isSelected();
        getComponent(itemIndex).extendSelection();
        if (!b && getComponent(itemIndex).isSelected()) {
            componentBecameSelected = true;
        }
    }

    /**
     * Inverts the selection of the given object.
     * Sets status of the component to the different state.
     *
     * @param itemIndex the integer value reserved for the specified component
     */
    public void invertSelection(int itemIndex) {
        boolean b = getComponent(itemIndex).isSelected();
        getComponent(itemIndex).invertSelection();
        if (!b && getComponent(itemIndex).isSelected()) {
            componentBecameSelected = true;
        }
        if (b && !getComponent(itemIndex).isSelected()) {
            componentBecameUnselected = true;
        }
    }

    /**
     * Is there a component in this cell which became directly selected
     * last time (does not include a 3D element of a component). If yes,
     * the selecteditem in the parent cavasWindow has to be changed to this,
     * or if an element of a component has been selected
     * this toggled item has to be added.
     */
    public boolean componentBecameSelected() {
        // Reading a flag also resets it, so each change is reported to the parent only once.
        boolean b = componentBecameSelected;
        componentBecameSelected = false;
        return b;
    }

    public boolean componentBecameUnselected() {
        boolean b = componentBecameUnselected;
        componentBecameUnselected = false;
        return b;
    }

    /**
     * The following three methods set the coordinates
     * of the transformation center.
     */

    public void setTransformationCenterX(float value) {
        viewport.getOrigin()[0] = value;
    }

    public void setTransformationCenterY(float value) {
        viewport.getOrigin()[1] = value;
    }

    public void setTransformationCenterZ(float value) {
        viewport.getOrigin()[2] = value;
    }

    public float[] getTransformationCenter() {
        return viewport.getOrigin();
    }


    /**
     * Sets the transformation center
     * to the center of the given object.
     *
     * @param itemId the unique integer value reserved for the specified item (index
     *               of its component + its index in the component itself )
     */
    public void setTransformationCenter(UOID itemId) {
        getComponent(itemId.getComponentIndex()).getCoordinates(
                viewport.getOrigin());
        viewport.setShiftX(0.0);
        viewport.setShiftY(0.0);

    }

    /**
     * Sets the origin of the transformation to the given point.
     */
    public void setTransformationCenter(float x, float y, float z) {
        viewport.setShiftX(0.0);
        viewport.setShiftY(0.0);
        viewport.getOrigin()[0] = x;
        viewport.getOrigin()[1] = y;
        viewport.getOrigin()[2] = z;
    }

    /**
     * This function returns the first object of this type,
     * which is also controllable.
     * (Without any additional requirement.)
     */
    public GraphicComponent getControllableObject(String type) {
        Iterator ci = components.iterator();
        while (ci.hasNext()) {
            GraphicComponent gc = (GraphicComponent) ci.next();
            if (gc.isControllable(type)) {
                return gc;
            }
        }
        return null;
    }

    /**
     * This function draws the components: first the opaque parts,
     * then the transparent parts, then the 2D parts.
     */
    void drawComponents() {
        // Three passes are made over all components: opaque parts, then transparent parts, then 2D
        // overlays. Transparent parts need the opaque depth already written, and the 2D parts must
        // come last so they lie on top.
        for (int i = 0; i < components.size(); i++) {
            gl.glPushMatrix();
            /*
            * this has to be called here for each component
            * since glEnabled and glDisable methods of fog
            * must treat every component separately.
            * But we have only one set of fog parameters
            * for all components of the cell,
            * so setFog() does not perform additional
            * settings except glEnable/glDisable.
            */
            viewport.setFog();
            viewport.setModelviewMatrix();
            GraphicComponent gc = (GraphicComponent) components.get(i);
            gc.draw();
            gl.glPopMatrix();
        }

        // now let's render all the transparent parts
        for (int i = 0; i < components.size(); i++) {
            gl.glPushMatrix();
            /*
            * this has to be called here for each component
            * since glEnabled and glDisable methods of fog
            * must treat every component separately.
            * But we have only one set of fog parameters
            * for all components of the cell,
            * so setFog() does not perform additional
            * settings except glEnable/glDisable.
            */
            viewport.setFog();
            viewport.setModelviewMatrix();
            GraphicComponent gc = (GraphicComponent) components.get(i);
            if (gc.hasTransparentPart()) {
                gc.drawTransparentPart();
            }
            gl.glPopMatrix();
        }

        // now all the 2D parts all components
        for (int i = 0; i < components.size(); i++) {
            gl.glPushMatrix();
            /*
            * this has to be called here for each component
            * since glEnabled and glDisable methods of fog
            * must treat every component separately.
            * But we have only one set of fog parameters
            * for all components of the cell,
            * so setFog() does not perform additional
            * settings except glEnable/glDisable.
            */
            viewport.setFog();
            viewport.setModelviewMatrix();
            GraphicComponent gc = (GraphicComponent) components.get(i);
            if (gc.has2DPart()) {
                gc.draw2DPart();
            }
            gl.glPopMatrix();
        }
    }


    /**
     * Z order has changed because a component has been added,
     * removed, or shifted along the Z axis.
     */
    public void notifyZCoordinateChange() {
        zOrderChanged = true;
    }

    /**
     * Rendering the view.
     * <p/>
     * Notifies the removed components first, then lets the
     * viewport draw the cell.
     *
     * @see ViewPort#setMatrices
     */
    public void draw() {
        // Removal callbacks are flushed before rendering so that removed components can release
        // their resources first. The queue is cleared so each callback runs only once.
        if (!componentsToRemove.isEmpty()) {
            for (Iterator i = componentsToRemove.iterator(); i.hasNext();) {
                ((GraphicComponent) i.next()).onRemoveGraphicComponent();
            }
            componentsToRemove.clear();
        }
        viewport.draw();
    }

    /**
     * Draws the components of the cell (and the sphere if requested)
     * unless the cell is in pick mode.
     */
    public void drawCell() {
        // Nothing is drawn in pick mode. locateObject relies on this while it queries the
        // components.
        if (mode == MODE_NORMAL) {
            drawComponents();
            if (drawSphere) {
                drawSphere();
            }
        }
    }

    /** set the background color; the gradient color is a brighter variant */

    public void setBackgroundColor(Color newColor) {
        setBackgroundColor(Utils.fromColor(newColor));
    }

    public void setBackgroundColor(float[] newColor) {
        backgroundColor[0] = newColor[0];
        backgroundColor[1] = newColor[1];
        backgroundColor[2] = newColor[2];
        // The gradient color is recomputed from the first three channels only. The alpha of
        // backgroundColor is never written here.
        backgroundColor2 = Colors.brighter(backgroundColor, 0.51f);
    }

    /** Use a smoothing color scheme, or not.
       This command has no immediate effect. */


    public void setSmoothBackgroud(boolean b) {
        smoothBackground = b;
    }

    /* Draws a gradient quad over the whole cell with lighting and
       depth test switched off. */

    public void drawSmoothBackground() {
        if (!smoothBackground) {
            return;
        }

        gl.glViewport(viewport.getLeft(), viewport.getBottom(), viewport.getWidth(),
                viewport.getHeight());
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // A pixel-aligned projection is set up so the quad covers the cell exactly. Lighting and
        // depth test are switched off so the background neither gets shaded nor hides later
        // geometry, and both are enabled again afterwards.
        gl.glOrtho(0, viewport.getWidth() - 1, 0, viewport.getHeight() - 1, -1, 1);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glDisable(GL2.GL_DEPTH_TEST);

        gl.glBegin(GL2.GL_QUADS);

        // The bottom edge uses the brighter color and the top edge the base color, giving a
        // vertical gradient.
        gl.glColor3fv(backgroundColor2, 0);
        gl.glVertex2i(0, 0);
        gl.glVertex2i(viewport.getWidth() - 1, 0);

        gl.glColor3fv(backgroundColor, 0);
        gl.glVertex2i(viewport.getWidth() - 1, viewport.getHeight() - 1);
        gl.glVertex2i(0, viewport.getHeight() - 1);
        gl.glEnd();

        gl.glEnable(GL2.GL_DEPTH_TEST);
        gl.glEnable(GL2.GL_LIGHTING);
    }


    public void setDrawSphere(boolean flag) {
        drawSphere = flag;
    }

    private void drawBoundingSphere() {
        Sphere boundingSphere = new Sphere(30);
        boundingSphere.setRadius(boundingSphereRadius);
        boundingSphere.setCenter(viewport.getOrigin());
        boundingSphere.create();
        gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
        gl.glDisable(GL2.GL_CULL_FACE);
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_BLEND);
        boundingSphere.getNormals().rewind();
        boundingSphere.getVertices().rewind();
        gl.glColor3bv(Colors.gray, 0);
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        // Each vertex reads three doubles from the normal buffer and three from the vertex buffer,
        // so both buffers are rewound first.
        for (int j = 0; j < boundingSphere.getVertexCount(); j++) {
            gl.glNormal3d(boundingSphere.getNormals().get(),
                          boundingSphere.getNormals().get(),
                          boundingSphere.getNormals().get());
            gl.glVertex3d(boundingSphere.getVertices().get(),
                          boundingSphere.getVertices().get(),
                          boundingSphere.getVertices().get());
        }
        gl.glEnd();
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_CULL_FACE);
        gl.glDisable(GL2.GL_BLEND);
        gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
    }


    /**
     * Draw the borders in order to distinguish them one from the other,
     * since the background color can change (overlap facility).
     */
    public void drawBorders() {
        // so we need to set the scissor dimension
        gl.glScissor(viewport.getLeft(), viewport.getBottom(), viewport.getWidth(),
                viewport.getHeight());
        // and view port as well
        gl.glViewport(viewport.getLeft(), viewport.getBottom(), viewport.getWidth(),
                viewport.getHeight());

        gl.glDisable(GL2.GL_LIGHTING);
        // set up a new matrix mode to draw with a
        // scale of 0->width on the x axis and
        // 0->height on the y axis.
        // set our world matrix to the identantity matrix,
        // and our projection matrix to the pixel projection
        // matrix.
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glOrtho(0, viewport.getWidth(), 0, viewport.getHeight(), -1, 1);
        gl.glPolygonMode(GL2.GL_FRONT, GL2.GL_LINE);
        if (activeCell) {
            gl.glColor3bv(Colors.red, 0);
        } else {
            gl.glColor3bv(Colors.lightgray, 0);
        }
        gl.glBegin(GL2.GL_LINE_STRIP);
        gl.glVertex3d(1, 1, 1);
        gl.glVertex3d(viewport.getWidth() - 1, 1, 1);
        gl.glVertex3d(viewport.getWidth() - 1, viewport.getHeight() - 1, 1);
        gl.glVertex3d(1, viewport.getHeight() - 1, 1);
        gl.glVertex3d(1, 1, 1);
        gl.glEnd();

        gl.glPopMatrix();
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPopMatrix();

        gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
        gl.glEnable(GL2.GL_LIGHTING);
    }

    /** Draws a circle in the middle of the cell so that
       the rotation can be followed visually. */

    public void drawSphere() {
        gl.glBegin(GL2.GL_LINES);
        gl.glVertex3f(0.0f, 0.0f, 0.0f);
        gl.glEnd();

        // The circle diameter is 80% of the cell height, so a 500 pixel high cell gets a radius of
        // 200. It is approximated by 100 segments.
        double r = viewport.getHeight() * 0.8 / 2.0;
        gl.glScissor(viewport.getLeft(), viewport.getBottom(), viewport.getWidth(),
                viewport.getHeight());
        gl.glViewport(viewport.getLeft(), viewport.getBottom(), viewport.getWidth(),
                viewport.getHeight());
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_BLEND);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        // Only the projection matrix is pushed. The modelview is left as the caller had it when
        // the circle is drawn.
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrtho(0, viewport.getWidth(), 0, viewport.getHeight(), -1, 1);

        gl.glColor3bv(Colors.lightgray, 0);
        double angle = 0.0;
        gl.glBegin(GL2.GL_LINE_LOOP);
        for (int i = 0; i < 100; i++) {
            angle = 2.0 * Math.PI * i / 100.0;
            gl.glVertex2d(viewport.getWidth() / 2 + r * Math.cos(angle),
                    viewport.getHeight() / 2 + r * Math.sin(angle));
        }
        gl.glEnd();

        gl.glPopMatrix();
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glDisable(GL2.GL_BLEND);
        gl.glEnable(GL2.GL_LIGHTING);
    }

    public void resetZoom() {
        // Without a GL context the zoom reset is skipped with a message, since setContexts has not
        // been called yet.
        if (gl == null) {
            System.out.println("gl is null in " + inRow + ", " + inColumn +
                    ", GraphicCell.resetZoom, will not be executed.");
            return;
        }
        viewport.resetZoom(getBoundingBoxAndSetSphereRadius());
    }

    /*
    *  Zoom: moving the camera along the viewing direction
    *  by the given factor.
    */

    public void zoom(double factor) {
        viewport.zoom(factor);
    }

    public void rotate(double angleX, double angleY, double angleZ) {
        viewport.rotate(angleX, angleY, angleZ);
    }

    public void shift(double shiftx, double shifty) {
        viewport.shift(shiftx, shifty);
    }

    public void resetView() {
        if (gl == null) {
            System.out.println("gl is null in " + inRow + ", " + inColumn +
                    ", GraphicCell.resetView, will not be executed.");
            return;
        }
        viewport.resetView(getBoundingBoxAndSetSphereRadius());
    }

    /**
     * Maps the given direction vector with the inverse
     * of the global rotation matrix.
     *
     * @param directionVector
     */
    private void mapGlobalVector(int directionVector) {
        // The GeomCalc matrices are referenced by integer handles, and both must be deleted after
        // use.
        int rm = GeomCalc.newMatrix(viewport.getRotatationMatrix());
        int irm = GeomCalc.invertMatrix(rm);
        // multVectorWithMatrix(inverted) == multVectorWithVector(normal)
        GeomCalc.multVectorWithMatrix(directionVector, irm);
        GeomCalc.deleteMatrix(irm);
        GeomCalc.deleteMatrix(rm);
    }


    /**
     * Passes the rotation matrix of the viewport to every component,
     * so that components with their own detail scene (ex. monitor)
     * can follow the global rotation.
     */
    public void updateRotationMatrix() {
        for (Iterator i = components.iterator(); i.hasNext();) {
            ((GraphicComponent) i.next()).setRotateMatrix(viewport.getRotatationMatrix());
        }
    }

    /*
    * If this ia demanded it should be called after the matrix was changed (rotated)
    */

    public float[] getRotateMatrix() {
        return viewport.getRotatationMatrix();
    }

    /*
    * For the cell support it is necessary to set the rotation matrix.
    * If you copy a scene from one cell to another, the rotation should
    * be copied as well in order to see the same scene after the copy operation
    *
    */

    public void setRotateMatrix(float[] rm) {
        // The array is copied into the viewport's matrix rather than shared. rm must have at least
        // 16 elements.
        System.arraycopy(rm, 0, viewport.getRotatationMatrix(), 0, 16);
    }

    /**
     * Calculates the bounding box of the visible components which modify
     * the origin and sets the bounding sphere radius from it.
     * If there is no component in the cell, the function will return NULL.
     */
    public BoundingBox getBoundingBoxAndSetSphereRadius() {
        // Returns null for an empty cell, and the viewport reset methods receive that null. With
        // no visible origin-modifying component, the box is built from nothing and the radius
        // comes from an empty box.
        if (components.isEmpty()) {
            return null;
        }
        BoundingBox bb = new BoundingBox();
        for (int i = 0; i < components.size(); i++) {
            GraphicComponent gc = (GraphicComponent) components.get(i);
            // Hidden components and those that do not modify the origin are left out of the
            // bounding box, so they never affect the zoom or the sphere radius.
            if (gc.modifiesOrigin && gc.isVisible()) {
                bb.setWithCondition(gc.boundingBox);
            }
        }
        bb.ready();
        boundingSphereRadius = bb.getBoundingRadius();
        return bb;
    }

    /**
     * Method for setting up the gluPickmatrix operation.
     *
     * @return in order to sign up whether the glViewPort option
     *         needs to set in the draw().
     */

    public boolean setPickMatrix() {
        boolean projectionMatrixNeedsRefresh;
        // In pick mode the projection is narrowed with gluPickMatrix to a 5 x 5 pixel region
        // around the stored mouse position. The current GL viewport is read back so the pick
        // region matches the cell's own viewport, which the caller has already set. The return
        // value tells the caller that the projection was altered and must be refreshed before
        // normal drawing.
        if (projectionMatrixNeedsRefresh = (mode == MODE_PICK)) {
            int[] viewport = new int[4];
            gl.glGetIntegerv(GL2.GL_VIEWPORT, viewport, 0);
            // the pick region is always 5.0 x 5.0 pixels
            // around the pointer position
            glu.gluPickMatrix((double) (mousex), (double) (mousey), 5.0, 5.0, viewport, 0);
        }
        return projectionMatrixNeedsRefresh;
    }
}
