package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Places the extra label of an atom (map number, index, query properties...) in the small font
 * beside the atom's symbol, in the free direction farthest from the atom's bonds; upper right is
 * preferred when several are equally free.
 */
public class ExtraLabelCalculator {

    /** Candidate directions on screen (y down), in order of preference: upper right first. */
    private static final double[] DIRECTIONS = {
            -Math.PI / 4, -3 * Math.PI / 4, Math.PI / 4, 3 * Math.PI / 4,
            -Math.PI / 2, Math.PI / 2, 0, Math.PI};

    private final MolPainterCommon common;
    private final MolPainterTransformations transformations;

    public ExtraLabelCalculator(MolPainterCommon common, MolPainterTransformations transformations) {
        this.common = common;
        this.transformations = transformations;
    }

    /**
     * @param extraLabel the labellers' text, as the atom labeller gives it ("\{1;2}")
     * @param symbolBounds the graphical bounds of the atom's symbol (or its centre point)
     * @return the labels to paint, empty for an empty text
     */
    public List<ExtraLabelData> calculateExtraLabelsToPaint(MolAtom atom, String extraLabel,
                                                            ColorCollection colors, Rectangle2D symbolBounds,
                                                            FontSettings fontSettings, double scale) {
        // strip turns null into "", so a null label also gives an empty list.
        String text = strip(extraLabel);
        if (text.isEmpty()) {
            return Collections.emptyList();
        }
        // The label is measured in the small font, in the same rendering context as the normal
        // font.
        FontSettings small = new FontSettings(fontSettings.getSmallFont(), fontSettings.getFontRenderingContext());
        TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(null, text, small, LabelPosition.CENTER);
        TeXGraphics tg = TeXGraphicsFactory.getTeXGraphics(conf);
        // Bounds at the origin give the label's offset from its anchor, which is used below to
        // centre it on the chosen point.
        Rectangle2D lb = tg.getBounds2D(new Point2D.Double());

        DPoint3 center = new DPoint3(atom.getLocation());
        // Transformed to screen coordinates so the bond angles match the screen directions (y
        // down).
        transformations.transform(center);
        double angle = freeDirection(atom, center);
        double cx = symbolBounds.getCenterX(), cy = symbolBounds.getCenterY();
        // Each radius is half the symbol, at least 0.15 of the scale so a bare centre point still
        // leaves a gap, plus half the label; x gets 1 pixel more. Scale 28, symbol 10×14, label
        // 8×6: rx = 5 + 4 + 1 = 10, ry = 7 + 3 = 10.
        double rx = Math.max(symbolBounds.getWidth() / 2, scale * 0.15) + lb.getWidth() / 2 + 1;
        double ry = Math.max(symbolBounds.getHeight() / 2, scale * 0.15) + lb.getHeight() / 2;
        // Subtracting the label's own centre offset puts the label's centre, not its anchor, on
        // the ellipse point.
        Point2D location = new Point2D.Double(
                cx + Math.cos(angle) * rx - (lb.getCenterX()),
                cy + Math.sin(angle) * ry - (lb.getCenterY()));
        List<ExtraLabelData> list = new ArrayList<>(1);
        list.add(new ExtraLabelData(conf, location, colorOf(atom, colors)));
        return list;
    }

    private Color colorOf(MolAtom atom, ColorCollection colors) {
        MDocument doc = atom.getParent() != null ? atom.getParent().getDocument() : null;
        // A document colour for the atom's set wins over the palette; -1 means the set has none.
        // Set 0 always takes the palette colour.
        if (doc != null && atom.getSetSeq() > 0 && doc.getExtraLabelSetRGBs(atom.getSetSeq()) != -1) {
            // true keeps the alpha bits of the stored value.
            return new Color(doc.getExtraLabelSetRGBs(atom.getSetSeq()), true);
        }
        return colors.getExtraLabelColor();
    }

    /** @return the candidate direction with the largest angle to the nearest bond */
    private double freeDirection(MolAtom atom, DPoint3 center) {
        // With no bonds every gap stays π, and the first direction, upper right, wins.
        int n = atom.getBondCount();
        double[] bondAngles = new double[n];
        for (int i = 0; i < n; i++) {
            DPoint3 p = new DPoint3(atom.getLigand(i).getLocation());
            transformations.transform(p);
            bondAngles[i] = Math.atan2(p.y - center.y, p.x - center.x);
        }
        double best = DIRECTIONS[0];
        double bestGap = -1;
        for (double d : DIRECTIONS) {
            double gap = Math.PI;
            for (double b : bondAngles) {
                // atan2(sin, cos) folds the difference into (-π, π], so its absolute value is the
                // angle between 0 and π. d = -3π/4 and b = 3π/4 give π/2, not 3π/2.
                double diff = Math.abs(Math.atan2(Math.sin(d - b), Math.cos(d - b)));
                gap = Math.min(gap, diff);
            }
            // A later direction must be better by more than 1e-6, so near-ties from rounding go to
            // the earlier, preferred direction.
            if (gap > bestGap + 1e-6) {
                bestGap = gap;
                best = d;
            }
        }
        return best;
    }

    /** Removes the braces the atom labeller puts around the text. */
    private static String strip(String s) {
        if (s == null) {
            return "";
        }
        String t = s;
        // Only a leading backslash-brace opens the wrapper, and only then is a trailing brace
        // dropped. Other text passes unchanged apart from semicolons.
        if (t.startsWith("\\{")) {
            t = t.substring(2);
            if (t.endsWith("}")) {
                t = t.substring(0, t.length() - 1);
            }
        }
        // The labeller's semicolons become commas: "\{1;2}" shows as "1,2".
        return t.replace(';', ',');
    }
}
