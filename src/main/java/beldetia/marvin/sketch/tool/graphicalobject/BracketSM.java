/*
 * Draws brackets. The constructor builds a prototype MBracket tagged with the requested type
 * attribute, and newRectangle gives the superclass a copy of that prototype for each new shape.
 * While the user drags, paintTemporaryObject paints a preview with the prototype's properties.
 * Serialization stores only a version byte; reading rebinds the bracket field from the superclass.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.graphics.MBracketPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectangle;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Bracket drawing tool
 */
public class BracketSM extends RectangleSM {

    private static final long serialVersionUID = -9218518807593387331L;
    private MBracket bracket;
    
    public BracketSM(MolEditor editor, ToolOwner owner, String type) {
    	super(editor, owner, new MBracket());
        bracket = (MBracket)getMObject();
        bracket.setAttribute("type", type);
    }
    
    public MBracket getBracket() {
    	return bracket;
    }
    
    protected MRectangle newRectangle() {
    	// Returns a clone, not the prototype itself; when the lowest bit of getTOption() is set,
    	// the clone is converted to 2D first.
    	MBracket r = bracket.clone();
    	if ((r.getTOption() & 1) != 0) {
    		r.transformTo2D();
    	}
    	return r;
    }
    
    public void paintTemporaryObject(Graphics2D g) {
        MolEditor medit = getEditor();
        MolPainter painter = medit.getPainter();
        DPoint3 p1 = startPoint.getLocation();
        DPoint3 p2 = getEndPoint().getLocation();
        // Normalizes the corners so p1 is left and higher (larger y) and p2 right and lower; e.g.
        // dragging from (3,1) to (1,4) previews a bracket from (1,4) to (3,1).
        if (p2.x < p1.x) {
            double x = p1.x;
            p1.x = p2.x;
            p2.x = x;
        }
        if (p2.y > p1.y) {
            double y = p1.y;
            p1.y = p2.y;
            p2.y = y;
        }
        MBracket mb = new MBracket(new MPoint(p1), new MPoint(p2));
        if (bracket != null) {
        	bracket.copyProperties(mb);
        }
        MBracketPainter mbp = new MBracketPainter();
        mbp.paint(mb, g, painter.getTransformations().getTransformMatrix(), painter.getCommon(), false, painter.getColors().getForeground(), null, null);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
    }

    /**
     * Rejects any version above 0 and takes the bracket back from getMObject().
     */
    private void readObject(ObjectInputStream ois) throws IOException {
        int version = ois.readByte();
        if (version > 0) {
        	throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        bracket = (MBracket)getMObject();
    }
}
