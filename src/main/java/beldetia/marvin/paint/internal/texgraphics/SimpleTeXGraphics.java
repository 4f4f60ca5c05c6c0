package beldetia.marvin.paint.internal.texgraphics;

import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;

import java.awt.geom.Point2D;

/**
 * A label in the simple TeX markup, centred on its attachment atom's symbol (or on the whole text
 * when there is no atom).
 */
public class SimpleTeXGraphics extends AbstractTeXGraphics {

    /**
     * Starts at the origin until set. setLocation keeps the given object itself.
     */
    private Point2D location = new Point2D.Double();

    public SimpleTeXGraphics(SimpleTeXDocument document, FontSettings fontSettings, String source) {
        // Without an atom, the label centres on its whole text.
        this(document, fontSettings, null, source, LabelPosition.CENTER);
    }

    public SimpleTeXGraphics(SimpleTeXDocument document, FontSettings fontSettings, MolAtom atom,
                             String source, LabelPosition position) {
        super(document, fontSettings, atom, source, position);
    }

    /** Sets the location the label was last placed at. */
    public void setLocation(Point2D location) {
        this.location = location;
    }

    /** @return the location the label was last placed at */
    public Point2D getLocation() {
        return location;
    }
}
