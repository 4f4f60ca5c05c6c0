/*
 * Paints the sketcher's drawing area and the live feedback of the current editing tool.
 * paintGraphics is the single entry point. It paints background, grid and guide layers, then the
 * document or a merged preview of it, then the tool's overlay, then keyboard-completion text and a
 * disabled veil. The painter's scale, corner and display options are shared mutable state: helpers
 * change them temporarily and restore them before returning. setTool must be called before the
 * first paint, because paintGraphics dereferences currentTool without a null check.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.canvas.layers.BackgroundLayer;
import beldetia.marvin.paint.internal.canvas.layers.GridLayer;
import beldetia.marvin.paint.internal.canvas.layers.GuideLayer;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.swing.canvas.guides.GuideLineMouseListener;
import beldetia.marvin.sketch.swing.canvas.guides.GuideSettings;
import beldetia.marvin.sketch.tool.ChainSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.sketch.util.validation.AtomEditing;
import beldetia.marvin.util.GUIContracter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.moleculeutil.MergeUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Customized graphical canvas for the sketcher, painted with layers.
 *
 * @see MolCanvas
 */
public class SketchCanvas extends MolCanvas {
    private static final long serialVersionUID = -6133440285863686988L;

    /**
     * Upper bound on completion rows drawn below the typed keys. If there are more completions,
     * one row is given up to an ellipsis.
     */
    private static final int MAX_COMPLETIONS = 16;

    /**
     * Bounding box of the keyboard text drawn in the last paint. displayKeyin grows it and
     * repaintKeyinString uses it so a shrinking list still erases the old area.
     */
    private Rectangle keyboardInputRect = new Rectangle(0, 0, 0, 0);
    private MolPainter painter;
    private KeyboardInput keyBoardInput;
    private EditorTool currentTool;
    private EditorContext context;

    private boolean hasVisiblePopup = false;
    private boolean bondDraggedAlong = false;
    private JComponent popup = null;

    private GuideSettings guideSettings = new GuideSettings();
    private GuideLineMouseListener guideMouseListener;

    /**
     * Creates a new graphical canvas for the sketcher.
     */
    SketchCanvas(MolPainter painter, KeyboardInput input, EditorContext context) {
        this.painter = painter;
        this.keyBoardInput = input;
        this.context = context;
        // currentTool is still null at this point, so the listener starts without a tool; setTool
        // forwards the real one later.
        this.guideMouseListener = new GuideLineMouseListener(this, currentTool, painter.getTransformations());
        addMouseListener(guideMouseListener);
        addMouseMotionListener(guideMouseListener);
        setPreferredSize(new Dimension(430, 350));
    }

    public void setPainter(MolPainter painter) {
        this.painter = painter;
        // The guide listener keeps its own reference to the transformations, so it must be updated
        // whenever the painter is replaced.
        this.guideMouseListener.setTransformations(painter.getTransformations());
    }

    @Override
    public MolPainter getPainter() {
        return painter;
    }

    public void setTool(final EditorTool tool) {
        this.currentTool = tool;
        // Keeps the guide listener in step with the canvas, since both react to the same mouse
        // events.
        this.guideMouseListener.setCurrentTool(tool);
    }

    public void setBondDraggedAlong(boolean isDraggedAlong) {
        // Read by paintAnythingOverSomethingElse to decide whether the piece in hand is
        // regularized into a flying bond or chain before painting.
        bondDraggedAlong = isDraggedAlong;
    }

    public void popupShown(final JComponent popup) {
        this.popup = popup;
    }

    /**
     * Hides the popup and drops the reference, so popupVisible returns false afterwards; calling
     * it again with no popup does nothing.
     */
    public void popupHidden() {
        if (popup != null) {
            popup.setVisible(false);
            popup = null;
        }
    }

    boolean popupVisible() {
        return popup != null && popup.isVisible();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Screen painting always uses the component size, the current scale (relative scale 1.0)
        // and all screen-only layers.
        paintGraphics((Graphics2D) g, getSize(), false, 1.0);
    }

    public void paintGraphics(Graphics2D g, Dimension d, boolean saveImage, double relScale) {
        // A zero or negative size makes no drawable area, so nothing is painted and no painter
        // state is touched.
        if (d.width <= 0 || d.height <= 0) {
            return; // don't do anything in this case
        }
        // Painter scale, corner and display options are changed and restored inside this block.
        // Locking on the canvas keeps two paints from interleaving those temporary changes.
        synchronized (this) {
            // save painting parameters (-> restore later)
            final Point2D corner = getPainter().getCorner();
            final double origScale = getPainter().getScale();
            int prevdispopts = getPainter().getCommon().getDispopts();

            // The tool may alter the display options here; they are restored from prevdispopts at
            // the end of the block.
            currentTool.prepareMolPaint(); // using dispopts

            // Layers and the painter need a clip. Without one, the whole requested area is used.
            if (g.getClip() == null) {
                g.setClip(0, 0, d.width, d.height);
            }
            PointedObject po = currentTool.getPointedObject();

            // For image export the scale and corner are multiplied by relScale, so the same view
            // is rendered larger or smaller. Example: scale 20, corner (10,5) and relScale 2 give
            // scale 40 and corner (20,10).
            if (saveImage) {
                // replace old scale & corner temporarily in order to
                // save the actual image at the given scale
                getPainter().setScale(relScale * getPainter().getScale());
                getPainter().setCorner(
                        new Point2D.Double(corner.getX() * relScale, corner.getY() * relScale));
            }

            // Background, grid and guides are screen aids only; an exported image gets none of
            // them.
            if(!saveImage) {
                final BackgroundLayer background = new BackgroundLayer();
                background.onScreen(d).paintToGraphics(g, getPainter().getPaintSettings());
            }

            if(!saveImage && guideSettings.isGridVisible()) {
                final GridLayer grid = new GridLayer();
                // The grid is anchored at the screen position of the model origin, so it pans with
                // the molecule.
                grid.withOrigo(getPainter().getTransformations().transform(new DPoint3()))
                    .withRelativeScale(relScale)
                    .onScreen(d)
                    .paintToGraphics(g,getPainter().getPaintSettings());
            }

            if(!saveImage && guideSettings.isGuidesVisible()) {
                final GuideLayer guide = new GuideLayer();
                guide.withGuides(guideSettings.getGuideLines())
                    .withTransformations(getPainter().getTransformations())
                    .onScreen(d)
                    .paintToGraphics(g,getPainter().getPaintSettings());
            }

            MDocument shadowedFragment = null;
            if ((shadowedFragment = currentTool.getShadowedFragment()) != null) {
                getPainter().paintShadowOnDocument(g, shadowedFragment, new Color(153, 255, 102));
            }
            // Preview of a sprouted fragment on the pointed atom. It is only built when implicit H
            // count minus bond count is at most 2; otherwise the plain document is painted.
            if (po != null && po instanceof AtomPO && currentTool.getSproutedFragment() != null) {
                MolAtom pnta = ((AtomPO) po).getAtom();
                if (pnta != null && (pnta.getImplicitHcount() - pnta.getBondCount()) <= 2) {
                    //  Clone contained molecule
                    Molecule clonem = context.getContainedMolecule().cloneMoleculeWithDocument();

                    //  Cloned document - setup the test data
                    MDocument mdoc = clonem.getDocument();
                    // Maps the pointed atom to its counterpart in the cloned molecule. The merge
                    // below works on the clone and its document, which are then painted in place
                    // of the real document.
                    MolAtom cpnta = clonem.findAtomClone(pnta);
                    Molecule showMolClone = currentTool.getSproutedFragment().cloneMoleculeWithDocument();
                    MolAtom showMolCloneAtom = showMolClone.getAtom(0);

                    // If the pointed atom has no counterpart in the clone, the unmodified document
                    // is painted instead.
                    if (cpnta != null) {
                        // Merge molecules
                        if (cpnta instanceof SgroupAtom &&
                                (!(showMolCloneAtom instanceof SgroupAtom) ||
                                    isMergeIsPossibleBetweenSgroupAtoms((SgroupAtom) cpnta, (SgroupAtom) showMolCloneAtom))) {
                            // An Sgroup host atom is merged when the sprout is not an Sgroup atom,
                            // or when the attachment points allow it. If both are Sgroup atoms and
                            // the check fails, nothing is merged, but the clone is still painted.
                            MergeUtil.mergeAtoms(cpnta, showMolCloneAtom, true); // merge the sgroups
                            AtomEditing.replaceAtom(cpnta, showMolCloneAtom, clonem); // replace the atom
                        } else if (!(cpnta instanceof SgroupAtom)) {
                            if (MoleculeDrawingUtil.isSgroup(currentTool.getSproutedFragment())) {
                                // An Sgroup fragment sprouted onto a plain atom is joined
                                // geometrically, using the stick and merge distances and the
                                // current view transform.
                                MolJoin j = new MolJoin(clonem, showMolClone,
                                        context.getStickDistance(),
                                        context.getMergeDistance(),
                                        currentTool.getJointAtom(),getPainterViewTransform());
                                j.join(showMolClone, 4);
                            } else {
                                // A plain fragment on a plain atom only clears the host's implicit
                                // hydrogens in the preview.
                                cpnta.setImplicitHcount(0);
                            }
                        }

                        AtomEditing.fixMAtomSetPointsAfterMerge(mdoc, showMolCloneAtom, cpnta);

                        // copy checker marks to clone
                        // they are visible on the original document
                        MDocument.CheckerMark[] marks = context.getDocument().getCheckerMarks();
                        if (marks != null) {
                            for (MDocument.CheckerMark mark : marks) {
                                mdoc.addCheckerMark(mark);
                            }
                        }

                        getPainter().paintDocument(g, mdoc, context.getSelection());
                    } else {
                        getPainter().paintDocument(g, context.getDocument(), context.getSelection());
                    }
                } else {
                    getPainter().paintDocument(g, context.getDocument(), context.getSelection());
                }
            } else {
                getPainter().paintDocument(g, context.getDocument(), context.getSelection());
            }

            // Multipage frames and header are always painted from the real document, even when a
            // preview clone was painted above.
            getPainter().paintMultipage(g, context.getDocument());
            getPainter().paintMultipageHeader(g, context.getDocument());

            // The tool overlay is drawn only while the tool is enabled, the pointer is inside or
            // dragging, not exporting, and none of the dispopts bits in mask 0x38 are set.
            if (currentTool.isEnabled() && (context.getInputState().isMouseInside() || context.getInputState().isDragged())
                    && !saveImage && (getPainter().getCommon().getDispopts() & 0x38) == 0) {
                // Error markers are switched off while the overlay pieces are painted and switched
                // on again below.
                getPainter().getCommon().setErrorVisible(false);

                // The fragment to join is the tool's current fragment when it has atoms, otherwise
                // the piece in hand. curfragmol stays null only when there is no current fragment
                // at all.
                MoleculeGraph frag = (currentTool.getCurrentFragment() != null && !currentTool.getCurrentFragment().isEmpty()) ? currentTool.getCurrentFragment().getMainMoleculeGraph() : currentTool.getPiece();
                MoleculeGraph curfragmol = (currentTool.getCurrentFragment() != null) ? currentTool.getCurrentFragment().getMainMoleculeGraph() : null;
                MolJoin j = null;
                // A join is built only if joins are highlighted and the piece is not a bond,
                // unless the current fragment is itself a bond or chain.
                if (frag != null && currentTool.isCurrentJoinHighlighted() &&
                        (currentTool.getPiece() == null || !(MoleculeDrawingUtil.isBond(currentTool.getPiece())) ||
                                MoleculeDrawingUtil.isBond(curfragmol) || MoleculeDrawingUtil.isChain(curfragmol))) {
                    // curfragmol selected and mouse is over the original atoms
                    MolAtom joint = (currentTool.getMoveMode() == 2 ||
                            currentTool.isCurrentFragmentRotationEnabled()) ? currentTool.getJointAtom() : null;
                    // reset allowing legal points
                    for (int i = 0; i < frag.getAtomCount(); ++i) {
                        // Clears per-atom corner data on the fragment before MolJoin computes join
                        // points from it.
                        frag.getAtom(i).setCorners(0, 0, 0, 0);
                    }

                    j = new MolJoin(context.getContainedMolecule(), frag,
                            context.getStickDistance(), context.getMergeDistance(),
                            joint, getPainterViewTransform());
                }
                // Overlay cases are tried in order: a sprouted fragment while dragging over an
                // atom or bond; then an empty current fragment; then a bond or chain piece
                // matching the fragment, or an atom branch; otherwise only the joins are
                // highlighted. The first match wins.
                if (po != null && (po instanceof AtomPO && ((AtomPO) po).getAtom() != null ||
                        po instanceof BondPO && ((BondPO) po).getBond() != null) && currentTool.getSproutedFragment() != null &&
                        context.getInputState().isDragged()) {
                    paintShowMoleculeWhileDrawing(g, currentTool.getSproutedFragment());
                } else if (currentTool.getCurrentFragment() != null && currentTool.getCurrentFragment().isEmpty()) {
                    paintAnythingOverSomethingElse(g, j, hasVisiblePopup);
                } else if (currentTool.getPiece() != null &&
                        ((MoleculeDrawingUtil.isBond(currentTool.getPiece()) && MoleculeDrawingUtil.isBond(curfragmol)) ||
                                (MoleculeDrawingUtil.isChain(currentTool.getPiece()) && MoleculeDrawingUtil.isChain(curfragmol)) ||
                                currentTool.isAtomBranchPieceSet())) {
                    paintBondWhileDrawing(g, frag, j, hasVisiblePopup);
                } else if (j != null && !hasVisiblePopup) {
                    currentTool.hilitJoins(j, getPainter(), context.getStickDistance(), g);
                }
                // restore error display settings:
                getPainter().getCommon().setErrorVisible(true);

                // let the current tool do its own painting first (if wanted)
                if (currentTool.isTemporaryObjectPaintingNeeded()) {
                    currentTool.paintTemporaryObject(g);
                }

                MObject mo = null;
                if (po != null && po instanceof MObjectPO) {
                    mo = ((MObjectPO) po).getMObject();
                }
                // display either a pointed atom or selection frame
                if (mo == null || (mo != context.getDocument().getFocus() && !mo.isInternalSelectable())) {
                    paintSelectionFeedback(g);
                }
                currentTool.paintTemps1(g);
            }
            // restore display handler to its original value
            getPainter().getCommon().setDispopts(prevdispopts);

            // restore painters original scale & corner
            if (saveImage) {
                getPainter().setScale(origScale);
                getPainter().setCorner(corner);
            }
        }
        // display keyboard input (if any)
        String keys = keyBoardInput.getString();
        if (keys != null && keys.length() != 0) {
            Color fg = getPainter().getColors().getForeground();
            Color bg = getPainter().getBackground();

            displayPossibleAbbreviations(keys, g, fg, bg);
        }

        if (!isEnabled()) {
            // Painted last, so the translucent veil covers everything, including the keyboard
            // text.
            decorateDisabled(g, d, getPainter().getBackground());
        }
    }

    /**
     * If selection is available then paint the selection objects otherwise show
     * possible rotations or traslation feedback. Drawing modifications.
     *
     * @param g painting graphics
     */
    private void paintSelectionFeedback(Graphics2D g) {
        // The move mode picks the feedback. Mode 2, or mode 0 with rotation enabled, gives the 2D
        // rotation picture. Mode 3 gives the 3D picture. Mode 1, or mode 0 with translation
        // enabled, gives the move picture. Otherwise the selection corners are drawn.
        if (currentTool.getMoveMode() == 2 ||
                (currentTool.getMoveMode() == 0 &&
                        currentTool.isCurrentFragmentRotationEnabled())) {
            getPainter().rot2dPic(currentTool.getRotationCenter(), currentTool.getCurrentFragmentRadius(), currentTool.getRotateZPhi(), g,
                    context.getInputState().isDragged());
        } else if (currentTool.getMoveMode() == 3) {
            DPoint3 o = currentTool.getRotationCenter();
            if (currentTool.getRotationAxisPoint() != null) {
                // With an axis point, the 3D picture is centred halfway between the rotation
                // centre and that point. Example: centre (0,0,0) and axis point (2,4,0) give
                // (1,2,0).
                o = new DPoint3((currentTool.getRotationAxisPoint().x + currentTool.getRotationCenter().x) / 2,
                        (currentTool.getRotationAxisPoint().y + currentTool.getRotationCenter().y) / 2,
                        (currentTool.getRotationAxisPoint().z + currentTool.getRotationCenter().z) / 2);
            }
            getPainter().rot3dPic(o, currentTool.getCurrentFragmentRadius(), currentTool.getRotate3DPhiVectorX(),
                    currentTool.getRotate3DPhiVectorY(), currentTool.get3DRotationAngle(), g, context.getInputState().isDragged(),
                    currentTool.get3DRotationDirection());
        } else if (currentTool.getMoveMode() == 1 ||
                (currentTool.getMoveMode() == 0 &&
                        currentTool.isCurrentFragmentTranslationEnabled())) {
            getPainter().movPic(currentTool.getRotationCenter(), currentTool.getCurrentFragmentRadius(), g);
        } else if ((!context.getSelection().isEmpty() || !NoStructure.getAllFromDocument(context.getSelection()).isEmpty())
                && !getPainter().isViewRotated()) {
            getPainter().drawSelectionCorners(g, context.getSelectionHPoints());

            if (context.getInputState().isDragged()) {
                // The point is cloned so paintScaleFactor cannot move the stored selection corner.
                DPoint3 p = context.getSelectionHPoints()[2].clone(); // bottom right corner
                currentTool.paintScaleFactor(g, p);
            }
        }
    }

    /**
     * Returns true if two sgroup can be merged.
     *
     * @param hostAtom  atom of the sgroup to merge into
     * @param guestAtom atom of the sgroup to be merged
     * @return true if no used attachment point prevents the merge
     */
    private boolean isMergeIsPossibleBetweenSgroupAtoms(SgroupAtom hostAtom, SgroupAtom guestAtom) {
        // The merge is refused if an attachment point is occupied on one side and cannot be freed
        // by the other. Points found only on the guest are not checked. Example: host orders
        // [1,2], guest [1]. Point 1 fails only if occupied on both; point 2 fails if occupied on
        // the host.
        SuperatomSgroup host = hostAtom.getSgroup();
        SuperatomSgroup guest = guestAtom.getSgroup();

        List<Integer> hostAttachments = host.getAttachmentPointOrders();
        List<Integer> guestAttachments = guest.getAttachmentPointOrders();

        for (int h : hostAttachments) {
            if (guestAttachments.contains(h)) {
                // both are have same attachment points
                if (!(host.getAttachmentPoint(h).isFree() || guest.getAttachmentPoint(h).isFree())) {
                    return false;
                }
            } else {
                // guest do not have the attachment point of the host
                if (!host.getAttachmentPoint(h).isFree()) {
                    return false;
                }
            }
        }

        // possible to merge whit the rule to attachments
        return true;
    }

    /**
     * If current piece is an atom or a bond highlight the joins with markers -
     * red circles. If pointed or containing object - object it self.
     *
     * @param g     painting graphics
     * @param j     join to highlight
     * @param popvis is popup visible?
     */
    private void paintAnythingOverSomethingElse(Graphics2D g, MolJoin j, boolean popvis) {
        // The local join may be replaced by the pointed object's highlightMe result, which is the
        // join used for the final highlight.
        MolJoin join = j;

        Molecule mol = context.getContainedMolecule();
        PointedObject po = currentTool.getPointedObject();

        MolPainterCommon common = getPainter().getCommon();

        if (po != null) {
            Object co = po.getContainedObject();

            // MObjects draw their own feedback elsewhere, so only structure objects are asked to
            // highlight themselves.
            if (!(co instanceof MObject)) {
                join = po.highlightMe(g, currentTool, join, currentTool.getPiece(), getPainter(), context);
            }
        }
        // find smallest sgroup to highlight
        Sgroup smallest = (!currentTool.getPointedSgroups().isEmpty()) ? currentTool.getPointedSgroups()
                .get(0) : null;
        // Walking backwards, the last assignment wins. The result is the lowest-index pointed
        // Sgroup without child Sgroups, or index 0 if none is childless. Example: [A(with
        // children), B, C] gives B.
        for (int i = currentTool.getPointedSgroups().size() - 1; i >= 0; i--) {
            if (currentTool.getPointedSgroups().get(i).getChildSgroupCount() == 0) {
                smallest = currentTool.getPointedSgroups().get(i);
            }
        }
        // Multicenter Sgroups are never outlined here.
        if (smallest != null && smallest.getSgroupType() != SgroupType.MULTICENTER) {
            getPainter().hilitSgroup(mol, smallest, g);
        }
        // The piece in hand is drawn only when nothing is pointed, or when it is more than a
        // single atom or bond, and no popup is open.
        if (currentTool.getPiece() != null && (po == null ||
                !(MoleculeDrawingUtil.isBond(currentTool.getPiece()) ||
                        MoleculeDrawingUtil.isAtom(currentTool.getPiece()))) && !popvis) {
            // paint current piece only if off-points are used
            // otherwise it's not worth painting

            MolBond bond = MoleculeDrawingUtil.isBond(currentTool.getPiece()) ? currentTool.getPiece()
                    .getBond(0) : null;

            if (bondDraggedAlong) {
                if (bond != null) {
                    // Without a flying bond molecule, the bond in hand is laid out at length 1.54
                    // along the drag angle turned by π, so it points away from the drag direction.
                    if (currentTool.getFlyingBondMol() == null) {
                        double l = 1.54; // default bond length only if regularization is needed for displaying the flying bond
                        MoleculeRelatedUtilities.regularize(
                                currentTool.getPiece().getAtom(0),
                                currentTool.getPiece().getAtom(1),
                                l,
                                context.getInputState().getPointerDragPhi() + Math.PI,
                                getPainter().getTransformations());
                    }
                } else if (currentTool instanceof ChainSM &&
                        MoleculeDrawingUtil.isChainInHand(currentTool.getPiece())) {
                    // A chain in hand is laid out along the drag angle by the chain tool itself.
                    ChainSM sm = (ChainSM) currentTool; // regularize chain to paint flying bonds
                    sm.regularizeChainInHand(currentTool.getPiece(), context.getInputState().getPointerDragPhi());
                }
            }
            int dispopts;
            int dispoptsExt;
            common = getPainter().getCommon();
            dispopts = common.getDispopts();
            dispoptsExt = common.getDispoptsExt();
            // Working copies of the options. The saved values in dispopts and dispoptsExt are
            // restored after painting the piece.
            int o = dispopts;
            int o2 = dispoptsExt;
            if (MoleculeDrawingUtil.isAtom(currentTool.getPiece()) ||
                    MoleculeDrawingUtil.isBond(currentTool.getPiece())) {
                // suppress implicit H-s and stereochemical labels
                o &= ~0x2a00;
                o2 &= ~8;
            }
            if (currentTool.isFloatingObjectPainted()) {
                common.setDispopts(o);
                common.setDispoptsExt(o2);
                // A piece with its own document is painted as a document; a bare molecule is
                // painted directly with lone-pair visibility overridden.
                MDocument piecedoc = currentTool.getPiece().getDocument();
                if (piecedoc != null) {
                    getPainter().paintDocument(g, piecedoc, null);
                } else {
                    // hide lone pairs of the piece if they are calculated automatically
                    boolean lpvisible = common.areLonePairsVisible();
                    // Automatically calculated lone pairs are hidden on the floating piece;
                    // explicitly set ones stay visible. The previous setting is restored right
                    // after.
                    if (common.areLonePairsAutoCalc()) {
                        common.setLonePairsVisible(false);
                    } else {
                        common.setLonePairsVisible(true);
                    }
                    getPainter().paintMolecule(g, currentTool.getPiece());
                    common.setLonePairsVisible(lpvisible);
                }
                common.setDispopts(dispopts);
                common.setDispoptsExt(dispoptsExt);
            }
        }
        // The join from highlightMe, or the one passed in, is highlighted last so its markers sit
        // on top of the piece.
        if (join != null && !popvis)  // highlight any possible join
        {
            double sr = context.getStickDistance();
            currentTool.hilitJoins(join, getPainter(), sr, g);
        }
    }

    /**
     * Paint stuff for pieces in a molecule but no atom is pointed by the mouse
     *
     * @param g        painting graphics
     * @param fragment fragment to paint
     * @param j        join to highlight
     * @param popvis   is popup visible?
     */
    private void paintBondWhileDrawing(Graphics2D g, MoleculeGraph fragment, MolJoin j, boolean popvis) {
        MoleculeGraph frag = fragment;

        MolJoin join = j;

        Molecule mol = context.getContainedMolecule();

        double sr = context.getStickDistance();
        double mr = context.getMergeDistance();

        // The flying bond is considered only while joins are highlighted. Its own join j2 is built
        // against the contained molecule with the same distances and joint.
        if (currentTool.isCurrentJoinHighlighted() && currentTool.getFlyingBondMol() != null) {
            List<MolAtom> p = null;
            // only before the first mouse release the currentTool.getFlyingBondMol() should be painted:

            MolJoin j2 = new MolJoin(mol, currentTool.getFlyingBondMol(), sr, mr, currentTool.getJointAtom(), getPainterViewTransform());
            p = join.getPrimaryJoinPoints();
            List<MolAtom> p2 = j2.getPrimaryJoinPoints();

            // The flying bond replaces the fragment when the main join has no join points. It also
            // does so when there are exactly two join points and the second is the fragment's
            // first atom.
            if (p == null || (p.size() == 2 && p.get(1) == frag.getAtom(0))) {
                // put flying bond to the end if there is no free option or if its second end is the actual pointed atom
                frag = currentTool.getFlyingBondMol();
                join = j2;
                p = p2;
            }
        }

        MolAtom a = frag.getAtom(0);
        DPoint3 pa = a.getLocation();
        // The first atom's position is taken to screen coordinates so it can be compared with the
        // pointer location.
        getPainterViewTransform().transform(pa);

        // With the pointer within stick distance of the first atom and at most two atoms, only
        // that atom, or the pointed atom, is highlighted and the join is dropped.
        if (pa.distance2D(context.getInputState().getPointerLocation()) < sr && frag.getAtomCount() <= 2) {
            // hilit single atom instead of the molecule only if other atoms are pointed
            //                (this is to distinguish atomic unit from bondic unit)

            PointedObject po = currentTool.getPointedObject();
            MolAtom pnta = (po != null && po instanceof AtomPO) ? ((AtomPO) po).getAtom() : null;

            if (pnta != null) {
                getPainter().hilitAtom(pnta, sr, g);
            } else {
                getPainter().hilitAtom(a, sr, g);
            }
            join = null;    // no join when atom is hilit
        } else { // paint the molecule skeleton
            int dispopts;
            int dispoptsExt;
            MolPainterCommon common;
            common = getPainter().getCommon();
            dispopts = common.getDispopts();
            dispoptsExt = common.getDispoptsExt();

            // paint molecule at low contrast
            int o = dispopts & ~0xa00;
            int o2 = dispoptsExt & ~8;

            common.setDispopts(o);
            common.setDispoptsExt(o2);
            getPainter().paintMolecule(g, frag);
            // The atom-count label is shown only for chains longer than two atoms.
            if (frag.getAtomCount() > 2 && MoleculeDrawingUtil.isChain(frag)) {
                paintChainSize(g, frag);
            }
            common.setDispopts(dispopts);
            common.setDispoptsExt(dispoptsExt);
        }

        if (join != null && !popvis) // collect & highlight possible joints
        {
            currentTool.hilitJoins(join, getPainter(), sr, g);
        }
    }

    /**
     * Paint given molecule graph over the contained molecule.
     * Paint differently just the sprouted part of the molecule.
     *
     * @param g    painting graphics
     * @param frag sprouted fragment
     */
    private void paintShowMoleculeWhileDrawing(final Graphics2D g, final MoleculeGraph frag) {
        final MolPainterCommon common = getPainter().getCommon();
        boolean prevAttachmentVisibility = common.areAttachmentPointsVisible();
        // Attachment points are hidden during the preview and set back to their previous
        // visibility at the end.
        common.setAttachmentPointsVisible(false);

        final double sr = context.getStickDistance();

        PointedObject po = currentTool.getPointedObject();
        boolean pointtoSgroup = false;
        if (po != null) {
            if (po instanceof AtomPO && ((AtomPO) po).getAtom() != null) {
                MolAtom ha = ((AtomPO) po).getAtom();
                pointtoSgroup = (ha instanceof SgroupAtom); //true for expanded sgroupatom
                // After this line the flag is true whenever a pointed atom exists, whether or not
                // it is an Sgroup atom.
                pointtoSgroup = true; // but we should hilit the sgroup otherwise nothing is pointed while its atoms are pointed
                getPainter().hilitAtom(ha, sr, g);
            } else if (po instanceof BondPO && ((BondPO) po).getBond() != null) {
                MolBond b = ((BondPO) po).getBond();
                getPainter().hilitBond(context.getDocument().getMainMoleculeGraph(), b, sr, g);
            }
        }

        // a contracted sgroup fragment is not painted while an atom is pointed
        boolean skippainting = false;
        // frag must be a Molecule here, or the cast throws ClassCastException.
        if (MoleculeDrawingUtil.isSgroup((Molecule) frag)) {
            final boolean iscontracted = GUIContracter.checkContracted((Molecule) frag);
            // A contracted Sgroup fragment is not drawn while an atom is pointed; only the atom
            // highlight remains.
            skippainting = (iscontracted && pointtoSgroup);
        }

        if (!skippainting) {
            if (currentTool.isPaintOnlyTheSproutedFragment()) {
                int dispopts = common.getDispopts();
                // display option flag for painting only the sprouted part
                int o = dispopts | 0x40000000;
                common.setDispopts(o);
                getPainter().paintMolecule(g, frag);
                common.setDispopts(dispopts);
            } else {
                getPainter().paintMolecule(g, frag);
            }
        }

        common.setAttachmentPointsVisible(prevAttachmentVisibility);
    }

    /**
     * Calculates the size of the mouse drawn chain and show its actual size near
     * to the pointer
     *
     * @param g drawing canvas
     * @param m molecule fragment what to draw
     */
    private void paintChainSize(Graphics2D g, MoleculeGraph m) {
        DPoint3 p = context.getInputState().getPointerLocation();
        // The pointer position is taken back to model coordinates, since drawTextNoSubscript
        // places text in model space.
        getPainter().getTransformations().getInvViewTransform().transform(p);
        int[] n = countAtomsInChain(m, context.getMergeDistance());
        // A positive second count is shown in parentheses. Example: counts {7,1} give "7(1)", and
        // {5,0} give "5".
        String chainSizeString = (n[1] > 0) ? new String(String.valueOf(n[0]) + "("
                + String.valueOf(n[1]) + ")") : String.valueOf(n[0]);
        getPainter().drawTextNoSubscript(g, p, chainSizeString);
    }

    /**
     * Calculates and returns with the molecule graph atom and cycle
     * numbers.
     *
     * @param mcf molecule fragment to count the atoms
     * @param mr  merge distance
     *
     * @return with the chain atom size at index==0 and cycle count if any at index==1
     */
    private int[] countAtomsInChain(MoleculeGraph mcf, double mr) {

        // Each atom that lies closer than mr to another atom still unvisited is subtracted from
        // the count and recorded. Index 1 is the number of recorded atoms minus one. Example: 6
        // atoms with the last on top of the first gives {5,0}; none overlapping gives {6,-1}.
        int[] chainSize = new int[2];
        chainSize[0] = mcf.getAtomCount();
        MolAtom[] atoms = mcf.getAtomArray();
        List<MolAtom> atomList = new ArrayList<MolAtom>();
        for (MolAtom atom : atoms) {
            // Atoms already recorded as overlapping are skipped, so a coincident pair is counted
            // once, not twice.
            if (!atomList.contains(atom)) {
                MolAtom[] ratoms = mcf.getAtomArray();
                for (MolAtom a : ratoms) {
                    if (a != atom && a.getLocation().distance2D(atom.getLocation()) < mr) {
                        chainSize[0]--;
                        atomList.add(a);
                    }
                }
            }
        }
        chainSize[1] = atomList.size() - 1;
        return chainSize;
    }

    private CTransform3D getPainterViewTransform() {
        // This is the transform used for join geometry and for screen hit distances in this class.
        return getPainter().getTransformations().getViewTransform();
    }

    private void displayPossibleAbbreviations(final String keys, Graphics2D g, Color fg, Color bg) {
        String typedIn = keys;
        Font f = getFont();
        FontMetrics fm = getFontMetrics(f);
        g.setFont(getFont());
        String[] completions = keyBoardInput.getPossibleCompletions();
        int n = completions.length;

        if (n != 0) {
            // The typed text is replaced by the same-length prefix of the first completion, so it
            // is shown spelled as the completion.
            typedIn = completions[0].substring(0, typedIn.length());
        }
        keyboardInputRect.width = 0;
        keyboardInputRect.height = 0;

        boolean more = false;
        // Example: 20 completions give rows 0 to 14 with completions and row 15 with "...".
        if (n > MAX_COMPLETIONS) {
            n = MAX_COMPLETIONS - 1;
            more = true;
        }
        boolean updaterect = true;

        if (n > 0) {
            // Completions are drawn in the colour midway between background and foreground.
            // Example: white background and black foreground give grey (127,127,127).
            Color c = new Color((bg.getRed() + fg.getRed()) / 2,
                    (bg.getGreen() + fg.getGreen()) / 2,
                    (bg.getBlue() + fg.getBlue()) / 2);
            g.setColor(c);
            for (int i = 0; i < n; ++i) {
                String s = completions[i];
                if (i == 0) {
                    // The first completion combines the typed prefix with the rest of the
                    // completion, so it lines up under the typed keys.
                    s = typedIn.concat(s.substring(typedIn.length()));
                }
                displayKeyin(s, i, g, fm, updaterect);
            }
            if (more) {
                displayKeyin("...", n, g, fm, updaterect);
            }
            // With completions present, the rectangle was already grown by the grey rows, so the
            // typed text drawn next does not grow it again.
            updaterect = false;
        }
        g.setColor(fg);
        // The typed text is drawn last on row 0 in the foreground colour, over the first
        // completion.
        displayKeyin(typedIn, 0, g, fm, updaterect);
    }

    private void decorateDisabled(Graphics2D g, Dimension d, Color c) {
        // The veil uses alpha 180 of 255 over the background colour, so the canvas content shows
        // only faintly.
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 180));
        g.fillRect(0, 0, d.width, d.height);
    }

    private void displayKeyin(String keys, int i, Graphics g, FontMetrics fm,
                              boolean updaterect) {
        // Row i sits one line height below row i-1, starting at the font ascent. Example: ascent
        // 12 and height 16 place row 2 at y=44.
        int y = fm.getAscent() + i * fm.getHeight();
        g.drawString(keys, 0, y);
        // The rectangle only grows, so it covers the widest and lowest text drawn since
        // displayPossibleAbbreviations reset it.
        if (updaterect) {
            int w = fm.stringWidth(keys);
            int h = y + fm.getDescent();
            if (keyboardInputRect.width < w) {
                keyboardInputRect.width = w;
            }
            if (keyboardInputRect.height < h) {
                keyboardInputRect.height = h;
            }
        }

    }

    void repaintKeyinString() {
        Font f = getFont();
        FontMetrics fm = getFontMetrics(f);
        String[] completions = keyBoardInput.getPossibleCompletions();
        String keys = keyBoardInput.getString();
        if (completions.length != 0) {
            // The width is computed from the same strings displayPossibleAbbreviations draws, so
            // the repaint area matches what will be painted.
            keys = completions[0].substring(0, keys.length());
        }
        int w = fm.stringWidth(keys);
        for (int i = 0; i < completions.length; ++i) {
            String s = completions[i];
            if (i == 0) {
                s = keys.concat(s.substring(keys.length()));
            }
            int ww = fm.stringWidth(s);
            if (ww > w) {
                w = ww;
            }
        }
        int h = fm.getHeight();
        if (completions.length != 0) {
            // The height reserves at least MAX_COMPLETIONS rows whenever completions exist,
            // covering shorter or longer lists. Example: 3 completions still give 16 rows.
            h *= completions.length > MAX_COMPLETIONS ? completions.length
                    : MAX_COMPLETIONS;
        }
        // Growing to the previous rectangle makes the repaint also erase text left over from a
        // longer earlier list.
        if (w < keyboardInputRect.width) {
            w = keyboardInputRect.width;
        }
        if (h < keyboardInputRect.height) {
            h = keyboardInputRect.height;
        }
        repaint(0, 0, w, h);
    }

    /**
     * The dragged mouse X position.
     */
    public void setDraggedPointerX(final int value) {
        // Stored without range checks.
        draggedPointerX = value;
    }

    public int getDraggedPointerX() {
        return draggedPointerX;
    }

    /**
     * The dragged mouse Y position.
     */
    public void setDraggedPointerY(final int value) {
        draggedPointerY = value;
    }

    public int getDraggedPointerY() {
        return draggedPointerY;
    }

    public GuideSettings getGuideSettings() {
        // Returns the instance paintGraphics reads, so grid and guide changes made on it take
        // effect at the next repaint.
        return guideSettings;
    }
}
