/*
 * Combines the registered painters, here only an ArrowPainter, into one entry point. accept is
 * true when any painter accepts the object, and paint hands the object to every accepting painter
 * in list order.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;

import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.List;

public class MObjectPainter {

    /**
     * Fixed-size list built once and shared by all instances.
     */
    private static List<Painter> painters = Arrays.asList((Painter) new ArrowPainter());

    public boolean accept(MObject o) {
        for (Painter painter : painters) {
            if (painter.accept(o)) {
                return true;
            }
        }
        return false;
    }

    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings,
            MolPainterTransformations transformations, MObject o) {
        for (Painter painter : painters) {
            if (painter.accept(o)) {
                painter.paint(g, doc, paintSettings, transformations, o);
            }
        }
    }

}
