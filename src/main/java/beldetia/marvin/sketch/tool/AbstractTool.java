/*
 * Base class for editor tools. It keeps the EditorContext only between activate and deactivate,
 * and leaves listener registration and hit testing to a Pointer, which defaults to PointerHandle.
 * getPointedObject combines the stored context with the target collectors a subclass supplies. The
 * rest is a store of fragment, rotation and S-group state that this class only keeps and returns
 * through setters and getters, never reads itself, and does not reset on deactivate.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.tool.pointer.Pointer;
import beldetia.marvin.sketch.tool.pointer.PointerHandle;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.List;

/**
 * @see beldetia.marvin.sketch.tool.EditorTool
 */
public abstract class AbstractTool implements EditorTool {
    /**
     * Null before activate and after deactivate, and passed to the pointer as-is in
     * getPointedObject.
     */
    private EditorContext context = null;

    /**
     * Replace it before activate: deactivate removes listeners from whichever pointer is current,
     * not necessarily the one that added them.
     */
    private Pointer pointer;
    
    private boolean enabled = true;


    public AbstractTool () {
        pointer = new PointerHandle();
    }
    
    /**
     * @param pointer The pointer handle used by this tool.
     */
    void setPointerHandle (Pointer pointer) {
        // Package-private, so only classes in this package can swap the pointer.
        this.pointer = pointer;
    }
    
    /**
     * {@inheritDoc}
     *
     * Calls {@link Pointer#addListeners(beldetia.marvin.sketch.tool.ToolOwner)}.
     */
    public void activate (ToolOwner owner, EditorContext context) {
        // The context is stored before listeners are added, so it is set by the time the pointer
        // begins to receive owner events.
        this.context = context;
        pointer.addListeners(owner);
    }

    /**
     * {@inheritDoc}
     *
     * Calls {@link Pointer#removeListeners(beldetia.marvin.sketch.tool.ToolOwner)}.
     */
    public void deactivate (ToolOwner owner) {
        pointer.removeListeners(owner);
        // Cleared only after the listeners are removed, so no listener is left with a null
        // context.
        context = null;
    }
    
    public PointedObject getPointedObject () {
        // The subclass collectors are requested again on each call, so a subclass may return
        // different targets over time.
        return pointer.getPointedObject(context, getHitTargetCollectors());
    }
    
    // TODO: javadoc: mention somehow that this is used when getPointedObject is called.
    /**
     * @return The target collectors used in the hit test.
     */
    protected abstract TargetCollector[] getHitTargetCollectors ();
    
    /**
     * Only records the location; the hit test happens later, in getPointedObject.
     */
    public void updatePointerLocation (int x, int y) {
        pointer.setPointerLocation(x, y);
    }
    
    public void enable () {
        // The flag is only stored and reported; this class does not check it anywhere.
        this.enabled = true;
    }
    
    public void disable () {
        this.enabled = false;
    }

    public boolean isEnabled () {
        return enabled;
    }

    // @todo  should be refactored out
    private MDocument shadowedFragment = null;
    /**
     * These fields survive deactivate and reactivation, so a tool keeps its previous fragment and
     * rotation state until it is set again.
     */
    private MDocument currentFragment = null;
    private Molecule sproutedFragment = null;
    private MolAtom jointAtom = null;
    private Molecule piece = null;
    /**
     * Defaults to 0 and is stored without any range check.
     */
    private int moveMode = 0;
    private Molecule atomBranchPiece = null;
    private boolean isCurrentFragmentRotationEnabled = false;
    private boolean isCurentFragmentTranslationEnabled = false;
    private DPoint3 rotationCenter = null;
    private DPoint3 rotationAxisPoint;
    private double currentFragmentRadius;
    private double rotateZPhi;
    private double rotate3DPhiX;
    private double rotate3DPhiY;
    private double rotationAngleIn3D;
    private int rotationDirectionIn3D;
    private List<Sgroup> pointedSgroups;
    private boolean paintOnlyTheSproutedFragment;
    private Molecule flyingBondMol;


    public void setPointedSgroups(List<Sgroup> groups) {
        this.pointedSgroups = groups;
    }

    public List<Sgroup> getPointedSgroups() {
        return pointedSgroups;
    }

    public MDocument getShadowedFragment() {
        // An empty document is reported as null, so callers need only a null check.
        return (shadowedFragment != null && ! shadowedFragment.isEmpty()) ? shadowedFragment : null;
    }

    public void setShadowedFragment(MDocument fragment) {
        this.shadowedFragment = fragment;
    }

    public void setPaintOnlyTheSproutedFragment(boolean onlyTheSprouted) {
        this.paintOnlyTheSproutedFragment = onlyTheSprouted;
    }

    public boolean isPaintOnlyTheSproutedFragment() {
        return paintOnlyTheSproutedFragment;
    }

    public Molecule getSproutedFragment() {
        return sproutedFragment;
    }

    public void setSproutedFragment(Molecule fragment) {
        this.sproutedFragment = fragment;
    }

    public void setFlyingBondMol(Molecule bondMol) {
        this.flyingBondMol = bondMol;
    }

    public Molecule getFlyingBondMol() {
        return flyingBondMol;
    }

    public MolAtom getJointAtom() {
        return jointAtom;
    }

    public void setJointAtom(MolAtom atom) {
        this.jointAtom = atom;
    }

    public void setCurrentFragment(MDocument frag) {
        this.currentFragment = frag;
    }

    public MDocument getCurrentFragment() {
        return currentFragment;
    }

    public void setPiece(Molecule pieceMol) {
        this.piece = pieceMol;
    }

    public Molecule getPiece() {
        return piece;
    }

    public void setMoveMode(int mode) {
        this.moveMode = mode;
    }

    public int getMoveMode() {
        return moveMode;
    }

    /**
     * atomBranchPiece has no getter; only whether it is set can be queried.
     */
    public boolean isAtomBranchPieceSet() {
        return atomBranchPiece != null;
    }

    public void setAtomBranchPiece(Molecule mol) {
        this.atomBranchPiece = mol;
    }

    public void setCurrentFragmentRotationEnabled(boolean isEnabled) {
        isCurrentFragmentRotationEnabled = isEnabled;
    }

    public boolean isCurrentFragmentRotationEnabled() {
        return isCurrentFragmentRotationEnabled;
    }

    public void setCurrentFragmentTranslationEnabled(boolean isEnabled) {
        isCurentFragmentTranslationEnabled = isEnabled;
    }

    public boolean isCurrentFragmentTranslationEnabled() {
        return isCurentFragmentTranslationEnabled;
    }

    public void setRotationCenter(DPoint3 p) {
        rotationCenter = p;
    }

    public DPoint3 getRotationCenter() {
        return rotationCenter;
    }

    public void setRotationAxisPoint(DPoint3 p) {
        rotationAxisPoint = p;
    }

    public DPoint3 getRotationAxisPoint() {
        return rotationAxisPoint;
    }

    public void setCurrentFragmentRadius(double radius) {
        currentFragmentRadius = radius;
    }

    public double getCurrentFragmentRadius() {
        return currentFragmentRadius;
    }

    public double getRotateZPhi() {
        return rotateZPhi;
    }

    public void setRotateZPhi(double phi) {
        rotateZPhi = phi;
    }

    /**
     * Both components are stored together, so the vector is always replaced as a pair.
     */
    public void setRotate3DPhiVector(double x, double y) {
        rotate3DPhiX = x;
        rotate3DPhiY = y;
    }

    public double getRotate3DPhiVectorX()  {
        return rotate3DPhiX;
    }

    public double getRotate3DPhiVectorY()  {
        return rotate3DPhiY;
    }

    public void set3DRotationAngle(double angle) {
        rotationAngleIn3D = angle;
    }

    public double get3DRotationAngle() {
        return rotationAngleIn3D;
    }

    /**
     * The direction value is stored unchecked; this class gives it no range.
     */
    public void set3DRotationDirection(int dir) {
        rotationDirectionIn3D = dir;
    }

    public int get3DRotationDirection() {
        return rotationDirectionIn3D;
    }


}
