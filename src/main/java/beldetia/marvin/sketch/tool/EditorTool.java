/*
 * Declares the contract every sketcher tool fulfils: lifecycle calls (activate, deactivate, reset,
 * release), mouse and modifier-key handlers, hit-testing capability flags and pointable-object
 * queries, paint hooks for temporary overlays, and accessors for the fragment, pointer and
 * rotation state a tool carries between events. The tools in this package extend SketchMode and
 * override only the handlers and flags they need. Mouse handlers report their effect through int
 * or boolean return values.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.List;

public interface EditorTool {

    /**
     * Move-mode codes stored through setMoveMode and read by getMoveMode; MOV_NONE (0) means no
     * move is under way.
     */
    public static final int MOV_NONE = 0;
    public static final int MOV_TRANSLATE = 1;
    public static final int MOV_ROTZ = 2;
    public static final int MOV_ROT3D = 3;

    /**
     * LabelEditorSM calls the inherited activate first and then picks the atom to edit from the
     * context's selection.
     */
    public void activate(ToolOwner owner, EditorContext context);

    public void deactivate(ToolOwner owner);

    public PointedObject getPointedObject();

    public void updatePointerLocation(int x, int y);

    public void disable();

    public void enable();

    public boolean isEnabled();

    public void setPointedSgroups(List<Sgroup> pointedSgroups);

    public List<Sgroup> getPointedSgroups();

    public MDocument getShadowedFragment();

    public void setShadowedFragment(MDocument shadowedFragment);

    public void setPaintOnlyTheSproutedFragment(boolean onlyTheSproutedFragment);

    public boolean isPaintOnlyTheSproutedFragment();

    public Molecule getSproutedFragment();

    public void setSproutedFragment(Molecule sproutedFragment);

    public void setFlyingBondMol(Molecule flyingBondMol);

    public Molecule getFlyingBondMol();

    public void setJointAtom(MolAtom jointAtom);

    public MolAtom getJointAtom();

    public MDocument getCurrentFragment();

    public void setCurrentFragment(MDocument currentFragment);

    public void setPiece(Molecule piece);

    public Molecule getPiece();

    public void setMoveMode(int moveMode);

    public int getMoveMode();

    public boolean isAtomBranchPieceSet();

    public void setAtomBranchPiece(Molecule fragment);

    public void setCurrentFragmentRotationEnabled(boolean active);

    public boolean isCurrentFragmentRotationEnabled();

    public void setCurrentFragmentTranslationEnabled(boolean active);

    public boolean isCurrentFragmentTranslationEnabled();

    public void setRotationCenter(DPoint3 rotationCenter);

    public DPoint3 getRotationCenter();

    public void setRotationAxisPoint(DPoint3 rotationAxisPoint);

    public DPoint3 getRotationAxisPoint();

    public void setCurrentFragmentRadius(double currentFragmentRadius);

    public double getCurrentFragmentRadius();

    public void setRotateZPhi(double rotateZPhi);

    public double getRotateZPhi();

    public void setRotate3DPhiVector(double rotate3DPhiVectorX, double rotate3DPhiVectorY);

    public double getRotate3DPhiVectorX();

    public double getRotate3DPhiVectorY();

    public void set3DRotationAngle(double angle);

    public double get3DRotationAngle();

    public void set3DRotationDirection(int direction);

    public int get3DRotationDirection();

    /**
     * In LabelEditorSM, reset only tears down the editor widget and toolbar, while release also
     * valence-checks the molecule and records a history step.
     */
    public void reset();

    public void release();

    public void setNotifiy();

    public Molecule getMol();

    public ToolOwner getOwner();

    /**
     * True when the other tool carries the same payload, judged differently per tool: HashedModeSM
     * accepts any HashedModeSM, MObjectSM only one holding the identical MObject, NoStructureSM
     * only itself, and LabelEditorSM nothing.
     */
    public boolean containedObjectEquals(EditorTool sm);

    /**
     * Returns a status code; the shown tools return 0 when nothing changed, and HashedModeSM
     * returns 2 after it edits a bond.
     */
    public int buttonDown(boolean dblClk, int modiff, MouseEvent ev);

    /**
     * NoStructureSM returns 1 here after inserting its placeholder; the other shown tools return
     * 0.
     */
    public int buttonUp(int modiff, boolean doHist, MouseEvent ev);
    
    /**
     * NoStructureSM returns true after moving its preview position; the other shown tools return
     * false.
     */
    public boolean pointerMove(int modiff, MouseEvent ev);
    
    public boolean pointerDrag(int modiff, MouseEvent ev);

    public int modkeyChange(int modiff);

    public boolean isSelectUtilIsSelecting();

    public boolean isClipboardEnabled();
    
    /**
     * Each shown tool overrides just the flags it needs, for example HashedModeSM answers true for
     * bonds and S-groups, LabelEditorSM for atoms.
     */
    public boolean canPointToAtom();

    public boolean canPointToAtomPair();

    public boolean canPointToBond();

    public boolean canPointToMMidPoint();

    public boolean canPointToMObject();

    public boolean canPointToSgroup();
    
    public boolean detectMObjectHit(double x, double y);
    
    public MolAtom[][] getPointableAtomPairs(Molecule mol);

    public MolAtom[] getPointableAtoms(Molecule mol);

    public MolBond[] getPointableBonds(Molecule mol);

    public MObject getPointedMObject();

    public MObject getPointedMObjectParent();

    public double getPointedAtomPairMinDstRatio();

    public double[] getAtomPairLocationWeights();

    /**
     * LabelEditorSM answers true exactly while its label editor widget is open.
     */
    public boolean isFloatingObjectPainted();
    
    public void prepareMolPaint();

    public boolean isCurrentJoinHighlighted();
    
    public void hilitJoins(MolJoin mj, MolPainter molpaint,
            double locscale, Graphics2D g);
    
    public boolean isTemporaryObjectPaintingNeeded();

    public void paintTemporaryObject(Graphics2D g);

    public void paintScaleFactor(Graphics2D g, DPoint3 loc);

    /**
     * NoStructureSM draws its pointer-following preview label in this hook.
     */
    public void paintTemps1(Graphics2D g);

    public boolean isRubber();

    public boolean isSelector();

}
