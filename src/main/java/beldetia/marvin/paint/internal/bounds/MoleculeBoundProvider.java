package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Measures what a painter draws and places it: the graphical bounds of molecules and documents at
 * the current scale, the scale that fits a screen, the corner and centring of the drawing.
 */
public interface MoleculeBoundProvider {

    /** @return the extra labels of the atom placed beside its symbol bounds */
    List<ExtraLabelData> calculateExtraLabelsToPaint(MolAtom atom, String extraLabel, ColorCollection colors,
                                                     Rectangle2D symbolBounds, FontSettings fontSettings, double scale);

    /** @return the bounds last set with {@link #setBoundsFor} at the current scale */
    Rectangle2D getBounds();

    /** @return the graphical bounds of the whole document */
    Rectangle getBoundsFor(MDocument doc);

    /** @return the graphical bounds of the molecule with its labels and decorations */
    Rectangle2D getBoundsFor(MoleculeGraph mol);

    /** @return the graphical bounds of the molecule without the R-logic text */
    Rectangle2D getBoundsWithoutRLogicFor(MoleculeGraph mol);

    Point2D getCorner();

    /** @return the largest scale at which the bounds fit the dimension with the margins */
    double getMaxScaleFor(Dimension dimension);

    MolPainterCommon getMolPainterCommon();

    /** @return the graphical bounds of the molecule with what the settings include */
    Rectangle2D getSimpleBoundsFor(MoleculeGraph mol, BoundCalculationSettings settings);

    /** @return the molecule-coordinate bounds {minx, miny, maxx, maxy} the scale is fitted to */
    double[] preCalcBounds(MoleculeGraph mol, boolean isSgroup);

    /** Takes the molecule as the one whose bounds are kept and fitted. */
    void setBoundsFor(MoleculeGraph mol, boolean inToolbar);

    /**
     * Sets whether the drawing is centred.
     */
    void setCentralized(boolean centralized);

    void setCorner(Point2D corner);

    /**
     * The kept bounds follow a new scale through updateBounds.
     */
    void setScale(double scale);

    void setScreen(Dimension screen);

    /** Recalculates the kept bounds at the current scale. */
    void updateBounds();
}
