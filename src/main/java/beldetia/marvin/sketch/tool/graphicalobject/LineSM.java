/*
 * Line and polyline drawing tool driven by mouse events. The first press stores a start point. The
 * next press, or the release in single-line mode, builds an MPolyline from the start to the
 * pointer, adds it to the document and records history. The end point is snapped to PI/60 steps
 * unless an object is pointed at or modifier bit 1 is set. In polyline mode each new point
 * replaces the last document object with a longer polyline until a double-click resets it. With no
 * start point, dragging moves the pointed MObject, and paintTemporaryObject previews the line
 * while a start point exists.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.GraphicsPresentationChooser;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.tool.MObjectSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LineSM extends MObjectSM
{
	private static final long serialVersionUID = -3027378722557760362L;

	protected transient MPoint startPoint = null;
	private transient boolean polylineAdded = false;
    private transient MPoint clickPoint = null;
	protected transient MPolyline polyline = null;
	protected transient boolean cursorMoved = false;
    protected transient MObject draggedObject = null;

	//true while shift is held, which disables the angle snapping
	protected boolean shiftPressed = false;
	//indicates whether polyline is allowed or not
	private boolean isPolyLine = false;

	/**
	 * line serves as the template whose properties are copied onto every created line; isPolyLine
	 * chooses between chained segments and single lines.
	 */
	public LineSM(MolEditor editor, ToolOwner owner, MPolyline line, boolean isPolyLine)
	{
		super(editor, owner, line);
		polyline = line;
		this.isPolyLine = isPolyLine;
	}

	public void reset()
	{
		super.reset();
		setStartPoint(null);
	    clickPoint = null;
		polylineAdded = false;
		cursorMoved = false;
		draggedObject = null;
	}

	public MPolyline getPolyline()
	{
		return polyline;
	}

    @Override
    public boolean canPointToAtom()
    {
        return draggedObject == null;
    }
    
    @Override
    public boolean canPointToBond()
    {
        return draggedObject == null;
    }
    
    @Override
    public boolean canPointToMObject()
    {
        return draggedObject == null;
    }

	public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev)
	{
		int ret = 0; // default
		shiftPressed = (modifiers & 1) != 0;
		MolEditor medit = getEditor();
		MPoint p = medit.getMPointerPos();
		clickPoint = p;
		MDocument doc = medit.getDocument();
		PointedObject po = medit.getPointedObject();
		if (dblClick)
		{
			//stop and reset polyline
			setStartPoint(null);
			polylineAdded = false;
		}
		else
		{
			if(startPoint == null)
			{
				//first point must be valid
				if(isValidStartPoint(p))
				{
					setStartPoint(p);
				}
			}
			else //we already have a startPoint
			{
				// The second point is the current pointer position from getEndPoint, which
				// subclasses may override.
				p = getEndPoint();
				//avoid zero length lines and make sure second point is valid
				if (!p.equals(startPoint) && isValidEndPoint(p))
				{
					if (po == null && (modifiers & 1) == 0) 
                    {
						//snap the angle only if nothing is pointed at
						//and shift is not pressed
						calcPointTo15DegreesLine(p);
					}
					if(isPolyLine) // add polyline to document
					{
						if (polylineAdded)
						{
							//adjust the latest polyline
							int i = doc.getObjectCount() - 1;
							MPolyline l = (MPolyline)doc.getObject(i);
							doc.setObject(createPolyline(l,p), i);
						}
						else
						{
							//add new polyline to document
							MPolyline l = createLine(startPoint, p);
							addObject(l);
							polylineAdded = true;
						}
						// The accepted point becomes the start of the next segment, so later
						// clicks keep extending the same polyline.
						if(isValidStartPoint(p)) //changing the startpoint must be valid
						{
							setStartPoint(p);
						}
					}
					else
					{
						MPolyline l = createLine(startPoint, p);
						addObject(l);
						setStartPoint(null);
					}
					medit.historize(true);
					// 2 signals that an object was added; 0 means nothing changed.
					ret = 2;
				}
			}
		}
		return ret;
	}

	public int buttonUp(int modifiers, boolean doHist, MouseEvent ev)
	{
		MolEditor medit = getEditor();
		MPoint p = medit.getMPointerPos();
        if(startPoint != null && clickPoint != null)
        {
			// Pressing, moving and then releasing exactly at the press point cancels the line
			// instead of creating it.
			if(cursorMoved && p.equals(clickPoint)) // reset when released at the click point after moving
			{
				reset();
				return 0;
			}

			// Only single-line mode finishes on release, which allows press-drag-release drawing;
			// polyline mode waits for further clicks.
			if (!isPolyLine)
			{
				p = getEndPoint();
				//avoid zero length lines and make sure second point is valid
				if (!p.equals(startPoint) && isValidEndPoint(p))
				{
					PointedObject po = medit.getPointedObject();
					if (po == null && (modifiers & 1) == 0) {
						calcPointTo15DegreesLine(p);
					}
					MPolyline l = createLine(startPoint, p);
					boolean skip = false;
					// An MRArrow is not passed to addObject; skip stays false, so history is still
					// recorded.
					if (l != null && !(l instanceof MRArrow))
					{
						skip = addObject(l);
					}
					setStartPoint(null);
					if(!skip) 
					{
						medit.historize(true);
					}
					return 2;
				}
			}
		}
		else if (draggedObject != null)
		{
			// End of an object drag: clearing draggedObject lets the canPointTo methods return
			// true again.
			draggedObject = null;
			medit.historize(true);
			return 2;
		}
		return 0;
	}

	private void calcPointTo15DegreesLine(MPoint p)
	{
		DPoint3 p1 = startPoint.getLocation();
		DPoint3 p2 = p.getLocation();
		double dx = p1.x - p2.x;
        double dy = p1.y - p2.y;
        // Snaps the direction to multiples of PI/60. Example: f=0.1 rad gives f/df≈1.91, rounded
        // to 2, so phi≈0.1047 and p is rotated by about 0.0047 rad around the start point.
        double f = dx == 0 && dy == 0 ? 0.0 : Math.atan2(dy, dx);
        double df = Math.PI/60;
        double phi = Math.round(f / df) * df;
		CTransform3D t = new CTransform3D();
		t.setRotation(0, 0, 1, phi - f);
		t.setRotationCenter(p1);
		// The rotation is wrapped between the view transform and its inverse, so the angle is
		// snapped in view orientation but applied to the model point.
		CTransform3D t2 = getEditor().getPainter().getTransformations().getInvViewTransform();
		t2.mul(t);
		t2.mul(getEditor().getPainter().getTransformations().getViewTransform());
		t2.setRotationCenter(p1);
		t2.transform(p2);
		p.setLocation(p2, null);
	}

	//returns false if the polyline was added, true if it was null
	protected boolean addObject(MPolyline l)
	{
		if (l == null)
		{
			return true;
		}
		// Before the line is added, the Sgroups of atoms under any MAtomSetPoint are ungrouped.
		for (int i=0; i<l.getPointCount(); i++)
		{
			MPoint p = l.getPoint(i);
			if (p instanceof MAtomSetPoint)
			{
                //ungroup the Sgroups of the atoms the line is attached to
				MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();
				for (int j=0; j<atoms.length; j++)
				{
                    final MolAtom ma = atoms[j];
                    SgroupUtilShadow.ungroupSgroupOf(ma, false, getEditor().getContext());
				}
			}
		}

		MDocument doc = getEditor().getDocument();
		doc.addObject(l);
		return false;
	}

	protected MPoint getStartPoint()
	{
		return startPoint;
	}

	protected void setStartPoint(MPoint p)
	{
		// Clears cursorMoved, so the cancel check in buttonUp only counts movement after the new
		// start point.
		cursorMoved = false;
		startPoint = p;
	}

	public boolean pointerMove(int modifiers, MouseEvent ev)
	{
		cursorMoved = true;
		shiftPressed = (modifiers & 1) != 0;
		// True only while a line is in progress.
		return startPoint != null;
	}

	public boolean pointerDrag(int modifiers, MouseEvent ev)
	{
		cursorMoved = true;
		shiftPressed = (modifiers & 1) != 0;
		if (startPoint != null)
		{
			return true;
		}
		MolEditor ed = getEditor();
		if (draggedObject == null)
		{
			// The pointed object is captured once when the drag starts and then moved on every
			// drag event by the pointer difference.
			PointedObject po = ed.getPointedObject();
			if (po != null && po instanceof MObjectPO)
			{
				draggedObject = ((MObjectPO)po).getMObject();
			}
		}
		if (draggedObject != null)
		{
			DPoint3 dpos = ed.getPointerPosDiff();
		    CTransform3D T = new CTransform3D();
		    T.setTranslation(dpos);
			draggedObject.transform(T, 1, ed.getPainter().getTransformations().getViewTransform());
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean isTemporaryObjectPaintingNeeded()
	{
		return startPoint != null;
	}

	public void paintTemporaryObject(Graphics2D g)
	{
		MolEditor medit = getEditor();
		MolPainter painter = medit.getPainter();
		// Needs a start point; isTemporaryObjectPaintingNeeded makes sure one exists.
		DPoint3 p1 = startPoint.getLocation();
		DPoint3 p2 = getEndPoint().getLocation();

		PointedObject po = medit.getPointedObject();
		// Snapping here only moves the local copy p2 used for the preview; the real end point is
		// snapped when the line is committed.
		if(!shiftPressed && po == null)
        {
			// Process angles with user input locking (we work with view coords, need
			// angle adjustment in view)
			double dx = p1.x - p2.x;
			double dy = p1.y - p2.y;
			double f = dx == 0 && dy == 0 ? 0.0 : Math.atan2(dy, dx);
			double df = Math.PI/60;
			double phi = Math.round(f / df) * df;
			CTransform3D t = new CTransform3D();
			t.setRotation(0, 0, 1, phi - f);
			t.setRotationCenter(p1);
			CTransform3D t2 = painter.getTransformations().getInvViewTransform();
			t2.mul(t);
			t2.mul(painter.getTransformations().getViewTransform());
			t2.setRotationCenter(p1);
			t2.transform(p2);
        }
		MPolyline l = createLineBetween(p1, p2);
		if(polyline != null)
		{
			polyline.copyProperties(l);
		}

		GraphicsPresentationChooser gpc = new GraphicsPresentationChooser();
		// The painter is chosen by the line's runtime class, so subclass line types are previewed
		// with their own rendering.
		GraphicsPainter gp = gpc.getGraphicsPainter(l.getClass());
		gp.paint(l, g, painter.getTransformations().getTransformMatrix(), painter.getCommon(), 
				false, painter.getColors().getForeground(), null, null);
	}

	protected MPolyline createLineBetween(DPoint3 p1, DPoint3 p2)
	{
		//default polyline creation logic
		return createLine(new MPoint(p1), new MPoint(p2));
	}

	protected MPoint getEndPoint()
	{
		return getEditor().getMPointerPos();
	}

	protected MPolyline createPolyline(MPolyline l, MPoint p)
	{
		return new MPolyline(l,p);
	}

	protected MPolyline createLine(MPoint p1, MPoint p2)
	{
		MPolyline l = new MPolyline(p1, p2);
		initLine(l);
		return l;
	}

	protected void initLine(MPolyline l)
	{
		if(polyline != null)
		{
			polyline.copyProperties(l);
		}
	}

	protected boolean isValidStartPoint(MPoint p)
	{
		return true;
	}

	protected boolean isValidEndPoint(MPoint p)
	{
		return true;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		// Only the version byte is written; every field that tracks the line in progress is
		// transient and starts empty again.
		oos.writeByte(1); // stream version
	}

	private void readObject(ObjectInputStream ois) throws IOException
	{
		int version = ois.readByte();
		if (version > 1) throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");

		// Version 0 streams carry an extra int that must be consumed to keep the stream aligned;
		// both branches re-fetch the transient polyline.
		if (version == 0)
		{
			// version 0 streams carry an extra int that is skipped
			ois.readInt();
			polyline = (MPolyline)getMObject();
		}
		else
		{
			polyline = (MPolyline)getMObject();
		}
	}
}
