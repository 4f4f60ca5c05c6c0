/*
 * Gathers the scale, display options, colors, fonts and coordinate transform that bond drawing
 * needs, and answers queries from the end point calculators, which getEndingPoints passes this
 * object to. Atom positions go through the GraphicalPointCalculator and are then rounded. Widths
 * and spacings are MolPainterCommon settings multiplied by painterScale. Bond colors come from
 * selection, atom and bond-set settings, with optional dimming and, for 3D molecules, depth fog
 * between minZ and maxZ. The AtomLabeller is created on the first label query and then reused, and
 * getLineWidth changes the shared wire thickness only for the duration of the call.
 */
package beldetia.marvin.paint.internal.graphicselement.bond;

import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.CoordinateBondOnMulticenterStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.CoordinateBondEndpointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.DoubleBondEndPointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.SingleBondEndpointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.SingleOrDoubleBondEndPointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.TripleBondEndpointCalculator;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.BondTypeUtil;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * Provides configuration data for the bond calculators.
 */
public class BondConfigurer {
    public static final int DEFAULT_LINE_CAP = BasicStroke.CAP_ROUND;
    public static final int DEFAULT_LINE_JOIN = BasicStroke.JOIN_ROUND;
    /**
     * The {@link #getGraphicalLocation(MolAtom, int)}'s  input parameter.
     */
    private static final int DEFAULT_ATOM_COORDINATE_PRECISION = 8;


    /**
     * Multiplier for the common spacing, hash and width settings; it also sets the path flatness.
     */
    private double painterScale;
    private MolPainterCommon common;
    private FontSettings fontSettings;
    private GraphicalPointCalculator transformer;
    private ColorCollection colors;
    /**
     * minZ and maxZ give the depth range used for fog; a range of 1e-6 or less turns fog off.
     */
    private double minZ;
    private double maxZ;
    /**
     * Stays null until initAtomLabeller first runs.
     */
    private AtomLabeller labeller;

    public BondConfigurer(double painterScale,
                          MolPainterCommon common,
                          GraphicalPointCalculator transformer,
                          FontSettings fontSettings,
                          ColorCollection colors,
                          double minZ,
                          double maxZ) {
        this.painterScale = painterScale;
        this.common = common;
        this.fontSettings = fontSettings;
        this.transformer = transformer;
        this.colors = colors;
        this.minZ = minZ;
        this.maxZ = maxZ;
    }


    public Point2D getGraphicalLocation(MolAtom atom, int roundTo) {
        // calcGP and roundTo both work on the DPoint3 returned by getLocation, and the result is
        // then reduced to a 2D point.
        DPoint3 loc = atom.getLocation();
        transformer.calcGP(loc);
        loc.roundTo(roundTo);
        return loc.toPoint2D();
    }
    /**
     * Transforms the atom's location to graphical coordinates.
     *
     * @param atom the atom whose location is transformed.
     * @return The graphical location of the atom, rounded with the default precision.
     */
    public Point2D getGraphicalLocation(MolAtom atom) {
        return getGraphicalLocation(atom, DEFAULT_ATOM_COORDINATE_PRECISION);
    }

    /**
     * Performs the transformations necessary to scale the bond length to the
     * graphical canvas.
     *
     * @param length the length to be transformed.
     * @return The length in pixels (px)
     */
    public double scaleToGraphicalLength(double length) {
        // Math.abs keeps the result non-negative for a negative transform scale; for example,
        // scale -20 and length 1.5 give 30.
        return Math.abs(transformer.getTransformMatrix().getScale() * length);
    }

    public double getDefaultFlattnesForPath() {
        // Flatness is 1/3 at the default paint scale and grows linearly with it; for example,
        // twice the default scale gives about 0.667.
        return painterScale / MolPainterCommon.DEFAULT_PAINT_SCALE / 3;
    }

    public double getBallRadius() {
        return common.getBallRadius();
    }

    public double getLineSpacing() {
        return common.getBondSpacing() * painterScale;
    }

    /**
     * Get the bond's line width based on its set attribute.
     * <br>
     * The bond set thickness takes precedence over the global wire thickness
     * of the {@link MolPainterCommon}.
     *
     * @param bond the bond to provide the set attribute.
     * @return the bond's line width accounting for bond set.
     */
    public float getLineWidth(MolBond bond) {
        // When a bond belongs to a set with a non-zero thickness, that thickness briefly replaces
        // the common wire thickness so getLineThicknessForScale uses it. The old value is then
        // written back, so the shared common object is unchanged afterwards. A bond with no
        // parent, no document or set number 0 uses the common thickness as it is.
        double oldWireThickness = common.getWireThickness();
        if (bond.getParent() != null) {
            MDocument doc = bond.getParent().getDocument();
            if (doc != null) {
                if (bond.getSetSeq() > 0 && doc.getBondSetThickness(bond.getSetSeq()) != 0) {
                    common.setWireThickness(doc.getBondSetThickness(bond.getSetSeq()));
                } else { //restore correct value
                    common.setWireThickness(oldWireThickness);
                }
            }
        }
        float retVal = (float) (common.getLineThicknessForScale(painterScale));
        common.setWireThickness(oldWireThickness); //restore correct value
        return retVal;
    }

    public double getBoldLineWidth() {
        // For example, a bold bond width of 36 at painterScale 9 gives 36·9/18 = 18, and the
        // stereo width below is then 27.
        return common.getBoldBondWidth() * painterScale / 18;
    }

    public double getStereoLineWidth() {
        return getBoldLineWidth() * 1.5;
    }

    /**
     * Generates the absolute ending point coordinates on both sides of the input bond.
     * <br>
     * The employed end point calculator is chosen based on the bond's type.
     *
     * @param bond the bond to be calculated
     * @return the ending points of the bond
     */
    public Point2D[] getEndingPoints(MolBond bond) {
        // The order of tests matters. Single-line bonds are checked first, with coordinate bonds
        // split off. SINGLE_OR_DOUBLE is kept out of the triple branch so it reaches its own
        // calculator. Any other type falls back to the single-bond calculator.
        if (BondTypeUtil.isSingleLine(bond)) {
            if (bond.getBondType().equals(BondType.COORDINATE))
                return new CoordinateBondEndpointCalculator().getEndPoints(bond, this);
            else
                return new SingleBondEndpointCalculator().getEndPoints(bond, this);
        }
        else if (BondTypeUtil.isDoubleLine(bond))
            return new DoubleBondEndPointCalculator().getEndPoints(bond, this);
        else if (BondTypeUtil.isTripleLine(bond) && !bond.getBondType().equals(BondType.SINGLE_OR_DOUBLE))
            return new TripleBondEndpointCalculator().getEndPoints(bond, this);
        else if (bond.getBondType().equals(BondType.SINGLE_OR_DOUBLE))
            return new SingleOrDoubleBondEndPointCalculator().getEndPoints(bond, this);
        else
            return new SingleBondEndpointCalculator().getEndPoints(bond, this);
    }

    public Area getPatchForAtomLabel(MolAtom atom) {
        // Both the label text and its position depend on the view transform matrix. The TeX
        // graphics then return the patch, placed at the atom's rounded graphical location.
        initAtomLabeller();
        String atom1Symbol = labeller.createTheActuallyPaintedLabel(atom, transformer.getViewTransformMatrix());
        LabelPosition pos = labeller.getLabelPosition(atom, transformer.getViewTransformMatrix());
        TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(atom, atom1Symbol,
                                fontSettings, pos);
        TeXGraphics texGraphics = TeXGraphicsFactory.getTeXGraphics(conf);
        Point2D graphicalLocation = getGraphicalLocation(atom);
        return texGraphics.getPatch(graphicalLocation);
    }

    //AtomLabeller is used
    public  boolean isLabel1Visible(MolBond bond) {
       initAtomLabeller();
       // Only bit 0 of the visibility value counts, so values 1 and 3 mean visible while 2 does
       // not.
       return (labeller.getLabelVisibility((bond.getAtom1())) & 1) != 0;
    }

    //AtomLabeller is used
    public  boolean isLabel2Visible(MolBond bond) {
        initAtomLabeller();
        return (labeller.getLabelVisibility((bond.getAtom2())) & 1) != 0;
    }

    public AnyBondStyle getAnyBondStyle() {
        return AnyBondStyle.get(common.getDispopts());
    }

    //AtomLabeller is used
    private void initAtomLabeller() {
        if (labeller == null) {
            labeller = new AtomLabeller(common);
        }
    }

    public RenderingStyle getRenderingStyle() {
        return RenderingStyle.get(common.getDispopts());
    }

    public Color[] getBondColors(MolBond bond)  {
        // If both atoms are selected, the method returns the selection color at once, with no
        // dimming or fog.
        if (bond.getAtom1().isSelected() && bond.getAtom2().isSelected())
            return new Color[] {colors.getSelectionColor(), colors.getSelectionColor()};
        Color color1 = null;
        Color color2;
        // The bond must have a parent molecule, because its document is read here without a check.
        MDocument doc = bond.getParent().getDocument();
        // An atom's color is looked up when it is in no set or when a document exists. An atom in
        // a set with no document keeps null and falls back to the foreground color.
        if (bond.getAtom1().getSetSeq() == 0 || (bond.getAtom1().getSetSeq() != 0 && doc != null))
            color1 = common.getColor(bond.getAtom1(), bond.getParent().getDocument(), colors);
        if (color1 == null)
            color1 = colors.getForeground();
        color2 = null;
        if (bond.getAtom2().getSetSeq() == 0 || (bond.getAtom2().getSetSeq() != 0 && doc != null))
            color2 = common.getColor(bond.getAtom2(), bond.getParent().getDocument(), colors);
        if (color2 == null)
            color2 = colors.getForeground();
        // A non-null bond-set color, checked under the same document rule, replaces both atom
        // colors.
        if (bond.getSetSeq() == 0 || (bond.getSetSeq() != 0 && doc != null)) {
            Color c = common.getBondSetColor(bond.getSetSeq(), doc, colors);
            if (c != null) {
                color1 = c;
                color2 = c;
            }
        }
        // Dimming keeps the RGB values and sets alpha to 127 out of 255, about half opacity.
        if (isDimming()) {
            color1 = new Color(color1.getRed(), color1.getGreen(), color1.getBlue(), 127);
            color2 = new Color(color2.getRed(), color2.getGreen(), color2.getBlue(), 127);
        }
        // Only 3D molecules get fog. When the two colors are equal, the second end reuses the
        // color fogged for atom 1's depth, so both ends share atom 1's z.
        if (bond.getParent().getDim() == 3) {
            boolean sameColor = false;
            if (color1.equals(color2)) {
                sameColor = true;
            }
            // The fog strength depends on the atom count of the topmost parent molecule, not of
            // the bond's own fragment.
            int atomCount = getAtomCount(bond);
            DPoint3 location = bond.getAtom1().getLocation();
            this.transformer.calcGP(location);
            color1 = applyFogForZCoordinate(color1, location.z, atomCount);
            if (sameColor) {
                // just for speed up
                color2 = color1;
            } else {
                location = bond.getAtom2().getLocation();
                transformer.calcGP(location);
                color2 = applyFogForZCoordinate(color2, location.z, atomCount);
            }
        }
        return new Color[] {color1, color2};
    }

    public Color getForegroundColor() {
        return colors.getForeground();
    }

    public Color getSelectionColor() {
        return colors.getSelectionColor();
    }

    /**
     * Return the current absolute bond length after the necessary transformation and scaling.
     * @return The current graphical bond length in pixels (px).
     */
    public double getGraphicalBondLength() {
        // TODO: check 3D molecule!
        DPoint3 point = new DPoint3(0, 1.54, 0);
        // The method transforms the point (0, 1.54, 0) and the origin and measures their 2D
        // distance, so translation cancels out. With a uniform scale of 20 the result is 30.8.
        transformer.calcGP(point);
        DPoint3 origo = new DPoint3(0, 0, 0);
        transformer.calcGP(origo);
        return point.distance2D(origo);
    }

    public CoordinateBondStyle getCoordinateBondStyle() {
        // Both coordinate bond styles are read from the extended option word, not from dispopts.
        return CoordinateBondStyle.get(common.getDispoptsExt());
    }

    public CoordinateBondOnMulticenterStyle getCoordinateBondOnMulticenterStyle() {
        return CoordinateBondOnMulticenterStyle.get(common.getDispoptsExt());
    }

    private Color applyFogForZCoordinate(Color color, double z, int foggedObjectCount) {
        return GraphicsUtil.applyFog(color, colors.getBackground(),
                        GraphicsUtil.calcFogFactor(z, minZ, maxZ, getFogFactor(foggedObjectCount)));
    }

    private double getFogFactor(int atomCount) {
        // A flat depth range gives a fog factor of 0, so all depths get the same color.
        if ((maxZ - minZ) <= 1e-6) {
            return 0.0;
        }
        // The basic factor is multiplied by the common fog setting as a percentage; for example,
        // 30 atoms give 0.5, and a fog setting of 60 makes it 0.3.
        return getBasicFogFactor(atomCount) * common.getFogFactor() / 100;
    }

    private double getBasicFogFactor(int foggedObjectCount) {
        // Fewer than 10 objects give 0.25, 10–49 give 0.5, 50–199 give 0.75, and 200 or more give
        // 1.0.
        if (foggedObjectCount < 10) {
            return 0.25;
        } else if (foggedObjectCount < 50) {
            return 0.5;
        } else if (foggedObjectCount < 200) {
            return 0.75;
        }
        return 1.0;
    }

    private int getAtomCount(MolBond bond) {
        MoleculeGraph m = bond.getParent();
        // Climbs to the root molecule so that all fragments are counted.
        while (m.getParent() != null)
            m = m.getParent();
        return m.getAtomCount();
    }

    private boolean isDimming() {
        // Dimming is controlled by bit 30 of dispopts.
        return (common.getDispopts() & 0x40000000) != 0;
    }

    public double getHashWidth(MolBond bond) {
        // Hash width equals the line width, including any bond-set thickness override.
        return getLineWidth(bond);
    }

    public double getHashSpacing() {
        return common.getBondHashSpacing() * painterScale;
    }

    /**
     * Get the settings that describe the displayed font.
     * @return the settings that describe the displayed font.
     */
    public FontSettings getFontSettings() {
        return fontSettings;
    }

    public boolean isLigandOrderVisible() {
        // Only the exact string "off" hides ligand order; null or any other value counts as
        // visible.
        return !"off".equals(common.getLigandOrderVisibility());
    }

    public boolean isLigandOrderVisibleForUndefined() {
        // Only the exact value "showOnlyWithDefinition" hides the ligand order for undefined
        // cases; null or any other value shows it.
        return !"showOnlyWithDefinition".equals(common.getLigandOrderVisibility());
    }
}
