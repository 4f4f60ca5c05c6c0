/*
 * Highlights a label that has no structure by ringing a horizontal segment under its rendered
 * text, and always passes the incoming join through. highlightMe transforms the label location
 * with the painter's transformations and measures the label with the painter's font settings. It
 * then draws the ring across the label's width. There is no pointer position, so
 * getContainedObjectMPointerPos returns null.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.NoStructure;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class NoStructurePO implements PointedObject {

    private NoStructure structure;

    public NoStructurePO(NoStructure noStructure) {
        this.structure = noStructure;
    }

    @Override
    public MolJoin highlightMe(Graphics2D g, EditorTool so, MolJoin j, Molecule piece, MolPainter painter,
            EditorContext context) {
        
        // Drawing goes to a copy of the graphics, so the highlight colour set here does not carry
        // over to the caller's context; the copy is disposed before returning.
        Graphics2D g2d = (Graphics2D)g.create();
        g2d.setColor(painter.getColors().getAtomHighlightColor());
        DPoint3 loc = structure.getLocation();
        painter.getTransformations().transform(loc);
        TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(null, structure.getLabel(), painter.getFontSettings(g), LabelPosition.CENTER);
        TeXGraphics graphics = TeXGraphicsFactory.getTeXGraphics(conf);
        Rectangle2D rect = graphics.getBounds2D(loc.toPoint2D());
        // Both ends are shifted from the box centre by 20% of its height toward larger y. For
        // example, a box from y 100 to 120 puts them at y 114, one at maxX and one at minX.
        DPoint3 p1 = new DPoint3(rect.getMaxX(), rect.getCenterY() + rect.getHeight() * 0.2, 0);
        DPoint3 p2 = new DPoint3(rect.getMinX() , rect.getCenterY() + rect.getHeight() * 0.2, 0);
        
        // The ring uses the editor's stick distance, as the atom and bond highlights do.
        painter.ringAround(p1.toPoint2D(), p2.toPoint2D(), context.getStickDistance(), g2d);
        g2d.dispose();
        return j;
    }

    @Override
    public NoStructure getContainedObject() {
        return structure;
    }

    @Override
    public MPoint getContainedObjectMPointerPos() {
        return null;
    }
}
