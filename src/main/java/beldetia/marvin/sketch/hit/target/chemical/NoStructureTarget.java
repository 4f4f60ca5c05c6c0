/*
 * Hit target for a NoStructure label: a point hits when it falls inside the label's screen bounds,
 * enlarged by the hit radius on every side. The label graphics are rebuilt on each test from the
 * current label text, font settings and location, so no layout is cached between tests.
 */
package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.sketch.hit.NoStructurePO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.NoStructure;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * Hit test target for NoStructure objects.
 */
public class NoStructureTarget extends AbstractChemicalTarget {

    private final NoStructure noStructure;
    private final FontSettings fontSettings;

    NoStructureTarget(NoStructure noStructure,
            MolPainterTransformations transforms,
            FontSettings fontSettings) {
        super(transforms);
        this.noStructure = noStructure;
        this.fontSettings = fontSettings;
    }

    @Override
    public boolean contains(Point2D point, double hitRadius) {
        TeXGraphicsConfiguration conf =
            new TeXGraphicsConfiguration(null, noStructure.getLabel(),
                                         fontSettings,
                                         LabelPosition.CENTER);
        TeXGraphics graphics = TeXGraphicsFactory.getTeXGraphics(conf);
        Point2D loc = transformToGraphical(noStructure.getLocation());
        Rectangle bounds = graphics.getBounds(loc);
        // The radius is truncated to an int and added on both sides of each axis. For example,
        // radius 3.7 grows a 40×12 box to 46×18.
        bounds.grow((int) hitRadius, (int) hitRadius);
        return bounds.contains(point);
    }

    @Override
    public PointedObject getAsPointedObject() {
        return new NoStructurePO(noStructure);
    }

}
