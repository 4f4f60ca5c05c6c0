package beldetia.marvin;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.util.ImportUtil;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.GUIContracter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Class for printing any molecular objects onto a Graphics instance.
 * Wrapper to painter.MolPainter.
 */
public class MolPrinter {

    /**
     * All display settings live on this painter or its common settings object, and most methods
     * here only forward to them. Methods marked synchronized lock this printer; most other methods
     * do not take that lock.
     */
    private MolPainter painter;
    /**
     * Every constructor replaces this initial value, because they all end in
     * MolPrinter(MDocument), which calls setDocument.
     */
    private MDocument document = new MDocument(new RgMolecule());

    public MolPrinter() {
        // The cast picks the MDocument overload. A bare this(null) would be ambiguous with the
        // MoleculeGraph constructor. A null document gives an empty RgMolecule document.
        this((MDocument) null);
    }

    /**
     * Creates a <tt>MolPrinter</tt> for a molecule.
     *
     * @param graph <tt>MoleculeGraph</tt> that is painted by the <tt>MolPainter</tt>
     */
    public MolPrinter(MoleculeGraph graph) {
        // Uses the graph's own document when it has one, so the whole document is painted rather
        // than only this graph. A graph with no document is wrapped in a new one, and a null graph
        // gives an empty document.
        this(graph != null ? (graph.getDocument() != null ? graph.getDocument() : new MDocument(graph)) : null);
    }

    /**
     * Creates a <tt>MolPrinter</tt> for a document.
     *
     * @param doc
     *            <tt>MDocument</tt> that is painted by the <tt>MolPainter</tt>
     */
    public MolPrinter(MDocument doc) {
        this.painter = new MolPainter(new MolPainterCommon());
        this.painter.setCentralized(true);
        if (doc == null) {
            // An empty document skips initMol and the bounds calculation, since there is nothing
            // to contract or clean.
            setDocument(new MDocument(new RgMolecule()));
        }
        else {
            // The document held here comes from cloneDocument, so the contraction and cleaning in
            // initMol act on that result rather than on the passed reference.
            setDocument(doc.cloneDocument());
            initMol();
            // Bounds are computed after initMol, because cleaning can give coordinates to a
            // molecule that had none.
            this.painter.setBoundsFor(getDocument());
        }
    }

    /**
     * Run-time option flags.
     * @return the flags
     * @see MolPainter#getDispopts()
     */
    public int getDispopts() {
        return this.painter.getCommon().getDispopts();
    }

    /**
     * Run-time option flags.
     * @param flags the flags
     * @see MolPainter#setDispopts(int)
     */
    public void setDispopts(int flags) {
        this.painter.getCommon().setDispopts(flags);
        // Bounds are refreshed after every option change, so they follow the new flags.
        if (getDocument() != null) {
            this.painter.setBoundsFor(getDocument());
        }
    }

    /**
     * Run-time option flags.
     *
     * @param flags
     *            the flag values
     * @param mask
     *            the mask defining which flags should be set
     */
    public void setDispopts(int flags, int mask) {
        int opts = this.painter.getCommon().getDispopts();
        // & binds tighter than |, so this is (opts & ~mask) | (flags & mask). For example, opts
        // 0b1010, mask 0b0110 and flags 0b0100 give 0b1000 | 0b0100 = 0b1100. Bits outside the
        // mask keep their old values.
        setDispopts(opts & ~mask | flags & mask);
    }

    /**
     * Run-time extension option flags.
     * @return the flags
     * @see MolPainter#getDispoptsExt()
     */
    public int getDispoptsExt() {
        return this.painter.getCommon().getDispoptsExt();
    }

    /**
     * Run-time extension option flags.
     * @param flags the flags
     * @see MolPainter#setDispoptsExt(int)
     */
    public void setDispoptsExt(int flags) {
        this.painter.getCommon().setDispoptsExt(flags);
        if (getDocument() != null) {
            this.painter.setBoundsFor(getDocument());
        }
    }

    /**
     * Run-time extension option flags.
     *
     * @param flags
     *            the flag values
     * @param mask
     *            the mask defining which flags should be set
     */
    public void setDispoptsExt(int flags, int mask) {
        int opts = this.painter.getCommon().getDispoptsExt();
        // Same merge as setDispopts(int, int), applied to the extension flags.
        setDispoptsExt(opts & ~mask | flags & mask);
    }

    public double getScale() {
        return this.painter.getScale();
    }

    /**
     * Scaling factor.
     *
     * @param scale the scaling factor
     * @see MolPainter#setScale(double)
     */
    public void setScale(double scale) {
        this.painter.setScale(scale);
    }

    /**
     * @param rect rectangle
     * @return max scale of molecules that can be painted on the given rectangle
     * @see beldetia.marvin.paint.internal.MolPainter#maxScale
     */
    public double maxScale(Rectangle rect) {
        // Only the width and height of the rectangle are used; its position is ignored.
        return this.painter.maxScale(new Dimension(rect.width, rect.height));
    }

    /**
     * @param dim dimension
     * @return max scale of molecules that can be painted on the given dimension
     * @see beldetia.marvin.paint.internal.MolPainter#maxScale
     */
    public double maxScale(Dimension dim) {
        return this.painter.maxScale(dim);
    }

    /**
     * @param mols
     *            molecules to be painted
     * @return an overall bounding rectangle for containing the given molecules
     */
    public Rectangle getBoundingRectangle(MoleculeGraph[] mols) {
        // Stays null for an empty array, which leads to the zero-size result below. A null array
        // throws NullPointerException.
        Rectangle2D rectangle = null;
        for (MoleculeGraph mg : mols) {
            if (rectangle == null) {
                rectangle = this.painter.getBoundsFor(mg);
            }
            else {
                // Rectangle2D.add grows the first bounds object in place to the union with each
                // later one.
                rectangle.add(this.painter.getBoundsFor(mg));
            }
        }
        if (rectangle != null) {
            // getBounds gives the smallest integer Rectangle that encloses the union. For example,
            // (0.5, 0.5, 2, 2) becomes (0, 0, 3, 3).
            return rectangle.getBounds();
        }
        return new Rectangle(0, 0);
    }

    /**
     * Graphical length of a single bond.
     *
     * @return the size
     * @deprecated use {@link #getAtomSize()}
     */
    @Deprecated
    public double getAtomsize() {
        return getAtomSize();
    }

    /**
     * Graphical length of a single bond.
     *
     * @return the size
     */
    public double getAtomSize() {
        return this.painter.getAtomSize();
    }

    /**
     * Graphical length of a single bond.
     *
     * @param size the size
     * @deprecated use {@link #setAtomSize(double)}
     */
    @Deprecated
    public synchronized void setAtomsize(double size) {
        setAtomSize(size);
    }

    /**
     * Graphical length of a single bond.
     *
     * @param size the size
     */
    public synchronized void setAtomSize(double size) {
        this.painter.setAtomSize(size);
    }

    /**
     * Distance between the lines of multiple bonds.
     * @return the distance
     */
    public double getBondSpacing() {
        return this.painter.getCommon().getBondSpacing();
    }

    public double getBondHashSpacing() {
        return this.painter.getCommon().getBondHashSpacing();
    }

    public double getBallRadius() {
        return this.painter.getCommon().getBallRadius();
    }

    public void setBallRadius(double radius) {
        this.painter.getCommon().setBallRadius(radius);
    }

    public double getStickThickness() {
        return this.painter.getCommon().getStickThickness();
    }

    public void setStickThickness(double thickness) {
        this.painter.getCommon().setStickThickness(thickness);
    }

    public boolean isAminoAcidBondColoringEnabled() {
        return this.painter.getCommon().isAminoAcidBondColoringEnabled();
    }

    public void setAminoAcidBondColoringEnabled(boolean enabled) {
        this.painter.getCommon().setAminoAcidBondColoringEnabled(enabled);
    }

    public boolean isAbsoluteLabelsVisible() {
        return this.painter.getCommon().isAbsLabelVisible();
    }

    /**
     * Sets whether absolute stereo labels should be displayed.
     *
     * @param visible using absolute labels
     * @see MolPainterCommonIF#setAbsLabelVisible(boolean)
     */
    public void setAbsoluteLabelsVisible(boolean visible) {
        this.painter.getCommon().setAbsLabelVisible(visible);
    }

    /**
     * Sets peptide display settings.
     *
     * @param type name of the peptide type
     */
    public void setPeptideDisplay(String type) {
        this.painter.getCommon().setPeptideDisplaySettings(type);
    }

    /**
     * Tells whether the one-letter code is used for AA residues
     *
     * @return the flag
     */
    public boolean isOneLetterPeptideDisplay() {
        return this.painter.getCommon().isOneLetterPeptideDisplay();
    }

    /**
     * Tells whether the three-letter code is used for AA residues
     *
     * @return the flag
     */
    public boolean isThreeLetterPeptideDisplay() {
        return this.painter.getCommon().isThreeLetterPeptideDisplay();
    }

    public void setRgroupsVisible(boolean visible) {
        this.painter.getCommon().setRgDefinitionVisible(visible);
    }

    public boolean isRgroupsVisible() {
        return this.painter.getCommon().isRgDefinitionVisible();
    }

    /**
     * See {@link MolPainterCommonIF#setAnyBond(String)}
     *
     * @param style the any bond style
     */
    public void setAnyBondStyles(String style) {
        this.painter.getCommon().setAnyBond(style);
    }

    public String getAnyBondStyles() {
        return this.painter.getCommon().getAnyBond();
    }

    /**
     * @see beldetia.marvin.paint.internal.MolPainterCommonIF#setLonePairsAsLine
     * @param asLine
     *            using line widget
     */
    public void setLonePairAsLine(boolean asLine) {
        this.painter.getCommon().setLonePairsAsLine(asLine);
    }

    /**
     * @see MolPainterCommonIF#setLonePairAsLine(boolean)
     * @return <code>true</code> if the lone pairs are shown as a line
     */
    public boolean isLonePairAsLine() {
        return this.painter.getCommon().isLonePairsAsLine();
    }

    /**
     * @see MolPainterCommonIF#setChargeWithCircle
     * @param withCircle
     *            using circle widget
     */
    public void setChargeWithCircle(boolean withCircle) {
        this.painter.getCommon().setChargeWithCircle(withCircle);
    }

    /**
     * @see beldetia.marvin.paint.internal.MolPainterCommonIF#setChargeWithCircle(boolean)
     * @return <code>true</code> if the charge is shown in a circle
     */
    public boolean isChargeWithCircle() {
        return this.painter.getCommon().isChargeWithCircle();
    }

    /**
     * @see MolPainterCommonIF#setChargeWithCircle
     * @return the base font of the painter
     */
    public Font getChargeFont() {
        return this.painter.getCommon().getBaseFontSettings().getFont();
    }

    /**
     * Set the desired font for R-group or text
     * @param f The font to use for R-group or text
     * @see #setChargeWithCircle
     * @deprecated charge font was combined with the base font of the painter.
     */
    @Deprecated
    public void setChargeFont(Font f) {
        this.painter.getCommon().setChargeFont(f, null);
    }

    public double getChargeFontSize() {
        return this.painter.getCommon().getChargeFontSize();
    }

    /**
     * Stick/invisible bond thickness.
     *
     * @return the thickness
     */
    public double getWireThickness() {
        return this.painter.getCommon().getWireThickness();
    }

    public void setWireThickness(double thickness) {
        this.painter.getCommon().setWireThickness(thickness);
    }

    /**
     * Distance between the lines of multiple bonds.
     *
     * @param spacing the distance
     */
    public void setBondSpacing(double spacing) {
        this.painter.getCommon().setBondSpacing(spacing);
    }

    /**
     * Dash spacing for hashed bonds.
     *
     * @param spacing the distance
     */
    public void setBondHashSpacing(double spacing) {
        this.painter.getCommon().setBondHashSpacing(spacing);
    }

    /**
     * Implicit hydrogens info.
     *
     * @return the hydrogen info
     */
    public String getImplicitH() {
        return this.painter.getCommon().getImplicitH();
    }

    public void setImplicitH(String mode) {
        this.painter.getCommon().setImplicitH(mode);
    }

    public String getColorScheme() {
        return this.painter.getCommon().getColorScheme();
    }

    /**
     * Sets the color scheme.
     *
     * @param scheme string containing the scheme name
     * @see beldetia.marvin.paint.ColorMap#setColorScheme(String)
     */
    public void setColorScheme(String scheme) {
        this.painter.getCommon().setColorScheme(scheme);
    }

    public boolean isSetColoringEnabled() {
        return this.painter.getCommon().isSetColoringEnabled();
    }

    /**
     * Sets whether set colors are used.
     *
     * @param enabled flag
     * @see beldetia.marvin.paint.internal.SetColoringRule
     * @see beldetia.marvin.common.UserSetColors
     */
    public void setSetColoringEnabled(boolean enabled) {
        this.painter.getCommon().setSetColoringEnabled(enabled);
    }

    public String getRendering() {
        return this.painter.getCommon().getRenderingStyle().toString();
    }

    public void setRendering(String rendering) {
        this.painter.getCommon().setRenderingStyle(RenderingStyle.toRenderingStyle(rendering));
    }

    public Color getBackgroundColor() {
        return this.painter.getBackground();
    }

    /**
     * Background color.
     *
     * @param color the color
     * @see MolPainter#setBackground(Color)
     */
    public void setBackgroundColor(Color color) {
        this.painter.setBackground(color);
    }

    public boolean isAtomSymbolsVisible() {
        // Reads the 0x400 bit of the display options.
        return (getDispopts() & 0x400) != 0;
    }

    /**
     * Show atom symbols.
     *
     * @param visible  flag defining whether the symbols should be displayed
     */
    public void setAtomSymbolsVisible(boolean visible) {
        int bit = visible ? 0x400 : 0;
        // Clears the bit before OR-ing in the new value, so every other flag is kept. Going
        // through setDispopts also refreshes the bounds.
        setDispopts((getDispopts() & ~0x400) | bit);
    }

    /**
     * Show atom numbers depending on the mapping.
     *
     * @param visible flag
     * @deprecated use {@link #setAtomNumberingType(int)}
     */
    @Deprecated
    public void setAtomNumbersVisible(boolean visible) {
        // Maps true to type 1 and false to type 0. The matching getter treats any type above 0 as
        // visible.
        this.painter.getCommon().setAtomNumberingType(visible ? 1 : 0);
    }

    /**
     * @return Returns whether atom numbers are shown.
     * @deprecated use {@link #getAtomNumberingType()}
     */
    @Deprecated
    public boolean isAtomNumbersVisible() {
        return this.painter.getCommon().getAtomNumberingType() > 0;
    }

    /**
     * Set atom numbering type
     *
     * @param type one of <ul>
     * <li>MolPainterCommonIF.AT_NO_NUMBERING</li>
     * <li>MolPainterCommonIF.AT_MAP_NUMBERING</li>
     * <li>MolPainterCommonIF.AT_ALL_NUMBERING</li>
     * <li>MolPainterCommonIF.AT_CUS_NUMBERING</li>
     * </ul>
     */
    public void setAtomNumberingType(int type) {
        this.painter.getCommon().setAtomNumberingType(type);
    }

    /**
     * Returns the atom numbering type
     *
     * @return type one of <ul>
     * <li>MolPainterCommonIF.AT_NO_NUMBERING</li>
     * <li>MolPainterCommonIF.AT_MAP_NUMBERING</li>
     * <li>MolPainterCommonIF.AT_ALL_NUMBERING</li>
     * <li>MolPainterCommonIF.AT_CUS_NUMBERING</li>
     * </ul>
     */
    public int getAtomNumberingType() {
        return this.painter.getCommon().getAtomNumberingType();
    }

    /**
     * Shows the atom mapping.  A mapping number is assigned to an atom.
     *
     * @param visible flag defining whether the mapping should be shown.
     */
    public void setAtomMappingVisible(boolean visible) {
        this.painter.getCommon().setAtomMappingVisible(visible);
    }

    /**
     * Returns whether atom mapping should be shown.
     *
     * @return the flag value
     */
    public boolean isAtomMappingVisible() {
        return this.painter.getCommon().isAtomMappingVisible();
    }

    public int getChiralitySupport() {
        return this.painter.getCommon().getChiralitySupport();
    }

    synchronized public void setChiralitySupport(int support) {
        // chirality support is stored in bits 14-15 of the display options
        setDispopts((getDispopts() & ~0xc000)
                | (support << 14));
    }

    /**
     * EZ/RS labels.
     *
     * @return true if the EZ labels displayed
     * @deprecated use {@link #isEZLabelsVisible()}
     */
    @Deprecated
    public boolean isEzVisible() {
        return isEZLabelsVisible();
    }

    /**
     * @deprecated use {@link #setEZLabelsVisible(boolean)}
     */
    @Deprecated
    public void setEzVisible(boolean visible) {
        setEZLabelsVisible(visible);
    }

    /**
     * EZ/RS labels.
     *
     * @return true if the EZ labels displayed
     */
    public boolean isEZLabelsVisible() {
        return (getDispopts() & 0x10000) != 0;
    }

    /**
     * EZ/RS labels.
     *
     * @param visible flag defining whether EZ/RS labels should be displayed
     */
    public void setEZLabelsVisible(boolean visible) {
        int bit = visible ? 0x10000 : 0;
        // Same clear-then-set pattern on bit 16 (0x10000), so the other flags are kept.
        setDispopts((getDispopts() & ~0x10000) | bit);
    }

    public boolean isMPLabelsVisible() {
        return this.painter.getCommon().isMPVisible();
    }

    public void setMPLabelsVisible(boolean visible) {
        this.painter.getCommon().setMPVisible(visible);
    }

    /**
     * Show lone pairs?
     *
     * @return true if lone pairs are displayed
     */
    public boolean isLonePairsVisible() {
        return this.painter.getCommon().areLonePairsVisible();
    }

    /**
     * Show lone pairs?
     *
     * @param visible flag definig whether lone pairs should be displayed
     */
    public void setLonePairsVisible(boolean visible) {
        this.painter.getCommon().setLonePairsVisible(visible);
    }

    /**
     * Flag defining whether the positions of lone pairs should be automatically
     * calculated.
     *
     * @return the flag value
     */
    public boolean isLonePairsAutoCalculated() {
        return this.painter.getCommon().areLonePairsAutoCalc();
    }

    /**
     * Flag defining whether the positions of lone pairs should be automatically
     * calculated.
     *
     * @param auto the flag value
     */
    synchronized public void setLonePairsAutoCalculated(boolean auto) {
        this.painter.getCommon().setLonePairsAutoCalc(auto);
    }

    /**
     * Render carbons in lists
     *
     * @return flag defining whether the carbons should be rendered.
     */
    public String getCarbonVisibility() {
        return this.painter.getCommon().getCarbonVisibility();
    }

    /**
     * Flag defining whether carbons should be displayed.
     *
     * @param visibility the carbon visibility mode
     */
    public void setCarbonVisibility(String visibility) {
        this.painter.getCommon().setCarbonVisibility(visibility);
    }

    public boolean isTransparent() {
        return this.painter.isTransparent();
    }

    /**
     * Use transparent background.
     *
     * @param transparency flag defining whether transparency support should be enabled
     * @see MolPainter#setTransparent(boolean)
     */
    public void setTransparent(boolean transparency) {
        this.painter.setTransparent(transparency);
    }

    public boolean isValenceErrorvisible() {
        return this.painter.getCommon().isValenceErrorVisible();
    }

    public void setValenceErrorVisible(boolean visible) {
        this.painter.getCommon().setValenceErrorVisible(visible);
        // Turns the general error display on or off together with the valence error display. The
        // getter reads only the valence flag.
        this.painter.getCommon().setErrorVisible(visible);
    }

    public String getLigandOrderVisibility() {
        return this.painter.getCommon().getLigandOrderVisibility();
    }

    public void setLigandOrderVisibility(String visibility) {
        this.painter.getCommon().setLigandOrderVisibility(visibility);
    }

    public boolean isAtomPropertiesVisible() {
        return this.painter.getCommon().isAtomPropertiesVisible();
    }

    synchronized public void setAtomPropertiesVisible(boolean visible) {
        this.painter.getCommon().setAtomPropertiesVisible(visible);
    }

    public boolean isRLogicVisible() {
        return this.painter.getCommon().isRLogicVisible();
    }

    synchronized public void setRLogicVisible(boolean visible) {
        this.painter.getCommon().setRLogicVisible(visible);
    }

    public boolean isValencePropertyVisible() {
        return this.painter.getCommon().isValencePropertyVisible();
    }

    synchronized public void setValencePropertyVisible(boolean visible) {
        this.painter.getCommon().setValencePropertyVisible(visible);
    }

    public boolean isLigandErrorVisible() {
        return this.painter.getCommon().isLigandErrorVisible();
    }

    synchronized public void setLigandErrorVisible(boolean visible) {
        this.painter.getCommon().setLigandErrorVisible(visible);
    }

    synchronized public String getCoordinateBondStyle() {
        return this.painter.getCommon().getCoordinateBondStyle();
    }

    synchronized public void setCoordinateBondStyle(String style) {
        this.painter.getCommon().setCoordinateBondStyle(style);
    }

    synchronized public String getCoordinateBondStyleAtMulticenter() {
        return this.painter.getCommon().getCoordinateBondStyleAtMulticenter();
    }

    synchronized public void setCoordinateBondStyleAtMulticenter(String style) {
        this.painter.getCommon().setCoordinateBondStyleAtMulticenter(style);
    }

    /**
     * Sets the molecule of the <tt>MolPainter</tt>. The molecule is
     * encapsulated in an <tt>MDocument</tt>.
     *
     * @param mol molecule that is painted
     */
    public void setMol(Molecule mol) {
        if (mol == null) {
            // A null molecule gives an empty RgMolecule document, with no initMol and no bounds
            // calculation.
            setDocument(new MDocument(new RgMolecule()));
        }
        else if (mol.getDocument() != null) {
            // A molecule that belongs to a document paints that whole document, cloned through
            // setDoc.
            setDoc(mol.getDocument());
        }
        else {
            // A standalone molecule is cloned before initMol contracts or cleans anything, and the
            // result is wrapped in a new document.
            Molecule cloned = mol.clone();
            setDocument(new MDocument(cloned));
            initMol();
            this.painter.setBoundsFor(getDocument());
        }
    }

    /**
     * Sets the molecule of the painter as a template.
     *
     * @param mol <tt>Molecule</tt>
     */
    public void setMolTemplate(Molecule mol) {
        setMol(mol);
        // Recomputes the bounds from the passed molecule with the flag false, replacing the bounds
        // setMol just set.
        this.painter.setBoundsFor(mol, false);
    }

    /**
     * Sets a molecule given by a string (format is autodetected).
     *
     * @param molString the string representing the molecule
     * @throws MolFormatException
     */
    public void setMol(String molString) throws MolFormatException {
        // getBytes uses the platform default charset, and a null string throws here. setDocument
        // returns its argument, so this tests the import result: null falls back to an empty
        // document.
        if (setDocument(MolImporter.importDoc(molString.getBytes())) == null) {
            setDocument(new MDocument(new RgMolecule()));
        }
        // Sgroups are contracted here directly rather than through initMol, and this path does no
        // coordinate cleaning.
        if (getDocument().getMainMoleculeGraph() instanceof Molecule) {
            Molecule mol = (Molecule) getDocument().getMainMoleculeGraph();
            // Only contracts when nothing is contracted yet, so sgroups a caller already
            // contracted stay as they are.
            if (mol != null && !mol.hasContractedSgroup()) {
                mol.contractSgroups();
            }
        }
        this.painter.setBoundsFor(getDocument());
    }

    /**
     * Sets the document of the painter
     *
     * @param doc the <tt>MDocument</tt> to set
     */
    public void setDoc(MDocument doc) {
        if (doc == null) {
            setDocument(new MDocument(new RgMolecule()));
        }
        else {
            // Same as the non-null constructor path: clone, then initMol, then bounds.
            setDocument(doc.cloneDocument());
            initMol();
            this.painter.setBoundsFor(getDocument());
        }
    }

    /**
     * Prepares the main graph for painting. Molecules with sgroups get contracted, and a graph
     * with dimension 0 is cleaned with dimension 2 so the painter has coordinates.
     */
    private void initMol() {
        MoleculeGraph mg = getDocument().getMainMoleculeGraph();
        if (mg instanceof Molecule) {
            Molecule m = (Molecule) mg;
            if (m.getSgroupCount() != 0) {
                GUIContracter.setContracted(m);
            }
        }
        // The dimension check applies to any MoleculeGraph, not only to Molecule.
        if (mg.getDim() == 0) {
            Cleaner.clean(mg, 2);
        }
    }

    /**
     * Paints the <tt>Molecule</tt> onto the provived <tt>Graphics</tt>
     * instance.
     *
     * @param g the <tt>Graphics</tt> to paint onto
     * @param rect <tt>Rectangle</tt> for painting
     */
    public void paint(Graphics g, Rectangle rect) {
        // A Graphics that is not a Graphics2D is ignored silently and nothing is painted.
        if (g instanceof Graphics2D) {
            paint((Graphics2D) g, rect);
        }
    }

    /**
     * Paints the <tt>Molecule</tt> onto the provived <tt>Graphics</tt>
     * instance.
     *
     * @param g the <tt>Graphics2D</tt> instance to paint onto
     * @param rect <tt>Rectangle</tt> for painting
     */
    public void paint(Graphics2D g, Rectangle rect) {

         // The child graphics is translated to the rectangle's origin and clipped to its size, so
         // the painter draws in local coordinates 0..width and 0..height.
         Graphics2D g2 = (Graphics2D) g.create(rect.x, rect.y, rect.width, rect.height);

         // The screen size must be set before painting so the layout fits this area. It stays on
         // the painter after the call.
         this.painter.setScreen(new Dimension(rect.width, rect.height));
         this.painter.paintDocument(g2, getDocument(),null);
         // Disposes only the child graphics; the caller's g stays usable.
         g2.dispose();
    }


    public void paint(Graphics2D g, Dimension dim) {

         // Same as the Rectangle variant, but painting starts at g's own origin.
         Graphics2D g2 = (Graphics2D) g.create(0, 0, dim.width, dim.height);

         this.painter.setScreen(dim);
         this.painter.paintDocument(g2, getDocument(),null);
         g2.dispose();
    }

    /**
     * Bondwidth is now in the fractions of the bond length returned by
     * <tt>getAtomSize()</tt>.
     *
     * @return the bond width
     * @deprecated use {@link #getBondSpacing()}
     */
    @Deprecated
    public double getBondWidth() {
        return getBondSpacing();
    }

    /**
     * @deprecated use {@link #setBondSpacing(double)}
     */
    @Deprecated
    public void setBondWidth(double width) {
        setBondSpacing(width);
    }

    /**
     * Converts molecular coordinates to geometric ones. If the molecule has
     * 2D coordinates the z coordinate is ignored.
     *
     * @param molcoords molecular coordinate
     * @param scrcoords converted coordinates
     */
    public void molToScreenCoords(DPoint3 molcoords,
            Point2D scrcoords) {
        // Works on a copy because calcGP rewrites its argument in place. The caller's point is
        // left unchanged and only x and y are read back.
        DPoint3 p = new DPoint3(molcoords);
        this.painter.calcGP(p);
        scrcoords.setLocation(p.x, p.y);
    }

    /**
     * Kept for API compatibility; it does nothing.
     */
    @Deprecated
    public void setExplicitH(boolean show) {

    }

    @Deprecated
    public boolean isExplicitHVisible() {
        // Always returns true, whatever the setters below receive.
        return true;
    }

    @Deprecated
    public void setExplicitHVisible(boolean visible) {

    }

    @Deprecated
    public int getDisplayQuality() {
        // Always returns 1, and setDisplayQuality changes nothing.
        return 1;
    }

    @Deprecated
    public void setDisplayQuality(int quality) {
    }

    /**
     * Affects if bond length is visible.
     *
     * @return the flag
     */
    public boolean isBondLengthVisible() {
        return this.painter.getCommon().isBondLengthVisible();
    }

    public void setBondLengthVisible(boolean visible) {
        this.painter.getCommon().setBondLengthVisible(visible);
    }

    /**
     * If true the graph invariant code will appear when painting.
     *
     * @return the flag
     */
    public boolean isGraphInvariantVisible() {
        return this.painter.getCommon().isGrinvVisible();
    }

    /**
     * If true the graph invariant code will appear when painting.
     *
     * @param visible flag
     */
    public void setGraphInvariantVisible(boolean visible) {
        this.painter.getCommon().setGrinvVisible(visible);
    }

    /**
     * Defines the widget of down wedge.
     *
     * @return current value of the down wedge setting.
     */
    public String getDownWedge() {
        return this.painter.getCommon().getDownWedge();
    }

    /**
     * Defines the widget of down wedge.
     *
     * @param orientation flag
     */
    public void setDownWedge(String orientation) {
        this.painter.getCommon().setDownWedge(orientation);
    }

    /**
     * Sets the length of the bonds of the molecule.
     *
     * @param bondLength the length of the bonds
     */
    public void setBondLength(double bondLength) {
        this.painter.setBondLength(bondLength);
    }

    /**
     * Returns the length of the bonds of the molecule
     *
     * @return the bond length
     */
    public double getBondLength() {
        return this.painter.getCommon().getBondLength();
    }

    private MDocument getDocument() {
        return this.document;
    }


    /**
     * Every document assignment goes through the abbreviation repair. The argument is returned so
     * a caller can test the result for null in the same expression.
     */
    private MDocument setDocument(MDocument document) {
        this.document = document;
        repairSgroups(document);
        return document;
    }

    private void repairSgroups(MDocument doc) {
        // A null document or a null molecule list is skipped without error.
        if (doc != null && doc.getAllMolecules() != null) {
            for (Molecule mol : doc.getAllMolecules()) {
                ImportUtil.fixAbbreviation(mol);
            }
        }
    }

    /**
     * @see beldetia.marvin.paint.internal.MolPainterCommonIF#setBoldBondWidth
     * @param width new width
     */
    public void setBoldBondWidth(double width) {
        this.painter.getCommon().setBoldBondWidth(width);
    }

    /**
     * @see beldetia.marvin.paint.internal.MolPainterCommon#setMarginSize
     * @param marginPt The margin in points  (72 points = 1 inch = 2,54cm)
     */
    public void setMarginInPt(double marginPt) {
        // For example, 36 points is half an inch.
        this.painter.getCommon().setMarginSize(marginPt);
    }

}
