/*
 * Computes on-screen bounding rectangles of molecule drawings and keeps the shared
 * MolPainterTransformations in step with the current scale, top-left corner, screen size and
 * centering flag. setBoundsFor stores the molecule and settings that later measurements use. Every
 * change of scale, corner, screen or centering runs updateTransform, which measures the stored
 * molecule under a provisional transform and then rebuilds the final one from that result. One-off
 * queries build a fresh BoundCalculator with their own settings, while the stored molecule reuses
 * a cached calculator. getMaxScaleFor searches for the largest scale that fits a given size
 * without altering the live transform.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

class DefaultMoleculeBoundProvder implements MoleculeBoundProvider {

    /**
     * Upper limit of refinement rounds in getMaxScaleFor; after the last round the latest estimate
     * is returned even if it has not settled.
     */
    private static final int BOUND_MAXSCALE_OSCILLATION_REPETITON_COUNT = 4;
    /**
     * getMaxScaleFor stops early once two successive scale estimates differ by less than this.
     */
    private static final double BOUND_MAXSCALE_OSCILLATION_TRESHOLD = 0.1;

    private final MolPainterTransformations transformations;
    private final AtomLabeller atomLabeller;
    private final ExtraLabelCalculator extraLabelPositionCalculator;
    private final MolPainterCommon common;
    /**
     * Offset subtracted in every transform built here; setCorner overwrites it in place and
     * getCorner hands out a copy.
     */
    private final Point2D corner;

    /**
     * When true, the transform adds half the spare screen width and height so the drawing sits
     * centered in screen.
     */
    private boolean centralized = false;
    private Dimension screen = new Dimension(0, 0);

    /**
     * Zoom factor; values below 0.1 are reset to the default by initForBoundCalculation before
     * bounds are measured.
     */
    private double scale = MolPainterCommon.DEFAULT_PAINT_SCALE;
    private BoundCalculationSettings boundCalculationSettings = null;
    /**
     * Molecule, settings and calculator belong together: setBoundsFor sets the first two and
     * clears the calculator, which getNotNullBounds then builds lazily so it never keeps older
     * settings.
     */
    private BoundCalculator boundCalculator = null;
    private MoleculeGraph boundCalculationMoleculeGraph = null;

    DefaultMoleculeBoundProvder(final MolPainterCommon common,
                                final MolPainterTransformations transformations,
                                final AtomLabeller atomLabeller,
                                final ExtraLabelCalculator extraLabelPositionCalculator) {

        this.transformations = transformations;
        this.atomLabeller = atomLabeller;
        this.extraLabelPositionCalculator = extraLabelPositionCalculator;
        this.common = common;

        corner = new Point2D.Double(0, 0);
        // No molecule is stored yet, so the transform holds only the magnification and the zero
        // corner shift.
        updateTransform();
    }

    @Override
    public Rectangle getBoundsFor(final MDocument doc) {
        // Rectangle2D.getBounds widens the result to the smallest integer rectangle that encloses
        // it.
        return getBoundsFor(doc.getPrimaryMolecule()).getBounds();
    }

    @Override
    public Rectangle2D getBoundsFor(final MoleculeGraph mol) {
        final BoundCalculationSettings settings = new BoundCalculationSettings();

        settings.setCalcDoc(true);
        // The absolute-stereo label adds to the bounds only when it is visible and the molecule,
        // or a reaction it belongs to, is flagged.
        settings.setCalcAbs(isAbsStereo(mol));

        return getSimpleBoundsFor(mol, settings);
    }

    @Override
    public Rectangle2D getBoundsWithoutRLogicFor(final MoleculeGraph mol) {
        final BoundCalculationSettings settings = new BoundCalculationSettings();

        settings.setCalcDoc(false);
        settings.setCalcRlogic(false);

        // The margin lives on the shared common object, so it is zeroed only for this measurement
        // and the previous value is put back afterwards.
        final double oldMargin = common.getMarginSize();
        common.setMarginSize(0);
        final BoundCalculator boundCalculator = new BoundCalculator(common, settings, atomLabeller, extraLabelPositionCalculator);
        final Rectangle2D bounds = boundCalculator.calcBounds(mol,
                transformations,
                getFontSettings());

        common.setMarginSize(oldMargin);

        return bounds;
    }

    @Override
    public Rectangle2D getSimpleBoundsFor(final MoleculeGraph mol,
                                          final BoundCalculationSettings settings) {
        final BoundCalculator boundCalculator = new BoundCalculator(common, settings, atomLabeller, extraLabelPositionCalculator);

        return boundCalculator.calcBounds(mol,
                transformations,
                getFontSettings());
    }

    @Override
    public double[] preCalcBounds(final MoleculeGraph mol, final boolean issg) {
        final BoundCalculationSettings settings = new BoundCalculationSettings();

        // Structures flagged issg are measured without extra room for 3D rotation.
        settings.setEnlargeFor3dRot(!issg);
        settings.setCalcDoc(true);
        settings.setCalcAbs(isAbsStereo(mol));

        final BoundCalculator boundCalculator = new BoundCalculator(common, settings, atomLabeller, extraLabelPositionCalculator);

        final Rectangle2D bounds = boundCalculator.calcBounds(mol,
                transformations,
                getFontSettings());

        return transformBounds(bounds);
    }

    /**
     * Packs the minimum and maximum corners as x, y, z triples with z fixed at 0, e.g. a box at
     * (10, 20) of size 30x40 gives {10, 20, 0, 40, 60, 0}.
     */
    private double[] transformBounds(final Rectangle2D bounds) {
        final DPoint3 p1 = new DPoint3(bounds.getMinX(), bounds.getMinY(), 0.0);
        final DPoint3 p2 = new DPoint3(bounds.getMaxX(), bounds.getMaxY(), 0.0);

        final double[] result = new double[6];
        result[0] = p1.x;
        result[1] = p1.y;
        result[2] = p1.z;
        result[3] = p2.x;
        result[4] = p2.y;
        result[5] = p2.z;

        return result;
    }

    @Override
    public void setCorner(final Point2D point) {
        // Locks common, the object also locked by areBoundsSet, getMaxScaleFor and getBounds;
        // updateTransform additionally takes this object's own lock.
        synchronized (common) {
            // Copies the coordinates so later changes to the caller's point do not move the
            // corner.
            corner.setLocation(point.getX(), point.getY());
            updateTransform();
        }
    }

    private synchronized void updateTransform() {

        // A scale near zero is replaced by the default; setScale rebuilds the transform through
        // setCentralized, so this nests a full update before the rest of this call runs.
        if (Math.abs(scale) < 0.0000000001) {
            setScale(MolPainterCommon.DEFAULT_PAINT_SCALE);
        }

        if (areBoundsSet()) {
            initForBoundCalculation();
            double translateX = 0.0;
            double translateY = 0.0;

            // Magnification combines the zoom with the common bond-length modifier.
            final double magnification = scale * common.getBondLengthScaleModifier();
            // First pass applies only magnification and the corner shift, so the bounds measured
            // next reflect the zoom but no alignment offset.
            transformations.setTransformIdentity();
            transformations.updateTransform(magnification);
            transformations.updateTransform(-corner.getX(), -corner.getY(), 0.0);
            transformations.applyViewTransformOnTransform();

            final Rectangle2D bounds = getNotNullBounds();
            // Centering splits the spare space evenly, e.g. an 800x600 screen and 400x200 bounds
            // give offsets 200 and 200.
            if (centralized) {
                translateX = (screen.getWidth() - bounds.getWidth()) / 2.0;
                translateY = (screen.getHeight() - bounds.getHeight()) / 2.0;
            }

            // Second pass repeats the magnification and subtracts the measured bounds' x and y
            // from the shift, so the drawing's top-left is moved to the centering offset, or to
            // the origin when not centralized.
            transformations.setTransformIdentity();
            transformations.updateTransform(magnification);
            transformations.updateTransform(translateX - bounds.getX() - corner.getX(), translateY - bounds.getY() - corner.getY(), 0.0);
            transformations.applyViewTransformOnTransform();
        } else {
            // With no molecule stored getNotNullBounds gives a zero rectangle, so only
            // magnification and the corner shift apply.
            final Rectangle2D bounds = getNotNullBounds();
            final double magnification = scale * common.getBondLengthScaleModifier();
            transformations.setTransformIdentity();
            transformations.updateTransform(magnification);
            transformations.updateTransform(-bounds.getX() - corner.getX(), -bounds.getY() - corner.getY(), 0.0);
            transformations.applyViewTransformOnTransform();
        }
    }

    @Override
    public void setCentralized(final boolean value) {
        // Rebuilds even when the value is unchanged; setScale, setScreen and setBoundsFor call
        // this just to refresh the transform.
        centralized = value;
        updateTransform();
    }

    private Rectangle2D getNotNullBounds() {

        // Returns an empty rectangle at the origin rather than null, so callers can use its x, y
        // and size without checks.
        if (boundCalculationSettings == null || boundCalculationMoleculeGraph == null) {
            return new Rectangle2D.Double(0.0, 0.0, 0.0, 0.0);
        }

        initForBoundCalculation();

        // The cached calculator is reused across updates, and its stored settings ask it to cache
        // atoms; setBoundsFor clears it.
        if (boundCalculator == null) {
            boundCalculator = new BoundCalculator(common, boundCalculationSettings, atomLabeller, extraLabelPositionCalculator);
        }

        return boundCalculator.calcBounds(boundCalculationMoleculeGraph, transformations, getFontSettings());
    }

    private boolean areBoundsSet() {
        boolean result;
        // Both fields are read under the common lock used by the other synchronized entry points.
        synchronized (common) {
            result = (boundCalculationMoleculeGraph != null)
                    &&
                    (boundCalculationSettings != null);
        }
        return result;
    }

    @Override
    public void setScale(final double newScale) {

        // Compares magnitudes, so a change smaller than 0.000001 or a change of sign alone leaves
        // scale and transform as they are.
        if (Math.abs(Math.abs(newScale) - Math.abs(scale)) > 0.000001) {
            scale = newScale;
            setCentralized(centralized);
        }
    }

    @Override
    public void setScreen(final Dimension dimension) {

        // Only a real size change rebuilds the transform; the size is copied into the provider's
        // own screen object.
        if (screen.width != dimension.width || screen.height != dimension.height) {
            screen.setSize(dimension);
            setCentralized(centralized);
        }
    }

    private void initForBoundCalculation() {
        // Scales below 0.1, negative ones included, are passed to setScale with the default, which
        // rebuilds the transform when the magnitude differs.
        if (scale < 0.1) {
            setScale(MolPainterCommon.DEFAULT_PAINT_SCALE);
        }
    }

    @Override
    public void updateBounds() {
        updateTransform();
    }

    @Override
    public void setBoundsFor(final MoleculeGraph mol, final boolean inToolbar) {
        // A null molecule is ignored and the previously stored molecule stays in use.
        if (mol != null) {
            initForBoundCalculation();

            final BoundCalculationSettings settings = new BoundCalculationSettings();

            settings.setInToolbar(inToolbar);
            settings.setEnlargeFor3dRot(true);
            settings.setCalcDoc(true);
            settings.setCalcAbs(isAbsStereo(mol));
            settings.setCacheAtoms(true);

            boundCalculationSettings = settings;
            boundCalculationMoleculeGraph = mol;
            // Drops the cached calculator so the next measurement uses these settings.
            boundCalculator = null;

            setCentralized(centralized);
        }
    }

    private boolean isAbsStereo(final MoleculeGraph mol) {
        // A hidden absolute label never contributes, whatever the molecule's flags.
        if (!common.isAbsLabelVisible()) {
            return false;
        }

        boolean abs = false;
        // An RgMolecule inside a reaction counts as absolute if any fragment of that reaction is;
        // otherwise only its own flag is read.
        if (mol instanceof RgMolecule) {
            final RxnMolecule rxnmol = RxnMolecule.getReaction(mol);
            if (rxnmol != null) {
                for (final Molecule m : rxnmol.getAllFragments()) {
                    abs = abs || m.isAbsStereo();
                }
            } else {
                abs = abs || mol.isAbsStereo();
            }
        } else {
            abs = abs || mol.isAbsStereo();
        }
        return abs;
    }


    @Override
    public double getMaxScaleFor(final Dimension dimension) {
        synchronized (common) {
            return getMaxScaleFor(dimension, BOUND_MAXSCALE_OSCILLATION_TRESHOLD);
        }
    }


    private double getMaxScaleFor(final Dimension dimension, final double treshold) {

        // A zero width or height cannot hold the drawing, so 0 is returned without measuring.
        if (dimension.height == 0 || dimension.width == 0) {
            return 0d;
        }

        double maxScale = scale;
        // The first round measures with the live transform, which matches the current scale; later
        // rounds use a throwaway transform built for each new estimate.
        MolPainterTransformations trans = this.transformations;

        for (int i = 0; i < BOUND_MAXSCALE_OSCILLATION_REPETITON_COUNT; i++) {

            final double scaleValue = maxScale;

            // get the current size of the painted molecule. This depends on the current value of 'scale'.
            final Rectangle2D rect = getParametrizedBounds(scaleValue, trans);
            double width = rect.getWidth();
            double height = rect.getHeight();

            // Zero extents, as from an empty drawing, become 1 to avoid dividing by zero.
            if (width == 0) {
                width = 1;
            }
            if (height == 0) {
                height = 1;
            }

            // get the ratios of the target size and the current size
            final double m1 = ((double) dimension.width) / width;
            final double m2 = ((double) dimension.height) / height;

            // The smaller of the two ratios wins so that both width and height fit.
            double minRatio;
            if (m1 > m2) {
                minRatio = m2;
            } else {
                minRatio = m1;
            }

            // Example: target 400x300 and bounds 200x100 at scale 10 give ratios 2 and 3, so the
            // next estimate is 20; label fonts are sized for each trial scale, so the drawing may
            // not grow exactly in proportion and the loop measures again.
            maxScale = minRatio * scaleValue;

            // try the new maxScale and calculate again the new size. Repeat the procedure (oscillation) if the size difference is too high.
            // Return with the new scale if it is the same with some treshold as the previous.
            if (Math.abs(maxScale - scaleValue) < treshold) {
                break;
            }
            trans = getParametrizedTransformation(maxScale);
        }
        return maxScale;
    }


    /**
     * Builds a fresh transform with the same two passes as updateTransform but for the given
     * scale, leaving the shared transform, scale and cached calculator untouched.
     */
    private MolPainterTransformations getParametrizedTransformation(final double scaleValue) {

        // same steps as updateTransform() but with parametrized scale
        MolPainterTransformations trans = new MolPainterTransformations();
        final double magnification = scaleValue * common.getBondLengthScaleModifier();
        trans.setTransformIdentity();
        trans.updateTransform(magnification);
        trans.updateTransform(-corner.getX(), -corner.getY(), 0.0);
        trans.applyViewTransformOnTransform();

        final Rectangle2D bounds = getParametrizedBounds(scaleValue, trans);

        double translateX = 0.0;
        double translateY = 0.0;
        if (centralized) {
            translateX = (screen.getWidth() - bounds.getWidth()) / 2.0;
            translateY = (screen.getHeight() - bounds.getHeight()) / 2.0;
        }

        trans.setTransformIdentity();
        trans.updateTransform(magnification);
        trans.updateTransform(translateX - bounds.getX() - corner.getX(), translateY - bounds.getY() - corner.getY(), 0.0);
        trans.applyViewTransformOnTransform();
        return trans;
    }


    /**
     * Calculate the size of the painted molecule with parametrized scaleValue
     **/
    private Rectangle2D getParametrizedBounds(final double scaleValue, final MolPainterTransformations trans) {

        // Builds a new calculator on each call, using the molecule and settings stored by
        // setBoundsFor.
        final BoundCalculator calculator = new BoundCalculator(common, boundCalculationSettings, atomLabeller, extraLabelPositionCalculator);

        // Fonts are sized for the trial scale so label extents match it.
        final FontSettings settings = common.getFontSettingsFor(scaleValue, null);

        return calculator.calcBounds(boundCalculationMoleculeGraph,
                trans,
                settings);
    }


    @Override
    public Rectangle2D getBounds() {
        // Locks common like setCorner, so it never measures while setCorner is moving the corner
        // and rebuilding the transform.
        synchronized (common) {
            initForBoundCalculation();

            // Unlike getNotNullBounds, this builds a new calculator each call instead of reusing
            // the cached one.
            final BoundCalculator bc = new BoundCalculator(common, boundCalculationSettings, atomLabeller, extraLabelPositionCalculator);

            return bc.calcBounds(boundCalculationMoleculeGraph,
                    transformations,
                    getFontSettings());
        }
    }

    @Override
    public Point2D getCorner() {
        // Returns a copy so callers cannot shift the stored corner.
        return new Point2D.Double(corner.getX(), corner.getY());
    }

    @Override
    public MolPainterCommon getMolPainterCommon() {
        return common;
    }

    private FontSettings getFontSettings() {
        // Font settings for the current scale, so measured label sizes follow the zoom.
        return common.getFontSettingsFor(scale, null);
    }

    @Override
    public List<ExtraLabelData> calculateExtraLabelsToPaint(final MolAtom a, final String extraLabel, final ColorCollection colors, final Rectangle2D symGraphBounds, final FontSettings fontSettings, final double scale) {
        // Delegates unchanged to the extra-label calculator that every BoundCalculator built here
        // also receives.
        return extraLabelPositionCalculator.calculateExtraLabelsToPaint(a, extraLabel, colors, symGraphBounds, fontSettings, scale);
    }
}
