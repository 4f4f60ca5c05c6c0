/*
 * Draws the bold "Absolute" label above each molecule part that is marked absolute-stereo. A
 * public entry method dispatches on the graph kind: a reaction labels each non-empty absolute
 * component of its three component groups, an R-group molecule recurses into its root and, when
 * R-group definitions are shown, into its members, and a plain molecule is labelled only if
 * non-empty and absolute. The label's position comes from the molecule's margin-free bounds and
 * the measured size of the label text.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.bounds.BoundCalculationSettings;
import beldetia.marvin.paint.internal.bounds.MoleculeBoundProvider;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * This is a painter class that handles the paint of the absolute stereo label of molecules.
 * This class determines the position of the label and draws it in the
 *   right place on the Graphics2D
 *
 */
public class AbsStereoPainter {

    /**
     * Supplies the visibility switches for absolute labels and R-group definitions.
     */
    private final MolPainterCommon common;
    /**
     * Draws the label text at the position computed by getStereoLabelRectangle.
     */
    private final StringPainter stringPainter;

    public AbsStereoPainter(final MolPainterCommon mpc, final StringPainter sp) {
        common = mpc;
        stringPainter = sp;
    }

    public void showAbsStereoLabel(FontSettings fontSettings, final Graphics2D g, final MoleculeGraph mol,
                                 final MoleculeBoundProvider boundProvider) {
        // Reactions are checked first, so a reaction is never handled by the R-group or plain
        // branches.
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        if (rxmol != null) {
            showAbsStereoLabelForReaction(fontSettings, g, rxmol, boundProvider);
        } else if (mol instanceof RgMoleculeGraphIface) {
            RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) mol;
            showAbsStereoLabelForRgMolecule(fontSettings, g, rgmol, boundProvider);
        } else if (!mol.isEmpty() && mol.isAbsStereo()) {
            paintAbsStereoLabel(fontSettings, g, mol, boundProvider);
        }
    }

    private void showAbsStereoLabelForReaction(FontSettings fontSettings, final Graphics2D g, final RxnMolecule rxmol,
                                         final MoleculeBoundProvider boundProvider) {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < rxmol.getComponentCount(i); j++) {
                Molecule m = rxmol.getComponent(i, j);
                if (!m.isEmpty() && m.isAbsStereo()) {
                    paintAbsStereoLabel(fontSettings, g, m, boundProvider);
                }
            }
        }
    }

    private void showAbsStereoLabelForRgMolecule(FontSettings fontSettings, final Graphics2D g, final RgMoleculeGraphIface rgmol,
                                        final MoleculeBoundProvider boundProvider) {
        // When the absolute label is hidden, neither the root nor any R-group member gets a label,
        // whatever their stereo flags.
        if (common.isAbsLabelVisible()) {
            showAbsStereoLabel(fontSettings, g, rgmol.getRootG(), boundProvider);
            if (common.isRgDefinitionVisible()) {
                showAbsStereoLabelForRGroups(fontSettings, g, rgmol, boundProvider);
            }
        }
    }

    private void showAbsStereoLabelForRGroups(FontSettings fontSettings, final Graphics2D g, final RgMoleculeGraphIface rgmol,
                                                 final MoleculeBoundProvider boundProvider) {
        for (int i = 0; i < rgmol.getRgroupCount(); i++) {
            for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                MoleculeGraph m = rgmol.getRgroupMemberG(i, j);
                // Each member passes back through the public dispatcher, which applies the
                // empty-molecule check again for plain member graphs.
                if (m.isAbsStereo()) {
                    showAbsStereoLabel(fontSettings, g, m, boundProvider);
                }
            }
        }
    }

    public static final String ABS_STEREO_LABEL = "Absolute";

    private void paintAbsStereoLabel(FontSettings fontSettings, Graphics2D g, MoleculeGraph mol, MoleculeBoundProvider boundProvider) {
        Rectangle2D rect = getStereoLabelRectangle(fontSettings, mol, boundProvider);
        // Only the rectangle's x and y are used, and both are truncated to int.
        stringPainter.drawString(g, ABS_STEREO_LABEL,  (int) rect.getX(),  (int) rect.getY());
    }

    public Rectangle2D getStereoLabelRectangle(FontSettings fontSettings, MoleculeGraph mol, MoleculeBoundProvider boundProvider) {
        //Bounds of the molecule without margin
        MolPainterCommon common = boundProvider.getMolPainterCommon();
        // The margin is set to zero only for the bound calculation and restored right after, so
        // later bound calculations on the shared object see the original margin.
        double oldMargin = common.getMarginSize();
        common.setMarginSize(0);
        // Document and absolute-label bounds are left out of the calculation, so only the
        // molecule's own bounds are measured.
        BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setCalcDoc(false);
        settings.setCalcAbs(false);
        Rectangle2D r = boundProvider.getSimpleBoundsFor(mol, settings);
        common.setMarginSize(oldMargin);

        //Create Label
        TeXGraphicsConfiguration tgc = new TeXGraphicsConfiguration(null, "\\bold{" + ABS_STEREO_LABEL + "}",
                fontSettings, LabelPosition.CENTER);
        TeXGraphics txg = TeXGraphicsFactory.getTeXGraphics(tgc);
        Rectangle2D bounds = txg.getBounds2D(new Point2D.Double());

        //label position: right-aligned, above the molecule bounds
        double xPos = r.getMaxX() - bounds.getWidth();
        // For example, molecule bounds from (10, 20) to (110, 70) and a label 40 wide and 12 high
        // give x = 110 - 40 = 70 and y = 20 - 12 = 8.
        double yPos = r.getMinY() - bounds.getHeight();
        // Width and height come from the molecule bounds, not from the label bounds.
        return new Rectangle2D.Double(xPos, yPos, r.getWidth(), r.getHeight());
    }
}
