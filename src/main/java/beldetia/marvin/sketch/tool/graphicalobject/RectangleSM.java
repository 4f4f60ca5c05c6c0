/*
 * Lets the user draw a rectangle-shaped graphical object on the sketch canvas, either by pressing,
 * dragging and releasing or by clicking once for each corner. The first press stores startPoint,
 * and buttonDown (second click) or buttonUp (release after a drag) finishes the shape. setCorners
 * writes the four corners into the template rectangle, newRectangle clones it into the document,
 * and updateStructure then fills a bracket's containing Sgroup. While a start corner is pending,
 * paintTemporaryObject draws an outline preview. squareMode, toggled by modkeyChange, forces equal
 * sides through calcSquareEndPoint.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.tool.MObjectSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectangle;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RectangleSM extends MObjectSM {

    /**
     * Custom writeObject/readObject below write only the two points, so this class's fields never
     * go through default serialization.
     */
    private static final long serialVersionUID = 7651042804024754357L;

    /**
     * first corner for rectangle creation.
     */
    protected transient MPoint startPoint = null;
    /**
     * Where the last button press happened; buttonUp compares the release point against it to tell
     * a drag from a plain click.
     */
    protected transient MPoint clickPoint = null;
    /**
     * Template object that setCorners writes corner points into; the document gets a clone of it,
     * never this instance.
     */
    private transient MRectangle rectangle;
    /**
     * Not written by writeObject, so a deserialized tool starts with it false.
     */
    protected boolean squareMode = false;

    public RectangleSM(MolEditor editor, ToolOwner owner, MRectangle r) {
        super(editor, owner, r);
        rectangle = r;
    }

    /**
     * Clears any pending start corner, so the next press begins a new rectangle.
     */
    @Override
    public void reset() {
        super.reset();
        startPoint = null;
        clickPoint = null;
        squareMode = false;
    }

    public MRectangle getRectangle() {
        return rectangle;
    }

    /** @inheritDoc */
    @Override
    public int buttonDown(boolean dblClick,int modifiers,MouseEvent ev) {
        int ret = 0;
        final MolEditor med = getEditor();
        MPoint p = med.getMPointerPos();
        clickPoint = p;
        // A double click drops a pending start corner, cancelling the rectangle in progress.
        if (dblClick) {
            startPoint = null;
        } else {
            if (startPoint == null) {
                startPoint = p;
            } else {
                // Second click of click-click mode. A click on the start point itself is ignored
                // and leaves startPoint set.
                p = getEndPoint();
                if (!p.equals(startPoint)) {
                    // The square adjustment runs on coordinates under the painter's transform
                    // matrix, so the sides come out equal as displayed.
                    if (squareMode) {
                        CTransform3D trot = med.getPainter().getTransformations()
                                .getTransformMatrix();
                        DPoint3 p1 = startPoint.getLocation(trot);
                        DPoint3 p2 = p.getLocation(trot);
                        calcSquareEndPoint(p1,p2);
                        // Writes the adjusted position into a fresh MPoint, so an existing
                        // object's point returned by getEndPoint is left unchanged.
                        p = new MPoint(p.getLocation());
                        p.setLocation(p2,trot);
                    }
                    setCorners(startPoint,p);
                    addObject(newRectangle());
                    // Clearing startPoint ends the preview, because
                    // isTemporaryObjectPaintingNeeded checks it.
                    startPoint = null;
                    med.historize(true);
                    updateStructure(med);
                    ret = 2;
                }
            }
        }
        return ret;
    }

    /** @inheritDoc */
    @Override
    public int buttonUp(int modifiers,boolean doHist,MouseEvent ev) {
        MolEditor med = getEditor();
        MPoint p = med.getMPointerPos();

        if (startPoint != null && clickPoint != null && !p.equals(clickPoint)) {
            p = getEndPoint();
            if (p.distanceFrom(startPoint.getLocation().x,startPoint.getLocation().y) > 1.0) {
                if (squareMode) {
                    CTransform3D trot = med.getPainter().getTransformations()
                            .getTransformMatrix();
                    DPoint3 p1 = startPoint.getLocation(trot);
                    DPoint3 p2 = p.getLocation(trot);
                    calcSquareEndPoint(p1,p2);
                    p = new MPoint(p.getLocation());
                    p.setLocation(p2,trot);
                }
                setCorners(startPoint,p);
                addObject(newRectangle());
                startPoint = null;
                med.historize(true);
                updateStructure(med);
                return 2;
            }
        }
        return 0;
    }

    /**
     * Only for brackets: every molecule atom the new bracket contains is added to the Sgroup found
     * for it, and atoms already in it are skipped via indexOf. Other rectangle types are left
     * untouched.
     */
    private void updateStructure(MolEditor med) {
        Molecule mol = med.getMol();
        if (rectangle instanceof MBracket) {
            Sgroup sg = SgroupUtilShadow.findContainingSgroup((MBracket)rectangle, mol);
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom atom = mol.getAtom(i);
                if (rectangle.containsAtom(atom)) {
                    if (sg.indexOf(atom) == -1) {
                        sg.add(atom);
                    }
                }
            }
            return;
        }
    }

    protected void addObject(MObject o) {
        MolEditor med = getEditor();
        MDocument doc = med.getDocument();
        doc.addObject(o);
    }

    /**
     * When bit 1 of the template's TOption is set, the clone is flattened with transformTo2D
     * before it is added.
     */
    protected MRectangle newRectangle() {
        MRectangle r = rectangle.clone();
        if ((r.getTOption()&1) != 0) {
            r.transformTo2D();
        }
        return r;
    }

    /**
     * Both points go into view space, are sorted into min/max and given their average z. The
     * corners are then stored as (xmin,ymax), (xmax,ymax), (xmax,ymin), (xmin,ymin) and mapped
     * back with the inverse view transform. Example: view points (5,1) and (2,4) give corners
     * (2,4), (5,4), (5,1), (2,1), whatever order the points were picked in.
     */
    protected void setCorners(MPoint p1,MPoint p2) {
        MolPainter painter = getEditor().getPainter();
        final DPoint3 pp1 = p1.getLocation();
        final DPoint3 pp2 = p2.getLocation();
        painter.getTransformations().viewTransform(pp1);
        painter.getTransformations().viewTransform(pp2);
        final double x1 = pp1.x;
        final double y1 = pp1.y;
        final double x2 = pp2.x;
        final double y2 = pp2.y;
        final double z = (pp1.z + pp2.z) / 2.0;
        double xmin;
        double xmax;
        if (x1 < x2) {
            xmin = x1;
            xmax = x2;
        } else {
            xmin = x2;
            xmax = x1;
        }
        double ymin;
        double ymax;
        if (y1 < y2) {
            ymin = y1;
            ymax = y2;
        } else {
            ymin = y2;
            ymax = y1;
        }
        pp1.x = xmin;
        pp1.y = ymax;
        pp1.z = z;
        pp2.x = xmax;
        pp2.y = ymax;
        pp2.z = z;
        final DPoint3 pp3 = new DPoint3(xmax,ymin,z);
        final DPoint3 pp4 = new DPoint3(xmin,ymin,z);
        final MPoint[] points = new MPoint[4];
        points[0] = new MPoint(pp1);
        points[1] = new MPoint(pp2);
        points[2] = new MPoint(pp3);
        points[3] = new MPoint(pp4);
        for (int i = 0; i < points.length; i++) {
            points[i].transform(painter.getTransformations().getInvViewTransform(),0, 
                    painter.getTransformations().getViewTransform());
        }
        rectangle.setPoints(points);
    }

    /** @inheritDoc */
    @Override
    public boolean pointerMove(int modifiers,MouseEvent ev) {
        return (startPoint != null);
    }

    /** @inheritDoc */
    @Override
    public boolean pointerDrag(int modifiers,MouseEvent ev) {
        return (startPoint != null);
    }

    /** @inheritDoc */
    @Override
    public boolean isTemporaryObjectPaintingNeeded() {
        return (startPoint != null);
    }

    /** @inheritDoc */
    @Override
    public void paintTemporaryObject(Graphics2D g) {
        final MolEditor med = getEditor();
        final MolPainter painter = med.getPainter();
        DPoint3 p1 = startPoint.getLocation();
        DPoint3 p2 = getEndPoint().getLocation();
        if (squareMode) {
            calcSquareEndPoint(p1,p2);
        }
        painter.calcGP(p1);
        painter.calcGP(p2);
        final int x1 = (int)Math.round(p1.x);
        final int y1 = (int)Math.round(p1.y);
        final int x2 = (int)Math.round(p2.x);
        final int y2 = (int)Math.round(p2.y);
        g.setColor(painter.getColors().getForeground());
        g.drawLine(x1,y1,x2,y1);
        g.drawLine(x2,y1,x2,y2);
        g.drawLine(x2,y2,x1,y2);
        g.drawLine(x1,y2,x1,y1);
    }

    /**
     * Returns manipulation point for the endpoint.
     */
    protected MPoint getEndPoint() {
        MolEditor med = getEditor();
        Object o = med.getObjectAtPointer();
        MObject mo = ((o != null && o instanceof MObject) ? (MObject)o : null);
        if (mo != null && mo instanceof MPoint) {
            return (MPoint)mo;
        }
        return med.getMPointerPos();
    }

    /** @inheritDoc */
    @Override
    public int modkeyChange(int mod) {
        final MolEditor med = getEditor();
        int oldmod = med.getModifiers();

        if (((mod&1) == 0) && ((oldmod&1) != 0)) {
            squareMode = false;
            return 1;
        } else
        if (((mod&1) != 0) && ((oldmod&1) == 0)) {
            squareMode = true;
            return 1;
        }
        return 0;
    }

    /**
     * Moves p2 along the longer axis so both extents equal the shorter one, keeping its side of
     * p1. Example: p1=(0,0), p2=(10,4) gives dx=10 > dy=4, so p2.x += 4-10, which makes p2=(4,4).
     */
    protected void calcSquareEndPoint(DPoint3 p1,DPoint3 p2) {
        final double dx = Math.abs(p1.x - p2.x);
        final double dy = Math.abs(p1.y - p2.y);
        if (dx < dy) {
            if (p1.y < p2.y) {
                p2.y -= (dy-dx);
            } else {
                p2.y += (dy-dx);
            }
        } else if (dx > dy) {
            if (p1.x < p2.x) {
                p2.x += (dy-dx);
            } else {
                p2.x -= (dy-dx);
            }
        }
    }
    
    /**
     * Format: version byte 0, an int of flags (0x2 startPoint present, 0x4 clickPoint present),
     * then x, y, z doubles for each present point in that order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
        int f = 0;
        if (startPoint != null) {
            f |= 0x2;
        }
        if (clickPoint != null) {
            f |= 0x4;
        }
        oos.writeInt(f);
        if ((f & 0x2) != 0) {
            DPoint3 p = startPoint.getLocation();
            oos.writeDouble(p.x);
            oos.writeDouble(p.y);
            oos.writeDouble(p.z);
        }
        if ((f & 0x4) != 0) {
            DPoint3 p = clickPoint.getLocation();
            oos.writeDouble(p.x);
            oos.writeDouble(p.y);
            oos.writeDouble(p.z);
        }
    }
    
    /**
     * Rejects any version above 0. It re-links the transient rectangle to the tool's MObject
     * because that field is not written.
     */
    private void readObject(ObjectInputStream ois) throws IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        int f = ois.readInt();
        if ((f & 0x2) != 0) {
            double x = ois.readDouble();
            double y = ois.readDouble();
            double z = ois.readDouble();
            startPoint = new MPoint(x, y, z);
        } else {
            startPoint = null;
        }
        if ((f & 0x4) != 0) {
            double x = ois.readDouble();
            double y = ois.readDouble();
            double z = ois.readDouble();
            clickPoint = new MPoint(x, y, z);
        } else {
            clickPoint = null;
        }
        rectangle = (MRectangle)getMObject();
    }
}
