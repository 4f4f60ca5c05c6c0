package beldetia.marvin.sketch.tool;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.marvin.sketch.util.join.OwnMultiCenterFilter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.NetUtil;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines a 2D structure editing mode.
 */
public abstract class SketchMode extends AbstractTool
            implements Cloneable, Serializable {
    
    /**
     * Fixed stream identifier; writeObject and readObject below handle the fields explicitly and
     * write a version byte of their own.
     */
    private static final long serialVersionUID = 511717688630484043L;

    /**
     * Transient, so default serialization skips it; writeObject stores the editor by hand and
     * readObject restores it. The owner is not written, so it is null after deserialization.
     */
    private transient MolEditor medit = null;
    private transient ToolOwner owner = null;
    
    //left and right clicked MObject or it's children
    protected MObject pointedMObject = null;
    /**
     * Set only when a control point of a graphical object is pointed; it then holds the object the
     * point belongs to, and pointedMObject holds the point itself.
     */
    protected MObject pointedMObjectParent = null;

    /**
     * Creates a new <code>SketchMode</code> instance.
     *
     * @param editor a <code>MolEditor</code>
     * @param t a <code>ToolOwner</code>
     */
    protected SketchMode(MolEditor editor, ToolOwner t) {
        medit = editor;
        owner = t;
    }


    public void setNotifiy() {
    }

    /**
     * Retrieves the <code>MolEditor</code> this mode works with.
     *
     * @return the <code>MolEditor</code>
     */
    protected MolEditor getEditor() {
        return medit;
    }

    /**
     * Returns the owner of this <tt>SketchMode</tt> instance.
     *
     * @return the <tt>ToolOwner</tt> instance who uses this <tt>SketchMode</tt>
     */
    public ToolOwner getOwner() {
        return owner;
    }

    /**
     * The same as <tt>equals()</tt> in Object class. The subclasses should overload it.
     *
     * @param o the <tt>EditorTool</tt> to compare
     * @return true if this <tt>EditorTool</tt> equals with <tt>o</tt>
     */
    public abstract boolean containedObjectEquals(EditorTool o);
    
    /**
     * @return true if this <tt>EditorTool</tt> equals with the argument
     */
    public boolean equals(Object obj) {
    	if (this == obj) {
    		return true;
    	}
    	// Only instances of exactly the same runtime class can be equal; the rest of the
    	// comparison is left to the subclass through containedObjectEquals.
    	return (obj != null ? (getClass() == obj.getClass() ? containedObjectEquals((AbstractTool)obj)
    																										: false) : false);
    }


    /**
     * Returns the <tt>Molecule</tt> this tool contains. Only relevant if the tool
     * stores a molecule (like in the case of Templates).
     *
     * @return the <tt>Molecule</tt> instance this tool contains, or null if there is no molecule associated
     */
    public Molecule getMol() {
        return null;
    }

    /**
     * Default: every atom of the molecule can be pointed. The result is a new array, so callers
     * may change it without touching the molecule.
     */
    public MolAtom[] getPointableAtoms(Molecule mol) {
    	MolAtom[] atoms = mol.getAtomArray();
    	List<MolAtom> pointables = new ArrayList<MolAtom>();
    	for (MolAtom at : atoms) {
    		pointables.add(at);
    	}
        return pointables.toArray(new MolAtom[0]);
    }

    public boolean canPointToAtom() {
        return false;
    }


    
    public boolean canPointToBond() {
    	return false;
    }

    public boolean canPointToSgroup() {
    	return false;
    }
    
    /**
     * Default: every bond of the molecule can be pointed, returned as a new array in the
     * molecule's bond order.
     */
    public MolBond[] getPointableBonds(Molecule mol) {
        MolBond[] bonds = mol.getBondArray();
        List<MolBond> pointables = new ArrayList<MolBond>();
        for (MolBond mb : bonds) {
            pointables.add(mb);
        }
        return pointables.toArray(new MolBond[0]);
    }
    
    public boolean canPointToAtomPair() {
    	return false;
    }
    
    public boolean canPointToMMidPoint() {
    	return false;
    }
    
    public double getPointedAtomPairMinDstRatio() {
        return 1;
    }

    public double[] getAtomPairLocationWeights() {
        return null;
    }

    /**
     * Default: no atom pairs, returned as an empty array rather than null.
     */
    public MolAtom[][] getPointableAtomPairs(Molecule mol) {
        return new MolAtom[0][];
    }
    
    /**
     * Returns true if the tool can point to objects like Arrows or Pluses
     */
    public boolean canPointToMObject() {
        return false;
    }

    public boolean isRubber() {
        return false;
    }

    public boolean isSelector() {
        return false;
    }
    
    public boolean isSelectUtilIsSelecting() {
    	return false;
    }

    /**
     * @param point a <code>DPoint3</code>
     */
    public void moveTo(DPoint3 point) {}

    public abstract int buttonDown(boolean dblClick, int mod, MouseEvent ev);

    public abstract int buttonUp(int mod, boolean doHist, MouseEvent ev);

    public abstract boolean pointerMove(int mod, MouseEvent ev);

    public abstract boolean pointerDrag(int mod, MouseEvent ev);

    
    /**
     * Shift and other modifier keys (Ctrl, Command, etc.) can 
     * affect Marvin Sketch mode to change it.
     * @param modifier the extra modifier key (shift, ctrl, alt, meta, etc.)
     * @return the mode if changed, by default 0
     */
    public int modkeyChange(int modifier) {
    	return 0;
    }


    /**
     * Reset some variables.
     */
    public void reset() {}


    public void hilitJoins(MolJoin join, MolPainter mp, double mergedst, Graphics2D g) {
        // The same filter is used for both join sets, so primary and secondary join points are
        // judged against the same molecule.
        OwnMultiCenterFilter filter = new OwnMultiCenterFilter(getEditor().getMol());
        highLightAtomPairs(join.getPrimaryJoinPoints(filter), mergedst, mp, g);
        // Secondary joins always use the editor's own merge distance; only the primary joins use
        // the caller's mergedst.
        highLightAtomPairs(join.getSecondaryJoinPoints(filter), getEditor().getMergedst(), mp, g);
    }


    public void paintTemps1(Graphics2D g) {}


    /**
     * Returns whether the current join is highlighted.
     * The default return value is true.
     */
    public boolean isCurrentJoinHighlighted() {
        return true;
    }


    /**
     * Called before the molecule is painted.
     */
    public void prepareMolPaint() {}


    /**
     * Paints the scale factor used by the <code>StructureScaleSM</code> mode.
     *
     * @param g <code>Graphics2D</code> to paint with
     * @param p <code>DPoint3</code>
     * @see StructureScaleSM
     */
    public void paintScaleFactor(Graphics2D g, DPoint3 p) {}


    public boolean isTemporaryObjectPaintingNeeded() {
        return false;
    }


    public void paintTemporaryObject(Graphics2D g) {}


    public boolean isFloatingObjectPainted() {
        // The floating object is painted only when no temporary object is painted, so the two are
        // never drawn together.
        return !isTemporaryObjectPaintingNeeded();
    }


    /**
     * Finds MObject at the given screen position.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param distance  the distance
     * @return the graphical object
     */
    protected MObject findObjectAt(double x, double y, double[] distance) {
        MDocument doc = getEditor().getDocument();
        MObject draggedObj = doc.getDraggedObject();
        MObject closest = null, closestNonDragged = null;
        double dmin = Double.MAX_VALUE, dminNonDragged = Double.MAX_VALUE;
        CTransform3D trot = getEditor().getPainter().getTransformations().getViewTransform();
        List<MObject> list = doc.getAllObjects();
        // Walks the list from the end, so the last-added object is checked first. Because the
        // comparisons are strict, among equally distant objects the last one in the list wins.
        for (int i = list.size() - 1; i >= 0; i--) {
            MObject o = list.get(i);
            double d = o.distanceFrom(x, y, trot);

            // Only objects closer than the stick distance can be picked; if none qualifies, the
            // result is null and dmin stays Double.MAX_VALUE.
            if (d < dmin && d < getEditor().getStickdst()) {
                dmin = d;
                closest = o;
                if (doc.getDraggedObject() != o && (draggedObj == null || !draggedObj.isChildOf(o))) {
                    closestNonDragged = o;
                }
            }
            // Has its own running minimum, so an object that is not dragged and is not a parent of
            // the dragged object can be chosen even when the dragged object lies closer. This
            // stops a drag from snapping onto itself or onto its own container.
            if (draggedObj != null && o != draggedObj &&
                !draggedObj.isChildOf(o) &&
                d < dminNonDragged && d < getEditor().getStickdst()) {
                dminNonDragged = d;
                closestNonDragged = o;
            }
        }
        if (distance != null) {
            distance[0] = dmin;
        }
        // Objects that are not dragged take priority; the dragged object is returned only when
        // nothing else is in range.
        return (closestNonDragged != null) ? closestNonDragged : closest;
    }


    /**
     * @param x the x coordinate
     * @param y the y coordinate
     */
    protected void calculatePointedObjects(double x, double y) {
        double[] dist = new double[1];
        pointedMObject = findObjectAt(x, y, dist);
        // A distance of exactly 0 keeps the whole object. Otherwise, a transformable control point
        // near the pointer replaces it, and the object becomes the parent.
        if (pointedMObject != null && dist[0] != 0) {
            MObject o = getPointedPointOfMObject(pointedMObject, x, y);
            if (o != null && o.isTransformable()) {
                pointedMObjectParent = pointedMObject;
                pointedMObject = o;
            }
        }
        List<MObject> rrList = findRoundedRectanglesPointerIn(x, y);

        // A point of a rounded rectangle that contains the pointer overrides the earlier hit.
        // Because the list is walked in reverse, the result of the last one processed is kept. The
        // parent here is the rectangle that owns the point.
        for (int i = rrList.size() - 1; i >=0; i--) {
            MObject po = rrList.get(i);
            if (po != null) {
                MObject o = getPointedPointOfMObject(po, x, y);
                if (o != null && o.isTransformable()) {
                    pointedMObjectParent = po;
                    pointedMObject = o;
                }
            }
        }
    }

    /**
     * Retrieves the found MObject instance.
     *
     * @return the MObject
     */
    public MObject getPointedMObject() {
        return pointedMObject;
    }
    
	public MObject getPointedMObjectParent() {
        return pointedMObjectParent;
    }

    /**
     * Detects whether any graphical objects were pointed by an event with given
     * coordinates.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     */
    public boolean detectMObjectHit(double x, double y) {
        // Both fields are cleared first, so a parent left over from an earlier hit cannot survive
        // a miss.
        pointedMObject = null;
        pointedMObjectParent = null;
        calculatePointedObjects(x, y);
        return pointedMObject != null ? true : false;
    }

    /**
     * @param x the x coordinate
     * @param y the y coordinate
     * @return the rounded rectangles containing the given point
     */
    protected List<MObject> findRoundedRectanglesPointerIn(double x, double y) {
        MDocument doc = getEditor().getDocument();
        CTransform3D trot = getEditor().getPainter().getTransformations().getViewTransform();
        List<MObject> list = doc.getAllObjects();
        List<MObject> rectList = new ArrayList<MObject>();

        for (int i = list.size() - 1; i >= 0; i--) {
            MObject o = list.get(i);
            if (o instanceof MRoundedRectangle) {
                // Tests whether the point falls inside the rectangle, not how close it is, so a
                // pointer anywhere within it counts.
                if (o.containsPoint(new DPoint3(x, y, 0), trot)) {
                    rectList.add(o);
                }
            }
        }
        return rectList;
    }


    /**
     * @param obj the graphical object
     * @param x the x coordinate
     * @param y the y coordinate
     * @return the point
     */
    protected MObject getPointedPointOfMObject(MObject obj, double x, double y) {
        double      dsq, dx, dy;
        double dmaxsq;
        // Works with squared distances to avoid sqrt; for example, a stick distance of 5 gives a
        // limit of 25.
        dmaxsq = getEditor().getStickdst();
        dmaxsq *= dmaxsq;

        MPoint q = null;
        CTransform3D trot = getEditor().getPainter().getTransformations().getViewTransform();
        for (int i = 0; i < obj.getPointRefCount(); i++) {
            MPoint p = obj.getPointRef(i, trot);

            DPoint3 pp = p.getLocation(trot);
            dx = pp.x - x;
            dy = pp.y - y;
            dsq = dx * dx + dy * dy;
            // The limit shrinks to each hit, so the nearest point strictly within the stick
            // distance is returned, or null if none is that close.
            if (dsq < dmaxsq) {
                q = p;
                dmaxsq = dsq;
            }
        }
        return q;
    }


    /**
     * Writes this <code>SketchMode</code> to the specified
     * <code>ObjectOutputStream</code>.
     *
     * @param oos the <code>ObjectOutputStream</code> to store this
     *            <code>SketchMode</code> to
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Version byte first; readObject rejects any stream with a higher version.
        oos.writeByte(0); //version
        oos.writeObject(medit);
    }


    /**
     * Reads the serialized <code>SketchMode</code> from
     * the specified <code>ObjectInputStream</code>.
     *
     * @param ois the <code>ObjectInputStream</code> to read
     *            this <code>SketchMode</code> from
     */
    private void readObject(ObjectInputStream ois)
                throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Only version 0 is known, so newer streams fail here instead of being misread.
        if (version > 0) {
            throw new IOException(
                "Cannot deserialize sketcher object " +
                "with future version (" + version + ")");
        }
        medit = (MolEditor) ois.readObject();
    }


    /**
     * Highlights a set of atom pairs with the defined highlight color used in the given painter.
     * Atom pairs in the <code>atomPairs</code> list must be in a sorted order, in the following way:
     * the atoms at index 0 and 1 form the first pair, the atoms at index 2 and 3 the second, etc.
     * Each pair is highlighted by a ring around it and connected by a highlight line.
     *
     * @param atomPairs a sorted list of atom pairs to highlight
     * @param distance the ring distance passed to the painter
     * @param painter a <code>MolPainter</code> instance which will provide the actual highlight color
     * @param g the <code>Graphics2D</code> instance which the highlight shapes are drawn with
     */
    private void highLightAtomPairs(List<MolAtom> atomPairs, double distance, MolPainter painter, Graphics2D g) {
        // Returns silently on a null list.
        if (atomPairs == null) {
            return;
        }
        g.setColor(painter.getColors().getHighlightColor());
        // Reads elements two at a time, so the list must hold an even number of atoms; an odd
        // count throws IndexOutOfBoundsException on the last get(i+1).
        for (int i=0; i < atomPairs.size(); i+=2) {
            MolAtom a1 = atomPairs.get(i), a2 = atomPairs.get(i+1);
            DPoint3 p1 = a1.getLocation(), p2 = a2.getLocation();
            // The ring is computed from the atom locations before calcGP changes p1 and p2 in
            // place. The line that follows then uses the adjusted values, so this order matters.
            painter.ringAround(p1, p2, distance, g);
            painter.calcGP(p1);
            painter.calcGP(p2);
            // Truncating to int rounds the line's coordinates toward zero.
            g.drawLine((int) p1.x, (int) p1.y, (int) p2.x, (int) p2.y);
        }
    }


    /**
     * Tries to open the given SgroupPO object as an URL. If the given <code>PointedObject</code> is of type <code>SgroupPO</code>
     * and its <code>isDataLabelPointed</code> field is set to true, it opens the data of its <code>DataSgroup</code>
     * as an URL on double click or Ctrl + button 1, if the field type fits.
     *
     * @param dblClick true if a double click occurred
     * @param modifiers the key modifier states
     * @param po the <code>PointedObject</code> instance
     * @return true if the data label of an Sgroup is pointed, false otherwise
     */
    protected boolean tryOpenSgroupURL(boolean dblClick, int modifiers, PointedObject po) {
      if ((po instanceof SgroupPO) && ((SgroupPO) po).isDataLabelPointed) {
        // The modifiers must equal exactly button 1 plus Ctrl; any other key held at the same time
        // stops Ctrl+click from opening the URL, although a double click still opens it.
        if (modifiers == (InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK) || dblClick) {
          DataSgroup dsg = (DataSgroup) ((SgroupPO) po).getSgroup();
          // Only a data Sgroup whose field type is 4 is opened as a URL.
          if (dsg.getFieldType() == DataSgroup.FT_URL) {
            NetUtil.openURL(dsg.getData());
          }
        }
        // Returns true whenever the data label is pointed, even if no URL was opened, so the
        // caller treats the event as consumed.
        return true;
      }
      return false;
    }


    public void release() {

    }


    public boolean isClipboardEnabled() {
        return true;
    }

    int branch(MolAtom atom, Component dialogParent) {
    	AtomActions action = new AtomActions(getEditor());
    	return action.branch(atom, getOwner(), dialogParent);
    }
    
    @Override
    public int hashCode() {
    	// A constant value keeps equal tools with equal hash codes, since equals compares by class
    	// plus containedObjectEquals. The cost is that every tool falls into the same hash bucket.
    	return 0;
    }
}
