/*
 * Ellipse drawing tool built on the rectangle tool. While the user drags, it paints an outline
 * ellipse that fits the box between the start point and the pointer. Modifier bit 1 switches
 * square mode on or off. It serializes its start and click points by hand. The ellipse field is
 * the MEllipse passed to the superclass constructor, and it has to be fetched again from
 * getMObject after deserialization.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MEllipse;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class EllipseSM extends RectangleSM
{
	private transient MEllipse ellipse;

	public EllipseSM(MolEditor editor, ToolOwner owner)
	{
		super(editor, owner, new MEllipse());
		// Same object as the superclass's MObject; because the field is transient, readObject
		// re-reads it the same way.
		ellipse = (MEllipse)getMObject();
	}

	public MEllipse getEllipse()
	{
		return ellipse;
	}

	protected MEllipse newEllipse()
	{
		// Flattening is done on the clone, so the editor's ellipse keeps its own coordinates.
		MEllipse e = ellipse.clone();
		// flatten the copy to 2D when its transformation option bit 1 is set
        if ((e.getTOption() & 1) != 0)
        {
        	e.transformTo2D();
        }
		return e;
	}

	@Override
	public void paintTemporaryObject(Graphics2D g)
	{
		MolEditor med = getEditor();
		MolPainter painter = med.getPainter();

		DPoint3 p1 = startPoint.getLocation();
		DPoint3 p2 = getEndPoint().getLocation();
		if (squareMode) {
			// Square mode adjusts p2 before the points are converted for painting.
			calcSquareEndPoint(p1, p2);
		}

		painter.calcGP(p1);
		painter.calcGP(p2);

		// Centre and half-axes of the box spanned by the two points; abs makes the drag direction
		// irrelevant. Example: p1=(10,20), p2=(30,60) gives centre (20,40), rx=10, ry=20, drawn as
		// a 20x40 ellipse at (10,20).
		double x0 = (p1.x + p2.x)/2;
		double y0 = (p1.y + p2.y)/2;
		double rx = Math.abs(p2.x - p1.x)/2;
		double ry = Math.abs(p2.y - p1.y)/2;
		g.setColor(painter.getColors().getForeground());
		g.draw(new Ellipse2D.Double(x0 - rx, y0 - ry, 2*rx, 2*ry));
	}

	@Override
	public int modkeyChange(int mod)
	{
		MolEditor med = getEditor();
		int oldmod = med.getModifiers();
		// Reports 1 only when bit 1 differs between the editor's stored modifiers and the new
		// mask. Example: old 0, new 1 turns square mode on; old 1, new 1 returns 0.
		if ((mod & 1) == 0 && (oldmod & 1) != 0)
		{
			squareMode = false;
			return 1;
		}
		else if ((mod & 1) != 0 && (oldmod & 1) == 0)
		{
			squareMode = true;
			return 1;
		}
		else
		{
			return 0;
		}
	}

	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		// Layout: version byte, flag int (2 = start point present, 4 = click point present), then
		// x, y, z doubles for each present point in that order.
		oos.writeByte(0); // stream version
		int f = 0;
		if (startPoint != null) f |= 2;
		if (clickPoint != null) f |= 4;

		oos.writeInt(f);
		if ((f&2) != 0)
		{
			DPoint3 p = startPoint.getLocation();
			oos.writeDouble(p.x);
			oos.writeDouble(p.y);
			oos.writeDouble(p.z);
		}
		if ((f&4) != 0)
		{
			DPoint3 p = clickPoint.getLocation();
			oos.writeDouble(p.x);
			oos.writeDouble(p.y);
			oos.writeDouble(p.z);
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException
	{
		int version = ois.readByte();
		// Only version 0 is accepted; the read order must mirror writeObject exactly.
		if (version > 0) throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");

		int f = ois.readInt();
		if ((f&2) != 0)
		{
			double x = ois.readDouble();
			double y = ois.readDouble();
			double z = ois.readDouble();
			startPoint = new MPoint(x,y,z);
		}
		else
		{
			startPoint = null;
		}
		if ((f&4) != 0)
		{
			double x = ois.readDouble();
			double y = ois.readDouble();
			double z = ois.readDouble();
			clickPoint = new MPoint(x,y,z);
		}
		else
		{
			clickPoint = null;
		}
		ellipse = (MEllipse)getMObject();
	}
}
