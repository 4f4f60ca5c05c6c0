package beldetia.marvin.sketch;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.modelling.edit.Rotate;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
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
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MolEditor implements Serializable, StereoConstants {

    

    private int moveMode = 0;


    private EditorTool currentTool;

    private MDocument document;
    private double stickdst, mergedst;
    private History history;
    private transient CTransform3D transformMatrix;
    private MDocument curfrag;
    private Molecule flyingBondMol;
    public boolean curfragMoved;
    private DPoint3 rotO = new DPoint3();
    private DPoint3 rotAxisPoint;
    private double rotateZPhi;
    private double rotatePhi = 0.0d;
    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;
    private double rotate3dx, rotate3dy;
    private int rotate3direction;

    private Molecule piece;
    private Molecule showMolecule;
    public boolean bondDrawMode;
    private MolAtom jointAtom = null;
    private MolJoin curfragJoin = null;
    private int rotation3DMode = -1;
    private transient EditorInput inputState = new EditorInput();

    
    /**
     * Gets the pointer position transformed back from the screen
     * into molecule coordinates.
     */
    public DPoint3 getPointerPos() {
	DPoint3 p = getScreenPointerPos();
	getPainterInvViewTransform().transform(p);
        return p;
    }
    
    public DPoint3 getScreenPointerPos() {
	return inputState.getPointerLocation();
    }

    /**
     * Get the vector from the former to the current pointer location
     *
     * <b> Warning: all coordinates are given in screen resolution!</b>
     */
    public DPoint3 getPointerPosDiff() {
        return inputState.getPointerMovementVector();
    }


    /**
     * Get the angle to turn around the rotation origin between the
     * formerly pointed point and now.
     * Doesn't change origin!
     */
    public double getPointerAngleDiff() {
        // A copy is transformed so that rotO stays in molecule coordinates.
        DPoint3 o = new DPoint3(rotO);
        getPainterViewTransform().transform(o);
        return inputState.getPointerMovementAngleFromPoint(o);
    }
    
    /**
     * It calculates the rotation angle from the actual angle to its
     * nearest multiple of 3 degrees. The angle is calculated from 
     * the rotation origin to the neighbour of the joint atom in the
     * main molecule graph of the current fragment.
     * @return angle in radians
     */
    public double getAngleDiffTo3Degrees() {
        MoleculeGraph cmg = curfrag.getMainMoleculeGraph();
        // Snapping needs at least two atoms including the joint atom, and it uses only the first
        // bond of the joint atom's clone.
        if (cmg != null && cmg.getAtomCount() > 1
                && cmg.contains(jointAtom)) {
            MolAtom cja = cmg.findAtomClone(jointAtom);
            MolBond cb = ((cja != null) && (cja.getBondCount() > 0)) ?
                          cja.getBond(0) : null;
            if (cb != null) {
                DPoint3 pc = cb.getOtherAtom( cja).getLocation();
                double beta = pc.angle2D(rotO.x, rotO.y);
		// IEEEremainder against the 3-degree step lies within half a step of zero, so its negation
		// is the turn to the nearest multiple. Example: beta = 0.060 rad leaves 0.060 - 0.05236 =
		// 0.00764, so the result is -0.00764 and the bond ends at 0.05236 rad.
		return -1d * Math.IEEEremainder(beta, 0.05235987755982988);

            }
        }
        return 0d;
    }

    

    /**
     * Set the pointer position by coordinates previously calculated using the
     * transformation matrix
     *
     */
    public boolean setPointerPos(DPoint3 point) {
	DPoint3 p = new DPoint3(point);
	getPainterViewTransform().transform(p);
        return setScreenPointerPos((float) p.x, (float) p.y, (float) p.z);
    }
    
    private synchronized boolean setScreenPointerPos(float x, float y, float z) {
	DPoint3 loc  = new DPoint3(x,y,z);
        inputState.setPointerLocation(loc);
        getPainter().getTransformations().transform(loc);
        currentTool.updatePointerLocation((int) loc.x, (int) loc.y );
        boolean initAtNewPos;
        // The new position is evaluated while holding the main molecule graph's lock.
        synchronized (document.getMainMoleculeGraph().getLock()) {
            initAtNewPos = initAtNewPos();
        }
        return initAtNewPos;
    }

    public boolean initAtNewPos() {
        Molecule mol = getMol();
        MoleculeGraph mcf = curfrag.getMainMoleculeGraph();
        CTransform3D trot = getPainterViewTransform();
        // The join helper is only built for a non-empty fragment; otherwise it is null.
        curfragJoin = (curfrag.isEmpty())? null :
            new MolJoin(mol, mcf, stickdst, mergedst, jointAtom, trot);
        if (piece == null) {
            // Without a piece, pointing is delegated to pntAB and its result returned.
            return pntAB(true);
        }
        MoleculeRelatedUtilities.moveTo( getPointerPos(), piece);
        setCurrfragRotateEnabled(false); // set rotation false if changes the pointer pos
	setCurrfragTranslateEnabled(false);
        if (bondDrawMode) {
            // In bond drawing mode, a piece that is not a bond, a chain or an atom branch clears
            // the fragment.
            if (!MoleculeDrawingUtil.isBond(piece) &&
                !MoleculeDrawingUtil.isChain(piece) &&
                (getAtomBranchPiece() == null ||
                 !MoleculeDrawingUtil.isAtom(getAtomBranchPiece()))) {
                clearCurrentFragment();
            } else {
                // This keeps the fragment's first bond and the flying bond at the piece's bond
                // type; it returns true only when a type actually changed.
                if (piece.getBondCount() > 0 && curfrag.getMainMoleculeGraph().getBondCount() > 0) {
                    int t = piece.getBond(0).getType();
                    MolBond b = curfrag.getMainMoleculeGraph().getBond(0);
                    if (b.getType() != t) {
                        // set the flying bond's type too
                        flyingBondMol.getBond(0).setType(t);
                        b.setType(t);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean moveOrRotateCurfrag( final int mod, boolean isTranslate) {
        // There is nothing to move if the fragment has neither atoms nor NoStructure objects; in
        // move mode 0 only an explicit translate goes on.
        if ((curfrag.isEmpty() && NoStructure.getAllFromDocument(curfrag).isEmpty())
            || (moveMode == 0 && !isTranslate)) {
            return false;
        }

        // break if no move
        DPoint3 dptr = getPointerPosDiff();
        // A zero pointer movement returns early and leaves curfragMoved unchanged.
        if (dptr.x == 0.0 && dptr.y == 0.0) {
            return false;
        }

        // create the transform matrix
        CTransform3D t = transformMatrix;
        // transformMatrix is shared across calls, so it is reset before each use.
        t.setIdentity();

        if (moveMode == 2) {
            prepareToRotateCurfrag(t, mod);
            // The rotation is built in screen space and then wrapped in the inverse view and view
            // transforms, so it acts on molecule coordinates about rotO. t is replaced by this
            // product, leaving transformMatrix with only the screen rotation.
            CTransform3D t2 = getPainterInvViewTransform();
            t2.mul( t);
            t2.mul( getPainterViewTransform());
            t2.setRotationCenter(rotO);
            t = t2;

        } else if (moveMode == 3) {
            prepare3DRotateCurfrag(t, mod);
            Molecule m = getMol();
            // 3D rotation creates z coordinates, so the molecule's dimension is raised to 3.
            if (m.getDim() < 3){ m.setDim(3);}

        } else if (moveMode == 1 || isTranslate) {
            prepareToMoveCurfrag(t, dptr);

        }

        // special transform option when the fragment holds two objects and no atoms
        int opts = 0;
        if (curfrag.getObjectCount() == 2 && curfrag.getMainMoleculeGraph().isEmpty()) {
            opts |= 1;
        }
        // moved text boxes keep their size
        for (int i = 0; i < curfrag.getObjectCount(); i++) {
            if (curfrag.getObject(i) instanceof MRectanglePoint) {
                if (((MRectanglePoint) curfrag.getObject(i)).getParentRect()
                    instanceof MTextBox) {
                    ((MTextBox) ((MTextBox) ((MRectanglePoint) curfrag.getObject(i)).getParentRect()))
                        .setAutoSize(false);
                }
            } else {
                if (curfrag.getObject(i) instanceof MTextBox) {
                    ((MTextBox) curfrag.getObject(i)).setAutoSize(false);
                }
            }
        }

        // transform the curfrag
        
        curfrag.transform(t, opts, getPainterViewTransform());
        // This runs after the transform, since it compares the stored history molecule with the
        // already moved one.
        this.ungroupChemicallyChangedSgroups();
        updateSelectionHPoints();

        curfragMoved = true;
        return true;
    }

    /**
     * Check whether the 'currfrag' operation changed the stereochemistry of 
     * the atoms inside an sgroup and disassemble the existing sgroup.
     */
    private void ungroupChemicallyChangedSgroups() {
        StereoChangedAtomUngroupper scau = new StereoChangedAtomUngroupper(history.getMolecule(), getMol(), curfrag);
        scau.ungroupStereoChangedSgroups();
    }

    /**
     * Sets the 3D rotation phi vector: along the rotation axis in screen
     * coordinates if an axis point is set and <tt>toVertical</tt> is false,
     * otherwise to the unit x vector.
     */
    public void setActualRotate3dPhiX_Y(boolean toVertical) {
        if ((rotAxisPoint == null) || toVertical) {
            setRotate3DPhiVector(1d, 0d);
        } else {
            DPoint3 o = new DPoint3(rotO);
            DPoint3 a = new DPoint3(rotAxisPoint);
            getPainter().getTransformations().viewTransform(o);
            getPainter().getTransformations().viewTransform(a);
            setRotate3DPhiVector((a.x - o.x), -(a.y - o.y));
        }
    }

    private void prepare3DRotateCurfrag(CTransform3D t, final int mod) {
        double phi = 0.0d;
        if ((mod & 1) == 0) {
            double xphi = inputState.getPointerDeltaY() / 2d;
            double yphi = inputState.getPointerDeltaX() / 2d;

            if (rotAxisPoint != null) { // atom axis
                phi = rot3DAtomAxis();
            } else { // normal view rotation
                switch (rotation3DMode) {
                case -1:
                case 4:
                case 5:
                    // The drag length is the angle and the axis is (-xphi, yphi, 0), perpendicular
                    // to the drag on screen.
                    phi = Math.sqrt(xphi * xphi + yphi * yphi);
                    t.setRotation(-xphi, yphi, 0d, phi);
                    t.setRotationCenter(rotO);
                    // The phi vector is smoothed: 95% old value, 5% new delta. Example: an old X
                    // of 1.0 and xphi 3 give 0.95 + 0.15 = 1.1.
                    setRotate3DPhiVector(rotate3dPhiX * 0.95d + xphi * 0.05d,
                                         rotate3dPhiY * 0.95d + yphi * 0.05d);
                    setRotate3direction(0);
                    break;
		case 1: {
		    DPoint3 a = new DPoint3(rotO.x - 1.0d, rotO.y, rotO.z);
		    phi = xphi;
		    CTransform3D tinv= getPainterInvViewTransform();
		    CTransform3D tt = new CTransform3D();
		    // Translating by -rotO and then applying the inverse view with its translation set to
		    // rotO maps the axis point about rotO rather than about the origin.
		    tt.setTranslation(-rotO.x,-rotO.y,-rotO.z);
		    tinv.setTranslation(rotO);
		    tinv.mul(tt);
		    tinv.transform(a);
		    Rotate.rotate(curfrag.getMainMoleculeGraph(), rotO, a, phi);
		}
		    break;
		case 2: {
		    DPoint3 a = new DPoint3(rotO.x, 1.0d-rotO.y, rotO.z);
		    phi = yphi; 
		    CTransform3D tinv= getPainterInvViewTransform();
		    CTransform3D tt = new CTransform3D();
		    tt.setTranslation(-rotO.x,-rotO.y,-rotO.z);
		    tinv.setTranslation(rotO);
		    tinv.mul(tt);
		    tinv.transform(a);
		    Rotate.rotate(curfrag.getMainMoleculeGraph(), rotO, a, phi);
		}
		}
                    
            }            
        } else { // rotate around the screen x or y axis
            phi = rot3DX_YAxis();
        }
        CTransform3D t2 = getPainterInvViewTransform();
        t2.mul( t);
        t2.mul( getPainterViewTransform());
        t2.setRotationCenter(rotO);
        setRotate3DPhi(rotate3dPhi+phi);
    }
    /**
     * calculate the  phi in that case when we choose rotate XY axis
     */
    private double rot3DX_YAxis() {
        // Without a selection nothing rotates and the direction state is left as it was.
        if (!hasSelection()) return 0.0d;
        double phi = 0.0d;
        // While the direction is still undecided (0), drag accumulates until it passes 0.2 in y
        // (direction 1) or in x (direction -1); y is tested first, so it wins when both pass.
        if (rotate3direction == 0) {
            rotate3dx += inputState.getPointerDeltaX();
            rotate3dy += inputState.getPointerDeltaY();

            if (Math.abs(rotate3dy) > 0.200000000000d) {
                setRotate3direction(1);
            } else if (Math.abs(rotate3dx) > 0.200000000000d) {
                setRotate3direction(-1);
            }
        } else {
            DPoint3 a = null;
            MDocument doc = getSelectionDoc();
            MoleculeGraph sel = doc.getMainMoleculeGraph();

            // calculate diffs
            double xphi = inputState.getPointerDeltaX();
            double yphi = inputState.getPointerDeltaY();

            // In direction -1 a mainly horizontal drag rotates about the screen-vertical axis.
            // Vertical drag only accumulates, and after more than 1 unit it switches to direction
            // 1 and resets.
            if (rotate3direction == -1) {
                if (Math.abs(yphi) > Math.abs(xphi)) {
                    rotate3dy += yphi;
                } else {
                    rotate3dy = 0d;
                    a = new DPoint3(rotO.x, rotO.y - 1d, rotO.z);
                    phi = -xphi;
                    setRotate3DPhiVector(0d,rotate3dPhiY*0.95d + xphi * 0.05d);
                }
                if (Math.abs(rotate3dy) > 1d) {
                    setRotate3direction(1);
                    rotate3dy = 0d;
                }
            } else {
                // This mirrors the branch above with the axes swapped: vertical drag rotates, and
                // horizontal drag beyond 1 unit switches back to -1.
                if (Math.abs(xphi) > Math.abs(yphi)) {
                    rotate3dx += xphi;
                } else {
                    rotate3dx = 0d;
                    a = new DPoint3(rotO.x - 1d, rotO.y, rotO.z);
                    phi = yphi;
                    setRotate3DPhiVector(rotate3dPhiX*0.95d + yphi * 0.05d,0d);
                }
                if (Math.abs(rotate3dx) > 1d) {
                    setRotate3direction(-1);
                    rotate3dx = 0d;
                }
            }


            // A nonzero phi is only set together with the axis point a, so a is never null here.
            if (phi != 0d) {
                CTransform3D tinv = getPainterInvViewTransform();
                CTransform3D t = new CTransform3D();
                t.setTranslation(-rotO.x, -rotO.y, -rotO.z);
                tinv.setTranslation(rotO);
                tinv.mul(t);
                tinv.transform(a);
                Rotate.rotate(sel, rotO, a, phi);
            }
        }
        return phi;
    }
    
    private double rot3DAtomAxis() {
        DPoint3 o = new DPoint3(rotO);
        DPoint3 a = new DPoint3(rotAxisPoint);
        getPainter().getTransformations().viewTransform(o);
        getPainter().getTransformations().viewTransform(a);

        // The axis is projected to screen space and its x component negated; this vector then
        // weights the pointer deltas below.
        setRotate3DPhiVector(-(a.x - o.x), (a.y - o.y));

        // The angle is the pointer delta projected on the phi vector; note that the X delta pairs
        // with the Y component.
        double df = inputState.getPointerDeltaX() * rotate3dPhiY +
                    inputState.getPointerDeltaY() * rotate3dPhiX;
        
        Rotate.rotate(curfrag.getMainMoleculeGraph(), rotO, rotAxisPoint, df);
        
        return df;
    }

    private void prepareToMoveCurfrag(CTransform3D t, DPoint3 dptr) {
        t.setTranslation(dptr);
        // The rotation origin moves with the fragment, so later rotations pivot about its new
        // position.
        setRotationOrigoPoint( rotO.x + dptr.x, rotO.y + dptr.y, rotO.z + dptr.z);
    }

    private void prepareToRotateCurfrag(CTransform3D t, final int mod) {
        if ((mod & 1) == 0) { // normal mode: rotate in 3 degree steps
            double df = getPointerAngleDiff();
            // Pointer angle changes at or above this threshold are ignored entirely, so one large
            // jump causes no rotation.
            if (Math.abs(df) < 0.3490658503988659) {
                rotatePhi += df;
                double d = 0.05235987755982988;
                // Small deltas accumulate until they pass one 3-degree step; then exactly one step
                // is applied in the sign's direction and the accumulator resets, dropping any
                // overshoot.
                if (rotatePhi > d || rotatePhi < -d) {
                    df = Math.signum(rotatePhi);
                    t.setRotation(0d, 0d, 1d, df * d);
                    t.setRotationCenter(rotO);
                    rotatePhi = 0.0d;
                    setRotateZPhi(rotateZPhi + df * d);
                }
            }
        } else { // modifier: free rotation
            // The angle diff is recomputed three times here; the values only agree while the
            // pointer state stays unchanged between the calls.
            if (Math.abs(getPointerAngleDiff()) < 0.3490658503988659) {
                t.setRotation(0d, 0d, 1d, getPointerAngleDiff());
                t.setRotationCenter(rotO);
                setRotateZPhi(rotateZPhi + getPointerAngleDiff());
            }
        }
    }

    public void rotateCurrentMoleculeTo3DegreesLine() {
        // Create the transform matrix
        CTransform3D t = transformMatrix;
        t.setIdentity();
        if (!curfrag.isEmpty()) {
            // In drawing mode the flying bond is turned about its atom 0 so that its direction
            // lands on a multiple of 3 degrees.
            if (flyingBondMol != null) {    // we are at drawing mode
                MolAtom fa = flyingBondMol.getAtom(1);
                MolAtom fo = flyingBondMol.getAtom(0);

                if ( fa != null && fo != null) {
                    DPoint3 pa = fa.getLocation();
                    DPoint3 po = fo.getLocation();
                    double beta = pa.angle2D(po.x, po.y);
                    double df = -1d * Math.IEEEremainder(beta, 0.05235987755982988);
                    t.setRotation(0d, 0d, 1d, df);
                    t.setRotationCenter( po);
                    flyingBondMol.transform(t);
                }
           } else {
                double df = 0d;
                // The joint atom takes priority. Without one, only rotate mode snaps the
                // accumulated z angle; otherwise df stays 0, yet the fragment is still transformed
                // and marked moved.
                if (jointAtom != null) { // if jointAtom exist then recalculate Angle
                    df = getAngleDiffTo3Degrees();
                } else if (moveMode == 2) {
                    df = -1d * Math.IEEEremainder(rotateZPhi, 0.05235987755982988);
                }
                t.setRotation(0d,0d,1d,df);
                t.setRotationCenter(rotO);
                setRotateZPhi( rotateZPhi + df);
                curfrag.transform(t);
                curfragMoved = true;

            }
        } else {
            // With an empty fragment, only a shown molecule is snapped, about its first rotation
            // point.
            if (isShowMoleculeSet()) {
                DPoint3[] p = getPointsForRotationAngle();
                double beta = p[1].angle2D(p[0].x, p[0].y);
                double gamma = -1d * Math.IEEEremainder(beta, 0.05235987755982988);
                t.setRotation(0d,0d,1d,gamma);
                t.setRotationCenter(p[0]);
                showMolecule.transform(t);
            }
        }
    }
    
    public void setIndexesToRot() {
        MoleculeGraph cmg = curfrag.getMainMoleculeGraph();
        
        double ptrX = inputState.getPointerLocation().x,
               ptrY = inputState.getPointerLocation().y;
        
        if (cmg != null && !cmg.isEmpty()) {
            MolAtom[] atoms = cmg.getAtomArray();
            double min = Double.MAX_VALUE;
            
            for (int i = 0; i < atoms.length; i++) {
                MolAtom a = atoms[i];
                // skip hydrogens
                if (a.getAtno() == 1) {
                    continue;
                }

                DPoint3 pa = a.getLocation();
		getPainterViewTransform().transform(pa);
                double r = Math.hypot(pa.x - ptrX, pa.y - ptrY);
                if(r < min) {
                    min = r;
                }
                
            }
        }
    }

    public int pointerEnterExit(boolean enter) {
        synchronized(document.getMainMoleculeGraph().getLock()) {
            inputState.setMouseInside(enter);
            // Leaving or entering the component drops all pointed atom, bond and sgroup state; the
            // result is always 1.
            setPointedObject(null);
            setPntbond( null);
            setPointedSgroups(new ArrayList<Sgroup>());
            if (piece != null && (MoleculeDrawingUtil.isBond(piece) || MoleculeDrawingUtil.isChain(piece))) {
                pntAB( false);
            }
        }
        return 1;
    }

    

    public Molecule getPiece() {
        return piece;
    }

    /**
     * Gets the selected atom, or the pointed atom if nothing is selected.
     */
    public AtomPO getAtomPO() {
        AtomPO apo = getAtomPOForMenu();
        if (apo == null) {
            // The pointed object is used only when nothing is selected.
            PointedObject po = getSelectionDoc().isEmpty() ? getPointedObject() : null;
            apo = po instanceof AtomPO ? (AtomPO) po : null;
        }
        return apo;
    }

    public BondPO getBondPO() {
        BondPO bpo = getBondPOForMenu();
        if (bpo == null) {
            PointedObject po = getSelectionDoc().isEmpty() ? getPointedObject() : null;
            bpo = po instanceof BondPO? (BondPO) po : null;
        }
        return bpo;
    }

    /**
     * Gets the sgroup of the given atom.
     */
    private SgroupPO getSgroupPOfor(MolAtom atom) {
        return createPOFor(getMol().findSgroupOf(atom));
    }

    /**
     * Gets the sgroup belonging to the first suitable selected object.
     */
    private SgroupPO getSgroupPOForObjects() {
        List<MObject> list = getSelectionDoc().getAllObjects();
        // Objects are tried in list order; the first one that resolves to an sgroup wins.
        for (MObject mObject : list) {
            SgroupPO result = getSgroupPOFor(mObject);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private SgroupPO getSgroupPOFor(MObject mObject) {
        if (mObject instanceof MRectanglePoint) {
            // A rectangle point is resolved through its parent rectangle.
            return getSgroupPOFor(((MRectanglePoint) mObject).getParentRect());
        }
        if (mObject instanceof MBracket) {
            return createPOFor(SgroupUtilShadow.findContainingSgroup(((MBracket) mObject),
                                                                     getMol()));
        }
        return null;
    }

    private SgroupPO createPOFor(Sgroup sg) {
        return sg != null ? new SgroupPO(sg) : null;
    }

    /**
     * Gets the sgroup of one of the bond's atoms.
     */
    public SgroupPO getSgroupPOfor(BondPO bpo) {
        MolBond bond = bpo.getBond();

        // The sgroup of atom1 takes precedence over that of atom2.
        SgroupPO spo = getSgroupPOfor(bond.getAtom1());
        if (spo == null) {
            spo = getSgroupPOfor(bond.getAtom2());
        }
        return spo;
    }

    /**
     * Gets the selected sgroup, or the pointed one if none is selected.
     */
    public SgroupPO getSgroupPO() {
        SgroupPO spo = getSgroupPOForMenu();
        if (spo == null) {
            spo = getPointedSgroupPO();
        }
        return spo;
    }

    private SgroupPO getPointedSgroupPO() {
        if (! getSelectionDoc().isEmpty()) {
            return null;
        }
        PointedObject po = getPointedObject();
        if (po instanceof SgroupPO) {
            return (SgroupPO) po;
        }
        if (po instanceof AtomPO) {
            return getSgroupPOfor(((AtomPO) po).getAtom());
        }
        if (po instanceof BondPO) {
            return getSgroupPOfor((BondPO) po);
        }
        if (po instanceof MObjectPO) {
            return getSgroupPOFor(((MObjectPO) po).getMObject());
        }
        return null;
    }

    public AtomPO getAtomPOForMenu() {
        if (getSelectionDoc().isSimpleMolecule()) {
            MoleculeGraph m = getSelectionDoc().getMainMoleculeGraph();
            if (MoleculeDrawingUtil.isAtom(m)) {
                return new AtomPO(m.getAtom(0));
            }
        }
        return null;
    }

    public BondPO getBondPOForMenu() {
        if (getSelectionDoc().isSimpleMolecule()) {
            MoleculeGraph m = getSelectionDoc().getMainMoleculeGraph();
            // A selection counts as a single bond when it has at most two atoms and exactly one
            // bond.
            if (m.getAtomCount() <= 2 && m.getBondCount() == 1) {
                return new BondPO(m.getBond(0));
            }
        }
        return null;
    }

    public SgroupPO getSgroupPOForMenu() {
        MoleculeGraph m = getSelectionDoc().getMainMoleculeGraph();
        SgroupPO result = getSgroupPO(m);
        if (result == null) {
            result = getSgroupPOForObjects();
        }
        return result;

    }

    public SgroupPO getSgroupPO(MoleculeGraph m) {
        Sgroup sg = null;
        Molecule mol = getMol();
        // The result is the common sgroup of all atoms. When one atom's smallest sgroup is a
        // descendant of the current one, or the reverse, the ancestor is kept; unrelated groups or
        // a null return null. Example: atoms in S1 (a child of S2) and in S2 give S2. An empty
        // graph also gives null.
        for (int i = 0; i < m.getAtomCount(); i++) {
            Sgroup g = mol.findSmallestSgroupContaining(m.getAtom(i));
            if (i == 0) {
                sg = g;
            } else {
                if (sg != g) {
                    if (g != null && sg != null && sg.isDescendantOf(g)) {
                        sg = g;
                    } else if (g == null || sg == null || !g.isDescendantOf(sg)) {
                        return null;
                    }
                }
            }
        }
        return sg != null ? new SgroupPO(sg) : null;
    }
}
