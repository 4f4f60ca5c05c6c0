package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the lone pairs and unpaired electrons of an atom around its label: each lone pair as two
 * dots (or a short line), the radical electrons as dots, placed in the directions farthest from the
 * atom's bonds, outside the label and clear of the charge sign.
 */
public class LonePairCalculator {

    /**
     * @param lonePairs the number of lone pairs to draw
     * @param implicitHShown true if the label shows implicit hydrogens (they take the label's right side)
     */
    public static void calculateLonePairsAndRadicals(Graphics2D g, MolAtom atom, MolPainter painter,
                                                     int lonePairs, boolean implicitHShown,
                                                     Area labelArea, Area chargeArea) {
        int radicals = atom.getRadicalCount();
        // All radical electrons form one item, drawn as at most 3 dots.
        int items = lonePairs + (radicals > 0 ? 1 : 0);
        if (items == 0) {
            return;
        }
        DPoint3 c = new DPoint3(atom.getLocation());
        // The ligand points below go through the same calcGP call, so angles are measured between
        // points converted alike.
        painter.calcGP(c);
        double scale = painter.getScale();
        // Dots are at least 1.5 wide however small the scale is.
        double dot = Math.max(1.5, scale * 0.07);
        double gap = dot * 2.2;
        double radius = scale * 0.35;
        if (labelArea != null && !labelArea.isEmpty()) {
            Rectangle2D b = labelArea.getBounds2D();
            // The radius is grown to half the label's bounding diagonal plus 1.5 dots; a 12 by 9
            // label gives 7.5 + 1.5 dots.
            radius = Math.max(radius, Math.hypot(b.getWidth(), b.getHeight()) / 2 + dot * 1.5);
        }
        List<Double> occupied = new ArrayList<>();
        for (int i = 0; i < atom.getBondCount(); i++) {
            DPoint3 p = new DPoint3(atom.getLigand(i).getLocation());
            painter.calcGP(p);
            occupied.add(Math.atan2(p.y - c.y, p.x - c.x));
        }
        if (implicitHShown && atom.getImplicitHcount() > 0) {
            // Angle 0 points along +x, the right side where the hydrogen label sits.
            occupied.add(0.0);
        }
        boolean asLine = painter.getCommon().isLonePairsAsLine();
        for (int k = 0; k < items; k++) {
            double angle = freestAngle(occupied, c, radius, chargeArea);
            // Each placed item occupies its direction, so the next item goes elsewhere.
            occupied.add(angle);
            double x = c.x + Math.cos(angle) * radius, y = c.y + Math.sin(angle) * radius;
            // This unit tangent is perpendicular to the radial direction; dots and lines spread
            // along it.
            double tx = -Math.sin(angle), ty = Math.cos(angle);
            // The radical item is always the last one, at index lonePairs.
            boolean radicalItem = k == lonePairs;
            int dots = radicalItem ? Math.min(radicals, 3) : 2;
            if (!radicalItem && asLine) {
                g.draw(new Line2D.Double(x - tx * gap, y - ty * gap, x + tx * gap, y + ty * gap));
                continue;
            }
            for (int d = 0; d < dots; d++) {
                // Offsets are centred on the position: two dots at -gap/2 and +gap/2, three at
                // -gap, 0 and +gap.
                double off = (d - (dots - 1) / 2.0) * gap;
                g.fill(new Ellipse2D.Double(x + tx * off - dot / 2, y + ty * off - dot / 2, dot, dot));
            }
        }
    }

    /** @return among 16 directions the one farthest from the occupied ones, outside the charge sign */
    private static double freestAngle(List<Double> occupied, DPoint3 c, double radius, Area chargeArea) {
        // If every direction falls inside the charge area, straight up (-90°) is returned.
        double best = -Math.PI / 2;
        double bestGap = -1;
        for (int i = 0; i < 16; i++) {
            // There are 16 directions 22.5° apart, starting at -90°.
            double a = -Math.PI / 2 + i * Math.PI / 8;
            if (chargeArea != null && chargeArea.contains(c.x + Math.cos(a) * radius, c.y + Math.sin(a) * radius)) {
                continue;
            }
            double gap = Math.PI;
            for (double o : occupied) {
                // atan2(sin, cos) wraps the difference into -π..π, so its absolute value is the
                // shorter angular distance. The start value π is the largest possible.
                gap = Math.min(gap, Math.abs(Math.atan2(Math.sin(a - o), Math.cos(a - o))));
            }
            // The small tolerance lets ties keep the earlier direction.
            if (gap > bestGap + 1e-9) {
                bestGap = gap;
                best = a;
            }
        }
        return best;
    }
}
