package beldetia.marvin.sketch;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialog;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MElectronContainer;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Tracks an in-progress mouse selection (polygon or rectangle) for a MolEditor and collects the
 * hit atoms and objects in a temporary selection document until the gesture ends. Shape
 * coordinates are view coordinates scaled by 1000 and rounded to int, so AWT integer shapes keep
 * sub-unit precision.
 */
public class SelectUtil implements Cloneable, Serializable {


    private static final long serialVersionUID = 4143211204478415057L;

    private transient MolEditor medit;

    /**
     * Temporary selection built during dragging; cleared and rebuilt on every changed drag step,
     * merged into the editor's selection document only in endS.
     */
    transient MDocument tmpSel;

    ////////////////////////////////////////////////////////////////////////
    //** other transient instance variables for selection tools ***********//
    ////////////////////////////////////////////////////////////////////////

    /**
       The current polygon shape for
       irregular polygon mouse selection.
    */
    public transient Polygon selPoly = null;

    /**
       The current rectangle shape for
       rectangle mouse selection
    */
    public transient Rectangle selRect = null;

    /**
       The starting point of a rectangle selection.
    */
    transient Point selFirst = null;

    /**
     * Opcionális handler.
     */
    private GroupCreationDialog groupCreationDialogHandler = null;


    /**
       Constructs a <code>SelectUtil</code> with the given
       <code>MolEditor</code>.
    */
    public SelectUtil(MolEditor e) {
        medit = e;

        // The temporary selection document is tied to the editor's current document, so it must be
        // rebuilt whenever the editor is restored.
        tmpSel = MoleculeRelatedUtilities.createSelectionDoc(medit.getDocument());
    }

    public void setGroupCreationDialogHandler(final GroupCreationDialog groupCreationDialogHandler) {
        this.groupCreationDialogHandler = groupCreationDialogHandler;
    }

    /**
     * Returns a copy of this object.
     * The copy shares the temporary selection document with this object.
     */
    @Override
    public Object clone() {
        // The constructor creates a fresh tmpSel, which the next line replaces so that both
        // objects share one temporary selection.
        SelectUtil su = new SelectUtil(medit);

        su.tmpSel = tmpSel;

        // Shapes are copied so later edits to the clone's polygon or rectangle do not change this
        // object's shapes.
        if (selPoly != null)
            su.selPoly = new Polygon( selPoly.xpoints,
                                      selPoly.ypoints,
                                      selPoly.npoints   );
        if (selRect != null)
            su.selRect = new Rectangle( selRect.x, selRect.y,
                                        selRect.width, selRect.height );
        if (selFirst != null)
            su.selFirst = new Point( selFirst.x, selFirst.y );
        return su;
    }


    /**
       Begins the polygon selection at the current cursor location.
       Has the same affect as left-down, only the shape of the mouse cursor
       is given a special shape.
       The shape (in local coordinates) of the selection is formed
       by dragging the mouse around and forming vertices or <em>corners</em>
       at the position of the mouse cursor at the planes of left clicks.
       If <code>(modifiers & <i>MASK</i>) != 0</code>, it is assumed, that
       <code>SHIFT</code> is down and the effect is like selection
       would have already begun by a former <code>beginPS</code> call
       with no <code>SHIFT</code> in the modifiers: the new corners are
       added to the existing shape begun by the former
       <code>beginPS</code> call (presumably this
       <tt>SelectUtil</tt> object did not receive any other state-changing
       <code>beginXXX</code> method call).
    */
    public void begPS(int modifiers) {
        selRect = null;
        // Bit 1 of the modifiers acts as the extend flag; without it and with an existing
        // selection, the editor is asked to handle the event instead of starting a new polygon.
        if ((modifiers & 1) == 0 &&
            !medit.getSelectionDoc().isEmpty()) {
            //there is already something selected
            medit.edit(14);
        }
        else
            beginPolygonSelection();
    }

    /**
       Begins the polygon selection.
       Has the same affect as left-down, only the shape of the mouse cursor
       is given a special shape.
       The shape (in local coordinates) of the selection is formed
       by dragging the mouse around and forming vertices or <em>corners</em>
       at the position of the mouse cursor at the planes of left clicks.
    */
    public void beginPolygonSelection() {
        selRect = null;
        DPoint3 ptr = medit.getScreenPointerPos();
        // Pointer position scaled by 1000 and rounded, for example x = 1.2345 becomes 1235; every
        // hit test uses the same scaling.
        int x = (int)Math.round(1000*ptr.x);
        int y = (int)Math.round(1000*ptr.y);
        selPoly = new Polygon();
        selPoly.addPoint(x, y);
    }

    /**
       Begins the rectangle selection at the current cursor location.
       Has the same affect as ALT-down, only the shape of the mouse cursor
       is given a special shape.
    */
    public void begRS() {
        // A rectangle is not started while a polygon selection is running.
        if (selPoly == null)
            beginRectangleSelection();
    }

    /**
       Begins the rectangle selection.
       Has the same affect as ALT-down, only the shape of the mouse cursor
       is given a special shape.
    */
    public void beginRectangleSelection() {
        selPoly = null;
        DPoint3 ptr = medit.getScreenPointerPos();
        int x = (int)Math.round(1000*ptr.x);
        int y = (int)Math.round(1000*ptr.y);
        Point p = new Point(x, y);
        // The anchor is kept apart from selRect because the rectangle is normalized on each drag
        // and may no longer start at the anchor.
        selFirst = p;
        selRect = new Rectangle(p.x, p.y, 0, 0);
    }

    /**
       Does a continuing selection at the current cursor location.
       Has effect only if selection is on
       (that is, either <code>beginPolygonSelection</code>, or
       <code>beginRectangleSelection</code> was called previously)
       Has the same effect as drag-mouse-button, only it doesn't change the
       position of the mouse cursor.
       @return <code>true</code> if dragged mouse position is changed,
       <code>false</code> otherwise
    */
    public boolean doS() {
        DPoint3 ptr = medit.getScreenPointerPos();
        boolean dirty = false;

        // Same 1000-fold scaling as the begin methods, so the new point can be compared with
        // stored vertices.
        int x = (int)Math.round(1000*ptr.x);
        int y = (int)Math.round(1000*ptr.y);

        MDocument doc = medit.getDocument();
        MoleculeGraph tmpg = tmpSel.getMainMoleculeGraph();

        if (selPoly != null) {
            // Distance from the last polygon vertex in scaled units.
            int rx = selPoly.xpoints[selPoly.npoints - 1] - x;
            int ry = selPoly.ypoints[selPoly.npoints - 1] - y;
            // A vertex is added only when the pointer has moved more than 10 scaled units (squared
            // distance over 100), which keeps tiny jitters from making many vertices.
            if (rx*rx + ry*ry > 100) {
                tmpSel.clear();
                selPoly.addPoint(x, y);
                // The polygon is rebuilt from its arrays, which gives a new Polygon whose cached
                // bounds match the added point before contains is called.
                selPoly = new Polygon( selPoly.xpoints,
                                       selPoly.ypoints,
                                       selPoly.npoints   );
                // Fewer than three vertices enclose no area, so hit testing is skipped; the
                // polygon is still marked dirty so it is repainted.
                if (selPoly.npoints > 2) {
                    for (int i=0; i<doc.getConnectedObjectCount(); i++) {
                        MObject o = doc.getConnectedObject(i);
                        o.setSelected(false);
                        if (o instanceof MChemicalStruct) {
                            MChemicalStruct mm = (MChemicalStruct)o;
                            MoleculeGraph m = mm.getMoleculeGraph();
                            MoleculeGraph u;
                            // With R-group definitions hidden, only the root graph is tested, so
                            // atoms of hidden definitions cannot be selected.
                            if (!medit.getPainter().getCommon().isRgDefinitionVisible() &&
                                 m instanceof RgMoleculeGraphIface) {
                                u = ((RgMoleculeGraphIface)m).getRootG();
                            }
                            else {
                                u = m.getGraphUnion();
                            }
                            boolean isAbs = false;
                            for (int j=0; j<u.getAtomCount(); j++) {
                                MolAtom atom = u.getAtom(j);
                                if (isAtomInShape(atom, selPoly)) {
                                    if (atom.getParent() != null)
                                        isAbs = isAbs || atom.getParent().isAbsStereo();
                                    tmpg.add(atom);
                                }
                            }
                            tmpg.setAbsStereo(isAbs);
                        }
                        else if (isObjectInShape(o, selPoly)) {
                            tmpSel.addObject(o);
                            o.addNotify(tmpSel);
                        }
                    }
                    // Structure-less items are checked against the shape on every pass and both
                    // stored and removed, so items that leave the shape are deselected.
                    for (NoStructure s : NoStructure.getAllFromDocument(doc)) {
                        if (isPointInShape(selPoly, s.getLocation())) {
                            s.setSelected(true);
                            NoStructure.storeInDocument(s, tmpSel);
                        }
                        else {
                            s.setSelected(false);
                            NoStructure.removeFromDocument(s, tmpSel);
                        }
                    }
                }
                dirty = true;
            }
        }
        else if (selRect != null) {
            // The rectangle is normalized so that width and height are never negative. Example:
            // anchor (500, 800) and pointer (300, 900) give x 300, y 800, width 200, height 100.
            int sx = selFirst.x, sy = selFirst.y;
            int sw = x - sx, sh = y - sy;
            if (sw < 0) {
                sx += sw;
                sw = -sw;
            }
            if (sh < 0) {
                sy += sh;
                sh = -sh;
            }
            Rectangle r = new Rectangle(sx, sy, sw, sh);
            // Hit testing is redone only when the normalized rectangle has changed since the last
            // drag step.
            if (!r.equals(selRect)) {
                tmpSel.clear();
                tmpSel.clear();
                selRect = r;
                List<MObject> list = doc.getAllObjects();
                int n = list.size();
                for (int i=0; i<n; i++) {
                    MObject o = list.get(i);
                    o.setSelected(false);
                    if (o instanceof MChemicalStruct) {
                        MChemicalStruct mm = (MChemicalStruct)o;
                        MoleculeGraph m = mm.getMoleculeGraph();
                        MoleculeGraph u;
                        if (!medit.getPainter().getCommon().isRgDefinitionVisible() && m instanceof RgMoleculeGraphIface) {
                            u = ((RgMoleculeGraphIface)m).getRootG();
                        }
                        else {
                            u = m.getGraphUnion();
                        }
                        for (int j=0; j<u.getAtomCount(); j++) {
                            MolAtom atom = u.getAtom(j);
                            if (isAtomInShape(atom, selRect)) {
                                tmpg.add(atom);
                            }
                        }
                    }
                    else if (isObjectInShape(o, r)) {
                        tmpSel.addObject(o);
                    }
                }
                for (NoStructure s : NoStructure.getAllFromDocument(doc)) {
                    if (isPointInShape(selRect, s.getLocation())) {
                        s.setSelected(true);
                        NoStructure.storeInDocument(s, tmpSel);
                    }
                    else {
                        s.setSelected(false);
                        NoStructure.removeFromDocument(s, tmpSel);
                    }
                }
                dirty = true;
            }
        }

        // Bonds of the temporary graph are regenerated from the atoms just added, on every call,
        // even when nothing changed.
        tmpg.regenBonds();
        // A selection made by dragging clears any object-scoped selection in both documents, and
        // this alone counts as a change.
        if (doc.getObjectContainingSelection() != null) {
            doc.setObjectContainingSelection(null);
            medit.getSelectionDoc().setObjectContainingSelection(null);
            dirty = true;
        }
        return dirty;
    }

    /**
       Ends the ongoing selection. Has the same affect as releasing the left
       button. The difference is that this method gives the mouse cursor the
       same shape it has while selection has not being started.
    */
    public void endS() {
        // A final doS picks up the last pointer position before the result is committed.
        doS();
        MDocument seldoc = medit.getSelectionDoc();
        MoleculeGraph selmol = seldoc.getMainMoleculeGraph();
        for (int i=0; i<tmpSel.getObjectCount(); i++) {
            MObject o = tmpSel.getObject(i);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct)o).getMoleculeGraph();
                int na = g.getAtomCount();
                for (int j=0; j<na; j++)
                    MoleculeRelatedUtilities.selectAtom(g.getAtom(j), selmol);
            }
            else {
                // Non-structure objects are added only once, so repeated selections create no
                // duplicates.
                if (!seldoc.contains(o))
                    seldoc.addObject(o);
            }
        }

        NoStructure.addToSelection(medit.getDocument(), medit.getSelectionDoc());

        // The group creation dialog opens only when a handler is set and at least one atom ended
        // up selected.
        if (groupCreationDialogHandler != null && !selmol.isEmpty()) {
            groupCreationDialogHandler.showDialog();
        }

        medit.rationalizeSelection();

        // All gesture state is dropped so that isSelecting returns false afterwards.
        tmpSel.clear();
        selPoly = null;
        selRect = null;
    }

    /**
     * Aborts the gesture without committing anything to the editor's selection; selFirst is kept.
     */
    public void reset() {
        tmpSel.clear();
        selPoly = null;
        selRect = null;
    }

    /**
       Method for painting the temporary features of the selection
       (a kind of <em>XOR</em> painting).
     */
    public void paintTemps1(Graphics2D g) {
        if (selPoly != null || selRect != null) {
            MolPainter painter = medit.getPainter();
            g.setColor(painter.getColors().getAtomHighlightColor());
            if (selPoly != null)
                drawSel(g, selPoly, painter);
            if (selRect != null)
                drawSel(g, selRect, painter, groupCreationDialogHandler != null);
        }
    }


    public void prepareMolPaint() {
        medit.getDocument().selectAllObjects(false);

        MDocument seldoc = medit.getSelectionDoc();
        MoleculeGraph selmol = seldoc.getMainMoleculeGraph();
        MoleculeGraph tmpg = tmpSel.getMainMoleculeGraph();

        // A merged selection molecule is built only when something is selected or pending. The
        // temporary atoms are included only while the mouse is inside or dragging.
        if (!seldoc.isEmpty() || !tmpSel.isEmpty()) {
            SelectionMolecule s = new SelectionMolecule();
            selmol.clonelesscopy(s);
            if (medit.isMouseInside() || medit.isDragged())
                s.fuse(tmpg);
            seldoc.selectAllObjects(true);
            tmpSel.selectAllObjects(true);
        }
    }


    /**
       Determines whether the object <code>o</code> is inside the shape
       <code>shape</code> on the screen. <br>
     */
    private boolean isObjectInShape(MObject o, Shape shape) {
        int n = o.getPointCount();
        CTransform3D trot = medit.getPainter().getTransformations().getViewTransform();
        for (int i=0; i<n; i++) {
            MPoint p = o.getPoint(i);
            DPoint3 pp = p.getLocation();
            // Electron containers are tested at their atom's position instead of their own points.
            if (o instanceof MElectronContainer)
                pp = ((MElectronContainer)o).getAtom().getLocation();
            // The transform works on the point returned by getLocation.
            trot.transform(pp);
            int x = (int)Math.round(1000*pp.x);
            int y = (int)Math.round(1000*pp.y);
            // An object counts as inside only if all of its points are inside; an object with no
            // points counts as inside.
            if (!shape.contains(x, y))
                return false;
        }
        return true;
    }

    /**
     *  Returns <code>true</code> if the coordinates of the <code>atom</code>
     * are in the region defined by <code>shape</code>, otherwise returns <code>false</code>.
     */
    private boolean isAtomInShape(MolAtom atom, Shape shape) {
        DPoint3 atomLoc = atom.getLocation();
        return isPointInShape(shape, atomLoc);
    }

    /**
     * Returns <code>true</code> if the coordinates of the <code>atomLoc</code>
     * are in the region defined by <code>shape</code>, otherwise returns <code>false</code>.
     */
    private boolean isPointInShape(Shape shape, DPoint3 atomLoc) {
        // The view transform is applied in place to atomLoc, so callers must pass a point they do
        // not need to keep unchanged.
        medit.getPainter().getTransformations().viewTransform(atomLoc);
        int ax = (int)Math.round(1000*atomLoc.x);
        int ay = (int)Math.round(1000*atomLoc.y);
        return shape.contains(ax, ay);
    }


    public boolean isSelecting() {
        return selRect != null || selPoly != null;
    }


    private static void drawSel(Graphics2D g, Rectangle r, MolPainter painter, boolean createGroup) {
        DPoint3 p1, p2, p3, p4, p5, p6, p7, p8;
        // Scaled coordinates are divided back by 1000, mapped back to model space by the inverse
        // view transform and then converted to graphics coordinates.
        p1 = new DPoint3(0.001*r.x, 0.001*r.y, 0);
        p2 = new DPoint3(0.001*(r.x+r.width), 0.001*(r.y+r.height), 0);
        CTransform3D t = painter.getTransformations().getInvViewTransform();
        t.transform(p1);
        t.transform(p2);
        painter.calcGP(p1);
        painter.calcGP(p2);
        // In group-creation mode, full vertical sides are drawn and the horizontal edges become
        // short bracket ticks 10% of the width long at each corner.
        if (createGroup) {
            p3 = new DPoint3(p2.x, p1.y, 0);
            p4 = new DPoint3(p1.x, p2.y, 0);
            p5 = GeomUtil.calcDividingPoint(p1, p3, 0.1);
            p6 = GeomUtil.calcDividingPoint(p3, p1, 0.1);
            p7 = GeomUtil.calcDividingPoint(p2, p4, 0.1);
            p8 = GeomUtil.calcDividingPoint(p4, p2, 0.1);
            g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y),
                (int)Math.ceil(p1.x), (int)Math.ceil(p2.y));
            g.drawLine((int)Math.ceil(p2.x), (int)Math.ceil(p2.y),
                (int)Math.ceil(p2.x), (int)Math.ceil(p1.y));
            g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y),
                (int)Math.ceil(p5.x), (int)Math.ceil(p5.y));
            g.drawLine((int)Math.ceil(p3.x), (int)Math.ceil(p3.y),
                (int)Math.ceil(p6.x), (int)Math.ceil(p6.y));
            g.drawLine((int)Math.ceil(p2.x), (int)Math.ceil(p2.y),
                (int)Math.ceil(p7.x), (int)Math.ceil(p7.y));
            g.drawLine((int)Math.ceil(p4.x), (int)Math.ceil(p4.y),
                (int)Math.ceil(p8.x), (int)Math.ceil(p8.y));
        }
        else {
            g.draw( new java.awt.geom.Line2D.Double(p1.x, p1.y, p2.x, p1.y) );
            g.draw( new java.awt.geom.Line2D.Double(p2.x, p1.y, p2.x, p2.y) );
            g.draw( new java.awt.geom.Line2D.Double(p2.x, p2.y, p1.x, p2.y) );
            g.draw( new java.awt.geom.Line2D.Double(p1.x, p2.y, p1.x, p1.y) );
        }
    }


    private static void drawSel(Graphics2D g, Polygon pg, MolPainter painter) {
        double prevx = 0, prevy = 0;
        DPoint3 p = new DPoint3();
        CTransform3D t = painter.getTransformations().getInvViewTransform();
        // Loops to npoints inclusive; index i % npoints wraps back to vertex 0 so the polygon is
        // closed. An empty polygon would divide by zero.
        for (int i=0; i<=pg.npoints; i++) {
            int j = i%pg.npoints;
            p.x = 0.001*pg.xpoints[j];
            p.y = 0.001*pg.ypoints[j];
            p.z = 0;
            t.transform(p);
            painter.calcGP(p);
            if (i != 0) {
                // The closing segment is drawn in the highlight color so it stands apart from the
                // traced edges.
                if (i == pg.npoints)
                    g.setColor(painter.getColors().getHighlightColor());
                g.draw( new java.awt.geom.Line2D.Double(prevx, prevy, p.x, p.y) );
            }
            prevx = p.x; prevy = p.y;
        }
    }


    /********************************************************************
     * Serialization of selutil **************************************** 
     ********************************************************************/
    
    /**
     * Write method for serialization
     */
    private void writeObject(ObjectOutputStream oos) 
    throws IOException {    
    
        // version flag
        oos.writeByte(0); // written as byte
        
        // Stream layout after the version byte: editor, polygon vertex count followed by x,y
        // pairs, flag int (bit 1 rectangle, bit 2 anchor), then the rectangle and anchor ints.
        // readObject must read in the same order.
        oos.writeObject(medit);        
        if (selPoly != null) {
            oos.writeInt(selPoly.npoints);        
            for (int i=0; i<selPoly.npoints; i++) {
                oos.writeInt(selPoly.xpoints[i]);
                oos.writeInt(selPoly.ypoints[i]);
            }
        }
        else {
            // A vertex count of zero means there is no polygon, so an empty polygon reads back as
            // null.
            oos.writeInt(0);            
        }
        int f = 0;
        if (selRect != null)
            f |= 1;
        if (selFirst != null)
            f |= 2;
        oos.writeInt(f);
        if ((f&1) != 0) {
            oos.writeInt(selRect.x);
            oos.writeInt(selRect.y);
            oos.writeInt(selRect.width);
            oos.writeInt(selRect.height);
        }
        if ((f&2) != 0) {
            oos.writeInt(selFirst.x);
            oos.writeInt(selFirst.y);
        }    
    }
    
    
    /**
     * Read method for serialization
     */
    private void readObject(ObjectInputStream ois)
    throws ClassNotFoundException, IOException {
        
        // version flag written by writeObject()
        int version = ois.readByte(); // read as byte
        // check version
        if (version > 0)
            throw new IOException("Cannot deserialize sketcher " +
                    "object with future version (" + version + ")");
        
        medit = (MolEditor)ois.readObject();
        // tmpSel is transient and is rebuilt against the restored editor's document instead of
        // being read from the stream.
        tmpSel = MoleculeRelatedUtilities.createSelectionDoc(medit.getDocument());
        
        int n = ois.readInt();
        if (n == 0) {
            selPoly = null;
        }
        else {
            int x[] = new int[n];
            int y[] = new int[n];
            for (int i=0; i<n; i++) {
                x[i] = ois.readInt();
                y[i] = ois.readInt();
            }
            selPoly = new Polygon(x, y, n);
        }
                
        // Flags from writeObject: bit 1 means rectangle fields follow, bit 2 means anchor fields
        // follow, in that order.
        n = ois.readInt();
        if ((n&1) != 0) {
            int x = ois.readInt();
            int y = ois.readInt();
            int w = ois.readInt();
            int h = ois.readInt();
            selRect = new Rectangle(x, y, w, h);
        }
        if ((n&2) != 0) {
            int x = ois.readInt();
            int y = ois.readInt();
            selFirst = new Point(x, y);        
        }                
    }        
    
}
