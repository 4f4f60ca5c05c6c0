package beldetia.marvin.paint.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.factory.BondRepresentationFactorySelector;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

/**
 * The drawing rules that image export and display rest on: where labels sit, on which side the
 * second line of a double bond goes, where bonds stop, and the bounds a structure is fitted by.
 */
public class DrawingRulesTest {

    private static MolAtom atom(Molecule m, int atno, double x, double y) {
        MolAtom a = new MolAtom(atno, x, y, 0);
        m.add(a);
        return a;
    }

    private static MolBond bond(Molecule m, MolAtom a1, MolAtom a2, int flags) {
        MolBond b = new MolBond(a1, a2, flags);
        m.add(b);
        return b;
    }

    /** Kekulé benzene centred on the origin. */
    private static Molecule benzene() {
        Molecule m = new Molecule();
        MolAtom[] r = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            // The radius equals the ring bond length, since a regular hexagon's side equals its
            // circumradius.
            r[i] = atom(m, 6, 1.54 * Math.cos(Math.PI / 3 * i), 1.54 * Math.sin(Math.PI / 3 * i));
        }
        for (int i = 0; i < 6; i++) {
            bond(m, r[i], r[(i + 1) % 6], i % 2 == 0 ? 2 : 1);
        }
        m.setDim(2);
        new MDocument(m);
        return m;
    }

    private static MolPainter painter(Molecule m, double scale) {
        MolPainter p = new MolPainter(new MolPainterCommon());
        p.setBackground(Color.white);
        p.setCentralized(true);
        p.setScale(scale);
        p.setBoundsFor(m, false);
        p.setScreen(new Dimension(400, 400));
        return p;
    }

    private static BondConfigurer configurer(MolPainter p) {
        return new BondConfigurer(p.getScale(), p.getCommon(), p.getGraphicalPointCalculator(),
                p.getFontSettings(), p.getColors(), 0, 0);
    }

    private static Point2D screen(MolPainter p, MolAtom a) {
        DPoint3 q = new DPoint3(a.getLocation());
        // calcGP overwrites the point with its screen coordinates.
        p.calcGP(q);
        return new Point2D.Double(q.x, q.y);
    }

    @Test
    public void labelsExtendAwayFromTheirAttachmentSymbol() {
        MolPainter p = painter(benzene(), 30);
        Point2D origin = new Point2D.Double();
        TeXGraphics right = TeXGraphicsFactory.getTeXGraphics(new TeXGraphicsConfiguration(
                new MolAtom(6), "CH3", p.getFontSettings(), LabelPosition.RIGHT));
        TeXGraphics left = TeXGraphicsFactory.getTeXGraphics(new TeXGraphicsConfiguration(
                new MolAtom(6), "H3C", p.getFontSettings(), LabelPosition.LEFT));
        TeXGraphics single = TeXGraphicsFactory.getTeXGraphics(new TeXGraphicsConfiguration(
                new MolAtom(8), "O", p.getFontSettings(), LabelPosition.CENTER));
        // All three bounds are taken with the atom at the origin, so their signs show on which
        // side each label extends.
        Rectangle2D r = right.getBounds2D(origin);
        Rectangle2D l = left.getBounds2D(origin);
        Rectangle2D o = single.getBounds2D(origin);
        // "CH3" is centred on its C: most of it lies right of the atom
        assertTrue(r.getMaxX() > 2 * -r.getMinX());
        // "H3C" is centred on its C too: most of it lies left of the atom
        assertTrue(-l.getMinX() > 2 * l.getMaxX());
        // a one-letter label is centred on the atom
        assertEquals(0, o.getCenterX(), o.getWidth() * 0.15);
        assertTrue(single.getPatch(origin).contains(0, 0));
    }

    @Test
    public void secondLineOfARingDoubleBondGoesInsideTheRing() {
        Molecule m = benzene();
        MolPainter p = painter(m, 30);
        BondConfigurer config = configurer(p);
        MolBond b = m.getBond(0);
        DoubleBondAlignment.Value align = DoubleBondAlignment.getAlignment(b, config, false);
        // A ring double bond must be drawn to one side, never centred.
        assertTrue(align != DoubleBondAlignment.Value.ALIGN_CENTER);
        // the alignment's side (left = positive cross product on screen) holds the ring centre
        Point2D a1 = screen(p, b.getAtom1());
        Point2D a2 = screen(p, b.getAtom2());
        DPoint3 centre = new DPoint3(0, 0, 0);
        p.calcGP(centre);
        int side = DrawingUtil.getBondSideToPoint(new DPoint3(a1.getX(), a1.getY(), 0),
                new DPoint3(a2.getX(), a2.getY(), 0), centre);
        assertEquals(align == DoubleBondAlignment.Value.ALIGN_LEFT ? 1 : -1, side);
        // the drawn double bond is offset towards the centre as well
        BondRepresentation rep = BondRepresentationFactorySelector.createBondShape(b, config);
        Rectangle2D bounds = rep.getBounds();
        Point2D mid = new Point2D.Double((a1.getX() + a2.getX()) / 2, (a1.getY() + a2.getY()) / 2);
        assertTrue(bounds.contains(mid));
        Point2D shapeMid = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
        assertTrue(shapeMid.distance(centre.x, centre.y) < mid.distance(centre.x, centre.y));
    }

    @Test
    public void terminalDoubleBondIsCentredUnlessAlignedByProperty() {
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6, 0, 0);
        // C2 bonds to two carbons and to O, so C=O ends at an atom with no other bond.
        MolAtom c2 = atom(m, 6, 1.33, 0.77);
        MolAtom c3 = atom(m, 6, 2.67, 0);
        MolAtom o = atom(m, 8, 1.33, 2.31);
        bond(m, c1, c2, 1);
        bond(m, c2, c3, 1);
        MolBond co = bond(m, c2, o, 2);
        m.setDim(2);
        new MDocument(m);
        BondConfigurer config = configurer(painter(m, 30));
        // The terminal double bond is centred by default, and the property overrides the computed
        // alignment.
        assertEquals(DoubleBondAlignment.Value.ALIGN_CENTER, DoubleBondAlignment.getAlignment(co, config, false));
        co.putProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_BOND_ALIGNMENT.toString(),
                DoubleBondAlignment.Value.ALIGN_RIGHT.toString());
        assertEquals(DoubleBondAlignment.Value.ALIGN_RIGHT, DoubleBondAlignment.getAlignment(co, config, false));
    }

    @Test
    public void bondsStopBeforeLabelsAndWedgesWidenTowardsTheirEnd() {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6, 0, 0);
        MolAtom o = atom(m, 8, 1.54, 0);
        MolAtom cl = atom(m, 17, -0.77, 1.33);
        MolAtom c2 = atom(m, 6, -0.77, -1.33);
        MolBond co = bond(m, c, o, 1);
        // A single bond carrying the up stereo flag is drawn as a wedge from c to cl.
        MolBond wedge = bond(m, c, cl, 1 | StereoConstants.UP);
        bond(m, c, c2, 1);
        m.setDim(2);
        new MDocument(m);
        MolPainter p = painter(m, 30);
        BondConfigurer config = configurer(p);
        Point2D[] ends = config.getEndingPoints(co);
        // the unlabelled carbon end is the atom itself, the oxygen end stops short of its label
        assertEquals(0, ends[0].distance(screen(p, c)), 1e-6);
        // The bond stops more than 0.15 bond lengths short of O, which is 4.5 px at scale 30.
        assertTrue(ends[1].distance(screen(p, o)) > p.getScale() * 0.15);
        assertTrue(ends[1].distance(screen(p, c)) < screen(p, o).distance(screen(p, c)));

        BondRepresentation rep = BondRepresentationFactorySelector.createBondShape(wedge, config);
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        rep.paint(g);
        g.dispose();
        Point2D[] w = config.getEndingPoints(wedge);
        // Measured a tenth of the way in from each end, the chlorine end must be more than twice
        // as wide as the carbon end.
        assertTrue(inkAcross(img, w[1], w[0]) > 2 * inkAcross(img, w[0], w[1]));
    }

    @Test
    public void boundsHoldEveryAtomAndGrowWithTheScale() {
        Molecule m = benzene();
        MolPainter p = painter(m, 20);
        Rectangle2D small = p.getBoundsFor(m);
        for (int i = 0; i < m.getAtomCount(); i++) {
            assertTrue(small.contains(screen(p, m.getAtom(i))));
        }
        MolPainter q = painter(m, 40);
        Rectangle2D large = q.getBoundsFor(m);
        // Doubling the scale must roughly double the width, within ±0.25 of the ratio.
        assertEquals(2.0, large.getWidth() / small.getWidth(), 0.25);
        double fit = q.maxScale(new Dimension(200, 100));
        q.setScale(fit);
        q.setBoundsFor(m, false);
        Rectangle2D fitted = q.getBoundsFor(m);
        // The 0.5 px allows for rounding, and at least one side must come within 5% of the limit.
        assertTrue(fitted.getWidth() <= 200.5 && fitted.getHeight() <= 100.5);
        assertTrue(fitted.getWidth() > 190 || fitted.getHeight() > 95);
    }

    @Test
    public void aromaticRingCircleIsDrawnOnAnUnclippedGraphics() {
        Molecule m = benzene();
        for (int i = 0; i < m.getBondCount(); i++) {
            // Type 4 makes every ring bond aromatic, so the ring is drawn with a circle.
            m.getBond(i).setType(4);
        }
        MolPainter p = painter(m, 30);
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        p.paintMolecule(g, m);
        g.dispose();
        DPoint3 centre = new DPoint3(0, 0, 0);
        p.calcGP(centre);
        // inside the bonds only the ring circle is drawn
        double inner = 0.8 * 1.54 * Math.sqrt(3) / 2 * p.getScale();
        int ink = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                Color c = new Color(img.getRGB(x, y), true);
                // Only opaque, dark pixels count; the ARGB image starts fully transparent.
                if (Math.hypot(x - centre.x, y - centre.y) < inner && c.getAlpha() > 128
                        && c.getRed() + c.getGreen() + c.getBlue() < 300) {
                    ink++;
                }
            }
        }
        assertTrue("ring pixels " + ink, ink > 50);
    }

    /** @return the painted pixels across the line from a to b, a tenth of the way from a */
    private static int inkAcross(BufferedImage img, Point2D a, Point2D b) {
        double x = a.getX() + (b.getX() - a.getX()) * 0.1, y = a.getY() + (b.getY() - a.getY()) * 0.1;
        double len = a.distance(b);
        // (nx, ny) is the unit normal of a→b, which gives the direction across the line.
        double nx = -(b.getY() - a.getY()) / len, ny = (b.getX() - a.getX()) / len;
        int ink = 0;
        // The line is sampled every 0.5 px across a span as long as the bond, centred on the
        // point.
        for (double d = -len / 2; d <= len / 2; d += 0.5) {
            int px = (int) Math.round(x + nx * d), py = (int) Math.round(y + ny * d);
            if (px >= 0 && py >= 0 && px < img.getWidth() && py < img.getHeight()
                    && (img.getRGB(px, py) >>> 24) > 128) {
                ink++;
            }
        }
        return ink;
    }
}
