/*
 * Draws chains of single bonds by dragging from empty space or from an atom; a click on a bond is
 * passed to the inherited bond tool. buttonDown creates the start atom. beginChainDrawing then
 * puts a two-atom chain into the editor's current fragment and a clone of it into the flying-bond
 * molecule. Each pointerDrag rebuilds the chain in view coordinates and copies the positions into
 * the flying-bond copy. buttonUp either ends drawing or branches from a clicked atom. The straight
 * tool lays out the whole chain as a zig-zag between the start and the pointer; the curved tool
 * grows or shrinks the chain one atom at a time. The static twist and direction fields are shared
 * by all instances.
 */
package beldetia.marvin.sketch.tool;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.util.validation.BondDrawing;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Sketch mode for drawing chains of single bonds.
 */
public class ChainSM extends BondSM {

    private static final long serialVersionUID = 6282033706405196916L;


    /**
     * Twist angle of the chain tool (for the chain regularization).
     */
    private static double rotateDelta = 0.0;

    /**
     * Direction of the chain tool (for the chain regularization).
     */
    private static int direction = 1;

    /**
     * Whether the curved (modify) chain tool is used.
     */
    private boolean curvedchainTool;

    public ChainSM(MolEditor e, ToolOwner owner, boolean isCurved) {
        super(e, owner, BondSM.createBond(1));
        curvedchainTool = isCurved;
    }

    /**
     * Default mol of the chain tool.
     */
    public Molecule getMol() {
        // The four-atom template is built by createChainMol and then moved to the inherited origin
        // point.
        Molecule m = createChainMol();
        m.moveTo(origin);
        return m;
    }

    public boolean getTool() {
        return curvedchainTool;
    }

    public boolean containedObjectEquals(EditorTool o) {
        // Requires both a ChainSM instance and equality under the inherited bond tool check.
        return o != null && o instanceof ChainSM && super.containedObjectEquals(o);
    }

    public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        MolEditor medit = getEditor();
        if (medit.isMoveModePersistent())
            return 0;
        Molecule mol = medit.getMol();
        PointedObject po = medit.getPointedObject();
        if (tryOpenSgroupURL(dblClick, modifiers, po))
            return 0;
        int ret = 0;
        medit.setMoveMode(MolEditor.MOV_NONE, false);
        // With no fragment in hand the click starts drawing; with a chain in hand the click
        // finishes it instead.
        if (medit.getCurfrag().isEmpty()) {
            synchronized (mol.getLock()) {
                medit.edit(14);
                po = medit.getPointedObject();
                MolBond pbond = (po == null || !(po instanceof BondPO)) ? null : ((BondPO) po).getBond();
                if (pbond != null) {
                    // A click on a bond is handled entirely by the inherited bond tool, so no
                    // chain starts.
                    super.buttonDown(dblClick, modifiers, ev);
                } else {
                    DPoint3 p = medit.getPointerPos();
                    // The new atom is placed at the pointer; beginChainDrawing moves it onto a
                    // pointed atom's location if there is one.
                    MolAtom a1 = new MolAtom(0, p.x, p.y, p.z);
                    MolAtom a = (po == null || !(po instanceof AtomPO)) ? null : ((AtomPO) po).getAtom();
                    // Drawing from a pointed atom starts only if BondDrawing allows a bond from
                    // it; on empty space it always starts.
                    if (a == null || BondDrawing.isAllowedFrom(a))
                        beginChainDrawing(a1);
                }
            }
        } else {
            endBondOrChainDrawing(ev.getComponent());
        }
        // ret is never changed, so buttonDown always returns 0.
        return ret;
    }

    public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
        MolEditor medit = getEditor();
        MDocument cf = medit.getCurfrag();
        int ret = 0;
        if (!cf.isEmpty()) {
            double dx, dy;
            synchronized (medit.getMol().getLock()) {
                MoleculeGraph mcf = cf.getMainMoleculeGraph();
                MolBond b = mcf.getBond(0);
                MolAtom a1 = b.getAtom1();
                DPoint3 pa1 = a1.getLocation();
                // The first bond's start atom and the pointer are both mapped into view
                // coordinates, so the drag length is compared with the stick distance in the same
                // space.
                getEditor().getPainter().getTransformations().getViewTransform().transform(pa1);
                DPoint3 p = medit.getPointerPos();
                getEditor().getPainter().getTransformations().getViewTransform().transform(p);
                dx = p.x - pa1.x;
                dy = p.y - pa1.y;
            }
            double sr = medit.getStickdst();
            // The chain is committed when nothing is pointed at, or after a drag longer than the
            // stick distance. For example, dx 3 and dy 4 give 25, which commits if the stick
            // distance is below 5.
            if (medit.getPointedObject() == null ||
                    (medit.isDragged() && dx * dx + dy * dy > sr * sr)) {
                if (endBondOrChainDrawing(ev.getComponent())) {
                    medit.setDragged(false);
                    // Returns 2 only when endBondOrChainDrawing reports success; otherwise control
                    // falls through to the branch check.
                    return 2;
                }
            }
            PointedObject po = medit.getPointedObject();
            // A click without drag on an atom while a fragment is held is delegated to branch,
            // whose result is returned.
            if (po != null && po instanceof AtomPO && !medit.isDragged()) {
                ret = branch(((AtomPO) po).getAtom(), ev.getComponent());
            }
        }
        medit.setDragged(false);
        return ret;
    }

    public boolean pointerDrag(int modifiers, MouseEvent ev) {
        MolEditor e = getEditor();
        MDocument cf = e.getCurfrag();
        MoleculeGraph mcf = cf.getMainMoleculeGraph();
        // A drag reshapes the fragment only when it is a chain: at least two atoms and exactly one
        // bond fewer than atoms.
        if (mcf.getAtomCount() >= 2 && mcf.getBondCount() == mcf.getAtomCount() - 1) {
            return doChainDrawing(this.curvedchainTool);
        }
        return false;
    }

    /**
     * Begins 'flying bond' drawing. The method should be called to begin
     * drawing of a chain or single bond.
     *
     * @param a1 The first atom of the chain or single bond:
     *           setLocation() method was already called (new atom), or coordinates are zero (existing atom)
     */
    void beginChainDrawing(MolAtom a1) {
        PointedObject po = getEditor().getPointedObject();
        // The clone is taken before a1 may be moved onto the pointed atom, so a2 keeps the
        // coordinates a1 was given.
        MolAtom a2 = a1.clone(); // second atom of the chain
        if (po != null && po instanceof AtomPO) {
            MolAtom a = ((AtomPO) po).getAtom();
            a1.setLocation(a.getLocation());
        }
        thisBondlen = 1.54;
        Molecule chainMol = BondSM.createBondMol(1, a1, a2);
        getEditor().setCurfrag(new MDocument(chainMol));
        // The editor holds the chain as the current fragment plus a separate clone for flying-bond
        // display; doChainDrawing keeps the two in step.
        getEditor().setFlyingBondMol(chainMol.clone());
        getEditor().bondDrawMode = true;
        // The first layout always uses the straight zig-zag regeneration, even for the curved
        // tool.
        doChainDrawing();
    }

    /**
     * Create the chain tool
     *
     * @return True if the poiner was moved
     */
    public boolean doChainDrawing() {
        return doChainDrawing(false);
    }

    /**
     * Create the chain tool
     *
     * @return True if the poiner was moved
     */
    boolean doChainDrawing(boolean curvedchainTool) {
        DPoint3 p = getEditor().getPointerPos();
        Molecule chainMol = (Molecule) getEditor().getCurfrag().getMainMoleculeGraph();
        int n = chainMol.getAtomCount();
        CTransform3D trot = getEditor().getPainter().getTransformations().getViewTransform();
        CTransform3D tinvrot = getEditor().getPainter().getTransformations().getInvViewTransform();


        if (!curvedchainTool) {
            // getPointerDragPhi supplies the drag angle, which regenerateChain compares with the
            // pointer direction to decide which side the zig-zag starts on.
            regenerateChain(chainMol, p, getEditor().getInputState().getPointerDragPhi(), trot, tinvrot);
        } else {
            MoleculeGraph mol = getEditor().getDocument().getMainMoleculeGraph();
            regenerateChain(mol, chainMol, p, trot, tinvrot);
        }

        // If the atom count is unchanged, positions are copied into the existing flying-bond
        // molecule; otherwise that molecule is replaced by a fresh clone so its atoms match.
        if (chainMol.getAtomCount() == n) {
            for (int i = 0; i < n; i++) {
                DPoint3 pi = chainMol.getAtom(i).getLocation();
                getEditor().getFlyingBondMol().getAtom(i).setLocation(pi);
            }
        } else {
            getEditor().setFlyingBondMol(chainMol.clone());
        }
        // Returns the editor's pointer-moved state, not whether the chain changed.
        return getEditor().getInputState().isPointerMoved();
    }

    private Molecule createChainMol() {
        MolAtom a1 = new MolAtom(0);
        MolAtom a2 = new MolAtom(0);
        MolAtom a3 = new MolAtom(0);
        MolAtom a4 = new MolAtom(0);
        Molecule m = new Molecule();
        m.add(a1);
        m.add(a2);
        m.add(a3);
        m.add(a4);
        m.add(new MolBond(a1, a2, 1));
        m.add(new MolBond(a2, a3, 1));
        m.add(new MolBond(a3, a4, 1));
        // The fourth atom's current location is the anchor of the layout.
        regularizeChainInHand(m, 0.0);
        return m;
    }

    /**
     * Lays out the first four atoms as a zig-zag ending at the fourth atom,
     * rotated by phi around it.
     */
    public void regularizeChainInHand(MoleculeGraph m, double phi) {
        CTransform3D t = new CTransform3D();
        // c = 0.5 gives dx ≈ 0.433 and dy = 0.25, which makes a zig-zag of 0.5-long bonds tilted
        // 30 degrees from the x axis.
        double c = 0.5;
        double dx = c * Math.sqrt(3.0) / 2.0;
        double dy = c / 2.0;
        MolAtom a1, a2, a3, a4;
        a1 = m.getAtom(0);
        a2 = m.getAtom(1);
        a3 = m.getAtom(2);
        a4 = m.getAtom(3);
        DPoint3 o = a4.getLocation();
        t.setRotation(0.0, 0.0, 1.0, phi);
        t.setRotationCenter(o);
        // Example with the fourth atom at (0,0): the atoms sit at (-1.299,-0.25), (-0.866,0),
        // (-0.433,-0.25) and (0,0) before the rotation by phi about (0,0).
        a1.setXYZ(o.x - 3 * dx, o.y - dy, o.z);
        a2.setXYZ(o.x - 2 * dx, o.y, o.z);
        a3.setXYZ(o.x - dx, o.y - dy, o.z);
        a4.setXYZ(o.x, o.y, o.z);
        m.transform(t);
    }

    /**
     * The chainMol should be in viewcoordinates system; however the parameters are
     * all in local coordinate system
     */
    static void regenerateChain(Molecule chainMol, DPoint3 pointer,
                                double pszi, CTransform3D trot, CTransform3D tinvrot) {
        MolAtom a0 = chainMol.getAtom(0);
        DPoint3 startPoint = a0.getLocation();
        // The start point and pointer are moved into view coordinates; all layout below is done
        // there, and each atom is mapped back with tinvrot.
        trot.transform(startPoint);
        trot.transform(pointer);
        // dlon ≈ 1.334 is the step along the chain axis and dtra 0.77 is the sideways offset of
        // odd atoms. Together they give 1.54-long bonds with 120-degree angles.
        double dlon = (1.54 * Math.sqrt(3.0)) / 2.0;
        double dtra = 0.77;
        // The atom count comes from the distance: for example, 4.0 apart gives round(3.0) + 1 = 4
        // atoms, and never fewer than 2.
        int n = Math.max(2, (int) Math.round(startPoint.distance(pointer) / dlon) + 1);
        // Atoms are appended, each bonded to the previous one, or removed from the end until
        // exactly n remain.
        if (n > chainMol.getAtomCount()) {
            for (int i = chainMol.getAtomCount(); i < n; i++) {
                MolAtom aprev = chainMol.getAtom(i - 1);
                MolAtom ai = new MolAtom(0);
                chainMol.add(ai);
                chainMol.add(new MolBond(aprev, ai, 1));
            }
        } else {
            for (int i = chainMol.getAtomCount() - 1; i >= n; i--) {
                chainMol.removeAtom(i);
            }
        }
        double r = startPoint.distance(pointer);
        // If the pointer lies on the start point, r is zero and the chain is laid along the x axis.
        double ex = r == 0 ? 1.0 : (pointer.x - startPoint.x) / r;
        double ey = r == 0 ? 0.0 : (pointer.y - startPoint.y) / r;
        double ez = r == 0 ? 0.0 : (pointer.z - startPoint.z) / r;
        double lxy = Math.sqrt(ex * ex + ey * ey);
        // df is 3 degrees, and the axis angle is snapped to a multiple of it; for example, 31.4
        // degrees becomes 30.
        double df = Math.PI / 60;
        double phi = Math.round(Math.atan2(ey, ex) / df) * df;
        // Only the xy part of the unit direction is rotated to the snapped angle; ez keeps its
        // unsnapped value.
        ex = lxy * Math.cos(phi);
        ey = lxy * Math.sin(phi);
        // phi is recomputed from the unsnapped pointer direction for the twist test.
        phi = Math.atan2((pointer.y - startPoint.y), (pointer.x - startPoint.x));
        double alpha = pszi - phi;
        // The difference between the drag angle and the pointer direction accumulates in the
        // static rotateDelta. Once it passes half a step (1.5 degrees) either way, the zig-zag
        // side takes that sign and the sum restarts from zero.
        rotateDelta += alpha;
        if (rotateDelta > df / 2.0) {
            direction = 1;
            rotateDelta = 0.0;
        } else if (rotateDelta < -df / 2.0) {
            direction = -1;
            rotateDelta = 0.0;
        }

        // This normal lies in the xy plane, perpendicular to the chain axis, and points to the
        // side chosen by direction.
        double nx = -direction * ey / lxy; // (ex, ey, ez) x (0,0,1)
        double ny = direction * ex / lxy;
        double nz = 0;
        DPoint3 pi = new DPoint3();
        // Atom 0 stays fixed; atom i is placed i*dlon along the axis, and odd i are shifted
        // sideways by dtra.
        for (int i = 1; i < n; i++) {
            pi.x = startPoint.x + i * dlon * ex;
            pi.y = startPoint.y + i * dlon * ey;
            pi.z = startPoint.z + i * dlon * ez;
            if ((i & 1) == 1) {
                pi.x = pi.x + dtra * nx;
                pi.y = pi.y + dtra * ny;
                pi.z = pi.z + dtra * nz;
            }
            tinvrot.transform(pi);
            MolAtom ai = chainMol.getAtom(i);
            ai.setLocation(pi);
        }
    }

    /**
     * The chainMol should be in viewcoordinates system; however the parameters are
     * all in local coordinate system
     */
    static void regenerateChain(MoleculeGraph mol, Molecule chainMol, DPoint3 pointer,
                                CTransform3D trot, CTransform3D tinvrot) {
        int cn = chainMol.getAtomCount();
        MolAtom a0 = chainMol.getAtom(0);
        DPoint3 startPoint = a0.getLocation();
        trot.transform(startPoint);
        trot.transform(pointer);
        double dlon = (1.54 * Math.sqrt(3.0)) / 2.0;
        // In the curved tool, m only detects the first bond; growth depends on dpn2, the distance
        // from the second-to-last atom (in view coordinates) to the pointer.
        int m = Math.max(2, (int) Math.round(startPoint.distance(pointer) / dlon) + 1);
        MolAtom an2 = chainMol.getAtom(cn - 2);


        DPoint3 pn2 = an2.getLocation();
        trot.transform(pn2);
        double dpn2 = pn2.distance(pointer);


        // for modify chain tool
        if (cn == 2 && m == cn) {
            // If the start atom is found in the document molecule, the first bond's direction is
            // derived from the bonds already on it.
            MolAtom a = findAtomInMol(mol, a0);

            if (a != null) {
                double beta = 0.0;
                int bn = a.getBondCount();
                if (bn > 1) {
                    // With two or more bonds, the angle is the first value from
                    // getLargestBondAngle2D plus half the second.
                    double[] largest0 = GeomUtil.getLargestBondAngle2D(a);
                    beta = largest0[0] + largest0[1] / 2.0;
                } else if (bn == 1) {
                    DPoint3 p1 = a.getBond(0).getOtherAtom(a).getLocation();
                    trot.transform(p1);

                    double phi = Math.atan2((pointer.y - startPoint.y), (pointer.x - startPoint.x));
                    // Angles below 90 degrees get a full turn added, so both lie between 90 and
                    // 450 degrees and compare without the wrap at ±180.
                    phi = (phi < Math.PI / 2) ? phi + 2 * Math.PI : phi;
                    double alpha = Math.atan2((startPoint.y - p1.y), (startPoint.x - p1.x));
                    alpha = (alpha < Math.PI / 2) ? alpha + 2 * Math.PI : alpha;
                    // The new bond makes 60 degrees with the existing bond's direction, turned to
                    // the side where the pointer lies.
                    if (phi >= alpha) {
                        //clockwise
                        beta = (2 * Math.PI) / 6 + alpha;
                    } else {
                        //counterclockwise
                        beta = -(2 * Math.PI) / 6 + alpha;
                    }
                }
                DPoint3 p = new DPoint3();
                p.x = startPoint.x + Math.cos(beta) * dlon;
                p.y = startPoint.y + Math.sin(beta) * dlon;
                tinvrot.transform(p);
                MolAtom achain = chainMol.getAtom(1);
                achain.setLocation(p);
                // Returns at once, so no further atom is added on this drag step.
                return;
            }
            // newchain
            double phi = Math.atan2((pointer.y - startPoint.y), (pointer.x - startPoint.x));
            // Without a matching document atom, the first bond snaps to the nearest multiple of 30
            // degrees, and the growth check below still runs.
            double beta = Math.round(phi / (2 * Math.PI / 12)) * (2 * Math.PI / 12);
            DPoint3 p = new DPoint3();
            p.x = startPoint.x + Math.cos(beta) * dlon;
            p.y = startPoint.y + Math.sin(beta) * dlon;
            tinvrot.transform(p);
            MolAtom achain = chainMol.getAtom(1);
            achain.setLocation(p);

        }

        // Distance from the second-to-last atom drives growth: beyond 1.5*dlon (≈2.0) one atom is
        // added, below 0.5*dlon (≈0.67) the last atom is removed, and in between the chain is
        // unchanged.
        if (dpn2 > dlon * 1.5) {
            MolAtom aprev = chainMol.getAtom(cn - 1);
            MolAtom a = new MolAtom(0);
            chainMol.add(a);
            chainMol.add(new MolBond(aprev, a, 1));
            DPoint3 pprev = aprev.getLocation();
            trot.transform(pprev);
            double alpha = pn2.angle2D(pprev.x, pprev.y);
            int d = 1;
            // The two end atoms are ordered so pn2 is the lower one, with ties broken by x. d
            // records the swap so the side sign stays relative to the original bond direction.
            if (pprev.y < pn2.y || (Math.abs(pprev.y - pn2.y) == 0 && pprev.x < pn2.x)) {
                DPoint3 tp = pn2;
                pn2 = pprev;
                pprev = tp;
                d = -1;
            }
            int side = d * DrawingUtil.getBondSideToPoint(pn2, pprev, pointer);
            double beta = 0.0;
            // The new atom makes 60 degrees with the last bond, on the side chosen by the sign of
            // side.
            if (side < 0) {
                //clockwise
                beta = (2 * Math.PI) / 6 + alpha;
            } else {
                //counterclockwise
                beta = -(2 * Math.PI) / 6 + alpha;
            }
            DPoint3 p = new DPoint3();
            // After a swap, pn2 holds the original last atom, so in both cases the new atom is
            // placed dlon from the chain's last atom.
            if (d == -1) {
                p.x = pn2.x + Math.cos(beta) * dlon;
                p.y = pn2.y + Math.sin(beta) * dlon;
            } else {
                p.x = pprev.x + Math.cos(beta) * dlon;
                p.y = pprev.y + Math.sin(beta) * dlon;
            }
            tinvrot.transform(p);
            a.setLocation(p);
        } else if (cn > 2 && dpn2 > 0.0 && dpn2 < dlon * 0.5) {
            //delete last node
            chainMol.removeAtom(cn - 1);

        }
    }

    /**
     * Finds the same atom of 'a' in the molecule.
     */
    public static MolAtom findAtomInMol(MoleculeGraph mol, MolAtom a) {
        // The identical atom object wins at once; otherwise atoms at exactly equal coordinates are
        // collected from the graph union.
        DPoint3 pa = a.getLocation();
        DPoint3 paa = new DPoint3(0.0, 0.0, 0.0);
        List<MolAtom> v = new ArrayList<MolAtom>();
        MoleculeGraph umol = mol.getGraphUnion();

        for (int i = 0; i < umol.getAtomCount(); i++) {
            MolAtom aa = umol.getAtom(i);
            if (aa == a) {
                return a;
            }
            aa.getLocation(paa);

            if (paa.equals(pa)) {
                v.add(aa);
            }
        }

        // A single coordinate match is returned directly. Several matches are narrowed to those
        // with similar bonds, and null results if none or more than one remains.
        if (v.size() == 1) {
            return v.get(0);
        }
        // Iterates backward so that removing from the list does not skip entries.
        for (int i = v.size() - 1; i >= 0; i--) {
            MolAtom aa = v.get(i);
            if (!aa.haveSimilarBonds(a)) {
                v.remove(i);
            }
        }
        if (v.size() == 1) {
            return v.get(0);
        }
        return null;
    }
}
