/*
 * Rounded-rectangle drawing tool that reuses RectangleSM's press, drag and click handling. It
 * changes only the preview and the kept template reference. The preview derives the arc size from
 * the rectangle's screen size and the view scale, and stores a matching corner radius on the
 * template. Its serialization mirrors the parent's point format for its own class layer.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRoundedRectangle;

import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RoundedRectangleSM extends RectangleSM {

    /**
     * Transient, so readObject restores it from getMObject.
     */
    private transient MRoundedRectangle rrectangle;

    public RoundedRectangleSM(MolEditor editor,ToolOwner owner) {
        super(editor,owner,new MRoundedRectangle());
        rrectangle = (MRoundedRectangle)getMObject();
    }

    /** @inheritDoc */
    @Override
    public MRoundedRectangle getRectangle() {
        return rrectangle;
    }

    /**
     * Same clone-and-flatten rule as RectangleSM.newRectangle, typed for rounded rectangles.
     */
    protected MRoundedRectangle newRoundedRectangle() {
        MRoundedRectangle rr = rrectangle.clone();
        if ((rr.getTOption()&1) != 0) {
            rr.transformTo2D();
        }
        return rr;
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
        double w = Math.abs(p2.x - p1.x);
        double h = Math.abs(p2.y - p1.y);
        double s = painter.getTransformations().getTransformMatrix().getScale();
        double aw = Math.abs(w*s / 100.0);
        double ah = Math.abs(h*s / 100.0);
        rrectangle.setCornersRadius(aw / 50.0,ah / 50.0);
        g.setColor(painter.getColors().getForeground());
        g.draw(new RoundRectangle2D.Double(Math.min(p1.x,p2.x),Math.min(p1.y,p2.y),
                                                    w,h,aw,ah));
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
     * Java serialization calls this for this class layer separately from RectangleSM's, and it
     * uses the same version, flag and point layout.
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
     * Re-reads the points for this layer and re-links the transient rrectangle.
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
        rrectangle = (MRoundedRectangle)getMObject();
    }
}
