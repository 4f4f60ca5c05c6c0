/*
 * Handles mouse and modifier-key events for a tool that carries one atom (a plain atom or a
 * superatom S-group atom) and puts it into the edited structure. pointerMove shows a preview at
 * the pointed atom: either a bonded copy placed to the right, or the tool molecule moved onto that
 * atom. buttonDown then chooses between placing the piece, starting a bond branch through the
 * helper BondSM, or handing the press to a separate BondSM when a bond is pointed; pointerDrag and
 * buttonUp finish the sprout, spiro, bond or join. Calls share the inBondMode flag and the
 * editor's atom branch piece, which buttonDown sets and buttonUp or pointerDrag consume or
 * restore. Serialization stores only a version byte and the atom.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.marvin.sketch.util.join.PeptideAttachmentUtil;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.sketch.util.validation.AtomEditing;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * State machine for an atom tool.
 * The current atom is the atom attached to the pointer.
 * The possible shown molecule is an instance of the same atom
 * placed at the hit atom.
 * A helper BondSM created with the last bond flags handles bond drawing
 * from the pointed atom.
 */
public class AtomSM extends SketchMode {
    private static final long serialVersionUID = -5009627643303957609L;
    /**
     * Atomic numbers whose atoms may not be bonded to another atom of the same number; checked by
     * buttonDown on press and by isNotAllowedSelfBounding on release.
     */
    private static final List<Integer> ATOMS_CAN_NOT_BOUND_THEMSELVES = new ArrayList<Integer>();

    static {
        // Sole entry, so both self-bond checks compare against this one number; buttonDown also
        // tests the tool atom against the same literal directly.
        ATOMS_CAN_NOT_BOUND_THEMSELVES.add(138);
    }

    // -------------------------------------------------------------------
    // Variables
    // -------------------------------------------------------------------

    /** Current (parentless) atom. */
    private transient MolAtom atom;
    /**
     * Created lazily in buttonDown the first time a bond is pointed and then reused; it also
     * receives the matching buttonUp while inBondMode is set.
     */
    private transient BondSM bondSM = null;

    /** Helper BondSM controlling bond drawing if pointed atom is non-null. */
    private transient BondSM drawBondWithAtomToolHelper = null;

    /** True if the button was pressed over a bond. */
    private transient boolean inBondMode = false;

    // -------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------

    public AtomSM(MolEditor e, ToolOwner owner, MolAtom a) {
        super(e, owner);
        atom = a;
        // The helper draws bonds branching from the pointed atom; its bond type comes from the
        // editor's last bond flags at construction time and is not refreshed afterwards.
        drawBondWithAtomToolHelper = new MyBondSM(getEditor(), getOwner(), BondSM.createBond(getEditor().getLastBondFlags()));
    }

    // -----------------------------------------------------------------------
    // Protected methods
    // -----------------------------------------------------------------------

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        // Only atoms and bonds are hit-tested; pointing at a bond makes buttonDown delegate to
        // bondSM.
        return new TargetCollector[] { Collectors.atomCollector(), Collectors.bondCollector() };
    }

    @Override
    public boolean containedObjectEquals(EditorTool o) {
        // Compares by identity, so two tools are equal only when they hold the very same MolAtom
        // instance, not merely an equal one.
        return o != null && o instanceof AtomSM && ((AtomSM)o).getAtom() == atom;
    }

    /** Returns the atom tool's current atom. */
    public MolAtom getAtom() {
        return atom;
    }

    /** Returns a new molecule containing a clone of the atom at the atom's location. */
    @Override
    public Molecule getMol() {
        // The clone is moved to the origin and the whole one-atom molecule is then moved to the
        // saved location, so the result sits where the tool atom is while the tool atom itself
        // stays unchanged.
        MolAtom a = atom.clone();
        DPoint3 o = a.getLocation();
        a.setXYZ(0,0,0);
        Molecule m = new Molecule(null, a);
        m.moveTo(o);
        return m;
    }

    @Override
    public boolean canPointToAtom() {
        return true;
    }

    @Override
    public boolean canPointToBond() {
        return true;
    }

    @Override
    public boolean isCurrentJoinHighlighted() {
        final MolEditor med = getEditor();
        final PointedObject po = med.getPointedObject();
        // The current join is highlighted unless a bond is pointed, because a bond press is
        // handled by the bond tool instead.
        return po == null || !(po instanceof BondPO);
    }

    @Override
    public boolean canPointToSgroup() {
        return true;
    }

    @Override
    public void moveTo(final DPoint3 o){
        // Moves only the tool atom; any piece or preview held by the editor is not moved here.
        atom.setLocation(o);
    }

    @Override
    public void hilitJoins(final MolJoin j, final MolPainter p, final double sr, final Graphics2D g) {
        // Joins are not highlighted when a press would start a branch, since that press draws a
        // bond rather than joining the piece.
        if (!willBranchAtButtonPress()) {
            super.hilitJoins(j, p, sr, g);
        }
    }

    /** Returns true if pressing the button starts branching a bond from the atom. */
    private boolean willBranchAtButtonPress() {
        final MolEditor medit = getEditor();
        final Molecule piece = medit.getPiece();
        // Branching needs a one-atom piece with a nonzero atomic number, nothing or an atom
        // pointed, and a pointed atom that can take more bonds or is an S-group atom; the answer
        // is then whether the piece atom itself can take more bonds. For example, a pointed bond
        // always gives false.
        if (MoleculeDrawingUtil.isAtom(piece)) {
            final MolAtom a = piece.getAtom(0);
            final PointedObject po = medit.getPointedObject();
            if (po == null || po instanceof AtomPO) {
                MolAtom pnta = po != null ? ((AtomPO)po).getAtom() : null;
                if (a != null && a.getAtno() != 0 && (pnta == null || MoleculeRelatedUtilities.canHaveMoreBonds(pnta)|| pnta instanceof SgroupAtom)) {
                    return MoleculeRelatedUtilities.canHaveMoreBonds(a);
                }
            }
        }
        return false;
    }

    @Override
    public int buttonDown(final boolean dblClick, final int modifiers, MouseEvent ev) {
        final MolEditor medit = getEditor();
        medit.edit(14);
        medit.pntAB(false);

        final Molecule piece = medit.getPiece();
        MolAtom a = MoleculeDrawingUtil.isAtom(piece) ? piece.getAtom(0) : null;
        final PointedObject po = medit.getPointedObject();
        // A press on a bond is handed entirely to bondSM using the last bond; inBondMode routes
        // the following buttonUp to the same state machine.
        if (po instanceof BondPO) {
            BondSM sm = bondSM;
            if (sm == null) {
                bondSM = sm = new BondSM(medit, getOwner(), medit.getLastBond(null, null));
            }
            inBondMode = true;
            return sm.buttonDown(dblClick, modifiers, ev);
        }
        // A press that opens an S-group URL is consumed and does nothing else.
        if (tryOpenSgroupURL(dblClick, modifiers, po)) {
            return 0;
        }
        MolAtom pnta = po != null && po instanceof AtomPO ? ((AtomPO)po).getAtom() : null;

        // Dropping a listed atom onto an atom of the same atomic number is ignored.
        if (pnta != null && a != null && ATOMS_CAN_NOT_BOUND_THEMSELVES.contains(a.getAtno()) && pnta.getAtno() == a.getAtno()) {
            return 0;
        }

        // When the piece is not a single atom, a stays null and control skips to putPiece at the
        // end.
        if (a != null) {
            synchronized (medit.getMol().getLock()) {
                // Sprout case: an atom is pointed, the tool atom is not the excluded number, and
                // either the S-group can sprout there or modifier bit 1 is set for a non-S-group
                // atom. No molecule is built yet; the shown possible molecule is completed in
                // pointerDrag and buttonUp.
                if (pnta != null && atom.getAtno() != 138 && (canBeSproutTo(atom, pnta) || ((modifiers & 1) != 0 && !(atom instanceof SgroupAtom)))) {
                    if (medit.isShowMoleculeSet()) {
                        medit.setPaintOnlyShowMolecule(false);
                    }
                    medit.setAtomBranchPiece(null);
                    return 1;
                } else if (pnta != null && canBeSpiroTo(atom, pnta)) {
                    medit.setAtomBranchPiece(null);
                    medit.setPaintOnlyShowMolecule(false);
                    return 1;
                } else if ((atom instanceof SgroupAtom) && (pnta == null || AtomEditing.isValidReplacement(atom, pnta)) && (pnta == null || !canJoinByBond(atom, pnta))) {
                    medit.putPiece();
                    if (medit.getAtomBranchPiece() != null) {
                        medit.getAtomBranchPiece().moveTo(medit.getPointerPos());
                        medit.setPiece0(medit.getAtomBranchPiece(), null);
                        medit.setAtomBranchPiece(null);
                    }
                    medit.clearShowMolecule();
                    return 1;
                } else if (a.getAtno() == 0 || a.getAtno() == 209 || a.getAtno() == 210) {
                    medit.putPiece();
                    return 1;
                } 

                MolAtom a1;
                // When an atom is pointed, the bond's first atom is a fresh MolAtom(0) at the
                // origin; otherwise it is a clone of the piece atom, which also becomes the
                // pointed object so the bond grows from the newly placed atom.
                if (pnta != null) {
                    a1 = new MolAtom(0);
                    a1.setXYZ(0,0,0);
                } else {
                    a1 = piece.getAtom(0).clone();
                    medit.setPointedObject(new AtomPO(a1));
                }
                final MolAtom a2 = piece.getAtom(0).clone();
                // Branching builds a two-atom molecule from the last bond type. The single-atom
                // molecule is kept as the branch piece, so buttonUp or pointerDrag can put it back
                // when no bond is drawn.
                if (willBranchAtButtonPress()) {
                    final Molecule m = BondSM.createMolFromBond(medit.getLastBond(a1, a2), a1, a2);
                    medit.setAtomBranchPiece(getMol());
                    a2.setXYZ(0,0,0);
                    // newMol becomes the visible piece, receiving the atom sets of the old piece's
                    // document; the helper starts drawing from yet another clone, so the piece and
                    // the helper do not share one molecule.
                    Molecule newMol = m.clone(); // keeps the document's atom sets
                    MDocument mdoc = newMol.getDocument();
                    if (mdoc == null) {
                        mdoc = new MDocument(newMol);
                    }
                    mdoc.cloneSets(piece.getDocument());
                    medit.setPiece0(newMol,m);
                    drawBondWithAtomToolHelper.beginBondDrawing(m.clone());
                    return 1;
                }
                // A single atom that cannot branch is neither placed nor changed by the press.
                return 0;
            }
        }
        medit.putPiece();
        return 1;
    }

    private double bondDesiredLength(Molecule mol) {
        // Uses the first bond's atoms, type and the molecule's dimension; 0.0 for a molecule
        // without bonds tells pointerMove to fall back to a single-bond length.
        if (mol.getBondCount() > 0) {
            MolBond bond = mol.getBond(0);
            return MolBond.desiredLength(bond.getAtom1().getAtno(), bond.getAtom2().getAtno(), bond.getType(), mol.getDim());
        }
        return 0.0;
    }

    @Override
    public int buttonUp(final int modifiers, boolean doHist, MouseEvent ev) {
        final MolEditor medit = getEditor();
        // In persistent move mode the release is ignored and the state is left as it is.
        if (medit.isMoveModePersistent()) {
            return 0;
        }
        final Object molLock = medit.getMol().getLock();
        int ret = 0;
        // A release after a bond press always clears the flag; it goes to bondSM when one exists,
        // otherwise it falls through to the atom handling below.
        if (inBondMode) {
            inBondMode = false;
            if (bondSM != null) {
                return bondSM.buttonUp(modifiers, doHist, ev);
            }
        }
        final MDocument cf = medit.getCurfrag();
        
        // A self-bond between two listed atoms is cancelled: the flying bond and move mode are
        // cleared and the saved branch piece becomes the piece again.
        if (isNotAllowedSelfBounding()) {
            medit.setFlyingBondMol(null);
            medit.setMoveMode(MolEditor.MOV_NONE, false);
            medit.setDragged(false);
            medit.setPiece0(medit.getAtomBranchPiece(), null);
            medit.setAtomBranchPiece(null);
            return 0; 
        }
        // case of atom hit and the possible molecule is shown: sprout
        final MolAtom patom = getPointedAtom();
        // A shown preview with no branch piece is completed here; for any non-S-group tool atom
        // this branch is taken whenever an atom is pointed. A result of 2 is historized when
        // doHist is set.
        if (patom != null && medit.getAtomBranchPiece() == null && medit.isShowMoleculeSet() && (canBeSproutTo(atom, patom) || canBeSpiroTo(atom, patom) || !(atom instanceof SgroupAtom))) {
            ret = medit.endShowMoleculeDrawing();
            pointerMove(modifiers, ev);
            if (doHist && ret == 2) {
                medit.historize(true);
            }
            return ret;
        } else if (patom != null && (modifiers & 1) != 0 && !(atom instanceof SgroupAtom) && patom instanceof SgroupAtom) {
            if (medit.getAtomBranchPiece() != null) {
                medit.getAtomBranchPiece().moveTo(medit.getPointerPos());
                medit.setPiece0(medit.getAtomBranchPiece(), null);
                medit.setAtomBranchPiece(null);
            }
            medit.setFlyingBondMol(null);
            medit.setMoveMode(MolEditor.MOV_NONE, false);
            medit.setDragged(false);
            return 0;
        }

        // case of a non-empty current fragment with a branch piece
        if (!cf.isEmpty() && medit.getAtomBranchPiece() != null && cf.getMainMoleculeGraph().getBondCount() > 0) {
            synchronized (molLock) {
                // The first atom of the drawn bond is transformed to view coordinates so it can be
                // compared with the screen pointer.
                DPoint3 pa1 = cf.getMainMoleculeGraph().getBond(0).getAtom1().getLocation();
                medit.getPainter().getTransformations().getViewTransform().transform(pa1);
                double sr = medit.getStickdst();
                // With an atom pointed, a release without dragging, or within the stick distance
                // of the start atom, counts as a click and places the original atom instead of a
                // bond. For example, with sr at 10 and the pointer 4 away, the bond is dropped.
                if (patom != null && (!medit.isDragged() || !(pa1.distance(medit.getScreenPointerPos()) > sr))) {
                    medit.getAtomBranchPiece().moveTo(medit.getPointerPos());
                    // Copies the piece document's atom sets into the branch piece so they survive
                    // the swap back.
                    if(medit.getPiece().getDocument()!=null){         // keeps the document's atom sets
                        MDocument mdoc=medit.getAtomBranchPiece().getDocument();
                        if(mdoc==null) mdoc = new MDocument(medit.getAtomBranchPiece());
                        mdoc.cloneSets(medit.getPiece().getDocument());
                    }
                    medit.setPiece0(medit.getAtomBranchPiece(), getMol());
                    medit.setAtomBranchPiece(null);
                    medit.setFlyingBondMol(null);
                    // The atom is committed and historized only when it may replace the pointed
                    // atom; otherwise it stays as the piece, yet 2 is returned in both cases.
                    if (AtomEditing.isValidReplacement(atom, patom)) {
                        medit.putPiece();
                        medit.historize(true);
                        medit.clearCurfrag();
                    }
                    return 2;
                }

                // When the helper completes a bond or chain, the drag ends; an S-group tool with
                // modifier bit 1 then switches to the expanded molecule tool and refreshes the
                // preview.
                if (drawBondWithAtomToolHelper.endBondOrChainDrawing(ev == null ? null : ev.getComponent())) {
                    medit.setDragged(false);
                    if ((modifiers & 1) != 0 && atom instanceof SgroupAtom) {
                        changeSketchModeInCaseOfSgroup();
                        pointerMove(modifiers, ev);
                    }
                    return 2;
                }
                // A click on an atom without a drag lets the helper branch a bond from that atom.
                if (patom != null && !medit.isDragged()) {
                    ret = drawBondWithAtomToolHelper.branch(patom, ev != null ? ev.getComponent() : null);
                }
            }
        }

        // Read before the fragment is cleared below, because the history step after the lock
        // depends on it.
        final boolean cfempty = cf.isEmpty();
        synchronized (molLock) {
            final MolJoin j = medit.getCurfragJoin();
            ret = 2;
            // After a drag, an empty current fragment with a pending join is joined into the
            // structure.
            if (medit.isDragged() && cfempty && j != null) {
                medit.join(j, cf, 0);
                RxnActions.restoreNonReactionIfPossible(medit.getContext());
            } else if (!medit.isDragged()) {
                // only bare atom case
                final MoleculeGraph m = cf.getMainMoleculeGraph();
                if (MoleculeDrawingUtil.isAtom(m)) {
                    MolAtom a = m.getAtom(0);
                    // A bare, unbonded atom released on an atom it may not replace is removed
                    // again; the history step is skipped and 1 is returned.
                    if (a.getBondCount() == 0 && patom != null && !AtomEditing.isValidReplacement(a, patom)) {
                        medit.getDocument().removeAtom(a);
                        doHist = false;
                        ret = 1;
                    }
                }
            }
            // These are reset on every path that reaches this point, so no fragment, flying bond
            // or joint atom outlives the gesture.
            cf.clear();
            medit.setFlyingBondMol(null);
            medit.setMoveMode(MolEditor.MOV_NONE,false);
            medit.setJointAtom(null);
        }
        if (doHist && !cfempty) {
            medit.historize(true);
        }

        // Electron containers are recomputed only when the pointed atom's electron property is 0,
        // using the painter's lone-pair settings.
        if(patom!=null && patom.getElectronProp()==0){ // fix the electron containers of the document
            MDocument.fixElectronContainers(medit.getDocument(),
                                            medit.getPainter().getCommon().areLonePairsAutoCalc(),
                                            medit.getPainter().getCommon().areLonePairsVisible());
        }
        medit.setDragged(false);
        return ret;
    }

    private boolean isNotAllowedSelfBounding() {
        // True only when the current fragment has exactly two atoms with the same listed atomic
        // number; two atoms of an unlisted number give false.
        if (getEditor().getCurfrag().getMainMoleculeGraph().getAtomCount() == 2) {
            MolAtom a1 = getEditor().getCurfrag().getMainMoleculeGraph().getAtom(0);
            MolAtom a2 = getEditor().getCurfrag().getMainMoleculeGraph().getAtom(1);
            if (a1.getAtno() == a2.getAtno()) {
                return ATOMS_CAN_NOT_BOUND_THEMSELVES.contains(a1.getAtno());
            }
        }
        return false;
    }

    @Override
    public boolean pointerMove(final int modifiers,MouseEvent ev){
        // Any pointer move leaves bond mode, so a later release is handled as an atom release.
        inBondMode = false;
        final MolEditor medit = getEditor();
        medit.pntAB(false);
        final MolAtom pnta = getPointedAtom();
        // Sprout preview: the pointed atom is branchable, the tool atom is not an alias, and
        // either the S-group can sprout or modifier bit 1 is set for a non-S-group atom with a
        // positive atomic number.
        if (pnta != null && MoleculeRelatedUtilities.isBranchable(pnta) && !isAliasAtom() && (canBeSproutTo(atom, pnta) || (((modifiers & 1) != 0) && atom.getAtno() > 0 && !(atom instanceof SgroupAtom)))) {
            final MolAtom a1 = pnta.clone();
            final int bocopnta = pnta.getBondCount();
            //H fix
            int implhpnta = pnta.getImplicitHcount();
            // The clone's implicit hydrogens are reduced by the pointed atom's bond count, never
            // below zero: 3 implicit with 1 bond gives 2; 1 implicit with 2 bonds gives 0.
            int implha1 = implhpnta > bocopnta ? implhpnta - bocopnta : 0;
            final MolAtom a2 = atom.clone();
            // Occupied attachment points are removed from the clone's S-group before the bond is
            // created, so the new bond can only use a point that is free in the original.
            if (a1 instanceof SgroupAtom) {
                fixClonedAttachmentPoints((SgroupAtom) a1, (SgroupAtom) pnta);
            }
            final Molecule m = BondSM.createBondMol(1, a1, a2);
            // The removed attachment points are restored afterwards, so the preview's S-group
            // matches the original apart from the new bond.
            if (a1 instanceof SgroupAtom) {
                openPreviouslyOccupiedAttachmentPoints((SgroupAtom) a1, (SgroupAtom) pnta);
            }
            double desired = bondDesiredLength(medit.getMol());
            if (desired == 0.0) {
                desired = MolBond.desiredLength(a1.getAtno(), a2.getAtno(), 1, medit.getMol().getDim());
            }
            // The new atom is set at the desired bond length to the right; when the edited
            // molecule has no bonds, the length for a single bond between the two atoms is used.
            a2.setXYZ(a1.getX() + desired, a1.getY(), a1.getZ());
            a1.setImplicitHcount(implha1);
            medit.showPossibleMolecule(m, true);
        } else if (pnta != null && (canBeSpiroTo(atom, pnta) || (atom instanceof SgroupAtom && AtomEditing.isValidReplacement(atom, pnta)))) {
            final Molecule m = getMol();
            m.moveTo(pnta.getLocation());
            medit.showPossibleMolecule(m, true);
        } else {
            // Any other pointed object, or none, removes the preview.
            medit.clearShowMolecule();
        }
        return true;
    }

    private boolean isAliasAtom() {
        // An alias atom has atomic number 0 and a non-empty alias string; such atoms never get the
        // sprout preview.
        return atom.getAtno() == 0 && atom.getAliasstr() != null && !atom.getAliasstr().isEmpty();
    }

    private void openPreviouslyOccupiedAttachmentPoints(SgroupAtom clone, SgroupAtom original) {
        List<Integer> orders = original.getSgroup().getAttachmentPointOrders();
        for (int i : orders) {
            if (!original.getSgroup().getAttachmentPoint(i).isFree()) {
                MolAtom originalAtom = original.getSgroup().getAttachmentPoint(i).getAtom();
                // The original's attachment atom is located in the clone by position, so this
                // depends on the clone keeping the same atom order in its S-group.
                int indexOfOriginalAtom = original.getSgroup().indexOf(originalAtom);
                MolAtom clonedAtom = clone.getSgroup().getAtom(indexOfOriginalAtom);
                clone.getSgroup().addAttachmentPoint(clonedAtom, i);
            }
        }
    }

    private void fixClonedAttachmentPoints(SgroupAtom clone, SgroupAtom original) {
        List<Integer> orders = original.getSgroup().getAttachmentPointOrders();
        for (int i : orders) {
            // Only occupied points are removed; free ones stay available for the bond built in
            // pointerMove.
            if (!original.getSgroup().getAttachmentPoint(i).isFree()) {
                clone.getSgroup().removeAttachmentPoint(i);
            }
        }
    }

    @Override
    public boolean pointerDrag(final int modifiers, MouseEvent ev){
        inBondMode = false;
        final MolEditor med = getEditor();
        // A branch piece holding one atom with atomic number 0, 209 or 210 ignores dragging
        // entirely.
        if (med.getAtomBranchPiece() != null && MoleculeDrawingUtil.isAtom(med.getAtomBranchPiece())) {
            final MolAtom at = med.getAtomBranchPiece().getAtom(0);
            if (at.getAtno() == 209 || at.getAtno() == 210 || at.getAtno() == 0) {
                return false;
            }
        } else if (!(atom instanceof SgroupAtom) && med.moveOrRotateCurfrag(modifiers, false)) {
            return true;
        }
        final MolAtom pnta = getPointedAtom();

        // Starts completing the possible molecule when the S-group can sprout, or when a plain
        // atom is over a plain atom while a preview is shown.
        if(pnta!=null && (canBeSproutTo(atom, pnta) ||
                (!(atom instanceof SgroupAtom) && //sprout atom from sgroupatom drawing is not allowed
                        !(pnta instanceof SgroupAtom) &&
                        med.isShowMoleculeSet()))) {
            return med.beginPossibleMoleculeDrawing(modifiers);
        }

        // An S-group atom that cannot bond to the pointed atom stops the drag, and the saved
        // branch piece is put back at the pointer.
        if (pnta != null && atom instanceof SgroupAtom && !canJoinByBond(atom, pnta)) {
            if (med.getAtomBranchPiece() != null) {
                med.getAtomBranchPiece().moveTo(med.getPointerPos());
                med.setPiece0(med.getAtomBranchPiece(), null);
                med.setAtomBranchPiece(null);
            }
            return false;
        }

        // Bond drawing continues only with a branch piece and a valid peptide connection; pnta may
        // be null here and is passed as it is.
        if (med.getAtomBranchPiece() != null && PeptideAttachmentUtil.isValidPeptideConnection(atom, pnta)) {
            med.clearShowMolecule();
            return drawBondWithAtomToolHelper.doBondDrawing(modifiers);
        }
        return false;
    }

    /* Returns the pointed atom, or null if no atom is pointed. */
    private MolAtom getPointedAtom() {
        final PointedObject po = getEditor().getPointedObject();
        return po != null && po instanceof AtomPO ? ((AtomPO)po).getAtom() : null;
    }

    @Override
    public int modkeyChange(final int mod){
        final MolEditor med=getEditor();
        final int oldmod=med.getModifiers();
        // Modifier bit 1 just pressed: an S-group tool over an atom (with bit 0x10 clear) or over
        // nothing switches to the expanded molecule tool; a plain atom only refreshes the preview.
        if((mod&1)!=0 && (oldmod&1)==0){
            if (atom instanceof SgroupAtom) {
                final PointedObject po = getEditor().getPointedObject();
                if (po != null) {
                    // Over any object other than an atom, or with bit 0x10 set, the S-group tool
                    // stays unchanged and returns 0.
                    if (po instanceof AtomPO && (mod & 0x10) == 0) {
                        changeSketchModeInCaseOfSgroup();
                        pointerMove(mod, null);
                        return 1;
                    }
                    return 0;
                } else {
                    changeSketchModeInCaseOfSgroup();
                    return 1;
                }
            }
            else if ((mod & 0x10) == 0) {
                pointerMove(mod,null);
                return 1;
            }
        } else if((mod&1)==0 && (oldmod&1)!=0){
            if ((mod & 0x10) != 0) {
                med.rotateCurrentMoleculeTo3DegreesLine();
                return 1;
            }
            final PointedObject po = getEditor().getPointedObject();
            if (po != null && po instanceof AtomPO) {
                pointerMove(mod,null);
                return 1;
            }
        }

        return 0;
    }

    private void changeSketchModeInCaseOfSgroup() {
        SuperatomSgroup sg = ((SgroupAtom)atom).getSgroup();
        // The S-group's parent molecule is cloned and expanded, so the new tool edits the expanded
        // atoms without touching the original molecule.
        Molecule m = sg.getParentMolecule().clone();
        m.expandSgroups();
        m.setProperty("sgroupstate", "expand");
        DPoint3 center = new DPoint3();
        m.calcCenter(center);
        m.setLocation(center);
        // The clone is centred on its own centre and then moved so that it sits at the tool atom's
        // location.
        m.moveTo(atom.getLocation());
        EditorTool sm = new MoleculeSM(getEditor(), getOwner(), m, this);
        getOwner().setTool(sm, false, true);
    }

    /**
     * write method for the serialization of the AtomSm
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        //version
        oos.writeByte(0);
        // A leading version byte of 0 precedes the atom; only the atom is stored, the other fields
        // are transient.
        oos.writeObject(atom);
    }

    /**
     * read method for the deserialization of the AtomSm
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        //version
        int version = ois.readByte();
        // Rejects streams written with a higher version byte than this reader knows.
        if(version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
        }
        atom = (MolAtom) ois.readObject();
    }

    public void handleAminoAcidBond(Component dialogParent) {
        // Joins the first amino-acid group of the current fragment to the pointed atom's
        // amino-acid group, using attachment orders chosen in a dialog.
        MoleculeGraph currfrag = getEditor().getCurfrag().getMainMoleculeGraph();
        AminoAcidSgroup connectingGroup = PeptideAttachmentUtil.getFirstContainedAminoAcidGroup(currfrag);
        AminoAcidSgroup targetGroup = PeptideAttachmentUtil.asAminoAcidGroup(getPointedAtom());
        int[] attachorders = PeptideAttachmentUtil.getDesiredAttachmentPointOrders(connectingGroup, targetGroup, SwingUtilities.getWindowAncestor(dialogParent));
        // Null attachment orders mean no choice was made, and then nothing is changed.
        if (attachorders == null) {
            return;
        }
        // Crossing bonds are removed from the connecting group first, so its superatom is bonded
        // only through the new bond.
        for (MolBond b : connectingGroup.findCrossingBonds()) {
            connectingGroup.removeBond(b);
        }
        targetGroup.getParentMolecule().add(connectingGroup.getSuperAtom());
        MolBond newBond = new MolBond(connectingGroup.getSuperAtom(), targetGroup.getSuperAtom());
        targetGroup.getParentMolecule().add(newBond);
        // attachorders[0] belongs to the connecting group and attachorders[1] to the target group,
        // both on the same new bond.
        connectingGroup.setCrossingBond(attachorders[0], newBond);
        targetGroup.setCrossingBond(attachorders[1], newBond);
    }

    public boolean isConnectingAminoAcids() {
        MoleculeGraph g = getEditor().getCurfrag().getMainMoleculeGraph();
        MolAtom a = getPointedAtom();
        // True only when the pointed atom is an amino-acid group atom and the current fragment
        // contains such a group.
        return PeptideAttachmentUtil.isAminoAcidGroup(a) && PeptideAttachmentUtil.containsAminoAcidGroup(g);
    }

    /**
     * Checks whether the superatom s-group atom can be joined to the hit atom by a bond,
     * that is both have a free attachment point or an implicit hydrogen.
     */
    private static boolean canJoinByBond(MolAtom sga, MolAtom toa) {
        // Anything that is not an S-group atom, or a null target, counts as joinable; an S-group
        // without free attachment atoms never is.
        if (toa != null && sga instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) sga;
            SuperatomSgroup sg = sa.getSgroup();
            MolAtom[] attach = sg.getFreeAttachAtoms();
            if (attach.length == 0) {
                return false;
            }
            // An S-group target needs a free attachment atom; a plain target needs at least one
            // implicit hydrogen to give up for the bond.
            if (toa instanceof SgroupAtom) {
                SgroupAtom stoa = (SgroupAtom) toa;
                SuperatomSgroup sgtoa = stoa.getSgroup();
                MolAtom[] attachtoa = sgtoa.getFreeAttachAtoms();
                return attachtoa.length > 0;
            }
            return toa.getImplicitHcount() > 0;
        }
        return true;
    }

    /**
     * Whether sgatom attaches from a single free connecting point in sprout action.
     *
     * @param a the superatom s-group atom
     * @param aa the hit atom
     * @return true if the s-group atom can be sprouted to the hit atom
     */
    private static boolean canBeSproutTo(final MolAtom a, final MolAtom aa) {
        // Requires a plain hit atom with more than one bond and an S-group with exactly one free
        // attachment atom: two bonds with one free point gives true, but two free points give
        // false.
        if (aa.getBondCount() > 1 && !(aa instanceof SgroupAtom) && a instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) a;
            SuperatomSgroup sg = sa.getSgroup();
            MolAtom[] attach = sg.getFreeAttachAtoms();
            return attach.length == 1;
        }
        return false;
    }

    /**
     * Returns whether sgatom attaches from a single connecting point in a spiro action.
     *
     * @param sga the superatom s-group atom
     * @param toa the hit atom
     * @return true if the s-group atom can be attached to a terminal hit atom
     */
    private static boolean canBeSpiroTo(final MolAtom sga, final MolAtom toa) {
        if (sga instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) sga;
            SuperatomSgroup sg = sa.getSgroup();
            MolAtom[] attach = sg.getFreeAttachAtoms();
            // Only a hit atom with exactly one bond qualifies, and only when the S-group has
            // exactly one free attachment atom.
            if (toa.getBondCount() == 1) {
                return attach.length == 1;
            }
        }
        return false;
    }

    /**
     * The helper used for bond drawing; it allows amino-acid bonding only while amino acids are
     * being connected, and it routes that bonding to the outer tool.
     */
    private class MyBondSM extends BondSM {
        private static final long serialVersionUID = 1L;

        private MyBondSM(MolEditor e, ToolOwner owner, MolBond bond) {
            super(e, owner, bond);
        }

        @Override
        public SgroupAtom[] tryAminoAcidBond(MDocument fragment) {
            if (AtomSM.this.isConnectingAminoAcids()) {
                return super.tryAminoAcidBond(fragment);
            }
            return null;
        }

        @Override
        public void handleAminoAcidBond(SgroupAtom a1, SgroupAtom a2, Component dialogParent) {
            // The two S-group atoms are ignored; the outer method works out both groups itself
            // from the current fragment and the pointed atom.
            AtomSM.this.handleAminoAcidBond(dialogParent);
        }
    }
}
