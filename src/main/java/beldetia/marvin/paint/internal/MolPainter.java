/*
 * Paints chemical documents and molecules onto a Graphics2D and supplies the highlight,
 * rotation-feedback, bounds and multi-page helpers an editor canvas needs. Points move between
 * molecule and screen space through one shared MolPainterTransformations instance, which is also
 * handed to the point calculator and the bound provider. Fonts and colors come from PaintSettings,
 * and other rendering parameters come from the shared MolPainterCommon; many accessors lock on
 * that object. paintDocument first recomputes screenCoords, which are indexed like the union
 * graph, then sets the depth range used for fog and builds an ordered object list. It then paints
 * atoms, bonds and molecule extras, aromatic rings, graphical objects, selections and no-structure
 * labels, in that order. In transparent mode, label areas collected in coveringLabels are cut out
 * of the clip so that later drawing does not cover them.
 */
package beldetia.marvin.paint.internal;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.common.util.tex.FontType;
import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.logger.MarvinLogger;
import beldetia.marvin.modules.ChargeContext;
import beldetia.marvin.modules.ChargePainter;
import beldetia.marvin.modules.ChargePositionCalculator;
import beldetia.marvin.modules.ChargeSignFactory;
import beldetia.marvin.modules.LonePairCalculator;
import beldetia.marvin.modules.Spacefill;
import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.bounds.BoundCalculationSettings;
import beldetia.marvin.paint.internal.bounds.ExtraLabelData;
import beldetia.marvin.paint.internal.bounds.MoleculeBoundProvider;
import beldetia.marvin.paint.internal.bounds.MoleculeBoundProviderBuilder;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.VectorGraphicsUtil;
import beldetia.marvin.paint.internal.graphics.mobject.MObjectPainter;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.decorator.BondDecorator;
import beldetia.marvin.paint.internal.graphicselement.bond.decorator.BondDecoratorFactory;
import beldetia.marvin.paint.internal.graphicselement.bond.factory.BondRepresentationFactorySelector;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.SimpleTeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.marvin.paint.internal.util.clip.QuadTree;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondHelper;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.StringUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MolPainter: a class being able to paint a molecule onto a graphics.
 *
 */
public class MolPainter implements Serializable, StringPainter {

    private static final String REACTION_PLUS_SIGN = "+";

    /** the star-symbol of query atoms */
    public static final String STAR_SYMBOL = "\u2217";

    /** Highlight color behind labels of amino acids with free attachment points. */
    public final static Color COLOR_HIGHLIGH = new Color(0xD0B2FF);

    private static final long serialVersionUID = 6671219186650256734L;

    /**
     * Alignment flags for drawText, combined with bitwise OR. HALIGN_LEFT is zero, so it adds no
     * bit; HALIGN_CENTER and VALIGN_CENTER use separate bits, so both can be tested in the same
     * value.
     */
    private static final int HALIGN_LEFT = 0;

    private static final int HALIGN_CENTER = 1;

    private static final int VALIGN_CENTER = 2;

    /** Common rendering parameters. */
    private final MolPainterCommon common;

    /** Buffered coordinates. */
    private transient DPoint3 screenCoords[];

    /**
     * Screen-space label patches collected by paintAtomLabel in transparent mode only.
     * setExtraClips subtracts them from the clip, and the list is emptied when screenCoords is
     * reallocated and in removeExtraClips.
     */
    private final ArrayList<Area> coveringLabels = new ArrayList<Area>();

    /**
     * A single transform object is shared with gpCalc and boundProvider, so any change to the view
     * here changes their results as well.
     */
    private final MolPainterTransformations transformations;

    /**
     * Contains all color settings
     **/
    private PaintSettings paintSettings;

    /**
     * ring bond indexes
     */
    private final Map<Integer, ArrayList<Integer>> ringBondIndexes = new HashMap<Integer, ArrayList<Integer>>();

    /**
     * atropisomer labels by bonds
     */
    private final HashMap<MolBond, String> atrops = new HashMap<MolBond, String>();

    /**
     * Smallest and largest screen z of the current atoms, set by setZInterval. GraphicsUtil uses
     * them with getFogFactor to fade each atom by its depth.
     */
    private double minScreenZ;

    private double maxScreenZ;

    /**
     * Renderer of ball and spacefill atom images
     */
    private transient Spacefill spacefiller;

    /**
     * Only read back by isPaintWarning; setPaintWaring also switches the color collection into or
     * out of delete mode.
     */
    private boolean paintWarnings = false;

    /**
     * Transparent mode changes two things. fillObjectArray puts atoms before bonds, and label
     * patches are collected so that they can be clipped out of the drawing that follows.
     */
    private boolean isTransparent = false;

    /**
     * Rotation-feedback state shared by rot2dPic and rot3dPic. wasDragged marks that a drag is
     * under way, zPhi holds the angle at which it started so rotStr can show the angle relative to
     * that start, and prevAxis holds the last rotation direction.
     */
    boolean wasDragged = false;

    double zPhi;

    int prevAxis;

    /** Chooses the painters of graphical objects. */
    private final GraphicsPresentationChooser grPres;

    /** Determines whether the fog is applicable or not. */
    private boolean isFogApplicable;

    /**
     * Rebuilt on every paintAtomsBondsMoleulesObjects call. paintBond registers bonds between
     * sgroup atoms with it instead of drawing them, and the helper paints all of them once the
     * object loop has finished.
     */
    private transient SgroupBondHelper aminoAcidBonds;

    private final AbsStereoPainter absStereoPainter;

    /**
     * Stateful labeller shared by several methods. Each user calls reset and/or setMol first, and
     * hilitBond and getSgSubscriptForBracket leave it pointing at the molecule they last set.
     */
    private final AtomLabeller atomLabeller;

    private final GraphicalPointCalculator gpCalc;

    /**
     * Created anew in each paintDocument before atoms and bonds are painted.
     * createBondRepresentation reads it, so paintBond relies on a paintDocument call having set it
     * up.
     */
    private AromaticRingPainter aromaticRingPainter = null;

    private final MoleculeBoundProvider boundProvider;

    /**
     * True means there is nothing to do. setToAlignNameTextBox clears it, and alignNameTextBox
     * sets it again after aligning one name box, so each request aligns a box only once.
     */
    private transient boolean nameTextBoxAligned = true;


    /**
     * Creates a MolPainter
     *
     * @param common common rendering parameters
     */
    public MolPainter(final MolPainterCommon common) {
        this.common = common;
        grPres = new GraphicsPresentationChooser();
        absStereoPainter = new AbsStereoPainter(common, this);
        atomLabeller = new AtomLabeller(common);
        // transformations must exist before gpCalc and the bound provider are built, because both
        // receive this same instance.
        transformations = new MolPainterTransformations();
        gpCalc = new GraphicalPointCalculator(common, transformations);
        boundProvider = new MoleculeBoundProviderBuilder()
                .withMolPainterCommon(common).withTransformations(transformations)
                .build();
        // The bound provider and the paint settings both start at the default scale; setScale
        // keeps the two in step from then on.
        boundProvider.setScale(common.DEFAULT_PAINT_SCALE);
        paintSettings = new PaintSettings(common.DEFAULT_PAINT_SCALE);
        // Colors come from the common's reusable collection for a white background. setBackground
        // and finalize return this collection to the common's map.
        paintSettings.setColors(common.reuseColorCollection(Color.white));
    }

    /**
     * Reset painter to default parameters.
     */
    public void resetMolPainter() {
        // The scale is reset first. setIdentityTransform then recomputes the bounds, so they
        // reflect the default scale.
        setScale(common.DEFAULT_PAINT_SCALE);
        setIdentityTransform();
    }

    /**
     * Sets corner position
     *
     * @param p top left corner of the MPanel
     */
    public void setCorner(final Point2D p) {
        boundProvider.setCorner(p);
    }

    /**
     * Returns corner position
     *
     * @return point
     */
    public Point getCorner() {
        final Point2D p2d = boundProvider.getCorner();
        // The corner is stored as doubles; the fractional part is dropped when it is converted to
        // an int Point.
        return new Point((int) p2d.getX(), (int) p2d.getY());
    }

    /**
     * Returns the atom size
     *
     * @return atom size
     */
    public double getAtomSize() {
        // Locking on the shared common keeps this read ordered with other code that changes the
        // same common.
        synchronized (common) {
            return common.getAtomSize();
        }
    }

    /**
     * Sets the atom size
     *
     * @param l (in) new atom size
     */
    public void setAtomSize(final double l) {
        synchronized (common) {
            common.setAtomSize(l);
            // Font sizes depend on the atom size, so the cached font settings are dropped and
            // getFontSettings rebuilds them on next use.
            resetFonts();
        }
    }

    /**
     * @return line thickness for the current scale
     */
    public double getLineThickness() {
        synchronized (common) {
            return common.getLineThicknessForScale(getScale());
        }
    }

    /**
     * Returns the line thickness rounded, at least 1
     *
     * @return line thickness
     */
    public int getLineThicknessAsInt() {
        // The thickness is rounded and then floored at one pixel. For example, 0.4 rounds to 0 and
        // becomes 1, and 2.6 becomes 3.
        final int w = (int) Math.round(getLineThickness());
        return w > 1 ? w : 1;
    }

    /**
     * Returns the actual scale factor
     *
     * @return scale factor
     */
    public double getScale() {
        return paintSettings.getScale();
    }

    /**
     * Sets the actual scale factor
     *
     * @param z an actual scale factor
     */
    public void setScale(final double z) {
        // Only the scale is updated, not the fonts. setRTransform calls resetFonts itself after
        // changing the scale.
        paintSettings.setScale(z);
        boundProvider.setScale(z);
    }

    /**
     * @return background color
     */
    public Color getBackground() {
        return paintSettings.getColors().getBackground();
    }

    /**
     * Sets the color of the background
     *
     * @param bg background color
     */
    public void setBackground(final Color bg) {
        // A null background, or one equal to the current background, is ignored. Otherwise the old
        // collection is removed from the common's map before one for the new background is
        // fetched.
        if (bg != null && !bg.equals(paintSettings.getColors().getBackground())) {
            getCommon().removeColorCollectionFromMap(paintSettings.getColors());
            paintSettings.setColors(common.reuseColorCollection(bg));
        }
    }

    /**
     * Get the color of <code>a</code> atom
     *
     * @param a the atom where you want to get the color
     * @param doc the document where this atom is on
     * @return color of <code>a</code> atom
     */
    public Color getColor(final MolAtom a, final MDocument doc) {
        return common.getColor(a, doc, getColors());
    }

    /**
     * @param a atom
     * @param doc the document where this atom is on
     * @return shades of the atom's color
     */
    public Shades getShades(final MolAtom a, final MDocument doc) {
        return common.getShades(a, doc, getColors());
    }

    /**
     * Returns color shades of <code>b</code> bond
     *
     * @param b bond to return with the shades
     * @param doc current document
     * @return color shades of <code>b</code> bond
     */
    public Shades getShades(final MolBond b, final MDocument doc) {
        return common.getShades(b, doc, getColors());
    }

    /**
     * @return shadow color
     */
    public Color getShadowColor() {
        final ColorCollection colors = getColors();
        // The shadow color is picked by how light the color collection is, so shadows stay visible
        // on both light and dark backgrounds.
        return (colors.isLight() ? ColorCollection.DARKER_GRAY : Color.darkGray);
    }

    /**
     * @return multi-page Color
     */
    private Color getMultipageColor() {
        final ColorCollection colors = getColors();
        return (colors.isLight() ? Color.black : Color.white);
    }

    /**
     * @return multi-page Color
     */
    public Color getMultipageSelectionColor() {
        final ColorCollection colors = getColors();
        return (colors.isLight() ? Color.black : Color.white);
    }

    /**
     * Creates a spacefill renderer
     *
     * @param mag a magnification factor
     */
    private void spacefill(final double mag) {
        // In ball-and-stick style the magnification is scaled by the common ball radius; every
        // other style passes mag through unchanged.
        final double magnification = RenderingStyle.get(common.getDispopts()).equals(
                RenderingStyle.BALLSTICK) ? common.getBallRadius() * mag : mag;
        spacefiller = new Spacefill(getColors().getBackground(), this, magnification);
    }

    /**
     * @param a an atom to return with the ball-image
     * @param molg we search atom <code>a</code> in this molecule
     * @param mag magnification factor
     * @return ball
     */
    private Image getBallImage(final MolAtom a, final MoleculeGraph molg,
                               final double mag) {
        // The renderer is created lazily here. paintDocument also recreates it on every ball or
        // spacefill paint, so that its images follow the current scale.
        if (spacefiller == null) {
            spacefill(mag);
        }
        return spacefiller.getAtomImage(a, molg);
    }

    /**
     * Converts a pixel coordinates of a point into molecule coordinate
     *
     * @param x <code>int</code> x pixel coordinate to convert
     * @param y <code>int</code> y pixel coordinate to convert
     * @return point of molecule coordinates
     */
    public DPoint3 calcMolP(final int x, final int y) {
        // The pixel point is taken at z = 0 and mapped back through the inverse view transform
        // while common is locked.
        final DPoint3 p = new DPoint3(x, y, 0.0);
        synchronized (common) {
            transformations.invTransform(p);
        }
        return p;
    }

    /**
     * Converts a pixel coordinates of a point into molecule coordinate
     *
     * @param p (in/out) point to convert
     */
    public void calcMolP(final DPoint3 p) {
        synchronized (common) {
            transformations.invTransform(p);
        }
    }

    /**
     * Converts a molecule coordinates of a point into pixel coordinate
     *
     * @param p (in/out) point to convert
     */
    public void calcGP(final DPoint3 p) {
        // Unlike calcMolP, this forward mapping does not lock on common; the point is changed in
        // place.
        transformations.transform(p);
    }

    /**
     * Updates the transformations with the given transformation
     *
     * @param l (in) transformation
     * @param rescale (in) if <code>true</code> the transformation may change
     *        the molecule's scale
     */
    public void transform(final CTransform3D l, final boolean rescale) {
        synchronized (common) {
            // The given transform is combined with the current view by mul, and that object is
            // then installed as the new view through setRTransform.
            l.mul(transformations.getViewTransform());
            setRTransform(l, rescale);
        }
    }

    public MolPainterTransformations getTransformations() {
        return transformations;
    }

    public PaintSettings getPaintSettings() {
        return paintSettings;
    }

    public void setPaintSettings(final PaintSettings paintSettings) {
        this.paintSettings = paintSettings;
    }

    /**
     * @return true if the view transformation is 3D
     */
    public boolean isViewRotated() {
        return transformations.getViewTransform().is3d();
    }

    /**
     * Sets the Transform to identity, no rotation, and no scaling
     */
    public void setIdentityTransform() {
        synchronized (common) {
            transformations.setViewTransformIdentity();
            boundProvider.updateBounds();
        }
    }

    /**
     * Sets the View Transform and updates the molecules bounds
     *
     * @param t (in) new view transformation
     */
    public void setRTransform(final CTransform3D t) {
        setRTransform(t, false);
    }

    /**
     * Sets the View Transform and updates the molecules bounds
     *
     * @param t (in) new view transformation
     * @param rescale (in) if <code>true</code> the transform using this
     *        transformation may change the molecule's scale
     */
    private void setRTransform(final CTransform3D t, final boolean rescale) {
        synchronized (common) {
            // The new view is installed first. With rescale, the scale factor carried by t is
            // moved out of the view and into the paint scale. For example, scale 28 with t scaled
            // by 1.5 gives paint scale 42, and the fonts are rebuilt to match.
            transformations.updateViewTransform(t);
            double c = 1.0;
            if (rescale) {
                c = t.getScale();
                transformations.rescaleViewTransform(c);
            }
            if (rescale) {
                setScale(getScale() * c);
                resetFonts();
            }
            // Bounds are recomputed in every case, because the view changed even when the scale
            // did not.
            boundProvider.updateBounds();
        }
    }

    /**
     * Sets the view transformation from the Euler angles stored in the document
     */
    public void setRTransformFromDocument(final MDocument doc) {
        // Only an MDoubleArrayProp under this key is used, and it must hold at least three values,
        // which are read as Euler angles. A missing key or a property of another type leaves the
        // view unchanged.
        final MProp o = doc.properties().get("viewEulerAngles");
        if (o != null && o instanceof MDoubleArrayProp) {
            final CTransform3D t = new CTransform3D();
            final double x[] = ((MDoubleArrayProp) o).getDoubleArray();
            t.setEuler(x[0], x[1], x[2]);
            setRTransform(t);
        }
    }

    /**
     * Stores the Euler angles of the view transformation in the document
     */
    public void storeRTransformInDocument(final MDocument doc) {
        Object o = null;
        // Angles are kept only for a 3D main molecule whose view is rotated. A squared norm of
        // 1E-18 or less counts as no rotation, and in that case, or for 2D, null is passed to
        // setObject.
        if (doc.getMainMoleculeGraph().getDim() == 3) {
            final double x[] = getTransformations().getViewTransform().getEuler();
            if (x[0] * x[0] + x[1] * x[1] + x[2] * x[2] > 1E-18) {
                o = x;
            }
        }
        doc.properties().setObject("viewEulerAngles", o);
    }

    /**
     * Paints molecule on graphics
     *
     * @param g graphics to paint
     * @param doc molecule to paint
     * @param sel selection document
     * @throws SecurityException exception
     */
    public void paintDocument(final Graphics2D g, final MDocument doc,
                              final MDocument sel) throws SecurityException {
        paintDocument(g, doc, null, sel);
    }

    /**
     * Paints molecule <code>molg</code> on graphics <code>g</code>
     *
     * @param g graphics
     * @param molg molecule
     * @throws SecurityException exception
     */
    public void paintMolecule(final Graphics2D g, final MoleculeGraph molg)
            throws SecurityException {
        paintDocument(g, molg.getDocument(), molg, null);
    }

    /**
     * @param g Graphics to paint lone pair
     * @param doc molecule document
     * @param molg molecule
     * @param a atom
     * @param atomLabelArea area of the label
     */
    private void calculateLonePairs(final Graphics2D g, final MDocument doc,
                                    final MoleculeGraph molg, final MolAtom a, final Area atomLabelArea,
                                    final Area chargeSign) {

        // Two display-option bits decide whether lone pairs are shown and whether the molecule
        // computes their count or the atom's electron property supplies it. When they are hidden,
        // the count stays 0.
        final int dispopts = common.getDispopts();
        final boolean lonePairVisible = (dispopts & 0x1000000) != 0;
        final boolean lonePairAutocalc = (dispopts & 0x8000000) != 0;

        atomLabeller.reset();
        atomLabeller.setMol(molg);

        // calculate lone pair electrons
        final int atomIndex = molg.indexOf(a);
        // Bit 4 of the label visibility value is passed on as the implicit-hydrogen flag when the
        // lone pairs are laid out.
        final int labelit = atomLabeller.getLabelVisibility(a);
        final boolean hydrit = (labelit & 4) != 0;

        int lonePairCount = 0;
        boolean isLonePairPainterNeeded = false;

        if (lonePairVisible && lonePairAutocalc) {
            lonePairCount = molg.getLonePairCount(atomIndex);
        }

        if (!lonePairAutocalc && lonePairVisible) {
            lonePairCount = a.getElectronProp();
        }

        // Negative counts are mapped as follows: -1 means one lone pair, and any other negative
        // value means none.
        if (lonePairCount < 0) {
            if (lonePairCount == -1) {
                lonePairCount = 1;
            } else {
                lonePairCount = 0;
            }
        }

        // Painting is needed when the atom has lone pairs, a radical, or lone-pair electron
        // containers, even if the count is zero.
        if (lonePairCount > 0
                || a.getRadicalValue().getIntValue() != 0
                || MElectronContainer.collectLonePairContainersOfAtom(a).size() > 0) {
            isLonePairPainterNeeded = true;
        }
        if (isLonePairPainterNeeded) {
            final Color color = getColor(a, doc);
            // The atom color is faded toward the background according to the atom's screen depth
            // before the lone pairs are drawn.
            GraphicsUtil.setColor(g, color, getBackground(),
                    screenCoords[atomIndex].z, minScreenZ,
                    maxScreenZ, getFogFactor());

            calcLonePairsAndRadicals(g, a, lonePairCount, hydrit, atomLabelArea, chargeSign);
        }
    }

    /**
     * Paints molecule <code>molg</code> on graphics <code>g</code> and selection
     * on <code>sel</code>
     *
     * @param g graphics
     * @param doc molecule
     * @param sel selection
     * @throws SecurityException exception
     */
    private void paintDocument(final Graphics2D g, final MDocument doc,
                               final MoleculeGraph molg, final MDocument sel) throws SecurityException {
        // Antialiasing is switched on for the whole paint. The graphics background is replaced
        // only when not transparent, and it is restored at the end.
        GraphicsUtil.setAntialias(g, true);
        final Color oldBackgroundColor = g.getBackground();
        if (getBackground() != null && !isTransparent()) {
            g.setBackground(getBackground());
        }

        // Name text boxes are aligned before painting, so a pending realignment shows up in this
        // frame.
        alignNameTextBox(g, doc);

        // When no graph is given, the document's main molecule graph is used, as chosen by
        // getMainMoleculeGraph.
        final MoleculeGraph molgraph = (molg == null) ? getMainMoleculeGraph(doc) : molg;

        final Font originalFont = g.getFont();

        final int dispopts = common.getDispopts();
        final RenderingStyle style = RenderingStyle.get(dispopts);
        final boolean enableRgroups = (dispopts & 0x4000000) != 0;
        // Incipient bonds taken from electron-flow arrows are collected once here. fillObjectArray
        // removes from this list the pairs that belong to each molecule.
        final List<MolAtom[]> incipientBonds = doc != null ? findIncipientBonds(doc) : null;


        // The spacefill renderer is rebuilt at the current scale before any atom image is
        // requested.
        if (style == RenderingStyle.BALLSTICK || style == RenderingStyle.SPACEFILL) {
            spacefill(getScale());
        }

        // Atropisomer labels are recomputed before createBondLabel reads them while bond labels
        // are painted.
        calculateAtropInformation(molgraph);

        final MoleculeGraph umol;
        MDocument pntdoc;
        // For an R-group molecule with R-group display disabled, only the root graph is painted,
        // and its parent's document takes the place of doc. Otherwise the graph union and the
        // given doc are used.
        if (molgraph instanceof RgMoleculeGraphIface && !enableRgroups) {
            umol = ((RgMoleculeGraphIface) molgraph).getRootG();
            pntdoc = umol.getParent().getDocument();
        } else {
            umol = molgraph.getGraphUnion();
            pntdoc = doc;
        }

        //paint sg shadow on the background
        if (molgraph instanceof Molecule) {
            final Molecule mm = (Molecule) molgraph;
            if (mm.getSgroupCount() > 0) {
                paintSgroupShadow(g, mm);
            }
        }

        if (pntdoc != null) {
            paintCheckerReport(g, pntdoc);
        }

        // Screen coordinates must be refreshed before setZInterval, z-sorting and any fogged color
        // lookup. The result is true when the molecule's z spread is larger than 0.1.
        final boolean isReal3D = recalcScreenCoords(umol);
        // Fog applies to a 3D molecule with real depth, or to a rotated view whose screen z range
        // is wider than 3.
        isFogApplicable = ((molgraph.getDim() == 3 && isReal3D)
                || (Math.abs(minScreenZ - maxScreenZ) > 3 && transformations
                .getViewTransform().is3d()));

        final boolean is3d = (getDim(molgraph, dispopts) == 3);
        setZInterval();

        // The list holds each molecule's bonds, incipient bonds and atoms in an order set by
        // transparency, then the molecule itself, then visible graphical objects, then any
        // incipient bonds left unclaimed.
        List<Object> objs = new LinkedList<Object>();
        if (doc == null) {
            fillObjectArray(objs, molgraph, null);
        } else {
            fillObjectArray(objs, doc, incipientBonds);
        }

        // In 3D the list is reordered by depth through common.zsort, using the current screen
        // coordinates.
        if (is3d) {
            objs = common.zsort(umol, screenCoords, objs,
                    transformations.getTransformMatrix());
        }

        // Without a document there is no MoleculeGraph entry in the list, so molecule-level extras
        // and bond labels are painted here instead of in the object loop.
        if (doc == null) {
            paintRgSgRxn(g, molgraph);
            paintBondLabels(g, molgraph);
        }

        // The ring painter must exist before the loop, because paintBond asks it whether each bond
        // belongs to an aromatic ring.
        aromaticRingPainter = new AromaticRingPainter(molgraph, common, getScale(),
                gpCalc, getColors());
        paintAtomsBondsMoleulesObjects(g, objs, umol, molgraph, pntdoc);

        // A fresh list in document order, without z-sorting, is built for the graphical objects.
        // Incipient bonds claimed by molecules were already removed from incipientBonds, so only
        // the leftovers appear again at the end.
        objs = new LinkedList<Object>();
        if (doc == null) {
            fillObjectArray(objs, molgraph, null);
        } else {
            fillObjectArray(objs, doc, incipientBonds);
        }

        // Aromatic ring circles are drawn after the bonds. The factor is the scale ratio to the
        // default divided by three, so at the default scale it is 1/3.
        aromaticRingPainter.paintRings(g, (getScale() / common.DEFAULT_PAINT_SCALE) / 3);

        paintMObjects(g, pntdoc, objs, grPres);

        final Color c = getColors().getSelectionColor();

        /* to paint the non-atom type selections and relation/related roles */
        if (sel != null) {
            // Selected objects other than chemical structures, molecule movies and electron
            // containers are painted again in the selection color. Text boxes get the graphical
            // highlight color as the last argument, and every other object gets the selection
            // color.
            for (int i = 0; i < sel.getObjectCount(); i++) {
                final MObject o = sel.getObject(i);
                if (o.isInternalSelectable()) {
                    if (!(o instanceof MChemicalStruct)
                            && !(o instanceof MMoleculeMovie)
                            && !(o instanceof MElectronContainer)) {
                        final GraphicsPainter gp = grPres.getGraphicsPainter(o.getClass());
                        gp.paint(o, g, transformations.getTransformMatrix(), getCommon(),
                                (doc != null && doc.getFocus() == o) ? true
                                        : false, c, getColors()
                                .getSelectionColor(), (o instanceof MTextBox ? getColors()
                                .getGraphicalHighligthColor() : getColors()
                                .getSelectionColor()));
                    }
                }
            }
        }

        // No-structure labels are painted last, so they sit on top of everything else.
        if (pntdoc != null) {
            paintNoStructures(g,  pntdoc);
        }

        // The font and background changed during painting are put back, so the caller's graphics
        // is left as it was given.
        g.setFont(originalFont);
        g.setBackground(oldBackgroundColor);
    }

    private void paintNoStructures(Graphics2D g, MDocument pntdoc) {
        // Each no-structure label is centered on its own location in a fixed gray. A selected
        // label gets the selection color as its background.
        final List<NoStructure> noStructureLabels = NoStructure.getAllFromDocument(pntdoc);

        if (noStructureLabels != null){
            for (int i=0;i<noStructureLabels.size();i++) {
                final DPoint3 loc = noStructureLabels.get(i).getLocation();
                Point p = getGraphicalIntCoordinates(loc.x, loc.y, loc.z);
                TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(null,
                        noStructureLabels.get(i).getLabel(), getFontSettings(g), LabelPosition.CENTER);

                TeXGraphics graphics = TeXGraphicsFactory.getTeXGraphics(conf);
                graphics.paintComponent(p, g, new Color(0x686868),
                        noStructureLabels.get(i).isSelected()? getColors().selectionColor : null  );
            }

        }
    }

    /**
     * Starting from the extreme doubles means an empty screenCoords array leaves min at
     * Double.MAX_VALUE and max at -Double.MAX_VALUE.
     */
    private void setZInterval() {
        minScreenZ = Double.MAX_VALUE;
        maxScreenZ = -Double.MAX_VALUE;
        for (final DPoint3 screenCoord : screenCoords) {
            if (screenCoord.z < minScreenZ) {
                minScreenZ = screenCoord.z;
            }
            if (screenCoord.z > maxScreenZ) {
                maxScreenZ = screenCoord.z;
            }
        }
    }

    private void paintAttachmentShadow(final Graphics2D g, final MoleculeGraph molecule, final MDocument doc) {
        final MolAtom[] atoms = molecule.getAtomArray();
        for (MolAtom atom : atoms) {
            //draw hand
            if ((atom.getAtno() == MolAtom.RGROUP_ATTACHMENT) && (atom.getRgroupAttachmentPointOrder() == -1)) {
                paintAttachmentPointInHand(g, atom);
            } else
            //draw attachment point line painted on canvas
            if ((atom.getAtno() == MolAtom.RGROUP_ATTACHMENT) && (atom.getRgroupAttachmentPointOrder() > 0) && (atom.getBondCount() > 0)) {
                paintAttachmentPointOnCanvas(g, doc, atom);
            }
        }
    }

    private void paintAttachmentPointOnCanvas(final Graphics2D g, final MDocument doc, final MolAtom atom) {
        final MolBond bond = atom.getBond(0);
        final DPoint3 endPoint1 = atom.getLocation();
        final DPoint3 endPoint2 = bond.getOtherAtom(atom).getLocation();
        final double distance = endPoint2.distance(atom.getLocation());
        // The dividing ratio 0.65 / distance places p1 at 0.65 molecule units from the attachment
        // atom along its bond. For a bond of length 1.3, the ratio is 0.5 and p1 is the midpoint.
        final DPoint3 p1 = GeomUtil.calcDividingPoint(atom.getLocation(), endPoint2, 0.65 / distance);

        // Directions turned by plus and minus 90 degrees from the bond give the two ends of the
        // wavy line across it. The third direction, at the fixed angle, is where the order symbol
        // goes.
        final float[] coords1 = GeomUtil.getNextDirection(endPoint1, p1,
                1, 1, Math.PI / 2.0);
        final float[] coords2 = GeomUtil.getNextDirection(endPoint1, p1,
                1, -1, Math.PI / 2.0);
        final float[] coords3 = GeomUtil.getNextDirection(endPoint1, p1,
                1, -1, 0.7479982508547126);

        final Point e1 = getGraphicalIntCoordinates(coords1[0], coords1[1], 0.0);
        final Point e2 = getGraphicalIntCoordinates(coords2[0], coords2[1], 0.0);

        g.setColor(getColor(atom, doc));
        final LinePainter lpainter = createDefaultLinePainter();

        // The selection color replaces the atom color set just before it, so a selected attachment
        // line is drawn in the selection color.
        if (atom.isSelected()) {
            g.setColor(paintSettings.getColors().getSelectionColor());
        }
        lpainter.paintWavyLine(g, e1, e2);


        //draw order on line
        if (atom.getRgroupAttachmentPointOrder() > 1) {
            final DPoint3 e3 = new DPoint3(coords3[0], coords3[1], 0.0);
            transformations.transform(e3);

            paintOrderSymbol(g, atom.getRgroupAttachmentPointOrder(),
                    new Color(0xc7e3ff), Color.LIGHT_GRAY, Color.BLACK, e3);
        }
    }

    private Point getGraphicalIntCoordinates(double x, double y, double z) {
        synchronized (common) {
            final DPoint3 dpoint3 = new DPoint3(x, y, z);
            transformations.transform(dpoint3);
            // The point is rounded, not truncated, after the full transform, and common is locked
            // during the conversion.
            return new Point((int) Math.round(dpoint3.x), (int) Math.round(dpoint3.y));
        }
    }

    private void paintAttachmentPointInHand(final Graphics2D g, final MolAtom atom) {
        final DPoint3 location = atom.getLocation();
        final double diff = 0.0 * Math.cos(Math.PI / 4);
        // Both ends are offset from the atom by diff in opposite directions, converted to screen
        // space, and drawn in black.
        final DPoint3 endPoint1 = new DPoint3(location.x + diff, location.y + diff, location.z);
        final DPoint3 endPoint2 = new DPoint3(location.x - diff, location.y - diff, location.z);
        transformations.transform(endPoint1);
        transformations.transform(endPoint2);
        g.setColor(Color.BLACK);
        createDefaultLinePainter().paintWavyLine(g, new Point((int) endPoint1.x, (int) endPoint1.y), new Point((int) endPoint2.x, (int) endPoint2.y));
    }

    private static MoleculeGraph getMainMoleculeGraph(final MDocument doc) {
        final int n = doc.getObjectCount();
        MoleculeGraph main = null;
        // Chemical structures and movies are scanned in order, and any non-empty graph replaces
        // the current choice. The result is the last non-empty graph, or the first graph when all
        // of them are empty, or null when there are none.
        for (int j = 0; j < n; j++) {
            final MObject o = doc.getObject(j);
            if (o instanceof MChemicalStruct) {
                final MChemicalStruct mcs = (MChemicalStruct) o;
                final MoleculeGraph molg = mcs.getMoleculeGraph();
                if (main == null || !molg.isEmpty()) {
                    main = molg;
                }
            } else if (o instanceof MMoleculeMovie) {
                final MMoleculeMovie mmm = (MMoleculeMovie) o;
                final MoleculeGraph molg = mmm.getCurrentMolecule();
                if (main == null || !molg.isEmpty()) {
                    main = molg;
                }
            }
        }
        return main;
    }

    private void paintRgSgRxn(final Graphics2D g, final MoleculeGraph molg) throws SecurityException {
        final ColorCollection colors = getColors();

        // The whole method runs while common is locked. rxmol and rgmol record the kind of
        // molecule, so the general absolute-stereo step that follows can skip cases already
        // handled.
        synchronized (common) {
            RxnMolecule rxmol = null;
            RgMoleculeGraphIface rgmol = null;
            if (molg instanceof RxnMolecule) {
                rxmol = (RxnMolecule) molg;
            } else if (molg instanceof RgMoleculeGraphIface) {
                // An R-group molecule gets its absolute stereo label, its R-group definition
                // labels and its R-logic table here. A reaction root is then taken up for the
                // general absolute-stereo step below.
                rgmol = (RgMoleculeGraphIface) molg;
                // paints absolute stereo label
                g.setFont(getFontSettings(g).getBoldFont());
                g.setColor(colors.getForeground());
                absStereoPainter.showAbsStereoLabel(getFontSettings(g), g, molg, boundProvider);

                // painting Rg-Definitions
                if (common.isRgDefinitionVisible()) {
                    showRgroupLabels(g, rgmol);
                }
                final MoleculeGraph m = rgmol.getRootG();
                if (m instanceof RxnMolecule) {
                    rxmol = (RxnMolecule) m;
                }
                if (common.isRLogicVisible()) {
                    (new RLogicPainter(getBoundsWithoutRLogicFor(molg), getFontSettings(g))).showRLogic(g, molg);
                }
            }
            // paints absolute stereo label
            if (common.isAbsLabelVisible()) {
                g.setFont(getFontSettings(g).getBoldFont());
                g.setColor(colors.getForeground());
                // A reaction shows its label from the reaction object. A plain molecule shows it
                // only when flagged absolute, and R-group molecules are skipped because they were
                // labelled above.
                if (rxmol != null) {
                    absStereoPainter.showAbsStereoLabel(getFontSettings(g), g, rxmol, boundProvider);
                } else if (rgmol == null && molg.isAbsStereo()) {
                    absStereoPainter.showAbsStereoLabel(getFontSettings(g), g, molg, boundProvider);
                }
            }

            if (molg instanceof Molecule) {
                final Molecule mm = (Molecule) molg;

                // paints Sgroup regions
                if (mm instanceof RgMolecule) {
                    final RgMolecule rmm = (RgMolecule) mm;
                    if (common.isRgDefinitionVisible()) {
                        // Each R-group member's sgroup brackets are painted when definitions are
                        // visible, going backwards through the groups and their members. The
                        // root's brackets are painted afterwards in every case.
                        for (int i = rmm.getRgroupCount() - 1; i >= 0; i--) {
                            for (int j = rmm.getRgroupMemberCount(i) - 1; j >= 0; j--) {
                                final MoleculeGraph mg = rmm.getRgroupMemberG(i, j);
                                if (mg instanceof Molecule) {
                                    final Molecule molecule = (Molecule) mg;
                                    if (molecule.getSgroupCount() >= 0) {
                                        paintSgroupBrackets(g, molecule);
                                    }
                                }
                            }
                        }
                    }
                    if (rmm.getRoot().getSgroupCount() >= 0) {
                        paintSgroupBrackets(g, rmm.getRoot());
                    }
                } else {
                    if (mm.getSgroupCount() > 0) {
                        paintSgroupBrackets(g, mm);
                    }
                }

                // Registry-number lines are drawn from the top-left pixel corner, each one a font
                // height below the one before it.
                final String s[] = MoleculePaintingUtil.decodeRegno(mm);
                if (s != null) {
                    g.setColor(colors.getForeground());
                    g.setFont(getFontSettings(g).getFont());
                    for (int i = 0; i < s.length; i++) {
                        final int ascent = (int) getFontSettings(g).getAscent(s[i], FontType.Normal);
                        final int fh = getFontSettings(g).getHeight(s[i], FontType.Normal);
                        drawString(g, s[i], 0, ascent + i * fh);
                    }
                }
            }
        }
    }

    private void showRgroupLabels(final Graphics2D g, final RgMoleculeGraphIface rgmol) {
        final int ng = rgmol.getRgroupCount();
        final MoleculeGraph[] molarr = new MoleculeGraph[1];
        for (int i = 0; i < ng; i++) {
            // The label "R… = " is right-aligned to the leftmost edge of the members' bounds, and
            // it is vertically centered on the average of their centers' screen y. For example,
            // members centered at y 100 and 140 put the baseline near 120 plus the descent.
            int minx = Integer.MAX_VALUE;
            final int nmembers = rgmol.getRgroupMemberCount(i);
            double centery = 0;
            for (int j = 0; j < nmembers; j++) {
                final MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
                molarr[0] = rgroup;
                final Rectangle r = getBoundsWithoutRLogicFor(rgroup).getBounds();
                if (r.x < minx) {
                    minx = r.x;
                }

                final DPoint3 p = rgroup.calcCenter();
                transformations.transform(p);
                centery += p.y;
            }
            // R-groups without members get no label, which also avoids dividing by zero.
            if (nmembers > 0) {
                centery /= nmembers;
                final String s = rgmol.getRgroupDisplayLabel(i) + " = ";
                final int w = (int) getFontSettings(g).getBounds(s, FontType.Bold).getWidth();
                drawString(g, s, minx - w, (int) Math.round(centery + getFontSettings(g).getDescent(s, FontType.Bold)));
            }
        }
    }

    /**
     * Fills an ordered array (according to z-level order) from all objects of
     * <code>doc</code>
     *
     * @param objs arrays of objects
     * @param doc document source
     */
    private void fillObjectArray(final List<Object> objs, final MDocument doc, final List<MolAtom[]> allIncipientBonds) {
        final List<MObject> list = doc.getAllObjects();
        final int n = list.size();
        for (int j = 0; j < n; j++) {
            final MObject o = list.get(j);
            // A molecule's own entry comes before its parts in transparent mode and after them
            // otherwise. Its atoms, bonds and incipient bonds are added by the graph overload.
            if (o instanceof MChemicalStruct) {
                final MChemicalStruct mcs = (MChemicalStruct) o;
                final MoleculeGraph molg = mcs.getMoleculeGraph();
                if (isTransparent()) {
                    objs.add(molg);
                    fillObjectArray(objs, molg, allIncipientBonds);
                } else {
                    fillObjectArray(objs, molg, allIncipientBonds);
                    objs.add(molg);
                }
            } else if (o instanceof MMoleculeMovie) {
                final MMoleculeMovie mmm = (MMoleculeMovie) o;
                final MoleculeGraph molg = mmm.getCurrentMolecule();
                if (isTransparent()) {
                    objs.add(molg);
                    fillObjectArray(objs, molg, allIncipientBonds);
                } else {
                    fillObjectArray(objs, molg, allIncipientBonds);
                    objs.add(molg);
                }
            } else if (common.isVisibleObject(o, doc)) {
                objs.add(o);
            }
        }
        // Incipient bonds that no molecule claimed are appended last, so they are painted after
        // all the molecules.
        if (allIncipientBonds != null) {
            for (int j = 0; j < allIncipientBonds.size(); j++) {
                objs.add(allIncipientBonds.get(j));
            }
        }
    }

    private void fillAtoms(final MoleculeGraph umol, final List<Object> objs) {
        final int na = umol.getAtomCount();
        for (int i = 0; i < na; i++) {
            final MolAtom a = umol.getAtom(i);
            // Atoms in hidden sets are left out, so they are never painted.
            if (common.isSetVisible(a.getSetSeq())) {
                objs.add(a);
            }
        }
    }

    /**
     * Fills an ordered array (according to z-level order) from all objects of
     * molecule <code>molg</code>
     *
     * @param objs arrays of objects
     * @param molg molecule source
     */
    private void fillObjectArray(final List<Object> objs, final MoleculeGraph molg,
                                 final List<MolAtom[]> allIncipientBonds) {
        final int dispopts = common.getDispopts();
        final RenderingStyle style = RenderingStyle.get(dispopts);
        final int enableRgroups = dispopts & 0x4000000;
        final MoleculeGraph umol;
        // The same rule as in paintDocument decides whether only the R-group root or the whole
        // graph union is listed.
        if (molg instanceof RgMoleculeGraphIface && enableRgroups == 0) {
            umol = ((RgMoleculeGraphIface) molg).getRootG();
        } else {
            umol = molg.getGraphUnion();
        }

        // In transparent mode atoms come first. Their label patches are then clipped out before
        // the bonds that follow are drawn.
        if (isTransparent()) {
            fillAtoms(umol, objs);
        }

        // add bonds
        final int nb = style.equals(RenderingStyle.SPACEFILL) ? 0 : umol.getBondCount();
        for (int i = 0; i < nb; i++) {
            final MolBond b = umol.getBond(i);
            final int g1 = b.getAtom1().getSetSeq();
            final int g2 = b.getAtom2().getSetSeq();
            if (common.isSetVisible(g1) && common.isSetVisible(g2)) {
                objs.add(umol.getBond(i));
            }
        }

        // This molecule's incipient bonds are taken out of the shared list and added in reverse
        // order, with the same set-visibility rule as bonds.
        final List<MolAtom[]> incb = findIncipientBondsInMol(allIncipientBonds, molg);
        if (incb != null) {
            for (int i = incb.size() - 1; i >= 0; i--) {
                final MolAtom[] atoms = incb.get(i);
                final int g1 = atoms[0].getSetSeq();
                final int g2 = atoms[1].getSetSeq();
                if (common.isSetVisible(g1) && common.isSetVisible(g2)) {
                    objs.add(atoms);
                }
            }
        }

        // In normal mode atoms come last, so their labels are drawn over bond ends.
        if (!isTransparent()) {
            fillAtoms(umol, objs);
        }
    }

    public void paintMultipage(final Graphics2D g, final MDocument doc) {
        
        final DPoint3 p1 = new DPoint3();
        final DPoint3 p2 = new DPoint3();

        // The color is set before the early returns, so it changes even when nothing is drawn.
        g.setColor(getMultipageColor());

        if (doc == null) {
            return;
        }

        if ((doc.getPageSettings() == null) || !doc.getPageSettings().isMultiPageEnabled()) {
            return;
        }
        
        final PageSettings ps = doc.getPageSettings();
        //Draw vertical borders
        for (int i = 0; i < ps.getColumnCount() + 1; i++) {
            p1.x = ps.getUpperLeftPoint().x + i * ps.getWidth();
            p1.y = ps.getUpperLeftPoint().y;
            p1.z = ps.getUpperLeftPoint().z;
            p2.x = ps.getUpperLeftPoint().x + i * ps.getWidth();
            p2.y = ps.getUpperLeftPoint().y + ps.getHeight() * ps.getRowCount();
            p2.z = ps.getUpperLeftPoint().z;
            transformations.transform(p1);
            transformations.transform(p2);
            // Pixel ends are rounded up with ceil, so borders from neighbouring pages fall on the
            // same pixel column.
            g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        }
        
        // Draw horizontal borders
        for (int i = 0; i < ps.getRowCount() + 1; i++) {
            p1.x = ps.getUpperLeftPoint().x;
            p1.y = ps.getUpperLeftPoint().y + i * ps.getHeight();
            p1.z = ps.getUpperLeftPoint().z;
            p2.x = ps.getUpperLeftPoint().x + ps.getWidth() * ps.getColumnCount();
            p2.y = ps.getUpperLeftPoint().y + i * ps.getHeight();
            p2.z = ps.getUpperLeftPoint().z;
            transformations.transform(p1);
            transformations.transform(p2);
            g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        }
        //Draw margins
        paintMargin(g, ps);
        //Draw selected page with thicker line
        paintSelectedPage(g, doc);
    }
    
    private void paintMargin(final Graphics2D g, final PageSettings ps) {
        final DPoint3 upperLeft = ps.getUpperLeftPoint().clone();
        transformations.transform(upperLeft);
        final DPoint3 p1 = ps.getUpperLeftPoint().clone();
        final DPoint3 p2 = ps.getUpperLeftPoint().clone();
        final DPoint3 p3 = ps.getUpperLeftPoint().clone();
        final DPoint3 p4 = ps.getUpperLeftPoint().clone();
        // Each page cell gets its printable rectangle, inset from the page edges by the left,
        // right, top and bottom margins, drawn in the common margin color.
        for (int column = 0; column < ps.getColumnCount(); column++) {
            for (int row = 0; row < ps.getRowCount(); row++) {
               p1.x = ps.getUpperLeftPoint().x + column * ps.getWidth() + ps.getLeftMargin();
               p1.y = ps.getUpperLeftPoint().y + row * ps.getHeight() + ps.getTopMargin();
               p1.z = p2.z = p3.z = p4.z = ps.getUpperLeftPoint().z;
               
               p2.x = ps.getUpperLeftPoint().x + (column + 1) * ps.getWidth() - ps.getRightMargin();
               p2.y = ps.getUpperLeftPoint().y + row * ps.getHeight() + ps.getTopMargin();               
               
               p3.x = ps.getUpperLeftPoint().x + column * ps.getWidth() + ps.getLeftMargin();
               p3.y = ps.getUpperLeftPoint().y + (row + 1) * ps.getHeight() - ps.getBottomMargin();               
               
               p4.x = ps.getUpperLeftPoint().x + ((column + 1) * ps.getWidth()) - ps.getRightMargin();
               p4.y = ps.getUpperLeftPoint().y + (row + 1) * ps.getHeight() - ps.getBottomMargin();               

               transformations.transform(p1);
               transformations.transform(p2);
               transformations.transform(p3);
               transformations.transform(p4);
               g.setColor(getCommon().getMultipageMarginColor());
               g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
               g.drawLine((int) Math.ceil(p2.x), (int) Math.ceil(p2.y), (int) Math.ceil(p4.x), (int) Math.ceil(p4.y));
               g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p3.x), (int) Math.ceil(p3.y));
               g.drawLine((int) Math.ceil(p3.x), (int) Math.ceil(p3.y), (int) Math.ceil(p4.x), (int) Math.ceil(p4.y));               
            }
        }
    }

    private void paintSelectedPage(final Graphics2D g, final MDocument doc) {
        final DPoint3 p1 = new DPoint3();
        final DPoint3 p2 = new DPoint3();
        
        final PageSettings ps = doc.getPageSettings();
        g.setColor(getMultipageSelectionColor());
        // Pages are numbered row by row. For page 5 in a grid with 3 columns, the column is 5 % 3
        // = 2 and the row is 5 / 3 = 1.
        int column = ps.getSelectedPage() % ps.getColumnCount();
        int row = ps.getSelectedPage() / ps.getColumnCount();
        
        //top lines
        p1.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + row * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + (column + 1) * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + row * ps.getHeight();
        p1.z = p2.z = ps.getUpperLeftPoint().z;        
        transformations.transform(p1);
        transformations.transform(p2);
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        // Each edge is drawn twice, the second time one pixel inward, which gives the selected
        // page a two-pixel border.
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y) + 1, (int) Math.ceil(p2.x), (int) Math.ceil(p2.y) + 1);
        
        //right line
        p1.x = ps.getUpperLeftPoint().x + (column + 1) * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + row * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + (column + 1) * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + (row + 1) * ps.getHeight();
        p1.z = p2.z = ps.getUpperLeftPoint().z;  
        transformations.transform(p1);
        transformations.transform(p2);
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        g.drawLine((int) Math.ceil(p1.x) - 1, (int) Math.ceil(p1.y), (int) Math.ceil(p2.x) - 1, (int) Math.ceil(p2.y));
        
        //bottom line
        p1.x = ps.getUpperLeftPoint().x + (column + 1) * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + (row + 1) * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + (row + 1) * ps.getHeight();
        p1.z = p2.z = ps.getUpperLeftPoint().z;  
        transformations.transform(p1);
        transformations.transform(p2);
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y) - 1, (int) Math.ceil(p2.x), (int) Math.ceil(p2.y) - 1);        


        //left line
        p1.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + (row + 1) * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + row * ps.getHeight();
        p1.z = p2.z = ps.getUpperLeftPoint().z;  
        transformations.transform(p1);
        transformations.transform(p2);
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        g.drawLine((int) Math.ceil(p1.x) + 1, (int) Math.ceil(p1.y), (int) Math.ceil(p2.x) + 1, (int) Math.ceil(p2.y));                
    }

    public void paintMultipageHeader(final Graphics2D g, final MDocument doc) {
        final DPoint3 p1 = new DPoint3();
        final DPoint3 p2 = new DPoint3();

        g.setColor(getMultipageColor());

        if (doc == null) {
            return;
        }

        if ((doc.getPageSettings() == null) || !doc.getPageSettings().isMultiPageEnabled()) {
            return;
        }
        final PageSettings ps = doc.getPageSettings();
        final Font originalFont = g.getFont();
        g.setFont(getFontSettings(g).getFont());
        // The total number of pages is rows times columns; it appears in every "Page n of N"
        // string.
        final int allPages = ps.getRowCount() * ps.getColumnCount();
        
        for (int j =0 ; j < ps.getColumnCount(); j++) {
            for (int i = 0; i < ps.getRowCount(); i++) {
                p1.x = ps.getUpperLeftPoint().x + j * ps.getWidth();
                p1.y = ps.getUpperLeftPoint().y + i * ps.getHeight();
                p1.z = ps.getUpperLeftPoint().z;
                p2.x = ps.getUpperLeftPoint().x + (j + 1) * ps.getWidth();
                p2.y = ps.getUpperLeftPoint().y + i * ps.getHeight();
                p2.z = ps.getUpperLeftPoint().z;
                transformations.transform(p1);
                transformations.transform(p2);
                //Drawing the corner elements of the page

                String title = "";
                final MoleculeGraph m = doc.getMainMoleculeGraph();
                if (m instanceof Molecule) {
                    // The title is the main molecule's name after eight spaces, or empty when the
                    // main graph is not a Molecule.
                    title = "        " + ((Molecule) m).getName();
                }
                final Rectangle2D titleBounds = getFontSettings(g).getBounds(title, FontType.Normal);
                // The title starts at the page's top-left corner. Its baseline is two text heights
                // below the page's top edge.
                drawString(g, title, (int)Math.ceil(p1.x), (int)Math.ceil(p1.y + 2 * titleBounds.getHeight()));  
                
                // Pages are numbered row-major, starting at 1. In a grid with 3 columns, row 1
                // column 0 is "Page 4", and the string ends in spaces so it stays clear of the
                // right border.
                final String pageNumbering = "Page " + Integer.toString(i*ps.getColumnCount() + j + 1) + " of "+ Integer.toString(allPages)+"        ";
                final Rectangle2D pageNumberingBounds = getFontSettings(g).getBounds(pageNumbering, FontType.Normal);
                // The page number is right-aligned against the page's right edge by subtracting
                // its own width.
                drawString(g, pageNumbering, (int)Math.ceil(p2.x - pageNumberingBounds.getWidth()), (int)Math.ceil(p2.y + 2 * pageNumberingBounds.getHeight()));  
            }
        }
        g.setFont(originalFont);
    }

    /**
     * Collects the atom pairs of incipient bonds of the electron flow arrows.
     *
     * @param doc document source
     * @return list of incipient bond atom pairs, or null if there are none
     */
    private static List<MolAtom[]> findIncipientBonds(final MDocument doc) {
        List<MolAtom[]> v = null;

        for (int i = 0; i < doc.getObjectCount(); i++) {
            final MObject o = doc.getObject(i);
            // Only electron-flow arrows whose sink, at getMolObject(1), is an atom array yield an
            // incipient bond pair. The result is null, not an empty list, when there are none.
            if (o instanceof MEFlow) {
                final Object sink = ((MEFlow) o).getMolObject(1);
                if (sink != null && sink instanceof MolAtom[]) {
                    final MolAtom[] atoms = (MolAtom[]) sink;
                    if (v == null) {
                        v = new ArrayList<MolAtom[]>();
                    }
                    v.add(atoms);
                }
            }
        }

        return v;
    }

    /**
     * Moves the incipient bonds of molecule <code>m</code> from <code>u</code>
     * to a new list.
     *
     * @param u incipient bond atom pairs
     * @param m molecule
     * @return incipient bonds belonging to <code>m</code>, or null if there are none
     */
    private static List<MolAtom[]> findIncipientBondsInMol(
            final List<MolAtom[]> u, final MoleculeGraph m) {
        List<MolAtom[]> v = null;

        if (u != null) {
            for (int i = 0; i < u.size(); i++) {
                final MolAtom[] atoms = u.get(i);
                // A pair belongs to m when m contains its first atom. Matched pairs are removed
                // from u, and i is stepped back so that the element shifted into the freed slot is
                // not skipped; each pair therefore goes to the first molecule that claims it.
                if (m.contains(atoms[0])) {
                    if (v == null) {
                        v = new ArrayList<MolAtom[]>();
                    }
                    v.add(atoms);
                    u.remove(i);
                    i--;
                }
            }
        }

        return v;

    }

    /**
     * Transforms the transformation matrix of <code>g</code> graphics
     * according to the transformation matrix of this Painter. Updates the
     * coordinates array <code>screenCoords</code>,
     *
     * @param g the graphics to transform
     * @param mol molecule to base the calculation on current view transformation
     * @return always false
     */
    public boolean transformGraphics(final Graphics2D g, final MoleculeGraph mol) {

        final AffineTransform atg = g.getTransform();
        final AffineTransform at = transformations.getAffineTransform();
        // The view transform is concatenated onto the graphics transform, so drawing afterwards
        // uses molecule coordinates directly.
        atg.concatenate(at);
        g.setTransform(atg);

        // The stroke width is in molecule units, because the graphics is now scaled by the view
        // transform.
        final Stroke stroke = new BasicStroke((float) 0.064, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_MITER);
        g.setStroke(stroke);

        final MoleculeGraph molgraph = mol.getGraphUnion();
        final int na = molgraph.getAtomCount();
        // screenCoords are filled with untransformed atom locations, since the graphics transform
        // handles the mapping. The covering labels are dropped because their indices no longer
        // match.
        screenCoords = new DPoint3[na];
        coveringLabels.clear();

        for (int i = 0; i < na; i++) {
            screenCoords[i] = new DPoint3();
            molgraph.getAtom(i).getLocation(screenCoords[i]);
        }

        // The method returns false in every case.
        return false;
    }

    /**
     * Calculates the screen coordinates for view transformation
     *
     * @param mol (in) molecule to base the calculation on
     * @return true if the z range of the atoms is larger than 0.1
     */
    private boolean recalcScreenCoords(final MoleculeGraph mol) {
        final MoleculeGraph molgraph = mol.getGraphUnion();
        final int na = molgraph.getAtomCount();

        // Create the screen coordinates if this is the first time
        // called by this obj.
        if (screenCoords == null || screenCoords.length != na) {
            screenCoords = new DPoint3[na];
            coveringLabels.clear();

            final DPoint3 defaultValue = new DPoint3(0.0, 0.0, 0.0);
            transformations.transform(defaultValue);

            for (int i = 0; i < na; i++) {
                screenCoords[i] = defaultValue.clone();
            }
        }

        double maxz = -Double.MAX_VALUE;
        double minz = Double.MAX_VALUE;

        // The z range is measured on molecule coordinates before each point is transformed in
        // place into screen space.
        for (int i = 0; i < na; i++) {
            final DPoint3 p = screenCoords[i];
            molgraph.getAtom(i).getLocation(p);
            if (maxz < p.z) {
                maxz = p.z;
            }
            if (minz > p.z) {
                minz = p.z;
            }
            transformations.transform(p);
        }

        // True when the molecule's z spread is larger than 0.1, meaning the structure has real
        // depth.
        final boolean it3d = (maxz - minz > 0.1);
        return it3d;
    }

    /**
     * Paints arcs around two points.
     *
     * @param p1 first point.
     * @param p2 second point.
     * @param r radius
     * @param g graphics
     */
    public void ringAround(final DPoint3 p1, final DPoint3 p2, final double r,
                           final Graphics2D g) {
        // The points are cloned, so the caller's molecule coordinates are not changed by the
        // transform.
        final DPoint3 q1 = p1.clone();
        final DPoint3 q2 = p2.clone();
        transformations.transform(q1);
        transformations.transform(q2);
        ringAround(q1.toPoint2D(), q2.toPoint2D(), r, g);
    }

    /**
     * Paints arcs around two points.
     *
     * @param q1 first point.
     * @param q2 second point.
     * @param r radius
     * @param g graphics
     */
    public void ringAround(final Point2D q1, final Point2D q2, final double r,
                           final Graphics2D g) {
        final double radius = r * getScale();
        final int w = (int) (2 * radius + 0.5);

        final double dx = q2.getX() - q1.getX();
        final double dy = q2.getY() - q1.getY();
        final double epsilon = 1E-12;
        int f = 0;
        if (dx * dx + dy * dy > epsilon * epsilon) {
            // f is the screen angle from q1 to q2 in degrees, turned by 180. The y axis is negated
            // because screen y points down, and the +0.5 rounds the value. Points closer than
            // 1E-12 leave f at 0.
            f = ((int) (180.5 + Math.atan2(-dy, dx) * 180.0 / Math.PI)) % 360;
        }
        // Each point gets a half circle facing away from the other. For q2 directly right of q1, f
        // is 180, so the arc at q1 covers 90 to 270 (left side) and the arc at q2 covers 270 to
        // 450 (right side).
        g.drawArc((int) (q1.getX() - radius), (int) (q1.getY() - radius), w, w, f - 90, 180);
        g.drawArc((int) (q2.getX() - radius), (int) (q2.getY() - radius), w, w, f + 90, 180);
    }

    /**
     * Paints an atom selection
     *
     * @param a (in) selected atom
     * @param r (in) radius
     * @param g (out) canvas graphics
     */
    public void hilitAtom(final MolAtom a, final double r, final Graphics2D g) {
        g.setColor(getColors().getAtomHighlightColor());
        hilitPoint(a.getLocation(), r, g);
    }

    /**
     * Paints a charge selection
     *
     * @param a (in) atom
     * @param doc (in) document of the atom
     * @param g (out) canvas graphics
     */
    public void hilitCharge(final MolAtom a, final MDocument doc, final Graphics2D g) {
        final ChargePositionCalculator calc = createChargeCalculator(g, a, doc);
        // The charge calculator places the sign around the atom label area. Shifting g by minus
        // the radius makes the oval, drawn from the charge position, sit centered on it.
        final DPoint3 center = calc.getChargePosition();
        final double radius = calc.getRadius();
        g.translate(-radius, -radius);
        g.setColor(getColors().getAtomHighlightColor());
        final int w = (int) (2 * calc.getRadius() + 0.2);
        g.drawOval((int) center.x, (int) center.y, w, w);
    }

    private ChargePositionCalculator createChargeCalculator(final Graphics2D g,
                                                            final MolAtom atom, final MDocument doc) {
        // createAtomLabelArea indexes screenCoords through doc's main graph, so doc must be
        // non-null and a paint must already have filled the coordinates.
        final FontSettings fontSettingsForAtom = getFontSettingsForAtom(g, atom, doc);
        final Area atomArea = createAtomLabelArea(atom, doc);
        final Area chargeSign = ChargeSignFactory.createChargeSign(atom.getCharge(),
                fontSettingsForAtom.getSmallFont(), g.getFontRenderContext(), common.isChargeWithCircle());
        final ChargeContext ctx = new ChargeContext(atom, transformations.getTransformMatrix(), chargeSign, atomArea);
        return new ChargePositionCalculator(ctx);
    }

    /**
     * Paints a selection
     *
     * @param p (in) one point of the selection
     * @param r (in) radius
     * @param g (out) canvas graphics
     */
    public void hilitPoint(final DPoint3 p, final double r, final Graphics2D g) {
        // A copy is passed on, because hilitPoint0 transforms its point in place.
        hilitPoint0(new DPoint3(p), r, false, g);
    }

    public void hilitPoint(final DPoint3 p, final double r, final boolean fill,
                           final Graphics2D g) {
        hilitPoint0(new DPoint3(p), r, fill, g);
    }

    private void hilitPoint0(final DPoint3 p, final double r, final boolean fill, final Graphics2D g) {
        transformations.transform(p);
        // Unlike ringAround and movPic, the radius here also includes the common bond-length scale
        // modifier.
        final double radius = r * getScale() * common.getBondLengthScaleModifier();
        final int w = (int) (2 * radius + 0.5);

        if (fill) {
            g.fillOval((int) (p.x - radius), (int) (p.y - radius), w, w);
        } else {
            g.drawOval((int) (p.x - radius), (int) (p.y - radius), w, w);
        }
    }

    /**
     * Highlights the multicenter sgroup containing the given multicenter atom.
     */
    private void hilitMulticenter(final MolAtom a, final MoleculeGraph molg,
                                  final Graphics2D g) {
        // Only multicenter atoms that sit inside a Molecule's multicenter sgroup get that sgroup
        // highlighted; other atoms are ignored.
        if (a.getAtno() == MolAtom.MULTICENTER) { // multicenter atom
            if (molg instanceof Molecule) {
                final Molecule molecule = (Molecule) molg;
                final Sgroup sg = molecule.findContainingMulticenterSgroup(a);
                if (sg != null) {
                    hilitSgroup(molecule, sg, g);
                }
            }
        }
    }

    /**
     * Paints a bond selection
     *
     * @param mol molecule of the bond
     * @param b (in) bond to mark
     * @param r (in) multiply size factor
     * @param g (out) canvas graphics
     */
    public void hilitBond(final MoleculeGraph mol, final MolBond b, final double r, final Graphics2D g) {
        // Multicenter ends highlight their whole sgroup in addition to the ring drawn around the
        // bond.
        if (b.getAtom1().getAtno() == MolAtom.MULTICENTER) {
            hilitMulticenter(b.getAtom1(), mol, g);
        }
        if (b.getAtom2().getAtno() == MolAtom.MULTICENTER) {
            hilitMulticenter(b.getAtom2(), mol, g);
        }
        hilitAtomPair(b.getAtom1(), b.getAtom2(), r, g);

        synchronized (common) {
            // The labeller is pointed at this bond's molecule afterwards, so later labeller calls
            // read that molecule.
            atomLabeller.reset();
            atomLabeller.setMol(mol);
        }
    }

    /**
     * Paints an atom pair selection
     *
     * @param a1 (in) one element of the atom pair
     * @param a2 (in) the other element of the atom pair
     * @param r (in) multiply size factor
     * @param g (out) canvas graphics
     */
    public void hilitAtomPair(final MolAtom a1, final MolAtom a2, final double r,
                              final Graphics2D g) {
        g.setColor(getColors().getAtomHighlightColor());
        final DPoint3 p1 = a1.getLocation();
        final DPoint3 p2 = a2.getLocation();
        ringAround(p1, p2, r, g);
    }

    /**
     * Paints an <code>o</code> object.
     *
     * @param doc document the object belongs to
     * @param o object
     * @param g graphics
     */
    public void hilitObject(final MDocument doc, final MObject o, final Graphics2D g) {
        final ColorCollection colors = getColors();

        Color c = o.getColor();

        // Objects without their own color are painted in the foreground color.
        if (c == null) {
            c = colors.getForeground();
        }

        MoleculeGraph molg = doc.getMainMoleculeGraph();
        // An R-group molecule is replaced by its root, so reaction-arrow checks look at the root's
        // arrow.
        if (molg instanceof RgMolecule) {
            molg = ((RgMolecule) molg).getRoot();
        }

        final GraphicsPainter gp = grPres.getGraphicsPainter(o.getClass());
        // Points of a reaction arrow are painted in the selection color for both roles, and
        // midpoints are not painted at all. Other objects use the graphical highlight color for
        // text boxes.
        if (isReactionArrowPoint(molg, o)) {
            //if editing point of arrow shouldn't paint, otherwise paint
            if (!(o instanceof MMidPoint)) {
                gp.paint(o, g, transformations.getTransformMatrix(), getCommon(),
                        (doc.getFocus() == o) ? true : false, c, colors.getSelectionColor(),
                        colors.getSelectionColor());
            }
        } else {

            gp.paint(o, g, transformations.getTransformMatrix(), getCommon(),
                    (doc.getFocus() == o) ? true : false, c, colors.getSelectionColor(),
                    (o instanceof MTextBox ? colors.getGraphicalHighligthColor()
                            : colors.getSelectionColor()));
        }
    }

    private static boolean isReactionArrowPoint(final MoleculeGraph molg, final MObject o) {
        boolean isEndPoint = false;

        // True only for an MPoint that is a child of the arrow of an RxnMolecule.
        if (o instanceof MPoint && molg instanceof RxnMolecule) {
            final MPolyline arrow = ((RxnMolecule) molg).getItsArrow();

            isEndPoint = (arrow != null && o.isChildOf(arrow));
        }

        return isEndPoint;
    }

    private void highlightRelatedObject(final Sgroup sg, final Graphics2D g, final MoleculeGraph mol) {
        paintSgroupBrackets(g, sg);

        // Sgroups without brackets, and multiple sgroups with x-state 1, have no bracket objects
        // to recolor, so only the drawn outline remains.
        if (sg.getBracketCount() == 0
                || (sg.getSgroupType().equals(SgroupType.MULTIPLE) && sg.getXState() == 1)) {

            return;
        }

        final ArrayList<MBracket> objects = sg.getBrackets();
        Color c = null;
        // Each bracket is briefly recolored to the highlight color and painted through
        // hilitObject. Its own color is then put back, so the model keeps its original color.
        for (int i = 0; i < objects.size(); i++) {
            final MObject object = objects.get(i);
            c = object.getColor();
            object.setColor(getColors().getAtomHighlightColor());
            hilitObject(mol.getDocument(), object, g);
            object.setColor(c);
        }
    }

    public void hilitSgroup(final MoleculeGraph mol, final Sgroup sg,
                            final Graphics2D g) {
        g.setColor(getColors().getAtomHighlightColor());
        highlightRelatedObject(sg, g, mol);
        // sr is half the font size expressed in molecule units. For font size 14 at scale 28 it is
        // 0.25, which hilitPoint scales back to about 7 pixels before applying the bond-length
        // modifier.
        final double sr = (double) getFontSettings(g).getFont().getSize2D() / getScale() * 0.5;
        for (int i = 0; i < sg.getAtomCount(); i++) {
            hilitPoint(sg.getAtom(i).getLocation(), sr, g);
        }

        if (sg instanceof MulticenterSgroup) {
            final MulticenterSgroup msg = (MulticenterSgroup) sg;

            if (msg.getCentralAtom() != null) {
                hilitPoint(msg.getCentralAtom().getLocation(), sr, g);
            }
        }

        // A data sgroup without atoms also highlights its parent's brackets, and every data sgroup
        // gets a box around its data text.
        if (sg instanceof DataSgroup) {

            if (sg.getAtomCount() == 0 && sg.getParentSgroup() != null) {
                highlightRelatedObject(sg.getParentSgroup(), g, mol);
            }

            hilitDataSgroup((DataSgroup) sg, g);
        }
    }

    private void hilitDataSgroup(final DataSgroup dsg, final Graphics2D g) {
        final Rectangle2D r2 = DataSgroupPaintingUtil.getDoublePreciseDataLabelBounds(dsg, getFontSettings(g));
        // URL data fields are painted again in blue under the highlight, and the previous color is
        // restored afterwards.
        if (dsg.getFieldType() == DataSgroup.FT_URL) {
            final Color originalColor = g.getColor();
            g.setColor(Color.BLUE);
            paintDataSgroup(g, dsg);
            g.setColor(originalColor);
        }
        // Detached data gets one box at its absolute position. Attached data gets one box per
        // atom, offset by the label's bounds from the atom's screen position.
        if (dsg.isDataDetached()) {
            final DPoint3 p1 = dsg.getAbsoluteXY();
            transformations.transform(p1);
            final Rectangle2D r3 = new Rectangle2D.Double(p1.x + r2.getX(),
                    p1.y + r2.getY(), r2.getWidth(), r2.getHeight());
            g.draw(r3);
        } else {
            final DPoint3 p1 = new DPoint3();
            p1.z = 0;
            for (int i = 0; i < dsg.getAtomCount(); i++) {
                final MolAtom atom = dsg.getAtom(i);
                p1.x = atom.getX();
                p1.y = atom.getY();
                transformations.transform(p1);
                final Rectangle2D r3 = new Rectangle2D.Double(p1.x
                        + r2.getX(), p1.y + r2.getY(), r2.getWidth(), r2
                        .getHeight());
                g.draw(r3);
            }
        }
    }

    /**
     * Shows a square around the dragged point
     *
     * @param point (in) point taken in molecule coordinate
     * @param r (in) radius
     * @param g (in/out) canvas graphics
     */
    public void movPic(final DPoint3 point, final double r, final Graphics2D g) {
        final DPoint3 p = point.clone();
        transformations.transform(p);
        // The square uses the plain scale, without the bond-length modifier that hilitPoint0
        // applies.
        final double radius = r * getScale();
        final int w = (int) (2 * radius + 0.5);
        g.setColor(getColors().getAtomHighlightColor());
        g.drawRect((int) (p.x - radius), (int) (p.y - radius), w, w);
    }

    /**
     * Shows a ring under the dragged atoms
     *
     * @param p center point of the atom
     * @param r radius of the circle
     * @param g graphics to paint on
     */
    public void rot2dPic(final DPoint3 p, final double r, final double phi,
                         final Graphics2D g, final boolean dragged) {

        final DPoint3 q = p.clone();
        transformations.transform(q);

        // When not dragging, the start angle is cleared. On the first dragged call, zPhi records
        // phi, so rotStr shows the rotation relative to where the drag began.
        if (!dragged) {
            wasDragged = false;
            zPhi = 0.0;
        }
        if (!wasDragged && dragged) {
            wasDragged = true;
            zPhi = phi;
        }

        if (dragged) {
            rotStr(phi, g);
        }

        // A flat saw-toothed ring with six teeth and no 3D transform.
        rotPic(q, r, phi, null, 6, true, g);
    }

    /**
     * Shows a 3d rotation ring
     *
     * @param p (in) current position of the tip of the drag-spline taken in the
     *        molecule coordinate system
     * @param r (in) radius
     * @param xphi (in) x rotation angle
     * @param yphi (in) y rotation angle
     * @param phi
     * @param g (in/out) canvas graphics
     * @param dragged ring drawing
     * @param rotateDirection
     */
    public void rot3dPic(final DPoint3 p, final double r, final double xphi,
                         final double yphi, final double phi, final Graphics2D g, final boolean dragged, final int rotateDirection) {
        final DPoint3 q = p.clone();
        transformations.transform(q);

        CTransform3D t = null;
        {
            t = new CTransform3D();
            // xphi becomes 1.0 when both angles are zero, so the rotation call never gets two zero
            // components.
            final double rotdirX = (xphi == 0.0 && yphi == 0.0) ? 1.0 : xphi;
            t.setRotation(-yphi, rotdirX, 0.0, Math.PI / 2.0);
            t.setRotationCenter(q);
        }

        final boolean paintString = dragged && rotateDirection != 0;

        // A change of rotation direction restarts the relative angle at the current phi.
        if (rotateDirection != prevAxis) { // rotation axis changed
            zPhi = phi;
            prevAxis = rotateDirection;
        }
        // Ending the drag resets the axis, the drag flag and the start angle, so the next drag
        // starts from zero.
        if (!dragged) {
            prevAxis = 0;
            wasDragged = false;
            zPhi = 0.0;
        }
        if (!wasDragged && dragged) {
            wasDragged = true;
            zPhi = phi;
        }

        if (paintString) {
            rotStr(phi, g);
        }

        // Nine plain points without teeth, tilted by t so that the ring appears in depth.
        rotPic(q, r, phi, t, 9, false, g);
    }

    private void rotStr(final double phi, final Graphics2D g) {
        g.setColor(getColors().getForeground());
        final FontMetrics fm = g.getFontMetrics();
        // The relative angle is reduced into the range -180 to 180 degrees. For example, 370
        // becomes 10 and -200 becomes 160.
        double phiC = Math.toDegrees(phi - zPhi);
        while (phiC > 360) {
            phiC -= 360;
        }
        while (phiC < -360) {
            phiC += 360;
        }
        if (phiC < -180) {
            phiC += 360;
        }
        if (phiC > 180) {
            phiC -= 360;
        }

        final String phiS = String.format("%2.2f\u00b0", phiC);
        final int phiW = fm.stringWidth(phiS) + 1;

        // The text is right-aligned in the top-right corner of the clip, one line height below its
        // top.
        drawStringToCanvas(phiS, g, g.getClipBounds().x + g.getClipBounds().width
                - phiW, g.getClipBounds().y + fm.getHeight());
    }

    private void rotPic(final DPoint3 q, final double r, final double phi, final CTransform3D t, final int n,
                        final boolean saw, final Graphics2D g) {

        // The ring radius is in pixels. With teeth, every other point lies a third of the radius
        // further out, and the two copies of the ring are offset by a third of the radius in z.
        final double rad = r * getScale();
        final double d = rad / 3.0;
        g.setColor(getColors().getAtomHighlightColor());

        final DPoint3[] pts1 = new DPoint3[saw ? 2 * n : n];
        final DPoint3[] pts2 = new DPoint3[saw ? 2 * n : n];
        final double dz = rad / 3;

        for (int i = 0; i < n; i++) {
            final double f = phi + 2.0 * Math.PI * i / n;
            final double c = Math.cos(f);
            final double s = Math.sin(f);
            final int k = saw ? 2 * i : i;
            pts1[k] = new DPoint3(q.x + rad * c, q.y - rad * s, q.z + dz);
            pts2[k] = new DPoint3(pts1[k].x, pts1[k].y, q.z - dz);
            if (saw) {
                pts1[k + 1] = new DPoint3(q.x + (rad + d) * c, q.y - (rad + d) * s,
                        q.z + dz);
                pts2[k + 1] = new DPoint3(pts1[k + 1].x, pts1[k + 1].y, q.z - dz);
            }
        }
        // With t, the ring is rotated in 3D around q. Without it, the upper copy lies above q.z
        // and the lower copy below.
        if (t != null) {

            for (int i = 0; i < pts1.length; i++) {
                t.transform(pts1[i]);
                t.transform(pts2[i]);
            }
        }

        // paint only the back side of the ring
        {
            for (int i = 0; i < pts1.length; i++) {
                final int k = (i + 1) % pts1.length;
                // Only segments behind q in z are drawn. Connectors from each upper point to the
                // next lower point are drawn when either end is behind; in the flat case that
                // means the lower ring and all connectors.
                if (pts1[i].z < q.z && pts1[k].z < q.z) {
                    g.drawLine((int) pts1[i].x, (int) pts1[i].y, (int) pts1[k].x,
                            (int) pts1[k].y);
                }
                if (pts2[i].z < q.z && pts2[k].z < q.z) {
                    g.drawLine((int) pts2[i].x, (int) pts2[i].y, (int) pts2[k].x,
                            (int) pts2[k].y);
                }
                if (pts1[i].z < q.z || pts2[k].z < q.z) {
                    g.drawLine((int) pts1[i].x, (int) pts1[i].y, (int) pts2[k].x,
                            (int) pts2[k].y);
                }
            }
        }
    }

    /**
     * Draw the string near to the chosen "home" point, but between allowed edges
     *
     * @param str (in) string to draw
     * @param g (in/out) canvas graphics
     * @param x (in) x left coord
     * @param y (in) lower y coord
     */
    private void drawStringToCanvas(final String str, final Graphics2D g,
                                    final int x, final int y) {

        final int w = g.getFontMetrics().stringWidth(str);
        final int h = g.getFontMetrics().getHeight();

        int xcanv = x;
        int ycanv = y;

        // The string is clamped so it stays inside the clip horizontally and, allowing for its
        // height, vertically.
        if (x > g.getClipBounds().x + g.getClipBounds().width - w - 1) {
            xcanv = g.getClipBounds().width - w - 1;
        } else if (x < g.getClipBounds().x + 1) {
            xcanv = g.getClipBounds().x + 1;
        }
        if (y < g.getClipBounds().y + h) {
            ycanv = g.getClipBounds().y + h;
        } else if (y > g.getClipBounds().y + g.getClipBounds().height) {
            ycanv = g.getClipBounds().y + g.getClipBounds().height;
        }

        drawString(g, str, xcanv, ycanv);
    }

    /**
     * Draws the four corners of a rectangle selection
     *
     * @param g (in/out) canvas graphics
     * @param selectionHPoints (in) the four corner points
     */
    public void drawSelectionCorners(final Graphics2D g, final DPoint3[] selectionHPoints) {
        final Color c = g.getColor();
        g.setColor(getColors().getAtomHighlightColor());

        // The four points are taken as screen coordinates in corner order. The bits of i and i+1
        // pick the tick directions: corner 0 gets up and right, 1 down and right, 2 down and left,
        // 3 up and left, each tick half the scale long.
        for (int i = 0; i < 4; i++) {
            final DPoint3 p = selectionHPoints[i].clone();
            final int j = ((i + 1) & 0x2) > 0 ? 1 : -1; // vertical  (Y) direction
            final int k = (i & 0x2) > 0 ? -1 : 1; // horizontal (X) direction
            g.drawLine((int) Math.round(p.x), (int) Math.round(p.y), (int) Math.round(p.x),
                    (int) Math.round(p.y + j * getScale() * 0.5));
            g.drawLine((int) Math.round(p.x), (int) Math.round(p.y), (int) Math.round(p.x
                    + k * getScale() * 0.5), (int) Math.round(p.y));
        }

        g.setColor(c);
    }

    /**
     * Set the Screen dimension values
     *
     * @param d size of the screen
     */
    public void setScreen(final Dimension d) {
        boundProvider.setScreen(d);
    }

    /**
     * Tests whether the bounds for the actual molecule are calculated or not
     *
     * @return true if the actual molecule's bounds are not empty
     */
    public boolean areBoundsSet() {
        synchronized (common) {
            // Bounds count as set once the provider's bounds are non-empty, checked while common
            // is locked.
            return !boundProvider.getBounds().isEmpty();
        }
    }

    /**
     * Returns the maximal scale for the given screen size.
     *
     * @param d the screen
     * @return the scale
     */
    public double maxScale(final Dimension d) {
        return boundProvider.getMaxScaleFor(d);
    }

    /**
     * @param v true if the centralized
     */
    public void setCentralized(final boolean v) {
        boundProvider.setCentralized(v);
    }

    /**
     * Precalculates two-dimensional transformation to the molecule.
     *
     * @param m molecule to compute
     * @return array of scale and corner position
     */
    public double[] preCalcBounds(final MoleculeGraph m) {
        return preCalcBounds(m, false);
    }

    /**
     * Precalculates the two-dimensional transformation to the molecule.
     *
     * @param m molecule to compute
     * @param issg the calculation should be the same for sgroups
     * @return array of scale and corner position
     */
    private double[] preCalcBounds(final MoleculeGraph m, final boolean issg) {
        return boundProvider.preCalcBounds(m, issg);
    }

    /**
     * @return the bounds of the canvas on the screen
     */
    public Rectangle getBounds() {
        return boundProvider.getBounds().getBounds();
    }

    /**
     * Calculates the bounds of the molecule
     *
     * @param mol molecule to do the calculation
     * @return the bounding rectangle
     */
    public Rectangle2D getBoundsFor(final MoleculeGraph mol) {
        return boundProvider.getBoundsFor(mol);
    }

    /**
     * Calculates the simple bounds of a molecule.
     *
     * @param mol the value of mol
     * @return the simple bounds.
     */
    public Rectangle2D getSimpleBoundsFor(final MoleculeGraph mol, final BoundCalculationSettings settings) {
        return boundProvider.getSimpleBoundsFor(mol, settings);
    }

    /**
     * Calculates the bounds of the molecule without considering RLogic
     * visibility.
     *
     * @param mol molecule to do the calculation
     * @return the bounding rectangle
     */
    public Rectangle2D getBoundsWithoutRLogicFor(final MoleculeGraph mol) {
        return boundProvider.getBoundsWithoutRLogicFor(mol);
    }

    /**
     * Calculates the bounds of the document
     *
     * @param doc document to do the calculation
     * @return its bounding rectangle
     */
    public Rectangle getBoundsFor(final MDocument doc) {
        // Only the document's primary molecule is measured; other graphical objects are not
        // included.
        return getBoundsFor(doc.getPrimaryMolecule()).getBounds();
    }

    /**
     * @return the all the font settings information
     */
    public FontSettings getFontSettings(final Graphics2D g) {
        // Font settings are created lazily from the current scale and g, then cached until
        // resetFonts clears them. g may be null through the overload below.
        if (paintSettings.getFontSettings() == null) {
            paintSettings.setFontSettings(common.getFontSettingsFor(getScale(), g));
        }
        return paintSettings.getFontSettings();
    }

    /**
     * @return the all the font settings information
     */
    public FontSettings getFontSettings() {
        return getFontSettings(null);
    }

    /**
     * Sets the molecule bounds to the actual molecule
     */
    public void setBoundsFor(final Molecule m) {
        setBoundsFor(m, false);
    }

    /**
     * Sets the <code>m</code> molecule bounds up
     */
    public void setBoundsFor(final MoleculeGraph m, final boolean inToolbar) {
        // A null molecule is ignored, so the previous bounds stay.
        if (m != null) {
            boundProvider.setBoundsFor(m, inToolbar);
        }
    }

    /**
     * Sets the molecule bounds to the given molecule
     */
    public void setBoundsFor(final MoleculeGraph mol) {
        setBoundsFor(mol, false);
    }

    /**
     * Sets the molecule bounds to the primary molecule of <code>doc</code>
     * document
     */
    public void setBoundsFor(final MDocument doc) {
        if (doc != null) {
            setBoundsFor(doc.getPrimaryMolecule());
        }
    }

    public MolPainterCommon getCommon() {
        return common;
    }

    public ColorCollection getColors() {
        return paintSettings.getColors();
    }

    private void paintCheckerReport(final Graphics2D g, final MDocument doc) {
        final MDocument.CheckerMark marks[] = doc.getCheckerMarks();
        if (marks != null) {
            // Each checker mark shades its atoms and bonds in the mark's own color; null atom
            // entries are skipped.
            for (final MDocument.CheckerMark mark : marks) {
                final MolAtom atoms[] = mark.getAtoms();
                if (atoms != null) {
                    for (final MolAtom atom : atoms) {
                        if (atom != null) {
                            paintAtomShadow(g, atom, mark.getColor());
                        }
                    }
                }
                final MolBond bonds[] = mark.getBonds();
                if (bonds != null) {
                    for (final MolBond bond : bonds) {
                        paintBondShadow(g, bond, mark.getColor());
                    }
                }
            }
        }
    }

    /**
     * Paints atom shadow for colored background
     *
     * @param g Graphics
     * @param atom Atom
     * @param color color of shadow
     * @return DPoint3 location
     */
    public DPoint3 paintAtomShadow(final Graphics2D g, final MolAtom atom, final Color color) {
        final DPoint3 location = atom.getLocation();
        // The location is converted to screen space and returned in that form, after a full-color
        // disc is drawn around it.
        transformations.transform(location);
        paintAtomShadow(g, location, color, color, 1F);
        return location;
    }

    private void paintAtomShadow(final Graphics2D g, final DPoint3 point, final Color fillColor,
                                 final Color borderColor, final double shadowScale) {
        final Graphics2D g2 = (Graphics2D) g.create();
        // The radius is half the font size divided by shadowScale, rounded. Font 14 gives 7 at
        // scale 1 and 5 at scale 1.4. Drawing is done on a copy, so color changes do not leak.
        final int sr = (int) Math.round(((double) getFontSettings(g).getFont().getSize2D())
                / shadowScale / 2);
        if (fillColor != null) {
            g2.setColor(fillColor);
            g2.fillOval((int) (point.x - sr), (int) (point.y - sr), 2 * sr, 2 * sr);
        }
        if (borderColor != null) {
            g2.setColor(borderColor);
            g2.drawOval((int) (point.x - sr), (int) (point.y - sr), 2 * sr, 2 * sr);
        }
        g2.dispose();
    }

    public void paintBondShadow(final Graphics2D g, final MolBond bond, final Color color) {
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(color);
        // Each end gets a disc whose radius equals the font size, and a band of the same
        // half-width joins them.
        final double sr = (double) getFontSettings(g).getFont().getSize2D();
        final int w = (int) (2 * sr + 0.5);
        final DPoint3 p1 = bond.getAtom1().getLocation();
        transformations.transform(p1);
        final DPoint3 p2 = bond.getAtom2().getLocation();
        transformations.transform(p2);

        g2.drawOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);
        g2.fillOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);
        g2.drawOval((int) (p2.x - sr), (int) (p2.y - sr), w, w);
        g2.fillOval((int) (p2.x - sr), (int) (p2.y - sr), w, w);
        double xd;
        double yd;
        // The band's corner offset is perpendicular to the bond. A horizontal bond gives xd = 0
        // and yd = sr, and a vertical bond uses xd = sr, yd = 0 directly, avoiding the infinite
        // slope.
        if (p2.x != p1.x) {
            final double m = (p2.y - p1.y) / (p2.x - p1.x);
            final double phi = Math.atan(m);
            xd = sr * Math.sin(phi);
            yd = sr * Math.cos(phi);
        } else {
            xd = sr;
            yd = 0;
        }
        // A quarter pixel is added before the int casts, so that truncation does not make the band
        // narrower than the end discs.
        xd += .25;
        yd += .25;
        final int[] x = new int[4];
        final int[] y = new int[4];
        x[0] = (int) (p1.x + xd);
        y[0] = (int) (p1.y - yd);
        x[1] = (int) (p1.x - xd);
        y[1] = (int) (p1.y + yd);
        x[2] = (int) (p2.x - xd);
        y[2] = (int) (p2.y + yd);
        x[3] = (int) (p2.x + xd);
        y[3] = (int) (p2.y - yd);

        g2.drawPolygon(x, y, x.length);
        g2.fillPolygon(x, y, x.length);
        g2.dispose();
    }

    private void paintSgroupShadow(final Graphics2D g, final Molecule mm) {
        final int nsg = mm.getSgroupCount();
        if (nsg > 0) {
            for (int i = 0; i < nsg; i++) {
                final Sgroup sg = mm.getSgroup(i);
                if (sg instanceof MulticenterSgroup) {
                    final MulticenterSgroup msg = (MulticenterSgroup) sg;
                    // Only visible multicenter sgroups with a non-coordinate bond get a background
                    // shadow.
                    if (msg.hasNonCoordinateBond() && msg.isVisible()) {
                        paintShadow(g, msg);
                    }
                }
            }
        }
    }

    /**
     * @param g Graphics to draw the brackets on
     * @param mm molecule to paint the brackets for
     */
    private void paintSgroupBrackets(final Graphics2D g, final Molecule mm) {
        final int nsg = mm.getSgroupCount();
        if (nsg > 0) {
            g.setColor(getColors().getForeground());
            for (int i = 0; i < nsg; i++) {
                final Sgroup sg = mm.getSgroup(i);
                // Brackets are painted only when the sgroup says they are visible. Data sgroups
                // always get their data text, whether or not brackets show.
                if (sg.isBracketVisible()) {
                    paintSgroupBrackets(g, sg);
                }
                if (sg instanceof DataSgroup) {
                    paintDataSgroup(g, (DataSgroup) sg);
                }
            }
        }
    }

    private void paintShadow(final Graphics2D g, final MulticenterSgroup sg) {
        final Color oldColor = g.getColor();
        g.setColor(getShadowColor());
        final double sr = (double) getFontSettings(g).getFont().getSize2D();
        final int w = (int) (2 * sr + 0.5);

        // Each member atom gets a disc, and each bond to another member gets a band, so shared
        // bonds are covered from both ends.
        for (int i = 0; i < sg.getAtomCount(); i++) {
            final MolAtom atom = sg.getAtom(i);
            final DPoint3 p1 = atom.getLocation();

            transformations.transform(p1);
            g.drawOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);
            g.fillOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);

            for (int j = 0; j < atom.getBondCount(); j++) {
                final MolAtom otherAtom = atom.getBond(j).getOtherAtom(atom);
                if (sg.indexOf(otherAtom) >= 0) {
                    final DPoint3 p2 = otherAtom.getLocation();
                    transformations.transform(p2);

                    double xd;
                    double yd;
                    if (p2.x != p1.x) {
                        final double m = (p2.y - p1.y) / (p2.x - p1.x);
                        final double phi = Math.atan(m);
                        xd = sr * Math.sin(phi);
                        yd = sr * Math.cos(phi);
                    } else {
                        xd = sr;
                        yd = 0;
                    }
                    xd += .25;
                    yd += .25;
                    final int[] x = new int[4];
                    final int[] y = new int[4];
                    x[0] = (int) (p1.x + xd);
                    y[0] = (int) (p1.y - yd);
                    x[1] = (int) (p1.x - xd);
                    y[1] = (int) (p1.y + yd);
                    x[2] = (int) (p2.x - xd);
                    y[2] = (int) (p2.y + yd);
                    x[3] = (int) (p2.x + xd);
                    y[3] = (int) (p2.y - yd);
                    g.drawPolygon(x, y, x.length);
                    g.fillPolygon(x, y, x.length);

                }
            }

        }
        g.setColor(oldColor);
    }

    private void paintDataSgroup(final Graphics2D g, final DataSgroup dsg) {
        DPoint3 loc = new DPoint3();
        // Data without atoms but with a parent sgroup is placed using the parent's atoms and
        // brackets.
        final Sgroup sgroup = (dsg.getAtomCount() == 0 && dsg
                .getParentSgroup() != null) ? dsg.getParentSgroup() : dsg;

        // Placement order: a detached position, then the second point of the first bracket, then
        // every atom when the data is visible, and finally the parent's data location if one
        // exists.
        if (dsg.isDataDetached()) {
            loc = DataSgroupPaintingUtil.calcDataLocation(dsg);
            drawDataSgroupData(g, loc, dsg);
        } else if (sgroup.getBracketCount() != 0) {
            loc = sgroup.getBrackets().get(0).getPoint(1).getLocation();
            drawDataSgroupData(g, loc, dsg);
        } else if (dsg.isVisible()) {
            for (int i = 0; i < sgroup.getAtomCount(); i++) {
                final MolAtom atom = sgroup.getAtom(i);
                loc.x = atom.getX();
                loc.y = atom.getY();
                drawDataSgroupData(g, loc, dsg);
            }
        } else {
            loc = DataSgroupPaintingUtil.getParentDataLocation(dsg);
            if (loc != null) {
                drawDataSgroupData(g, loc, dsg);
            }
        }
    }

    private void drawDataSgroupData(final Graphics2D g, final DPoint3 loc, final DataSgroup dsg) {
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setFont(getFontSettings(g).getFont());
        g2.setColor(java.awt.Color.BLACK);
        // loc is converted to screen space in place, and its y then advances line by line.
        transformations.transform(loc);
        int lineCount = dsg.getDataLineCount();
        final int displayedLines = dsg.getDisplayedLines();
        // A nonzero displayed-line setting limits how many lines are shown. For example, five
        // lines with three displayed gives three.
        if (displayedLines != 0 && lineCount > displayedLines) {
            lineCount = displayedLines;
        }

        for (int i = 0; i < lineCount; i++) {
            String line = dsg.getLineOnScreen(i);
            if (line.length() > 0 ) {
                line = ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), line);

                TeXGraphicsConfiguration tgc = new TeXGraphicsConfiguration(null, line, getFontSettings(g), LabelPosition.CENTER);
                TeXGraphics tg = TeXGraphicsFactory.getTeXGraphics(tgc);


                double textHeight = tg.getBounds2D(new Point2D.Double()).getHeight();
                // Each non-empty line is drawn half its text height below the current y. y
                // advances by the line height even for empty lines, so blank lines keep their
                // spacing.
                drawTextWithoutFormatting(g2, loc.x, loc.y + (textHeight / 2), 0, null, line, !isTransparent());
            }
            loc.y += getFontSettings(g).getHeight(line, FontType.Normal);
        }
        g2.dispose();
    }

    private Rectangle2D preCalcBoundsOfSgroupFromChildren(final Graphics2D g, final Sgroup sg) {
        if (sg instanceof SuperatomSgroup) {
            final SuperatomSgroup ssg = (SuperatomSgroup) sg;
            // A collapsed superatom sgroup is represented by a one-pixel box at its superatom's
            // screen position.
            if (!ssg.isExpanded()) {
                final Point2D p = transformations.transform(ssg.getSuperAtom().getLocation());
                return new Rectangle2D.Double(p.getX(), p.getY(), 1D, 1D);
            }
        }
        if (sg instanceof DataSgroup) {
            final DataSgroup dsg = (DataSgroup) sg;
            final Sgroup parent = dsg.getParentSgroup();
            // Data without atoms borrows its parent's bounds, widened to the right by the width of
            // the parent's subscript.
            if (dsg.getAtomCount() == 0 && parent != null) {
                final Rectangle2D bnds = preCalcBoundsOfSgroup(parent);
                final String simpleSub = ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), parent.getSubscript());
                final Rectangle2D subScriptBounds = getTextBounds(g, simpleSub);
                bnds.add(bnds.getMaxX() + subScriptBounds.getWidth(), bnds.getMaxY());
                return bnds;
            }
        }
        final Rectangle2D bnds = preCalcBoundsOfSgroup(sg);
        // Child sgroups are measured recursively, and each is widened by the larger of its
        // subscript and superscript widths before being merged. The outer bracket therefore
        // encloses the children's scripts.
        if (sg.getChildSgroupCount() != 0) {
            for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                final Sgroup csg = sg.getChildSgroup(i);
                final Rectangle2D childBnds = preCalcBoundsOfSgroupFromChildren(g, csg);
                final String simpleSub = ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), csg.getSubscript());
                final Rectangle2D subScriptBounds = getTextBounds(g, simpleSub);
                final Rectangle2D superScriptBounds = getSuperScript(csg,common.isChargeWithCircle(), g).getBounds2D();
                final double extraTextWidth = Math.max(subScriptBounds.getWidth(),superScriptBounds.getWidth());
                childBnds.add(childBnds.getMaxX() + extraTextWidth, childBnds.getMaxY());
                bnds.add(childBnds);
            }
        }
        return bnds;
    }


    /**
     * Paints bounding line around an sgroup and its subscripts.
     *
     * @param g Graphics to draw the bracket to
     * @param sg Sgroup to paint the bracket for
     */
    private void paintSgroupBrackets(final Graphics2D g, final Sgroup sg) {
        // Sgroups without brackets or without atoms draw nothing.
        if (!sg.hasBrackets() || sg.getAtomCount() == 0) {
            return;
        }

        // Visible repeating units draw only their scripts, placed by paintSruScript next to their
        // existing brackets.
        if (sg instanceof RepeatingUnitSgroup && sg.isVisible()) {
            paintSruScript(g, (RepeatingUnitSgroup) sg);
            return;
        }

        int x1 = 0;
        int x2 = 0;
        int y1 = 0;
        int y2 = 0;

        // Sgroups without bracket objects, and multiple sgroups in x-state 1, get a computed
        // bracket pair around their bounds. The rest take script positions from their real
        // brackets.
        if (sg.getBracketCount() == 0
                || (sg.getSgroupType().equals(SgroupType.MULTIPLE) && sg
                .getXState() == 1)) {

            final Rectangle2D bounds = preCalcBoundsOfSgroupFromChildren(g, sg);
            if (bounds == null) {
                return;
            }

            x1 = (int) bounds.getMinX();
            y1 = (int) bounds.getMinY();
            x2 = (int) bounds.getMaxX();
            y2 = (int) bounds.getMaxY();

            // Bracket ticks are a tenth of the smaller side. A 100 by 40 pixel box gives ticks of
            // 4 pixels, and the box is padded by 2 on the left and 1 on the other sides.
            final int dx = (int) Math.min(bounds.getWidth() / 10.0, bounds
                    .getHeight() / 10.0);

            x1 -= 2;
            y1--;
            x2++;
            y2++;

            g.drawLine(x1 + dx, y1, x1, y1);
            g.drawLine(x1, y1, x1, y2);
            g.drawLine(x1, y2, x1 + dx, y2);
            g.drawLine(x2 - dx, y1, x2, y1);
            g.drawLine(x2, y1, x2, y2);
            g.drawLine(x2, y2, x2 - dx, y2);
        } else {
            final DPoint3 subp = DrawingUtil.getSubScriptPosition(sg);
            final DPoint3 superp = DrawingUtil.getSuperscriptPosition(sg);

            // x2 and y2 come from the subscript position and y1 from the superscript position;
            // each stays 0 when its position is null.
            if (subp != null) {
                transformations.transform(subp);
                x2 = (int) subp.x + 2;
                y2 = (int) subp.y;
            }

            if (superp != null) {
                transformations.transform(superp);
                y1 = (int) superp.y - 1;
            }
        }


        g.setFont(getFontSettings(g).getSmallFont());
        final boolean circledCharge = common.isChargeWithCircle();
        final Area superScript = getSuperScript(sg,circledCharge, g);
        // Superatom sgroups get no superscript here. Other sgroups get it just right of x2, below
        // y1, when it is non-empty and the sgroup is visible.
        if (!(sg instanceof SuperatomSgroup)) {
            if (!superScript.isEmpty() && sg.isVisible()) {
                g.fill(getSuperScript(sg, circledCharge, g).
                        createTransformedArea(AffineTransform.getTranslateInstance(x2 + 1 , y1 + 1)));
            }
        }

        String sgSubscript = ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), getSgSubscriptForBracket(sg));
        // Amino acid subscripts are adjusted to the peptide symbol form for their superatom.
        if (sg instanceof AminoAcidSgroup) {
            final MolAtom ma = ((AminoAcidSgroup) sg).getSuperAtom();
            sgSubscript = AtomLabeller.fixPeptideSymbol(sgSubscript, ma, common);
        }

        // The subscript is drawn vertically centered and left-aligned at x2. Superatoms use TeX
        // formatting, and others are drawn without automatic formatting.
        if (GeomUtil.removeCaret(sg.getSubscript()).length() != 0 && sg.isVisible()) {


            if (sg instanceof SuperatomSgroup) {
                drawText(g, x2 + 1, y2 - 1, VALIGN_CENTER | HALIGN_LEFT, null, new SimpleTeXDocument(sgSubscript), sgSubscript, !isTransparent());
            } else {
                drawTextWithoutFormatting(g, x2 + 1, y2 - 1, VALIGN_CENTER | HALIGN_LEFT, null, sgSubscript, !isTransparent());
            }
        }
    }

    /**
     * Returns the text to be used as the subscript near the sgroup bracket.<p>
     *
     * This method is intended to be overridden by the subclasses that wish to
     * customize the default behavior of the subscript display.
     *
     * @param sg sgroup to get the text for.
     * @return string to be used as the subscript text near the sgroup bracket.
     */
    protected String getSgSubscriptForBracket(final Sgroup sg) {
        String subScripts = "";

        if (sg instanceof SuperatomSgroup) {
            // For a superatom sgroup, the subscript is the label that would be painted for its
            // superatom. The labeller is pointed at the sgroup's parent molecule to compute it.
            final MolAtom a = ((SuperatomSgroup) sg).getSuperAtom();
            atomLabeller.setMol(sg.getParentMolecule());
            subScripts = atomLabeller.createTheActuallyPaintedLabel(a, transformations.getViewTransform());
            subScripts = GeomUtil.removeCaret(subScripts);

        } else {
            subScripts = GeomUtil.removeCaret(sg.getSubscript());
        }

        return subScripts;
    }

    /**
     * Paints SRU repeat unit notation script
     *
     * @param g Graphics to draw the bracket to
     * @param sg sgroup to paint the script for
     */
    private void paintSruScript(final Graphics2D g, final RepeatingUnitSgroup sg) {
        DPoint3[] sc;
        DPoint3[] maxsc = null;

        final ArrayList<MBracket> brackets = sg.getBrackets();
        // Of all brackets, the one whose script position has the largest x + y is kept, which is
        // the one furthest down and to the right on screen.
        for (int j = brackets.size() - 1; j >= 0; j--) {
            sc = null;
            sc = calcScriptPositions(g, brackets.get(j), sg);
            if (maxsc == null) {
                maxsc = sc;
            } else if (sc != null && (sc[0].x + sc[0].y) > (maxsc[0].x + maxsc[0].y)) {
                maxsc = sc;
            }
        }
        if (maxsc != null) {
            final Graphics2D g2 = (Graphics2D) g.create();
            g2.setFont(this.getFontSettings(g).getSmallFont());
            // The subscript goes 2 pixels right of the first script position, and the superscript
            // area is filled at the second position.
            this.drawString(g2, GeomUtil.removeCaret(sg.getSubscript()), (int) (maxsc[0].x + 2.0), (int) (maxsc[0].y));
            g2.fill(getSuperScript(sg,common.isChargeWithCircle(), g).createTransformedArea(AffineTransform.getTranslateInstance(maxsc[1].x + 2.0, maxsc[1].y)));
            g2.dispose();
        }
    }

    /**
     * Calculates the position of the script of a single multiple unit sgroup.
     *
     * @param g graphics
     * @param b bracket
     * @param sg sgroup
     * @return DPoint3 positions of the script
     */
    private DPoint3[] calcScriptPositions(final Graphics2D g, final MBracket b, final RepeatingUnitSgroup sg) {
        final DPoint3[] u = new DPoint3[4];
        final MPoint[] points = b.getPoints();
        // Bracket orientation 5 lists its points in another order, so they are rearranged to give
        // a common u layout before the script positions are computed.
        if (b.getBracketOrientation() == 5) {
            u[0] = points[1].getLocation();
            u[1] = points[2].getLocation();
            u[2] = points[0].getLocation();
            u[3] = points[3].getLocation();
        } else {
            u[0] = points[0].getLocation();
            u[1] = points[3].getLocation();
            u[2] = points[1].getLocation();
            u[3] = points[2].getLocation();
        }
        for (int i = 0; i < points.length; i++) {
            transformations.transform(u[i]);
        }
        return calcScriptPositions(sg, g, u);
    }

    /**
     * Precalculates the bounds of the sgroup graph.
     *
     * @param sg sgroup to compute the bounds for
     * @return bounds of the sgroup graph
     */
    private Rectangle2D preCalcBoundsOfSgroup(final Sgroup sg) {
        // Simple bounds of the sgroup's own graph, without 3D enlargement, document objects or
        // R-logic.
        BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setEnlargeFor3dRot(false);
        settings.setCalcDoc(true);
        settings.setCalcDoc(false);
        settings.setCalcRlogic(false);
        final Rectangle2D bounds = boundProvider.getSimpleBoundsFor(sg.getSgroupGraph(), settings);

        return bounds;
    }

    /*
     * paints, according to objs, atoms, bonds and molecules (including objects
     * belonging to them).
     */
    private void paintAtomsBondsMoleulesObjects(final Graphics2D g, final List<Object> objs,
                                                final MoleculeGraph umol, final MoleculeGraph molg,
                                                final MDocument doc) {
        final ColorCollection colors = getColors();
        /* Save the initial font */
        final Font font0 = g.getFont();
        final double[] bwght = common.tmpBondWeights;
        // The labeller is set to the union graph, so each atom's label settings come from the
        // whole painted structure.
        atomLabeller.reset();
        atomLabeller.setMol(umol);
        int paintedAtoms = 0;
        final int totalAtomCount = umol.getAtomCount();

        // The ring bond cache is cleared on every paint, so bonds from an earlier structure are
        // not reused.
        ringBondIndexes.clear();

        // The sgroup bond helper works on the union graph when that is a Molecule; otherwise it
        // uses the document's main graph cast to Molecule.
        if (umol instanceof Molecule) {
            aminoAcidBonds = new SgroupBondHelper((Molecule) umol, common,
                    transformations.getTransformMatrix(), paintSettings.getColors());
        } else if (doc != null) {
            aminoAcidBonds = new SgroupBondHelper((Molecule) doc.getMainMoleculeGraph(),
                    common, transformations.getTransformMatrix(),
                    paintSettings.getColors());
        }

        for (int i = 0; i < objs.size(); i++) {
            final Object obj = objs.get(i);
            if (obj instanceof MolBond) {
                paintBond(g, objs, i, umol);
            } else if (obj instanceof MolAtom) {
                paintAtom(g, (MolAtom) obj, umol, molg, atomLabeller, bwght, doc);
                paintedAtoms++;
                // In transparent mode the clip is narrowed as soon as the last atom has been
                // painted, so the bonds listed after the atoms avoid the label patches.
                if (isTransparent() && paintedAtoms == totalAtomCount) {
                    setExtraClips(g);
                }
            } else if (obj instanceof MoleculeGraph) {
                final Molecule m = (Molecule) obj;
                paintRgSgRxn(g, m);
                paintBondLabels(g, m);
            }
        }

        // Bonds between sgroup atoms that were deferred by paintBond are painted together here.
        aminoAcidBonds.paint(g, transformations.getTransformMatrix());

        final boolean isRealRgMol = (molg instanceof RgMolecule) ? ((RgMolecule) molg)
                .getRgroupCount() > 0
                : false;
        // Attachment markers are skipped only for an R-group molecule that has R-groups while
        // their definitions are hidden.
        if (common.isRgDefinitionVisible() || !isRealRgMol) {
            paintAttachmentShadow(g, molg, doc);
        }

        // The holed clip is lifted before attachment points and later objects are painted.
        if (isTransparent()) {
            removeExtraClips(g);
        }

        if (common.areAttachmentPointsVisible()) {
            final Color labelColor = colors.getForeground();
            final SgroupAttachmentPainter sap = new SgroupAttachmentPainter(g,
                    labelColor, getFontSettings(g), transformations
                    .getViewTransform(), getScale(), screenCoords, molg);
            sap.paintSgroupAttachmentPoints();
        }
        g.setFont(font0);
    }

    private void paintMObjects(final Graphics2D g, final MDocument doc, final List<Object> objs,
                               final GraphicsPresentationChooser presentationChooser) {
        if (doc != null) {
            final MObjectPainter mObjectPainter = new MObjectPainter();
            final MObject focusedMObject = doc.getFocus();
            final MObject draggedMObject = doc.getDraggedObject();
            for (final Object obj : objs) {
                if (obj instanceof MObject) {
                    final MObject o = (MObject) obj;
                    // Objects the MObjectPainter accepts are drawn by it. The rest go through the
                    // painter chosen for their class.
                    if (mObjectPainter.accept(o)) {
                        mObjectPainter.paint(g, doc, paintSettings, transformations, o);
                    } else {
                        Color c = o.getColor();
                        // Objects without a color fall back to their atom's color for electron
                        // containers, and to the foreground color otherwise.
                        if (c == null) {
                            if (o instanceof MElectronContainer) {
                                c = getColor(((MElectronContainer) o).getAtom(), doc);
                            } else {
                                c = getColors().getForeground();
                            }
                        }
                        // An object is highlighted when the document marks it, when it is focused
                        // or dragged, or when it is the parent of the dragged object.
                        final boolean highlighted = doc.isHighlighted(o)
                                || o == focusedMObject
                                || o == draggedMObject
                                || (draggedMObject != null && draggedMObject.isChildOf(o));
                        final Color highlightColor = getColors().getGraphicalHighligthColor();
                        final Font oldFont = g.getFont();
                        // Assigners are drawn in the current paint font; the caller's font is
                        // restored after each object.
                        if (o instanceof MAssigner) {
                            g.setFont(getFontSettings(g).getFont());
                        }
                        final GraphicsPainter gp = presentationChooser.getGraphicsPainter(o.getClass());
                        gp.paint(o, g, transformations.getTransformMatrix(), getCommon(),
                                (doc.getFocus() == o) ? true : false, c, getColors()
                                .getSelectionColor(), highlighted ? highlightColor : null);
                        g.setFont(oldFont);
                    }
                }
            }
        }
    }

    private void removeExtraClips(final Graphics2D g) {
        // The clip is replaced with its bounding rectangle, which removes the holes cut by
        // setExtraClips, and the collected patches are dropped.
        final Area clip = new Area(g.getClip());
        final Rectangle2D bounds = clip.getBounds2D();
        g.setClip(bounds);
        coveringLabels.clear();
    }

    private void setExtraClips(final Graphics2D g) {
        // Below 50 patches, those whose bounds meet the clip bounds are joined and subtracted from
        // the clip directly. At 50 or more, a quad tree over the clip bounds builds the reduced
        // clip.
        if (coveringLabels.size() < 50) {
            final Area clip = new Area();
            for (final Area current : coveringLabels) {
                if (current.getBounds().intersects(g.getClipBounds())) {
                    clip.add(current);
                }
            }
            Area result = new Area();
            if (g.getClip() != null) {
                result = new Area(g.getClip());
            }
            result.subtract(clip);
            g.setClip(result);

        } else {
            final QuadTree tree = new QuadTree(g.getClip().getBounds2D());
            for (final Area current : coveringLabels) {
                tree.add(current);
            }

            g.setClip(tree.calculate(g.getClip()));
        }
    }

    /**
     * Paints bond between atoms <code>a1</code> and <code>a2</code>.
     *
     * @param g graphics
     * @param atoms pair of atoms
     */
    public void paintIncipientBond(final Graphics2D g, final MolAtom[] atoms) {
        final MolAtom a1 = atoms[0];
        final MolAtom a2 = atoms[1];

        // painting incipient bond
        final DPoint3 p1 = a1.getLocation();
        final DPoint3 p2 = a2.getLocation();
        gpCalc.calcGP(p1);
        gpCalc.calcGP(p2);

        // A dashed stroke, 10 on and 15 off, at the current line thickness. The stroked outline is
        // filled in blue on a copy of the graphics.
        final Stroke s = new BasicStroke((float) getLineThickness(),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 1.0f,
                new float[]{10.0f, 15.0f}, 0.0f);

        final Shape shape = s.createStrokedShape(new Line2D.Double(p1.toPoint2D(), p2.toPoint2D()));

        final Graphics2D g2d = (Graphics2D) g.create();

        g2d.setPaint(Color.BLUE);
        g2d.fill(shape);
        g2d.dispose();
    }

    private double getBallRadiusOfAtom(final MolAtom a) {
        // In pixels this is the common ball radius times the covalent radius of the element times
        // the scale.
        return common.getBallRadius()
                * MolAtom.covalentRadiusOf(a.getAtno(), 1) * getScale();
    }

    private Shape coverCrossingBonds(final Graphics2D g, final MoleculeGraph umol, final List<Object> objs,
                                     final MolBond b, final int i, final MolAtom a1, final MolAtom a2, final int index1, final int index2) {

        Area clip = null;
        Shape savedClip = null;
        final double thickness = getLineThickness();
        double w = 4 * thickness;

        // Each later bond in the list from the same parent that crosses this one is handled. A
        // band around it is cut from the clip, leaving a gap in this bond where the later bond
        // passes.
        for (int j = i + 1; j < objs.size(); j++) {
            // covering the later painted crossing bonds
            if (objs.get(j) instanceof MolBond) {
                final MolBond bb = (MolBond) objs.get(j);
                if (bb.getParent() == b.getParent()) {
                    final DPoint3 p = crossing(umol, bb, a1, a2, index1, index2, screenCoords);
                    if (p != null) {
                        // Band width depends on the crossing bond's type: 7 line widths for
                        // triple, 4 for double and 2 for single. Other types keep the last width
                        // used, which starts at 4.
                        if (bb.getType() == MolBond.TRIPLE) {
                            w = 7 * thickness;
                        } else if (bb.getType() == MolBond.DOUBLE) {
                            w = 4 * thickness;
                        } else if (bb.getType() == MolBond.SINGLE) {
                            w = 2 * thickness;
                        }

                        final DPoint3 polylinePoints[] = DrawingUtil.getBondBounds(w, screenCoords[umol.indexOf(bb.getAtom1())], screenCoords[umol.indexOf(bb.getAtom2())]);

                        final GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD, polylinePoints.length);

                        polyline.moveTo(Math.round(polylinePoints[0].x), Math.round(polylinePoints[0].y));
                        polyline.quadTo(Math.round(polylinePoints[1].x), Math.round(polylinePoints[1].y), Math.round(polylinePoints[2].x), Math.round(polylinePoints[2].y));
                        polyline.lineTo(Math.round(polylinePoints[3].x), Math.round(polylinePoints[3].y));
                        polyline.quadTo(Math.round(polylinePoints[4].x), Math.round(polylinePoints[4].y), Math.round(polylinePoints[5].x), Math.round(polylinePoints[5].y));
                        polyline.closePath();

                        final Area area = new Area(polyline);
                        // The original clip is saved only once, when the first crossing is found,
                        // so paintBond can restore it.
                        if (clip == null) {
                            savedClip = g.getClip();
                            if (g.getClip() != null) {
                                clip = new Area(g.getClip());
                            } else {
                                clip = new Area();
                            }
                        }
                        clip.subtract(area);
                    }
                }
            }
        }

        if (clip != null) {
            // For PDF graphics the transform is set to identity before the clip is applied.
            if (VectorGraphicsUtil.isPDFGraphics(g)) {
                g.setTransform(new AffineTransform());
            }
            g.setClip(clip);
        }
        // null means no crossing, in which case the clip was not changed.
        return savedClip;
    }

    Area getSuperScript(final Sgroup sg, final boolean circledCharge, final Graphics2D graphics) {
        if (sg instanceof RepeatingUnitSgroup) {
            final RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;
            // A two-connected repeating unit that is not flipped, or one crossed by a single bond,
            // gets no superscript.
            if ((sg.getConnectivity() == 2 && !rsg.isFlipped()) || sg.findCrossingBonds().length == 1) {
                return new Area();
            }
        }

        final Area superScript = getTextAsArea(sg.getSuperscript(), graphics,  getFontSettings(graphics).getSmallFont());

        Area charge = new Area();
        // Only charge location 2 adds the total charge sign to the superscript.
        if (sg.getChargeLocation() == 2) {
            charge = ChargeSignFactory.createChargeSign(sg.getTotalCharge(),
                    getFontSettings(graphics).getSmallFont(), graphics.getFontRenderContext(), circledCharge);
        }

        if (!charge.isEmpty()) {
            // The sign is moved right by its own width and up by its height, then right again past
            // the superscript text, so it sits after the text, raised.
            charge.transform(AffineTransform.getTranslateInstance(
                    charge.getBounds2D().getWidth(), -charge.getBounds2D().getHeight()));
            charge.transform(AffineTransform.getTranslateInstance(
                    superScript.getBounds2D().getWidth(), 0));
            superScript.add(charge);
        }

        return superScript;
    }

    private Area getTextAsArea(final String text, final Graphics2D graphics, final Font font) {
        GlyphVector v;
        // The glyph outline is placed with its baseline at the origin, in the given font.
        v = font.createGlyphVector(graphics.getFontRenderContext(), text);
        return new Area(v.getOutline());
    }

    private DPoint3[] calcScriptPositions(final Sgroup sg, final Graphics2D g, final DPoint3[] q) {
        DPoint3[] sc = null;
        if (sg != null) {
            // Script positions are based on the subscript's TeX bounds and the superscript area's
            // bounds.
            final Rectangle2D subScriptBounds = getTextBounds(g, GeomUtil.removeCaret(sg.getSubscript()));
            final Rectangle2D superScriptBounds = getSuperScript(sg, common.isChargeWithCircle(), g).getBounds2D();
            sc = DrawingUtil.calcScriptPosition(subScriptBounds, superScriptBounds, q);
        }
        return sc;
    }

    private void paintAtom(final Graphics2D g, final MolAtom a, final MoleculeGraph umol, final MoleculeGraph molg,
                           final AtomLabeller alabeller, final double[] bwght, final MDocument doc) {

        final int atomIndex = umol.indexOf(a);
        final DPoint3 p = screenCoords[atomIndex];
        final RenderingStyle style = RenderingStyle.get(common.getDispopts());

        // Ball and spacefill images are centered on the atom. Ball-and-stick uses the ball radius
        // of the atom; spacefill divides the common ball radius back out, leaving the covalent
        // radius times the scale.
        if (style.equals(RenderingStyle.BALLSTICK) || style.equals(RenderingStyle.SPACEFILL)) {
            final Image img = getBallImage(a, molg, getScale());
            if (img != null) {
                double r = getBallRadiusOfAtom(a);
                if (!style.equals(RenderingStyle.BALLSTICK)) {
                    r /= common.getBallRadius();
                }
                final int w = (int) (2 * r + 0.5);
                final int x = (int) Math.round(p.x - r);
                final int y = (int) Math.round(p.y - r);
                g.drawImage(img, x, y, w, w, null);
            }
        }

        final int labelit = alabeller.getLabelVisibility(a);
        // Electron properties that are nonzero and above -3 count as shown lone pairs, as do
        // positive radical values.
        final boolean showLonePairs = a.getElectronProp() != 0 && a.getElectronProp() > -3;
        final boolean showRadical = a.getRadicalValue().getIntValue() > 0;
        Area atomLabelArea = new Area(new Rectangle2D.Double(p.x, p.y, 1, 1));

        // The no-label branch only marks the atom: in wire-knobs style it draws a fogged square
        // 2w+1 pixels wide (3 pixels for w = 1). It also clears the atom's label corners and
        // electron-flow caches.
        if (labelit == 0 && atomIndex < 0 && !showLonePairs && !showRadical) {
            if (style.equals(RenderingStyle.WIREKNOBS)) {
                final Color color = getColor(a, doc);
                GraphicsUtil.setColor(g, color, getBackground(),
                        screenCoords[atomIndex].z, minScreenZ,
                        maxScreenZ, getFogFactor());
                final int w = getLineThicknessAsInt();
                g.fillRect((int) Math.round(p.x - w),
                        (int) Math.round(p.y - w), 2 * w + 1, 2 * w + 1);
            }

            a.setCorners(0, 0, 0, 0);
            resetAtomsTemporaryEflowProperties(a, doc);

        } else {
            final String atomSymbol = alabeller.createTheActuallyPaintedLabel(a, transformations.getViewTransform());
            if (atomSymbol.length() != 0) {
                atomLabelArea = paintAtomLabel(g, a, atomIndex, atomSymbol, p, bwght, style, doc);
            } else if (a.isSelected() && a.getAtno() != MolAtom.RGROUP_ATTACHMENT) {
                final Color selectionColor = a.hasValenceError() ? Color.RED : getColors().getSelectionColor();
                final Color old = g.getColor();
                GraphicsUtil.setColor(g, selectionColor, getBackground(),
                        screenCoords[atomIndex].z, minScreenZ,
                        maxScreenZ, getFogFactor());
                hilitPoint(a.getLocation(), common.getBallRadius() / 2, true, g);
                g.setColor(old);
            }
            // Bit 2 of the visibility value adds extra labels positioned around the label area.
            if ((labelit & 2) != 0) {
                paintExtraLabels(g, a, atomLabelArea, alabeller.getExtraLabels(a, atomIndex));
            }
            // Cached electron-flow positions are kept only for atoms that still need lone pairs or
            // radicals painted.
            if (!isLonePairPainterNeeded(a, atomIndex, molg)) {
                resetAtomsTemporaryEflowProperties(a, doc);
            }
        }

        // The charge sign is measured first, so lone pairs can avoid it. The charge itself is
        // painted last, outside the label area.
        final Area chargeSign = ChargeSignFactory.createChargeSign(a.getCharge(),
                getFontSettings(g).getSmallFont(), g.getFontRenderContext(), common.isChargeWithCircle());

        calculateLonePairs(g, doc, molg, a, atomLabelArea, chargeSign);
        paintChargeToAtom(g, a, getColor(a, doc), atomLabelArea, doc);
    }

    private boolean isLonePairPainterNeeded(final MolAtom a, final int atomIndex, final MoleculeGraph molg) {
        final int dispopts = common.getDispopts();
        int lonePairCount = 0;
        final boolean lonePairVisible = (dispopts & 0x1000000) != 0;
        if (lonePairVisible) {
            final boolean lonePairAutocalc = (dispopts & 0x8000000) != 0;
            // Same count rule as calculateLonePairs: nothing when hidden, the computed count with
            // auto-calculation, otherwise the atom's electron property.
            lonePairCount = lonePairAutocalc ? molg.getLonePairCount(atomIndex) : a.getElectronProp();
        }
        if (lonePairCount < 0) {
            if (lonePairCount == -1) {
                lonePairCount = 1;
            } else {
                lonePairCount = 0;
            }
        }
        boolean lonePairPainterNeeded = false;
        if (lonePairCount > 0 || a.getRadicalValue().getIntValue() != 0
                || MElectronContainer.collectLonePairContainersOfAtom(a).size() > 0) {
            lonePairPainterNeeded = true;
        }
        return lonePairPainterNeeded;
    }

    private void resetAtomsTemporaryEflowProperties(final MolAtom a, final MDocument doc) {
        // The cached lone-pair and radical positions are cleared, and every electron flow pointing
        // at the atom is reset, so their end points are worked out again.
        a.storeTemporaryObject("lonePairCoords", null);
        a.storeTemporaryObject("radicalCoords", null);
        a.storeTemporaryObject("lonePairRealCoords", null);
        a.storeTemporaryObject("radicalState", null);
        a.storeTemporaryObject("lonePairState", null);
        for (final MEFlow eFlow : MEFlow.getEFlowsToAtom(a)) {
            eFlow.resetBaseElectronContainer(a, doc);
            eFlow.setSkipsToEndPoints();
        }
    }

    /**
     * Paints charge value on atom if there is charge set on atom.
     *
     * @param g graphics
     * @param a atom to paint charge to
     * @param newColor color to paint
     * @param atomLabelArea area of the atom label (other objects have
     *        to avoid this area)
     * @param doc document of the atom
     */
    private void paintChargeToAtom(final Graphics2D g, final MolAtom a, final Color newColor,
                                   final Area atomLabelArea, final MDocument doc) {
        final Color oldColor = g.getColor();
        g.setColor(newColor);
        // The charge is painted only when the atom has one and ChargePainter allows it. The color
        // set above is restored afterwards either way.
        if (a.hasCharge() && ChargePainter.isChargeVisible(a)) {
            final FontSettings fontSettingsForAtom = getFontSettingsForAtom(g, a, doc);
            final ChargePainter chp = new ChargePainter(g, transformations.getTransformMatrix(),
                    fontSettingsForAtom, common.isChargeWithCircle(), atomLabelArea);
            chp.paintChargeToAtom(a);
        }
        g.setColor(oldColor);
    }

    private void paintExtraLabels(final Graphics2D g, final MolAtom a, final Area patch, final String extraLabel) {
        // The bound provider positions each extra label relative to the label patch's bounds. Each
        // one is then painted in its own color.
        final List<ExtraLabelData> extraLabels = boundProvider.calculateExtraLabelsToPaint(a, extraLabel, getColors(),
                patch.getBounds2D(), getFontSettings(g), getScale());

        for (ExtraLabelData e : extraLabels) {
            TeXGraphics labelGraphics = TeXGraphicsFactory.getTeXGraphics(e.getConfig());
            labelGraphics.paintComponent(e.getLocation(), g, e.getColor(), null);
        }
    }

    private Area paintAtomLabel(final Graphics2D g, final MolAtom a, final int atomIndex,
                                final String atomSymbol, final DPoint3 p, final double[] bondWeights,
                                final RenderingStyle style, final MDocument doc) {

        final ColorCollection colors = getColors();
        final FontSettings currentFontSettings = getFontSettingsForAtom(g, a, doc);
        final LabelPosition pos = atomLabeller.getLabelPosition(a, transformations.getViewTransform());

        final TeXGraphicsConfiguration symbolConf = new TeXGraphicsConfiguration(a, atomSymbol, currentFontSettings, pos);
        final TeXGraphics symbolGraphics = TeXGraphicsFactory.getTeXGraphics(symbolConf);

        final int dispopts = common.getDispopts();
        final int wsym = symbolGraphics.getBounds(new Point2D.Double()).width;
        final int ascent = (int) currentFontSettings.getAscent(null, FontType.Normal);
        final int descent = (int) currentFontSettings.getDescent(null, FontType.Normal);
        final int h = currentFontSettings.getHeight(null, FontType.Normal);

        // In sticks style or lower, bond weights decide which side of the atom the label leans to.
        if (style.lessOrEquals(RenderingStyle.STICKS)) {
            MoleculePaintingUtil.bondweights(a, bondWeights, atomSymbol, transformations.getViewTransform());
        }

        int xl = (int) Math.round(p.x);
        if (atomSymbol.length() > 0) {
            // The left edge shifts with the first bond weight. For a label 20 pixels wide, weight
            // 0 gives p.x-10 (centered), -1 gives p.x, and 1 gives p.x-20.
            xl = (int) Math.round(p.x - 0.5 * wsym * (bondWeights[0] + 1));
        }

        final int yl = (int) Math.round(p.y + 0.3 * h);
        final boolean selected = a.isSelected();
        final boolean valenceErr = showValenceErrorMark(a);

        // The label background is red for a selected atom with a valence error, the selection
        // color for other selected atoms, and the background color otherwise. It is fogged, and
        // textDrawClipColor may take it from g below.
        Color color = selected ? (valenceErr ? Color.red : colors.getSelectionColor()) : colors.getBackground();

        GraphicsUtil.setColor(g, color, getBackground(),
                screenCoords[atomIndex].z, minScreenZ,
                maxScreenZ, getFogFactor());

        // The label box is mapped back to molecule space and then through the view transform alone
        // before being stored as the atom's corners.
        final DPoint3 nw = calcMolP(xl, yl - ascent);
        final DPoint3 se = calcMolP(xl + wsym, yl + descent);

        transformations.getViewTransform().transform(nw);
        transformations.getViewTransform().transform(se);

        a.setCorners(nw.x, nw.y, se.x, se.y);

        Color textDrawClipColor = null;

        // A label background is cleared for labelled bonded atoms in sticks style or lower, or for
        // any selected atom. Unselected numbered attachment points, multicenter members and atoms
        // marked by the checker, directly or as bond ends, keep theirs.
        if (style.lessOrEquals(RenderingStyle.STICKS) && a.getBondCount() != 0 && !atomSymbol.equals("") || selected) {
            final MoleculeGraph molg = doc == null ? null : doc.getMainMoleculeGraph();
            boolean toClear = true;
            if (!selected && a.getAtno() == MolAtom.RGROUP_ATTACHMENT && a.getRgroupAttachmentPointOrder() > 0) {
                toClear = false;
            }

            if (!selected && molg != null && molg instanceof Molecule) {
                final Molecule mol = (Molecule) molg;
                final Sgroup sg = mol.findSmallestSgroupContaining(a);
                if (sg != null && sg.getSgroupType().equals(SgroupType.MULTICENTER)) {
                    toClear = false;
                }
            }

            if (doc != null) {
                final MDocument.CheckerMark[] marks = doc.getCheckerMarks();
                if (marks != null) {
                    for (int i = 0; i < marks.length && toClear; i++) {
                        final MolAtom[] atoms = marks[i].getAtoms();
                        if (atoms != null) {
                            for (int j = 0; j < atoms.length && toClear; j++) {

                                if (molg != null && a == (molg.findAtomClone(atoms[j]))) {
                                    toClear = false;
                                }
                            }
                        }

                        if (toClear) {
                            final MolBond[] bonds = marks[i].getBonds();
                            if (bonds != null) {
                                for (int j = 0; j < bonds.length && toClear; j++) {
                                    final MolBond bond = bonds[j];
                                    if (molg != null && (a == molg.findAtomClone(bond.getAtom1())
                                            || a == molg.findAtomClone(bond.getAtom2()))) {
                                        toClear = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (toClear) {
                // Selected or erroneous atoms use the fogged color already on g. An amino acid
                // sgroup atom with free attachment points uses the purple highlight in amino acid
                // mode. Others use the background unless transparent.
                if (selected || valenceErr) {
                    textDrawClipColor = g.getColor();
                } else {
                    if (common.isAminoAcidModeOn() && a instanceof SgroupAtom && ((SgroupAtom) a).getSgroup().getFreeAttachmentPointCount() > 0) {
                        textDrawClipColor = COLOR_HIGHLIGH;
                    } else {
                        if (!isTransparent) {
                            textDrawClipColor = getBackground();
                        }
                    }
                }
            }
        }

        color = colors.getForeground();

        // Unselected atoms in sticks style or lower are drawn in their own atom color; selected
        // atoms use the foreground color.
        if (!selected && style.lessOrEquals(RenderingStyle.STICKS)) {
            color = getColor(a, doc);
        }

        // With that display option bit set, the label color is fogged halfway toward the
        // background.
        if ((dispopts & 0x40000000) != 0) {
            color = GraphicsUtil.applyFog(color, getBackground(), 0.5);
        }


        Composite comp = g.getComposite();
        // When PNG transparency is on, the SrcOut composite is used for the label, and the
        // original composite is restored after painting.
        if (common.getPngTransparency()) {
            g.setComposite(AlphaComposite.SrcOut);
        }

        GraphicsUtil.setColor(g, color, getBackground(),
                screenCoords[atomIndex].z, minScreenZ,
                maxScreenZ, getFogFactor());

        // In transparent mode no background is filled behind the label, so only the glyphs are
        // drawn.
        symbolGraphics.paintComponent(p.toPoint2D(), g, g.getColor(), isTransparent() ? null : textDrawClipColor);

        Area patch = symbolGraphics.getPatch(p.toPoint2D());


        // In transparent mode every painted label patch is collected for setExtraClips. The list
        // is cleared on reallocation and in removeExtraClips.
        if (isTransparent()) {
            coveringLabels.add(patch);
        }

        // A red underline marks a valence error only on unselected atoms, since selected ones
        // already show it as a red background.
        if (valenceErr && !selected) {
            drawValenceErrorFeedback(g, atomIndex, symbolGraphics.getBounds2D(p.toPoint2D()));
        }

        g.setComposite(comp);


        return patch;
    }

    private Area createAtomLabelArea(final MolAtom atom, final MDocument doc) {
        // Indexes screenCoords through the document's main graph, so a prior paint must have
        // filled them for that graph.
        final MoleculeGraph umol = doc.getMainMoleculeGraph();
        final int atomIndex = umol.indexOf(atom);
        final DPoint3 screenCoord = screenCoords[atomIndex];

        // Atoms without a visible label get a one-pixel area at their screen position.
        if (!shouldCreateAtomLabel(atom, atomIndex)) {
            return new Area(new Rectangle2D.Double(screenCoord.x, screenCoord.y, 1, 1));
        }

        final String atomSymbol = atomLabeller.createTheActuallyPaintedLabel(atom, transformations.getViewTransform());
        if (atomSymbol.length() == 0) {
            return new Area(new Rectangle2D.Double(screenCoord.x, screenCoord.y, 1, 1));
        }

        final LabelPosition pos = atomLabeller.getLabelPosition(atom, transformations.getViewTransform());
        final FontSettings currentFontSettings = getFontSettingsForAtom(null, atom, doc);

        final TeXGraphicsConfiguration symbolConf = new TeXGraphicsConfiguration(atom, atomSymbol, currentFontSettings, pos);
        final TeXGraphics symbolGraphics = TeXGraphicsFactory.getTeXGraphics(symbolConf);

        return symbolGraphics.getPatch(screenCoord.toPoint2D());
    }

    private boolean shouldCreateAtomLabel(final MolAtom atom, final int atomIndex) {
        final int labelIt = atomLabeller.getLabelVisibility(atom);
        final boolean showLonePairs = atom.getElectronProp() != 0 && atom.getElectronProp() > -3;
        final boolean showRadical = atom.getRadicalValue().getIntValue() > 0;

        // This is the exact complement of the no-label test in paintAtom, so both methods agree on
        // which atoms have a label area.
        return labelIt != 0 || atomIndex >= 0 || showLonePairs || showRadical;
    }

    private FontSettings getFontSettingsForAtom(final Graphics2D g, final MolAtom a, final MDocument doc) {
        return common.getAtomSetFontSettings(a, doc, getScale(), g, getFontSettings(g));
    }

    private void drawValenceErrorFeedback(final Graphics2D graphics, final int atom_index, final Rectangle2D labelBounds) {
        final Graphics2D g = (Graphics2D) graphics.create();
        // A red line, fogged by depth, is drawn along the bottom of the label bounds at the
        // current line thickness, on a copy of the graphics.
        GraphicsUtil.setColor(g, Color.red, getBackground(),
                screenCoords[atom_index].z, minScreenZ,
                maxScreenZ, getFogFactor());
        final int labelY = (int) labelBounds.getMaxY();
        g.setStroke(new BasicStroke((float) common.getLineThicknessForScale(getScale()), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine((int) labelBounds.getMinX(), labelY, (int) labelBounds.getMaxX(), labelY);
        g.dispose();
    }

    private boolean showValenceErrorMark(final MolAtom a) {
        // Marks show when valence and general error display are both on, or when valence errors
        // are enabled for the view. Sgroup atoms take the error state of their whole sgroup graph.
        final boolean valenceErrorShowEnabled = common.isValenceErrorVisible()
                && common.isErrorVisible()
                || common.isValenceErrorVisibleInView();

        final boolean atomHasValenceError = a instanceof SgroupAtom ? ((SgroupAtom) a).getSgroup()
                .getSgroupGraph().hasValenceError()
                : a.hasValenceError();
        return valenceErrorShowEnabled && atomHasValenceError;
    }

    /**
     * Draws lone pairs and radicals of Atom <code>a</code>.
     *
     * @param g graphics
     * @param a atom
     * @param lp lone pair count
     * @param implh valid if implicit hydrogen's are shown
     * @param atomLabelArea area of the atom label
     * @param chargeSign area of the charge sign
     */
    private void calcLonePairsAndRadicals(final Graphics2D g, final MolAtom a, final int lp,
                                          final boolean implh, final Area atomLabelArea, final Area chargeSign) {
        LonePairCalculator.calculateLonePairsAndRadicals(g, a, this, lp, implh, atomLabelArea, chargeSign);
    }

    private void paintBondLabels(final Graphics2D g, final MoleculeGraph mol) {
        final ColorCollection colors = getColors();
        MoleculeGraph molg = mol.getGraphUnion();

        // With R-group definitions hidden, only the root's bonds are labelled.
        if (mol instanceof RgMolecule && !common.isRgDefinitionVisible()) {
            final RgMolecule molr = (RgMolecule) mol;
            molg = molr.getRootG();
        }

        for (int i = 0; i < molg.getBondCount(); i++) {
            final MolBond b = molg.getBond(i);

            final String s = createBondLabel(b, molg, new StringBuilder());
            if (s != null) {
                final MolAtom a1 = b.getAtom1();
                final MolAtom a2 = b.getAtom2();
                final DPoint3 p1 = screenCoords[molg.indexOf(a1)];
                final DPoint3 p2 = screenCoords[molg.indexOf(a2)];
                final double dx = p2.x - p1.x;
                final double dy = p2.y - p1.y;
                final double dr = Math.sqrt(dx * dx + dy * dy);
                // The unit normal is turned to point right on screen. For a bond from (0,0) to
                // (10,0) the label goes below the midpoint; for a vertical bond it goes to the
                // right.
                double nx = -dy / dr;
                double ny = dx / dr;
                if (nx < 0.0) {
                    nx = -nx;
                    ny = -ny;
                }
                // The label sits 2.4 bond spacings, scaled to pixels, away from the bond midpoint.
                final double r = 2.4 * common.getBondSpacing() * getScale();
                final double x0 = 0.5 * (p1.x + p2.x);
                final double y0 = 0.5 * (p1.y + p2.y);
                final double x = x0 + nx * r;
                final double y = y0 + ny * r;
                // The label uses the selection color only when both atoms are selected, and it is
                // fogged by the first atom's depth.
                Color c = a1.isSelected() && a2.isSelected() ? colors
                        .getSelectionColor() : colors.getForeground();
                c = GraphicsUtil.applyFog(c, getBackground(), GraphicsUtil.calcFogFactor(screenCoords[molg.indexOf(a1)].z, minScreenZ, maxScreenZ, getFogFactor()));


                TeXGraphicsConfiguration tgc = new TeXGraphicsConfiguration(null, s, getFontSettings(g), LabelPosition.CENTER);
                TeXGraphics tg = TeXGraphicsFactory.getTeXGraphics(tgc);

                double textHeight = tg.getBounds2D(new Point2D.Double()).getHeight();
                // The text is moved down by its height and drawn centered without background
                // clearing.
                drawTextWithoutFormatting(g, x, y + textHeight, HALIGN_CENTER, c, s, false);
            }
        }
    }

    private void paintBond(final Graphics2D g, final List<Object> objs, final int i, final MoleculeGraph mol) {
        final MolBond bond = (MolBond) objs.get(i);

        final MolAtom atom1 = bond.getAtom1();
        final MolAtom atom2 = bond.getAtom2();

        // A plain bond between two sgroup atoms that the helper accepts is not drawn here; the
        // helper paints it later. Bold or stereo bonds are always drawn here.
        if ((atom1 instanceof SgroupAtom)
                && (atom2 instanceof SgroupAtom) && !bond.isBold()
                && (bond.getFlags() & MolBond.STEREO_MASK) <= 0
                && aminoAcidBonds.registerSgroupBond((SgroupAtom) atom1, (SgroupAtom) atom2, bond)) {
            // bond between sgroupatoms is not painted (done with the sgroup
            // helper) except for flat bold bonds
            return;
        }
        final DPoint3 location1 = new DPoint3(atom1.getLocation());
        final DPoint3 location2 = new DPoint3(atom2.getLocation());
        calcGP(location1);
        calcGP(location2);
        Shape savedClip = null;

        // Crossing gaps are cut only in styles below sticks, for molecules under 300 bonds, and
        // not for bonds between two sgroup atoms.
        if (RenderingStyle.get(common.getDispopts()).lt(RenderingStyle.STICKS)
                && mol.getBondCount() < 300
                && !(atom1 instanceof SgroupAtom 
                && atom2 instanceof SgroupAtom)) {
            savedClip = coverCrossingBonds(g, mol, objs, bond, i, atom1, atom2, mol.indexOf(atom1),
                    mol.indexOf(atom2));
        }
        // new bond painting
        final BondConfigurer configuration = new BondConfigurer(getScale(), common, gpCalc, getFontSettings(g), getColors(), minScreenZ, maxScreenZ);
        final BondRepresentation bondRepresentation = createBondRepresentation(bond, configuration);
        if (bondRepresentation != null) {
            // The bond is drawn first and its decorators on top of it. The clip changed by
            // coverCrossingBonds is then restored, with the PDF transform reset again.
            bondRepresentation.paint(g);
            paintBondDecorators(g, bond, configuration);

            if (savedClip != null) {
                if (VectorGraphicsUtil.isPDFGraphics(g)) {
                    g.setTransform(new AffineTransform());
                }
                g.setClip(savedClip);
            }
        } else {
            // A bond for which the factory gives no representation is reported on standard error
            // and then stops painting with an exception.
            System.err.println("Still using old bond painting between atoms "
                    + atom1 + " (" + (1 + mol.indexOf(atom1)) + ") and " + atom2 + " ("
                    + (1 + mol.indexOf(atom2)) + ") " + bond.toString());
            throw new RuntimeException("Bond missing graphical representation between "
                    + atom1 + " (" + (1 + mol.indexOf(atom1)) + ") and " + atom2 + " ("
                    + (1 + mol.indexOf(atom2)) + ") " + bond.toString());
        }
    }

    private BondRepresentation createBondRepresentation(final MolBond bond, final BondConfigurer config) {
        // Bonds in aromatic rings use the ring-specific shape, so they match the ring circle drawn
        // later.
        if (aromaticRingPainter.isRingBond(bond)) {
            return BondRepresentationFactorySelector.createBondShapeForAromaticRingBond(bond, config);
        } else {
            return BondRepresentationFactorySelector.createBondShape(bond, config);
        }
    }

    private void paintBondDecorators(final Graphics2D g, final MolBond bond, final BondConfigurer config) {
        for (final BondDecorator decorator : BondDecoratorFactory.getDecoratorsFor(bond)) {
            decorator.decorateBond(bond, config, g);
        }
    }

    private double getFogFactor() {
        if (!isFogApplicable) {
            return 0;
        }

        // With no depth, fog is 0. Otherwise the size bucket is scaled by the common percentage;
        // for example 60 atoms at 50 percent gives 0.75 × 0.5 = 0.375.
        return getBasicFogFactor() * common.getFogFactor() / 100d;
    }

    private double getBasicFogFactor() {
        final int atomCount = screenCoords.length;
        // Fog grows with atom count: 0.25 under 10 atoms, 0.5 under 50, 0.75 under 200, and 1 from
        // 200 up.
        if (atomCount < 10) {
            return 0.25d;
        }
        if (atomCount >= 10 && atomCount < 50) {
            return 0.5d;
        }
        if (atomCount >= 50 && atomCount < 200) {
            return 0.75d;
        }
        if (atomCount >= 200) {
            return 1d;
        }
        return 0d;
    }

    /**
     * Paints order symbol near to atom.
     *
     * @param g graphics
     * @param order order of an attachment point
     * @param fillColor fill color of circle
     * @param borderColor border color of circle
     * @param atomColor color of atom
     * @param pixelP order symbol location in pixel coordinates
     */
    private void paintOrderSymbol(final Graphics2D g, final int order,
                                  final Color fillColor, final Color borderColor, final Color atomColor,
                                  final DPoint3 pixelP) {
        // The order sits in a disc whose radius is the font size divided by 1.4 and halved. The
        // number is centered horizontally, and its baseline is moved so that the digit's middle
        // meets the point.
        paintAtomShadow(g, pixelP, fillColor, borderColor, 1.4);
        g.setFont(getFontSettings(g).getSmallFont());
        final Color oldColor = g.getColor();
        g.setColor(atomColor);
        final Rectangle2D orderBounds = getFontSettings(g).getBounds(String.valueOf(order), FontType.Small);
        final float orderAscent = getFontSettings(g).getAscent(String.valueOf(order), FontType.Small);
        final float orderDescent = getFontSettings(g).getDescent(String.valueOf(order), FontType.Small);
        drawString(
                g,
                String.valueOf(order),
                (int) Math.ceil(pixelP.x - orderBounds.getWidth() / 2),
                (int) Math.floor(pixelP.y + orderAscent / 2 - orderDescent / 2));
        g.setColor(oldColor);
    }

    private Rectangle2D getTextBounds(final Graphics2D g, final String s) {
        final TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(null,
                s, getFontSettings(g),  LabelPosition.CENTER);
        final TeXGraphics texG = TeXGraphicsFactory.getTeXGraphics(conf);
        // Bounds of the text laid out as a centered TeX label at the origin.
        return texG.getBounds2D(new Point2D.Double());
    }

    /**
     * Draw string without subscript at the given point.
     *
     * @param g Graphics
     * @param p molecule coordinate of text start point
     * @param s string to display
     */

    public void drawTextNoSubscript(final Graphics2D g, final DPoint3 p, final String s) {

        // p is changed in place into screen coordinates. The text's top is then placed at that
        // point by moving up by the ascent.
        transformations.transform(p);

        drawTextWithoutFormatting(g, p.x, p.y - getFontSettings(g).getAscent(s, FontType.Normal), 0, null, s, !isTransparent());
    }

    /**
     * Draws a string directly in screen coordinates.
     *
     * @param g graphics
     * @param x (screen) x coordinate of the string
     * @param y (screen) y coordinate of the string
     * @param s string to display
     * @param clearBackground true if the background rectangle area should be
     *        cleared by background color
     */
    private void drawTextWithoutFormatting(final Graphics2D g, final double x, final double y, final int align,
                                           final Color color, final String s, final boolean clearBackground) {

        final SimpleTeXDocument std = new SimpleTeXDocument(s);
        // Automatic formatting is turned off, so the text is shown as given.
        std.disableAutoFormatting();
        drawText(g, x, y, align, color, std, s, clearBackground);
    }

    private void drawText(final Graphics2D g, final double x, final double y, final int align,
                          final Color color, final SimpleTeXDocument doc, final String source,
                          final boolean clearBackground) {

        final Color prevcolor = g.getColor();

        // Asking for the ascent also makes sure the cached font settings exist, which the next
        // line reads straight from paintSettings.
        final int ascent = (int) getFontSettings(g).getAscent(doc.getDeFormattedContent(), FontType.Normal);
        final SimpleTeXGraphics texG = new SimpleTeXGraphics(doc, paintSettings.getFontSettings(), source);
        final int w = texG.getBounds(new Point2D.Double()).width;
        final int h = texG.getBounds(new Point2D.Double()).height;
        // With HALIGN_CENTER, x is used as given; otherwise x moves right by half the width. With
        // VALIGN_CENTER, the text is centered on y. For w=40, h=20, ascent 15 at (100,50) with
        // VALIGN_CENTER only, the location is (120,35).
        final int textCoordX = (int) ((align & HALIGN_CENTER) != 0 ? Math.round(x)
                : Math.round(x + 0.5 * w));
        final int textCoordY = (int) ((align & VALIGN_CENTER) != 0 ? Math.round(y - 0.5
                * h + ascent) : Math.round(y));

        final Point2D.Double location = new Point2D.Double(textCoordX,
                textCoordY - h);
        texG.setLocation(location);
        g.setColor(color != null ? color : prevcolor);

        Composite comp = g.getComposite();
        if (common.getPngTransparency()) {
            g.setComposite(AlphaComposite.SrcOut);
        }
        // Clearing fills the text area with the graphics background; otherwise only the glyphs are
        // drawn.
        if (clearBackground) {
            texG.paintComponent(location, g, g.getColor(), g.getBackground());
        } else {
            texG.paintComponent(location, g, g.getColor(), null);
        }
        g.setComposite(comp);
        g.setColor(prevcolor);
    }

    /**
     * Calculates the crossing of two bond.
     *
     * @param umol Molecule to check for the crossing and atom indexation
     * @param b a bond
     * @param bb another bond
     * @return the crossing point; null, if no crossing
     */
    public static DPoint3 crossing(final MoleculeGraph umol, final MolBond b, final MolBond bb) {

        final MolAtom a1 = b.getAtom1();
        final MolAtom a2 = b.getAtom2();
        final int index1 = umol.indexOf(a1);
        final int index2 = umol.indexOf(a2);
        // This public form works on molecule coordinates, because no screen coordinate array is
        // passed.
        return crossing(umol, bb, a1, a2, index1, index2, null);
    }

    /**
     * Calculates the crossing of two bond.
     *
     * @param umol Molecule to check for the crossing and atom indexation
     * @param bb another bond
     * @param a1 one atom of the first bond
     * @param a2 another atom of the first bond
     * @param index1 index of the first atom of the bond
     * @param index2 index of the second atom of the bond
     * @param scrcoords screen coordinates of the atoms, or null to use the atom locations
     * @return the crossing point; null, if no crossing
     */
    private static DPoint3 crossing(final MoleculeGraph umol, final MolBond bb, final MolAtom a1, final MolAtom a2,
                                    final int index1, final int index2, final DPoint3[] scrcoords) {

        final MolAtom aa1 = bb.getAtom1();
        final MolAtom aa2 = bb.getAtom2();

        // Bonds sharing an atom never count as crossing, and neither do bonds with an atom outside
        // umol.
        if (a1 == aa1 || a1 == aa2 || a2 == aa1 || a2 == aa2) {
            return null;
        }
        final int ii1 = umol.indexOf(aa1);
        final int ii2 = umol.indexOf(aa2);

        if ((index1 < 0) || (index2 < 0) || (ii1 < 0) || (ii2 < 0)) {
            return null;
        }

        DPoint3 p1, p2, q1, q2;

        if (scrcoords != null) {
            p1 = scrcoords[index1];
            p2 = scrcoords[index2];
            q1 = scrcoords[ii1];
            q2 = scrcoords[ii2];
        } else {
            p1 = a1.getLocation();
            p2 = a2.getLocation();
            q1 = aa1.getLocation();
            q2 = aa2.getLocation();
        }

        // If the second bond is vertical, the roles are swapped, so that its x extent can be used
        // as a divisor below.
        if (q2.x - q1.x == 0) { // avoid division by 0
            final DPoint3 t1 = p1;
            final DPoint3 t2 = p2;
            p1 = q1;
            p2 = q2;
            q1 = t1;
            q2 = t2;
        }

        // t is where the crossing lies along the first bond, from the line-line intersection
        // formula. A zero denominator means parallel lines, so the result is null.
        final double f = (p1.y - q1.y) * (q2.x - q1.x) - (p1.x - q1.x)
                * (q2.y - q1.y);
        final double g = (p2.x - p1.x) * (q2.y - q1.y) - (p2.y - p1.y)
                * (q2.x - q1.x);
        if (g == 0) {
            return null;
        }
        final double t = f / g;
        double d = q2.x - q1.x;

        // The crossing must fall strictly inside the first bond, and its x offset tt must fall
        // strictly inside the second bond's x span. For (0,0)-(2,2) against (0,2)-(2,0): t = 0.5,
        // tt = 1 within 0..2, giving (1,1).
        if ((t <= 0) || (t >= 1.0d) || (d == 0.0d)) {
            return null;
        }
        double tt = (p1.x - q1.x) + t * (p2.x - p1.x);
        if (d < 0) {
            tt = -tt;
            d = -d;
        }

        if ((tt <= 0) || (tt >= d)) {
            return null;
        }

        return new DPoint3(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y),
                p1.z + t * (p2.z - p1.z));
    }

    /**
     * Creates the label to show next to a bond from the bond's data.
     *
     * @param b Bond to check for the parameters
     * @param mol molecule of the bond
     * @param sbuilder builder to collect the label in
     *
     * @return String of the parameters, null, if these parameters are not include
     *         int the bond
     */
    private String createBondLabel(final MolBond b, final MoleculeGraph mol, final StringBuilder sbuilder) {

        // The builder is emptied first, so a reused builder starts clean.
        sbuilder.setLength(0);

        final int dispopts = common.getDispopts();
        final int flags = b.getFlags();
        final int stereo2 = flags & MolBond.STEREO2_MASK;
        // The parts are added in a fixed order: unspecified cis/trans, ring or chain topology,
        // E/Z, atropisomer, length, query string, parity mark, then visible properties. The
        // separators between them differ.
        if ((stereo2 & MolBond.CTUNSPEC) != 0) {
            sbuilder.append("C/T?");
        }

        // ring or path (chain)
        final int topology = flags & MolBond.TOPOLOGY_MASK;
        if (topology != 0) {
            if (sbuilder.length() != 0) {
                sbuilder.append(' ');
            }
            sbuilder.append(topology == MolBond.TOPOLOGY_RING ? "rng" : "chn");
        }
        // if option for paint EZ is set and it has value paint it
        if ((dispopts & 0x10000) != 0) {
            final int ez = mol.getEZStereo(b).getIntValue();
            if (ez != 0) {
                if (sbuilder.length() != 0) {
                    sbuilder.append('\n');
                }
                // An E/Z value of 128 shows (Z), 64 shows (E), and any other nonzero value shows
                // (?), all in small TeX text.
                sbuilder.append(ez == 128 ? "\\small{(Z)}"
                        : ez == 64 ? "\\small{(E)}" : "\\small{(?)}");
            }
        }

        // add atropisomerisation
        if (atrops.get(b) != null) {
            sbuilder.append(atrops.get(b));
        }

        // if option for paint bond length is set than paint it
        if ((dispopts & 0x2000) != 0) {
            if (sbuilder.length() != 0) {
                sbuilder.append(' ');
            }
            // The length is rounded to two decimals; for example 1.5349 shows as 1.53.
            final double length = Math.round(b.getLength() * 100d);
            sbuilder.append(String.valueOf(length / 100d));
        }

        final MolAtom a1 = b.getAtom1();
        final MolAtom a2 = b.getAtom2();

        final String querystr = b.getQuerystr();
        if (querystr != null) {
            sbuilder.append(querystr);
        }

        final int stereo1 = flags & MolBond.STEREO1_MASK;
        if (stereo1 == MolBond.DOWN || stereo1 == MolBond.UP) {
            // if it does not point from parity atom to neighbor then
            // it's not a bond on which parity atom is at the starting side
            final MolAtom parityatom = b.getStereo1(a1) == stereo1 ? a1 : a2;
            final int unspecparity = parityatom.getFlags() & 4;
            if (unspecparity == 4) {
                sbuilder.append("?");
            }
        }
        // Properties whose keys are marked non-visible are left out. A ';' separates the rest from
        // earlier parts only when both are present.
        if (b.propertyCount() > 0) {
            final Set<Map.Entry<String, Object>> props = new HashSet<Map.Entry<String, Object>>();
            for (final Map.Entry<String, Object> entry : b.propertySet()) {
                if (!NonVisiblePropertyKey.isNonVisiblePropertyKey(entry.getKey())) {
                    props.add(entry);
                }
            }
            if (sbuilder.length() != 0 && props.size() > 0) {
                sbuilder.append(';');
            }
            sbuilder.append(StringUtil.toSeparatedValues(props));
        }
        // null means there is nothing to show, and paintBondLabels then skips the bond.
        return sbuilder.length() != 0 ? sbuilder.toString() : null;
    }

    /**
     * Calculates the atropisomerisation information for painting
     *
     * @param molgraph the molecule containing these atropisomerisated bonds
     */
    private void calculateAtropInformation(final MoleculeGraph molgraph) {
        // Cleared on every call, so labels from an earlier molecule never remain. New ones are
        // computed only when isMPVisible is true.
        atrops.clear();
        if (common.isMPVisible()) {
            final ArrayList<CIPStereoDescriptorIface> stereos = new ArrayList<CIPStereoDescriptorIface>();
            stereos.addAll(CIPStereoCalculator.calculateCIPStereoDescriptors(molgraph));
            for (final CIPStereoDescriptorIface cipsd : stereos) {
                if (cipsd.getType() == CIPStereoDescriptorIface.CIPType.ATROP) {
                    // The two stereo-active atoms of each atropisomer descriptor identify the
                    // bond, which is labelled (value), or (?) when the value is unknown.
                    final MolAtom a1 = molgraph.getAtom(cipsd.getStereoActiveParts()[0].getStereoActiveAtom());
                    final MolAtom a2 = molgraph.getAtom(cipsd.getStereoActiveParts()[1].getStereoActiveAtom());
                    final MolBond bond = a1.getBondTo(a2);
                    final CIPStereoDescriptorIface.CIPValue atrop = cipsd.getStereoValue();
                    final String atropValue = atrop == CIPStereoDescriptorIface.CIPValue.AtropStereoValue.UNKNOWN ? "?"
                            : atrop.toString();
                    atrops.put(bond, "\\small{(" + atropValue + ")}");
                }
            }
        }
    }

    public void resetFonts() {
        // Only the cache is cleared; getFontSettings rebuilds it on next use at the then-current
        // scale.
        setFontSettings(null);
    }

    /**
     * Creates a font of a particular style and size from the base font.
     *
     * @param style font style of set font (BOLD, etc)
     * @param size font size
     * @param common common rendering parameters
     * @return created font
     */
    public static Font makeFont(final int style, final int size, final MolPainterCommon common) {
        return common.getBaseFontSettings().getFont().deriveFont(style, size);
    }

    private int getDim(final MoleculeGraph mol, final int opts) {
        return getDim(mol, opts, transformations.getViewTransform());
    }

    private static int getDim(final MoleculeGraph mol, final int opts, final CTransform3D t) {
        // Dimension 3 is reported for a 3D molecule, for option bits equal to 24 under mask 0x38,
        // or for a rotated view.
        return (mol.getDim() == 3 || (opts & 0x38) == 24 || t.is3d()) ? 3 : 2;
    }

    public void initZoom() {
        // Both the view transform and its inverse are set to scale 1, so they stay consistent, and
        // the bounds are then recomputed.
        transformations.getViewTransform().setScale(1);
        transformations.getInvViewTransform().setScale(1);
        boundProvider.updateBounds();
    }

    /**
     * Calculates the parameters of the drawing area for a given
     * multipage document
     *
     * @param document the multi-page doc
     * @return the multi-page bounding rectangle
     */
    public Dimension calcMolMultipageRectangle(final MDocument document) {
        if (document == null) {
            return new Dimension(0, 0);
        }
        // Covers the whole page grid, width times columns and height times rows. The corner is
        // subtracted from both screen points before converting back, and the result is the
        // absolute extent rounded up.
        final DPoint3 upperLeft = document.getPageSettings().getUpperLeftPoint();
        final double w = document.getPageSettings().getWidth() * document.getPageSettings().getColumnCount();
        final double h = document.getPageSettings().getHeight() * document.getPageSettings().getRowCount();

        final Point p1 = getGraphicalIntCoordinates(upperLeft.x, upperLeft.y, 0.0);
        final Point p2 = getGraphicalIntCoordinates(upperLeft.x + w, upperLeft.y + h, 0.0);

        final DPoint3 mp1 = calcMolP(p1.x - getCorner().x, p1.y - getCorner().y);
        final DPoint3 mp2 = calcMolP(p2.x - getCorner().x, p2.y - getCorner().y);
        return new Dimension((int) Math.ceil(Math.abs(mp1.x - mp2.x)), (int) Math.ceil(Math.abs(mp1.y - mp2.y)));
    }

    /**
     * Calculates the parameters of the drawing area for a given
     * multipage document
     *
     * @param document the multi-page doc
     * @return the multi-page bounding rectangle
     */
    public Dimension calcMolMultipageBoundingRectangle(final MDocument document) {
        if (document == null) {
            return new Dimension(0, 0);
        }
        final DPoint3 upperLeft = document.getPageSettings().getUpperLeftPoint();
        final double w = document.getPageSettings().getWidth() * document.getPageSettings().getColumnCount();
        final double h = document.getPageSettings().getHeight() * document.getPageSettings().getRowCount();
        // Like calcMolMultipageRectangle, but the page area is first clipped to the canvas bounds,
        // so only the overlapping part is measured.
        final Rectangle r1 = getBounds();

        final Point p1 = getGraphicalIntCoordinates(upperLeft.x, upperLeft.y, 0.0);
        final Point p2 = getGraphicalIntCoordinates(upperLeft.x + w, upperLeft.y + h, 0.0);
        final int xmin = Math.max(r1.x, p1.x - getCorner().x);
        final int ymin = Math.max(r1.y, p1.y - getCorner().y);
        final int xmax = Math.min(r1.x + r1.width, p2.x - getCorner().x);
        final int ymax = Math.min(r1.y + r1.height, p2.y - getCorner().y);
        final DPoint3 mp1 = calcMolP(xmax, ymax);
        final DPoint3 mp2 = calcMolP(xmin, ymin);
        return new Dimension((int) Math.ceil(Math.abs(mp1.x - mp2.x)), (int) Math.ceil(Math.abs(mp1.y - mp2.y)));
    }

    /**
     * @param ps the page settings
     * @return the left upper paint coordinate of the selected multi-page cell
     */
    public DPoint3 getSelectedMultipageCell(final PageSettings ps) {
        final DPoint3 upperLeft = ps.getUpperLeftPoint().clone();

        // The selected page is located row-major in the grid; its top-left corner is returned in
        // screen coordinates.
        int column = ps.getSelectedPage() % ps.getColumnCount();
        int row = ps.getSelectedPage() / ps.getColumnCount();

        upperLeft.x = upperLeft.x + column * ps.getWidth();
        upperLeft.y = upperLeft.y + row * ps.getHeight();

        transformations.transform(upperLeft);

        return upperLeft;
    }

    /**
     * @param ps the page settings
     * @return bounds of a multi-page cell in screen coordinates
     */
    public Dimension getMultipageCellBounds(final PageSettings ps) {
        // Measures one page from the grid origin in screen pixels; every page has the same size.
        final Dimension bounds = new Dimension(0, 0);

        final DPoint3 upperLeft = ps.getUpperLeftPoint().clone();
        final DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(), upperLeft.y
                + ps.getHeight(), upperLeft.z);

        transformations.transform(upperLeft);
        transformations.transform(bottomRight);

        bounds.height = (int) Math.abs(upperLeft.y - bottomRight.y);

        bounds.width = (int) Math.abs(upperLeft.x - bottomRight.x);

        return bounds;
    }

    /**
     * @param size the size of screen
     * @param document the document
     * @return the minimal horizontal scale to fit a multi-page cell in the screen
     */
    public double getWidthFitScale(final Dimension size, final MDocument document) {
        final PageSettings ps = document.getPageSettings();
        final DPoint3 upperLeft = ps.getUpperLeftPoint().clone();

        final DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(), upperLeft.y
                + ps.getHeight(), upperLeft.z);

        transformations.transform(upperLeft);
        transformations.transform(bottomRight);

        final double w = Math.abs(upperLeft.x - bottomRight.x);

        // The result is a factor against the current pixels with a 5-pixel margin. For example, a
        // 805-pixel screen and a 400-pixel cell give 2.0.
        return (size.width - 5) / w;
    }

    /**
     * @param size the size of screen
     * @param document the document
     * @return the minimal vertical scale to fit a multi-page cell in the screen
     */
    public double getHeightFitScale(final Dimension size, final MDocument document) {
        final PageSettings ps = document.getPageSettings();
        final DPoint3 upperLeft = ps.getUpperLeftPoint().clone();

        final DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(), upperLeft.y
                + ps.getHeight(), upperLeft.z);

        transformations.transform(upperLeft);
        transformations.transform(bottomRight);

        final double h = Math.abs(upperLeft.y - bottomRight.y);

        return (size.height - 5) / h;
    }

    /**
     * Updates the selected page based on the center position
     *
     * @param ps page settings to update
     * @param size the size of the screen
     */
    public void updateMultipage(final PageSettings ps, final Dimension size) {
        final double cx = size.width / 2.0;
        final double cy = size.height / 2.0;

        final DPoint3 upperLeft = ps.getUpperLeftPoint().clone();

        final DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(), upperLeft.y
                + ps.getHeight(), upperLeft.z);

        transformations.transform(upperLeft);
        transformations.transform(bottomRight);

        final double w = Math.abs(upperLeft.x - bottomRight.x);
        final double h = Math.abs(upperLeft.y - bottomRight.y);

        // The page under the screen center is selected, clamped to the grid. With cells 200 wide
        // from x 0, a center at 450 gives column 2, and a center left of the grid gives column 0.
        int column = (int) ((cx - upperLeft.x) / w);
        int row = (int) ((cy - upperLeft.y) / h);

        if (row < 0) {
            row = 0;
        }
        if (row >= ps.getRowCount()) {
            row = ps.getRowCount() - 1;
        }
        if (column < 0) {
            column = 0;
        }
        if (column >= ps.getColumnCount()) {
            column = ps.getColumnCount() - 1;
        }

        ps.setSelectedPage(row * ps.getColumnCount() + column);
    }

    public void paintMultipageInfo(final Graphics2D g, final Dimension size, final String string) {
        final Color oldColor = g.getColor();
        final Font oldFont = g.getFont();

        g.setFont(getCommon().getBaseFontSettings().getFont());
        g.setColor(getBackground());
        // A strip 1.5 base-font sizes tall at the bottom is filled with the background. The text
        // is then drawn half a font size in from the left and bottom.
        g.fillRect(0, size.height - (int) (getCommon().getBaseFontSettings().getFont().getSize() * 1.5), size.width, size.height);
        g.setColor(oldColor);
        final int m = (int) (getCommon().getBaseFontSettings().getFont().getSize() * 0.5);
        drawString(g, string, m, size.height - m);
        g.setFont(oldFont);
    }

    /**
     * @param rgid R-group index
     * @return width of given R-group's Rlabel
     */
    private double getRgroupLabelWidth(final int rgid) {
        // Measures "  R<id> = " in bold, or "  R = " for id 0, matching the width reserved by
        // moveBoundsOfRgroups.
        final String s = rgid != 0 ? "  R" + rgid + " = " : "  R = ";
        return getFontSettings(null).getBounds(s, FontType.Bold).getWidth();
    }

    /**
     * <p>Calculates transform parameters so that the given structures are
     * centered and occupy the full size of the given <code>canvasSize</code>.</p>
     *
     * @param molgs structures being fitted to <code>canvasSize</code>
     * @param id 0 for the scaffold, otherwise the R-group id
     * @param canvasSize dimension of the area to be fitted
     * @return fitted region of the molecule in screen coordinates
     */
    public Rectangle fitFragment(final MoleculeGraph[] molgs, final int id, final Dimension canvasSize) {
        // Bounds are measured, the scale is changed by the smaller of the two ratios, and the
        // bounds are measured again at the new scale. For a 400x300 canvas and 200x100 bounds, the
        // scale doubles and the returned y is 50 above the new bounds.
        setCentralized(false);

        boolean isScaffold = id == 0;
        Rectangle bounds = calcBoundsForMultipleFragments(molgs, isScaffold);
        bounds = moveBoundsOfRgroups(bounds, isScaffold, id);

        // determine smaller one of horizontal/vertical scale factors
        double mw = canvasSize.getWidth() / (bounds.getWidth());
        double mh = canvasSize.getHeight() / (bounds.getHeight());
        double m = Math.min(mw, mh);
        setScale(getScale() * m);

        // re-calculate bounds
        bounds = calcBoundsForMultipleFragments(molgs, isScaffold);
        bounds = moveBoundsOfRgroups(bounds, isScaffold, id);

        int boundsx = (int) ((bounds.getX()) - (canvasSize.getWidth() - (bounds.getWidth())) / 2);
        int boundsy = (int) (bounds.getY() - (canvasSize.getHeight() - (bounds.getHeight())) / 2);
        return new Rectangle(boundsx, boundsy, (int) Math.ceil(bounds.getWidth()),
                (int) Math.ceil(bounds.getHeight()));
    }

    private Rectangle moveBoundsOfRgroups(Rectangle bounds, boolean isScaffold, int id) {
        int labelWidth = 0;
        int boundsx = (int) (bounds.getX());
        int boundswidth = (int) Math.ceil((bounds.getWidth()));
        int boundsheight = (int) Math.ceil(bounds.height);
        // R-group fragments get room for their label on the left: x moves left and the width grows
        // by the label width.
        if (!isScaffold) {
            // make room for the R-group label
            labelWidth = (int) Math.ceil(getRgroupLabelWidth(id));
            boundsx -= labelWidth;

            boundswidth += labelWidth;
        }
        return new Rectangle(boundsx, bounds.y, boundswidth, boundsheight);
    }

    private Rectangle calcBoundsForMultipleFragments(final MoleculeGraph[] molgs, boolean isScaffold) {
        BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setEnlargeFor3dRot(true);
        // R-logic is included only for the scaffold. An empty array yields a zero rectangle.
        settings.setCalcRlogic(isScaffold);

        Rectangle2D bound = null;
        for (final MoleculeGraph molg : molgs) {
            Rectangle2D b = boundProvider.getSimpleBoundsFor(molg, settings);
            if (bound == null) {
                bound = b;
            } else {
                bound.add(b);
            }
        }
        if (bound != null) {
            return bound.getBounds();
        } else {
            return new Rectangle(0, 0, 0, 0);
        }
    }

    public void setToAlignNameTextBox() {
        nameTextBoxAligned = false;
    }

    public void alignNameTextBox(final Graphics2D g, final MDocument doc) {
        if (doc == null) {
            return;
        }

        final MoleculeGraph molg = doc.getMainMoleculeGraph();

        if (molg == null || !(molg instanceof Molecule)) {
            return;
        }

        final Molecule mol = (Molecule) molg;

        // Name boxes are scanned from the end. Once one has been aligned the flag is set, so any
        // further boxes in the same pass are skipped.
        for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
            if (doc.getObject(i) instanceof MNameTextBox) {
                if (!nameTextBoxAligned) {
                    final MNameTextBox textBox = (MNameTextBox) doc.getObject(i);
                    alignNameBox(g, mol, textBox);
                    nameTextBoxAligned = true;
                }
            }
        }
    }

    public void alignNameBox(final Graphics2D g, final Molecule mol, final MNameTextBox textBox) {
        // Only when the textbox autoalign or autoresize is true it will be auto calculated
        if (!textBox.isAutoAlign() && !textBox.isAutoResize()) {
            return;
        }

        double textBoxWidth = 0;
        double textBoxHeight = 0;
        double x = 0;
        double y = 0;

        final BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setEnlargeFor3dRot(true);

        final Rectangle2D calcedBounds = boundProvider.getSimpleBoundsFor(mol, settings);

        // The screen bounds' lower-left and upper-right corners are mapped back to molecule
        // coordinates, so the box is placed in molecule space.
        final DPoint3 leftLowerCorner = new DPoint3(calcedBounds.getMinX(), calcedBounds.getMaxY(), 0);
        transformations.invTransform(leftLowerCorner);
        final DPoint3 upperRightCorner = new DPoint3(calcedBounds.getMaxX(), calcedBounds.getMinY(), 0);
        transformations.invTransform(upperRightCorner);

        x = leftLowerCorner.x;
        y = leftLowerCorner.y;
        final double boundingBoxWidth = upperRightCorner.x - leftLowerCorner.x;

        textBoxWidth = textBox.calcWidth(g);
        textBoxHeight = Math.abs(textBox.getPoint(0).getLocation().y - textBox.getPoint(2).getLocation().y);

        // If the textbox's height is 0 then use twice the font height
        textBoxHeight = (textBoxHeight == 0 ? 2 * getFontSettings(g).getHeight(null, FontType.Normal) /
                getScale() : textBoxHeight);

        // The box is centered on the molecule's width. With a molecule 10 wide and a box 4 wide, x
        // moves right by 3; with a box 14 wide, it moves left by 2.
        final double dx = Math.abs(textBoxWidth - boundingBoxWidth) / 2;
        x += (textBoxWidth > boundingBoxWidth ? -dx : dx);

        // Without auto-align the box keeps its position; without auto-resize it keeps its size.
        // Only the enabled part is recalculated.
        if (!textBox.isAutoAlign()) {
            x = textBox.getPoint(0).getLocation().x;
            y = textBox.getPoint(0).getLocation().y;
        }

        if (!textBox.isAutoResize()) {
            textBoxWidth = Math.abs(textBox.getPoint(0).getLocation().x - textBox.getPoint(2).getLocation().x);
            textBoxHeight = Math.abs(textBox.getPoint(0).getLocation().y - textBox.getPoint(2).getLocation().y);
        }

        final MPoint p1 = new MPoint(x, y);
        // The second corner lies below the first in molecule y, so the box hangs down from the
        // molecule's lower edge.
        final MPoint p2 = new MPoint(x + textBoxWidth, y - textBoxHeight);

        // Restore the resizing behavior after setting the corners
        final boolean oldResizingBehavior = textBox.isAutoResize();
        textBox.setCorners(p1, p2);
        textBox.setAutoResize(oldResizingBehavior);

        if (textBox.isAutoResize()) {
            textBox.setAutoHeight(true);
        }

        textBox.setAutoResize(oldResizingBehavior);
    }

    @Override
    protected void finalize() throws Throwable {
        // The color collection is returned to the common's map. Any exception is logged, so
        // finalization still continues to the superclass.
        if (common != null) {
            try {
                common.removeColorCollectionFromMap(paintSettings.getColors());
            } catch (Exception e) {
                MarvinLogger.getMarvinLogger().throwing("MolPainter", "finalize", e);
            }
        }
        super.finalize();
    }

    public boolean isTransparent() {
        return isTransparent;
    }

    public void setTransparent(final boolean transparency) {
        isTransparent = transparency;
    }

    private LinePainter createDefaultLinePainter() {
        return new LinePainter(getLineThickness());
    }

    @Override
    public void drawString(final Graphics2D g, final String str, final int x, final int y) {
        // When PNG transparency is on, the string is drawn with SrcOut, and the previous composite
        // is restored.
        final Composite comp = g.getComposite();
        if (common.getPngTransparency()) {
            g.setComposite(AlphaComposite.SrcOut);
        }
        g.drawString(str, x, y);
        g.setComposite(comp);
    }

    public AtomLabeller getAtomLabeller() {
        return atomLabeller;
    }

    public GraphicalPointCalculator getGraphicalPointCalculator() {
        return gpCalc;
    }

    public void setPaintWaring(final boolean paintWarning) {
        this.paintWarnings = paintWarning;
        // The shared color collection is switched into delete mode for warnings and back to basic
        // mode otherwise.
        if (paintWarning) {
            paintSettings.getColors().toDeleteModeColorCollection();
        } else {
            paintSettings.getColors().toBasicColorCollection();
        }
    }

    public boolean isPaintWarning() {
        return paintWarnings;
    }

    public void setBondLength(final double bondLength) {
        // The bounds depend on the bond length, so they are recomputed immediately.
        common.setBondLength(bondLength);
        boundProvider.updateBounds();
    }

    private void setFontSettings(final FontSettings fontSettings) {
        paintSettings.setFontSettings(fontSettings);
    }

    public void paintShadowOnDocument(final Graphics2D g, final MDocument doc, final Color fillColor) {
        // Every atom and bond of the main graph gets a shadow in the same fill color.
        MoleculeGraph molg = doc.getMainMoleculeGraph();
        MolAtom[] atoms  = molg.getAtomArray();
        MolBond[] bonds = molg.getBondArray();
        if (atoms != null) {
            for (final MolAtom atom : atoms) {
                paintAtomShadow(g,atom,fillColor);
            }
        }
        if (bonds != null) {
            for (final MolBond bond : bonds) {
                paintBondShadow(g, bond, fillColor);
            }
        }
    }
}
