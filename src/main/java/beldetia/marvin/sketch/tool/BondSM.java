/*
 * Implements the sketcher's bond tool. A press on an existing bond edits that bond in place: it
 * cycles the bond order, stereo, topology or double-bond alignment. A press elsewhere starts a
 * floating two-atom bond that follows the pointer and is joined into the editor's molecule on
 * release. buttonDown either edits the pointed bond or calls beginBondDrawing; pointerMove and
 * pointerDrag keep calling doBondDrawing; buttonUp, or a later buttonDown, calls
 * endBondOrChainDrawing. The drawing state lives in the editor: the current fragment tracks the
 * raw pointer, while a cloned flying bond molecule holds the copy regularized to bond length and
 * snapped angle. ChainSM reuses the begin and end steps, which is why the end step handles
 * fragments of more than two atoms.
 */
package beldetia.marvin.sketch.tool;

import beldetia.core.calculations.Parity;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.swing.modules.attachmentpointchooser.AttachmentPointChooserDialog;
import beldetia.marvin.sketch.swing.modules.attachmentpointchooser.AttachmentPointChooserResponse;
import beldetia.marvin.sketch.swing.modules.attachmentpointchooser.DefaultAminoAcidViewCreator;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.sketch.util.validation.BondDrawing;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.util.moleculeutil.BondCrossingUtil;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Holds one template bond whose flags or query string decide what a click applies or draws, plus
 * two flags that track repeated clicks between pointer moves.
 */
public class BondSM extends SketchMode {

    private static final long serialVersionUID = 6282033706405196916L;

    /**
     * Transient, so writeObject and readObject store it explicitly together with origin.
     */
    private transient MolBond bond;
    /**
     * Position to which getMol moves the template molecule; moveTo replaces it with a clone of its
     * argument.
     */
    protected transient DPoint3 origin = new DPoint3(0, 0, 0); 

    /**
     * Set after a click with a single-type template and cleared by pointerMove, so only repeated
     * clicks without moving the pointer keep stepping the pointed bond's order.
     */
    private boolean incType = false;
    /**
     * Set when a single template turns a double bond into a single one, so the next click without
     * moving jumps straight to triple, giving the cycle double, single, triple.
     */
    private boolean wasDoubleBeforeClick = false;

    // length of the bond being drawn from the current atom
    protected double thisBondlen; 
	
    
    public BondSM(MolEditor e, ToolOwner o, MolBond b) {
	    super(e,o);
	    bond = b;
    }



    /**
     * Hit testing for this tool considers atoms and bonds only.
     */
    protected TargetCollector[] getHitTargetCollectors() {
    	return new TargetCollector[]{Collectors.atomCollector(), Collectors.bondCollector()};
    }

 
    public int getType() {
        return bond.getType();
    }

 
    /**
     * The new type is applied only when the editor accepts a molecule built around the template
     * bond; otherwise the call does nothing.
     */
    public void setType(int t) {
        if(getEditor().isAllowed(new Molecule(null,bond)))
        bond.setType(t);
    }

 
    /**
     * Two tools match only when they are the same class, their template bonds are equal and their
     * bond flags are identical.
     */
    public boolean containedObjectEquals(EditorTool o) {
        if (this == o) {
            return true;
        } else {
            if (o == null || getClass() != o.getClass()) {
                return false;
            } else {
                if(!bond.equals(((BondSM)o).bond))
                return false;
                return bond.getFlags() == (((BondSM)o).bond.getFlags());
            }
        }
    }

 
    /**
     * Builds a fresh two-atom molecule each call: a query bond when the template is a QueryBond,
     * otherwise a regular bond carrying the template's flags.
     */
    public Molecule getMol() {
    Molecule m = null;
    if (bond instanceof QueryBond){
        m = createQueryBondMol(bond.getQuerystr());
        }else{
        m = createBondMol(bond.getFlags());
        }
    m.moveTo(origin);
    return m;        
    }


    public void moveTo(DPoint3 o) {
        origin = o.clone();
    }
	


    /**
     * Keeps the given bond's query string or flags but uses the caller's atoms, so
     * beginBondDrawing gets a fragment made of the atoms it already positioned.
     */
    public static Molecule createMolFromBond(MolBond pb, MolAtom a1, MolAtom a2) {
        Molecule bondMol = null;
        if (pb instanceof QueryBond){
            bondMol = createQueryBondMol(pb.getQuerystr(), a1, a2);
        } else{
            bondMol = createBondMol(pb.getFlags(), a1, a2);
        }
        return bondMol;
    }
    



    /**
     * The default atoms sit at y = -0.77 and y = 0.77, giving a bond 1.54 long centered on the
     * origin.
     */
    public static Molecule createQueryBondMol(String qs) {
        MolAtom a1 = new MolAtom(0,-0.77,0,0);
        MolAtom a2 = new MolAtom(0,0.77,0,0);
        return createQueryBondMol(qs, a1, a2);
    }

    /**
     * Create and return a Molecule containing one query bond, with atoms coordinates set as specified.
     * @return new bond molecule
     */
    public static Molecule createQueryBondMol(String qs, MolAtom a1, MolAtom a2) {
    Molecule m = new Molecule(null, new QueryBond(a1,a2,qs));
        m.add(a1);
        m.add(a2);
        return m;
    }

    
    public static Molecule createBondMol(int f) {
        MolAtom a1 = new MolAtom(0,-0.77,0,0);
        MolAtom a2 = new MolAtom(0,0.77,0,0);
        return createBondMol(f, a1, a2);
    }
    
    /**
     * Create and return a Molecule containing one regular bond, with atoms coordinates set as specified.
     * @return new bond molecule
     */
    public static Molecule createBondMol(int f, MolAtom a1, MolAtom a2) {
    	MolBond b = new MolBond(a1, a2, f);
    	Molecule m = new Molecule(null,b);
        m.add(a1);
        m.add(a2);
        return m;
    }

    /**
     * Create a MolBond from a specific bond type. Only single, double, triple, solid/hashed bonds allowed
     * @param flags bond type constant of MolBond
     * @return new MolBond
     */
    public static MolBond createBond(int flags) {
    	// The temporary molecule is dropped; the returned bond still references its two default
    	// atoms.
    	return BondSM.createBondMol(flags).getBond(0);
    }


    /**
     * returns true, which is a response for pointer interaction this tool will be able to handle.
     *
     */
 
    public boolean canPointToAtom() {
        return true;
    }

 
    public boolean canPointToBond() {
        return true;
    }


    public boolean canPointToSgroup() {
        return true;
    }


 
    /**
     * The floating template is painted only when the superclass allows it and the editor has bond
     * dragging along enabled.
     */
    public boolean isFloatingObjectPainted() {
        return super.isFloatingObjectPainted() && getEditor().isBondDraggedAlong();
    }


 
    /**
     * Handles a press in one of three ways: edit the pointed bond in place, start a new floating
     * bond, or, when a fragment is already in progress, end it. Returns 2 when the structure
     * changed and 0 otherwise, and records history only on a change.
     */
    public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        // nothing to do in persistent move mode
        if (getEditor().isMoveModePersistent()) {
            return 0;
        }
        Molecule mol = getEditor().getMol();
        PointedObject po = getEditor().getPointedObject();
        // A press on an S-group atom with free attachment points switches on amino acid mode in
        // the painter; buttonUp always switches it off again.
        if (po != null && po instanceof AtomPO) {
        	if (((AtomPO)po).getAtom() instanceof SgroupAtom
        			&& ((SgroupAtom)((AtomPO)po).getAtom()).getSgroup().getFreeAttachmentPointCount() > 0) {
        		getEditor().getPainter().getCommon().setAminoAcidMode(true);
        	}
        }
    
        // When tryOpenSgroupURL reports true, the press is consumed before any editing happens.
        if (tryOpenSgroupURL(dblClick, modifiers, po)) {
			return 0;
        }

        int ret = 0;
        boolean changed = false;
        getEditor().setMoveMode(MolEditor.MOV_NONE, false);

            // An empty current fragment means no bond is being drawn yet.
            if (getEditor().getCurfrag().isEmpty()) {
                
                // Both the edit of the pointed bond and the setup of a new fragment happen under
                // the molecule lock.
                synchronized (mol.getLock()) {
                
                getEditor().edit(14);
    
                MolBond pointedBond = getPointedBond();
                if (pointedBond != null) {
                    // doBondTool
                    
                    // test for double bond alignment
                    if (bond.getType() == MolBond.DOUBLE && pointedBond.getType() == MolBond.DOUBLE) {
                        setManualDoubleBondAlignment(pointedBond);
                        ret = 2;
                        changed = true;
                        
                    // test for crossing bond
                    } else if (getEditor().canArrangeCrossingBond(pointedBond, 0)) {
                        BondCrossingUtil.arrangeCrossingBonds(pointedBond, mol, true);
                        ret = 2;
                        changed = true;
    
                    } else {
    
                        // A query template puts a new QueryBond on the same two atoms into the
                        // parent; nothing is replaced when the pointed bond has no parent.
                        if (bond instanceof QueryBond){
                            // here we activate a query bond on a single existing bond (dragged out)
                            MoleculeGraph parent = pointedBond.getParent();
                            if (parent != null){
                                parent.removeBond(pointedBond);
                                parent.add(new QueryBond(pointedBond.getAtom1(),pointedBond.getAtom2(),((QueryBond)bond).getQuerystr()));
                                }
                        }
    
                        // than continue old plain bond handling
                        int flags = bond.getFlags();
                        // Both flag sets are split with the same masks. The low four bits hold the
                        // type, which is compared below with the MolBond constants; the other
                        // groups are what each branch compares or copies.
                        int t = flags & 0xf;
                        int stereo = flags & 0x3f0;
                        int topo = flags & 0xc00;
                        int stereoCare = flags & 0x200;
    
                        int pflags = pointedBond.getFlags();
                        int pt = pflags & 0xf;
                        int pstereo = pflags & 0x3f0;
                        int pstereo1 = pflags & 0x3f0;
                        int ptopo = pflags & 0xc00;
                        int pstereoCare = pflags & 0x200;
    
                        // create the new bond, and change if case
                        boolean swapped = false;
                        // Branches are tried in this order: stereo template, topology template,
                        // bold or hashed template, a repeat click that raises the order, and
                        // finally a plain type change.
                        if (stereo != 0) {
                            if (stereoCare == 0) {
                                // Clicking a bond that already has the same type and the same
                                // nonzero stereo only reverses its atom order.
                                if (bond.getType() == pointedBond.getType() && pstereo == stereo && pstereo1 != 0) {
                                    pointedBond.swap();
                                    swapped = true;
                                } else {
                                    // swap so that the bond starts at the chiral atom
                                    MoleculeGraph parent = pointedBond.getParent();
                                    MolAtom a1 = pointedBond.getAtom1();
                                    MolAtom a2 = pointedBond.getAtom2();
                                    // Chirality is evaluated over the whole parent. The bond is
                                    // reversed only when atom2 is chiral and atom1 is not, which
                                    // makes atom1 the chiral end.
                                    boolean[] chir = Parity.chiralAtoms(parent);
                                    boolean chir1 = chir[parent.indexOf(a1)];
                                    boolean chir2 = chir[parent.indexOf(a2)];
                                    if (chir1 != chir2 && chir2) {
                                        pointedBond.swap();
                                        swapped = true;
                                    }
                                    // Bonds registered as S-group bonds keep their type and flags;
                                    // only the swap above can apply to them.
                                    if (!SgroupBondUtil.isBondRegisteredAsSgroupBond(pointedBond)) {
                                        pointedBond.setType(t);
                                        pointedBond.setFlags(flags, -1073741328);
                                    }
                                }
                            } else {
                                // For a non-single template, (flags & ~0xf) | t equals flags, so
                                // the template's own flags become the base in place of the pointed
                                // bond's.
                                if (t != MolBond.SINGLE) {
                                    pflags = (flags & ~0xf) | t;
                                }
                                // Toggles the stereo-care bit: it is cleared if the pointed bond
                                // had it and set otherwise.
                                pointedBond.setFlags((pstereoCare != 0) ? pflags & ~stereoCare : pflags | stereoCare);
                            }
    
                        } else if (topo != 0) {
                            // Topology bits toggle: they are cleared when the pointed bond already
                            // has the template's topology and set otherwise; the type changes only
                            // for a non-single template.
                            pointedBond.setFlags((ptopo == topo) ? 0 : topo, 0xc00);
                           if (t != MolBond.SINGLE) {
                                pointedBond.setType(t);
                           }
                        } else if (bond.isBold() || bond.isHashed()) { // new bond; copy stereo flags
                            // Bits under the mask come from the template and the remaining bits
                            // stay from the pointed bond; then the template type is applied.
                            int mask = -1073741313;
                            flags = bond.getFlags() & mask;
                            pflags = pointedBond.getFlags() & ~mask;
                            pointedBond.setFlags(pflags | flags);
                            pointedBond.setType(t);
                        } else if ((incType || pt == t) && pt >= MolBond.SINGLE && pt < MolBond.TRIPLE && pstereo == 0 && !pointedBond.isBold() && !pointedBond.isHashed() && !SgroupBondUtil.isBondRegisteredAsSgroupBond(pointedBond)) {
                            // repeated clicks increase the bond order
                            pointedBond.setFlags(0, 0x3f0);
                            // Trace with the single template: a plain single bond becomes double
                            // on the next click. A double bond first becomes single in the last
                            // branch and sets wasDoubleBeforeClick, so the following click gives
                            // triple. Triple bonds fail the pt < TRIPLE test and drop to the last
                            // branch.
                            if (wasDoubleBeforeClick && pt == MolBond.SINGLE) {
                                pt = MolBond.TRIPLE;
                                wasDoubleBeforeClick = false;
                            } else {
                                pt++;
                            }
                            if (!SgroupBondUtil.isBondRegisteredAsSgroupBond(pointedBond)) {
                                pointedBond.setType(pt);
                            }
                        } else {
                            if (t == MolBond.SINGLE && pt == MolBond.DOUBLE && !incType) {
                                wasDoubleBeforeClick = true;
                            }
                            // For a single template and for type 6, the stereo-care bit is not
                            // kept when the stereo group is reset below.
                            if (t == MolBond.SINGLE || t == 6) {
                                pstereoCare = 0;
                            }
                            // On a plain pointed bond with different flags, the stereo group is
                            // reduced to at most the stereo-care bit; with equal flags and
                            // template type 9, the bond is reversed instead.
                            if (!pointedBond.isBold() && !pointedBond.isHashed()) {
                                if (flags != pflags && !SgroupBondUtil.isBondRegisteredAsSgroupBond(pointedBond)) {
                                    pointedBond.setFlags(pstereoCare, 0x3f0);
                                } else if (t == 9) {
                                    pointedBond.swap();
                                }
                            } else { // new bond; copy stereo flags
                                // A bold or hashed pointed bond takes the template's masked bits,
                                // the same way as in the bold or hashed branch above.
                                int mask = -1073741313;
                                flags = bond.getFlags() & mask;
                                pflags = pointedBond.getFlags() & ~mask;
                                pointedBond.setFlags(pflags | flags);
                            }
                            if (!SgroupBondUtil.isBondRegisteredAsSgroupBond(pointedBond)) {
                                pointedBond.setType(t);
                            }
                        }
    
                        // Only a single template sets incType, which lets the next click step the
                        // order even when the pointed type differs from the template's.
                        if (t == MolBond.SINGLE) {
                            incType = true;
                        }
                        // Any difference between template and pointed bond, or a swap, passes the
                        // pointed bond to ungroupSgroupOf.
                        if (t != pt || stereo != pstereo || topo != ptopo || stereoCare != pstereoCare || swapped) {
                            SgroupUtilShadow.ungroupSgroupOf(pointedBond, getEditor().getContext());
                        }
                        // A change is reported only for bonds not registered as S-group bonds;
                        // flags and pflags here may hold the values reassigned inside the bold or
                        // hashed branches.
                        if (!SgroupBondUtil.isBondRegisteredAsSgroupBond(pointedBond)) {
                            if (flags != pflags || t != pt || swapped) {
                                changed = true;
                                ret = 2;
                            }
                        }
                    }
                } else {
                    // doChainTool actually drawing new bond
                    
                    DPoint3 p = getEditor().getPointerPos();
                    // Both atoms start at the pointer. beginBondDrawing moves a1 onto a pointed
                    // atom, and doBondDrawing moves the second atom as the pointer travels.
                    MolAtom a1 = new MolAtom(0, p.x, p.y, p.z);
                    MolAtom a2 = new MolAtom(0, p.x, p.y, p.z);
    
                    MolAtom pointedAtom = getPointedAtom();
                    // Stores the pointed S-group atom's atomic number on a1 under
                    // atomicNumberFlag, the same key that pointerDrag uses for the second atom.
                    if (pointedAtom != null && pointedAtom instanceof SgroupAtom) {
                    	a1.storeTemporaryObject("atomicNumberFlag", pointedAtom.getAtno());
                    }

                    // Drawing starts only from empty space or from an atom that BondDrawing allows
                    // bonds from; otherwise the press does nothing.
                    if (pointedAtom == null || BondDrawing.isAllowedFrom(pointedAtom)) {
                    	beginBondDrawing(a1, a2); 
                    }
                }
                }// sync mol lock

            } else {
                // molbond mode
                if (endBondOrChainDrawing(ev.getComponent())) {
                    ret = 2;
                }
            }

        if (changed) {
            getEditor().historize(changed);
        }

        return ret;
    }

    /**
     * Cycles the alignment property through DoubleBondAlignment.Value in declaration order. A bond
     * without the property gets ALIGN_CENTER; otherwise it gets the next constant, wrapping after
     * the last. binarySearch finds the index because values() is in ordinal order and enums
     * compare by ordinal; with three constants, index 2 becomes (2 + 1) % 3 = 0.
     */
    private void setManualDoubleBondAlignment(MolBond pointedBond) {
        Object alignment = pointedBond.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_BOND_ALIGNMENT.toString());
        if(alignment == null) {
            pointedBond.putProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_BOND_ALIGNMENT.toString(), DoubleBondAlignment.Value.ALIGN_CENTER.toString());
        } else {
            DoubleBondAlignment.Value[] alignments = DoubleBondAlignment.Value.values();
            int index = Arrays.binarySearch(alignments, DoubleBondAlignment.Value.valueOf((String) alignment));
            pointedBond.putProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_BOND_ALIGNMENT.toString(), alignments[(index + 1) % alignments.length].toString());
        }
    }


    /**
     * Finishes or redirects the in-progress fragment on release. Returns 2 only when
     * endBondOrChainDrawing changed the molecule, and clears the dragged flag on every path.
     */
    public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
        MolEditor med = getEditor();
        MDocument cf = med.getCurfrag();

        // reset amino acid mode
        getEditor().getPainter().getCommon().setAminoAcidMode(false);

        // With no fragment in progress, only the amino acid mode reset above takes effect.
        if (!cf.isEmpty()) {
            
            double dx,dy;
            
            synchronized (med.getMol().getLock()) {
            
            MoleculeGraph mcf = cf.getMainMoleculeGraph();
            MolBond b = mcf.getBond(0);
            MolAtom a1 = b.getAtom1();
            DPoint3 pa1 = a1.getLocation();
            // dx and dy are the screen offsets from the fragment's first atom, mapped through the
            // view transform, to the pointer.
            getEditor().getPainter().getTransformations().getViewTransform().transform(pa1);
            DPoint3 p = med.getPointerPos();
            dx = p.x - pa1.x;
            dy = p.y - pa1.y;
            
            } // sync
            
            double sr = med.getStickdst();
            
            // The fragment is finished when nothing is pointed at or the drag went past the stick
            // distance. For example, stick distance 10 and offset (6, 9) give 36 + 81 = 117 > 100,
            // so the bond is ended.
            if (med.getPointedObject() == null
                    || (med.isDragged() && dx*dx+dy*dy > sr*sr)) {
                if (endBondOrChainDrawing(ev.getComponent())) {
                    med.setDragged(false);
                    return 2;
                }
            } else {

                PointedObject po = med.getPointedObject();
                // A click without a drag on an atom grows from that atom instead of finishing the
                // floating bond.
                if (po != null && po instanceof AtomPO && !med.isDragged()) {
                    MolAtom a = ((AtomPO)po).getAtom();
                    // In 3D, an atom with explicit but no implicit hydrogens has its outermost
                    // hydrogen replaced; in every other case branch is called.
                    if (med.getMolDim() == 3 && a.getExplicitHcount() != 0 && a.getImplicitHcount() == 0) {
                        // replace an explicit H
                        replaceOutermostH(a);
                    } else {
                        branch(a, ev.getComponent());
                    }

                }
            }
            
        }
        med.setDragged(false);
        return 0;
    }

    
    /**
     * Puts a carbon at the location of the hydrogen chosen by getBestHPosition, going through the
     * atom branch piece and putPiece, then reselects this tool through the owner.
     */
    private void replaceOutermostH(MolAtom a0) {
        // replaces the explicit Hydrogen of a0 which is the farthest from the other atoms
        // with a new carbon atom placed at its location
        
        MolEditor med = getEditor();
        MoleculeGraph mol = med.getDocument().getMainMoleculeGraph();
        // Distances are measured against the union of the document's graphs, not only the main
        // graph.
        mol = mol.getGraphUnion();
        
        MolAtom best_H = getBestHPosition(a0, mol);
        
        Molecule m = new Molecule(null, new MolAtom(6));
        med.setAtomBranchPiece(m);
        med.getAtomBranchPiece().moveTo(best_H.getLocation());       // setting coordinates
        med.setPiece0(m, m);
        med.setAtomBranchPiece(null);
        
        med.putPiece();
        
        getOwner().setTool(this, false, false);
    }
    
    /**
     * Returns the hydrogen ligand of a0 with the largest summed squared distance to mol's atoms.
     * best_d starts at -1, so the first hydrogen found is always taken; the result is null when a0
     * has no hydrogen ligand.
     */
    private MolAtom getBestHPosition(MolAtom a0, MoleculeGraph mol) {
        MolAtom best_H = null;
        double best_d = -1;
        for (int i=0;i<a0.getBondCount();i++){
            MolAtom a = a0.getLigand(i);
            if (a.getAtno()==1){
                double d = CleanUtil.sumDistanceSquare(mol, a.getLocation());
                if (d>best_d){
                    best_H = a;
                    best_d = d;
                }
            }
        }
        return best_H;
    }
    
    /**
     * Hovering keeps the floating bond on the pointer when the fragment is a bond, and any move
     * clears the repeat-click state so the order cycle restarts.
     */
    public boolean pointerMove(int modifiers, MouseEvent ev) {


        MDocument cf = getEditor().getCurfrag();
        getEditor().pntAB(false);
        MoleculeGraph mcf = cf.getMainMoleculeGraph();
        if (MoleculeDrawingUtil.isBond(mcf)) {
            doBondDrawing(modifiers);
        }
        incType = false;
        wasDoubleBeforeClick = false;
        return true;
    }
    
    /**
     * Dragging updates the floating bond only for a fragment of two atoms and one bond; larger
     * chain fragments return false here.
     */
    public boolean pointerDrag(int modifiers, MouseEvent ev) {
        MDocument cf = getEditor().getCurfrag();
        getEditor().pntAB(false);
        MoleculeGraph mcf = cf.getMainMoleculeGraph();  
        
        MolAtom pointedAtom = getPointedAtom();
        flagAtomForDrawingBond(mcf, pointedAtom);
        
        if (mcf.getAtomCount() == 2 && mcf.getBondCount() == 1) {
            return doBondDrawing(modifiers);
        }
        return false;
    }

    /**
     * Stores the pointed atom's atomic number on the fragment's second atom; nothing is stored
     * without a pointed atom or with fewer than two fragment atoms.
     */
    private void flagAtomForDrawingBond(MoleculeGraph mcf, MolAtom pointedAtom) {
        if (pointedAtom != null) {
            if (mcf != null) {
                if (mcf.getAtomCount() > 1) {
                    mcf.getAtom(1).storeTemporaryObject("atomicNumberFlag", pointedAtom.getAtno());
                }
            }
        }
    }
    
    /**
     * Returns 1 after rotating the current molecule when bit 0 goes from set in the old modifiers
     * to clear in mod while bit 0x10 is set; otherwise returns 0.
     */
    public int modkeyChange(int mod) {
        MolEditor med = getEditor();
        int oldmod = med.getModifiers();
        if ((mod & 1) == 0 && (oldmod & 1) != 0
                && (mod & 0x10) != 0 ) {
            med.rotateCurrentMoleculeTo3DegreesLine();
            return 1;
            
        }
        
        return 0;
    }
    

    /* SERIALIZATION */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Writes a version byte of 0, then the template bond and the three origin coordinates;
        // readObject reads them in the same order.
        oos.writeByte(0);
        oos.writeObject(bond);
        oos.writeDouble(origin.x);
        oos.writeDouble(origin.y);
        oos.writeDouble(origin.z);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // Rejects streams whose version byte is above 0 with an IOException.
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
        }
        bond = (MolBond)ois.readObject();
        double x = ois.readDouble();
        double y = ois.readDouble();
        double z = ois.readDouble();
        origin = new DPoint3(x, y, z);
    }

    private MolAtom getPointedAtom() {
        return ((getEditor().getPointedObject() instanceof AtomPO) ? ((AtomPO)getEditor().getPointedObject()).getAtom() : null);
    }

    private MolBond getPointedBond() {
        return ((getEditor().getPointedObject() instanceof BondPO) ? ((BondPO)getEditor().getPointedObject()).getBond() : null);
    }
    


    // Atom drag + atom released case
    public SgroupAtom[] tryAminoAcidBond(MDocument fragment) {
    	// Returns the two S-group atoms that a drawn single bond connects, as a from/to pair, or
    	// null.
    	MoleculeGraph drawnMol = fragment.getMainMoleculeGraph();
    	
    	// only for single bond between atoms, of which at least one exists already
		if (drawnMol.getAtomCount() == 2 && drawnMol.getBondCount() == 1) {
			MolBond drawnBond = drawnMol.getBond(0);
			// single bond with no query or anything
    		if (drawnBond.getFlags() != MolBond.SINGLE) {
        		return null;
    		}
    		MolAtom a1 = null, a2 = null;
    		
    		
    		// Each bond end is matched in 2D to an atom of the editor molecule within stick
    		// distance; when several atoms match, the last one in atom order wins.
    		for (MolAtom a : getEditor().getMol().getAtomArray()) {
    			if (a.getLocation().distance2D(drawnBond.getAtom1().getLocation()) < getEditor().getStickdst()) {
    				a1 = a;
    			}
    			if (a.getLocation().distance2D(drawnBond.getAtom2().getLocation()) < getEditor().getStickdst()) {
    				a2 = a;
    			}
    		}
    		// here the two atoms on which we are drawing the new bond between, are determined:
    		
    		// both are sgroup atoms
    		if (a1 instanceof SgroupAtom && a2 instanceof SgroupAtom) {
    			return new SgroupAtom[] {(SgroupAtom) a1, (SgroupAtom) a2};
    		}
    	}
    	return null;
    }
   
   
    /**
     * Asks for an attachment point on each atom, asking for the second only when the first was
     * chosen, then bonds the atoms at those points; a cancel at either step leaves the molecule
     * untouched.
     */
    public void handleAminoAcidBond(SgroupAtom a1, SgroupAtom a2, Component dialogParent) {
		int order1 = getSelectedAttachOrder(a1, "From", dialogParent);
		if (order1 > 0) {
			int order2 = getSelectedAttachOrder(a2, "To", dialogParent);
			if (order1 > 0 && order2 > 0) {
	    		MolAtom atom1 = a1.getSgroup().getAttachmentPoint(order1).getAtom();
	    		MolAtom atom2 = a2.getSgroup().getAttachmentPoint(order2).getAtom();

	    		SuperatomSgroupUtil.addBondToSgroupAtoms((Molecule)a1.getParent(), a1, a2, atom1, atom2);
			}
    	}
	}

	/**
	 * Opens the chooser only when a choice is needed, titles it with the direction and the S-group
	 * subscript, and returns the chosen order or -1 on cancel. Without a choice, the first free
	 * attachment order is returned.
	 */
	private int getSelectedAttachOrder(MolAtom atom, String titlePostfix, Component dialogParent) {
		if (AttachmentPointChooserDialog.isAttachmentPointChoiceNeeded(atom)) {
	    	AttachmentPointChooserDialog ad = new AttachmentPointChooserDialog(
	    			dialogParent == null ? null : SwingUtilities.getWindowAncestor(dialogParent), 
	    			((SgroupAtom)atom).getSgroup(), 
	    			new DefaultAminoAcidViewCreator());
	    	
	    	ad.setTitle(ad.getTitle() + " " + titlePostfix + " (" + ((SgroupAtom)atom).getSgroup().getSubscript() + ")");
	    	ad.open();
	    	AttachmentPointChooserResponse apcr = ad.getUserResponse();

	    	if (apcr.isApproved()) {
	    		return apcr.getSelectedAttachPointOrder();
	    	}
	    	return -1;
		} else {
			// no choice needed, passing
			return ((SgroupAtom)atom).getSgroup().getFreeAttachmentPointOrders().get(0);
		}
	}





	
	/**
	 *  Each BondSM can begin drawing a bond on its own.
	 *  This includes cases, when we start drawing without pressing the click.
	 *  -> pointer button events are not required to consume this action here.
	 * 
	 * 
	 *  When drawing a chain by means of ChainSM is initiated, then this function is called too with a pseudo-bond molecule
	 * 
	 *  Cases handled by this function:
		 *  drawing a bond with BondSM (single/double/triple/...)
		 *  drawing a chain with ChainSM (pseudo bond)
	 * 
	  */
    void beginBondDrawing(MolAtom a1, MolAtom a2) {
    	beginBondDrawing(a1, a2, null);
    }
    
    void beginBondDrawing(Molecule bondMol) {
    	beginBondDrawing(bondMol.getAtom(0), bondMol.getAtom(1), bondMol);
    }
    
    /**
     * Does nothing when the editor's piece has no bond. Otherwise a1 snaps onto a pointed atom,
     * and thisBondlen comes from desiredLength using both atomic numbers (0 and no pointed atom
     * count as 6), the piece bond's type and getMol's dimension.
     */
    private void beginBondDrawing(MolAtom a1, MolAtom a2, Molecule bondMolecule) {
    	Molecule bondMol = bondMolecule;
        if(getEditor().getPiece().getBondCount()<1)
            return;
        Molecule mol = getMol();
        MolBond pieceBond = getEditor().getPiece().getBond(0);
        int atno2 = a2.getAtno();
        if (atno2==0) atno2 = 6;
        PointedObject po = getEditor().getPointedObject();
        if(po!=null && po instanceof AtomPO) {
            MolAtom a = ((AtomPO)po).getAtom();
            a1.setLocation(a.getLocation());
            thisBondlen = MolBond.desiredLength(a.getAtno(), atno2, 
                    pieceBond.getType(), mol.getDim());
        } else {
            thisBondlen = MolBond.desiredLength(6, atno2, 
                pieceBond.getType(), mol.getDim());
        }
        
        // ChainSM passes its own molecule; otherwise a one-bond molecule is built from the piece
        // bond around a1 and a2.
        if (bondMol == null) {
        	bondMol = createMolFromBond(pieceBond, a1, a2);
        }

        getEditor().setCurfrag(new MDocument(bondMol));
        // The clone is kept apart from the fragment: the fragment's second atom follows the raw
        // pointer, while the clone is regularized to length and angle.
        getEditor().setFlyingBondMol(bondMol.clone());
        
        
        getEditor().bondDrawMode = true;

        doBondDrawing(0);
    }
    
    
    
    /**
     * Moves the fragment's second atom to the pointer, then places the flying bond's second atom
     * thisBondlen away from its first atom along the pointer direction in view coordinates.
     * Returns whether the pointer moved, or false for fragments with fewer than two atoms.
     */
    boolean doBondDrawing(int mod) {

        if (getEditor().getCurfrag().getMainMoleculeGraph().getAtomCount() < 2) {
			return false;
		}
        // curfrag should consist of 2 atoms of a1 and a2, only update a2 pointer pos
        MolAtom secondAtom = getEditor().getCurfrag().getMainMoleculeGraph().getAtom(1);
        secondAtom.setLocation(getEditor().getPointerPos());
        
        MolAtom firstAtom = getEditor().getFlyingBondMol().getAtom(0);
        DPoint3 secondAtomLocation = secondAtom.getLocation();
        DPoint3 firstAtomLocation = firstAtom.getLocation();
        
        // A pseudo start atom passes its alias on to the moving atom.
        if (firstAtom.isPseudo()) {
        	secondAtom.setAliasstr(firstAtom.getAliasstr());
        }
        
        CTransform3D trot = getEditor().getPainter().getTransformations().getViewTransform();
        trot.transform(secondAtomLocation);
        trot.transform(firstAtomLocation);
        double deltaX = secondAtomLocation.x - firstAtomLocation.x;
        double deltaY = secondAtomLocation.y - firstAtomLocation.y;
        double arc;

        // A zero offset skips atan2 and uses direction 0.
        arc = deltaX==0 && deltaY==0 ? 0 : Math.atan2(deltaY, deltaX);
        
        double l = thisBondlen;
        
        
        // With bit 0 of mod set, the raw angle is kept; otherwise it is rounded to a multiple of
        // PI/60, which is 3 degrees. For example, 0.50 / 0.0524 = 9.55 rounds to 10, giving 0.524
        // rad, which is 30 degrees.
        if ((mod & 1) != 0) {
            MoleculeRelatedUtilities.regularize(firstAtom, getEditor().getFlyingBondMol().getAtom(1), l, 
            		arc, getEditor().getPainter().getTransformations());
        } else {
            // snap the direction to 3 degree steps
            MoleculeRelatedUtilities.regularize(firstAtom, getEditor().getFlyingBondMol().getAtom(1), l,
            		Math.round(arc / (Math.PI / 60)) * (Math.PI / 60), getEditor().getPainter().getTransformations());
        }
        
        return getEditor().getInputState().isPointerMoved();
    }

    
    /**
     * 
     * 
     * It is here
     *      when "ending bond drawing" (which does the similar job as getOwner().setTool() after the first release)
     *      when adding the first bond to a pseudo atom
     *      when ending chain drawing 
     *      Be careful, not to break on of those.
     * 
     * @return true if the molecule was changed
     */
    public boolean endBondOrChainDrawing(Component dialogParent) {
        boolean changed = false;
        double stickRange = getEditor().getStickdst();
        double mergeRange = getEditor().getMergedst();
        Molecule mol = getEditor().getMol();
        synchronized(mol.getLock()) {
           
        MoleculeGraph fragmentGraph = getEditor().getCurfrag().getMainMoleculeGraph();
        
        CTransform3D trot = getEditor().getPainter().getTransformations().getViewTransform();
        // For chains with more than two atoms, atoms closer than the merge distance are collapsed
        // in both the fragment and the flying copy before joining.
        if(this instanceof ChainSM && fragmentGraph.getAtomCount() > 2){
        	removeDuplicatedAtomsAndBondsInMol(fragmentGraph, mergeRange);
        	removeDuplicatedAtomsAndBondsInMol(getEditor().getFlyingBondMol(), mergeRange);
        }
        // Join points are computed for both the raw fragment and the regularized flying copy, so
        // either one can be joined below.
        MolJoin joinForFragment = 
        		new MolJoin(mol, fragmentGraph, stickRange, mergeRange,
        				getEditor().getJointAtom() , trot, 0);
        MolJoin joinForFlyingBondMol = 
        		new MolJoin(mol, getEditor().getFlyingBondMol(), stickRange, mergeRange,
        				getEditor().getJointAtom() , trot, 0);
            
            List<MolAtom> primaryOfFragment = joinForFragment.getPrimaryJoinPoints();
            List<MolAtom> primaryOfFlyingBondMol = joinForFlyingBondMol.getPrimaryJoinPoints();
            
            MolAtom[] atoms = fragmentGraph.getAtomArray();
            MolAtom a1 = atoms[0];
            MolAtom a2 = atoms[1];


            // check if there is not any joint (-> fallback to prepared default pseudo bond)
            // condition: primaryList is null: add default
            // condition: a1 is the only joint atom: add default (should not happen if fragmentGraph is empty)
            
            
            
            if(primaryOfFragment == null
                    || (primaryOfFragment.size() == 2 && primaryOfFragment.get(1) == a1) ) {
                
                // primary joints are used according to the order of connecting MolAtom pairs
                // this is derived from the 0->2, then 1->3 ordering of the list
                getEditor().setCurfrag(new MDocument(getEditor().getFlyingBondMol()));
                // From here on the flying copy stands in for the fragment, so a bond that is not
                // attached has the standard length and snapped angle.
                fragmentGraph = getEditor().getFlyingBondMol();
                
                joinForFragment = joinForFlyingBondMol;
                primaryOfFragment = primaryOfFlyingBondMol;
            }
            atoms = fragmentGraph.getAtomArray();
            
            // Gives new attachment-point atoms in the flying copy orders that continue after the
            // molecule's highest order.
            checkRgroupAttachmentpoints(mol);
            
            // Returns false without cleanup when the atom at index 2 of the join list is one
            // BondDrawing does not allow bonds from.
            if (primaryOfFragment != null && primaryOfFragment.size() > 2 && !BondDrawing.isAllowedFrom(primaryOfFragment.get(2))) {
                return false;
            }
            
            // failsafe for the case when the fragment contains no bond
            if (fragmentGraph.getBondCount() < 1) {
                return false;
            }
            final MolBond b = fragmentGraph.getBond(0);
            
            
            a1 = b.getAtom1();
            a2 = b.getAtom2();
            DPoint3 pa1 = a1.getLocation();
            DPoint3 pa2 = a2.getLocation();
            trot.transform(pa1);
            trot.transform(pa2);
            // lscr is the bond's screen length, drsq1 is the squared screen distance from a1 to
            // the pointer, and connections counts join pairs as half the list size.
            double lscr = pa1.distance(pa2);    // the same bond scr location length
            double drsq1 = Math.pow(pa1.distance2D(getEditor().getInputState().getPointerLocation()), 2);
            int connections = primaryOfFragment != null ? primaryOfFragment.size()/2 : 0;
            
            // a2 counts as joined when it is entry 1 of the list, or entry 3 when there are two
            // connections.
            boolean a2isjoin = connections != 0 && primaryOfFragment != null
            		&& (primaryOfFragment.get(1) == a2
            			||    (connections == 2
            					&& primaryOfFragment.get(3) == a2));
            if (connections == 0) {
                // zero sticky
                // then add pseudo atoms to new pseudobond
                if (a1.getAtno() == 0) {
                	a1.setAtno(6);
                }
                if (a2.getAtno() == 0) {
                	a2.setAtno(6);
                    // not attached to another atom within the stick range => draw at 30 degrees
                    PointedObject po = getEditor().getPointedObject();
                    // A release near the start with no atom under the pointer bends a2 by 30
                    // degrees. For a bond along +x with screen length 10, a2 shifts by (-(10 -
                    // 8.66), 5) = (-1.34, 5), keeping length 10; it is then mapped back with the
                    // inverse view transform.
                    if (drsq1 < stickRange * stickRange
                    		&& (po == null || !(po instanceof AtomPO))
                    		&& !((this instanceof ChainSM) && fragmentGraph.getAtomCount() > 2))
                    {
                        pa2.x -= lscr - Math.cos(Math.PI / 6) * lscr;
                        pa2.y += Math.sin(Math.PI / 6) * lscr;
                        getEditor().getPainter().getTransformations().getInvViewTransform().transform(pa2);
                        a2.setLocation(pa2);
                    }
                }

            } else {

                
                // one or two end atom(s) being a joint
                if (primaryOfFragment != null
                			&& primaryOfFragment.get(1) != a1 
                			&& (connections == 1 
                					|| primaryOfFragment.get(3) != a1))
                {
                	// atom a1 is not a join point
                	if (a1.getAtno() == 0)
                	a1.setAtno(6);
                }
                
                if (!a2isjoin && a2.getAtno() == 0) {
                	// a2 is not a primary nor secondary join point,
                	// so if its atomicno is zero, then set it to carbon
                	a2.setAtno(6);
                }
                
            }
            
            // and now do final check on noticing if any free pseudo atom remains in fragment
            if (atoms.length > 2) { // pseudobond present
                for (int i = 1; i < atoms.length; i++) {
                    if (atoms[i].getAtno() == 0) {
                    	atoms[i].setAtno(6);
                    }
                }
            }

    		// Bonds no longer on screen than the stick distance are not joined, and changed stays
    		// false.
    		if (lscr > stickRange) {

    		    SgroupAtom[] sgaEndpoints = null;
    		    // Two S-group end atoms are bonded through the attachment dialogs; any other
    		    // fragment goes through the editor's join, whose result becomes the current
    		    // fragment when it is not null.
    		    if ((sgaEndpoints = tryAminoAcidBond(getEditor().getCurfrag())) != null) {
    		    	handleAminoAcidBond(sgaEndpoints[0], sgaEndpoints[1], dialogParent);
				} else {
					MDocument scf = getEditor().join(joinForFragment, getEditor().getCurfrag(), 0);
					if (scf != null) {
						getEditor().setCurfrag(scf);
					}
				}

				RxnActions.restoreNonReactionIfPossible(getEditor().getContext());
				
				// Valence checks on the new atoms run with local aromatic checking disabled, and
				// only for atoms that now have a parent.
				if (fragmentGraph.isValenceCheckEnabled()) {
					// disable local aromatic checking
					ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
					builder.setLocalAromaticChecking(false);
					fragmentGraph.setValenceCheckOptions(builder.build());
				}

				for (int i = 0; i < atoms.length; i++) {
				    if (atoms[i].getParent() != null) {
				    	atoms[i].valenceCheck();
				    }
				}
				// A free a1 still at z 0 takes the z of a joined a2, so the new bond does not stay
				// at z 0 when a2 sits elsewhere.
				if (!joinForFragment.isJoin(a1) && a1.getZ() == 0 && joinForFragment.isJoin(a2)) {
				    a1.setZ(a2.getZ());
				}
				
				// Existing atoms the fragment joined to, other than the bond ends, get their
				// implicit hydrogen count set to 0 and are revalidated in their own molecule.
				if (primaryOfFragment != null) {  // valence check for primary joint atoms
				    for (int i = 0; i < primaryOfFragment.size(); i++) {
				        MolAtom a = primaryOfFragment.get(i);
				        if (a != a1 && a != a2 && a.getParent() != null 
				                && a.getParent() != fragmentGraph) {
							a.setImplicitHcount(0);
							final ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
							builder.setLocalAromaticChecking(false);
							a.getParent().setValenceCheckOptions(builder.build());
							a.valenceCheck();
				        }
				    }
				}
				SgroupUtilShadow.removeUngroupedSgroups(getEditor().getContext());
				
				changed = true;
			}
        }

        // 2D molecule editing changes automatically to 3D, if transform allowed
        if (mol.getDim() < 3 && getEditor().isTransform3D()) mol.setDim(3);

        if (changed) {
            getEditor().historize(changed);
        }

        // This cleanup runs after the lock is released; the early false returns inside the lock
        // leave the fragment in place.
        getEditor().pntAB(false);
        getEditor().clearCurfrag();
        getEditor().setCurfragJoin(null);
        getEditor().setPntbond(null);
        getEditor().bondDrawMode = false;

        // if an atom branch piece is in use, make it the current piece again
        if (getEditor().getAtomBranchPiece() != null) {
            // A pending atom branch piece moves to the pointer and becomes the editor's piece
            // again.
            getEditor().getAtomBranchPiece().moveTo(getEditor().getPointerPos());
            getEditor().setPiece0(getEditor().getAtomBranchPiece(), null);
            getEditor().setAtomBranchPiece(null);
        }
        return changed;
    }

    
    
    /**
     * Merges atoms of mcf that are closer than mr in 2D. Each near duplicate is removed and its
     * neighbors are rebonded to the kept atom, unless the kept atom already has a neighbor within
     * mr of that neighbor. Removed atoms go into atomlist so the outer loop skips them. Example:
     * if B' lies within mr of B and is bonded to D, B' is removed and a new bond B-D is added,
     * unless some neighbor of B lies within mr of D.
     */
    private void removeDuplicatedAtomsAndBondsInMol(MoleculeGraph mcf, double mr) {
    	MolAtom[] atoms = mcf.getAtomArray();
    	List<MolAtom> atomlist = new ArrayList<MolAtom>();
    	for(MolAtom atom : atoms){
    		if(!atomlist.contains(atom)){
    			MolAtom[] ratoms = mcf.getAtomArray();
    			for(MolAtom a : ratoms){
    				if(a!=atom){
    					if(a.getLocation().distance2D(atom.getLocation()) < mr){
    						int bcount = a.getBondCount();
    						List<MolBond> bondlista = new ArrayList<MolBond>();
    						
    						for(int i =0; i < bcount; i++){
    							bondlista.add(a.getBond(i));
    						}
    						mcf.removeAtom(a);
    						List<MolBond> bondlistatom = new ArrayList<MolBond>();
                            int bn = atom.getBondCount();
                            for(int i = 0; i < bn; i++){
                                bondlistatom.add(atom.getBond(i));
                            }
    						for(MolBond bond : bondlista){
    							MolAtom othera = bond.getOtherAtom(a);
                                boolean addbond = true;
                                for(MolBond b : bondlistatom){
                                    MolAtom otheratom = b.getOtherAtom(atom);
                                    if(otheratom!=othera && otheratom.getLocation().distance2D(othera.getLocation()) < mr){
                                        addbond = false;
                                    }   
                                }
                                if(addbond){
    								MolBond b = new MolBond(othera, atom);
    								mcf.add(b);
    							}
    						}
                            
                            atomlist.add(a);     		
    					}
    					
    				}
    			}
    		}
    	}
    }
    
    /**
     * Checks whether the added r-group attachment points on molecule have the correct order and if not so, changes them
     * @param molecule
     */
    private void checkRgroupAttachmentpoints(MoleculeGraph molecule){
        // Without a flying bond molecule, nothing is renumbered.
        if(getEditor().getFlyingBondMol()==null)
            return;
        int order = molecule.getMaxRgroupAttachmentPointOrder();
        MolAtom[] atoms = getEditor().getFlyingBondMol().getAtomArray();
        for(MolAtom atom : atoms){
            // Atoms with atomic number 138 and order -1 receive consecutive orders after the
            // molecule's maximum; with a maximum of 2 and two such atoms, they get 3 and 4.
            if(atom.getAtno()==138 && atom.getRgroupAttachmentPointOrder()==-1){
                atom.setRgroupAttachmentPointOrder(order+1);
                order++;
            }
        }
    }
	
 

}
