package beldetia.marvin.paint.internal.bounds;

import beldetia.common.util.tex.FontType;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.modules.ChargeSignFactory;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.DataSgroupPaintingUtil;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.MoleculePaintingUtil;
import beldetia.marvin.paint.internal.RLogicPainter;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondContainer;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondEntity;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MObjectContainer;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a bound calculation for a molecule.
 * By calling {@link #calcBounds(MoleculeGraph, MolPainterTransformations, FontSettings)} for a molecule
 * you get the bounds for its painting.
 * In order to do that, it needs a {@link BoundCalculationSettings} object, which tells you the type of calculation.
 * It uses {@link MoleculePaintingUtil} to the basic operations regarding molecules.
 *
 *
 * @see BoundCalculationSettings
 *
 */
class BoundCalculator {

    final private static double[] EXTREMAL_MIN_MAX_ARRAY = new double[]{
        Double.MAX_VALUE, Double.MAX_VALUE,
        -Double.MAX_VALUE, -Double.MAX_VALUE
    };

    final private MolPainterCommon common;
    final private AtomLabeller atomLabeller;
    final private ExtraLabelCalculator extraLabelPositionCalculator;
    private BoundCalculationSettings settings = new BoundCalculationSettings();
    private Rectangle2D bounds = null;
    private BorderAtomCache borderAtomCache = null;
    private MolAtom[] atoms = null;

    /**
     * Builds a new BoundClaculator.
     * @param common the common part of the molecule paint.
     * @param settings the settings for calculate bounds.
     * @param atomLabeller the AtomLabeller responsible for drawing atom labels.
     * @param extraLabelPositionClaculator the ExtraLabelCalculator responsible for calculating extra atom labels.
     */
    BoundCalculator(final MolPainterCommon common,
            final BoundCalculationSettings settings,
            final AtomLabeller atomLabeller,
            final ExtraLabelCalculator extraLabelPositionClaculator) {
        this.common = common;
        this.settings = settings;
        this.atomLabeller = atomLabeller;
        this.extraLabelPositionCalculator = extraLabelPositionClaculator;
    }

    /**
     * Get the bounds of painting the molg molecule with the settings
     * given to this calculator in a transformed coordinate system.
     * @param molg the molecule whose bounds you calculate
     * @param transformations the transformations
     * @param fontSettings the font settings
     * @return the bounds
     */
    Rectangle2D calcBounds(final MoleculeGraph molg, final MolPainterTransformations transformations,
                           final FontSettings fontSettings) {
        // The scale is taken as an absolute value so a mirroring transform with negative scale
        // still yields a positive font size and margin.
        final double scale = Math.abs(transformations.getTransformScale());
        bounds = null;

        // A null molecule yields an empty rectangle at the origin, before any state is touched, so
        // the cache and atom array keep their previous contents.
        if (molg == null) {
            return new Rectangle2D.Double(0, 0, 0, 0);
        }
        atoms = null;
        // Sgroups in expansion state 3 are flattened to state 2 before measuring; this mutates the
        // molecule, not just the calculation.
        getRidOfhalfClosedState(molg);

        // With atom caching, only the atoms recorded by the previous run are measured again, which
        // is cheaper than visiting every atom.
        if (settings.isCacheAtoms()) {
            if (borderAtomCache != null && borderAtomCache.isValid()) {
                atoms = borderAtomCache.getAtoms().toArray(new MolAtom[0]);
                //reassure, that the borderAtoms contain only atoms from this molecule
                for (MolAtom atom : atoms) {
                    if (!molg.contains(atom)) {
                        atoms = molg.getAtomArray();
                        break;
                    }
                }
                // The cache is cleared after being read so this run can register a fresh set of
                // atoms in calcAtomBounds.
                borderAtomCache.reset();
            } else {
                // The first cached run, or a run after the cache became invalid, starts a new
                // cache and measures every atom.
                borderAtomCache = new BorderAtomCache();
                atoms = molg.getAtomArray();
            }
        } else {
            atoms = molg.getAtomArray();
        }

        final List<MoleculeGraph> molecules = collectSubMolecules(molg);
        if (molecules != null) {
            // A document-like container that is not an RgMolecule is added to its own
            // sub-molecules when document bounds are wanted, so its objects are measured too; the
            // contains check keeps it from being listed twice.
            if (molg instanceof MObjectContainer
                    && !(molg instanceof RgMolecule)
                    && settings.isCalcDoc()
                    && !molecules.contains(molg)) {
                molecules.add(molg);
            }
            return calcBounds(molecules.toArray(new MoleculeGraph[0]), transformations, scale, fontSettings);
        } else {
            return calcBounds(new MoleculeGraph[] {molg}, transformations, scale, fontSettings);
        }
    }

    private Rectangle2D calcBounds(final MoleculeGraph[] mols, final MolPainterTransformations transformations,
            final double scale, final FontSettings fontSettings) {
        // Bounds accumulate through appendToBounds across all the steps below, so they must start
        // from null here.
        bounds = null; // Reset bounds
        // Get the font to the current scale
        final FontSettings initedFontSettings = initFontSettings(scale, fontSettings);

        for (int imol = 0; imol < mols.length; imol++) {
            final MoleculeGraph graph = mols[imol];
            getRidOfhalfClosedState(graph);
            calcMolBounds(graph, transformations.getTransformMatrix(), initedFontSettings);
            final MDocument doc = graph.getDocument();
            // Document bounds are computed for every graph that is an MObjectContainer even when
            // isCalcDoc is off; in that case getObjectListToCalculateWith restricts them to
            // brackets.
            if ((doc != null && settings.isCalcDoc())
                    || (graph instanceof MObjectContainer)) {
                calcDocBounds(transformations.getTransformMatrix(), graph, scale, initedFontSettings);
            }
            // applyAbs reads the bounds of the graph on its own, so it runs per graph inside the
            // loop rather than after all bounds are merged.
            if (settings.isCalcAbs() && graph.isAbsStereo()) {
                applyAbs(initedFontSettings, graph, transformations);
            }
        }

        // Atoms and bonds are measured only after the per-graph loop; RLogic below depends on
        // bounds already holding everything else.
        calcAtomBounds(mols, transformations, initedFontSettings);
        calcBondBounds(mols, transformations);
        
        if (settings.isCalcRlogic()) {
            appendRLogicToBounds(mols, initedFontSettings);
        }

        // An empty molecule array gives no registry number, so the step below is skipped.
        final String[] s = mols.length != 0 ? MoleculePaintingUtil.decodeRegno(mols[0]) : null;
        if (s != null) {
            // With nothing else measured, the registry text lines and a sample "fq" string set the
            // bounds; "fq" covers both ascender and descender height.
            if (bounds == null) {
                for (int i = 0; i < s.length; i++) {
                    appendToBounds(initedFontSettings.getBounds(s[i], FontType.Normal));
                }
                appendToBounds(initedFontSettings.getBounds("fq", FontType.Normal));
            } else {
                // With existing bounds, only one ascent of "f" is added below the bottom edge to
                // leave room for the registry text.
                appendToBounds(new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), 
                    bounds.getHeight() + initedFontSettings.getAscent("f", FontType.Normal)));
            }
        }

        // If nothing contributed, a zero-size rectangle at the transformed model origin is
        // returned, so callers never get null.
        if (bounds == null) {
            final DPoint3 center = new DPoint3();
            transformations.transform(center);
            bounds = new Rectangle2D.Double(center.x, center.y, 0, 0);
        }

        applyMargin(scale);
        return bounds;
    }

    /**
     * Collects the subMolecules for the molg molecule.
     * Basically if it is a reaction or an RgMolecule, then it returns the more MoleculeGraph-s that construct the given 
     * molecule, if not, then it returns null.
     * @param molg the molecule whose subMolecules you want to collect
     * @return the involved MoleculeGraphs if molg is a reaction or an RgMolecule,  null otherwise
     */
    private List<MoleculeGraph> collectSubMolecules(final MoleculeGraph molg) {
        // Only Molecule instances are split; any other graph makes this return null and calcBounds
        // measures it as a single graph.
        if (molg != null && molg instanceof Molecule) {
            final List<MoleculeGraph> molecules = new ArrayList<MoleculeGraph>();

            final RxnMolecule rxn = RxnMolecule.getReaction(molg);
            if (rxn != null) {
                appendRxnElements(molecules, rxn);
            }

            if (molg instanceof RgMoleculeGraphIface) {
                appendRgElements(molecules, (RgMoleculeGraphIface) molg);
            }

            //if there is no reaction or rgroup
            if (molecules.isEmpty()) {
                molecules.add(molg);
            }
            return molecules;
        } else {
            return null;
        }
    }

    /**
     * Appends the reactants, agents, products of a reaction.
     * @param molecules the destination list
     * @param rxn the reaction
     */
    private void appendRxnElements(final List<MoleculeGraph> molecules, final RxnMolecule rxn) {
        for (final Molecule mol : rxn.getReactants()) {
            appendMol(molecules, mol);
        }
        for (final Molecule mol : rxn.getAgents()) {
            appendMol(molecules, mol);
        }
        for (final Molecule mol : rxn.getProducts()) {
            appendMol(molecules, mol);
        }
    }

    /**
     * Appends a molecule. If the molecule is an RgMolecule then 
     * let appendRgElements do the job.
     * @param molecules
     * @param mol
     */
    private void appendMol(final List<MoleculeGraph> molecules, final Molecule mol) {
        if (mol instanceof RgMoleculeGraphIface) {
            appendRgElements(molecules, (RgMoleculeGraphIface) mol);
        } else {
            molecules.add(mol);
        }
    }

    /**
     * Appends the scaffold and the rgroup members (if needed) of an RgMolecule.
     * @param molecules
     * @param mol
     */
    private void appendRgElements(final List<MoleculeGraph> molecules, final RgMoleculeGraphIface mol) {
        // An empty scaffold is skipped, but its Rgroup members may still be added.
        final Molecule scaffold = (Molecule) mol.getRootG();
        if (scaffold != null && !scaffold.isEmpty()) {
            molecules.add(mol.getRootG());
        }
        // rgroup members are only added if the corresponding display option bit is set
        for (int i = 0; i < mol.getRgroupCount() && (common.getDispopts() & 0x4000000) != 0; i++) {
            for (int j = 0; j < mol.getRgroupMemberCount(i); j++) {
                final MoleculeGraph member = mol.getRgroupMemberG(i, j);
                if (member != null && !member.isEmpty()) {
                    molecules.add(member);
                }
            }
        }
    }

    private void getRidOfhalfClosedState(final MoleculeGraph graph) {
        // A SelectionMolecule is left untouched; every other graph reaching this point is cast to
        // Molecule, so a non-Molecule graph would throw.
        if (graph instanceof SelectionMolecule) {
            return;
        }
        // turn the half closed (3) expansion state into state 2
        for (final Sgroup sg : ((Molecule) graph).getSgroupArray()) {
            if (sg.getXState() == 3) {
                sg.setXState(2);
            }
        }
    }

    private void applyAbs(final FontSettings fontSettings, final MoleculeGraph graph,
                          final MolPainterTransformations transformations) {
        // A nested calculator with document and absolute-label passes turned off measures the bare
        // molecule, which keeps the recursion from calling applyAbs again.
        final BoundCalculationSettings bcs = new BoundCalculationSettings();
        bcs.setCalcAbs(false);
        bcs.setCalcDoc(false);
        final double oldMargin = common.getMarginSize();
        // The margin is set to zero during the nested run so the label sits against the drawn
        // molecule, then restored; if calcBounds throws, the margin is not restored.
        common.setMarginSize(0);
        final BoundCalculator bc = new BoundCalculator(common, bcs, atomLabeller, extraLabelPositionCalculator);
        // Preset atoms are overwritten in calcBounds, so this assignment only matters if that
        // method returns before resetting them.
        bc.atoms = graph.getAtomArray();
        final Rectangle2D rect = bc.calcBounds(graph, transformations, fontSettings);
        common.setMarginSize(oldMargin);

        final TeXGraphicsConfiguration tgc = new TeXGraphicsConfiguration(
                null, "\\bold{Absolute}", fontSettings, LabelPosition.CENTER);
        final TeXGraphics txg = TeXGraphicsFactory.getTeXGraphics(tgc);
        final Rectangle2D bounds = txg.getBounds2D(new Point2D.Double());

        // A negative determinant means the y axis is flipped, so the label is placed beyond the
        // minimum y instead of the maximum y, always two label heights away from the molecule.
        final double signum = Math.signum(transformations.getTransformMatrix().determinant());
        final double yCoordinate = signum < 0 ? rect.getMinY() : rect.getMaxY();
        // The label is right-aligned with the molecule: its left edge is the molecule's right edge
        // minus the label width.
        final Rectangle2D rectangle = new Rectangle2D.Double(
                rect.getMaxX() - bounds.getWidth(),
                yCoordinate + 2 * bounds.getHeight() * signum, bounds.getWidth(), bounds.getHeight());
        appendToBounds(rectangle);
    }

    private void calcMolBounds(final MoleculeGraph graph, final CTransform3D pretrf, final FontSettings baseFontSettings) {
        if (graph instanceof Molecule) {
            calcSgroupBounds((Molecule) graph, baseFontSettings, pretrf);
        }
    }

    private void calcDocBounds(final CTransform3D pretrf, final MoleculeGraph graph, final double scale,
                               final FontSettings fontSettings) {
        calcMObjectBounds(pretrf, graph);
        calcSgroupBondBounds(graph.getDocument(), pretrf, scale);
        calcNoStructureLabelBounds(graph.getDocument(), fontSettings, pretrf);
    }

    private void calcNoStructureLabelBounds(final MDocument document, final FontSettings fontSettings, final CTransform3D pretrf) {
        for (final NoStructure s : NoStructure.getAllFromDocument(document)) {
            final TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(null, s.getLabel(), fontSettings, LabelPosition.CENTER);
            final TeXGraphics g = TeXGraphicsFactory.getTeXGraphics(conf);
            final DPoint3 labelCenter = s.getLocation();
            // The NoStructure location is transformed in place into the painting coordinate system
            // before the label is centred on it.
            pretrf.transform(labelCenter);
            appendToBounds(g.getBounds2D(labelCenter.toPoint2D()));
        }
    }

    /**
     * Calculates and appends the bounds of the MObjects.
     * We don't need to calculate MChemicalStructs because they are also Molecules and
     * the other moleculegraphs that can be in the documents are going to be calculated too.
     * @param pretrf pretransformation
     * @param graph the moleculegraph
     */
    private void calcMObjectBounds(final CTransform3D pretrf, final MoleculeGraph graph) {
        final List<MObject> list = getObjectListToCalculateWith(graph);
        for (final MObject mo : list) {
            // Chemical structs are skipped because their atoms and bonds are already measured as
            // molecules.
            if (!(mo instanceof MChemicalStruct)
                    && common.isVisibleObject(mo, graph.getDocument())) {
                // The object widens these extremes in place; cloning keeps the shared constant
                // from being changed between objects.
                final double[] objectMinMax = EXTREMAL_MIN_MAX_ARRAY.clone();
                mo.updateBoundingRect(objectMinMax, pretrf);
                moveBorders(objectMinMax[0], objectMinMax[1], objectMinMax[2], objectMinMax[3]);
            }
        }
    }

    private List<MObject> getObjectListToCalculateWith(final MoleculeGraph graph) {
        // The document takes precedence; a container's own objects are used only when the graph
        // has no document.
        if (graph.getDocument() != null && settings.isCalcDoc()) {
            return graph.getDocument().getAllObjects();
        } else if ((graph instanceof MObjectContainer) && settings.isCalcDoc()) {
            return ((MObjectContainer) graph).getAllObjects();
        } else if ((graph instanceof MObjectContainer) && !settings.isCalcDoc()) {
            // Without document bounds only brackets are measured, since they belong to the Sgroups
            // drawn with the molecule.
            return collectBracketsForSgroups(graph);
        } else {
            return new ArrayList<MObject>();
        }
    }

    private List<MObject> collectBracketsForSgroups(final MoleculeGraph graph) {
        final List<MObject> sgroupBrackets = new ArrayList<MObject>();
        final List<MObject> allObjects = ((MObjectContainer) graph).getAllObjects();
        for (final MObject mo : allObjects) {
            if (mo instanceof MBracket) {
                sgroupBrackets.add(mo);
            }
        }

        return sgroupBrackets;
    }

    private void applyMargin(final double scale) {
        // The margin grows with the scale relative to 18; for example, a margin of 4 at scale 36
        // adds 8 on every side.
        final double margin = common.getMarginSize() * Math.abs(scale / 18.0);
        final Rectangle2D r2d = new Rectangle2D.Double(
                bounds.getX() - margin,
                bounds.getY() - margin,
                bounds.getWidth() + 2 * margin,
                bounds.getHeight() + 2 * margin);
        bounds.add(r2d.getBounds2D());
    }

    /**
     * Calculates and appends the atom bounds.
     *
     * @param molgs the molecules to calc
     * @param transformations the transformations of the molecules
     * @param fontSettings the fontSettings
     */
    private void calcAtomBounds(final MoleculeGraph[] molgs, final MolPainterTransformations transformations,
                                final FontSettings fontSettings) {
        // Atoms stay null only if calcBounds returned early, so then no atom bounds are added.
        if (atoms == null) {
            return;
        }

        for (int i = 0; i < atoms.length; i++) {
            final MoleculeGraph molg = getGraphForAtom(atoms[i], molgs);
            // Atoms not found in any of the measured graphs are skipped, such as Rgroup members
            // whose display is turned off.
            if (molg != null) {
                final AtomBoundCalculator abc = new AtomBoundCalculator(
                        atoms[i], molg, transformations, fontSettings, common, atomLabeller, extraLabelPositionCalculator,
                        settings.isCalcSelectionDotsOnCarbons());
                final AtomToBoundPair pair = new AtomToBoundPair(atoms[i], abc.getBounds());
                // With caching on, every measured atom is registered so the next call can start
                // from the cache.
                if (settings.isCacheAtoms()) {
                    borderAtomCache.registerAtom(pair);
                }
                appendToBounds(pair.getBounds());
            }
        }
    }

    /**
     * Calcs the bonds' bound.
     * @param molgs
     * @param transformations
     */
    private void calcBondBounds(final MoleculeGraph[] molgs, final MolPainterTransformations transformations) {
        final BondBoundCalculator bbc = new BondBoundCalculator(transformations, common);
        for (final MoleculeGraph molg : molgs) {
            for (final MolBond bond : molg.getBondArray()) {
                appendToBounds(bbc.getBounds(bond));
            }
        }
    }

    private MoleculeGraph getGraphForAtom(final MolAtom molAtom, final MoleculeGraph[] molgs) {
        for (final MoleculeGraph molg : molgs) {
            if (molg.contains(molAtom)) {
                return molg;
            }
        }
        return null;
    }

    /**
     * Calculates and appends the Sgroup bounds.
     * @param molecule the molecule whose s-groups you calc bounds of
     * @param fontSettings the font settings to the key atom label sizing from
     * @param pretrf pretransformation
     */
    private void calcSgroupBounds(final Molecule molecule, final FontSettings fontSettings, final CTransform3D pretrf) {
        // With Rgroup definitions hidden, only the root's Sgroups are measured.
        final Molecule mol = getSgroupContainerMolecule(molecule);
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            appendSgroupScripts(mol.getSgroup(i), fontSettings, pretrf);
            if (mol.getSgroup(i).getSgroupType().equals(SgroupType.DATA)) {
                appendDataSgroupDataBounds(fontSettings, pretrf, (DataSgroup) mol.getSgroup(i));
            }
        }
    }

    /**
     * Appends the sub- and super- scripts
     * @param sg the Sgroup to which the sub- and super- scripts we look for
     * @param fontSettings the fontsettings to find out the size
     * @param pretrf the pretransformation, we need it if we have more bracket connected to the Sgroup, so that we can choose one of them
     */
    private void appendSgroupScripts(final Sgroup sg, final FontSettings fontSettings, final CTransform3D pretrf) {
        DPoint3[] maxsc = null;
        //calculate the script position for all connected brackets to ensure that we have the widest scriptbound
        final ArrayList<MBracket> brackets = sg.getBrackets();
        if (brackets == null) {
            return;
        }
        // Every bracket of the Sgroup is tried and the one whose subscript position has the
        // largest x + y sum is kept.
        for (int j = brackets.size() - 1; j >= 0; j--) {
            DPoint3[] sc = null;
            sc = calcSgroupScriptsPositios(brackets.get(j), sg, pretrf, fontSettings);
            if (maxsc == null) {
                maxsc = sc;
            } else {
                // A null result is skipped once a candidate exists, but a null first result can be
                // replaced by any later non-null one.
                if (sc != null && sc[0].x + sc[0].y > maxsc[0].x + maxsc[0].y) {
                    maxsc = sc;
                }
            }
        }
        if (maxsc != null) {
            addSgroupScriptsToBounds(sg, fontSettings, maxsc);
        }
    }

    /**
     * Calculates specific sub- and super- scripts positions.
     * @param b the bracket the scriptbounds
     * @param sg the s-group the scriptbounds
     * @param trans the transformation to get the graphicscoordinates from the modelcoordinates
     * @param fontSettings the font settings
     * @return an array of the subscript and superscript positions
     */
    private DPoint3[] calcSgroupScriptsPositios(final MBracket b, final Sgroup sg,
                                                final CTransform3D trans, final FontSettings fontSettings) {
        if (sg != null) {
            final DPoint3[] u = new DPoint3[4];
            MPoint[] points = b.getPoints();
            // For orientation 5 the bracket corners are taken in a different order so that u
            // always lists the corners in the same roles for calcScriptPosition.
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
            // The loop runs over points.length but fills only four entries of u, so a bracket is
            // expected to have exactly four points.
            for (int i = 0; i < points.length; i++) {
                trans.transform(u[i]);
            }
            final Rectangle2D subScriptBounds = getTextBounds(fontSettings, GeomUtil.removeCaret(sg.getSubscript()));
            final Rectangle2D superScriptBounds = getSuperScriptBounds(sg, fontSettings).getBounds2D();
            return DrawingUtil.calcScriptPosition(subScriptBounds, superScriptBounds, u);
        }

        return null;
    }


   /**
    * Puts the sub- and super- scriptbounds to the molecule bounds, using the given script positions.
    * @param sg the s-group the scriptbounds
    * @param fontSettings the font settings
    * @param sc the positions of the sub- and super- scripts
    */
    private void addSgroupScriptsToBounds(final Sgroup sg, final FontSettings fontSettings, final DPoint3[] sc) {
        if (sg != null) {
            
            final Rectangle2D subScriptBounds = getTextBounds(fontSettings, GeomUtil.removeCaret(sg.getSubscript()));
            // The subscript rectangle is moved to the origin so the translation below places it
            // exactly at the computed position.
            Rectangle2D.Double subScriptBounds2 = new Rectangle2D.Double(0, 0, subScriptBounds.getWidth(),subScriptBounds.getHeight());
            final Rectangle2D superScriptBounds = getSuperScriptBounds(sg, fontSettings).getBounds2D();
            // Both scripts are shifted one unit to the right of their computed positions.
            Area subScriptBoundsArea = new Area(subScriptBounds2).createTransformedArea(AffineTransform.getTranslateInstance(sc[0].x + 1, sc[0].y));
            Area superScriptBoundsArea = new Area(superScriptBounds).createTransformedArea(AffineTransform.getTranslateInstance(sc[1].x + 1, sc[1].y));
            // Empty text gives an empty area, which is skipped so it cannot stretch the bounds to
            // the script position.
            if (!subScriptBoundsArea.isEmpty()) {
                appendToBounds(subScriptBoundsArea.getBounds2D());
            }
            if (!superScriptBoundsArea.isEmpty()) {
                appendToBounds(superScriptBoundsArea.getBounds2D());
            }
            
        }
    }

    private Rectangle2D getTextBounds(final FontSettings fontSettings, final String s) {
        final TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(null, s, fontSettings, LabelPosition.CENTER);
        final TeXGraphics texG = TeXGraphicsFactory.getTeXGraphics(conf);
        return texG.getBounds2D(new Point2D.Double());
    }

    /**
     * Defines the superscriptbounds.
     * 
     * @param sg  the s-group
     * @param fontSettings  the font settings for superscript bound calculation
     * @return Area which contains the Superscript and the Charge sign
     */
    private Area getSuperScriptBounds(final Sgroup sg, final FontSettings fontSettings) {

        if (sg instanceof RepeatingUnitSgroup) {
            final RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;

            // A repeat unit with connectivity 2 that is not flipped, or one with a
            // single crossing bond, has no superscript.
            if (sg.getConnectivity() == 2
                    && !rsg.isFlipped() || sg.findCrossingBonds().length == 1) {
                return new Area();

            }
        }

        
        GlyphVector v = fontSettings.getSmallFont().createGlyphVector(fontSettings.getFontRenderingContext(), sg.getSuperscript());
        

        final Area superScript = new Area(v.getOutline());
        Area charge = ChargeSignFactory.createChargeSign(sg.getTotalCharge(),
                                                fontSettings.getFont(), 
                                                fontSettings.getFontRenderingContext(), 
                                                common.isChargeWithCircle());
        if (!charge.isEmpty()) {
            // The charge sign is shifted right by its own width and raised by its own height, then
            // moved past the superscript text so it follows it.
            charge.transform(AffineTransform.getTranslateInstance(charge.getBounds2D().getWidth(), -charge.getBounds2D().getHeight()));
            charge.transform(AffineTransform.getTranslateInstance(superScript.getBounds2D().getWidth(),0));
            superScript.add(charge);
        }
        return superScript;
    }

    private void appendDataSgroupDataBounds(final FontSettings fontSettings, final CTransform3D pretrf, final DataSgroup dsg) {
        Rectangle2D rect = DataSgroupPaintingUtil.getDoublePreciseDataLabelBounds(dsg, fontSettings);
        final DPoint3 location = DataSgroupPaintingUtil.calcDataLocation(dsg);
        // The data location is moved into painting coordinates before the label rectangle is
        // shifted onto it.
        if (pretrf != null) {
            pretrf.transform(location);
        }
        rect.setRect(rect.getX() + location.x, rect.getY() + location.y, rect.getWidth(), rect.getHeight());
        appendToBounds(rect);
    }

    /**
     * Return with the Molecule that contains the Sgroups. If it is an RgMolecule and it is invisible then it returns the root.
     * @param molecule the molecule whose Sgroup container molecule you want to retrieve
     * @return the container Molecule
     */
    private Molecule getSgroupContainerMolecule(final Molecule molecule) {
        Molecule mol = null;
        if (molecule instanceof RgMolecule && !common.isRgDefinitionVisible()) {
            mol = ((RgMolecule) molecule).getRoot();
        } else {
            mol = molecule;
        }
        return mol;
    }

    private void calcSgroupBondBounds(final MDocument doc, final CTransform3D pretrf, final double scale) {
        final SgroupBondContainer bondContainer = SgroupBondUtil.initBondContainerFromDocument(doc, pretrf, common);
        if (bondContainer != null) {
            final Iterator<SgroupBondEntity> iterator = bondContainer.iterator();

            while (iterator.hasNext()) {
                final SgroupBondEntity entity = iterator.next();
                // In a selection document only selected Sgroup bonds count; in any other document
                // every bond counts.
                if (doc instanceof MSelectionDocument && entity.isSelected()
                        || !(doc instanceof MSelectionDocument)) {
                    final double[] boundingRect = entity.getBoundingRectangle(pretrf, common.getLineThicknessForScale(scale));
                    // The entity returns min x, min y, max x, max y, which are turned into origin,
                    // width and height here.
                    appendToBounds(new Rectangle2D.Double(boundingRect[0], boundingRect[1],
                                                          boundingRect[2] - boundingRect[0],
                                                          boundingRect[3] - boundingRect[1]));
                }
            }
        }
    }

    private FontSettings initFontSettings(final double scale, FontSettings fontSettings) {
        // Given font settings are used as they are; only a null one is derived from the scale.
        if (fontSettings == null) {
            fontSettings = common.getFontSettingsFor(scale, null);
        }
        return fontSettings;
    }

    /**
     * Appends a rectangle to the previous bounds. If the previous bounds were null then it initiallizes the bounds to the given value,
     * else it builds the aggregated union.
     * @param rect the rectangle.
     */
    private void appendToBounds(final Rectangle2D rect) {
        // A null rectangle is ignored, so steps that find nothing to measure can pass null.
        if (rect == null) {
            return;
        }
        if (bounds == null) {
            // The first rectangle is copied so later unions never change an object the caller
            // still holds.
            bounds = new Rectangle2D.Double(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        } else {
            bounds.add(rect);
        }
    }

    /**
     * Moves the borders of the drawing bounds. It is done by generating a temporal rectangle filled with these parameters
     * and appending this to the drawing bounds of the molecule. So practically it just calculates the
     * union of the rectangles.
     * @param left the left border, the lower x value of the rectangle
     * @param up the upper border, the lower y value of the rectangle
     * @param right the right border, the higher x value of the rectangle
     * @param down the down border, the higher y value of the rectangle
     */
    private void moveBorders(final double left, final double up, final double right, final double down) {
        // Min x, Min y, Max x, Max y
        final Rectangle2D rectangle = new Rectangle2D.Double(left, up, right - left, down - up);
        appendToBounds(rectangle);
    }

    /**
     * Appends the rlogic bounds to the bounds if needed.
     * @param mols
     * @param fontSettings
     */
    private void appendRLogicToBounds(final MoleculeGraph[] mols, 
            final FontSettings fontSettings) {
        Rectangle2D rlogicBounds = null;
        if (common.isRLogicVisible()) {
            // The painter is built with the bounds as they are at this point, so RLogic must be
            // added after atoms and bonds.
            final RLogicPainter rlogicPainter = new RLogicPainter(bounds, fontSettings);
            for (final MoleculeGraph mol : mols) {
                // Only the first Rgroup molecule found, or the Rgroup parent of a member, supplies
                // the RLogic; other graphs are not checked further.
                if (mol instanceof RgMoleculeGraphIface && ((RgMoleculeGraphIface) mol).getRgroupCount() > 0) {
                    rlogicBounds = rlogicPainter.getRlogicBounds((RgMoleculeGraphIface) mol);
                    break;
                } else if (mol.getParent() instanceof RgMoleculeGraphIface
                           && ((RgMoleculeGraphIface) mol.getParent()).getRgroupCount() > 0) {
                    rlogicBounds = rlogicPainter.getRlogicBounds((RgMoleculeGraphIface) mol.getParent());
                    break;
                }
            }

            if (rlogicBounds != null && bounds != null) {
                // The RLogic block is placed left of the current bounds and one block height below
                // the bottom edge.
                rlogicBounds = new Rectangle2D.Double(bounds.getX() - rlogicBounds.getWidth(), bounds.getMaxY() + rlogicBounds.getHeight(),
                                                      rlogicBounds.getWidth(), rlogicBounds.getHeight());
                appendToBounds(rlogicBounds);
            }
        }
    }
}
