/*
 * Contract for painting one kind of document object: callers check accept before paint, as
 * MObjectPainter does, and paint draws the object using the document, settings and view
 * transformations.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;

import java.awt.Graphics2D;

public interface Painter {

    public boolean accept(MObject o);

    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings,
            MolPainterTransformations transformations, MObject o);

}
