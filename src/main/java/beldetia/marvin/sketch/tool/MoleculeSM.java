/*
 * Lets the user place a template structure, held in the molecule field, into the editor's
 * structure, driven by mouse and modifier-key events. pointerMove decides whether the template
 * floats under the pointer or is previewed merged into the structure: spiro or sprouted on an
 * atom, fused on a bond for symmetric rings, or as a superatom Sgroup. buttonDown and buttonUp
 * commit the placement while holding the structure's lock. The handlers share editor state: the
 * pointed object, the shown preview molecule and the pending atom-branch piece. modkeyChange can
 * swap in a temporary clone with toggled Sgroups, which is left again when modifier bit 1 is
 * released.
 */
package beldetia.marvin.sketch.tool;

import beldetia.calculations.clean.Cleaner;
import beldetia.core.util.BondTable;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.marvin.sketch.util.geometry.BondMerger;
import beldetia.marvin.sketch.util.geometry.Distance2D;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SketchMode for molecule drawing.
 */
public class MoleculeSM extends SketchMode {

    private static final long serialVersionUID = 879978814934682047L;

    /**
     * Template placed by this mode; transient because writeObject and readObject serialize it by
     * hand after a version byte.
     */
    protected transient Molecule molecule;
    /**
     * Mode restored when modifier bit 1 is released; writeObject does not store it, so it is null
     * after deserialization.
     */
    private SketchMode parentSketchMode = null;

    /**
     * parent may be null; modkeyChange passes the current mode here so the temporary
     * Sgroup-toggled mode can hand control back.
     */
    public MoleculeSM(MolEditor e, ToolOwner owner, Molecule m, SketchMode parent) {
        super(e, owner);
        molecule = m;
        parentSketchMode = parent;
    }

    /**
     * Leaves molecule and parent null; the event handlers dereference molecule, so it must be
     * assigned before any event arrives.
     */
    protected MoleculeSM(MolEditor e, ToolOwner owner) {
        super(e, owner);
    }

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
    	// Only atoms and bonds are collected as hit targets for this mode.
    	return new TargetCollector[] { Collectors.atomCollector(), Collectors.bondCollector() };
    }

    @Override
    public boolean containedObjectEquals(EditorTool o) {
        // Compares templates by identity, so two modes holding equal but distinct Molecule objects
        // are not considered equal.
        return o != null && o instanceof MoleculeSM &&
            ((MoleculeSM)o).molecule == molecule;
    }

    @Override
    public Molecule getMol() {
        // Picks a representation matching the dimension of the editor's contained molecule, using
        // the template's property container as a cache.
        Molecule mdef = molecule;
        int dim = getEditor().getContext().getContainedMolecule().getDim();
        MPropertyContainer mprops = mdef.properties();
        // A cached representation from an earlier call wins, so the command below runs at most
        // once per template and dimension.
        Molecule m = (Molecule)mprops.getObject(dim==3?"mol3d":"mol2d");
        if (m!=null) {
            return m;
        }
        // Without a cached object, an optional command property says how to derive one from a
        // clone; other command texts cache an unchanged clone.
        String cmd = MPropHandler.convertToString(mprops,dim==3?"mol3dcmd":"mol2dcmd");
        if (cmd!=null) {
            cmd = cmd.trim();
            m = mdef.clone();
            if (dim==3) {
                if (cmd.equals("clean")) {
                    Cleaner.clean(m,3);
                }
                // The 3D clone is cached whether or not the command was "clean".
                mprops.setObject("mol3d",m);
            } else {
                // Example: a trimmed command "z=0" sets every atom's z to 0.0 and marks the clone
                // as 2D.
                if (cmd.equals("z=0")) {
                    for (int i=0; i<m.getAtomCount(); ++i) {
                        m.getAtom(i).setZ(0.0);
                    }
                    m.setDim(2);
                } else if (cmd.equals("clean")) {
                    Cleaner.clean(m,2);
                }
                mprops.setObject("mol2d",m);
            }
        }
        // No command property at all: the template itself is returned and nothing is cached.
        if (m==null) {
            m = mdef;
        }
        return m;
    }

    @Override
    public void moveTo(DPoint3 o) {
        MoleculeRelatedUtilities.moveTo(o, molecule);
    }

    @Override
    public boolean isFloatingObjectPainted() {
    	// bond is non-null only when MoleculeDrawingUtil.isBond accepts the template; such a
    	// template floats only while the editor drags bonds along.
    	MolBond bond = MoleculeDrawingUtil.isBond(molecule) ? molecule.getBond(0) : null;
        if (super.isFloatingObjectPainted() && (bond == null || getEditor().isBondDraggedAlong())) {
            // check for 3D rep:
            boolean is3D = getEditor().getMol().getDim()==3 || getEditor().getPainter().getTransformations().getViewTransform().is3d();
            // Any 3D structure or 3D view makes the template float, because the ring and Sgroup
            // previews below work only in 2D.
            if (is3D) {
                return true;
            }
            // A superatom whose free attachment-atom count is not exactly one floats; a
            // single-attachment superatom or another Sgroup falls through to the pointer test.
            if (MoleculeDrawingUtil.isSgroup(molecule)) {
                Sgroup s = molecule.getSgroup(0);
                if (s instanceof SuperatomSgroup) {
                    SuperatomSgroup sg = (SuperatomSgroup)molecule.getSgroup(0);
                    MolAtom[] attach = sg.getFreeAttachAtoms();
                    if (attach.length!=1) {
                        return true;
                    }
                }
            } else {
                // Non-Sgroup templates float unless they are symmetric rings; symmetric rings and
                // single-attachment Sgroups float only when no atom or bond is near the pointer.
                if (!isRing(molecule) || !molecule.isSymmetric()) {
                    return true;
                }
            }
            // for Sgroup and symmetric rings:
            return !isAtomOrBondPointed();
        }
        return false;
    }

    @Override
    public boolean canPointToAtom() {
        // Atoms cannot be pointed while the template floats, so pointing and floating exclude each
        // other.
        return !isFloatingObjectPainted();
    }

    @Override
    public boolean canPointToBond() {
        return !isFloatingObjectPainted();
    }

    @Override
    public boolean canPointToSgroup() {
        // Sgroups stay pointable whether or not the template floats.
        return true;
    }

    @Override
    public void hilitJoins(MolJoin j, MolPainter p, double sr, Graphics2D g) {
        // Join highlights are drawn only for a floating template; merge previews are shown through
        // showPossibleMolecule instead.
        if (isFloatingObjectPainted()) {
            super.hilitJoins(j,p,sr,g);
        }
    }

    @Override
    public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        MolEditor med = getEditor();

        med.edit(14);

        // check for 3D representation:
        boolean is3D = med.getMol().getDim()==3
            || med.getPainter().getTransformations().getViewTransform().is3d();
        
        // A floating template is placed by the editor; otherwise in 2D a preview is prepared for
        // the pointed atom or bond, and 3D does nothing further.
        if (isFloatingObjectPainted()) {
        	med.putPiece();
        } else if (!is3D) {
            med.pntAB(false); // to force searcing stuff
            // The editor's piece is cloned so the transforms below do not move the editor's own
            // piece.
            Molecule piece = med.getPiece().clone();
            PointedObject po = med.getPointedObject();
            // Spiro or sprout preview applies only when the template and the piece are both rings,
            // the template is symmetric, and an atom is pointed.
            if (po != null && po instanceof AtomPO && isRing(molecule) && molecule.isSymmetric() && isRing(piece)) {
               MolAtom pnta = ((AtomPO)po).getAtom();
               if (pnta != null && !(pnta instanceof SgroupAtom)) {
            	   boolean show;
                   // A non-branchable atom still gets a preview, but with show set to false.
                   if (!MoleculeRelatedUtilities.isBranchable(pnta)) {
                       show = false;
                   } else {
                       show = true;
                   }
                   synchronized (med.getMol().getLock()) {
                       // Modifier bit 1 or a terminal atom with one bond puts the ring directly on
                       // the atom (spiro); otherwise a new bond is sprouted and the ring joined at
                       // its far end.
                       if ((modifiers & 1) != 0
                           || pnta.getBondCount()==1) {
                           prepareSpiroDrawingOfSymmetricRing(piece, pnta, show);
                       } else {
                           // createBondmolFromAtoms returns a two-atom molecule; atom 1 is the far
                           // end, one bond length along +x.
                           Molecule m = createBondmolFromAtoms(pnta, null);
                           CTransform3D trot = med.getPainter().getTransformations().getViewTransform();
                           mergeRingWithAtom(m, piece, m.getAtom(1), trot);
                           med.showPossibleMolecule(m, show);
                       }
                       med.setPaintOnlyShowMolecule(false);
                   }
               }
            } else if (po instanceof BondPO && isRing(molecule) && molecule.isSymmetric()) {
                med.setPaintOnlyShowMolecule(false);
            } else if (po != null && po instanceof AtomPO && MoleculeDrawingUtil.isSgroup(molecule)) {
            	MolAtom pnta = ((AtomPO)po).getAtom();
            	// The Sgroup is sprouted only from an atom with more than one bond that is not
            	// branchable.
            	if (pnta.getBondCount() > 1 && !MoleculeRelatedUtilities.isBranchable(pnta)) {
            		Molecule m = prepareSproutDrawingOfSgroup(pnta);
            		if (m != null) {
            			med.showPossibleMolecule(m, false);
            		}
            	}
            	med.setPaintOnlyShowMolecule(false);
            }
        }
        return 1;
    }
    
    @Override
    public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
    	MolEditor med = getEditor();
    	// History is switched off for every intermediate change and restored at the end, so the
    	// whole release becomes at most one historize call.
    	boolean histEnabled = med.setHistorizeEnabled(false);

        // With persistent move mode the release changes nothing and reports 0.
        if (med.isMoveModePersistent()) {
        	med.setHistorizeEnabled(histEnabled);
        	return 0;
        }
        Object molLock = med.getMol().getLock();
        int ret = 0;
        synchronized (molLock) {
            PointedObject po;
            // Releasing over a bond with a symmetric ring template fuses a clone of the template
            // onto that bond.
            if ((po = med.getPointedObject()) != null && po instanceof BondPO && isRing(molecule) && molecule.isSymmetric()) {
            	Molecule mol = med.getMol();
            	Molecule ring = molecule.clone();
                // An identity transform is passed, so the bond alignment and join work in molecule
                // coordinates rather than through the view transform.
                CTransform3D trot = new CTransform3D();
                trot.setIdentity();
                MolBond b = ((BondPO)po).getBond();
                mergeRingWithBond(mol, ring, b, trot);
                // A pending atom-branch piece is moved to the pointer and becomes the editor's
                // piece, then the pending slot is cleared.
                if (med.getAtomBranchPiece() != null) {
                   med.getAtomBranchPiece().moveTo(med.getPointerPos());
                   med.setPiece0(med.getAtomBranchPiece(),null);
                   med.setAtomBranchPiece(null);
                }
                med.clearShowMolecule();
            } else if (med.getAtomBranchPiece() != null && (po = med.getPointedObject()) != null && po instanceof AtomPO) {
                // simulate pointer move
                med.endShowMoleculeDrawing();
            	// Re-runs pointer-move handling so the preview is rebuilt for the current pointed
            	// atom after the show drawing ends.
            	pointerMove(modifiers, ev);
            } else if (med.isDragged() && !med.getCurfrag().isEmpty()) {
                // A dragged fragment is joined into the structure, then the context may leave
                // reaction mode.
                med.join(med.getCurfragJoin(),med.getCurfrag(),1);
                RxnActions.restoreNonReactionIfPossible(med.getContext());
            }
            // Cleanup runs for every branch inside the lock, and the method then reports 2.
            med.clearCurfrag(); 
            med.setMoveMode(MolEditor.MOV_NONE, false);
            med.setJointAtom(null);
            ret = 2;
        }
        // Without modifier bit 1 a temporary mode returns control to its parent, which is moved to
        // the template's location first.
        if ((modifiers & 1) == 0 && parentSketchMode != null) {
        	parentSketchMode.moveTo(molecule.getLocation());
        	getOwner().setTool(parentSketchMode, false, true);
        	pointerMove(modifiers, ev);
        }
        
        med.setHistorizeEnabled(histEnabled);
        if (doHist) {
        	// Historizing only after history is re-enabled records the whole release as one step.
        	med.historize(true);
        }
        
        return ret;
    }

    @Override
    public boolean pointerMove(int modifiers, MouseEvent ev) {
        MolEditor med = getEditor();
        // The pointed-object search is refreshed before its result is read below.
        med.pntAB(false); // to force searcing stuff

        // check for 3D representation:
          boolean is3D = med.getMol().getDim()==3 || med.getPainter().getTransformations().getViewTransform().is3d();
        
        // While the template floats nothing is pointed, and a pending atom-branch piece becomes
        // the editor's piece with the preview cleared.
        if (isFloatingObjectPainted()) {
            med.setPointedObject(null);
            if (med.getAtomBranchPiece()!=null) {
               med.getAtomBranchPiece().moveTo(med.getPointerPos());
               med.setPiece0(med.getAtomBranchPiece(),null);
               med.setAtomBranchPiece(null);
                med.clearShowMolecule();
            }
        } else if (!is3D) {
            PointedObject po = med.getPointedObject();
            // The piece is cloned so spiro translation or sprout merging changes only the preview
            // copy.
            Molecule piece = med.getPiece().clone();
            if (po != null && po instanceof AtomPO) {
            	MolAtom pnta = ((AtomPO)po).getAtom();
                if (isRing(molecule) && molecule.isSymmetric() && isRing(piece)) {                
                    // A non-branchable or Sgroup atom clears any previous preview instead of
                    // showing one.
                    if (MoleculeRelatedUtilities.isBranchable(pnta) && !(pnta instanceof SgroupAtom)) {
                        if ((modifiers & 1) != 0 || pnta.getBondCount() == 1) {
                            prepareSpiroDrawingOfSymmetricRing(piece, pnta, true);
                        } else {
                            Molecule m = createBondmolFromAtoms(pnta, null);
                            CTransform3D trot = med.getPainter().getTransformations().getViewTransform();
                            mergeRingWithAtom(m, piece, m.getAtom(1), trot);
                            med.showPossibleMolecule(m, true);
                        }
                    } else { 
                        med.clearShowMolecule();
                    }
                } else if (MoleculeDrawingUtil.isSgroup(molecule) && MoleculeRelatedUtilities.isBranchable(pnta)) {
                    // For Sgroup templates the first Sgroup of a clone is checked; only a
                    // superatom with exactly one free attachment atom continues.
                    Molecule mol = molecule.clone();
                    Sgroup s = mol.getSgroup(0);
                    if (s instanceof SuperatomSgroup) {
                        SuperatomSgroup sg = (SuperatomSgroup)s;
                        MolAtom[] attach = sg.getFreeAttachAtoms();
                        if (attach.length!=1) {
                            return true;
                        }
                        // More than one bond gives a sprout preview, exactly one bond a spiro
                        // preview, and an atom with no bonds gets none.
                        if (pnta.getBondCount() > 1) {
                            Molecule m = prepareSproutDrawingOfSgroup(pnta);
                            if (m == null) {
                                return true;
                            }
                        } else if (pnta.getBondCount()==1) {
                            prepareSpiroDrawingOfSgroup(pnta);
                        }
                    }
                }
            } else if (po != null && po instanceof BondPO && isRing(molecule) && molecule.isSymmetric()) {
                MolBond b = ((BondPO) po).getBond();
                CTransform3D trot = new CTransform3D();
                trot.setIdentity();
                // The fused preview starts from a clone of the template, not the editor's piece,
                // mirroring mergeRingWithBond without the final join.
                piece = molecule.clone();
                MolAtom[] ratoms = sortRingAtoms(piece);
                MolBond[] rbonds = sortRingBonds(piece, ratoms);
                // The first bond in ring-walk order is aligned with the pointed bond.
                MolBond rb = rbonds[0];
                
                // The ring bond is replaced by a reversed copy when it points more than 90 degrees
                // away from b, so both bonds handed to BondMerger run the same way.
                if (areInOppositeDirection(b, rb)) {
                	rb = new MolBond(rb.getAtom2(), rb.getAtom1(), rb.getFlags());
                }
                
                BondMerger bm = new BondMerger(b, rb, trot);
                CTransform3D t = bm.getTransform();
                piece.transform(t);
                
                //check if mirrored position is better
                Molecule mol = med.getMol();
                // A one-element array lets mirrorIfNotWorse report the lower badness back to the
                // caller.
                double[] badness = new double[1];
                badness[0] = CleanUtil.calcBadness(mol, piece, null, null);
                // Coordinates are saved after alignment so the unflipped placement can be restored
                // if the mirror is not better.
                double[] savedCoords = CleanUtil.createSavedCoordsArray(piece);
                CleanUtil.saveCoords(piece, savedCoords);
                mirrorIfNotWorse(badness, mol, piece, b, savedCoords);
                med.showPossibleMolecule(piece, true);
            } else if (po != null && po instanceof BondPO) {
                med.clearShowMolecule();
            }
        }
        return true;
    }

    @Override
    public boolean pointerDrag(int modifiers, MouseEvent ev) {
    	MolEditor med = getEditor();
        PointedObject po = med.getPointedObject();
        // check for 3D representation:
        boolean is3D = med.getMol().getDim()==3 || med.getPainter().getTransformations().getViewTransform().is3d();
        // Dragging from an atom in 2D starts drawing a possible molecule; otherwise the current
        // fragment is moved or rotated, and the result says whether that happened.
        if (po instanceof AtomPO && !is3D) {
            return med.beginPossibleMoleculeDrawing(modifiers);
        } else {
            if (med.moveOrRotateCurfrag(modifiers, false)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int modkeyChange(int mod) {
    	MolEditor med = getEditor();
        int oldmod = med.getModifiers();

        // Release of modifier bit 1: without bit 0x10 control goes back to the parent if one
        // exists and the preview is refreshed; with bit 0x10 the current molecule is rotated
        // instead.
        if ((mod & 1) == 0 && (oldmod & 1) != 0) {
            if ((mod & 0x10) == 0) {
                if (parentSketchMode != null) {
                    parentSketchMode.moveTo(molecule.getLocation());
                    getOwner().setTool(parentSketchMode, false, true);
                    pointerMove(mod,null);
                    return 1;
                } else {
                	pointerMove(mod,null);
                	return 1;
                }
            } else {
            	med.rotateCurrentMoleculeTo3DegreesLine();
            	return 1;
            }
        }
        // Press of modifier bit 1: a template with Sgroups is swapped for a toggled clone unless
        // bit 0x10 is also held, which returns 0.
        if ((mod & 1) != 0 && (oldmod & 1) == 0) {
            if (molecule.getSgroupCount() > 0) {
                if ((mod & 0x10) != 0) {
                    return 0;
                }
                Molecule m = molecule.clone();
                // When contractSgroups reports success the clone is marked contracted; otherwise
                // it is expanded and marked so.
                if (m.contractSgroups()) {
                	m.setProperty("sgroupstate","contract");
                } else {
                	m.expandSgroups();
                	m.setProperty("sgroupstate","expand");
                }

                // The clone's location is reset to its own geometric center and then moved to the
                // original's location, so the toggled template stays where the original was.
                DPoint3 center = new DPoint3();
                m.calcCenter(center);
                m.setLocation(center);
                m.moveTo(molecule.getLocation());

                // Passing this as parent lets a later release of bit 1 restore the current mode.
                SketchMode sm = new MoleculeSM(getEditor(), getOwner(), m, this);
                getOwner().setTool(sm, false, true);
                return 1;
            } else if ((mod & 0x10) == 0) {
                pointerMove(mod,null);
                return 1;
            }            
        }
        return 0;
    }
    
    /**
     * Prepare a symmetric ring to draw it (on the screen) at a desired position 
     * without the history storage or preliminary atom bundling. 
     */
    private void prepareSpiroDrawingOfSymmetricRing(Molecule piece, MolAtom pnta, boolean show) {
    	// Translates the whole piece so its atom 0 lands on the pointed atom; e.g. pointed atom at
    	// (2,1,0) and atom 0 at (0.5,0.5,0) give a shift of (1.5,0.5,0).
    	MolEditor med = getEditor();
        DPoint3 ppnta = pnta.getLocation();
        CTransform3D t = new CTransform3D();
        MolAtom a = piece.getAtom(0);
        DPoint3 pa = a.getLocation();
        double dx = ppnta.x - pa.x;
        double dy = ppnta.y - pa.y;
        double dz = ppnta.z - pa.z;
        t.setTranslation(dx,dy,dz);
        piece.transform(t);
        med.showPossibleMolecule(piece, show);
    }


    
    private Molecule createBondmolFromAtoms(MolAtom pnta, MolAtom otherAtom) {
        MolAtom other = otherAtom;
        // The pointed atom is copied and its copy given atomic number 0, so the pointed atom
        // itself is not changed.
        MolAtom a1 = pnta.clone();
        a1.setAtno(0);
        if (other == null) {
            // Without a given partner a new atom at the origin is used; a given partner is
            // repositioned below.
            other = new MolAtom(0, 0.0, 0.0, 0.0);
        }
        Molecule m = BondSM.createBondMol(1, a1, other);
        MolBond b = m.getBond(0);
        double desired = MolBond.desiredLength(b.getAtom1().getAtno(),b.getAtom2().getAtno(),b.getType(),m.getDim());
        // The partner is placed the desired bond length along +x from the copy; e.g. copy at
        // (1,2,0) with length 1.5 puts it at (2.5,2,0).
        other.setXYZ(a1.getX()+desired,a1.getY(),a1.getZ());
        return m;
    }

    private Molecule prepareSproutDrawingOfSgroup(MolAtom pnta) {
        MolEditor med = getEditor();
        // Works on a clone of the template and returns null when its first Sgroup is not a
        // superatom.
        Molecule mol = molecule.clone();
        Sgroup s = mol.getSgroup(0);
        if (s instanceof SuperatomSgroup) {
            SuperatomSgroup sg = (SuperatomSgroup)s;
            sg.contract(0);
            MolAtom a = sg.getSuperAtom();
            // The contracted superatom becomes the far end of a bond sprouted from the pointed
            // atom, and the preview is shown before the joins on clones.
            Molecule bondm = createBondmolFromAtoms(pnta, a);
            med.showPossibleMolecule(bondm, true);
            Molecule cmg = med.getMol().clone();
            Molecule cbondm = bondm.clone();
            CTransform3D trot = med.getPainter().getTransformations().getViewTransform();
            MolJoin j = new MolJoin(cmg, cbondm, med.getStickdst(), med.getMergedst(), null, trot);
            j.join(cbondm,0);
            bondm.expandSgroups();
            return bondm;
        }
        return null;
    }

    private void prepareSpiroDrawingOfSgroup(MolAtom pnta) {
        MolEditor med = getEditor();
        // The contracted superatom of a clone is placed directly on the pointed atom and shown as
        // the spiro preview.
        Molecule mol = molecule.clone();
        Sgroup s = mol.getSgroup(0);
        if (s instanceof SuperatomSgroup) {
            SuperatomSgroup sg = (SuperatomSgroup)s;
            sg.contract(0);
            MolAtom a = sg.getSuperAtom();
            a.setLocation(pnta.getLocation());
            med.showPossibleMolecule(mol, true,true);
            Molecule cmg = med.getMol().clone();
            Molecule cmol = mol.clone();
            SuperatomSgroup csg = (SuperatomSgroup)cmol.getSgroup(0);
            CTransform3D trot = med.getPainter().getTransformations().getViewTransform();
            MolJoin j = new MolJoin(cmg, cmol, med.getStickdst(), med.getMergedst(), null, trot);
            j.join(cmol,0);
            // After the join on copies, the copy's Sgroup is expanded with reference to the shown
            // clone.
            csg.expandOther(0, mol);
        }
    }

	private boolean isAtomOrBondPointed() {
        MolEditor med = getEditor();
        Molecule mol = med.getMol();
        // Everything is measured in screen coordinates against the editor's stick distance.
        double sr = med.getStickdst();
        MolAtom[] pa = mol.getAtomArray();
        CTransform3D trot = med.getPainter().getTransformations().getViewTransform();
        DPoint3 p = med.getScreenPointerPos();
        double ptrX = p.x;
        double ptrY = p.y;
        // Atoms are searched twice, with the boolean flag set and then cleared; any atom or bond
        // hit makes the result true.
        if (Distance2D.findNearAtom(pa, ptrX, ptrY, sr, true, trot) != null)
            return true;
        if (Distance2D.findNearAtom(pa, ptrX, ptrY, sr, false,trot) != null)
            return true;
        MolBond[] pb = mol.getBondArray();
        if (Distance2D.findNearBond(pb, ptrX, ptrY, sr, trot) != null)
            return true;
        return false;
    }
    
    private void mergeRingWithAtom(Molecule mol, MoleculeGraph ring, MolAtom a, CTransform3D trot) {
    	// Atom 0 of the ring is the attachment point that lands on a.
    	MolAtom ra = ring.getAtom(0);
        DPoint3 pra = ra.getLocation();
        DPoint3 pa = a.getLocation();

        CTransform3D t = new CTransform3D();
        CTransform3D t1 = new CTransform3D();

        double dx = pa.x-pra.x;
        double dy = pa.y-pra.y;
        double dz = pa.z-pra.z;
        t.setTranslation(dx,dy,dz);
        // The angle uses only bond directions around each atom, so it is the same before and after
        // the translation.
        double phi = getInitialRotationAngle(a,ra);
        t1.setRotation(0,0,1, phi);
        t1.setRotationCenter(pa);
        // Rotation about the z axis centered on a is combined with the translation into one
        // transform applied to the ring once.
        t1.mul(t);
        ring.transform(t1);
        MolEditor med = getEditor();
        MolJoin j = new MolJoin(mol, ring, med.getStickdst(), med.getMergedst(), null, trot);
        // The positioned ring is then joined into mol.
        j.join(ring,1);
    }

    private double getInitialRotationAngle(MolAtom a0, MolAtom a1) {
        // Treating the two returned values as a start angle and a span, each beta is the bisector
        // of that atom's largest free bond gap.
        double[] largest0 = GeomUtil.getLargestBondAngle2D(a0);
        double beta0 = largest0[0]+largest0[1]/2.0;
        double[] largest1 = GeomUtil.getLargestBondAngle2D(a1);
        double beta1 = largest1[0]+largest1[1]/2.0;
        // Turning by pi plus the difference makes both free gaps face each other; e.g. beta0 =
        // pi/2 and beta1 = 3*pi/2 give 0.
        return Math.PI+beta0-beta1;
    }
    
    private void mergeRingWithBond(Molecule mol, MoleculeGraph ring, MolBond b, CTransform3D trot) {
    	// Ring atoms and bonds are put into walk order so the first bond is a well-defined ring
    	// bond to align with b.
    	MolAtom[] ratoms = sortRingAtoms(ring);
        MolBond[] rbonds = sortRingBonds(ring, ratoms);
        MolBond rb = rbonds[0];
        
        if (areInOppositeDirection(b, rb)) {
        	rb = new MolBond(rb.getAtom2(), rb.getAtom1(), rb.getFlags());
        }
        
        BondMerger bm = new BondMerger(b, rb, trot);
        CTransform3D t = bm.getTransform();
        ring.transform(t);
        
        //check if mirrored position is better
        double[] badness = new double[1];
        // Badness of the aligned ring against the structure is measured before mirroring is tried.
        badness[0] = CleanUtil.calcBadness(mol, ring, null, null);
        double[] savedCoords = CleanUtil.createSavedCoordsArray(ring);
        CleanUtil.saveCoords(ring, savedCoords);
        mirrorIfNotWorse(badness, mol, ring, b, savedCoords);
        
        MolEditor med = getEditor();
        // The chosen placement is joined into mol using the editor's stick and merge distances.
        MolJoin j = new MolJoin(mol, ring, med.getStickdst(), med.getMergedst(), null, trot);
        j.join(ring,1);
    }
    
    private void mirrorIfNotWorse(double[] badness, MoleculeGraph mol, MoleculeGraph ring, MolBond b, double[] savedCoords) {
    	// The ring is turned by pi about bond b, flipping it to the other side of the bond.
    	CTransform3D t1 = CleanUtil.createRotationAboutBond(b, Math.PI);
    	ring.transform(t1);
    	double badness2 = CleanUtil.calcBadness(mol, ring, null, null);
    	// The flipped position is kept only when strictly less bad; e.g. 4.0 then 3.5 keeps the
    	// flip, while a tie or a worse value restores the saved coordinates.
    	if (badness2 < badness[0]) {
    		badness[0] = badness2;
    	} else {
    		CleanUtil.restoreCoords(ring, savedCoords);
    	}
    }

    private MolAtom[] sortRingAtoms(MoleculeGraph ring) {
    	int n_all = ring.getAtomCount();

    	int n_without_H = 0;
    	MolAtom a0 = null;
    	int i0 = -1;
    	// Walking backwards counts the non-hydrogen atoms and leaves a0 and i0 at the
    	// lowest-indexed one.
    	for (int i = n_all-1; i >= 0; i--) {
    		MolAtom aa = ring.getAtom(i);
    		if (aa.getAtno() == 1) { 
    			continue; 
    		} else { 
    			n_without_H++;
    			a0 = aa; 
    			i0 = i;
    		}
    	}

    	boolean visited[] = new boolean[n_all];

    	int k = 0;

    	int[][] ctab = ring.getCtab();
    	MolAtom[] sorted = new MolAtom[n_without_H];
    	int l = 0;
    	sorted[l++] = a0;
    	visited[i0] = true;

    	// Each outer step adds at most one atom: the first unvisited non-hydrogen neighbor of the
    	// current atom k, which then becomes current.
    	for (int i = i0+1; i < n_all; i++) {
    		for (int j = 0; j < ctab[i].length; j++) {
    			// Example with a hexagon whose atom 0 has neighbors 1 and 5: the walk goes 0, 1,
    			// 2, 3, 4, 5, giving six atoms.
    			int k2 = ctab[k][j];
    			if (visited[k2]) continue;
    			MolAtom a = ring.getAtom(k2);
    			if (a.getAtno() != 1) {
    				k = k2;
    				visited[k2] = true;
    				sorted[l++] = a;
    				break;
    			}
    		}
    	}
    	// A walk that did not reach every non-hydrogen atom raises an exception.
    	if (l != n_without_H)
    		throw new RuntimeException("sortRingAtoms called for non-ring");
    	return sorted;
    }

    private MolBond[] sortRingBonds(MoleculeGraph ring, MolAtom[] sortedatoms) {
    	//for symmetric rings ONLY
    	int n = sortedatoms.length;
    	MolBond[] sortedbonds = new MolBond[n];
    	BondTable btab = ring.getBondTable();
    	for (int i = 0; i < n; i++) {
    		int i1 = ring.indexOf(sortedatoms[i]);
    		// The modulo wraps the last atom back to the first; e.g. with six atoms, position 5
    		// pairs with position 0, closing the ring.
    		int i2 = ring.indexOf(sortedatoms[(i+1)%n]);
    		int k = btab.getBondIndex(i1,i2);
    		if (k < 0)
    			System.err.println("sortedRingBonds: i1="+i1+" i2="+i2+" k="+k);
    		sortedbonds[i] = ring.getBond(k);
    	}
    	return sortedbonds;
    }

    private void writeObject(ObjectOutputStream oos)
    throws IOException
    {
    	// Only a version byte and the template are written, in the same order readObject reads
    	// them.
    	oos.writeByte(0); // version
    	oos.writeObject(molecule);
    }

    private void readObject(ObjectInputStream ois)
    throws ClassNotFoundException, IOException
    {
    	int version = ois.readByte();
    	// A stream written with a higher version number is rejected before any object is read.
    	if (version > 0) {
    		throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
    	}
    	molecule = (Molecule)ois.readObject();
    }
    
    /**
     * Check if the two bond are pointing in the opposite direction.
     * @param b1 bond 1
     * @param b2 bond 2
     * @return true if the angle between the two bonds is above 90 degree otherwise false
     */
    private boolean areInOppositeDirection(MolBond b1, MolBond b2) {
    	DPoint3 b1a1 = b1.getAtom1().getLocation();
    	DPoint3 b1a2 = b1.getAtom2().getLocation();
    	DPoint3 b2a1 = b2.getAtom1().getLocation();
    	DPoint3 b2a2 = b2.getAtom2().getLocation();
    	
    	// Both end points become direction vectors, so only the bonds' orientations are compared.
    	b1a2.subtract(b1a1);
    	b2a2.subtract(b2a1);
    	// Example: one bond along +x and the other along -x make an angle of pi, so they are
    	// opposite.
    	return b1a2.angle3D(b2a2) > Math.PI/2;
    }
    
    /**
     * Check if the given molecule is a ring or not.
     * @param mg molecule
     * @return true if the molecule is a ring otherwise false;
     */
    private boolean isRing(MoleculeGraph mg) {
        int[][] localCtab = mg.getCtab();
        int n = localCtab.length;
        // Fewer than three atoms can form no ring.
        if (n < 3) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            // Every atom must have exactly two neighbors, so any explicit hydrogen or branch rules
            // the molecule out.
            if (localCtab[i].length != 2) {
                return false;
            }
        }

        int k = 0;
        boolean[] visited = new boolean[n];
        visited[0] = true;
        // Walking from atom 0 through unvisited neighbors must reach all atoms; two separate
        // triangles pass the degree test but the walk visits only three of the six atoms, so the
        // result is false.
        for (int i = 1; i < n; i++) {
            for (int j = 0; j < 2; j++) {
                int k2 = localCtab[k][j];
                if (visited[k2]) {
                    continue;
                }
                k = k2;
                visited[k] = true;
                break;
            }
        }
        for (int i = 0; i < n; i++) {
            if (!visited[i]) {
                return false;
            }
        }
        return true;
    }
      
}
