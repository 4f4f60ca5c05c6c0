package beldetia.marvin.sketch;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.AtomPairPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.geometry.Distance2D;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.marvin.sketch.util.join.MulticenterSgroupJoinFilter;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.moleculeutil.BondCrossingUtil;
import java.io.Serializable;
import java.util.List;

public class MolEditor implements Serializable, StereoConstants {

	/**
	 * The {@link EditorTool} associated with this MolEditor
	 */
    private EditorTool    currentTool;

    /**
     * 0 lets pointing run; 2 and 3 are set for 2D and 3D fragment rotation.
     */
    private int moveMode = 0;

	/**
	 * {@link MolEditor} always needs its {@link MDocument}.
	 *
	 */

	private MDocument document;



	/**
	 * The <i>docking distance</i> for bond docking.
	 *
	 */

    private double stickdst;



	/**
	 * Distance for merging the fragment being joined with the receiver molecule.
	 *
	 */

    private double mergedst;

    private MDocument curfrag;
	/**
	 * true, if rotating the {@link #curfrag} is enabled.
	 *
	 * @see #setCurrfragRotateEnabled(boolean)
	 */
    private boolean     canRotCurfrag;
	/**
	 * true, if transforming the {@link #curfrag} is enabled.
	 * 
	 * @see #setCurrfragTranslateEnabled(boolean)
	 */
    private boolean     canMovCurfrag;
	
	/**
	 * we need it to calculate angle between vector P-origo of mouse-down event and vector P-pointer position
	 *
	 */
	private DPoint3 rotO = new DPoint3();
	/**
	 * radius of {@link #curfrag}
	 */
	private double  curfragR;
	private boolean isAxisSet;
	/**
	 * Used for 3D rotation.
	 */
	private double rotateZPhi;

	// Molecule belonging to this drawing piece
	private Molecule piece;
	private Molecule pieceOriginalObject;
	
	private Molecule showMolecule;

	public boolean bondDrawMode;
	
	private MolAtom jointAtom = null;
	
	private MolJoin curfragJoin = null;

	private boolean isDataSgroupLabelPointed = false;

	/**
	 * Not serialized; after deserialization it is null, since field initializers do not run then.
	 */
	private transient EditorInput   inputState    = new EditorInput();

	public void putPiece() {
		ReactionEditUtils.prepareForJoin(
				(Molecule)document.getMainMoleculeGraph(), piece);
		Molecule mol = getMol();
		synchronized(mol.getLock()) {
			// if there are no drawing piece
			if ((piece == null)) return;

			if (!piece.isEmpty()) {
				document.moveMainMoleculeGraphToFront();
			}
      
			// When the original has Sgroup ligands, the piece is rebuilt from a fresh clone at the
			// pointer, and the tool is given the new piece.
			if (pieceOriginalObject != null && pieceOriginalObject.getSgroupLigands() != null) {
				piece = MoleculeRelatedUtilities.cloneMol(pieceOriginalObject);
				if (currentTool != null) {
					currentTool.setPiece(piece);
				}
				MoleculeRelatedUtilities.moveTo(getPointerPos(), piece);
				ColorSetUtil.copyDefaultSetColor(getDocument(), piece);
			}

			// The join works on a clone, so the piece stays reusable for the next placement.
			Molecule mcf = MoleculeRelatedUtilities.cloneMol(piece);
			String sgrs = MPropHandler.convertToString(mcf.properties(), "sgroupState");
			// An "expand" state expands the clone's Sgroups; any other non-null state contracts
			// them.
			if (MoleculeDrawingUtil.isSgroup(piece) && sgrs != null) {
				if (sgrs.equals("expand")) {
					mcf.expandSgroups();
				} else {
					mcf.contractSgroups();
				}
			}
			MDocument mcfdoc = mcf.getDocument();
			// A clone may have no document, so it is wrapped in a new one.
			if (mcfdoc == null) mcfdoc = new MDocument(mcf);
			
			setCurfrag(mcfdoc);
			if (mol.getDocument() != null && mcf.getDocument() != null) {
				ColorSetUtil.mergeSets(mcf.getDocument(), mol.getDocument());
			}
			MolJoin j = new MolJoin(mol, mcf, stickdst, mergedst, jointAtom, getPainterViewTransform());
			curfragJoin = j;
			List<MolAtom> pri = j.getPrimaryJoinPoints(new MulticenterSgroupJoinFilter(mol,mcf));
			// Primary join points found means superatom attachment points in the clone are
			// dropped.
			if (pri != null) {
				removeSuperfluousAttachmentPoints(mcf);
			}

			boolean isAtom = MoleculeDrawingUtil.isAtom(piece);
			if (isAtom) {
				MolAtom a = piece.getAtom(0);
				int atno = a.getAtno();
				// A lone atom of these kinds, with no primary join point, places nothing: the
				// fragment and its join are cleared and bond drawing is turned off.
				if ((atno == 0 ||
					atno == 209 ||
					atno == 210 ||
					atno == 138 && a.getRgroupAttachmentPointOrder() == -1) && pri == null) {
					bondDrawMode = false;
					clearCurfrag();
					curfragJoin = null;
					mcf = null;				
					return;
				}
			}
			

			MolAtom atom = null;
			MolAtom patom = null;
			if (isAtom) {
				// With more than one primary join point, atom and patom are the first two;
				// otherwise both are the clone's first atom.
				atom = (pri != null && pri.size() > 1) ? pri.get(0) : mcf.getAtom(0);
				patom = (pri != null && pri.size() > 1) ? pri.get(1) : mcf.getAtom(0);
			}
			// Flag 3 joins a single atom, 1 any other piece.
			int flag = MoleculeDrawingUtil.isAtom(piece) ? 3 : 1;
			MDocument scf = join(j, curfrag, flag);
			if (scf != null) {
				setCurfrag(scf);
				RxnActions.restoreNonReactionIfPossible(getContext());
				// the attachment point has to be added again after joining
				if (patom != null && isAttachmentPointChanged(patom, atom)) {
					AtomActions.addRgroupAttachment(atom);
				}
			} else  {
				// When no fragment is returned, the atom's valence is rechecked with local
				// aromatic checking off.
				if (atom != null && atom.getParent() != null && atom.getParent().isValenceCheckEnabled()) {					
					ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
					builder.setLocalAromaticChecking(false);
					atom.getParent().setValenceCheckOptions(builder.build());
					atom.valenceCheck();
				}
			}

			if (isAtom) {

				// After the join the atom may no longer be in the main graph; patom is used
				// instead.
				MolAtom a = document.getMainMoleculeGraph().contains(atom) ? atom : patom;
				PointedObject po = getPointedObject();
				if (po != null && po instanceof AtomPO) {
					MolAtom pa = ((AtomPO)po).getAtom();
					// When a different atom sits at the same location, the pointer is moved to the
					// surviving atom.
					if (a != null && pa != a && pa.getLocation().equals(a.getLocation())) {
						setPointedObject(new AtomPO(a));
					}
				}
			}
			// The move mode is reset before one is chosen from the join geometry.
			setMoveMode(0, false);

			Object[] g = calcRotGeom(curfrag);
			if (pri != null && pri.size() > 0) {
				if (g.length > 1) {
					boolean is3D = (mol.getDim()==3) || getPainterViewTransform().is3d();
					List<MolAtom> sec = j.getSecondaryJoinPoints();
					// Two primary points with no secondary ones in 2D rotate the fragment about
					// the second primary point, which becomes the joint atom.
					if (pri.size() ==2 && sec.isEmpty() && (!is3D) ) {
						setMoveMode(2, false);
						setJointAtom(pri.get(1));
						setRotationOrigoPoint(jointAtom.getLocation());
						setCurfragRadius( ((Double)g[1]).doubleValue());
						setRotateZPhi(0);
					} else if (is3D) {
						setRotationOrigoPoint(pri.get(1).getLocation());
						if (pri.size() ==2 && sec==null) {
							setMoveMode(3, false);
							setRotAxisPoint(curfrag, pri.get(1));
							setActualRotate3dPhiX_Y(false);
							setCurfragRadius(((Double)g[1]).doubleValue());
						} else if (pri.size() ==2 && sec != null && sec.size()==2) {
							setMoveMode(3, false);
							MolAtom axis = sec.get(1);
							setRotationAxisPoint(new DPoint3(axis.getX(), axis.getY(), axis.getZ()));
							setActualRotate3dPhiX_Y(false);
							setCurfragRadius(((Double)g[1]).doubleValue());
						}
					}
				}
			} else {
				// Without join points the fragment rotates about its own geometry centre, or about
				// the origin with radius 0 when no geometry is available.
				if (g!= null && g.length > 1) {
					setMoveMode(2, false);
					if (g[0] instanceof DPoint3) {
						setRotationOrigoPoint((DPoint3)g[0]);
					}
					setCurfragRadius(((Double)g[1]).doubleValue());
				} else {
					setRotationOrigoPoint(new DPoint3());
					setCurfragRadius(0.0);
				}
			}

			ReactionEditUtils.fixReaction(mol, getPainter().getCommon().isAutomaticReactionEnabled());

		}
	}

	private boolean isAttachmentPointChanged(MolAtom patom,
			MolAtom atom) {
		// True for an atno 134 atom whose R-group matches atom's R-group id, or an atno 138 atom
		// without an attachment point order.
		return (patom.getAtno() == 134 && rgroupIdOf(atom) == patom.getRgroup()) || (patom.getRgroupAttachmentPointOrder() == -1 && patom.getAtno() == 138);
	}

	/**
	 * Local aromatic checking is switched off on the union once, before each atom's valence check.
	 */
	private void removeSuperfluousAttachmentPoints(MoleculeGraph g) {
		MoleculeGraph umol = g.getGraphUnion();
		if (umol.isValenceCheckEnabled()) {
			ValenceCheckOptions.Builder b = new ValenceCheckOptions.Builder();
			b.setLocalAromaticChecking(false);
			umol.setValenceCheckOptions(b.build());
		}
		for (int i = 0; i< umol.getAtomCount(); i++) {
			MolAtom a = umol.getAtom(i);
			Sgroup sg = a.getAttachParentSgroup();
			if (sg instanceof SuperatomSgroup) {
				SuperatomSgroup sasg = (SuperatomSgroup)sg;
				sasg.removeAttachmentPoints(a);
				a.valenceCheck();
			}
		}		
	}

    public void setPaintOnlyShowMolecule(boolean onlyShow) {
		if (currentTool != null) {
			currentTool.setPaintOnlyTheSproutedFragment(onlyShow);
		}
	}
    /**
     * The molecule possibly will be join to {@link #document}
     */
    public void showPossibleMolecule(Molecule showMol, boolean onlyShow) {
		showPossibleMolecule(showMol, onlyShow, false);
	}
    public void showPossibleMolecule(Molecule showMol, boolean onlyShow, boolean spiroSg) {
		PointedObject po = getPointedObject();
		// Over an atom, except for spiro Sgroups, the preview is turned about its first atom by
		// the initial angle.
		if (po instanceof AtomPO && !spiroSg) {
			MolAtom a = ((AtomPO)po).getAtom();
			MolAtom a1 = showMol.getAtom(0);
			DPoint3 pa1 = a1.getLocation();
			double phi = getInitialRotationAngle(a, a1);
			CTransform3D t = new CTransform3D();
			t.setRotation(0, 0, 1, phi);
			t.setRotationCenter(pa1);
			showMol.transform(t);
		}
		inputState.setDragged(onlyShow);
		setPaintOnlyShowMolecule(onlyShow);
		
		this.showMolecule = showMol;
		// Assumes a current tool, unlike setPaintOnlyShowMolecule.
		currentTool.setSproutedFragment(showMol);
		setAtomBranchPiece(getPiece());
    }
    
    public boolean beginPossibleMoleculeDrawing(int mod) {
    	DPoint3 pa = getPointerPos();
    	if (isShowMoleculeSet() ) {
    		inputState.setDragged(true);
    		setPaintOnlyShowMolecule(false);
    		DPoint3[] p = getPointsForRotationAngle();

    		// Composes the view transform with translations around p[0], so the pointer and both
    		// reference points are compared in view coordinates, as the user sees them.
    		CTransform3D tinv = getPainterViewTransform();
    		CTransform3D t = new CTransform3D();
    		t.setTranslation(-p[0].x, -p[0].y, -p[0].z);
    		tinv.setTranslation(p[0]);
    		tinv.mul(t);

    		tinv.transform(pa);
    		tinv.transform(p[0]);
    		tinv.transform(p[1]);

    		double alpha = pa.angle2D(p[0].x, p[0].y);
    		double beta = p[1].angle2D(p[0].x, p[0].y);
    		CTransform3D t1 = new CTransform3D();
    		// With bit 1 of mod set, the preview follows the pointer freely; otherwise the turn is
    		// snapped.
    		if ((mod & 1) != 0 ) {
    			t1.setRotation(0, 0, 1, alpha-beta);
    		} else {
    			// snap the rotation to 3 degree steps
    			double df = 0.05235987755982988;
    			// df is pi/60 radians, so the turn is rounded to whole 3 degree steps; a raw turn
    			// of 0.2 rad gives round(3.82) = 4 steps, about 0.209 rad.
    			t1.setRotation(0, 0, 1, (Math.round((alpha-beta)/df))*df);
    		}

    		t1.setRotationCenter(p[0]);
    		// Wraps the view-space rotation between the inverse view and the view transform, so it
    		// is applied to the molecule in its own coordinates.
    		CTransform3D t2 = getPainterInvViewTransform();
    		t2.mul(t1);
    		t2.mul(getPainterViewTransform());
    		t2.setRotationCenter(p[0]);
    		t1 = t2;
    		this.showMolecule.transform(t1);
    		return true;
    	} 
    	return false;
    }
    
	private DPoint3[] getPointsForRotationAngle() {
    	DPoint3[] points = new DPoint3[2];
    	// Works on a clone so that finding the reference atoms leaves the preview untouched; needs
    	// at least two atoms.
    	Molecule showMol = this.showMolecule.clone();
    	MolAtom ao = showMol.getAtom(0);
    	MolAtom a = showMol.getAtom(1);
    	if (showMol.getSgroupCount() >0) {
    		int sgatno = showMol.getSgroup(0).getAtomCount();
    		int paratno = showMol.getSgroup(0).getParentMolecule().getAtomCount();
    		// When the first Sgroup covers every atom of its parent, the reference points become
    		// the first free attachment atom and its first ligand. This needs at least one free
    		// attachment atom.
    		if (paratno == sgatno) {	
    			SuperatomSgroup sg = (SuperatomSgroup)showMol.getSgroup(0);
    			MolAtom[] attach = sg.getFreeAttachAtoms();
    			ao = attach[0];
    			a = ao.getLigand(0);
    		}
    	}
		points[0] = ao.getLocation();
    	points[1] = a.getLocation();
    	return points;
    }
    
    /**
     * Returns 0 when there is no preview to join, 2 after a join.
     */
    public int endShowMoleculeDrawing() {
    	if (this.showMolecule==null) {
    		if  (getAtomBranchPiece() != null) {
    			getAtomBranchPiece().moveTo(getPointerPos());
    			setPiece0(getAtomBranchPiece(), null);
    			setAtomBranchPiece(null);    
    		}
			return 0;
    	}
    	// The docking and merge distances are read once, outside the lock.
    	double sr = stickdst;
    	double mr = mergedst;
    	Molecule mol = getMol();
		synchronized(mol.getLock()) {
			CTransform3D trot = getPainterViewTransform();
			if (this.showMolecule.getSgroupCount() >0) {
				SuperatomSgroup sas = (SuperatomSgroup)this.showMolecule.getSgroup(0);
				if (sas.isExpanded()) {
					PointedObject po = getPointedObject();
					MolAtom pnta = (po instanceof AtomPO) ? 
							((AtomPO)po).getAtom() : null;

					if (pnta != null) {
						if (pnta.getBondCount()==1) {


// expand  by reverting back coordinates before sprouting

							if (!inputState.isDragged()) {
								// Without a drag, the contracted group is centred and placed on
								// the pointed atom before joining.
								this.showMolecule.contractSgroups();
								DPoint3 center = new DPoint3();
								this.showMolecule.calcCenter(center );
								this.showMolecule.setLocation(center);
								this.showMolecule.moveTo(pnta.getLocation());
								MolJoin j = new MolJoin(mol, this.showMolecule, sr, mr, null, trot);
								j.join(this.showMolecule, 1);
								// Assumes the join appended the sprouted superatom as the last
								// Sgroup of mol.
								int sgn = mol.getSgroupCount();
								((SuperatomSgroup)mol.getSgroup(sgn-1)).expand(0);
							} else {
                                // Saves the dragged coordinates before contraction moves the
                                // atoms, so they can be put back on the expanded Sgroup after the
                                // join.
                                double[] savedmcoords = CleanUtil.createSavedCoordsArray(this.showMolecule);
                                CleanUtil.saveCoords(this.showMolecule, savedmcoords);
								this.showMolecule.contractSgroups();
								DPoint3 center = new DPoint3();
								this.showMolecule.calcCenter(center );
								this.showMolecule.setLocation(center);
								this.showMolecule.moveTo(pnta.getLocation());
								MolJoin j = new MolJoin(mol, this.showMolecule, sr, mr, null, trot);
								j.join(this.showMolecule, 1);
								int sgn = mol.getSgroupCount();
								((SuperatomSgroup)mol.getSgroup(sgn-1)).expand(0);
//								restore coords
                                CleanUtil.restoreCoords(mol.getSgroup(sgn-1).getSgroupGraph(), savedmcoords);
							}
						} else {
							this.showMolecule.contractSgroups();
							MolJoin j = new MolJoin(mol, this.showMolecule, sr, mr, null, trot);
							j.join(this.showMolecule, 1);
							int sgn = mol.getSgroupCount();
							((SuperatomSgroup)mol.getSgroup(sgn-1)).expand(0);
						}
					} else {
						this.showMolecule.contractSgroups();
						MolJoin j = new MolJoin(mol, this.showMolecule, sr, mr, null, trot);
						j.join(this.showMolecule, 1);
						int sgn = mol.getSgroupCount();
						((SuperatomSgroup)mol.getSgroup(sgn-1)).expand(0);
					}
				} else {
					MolJoin j = new MolJoin(mol, this.showMolecule, sr, mr, null, trot);
					j.join(this.showMolecule, 1);
				}
			} else {
				MolJoin j = new MolJoin(mol, this.showMolecule, sr, mr, null, trot);
				j.join(this.showMolecule, 1);
			}
		}
		if  (getAtomBranchPiece() != null) {
			getAtomBranchPiece().moveTo(getPointerPos());
			setPiece0(getAtomBranchPiece(), null);
			setAtomBranchPiece(null);
		}
    	inputState.setDragged(false);		
    	clearShowMolecule();
    	return 2;
    }

	public void clearShowMolecule(){
    	this.showMolecule=null;
		if (currentTool != null) {
			currentTool.setSproutedFragment(null);
		}
    }

    public boolean isShowMoleculeSet(){
    	return (this.showMolecule!=null)  ;
    }
    
    /**
     * Only 2D. how 0 checks bonds after b in the union's order, how 1 the bonds before it; any
     * other value gives false.
     */
    public boolean canArrangeCrossingBond(MolBond b, int how) {
    	if (getMolDim() == 2) {
    		MoleculeGraph m = getMol().getGraphUnion();
    		if (how == 0) { 
    			return hasCrossing(b, m, m.indexOf(b)+1, m.getBondCount());
    		} else if (how == 1) {
    			return hasCrossing(b, m, 0,  m.indexOf(b));
    		}
    	}
    	return false;
    }
    private static boolean hasCrossing(MolBond b, MoleculeGraph m, int start, int end) {
    	for (int i = start; i< end; ++i) { 
    		MolBond bb = m.getBond(i);
    		DPoint3 p = MolPainter.crossing(m, b, bb);	
    		if (p != null) return true;
    	}
    	return false;
    }
    public void arrangeCrossingBond(MolBond bond, int how) {
   
    	BondCrossingUtil.arrangeCrossingBonds(bond, getMol(), how == 0);
    	historize(true);
	}

		public boolean pntAB(boolean sel) {
			Molecule mol = getMol();
			double sr = stickdst;
			boolean dirty = false;
			synchronized(mol.getLock()) {
				/** for correct dirty detection */
				boolean rc = canRotCurfrag;
				boolean mc = canMovCurfrag;
				double rf = rotateZPhi;
				double cfr = curfragR;
				double rox = rotO.x;
				double roy = rotO.y;
				double roz = rotO.z;
				PointedObject prevObject = getPointedObject();
				int nPrevSgroups = getPointedSgroupsVectorSize();
				setPointedObject(null);
				document.unhighlightAll();
				MolAtom    patom = null;

				MObject pobj = null;
				MObject parent_pobj = null;
				MolBond    pbond = null;
				MolAtom[]  p2atoms = null;
				Sgroup psgroup = null;
				setCurrfragRotateEnabled(false);
				setCurrfragTranslateEnabled(false);
				// Hit detection runs only in move mode 0 and while no selection is in progress;
				// otherwise nothing is pointed.
				if (moveMode == 0 && !currentTool.isSelectUtilIsSelecting()) {
					CTransform3D trot = getPainterViewTransform();
					MolAtom   patom_nl = null;
		
					DPoint3 location = inputState.getPointerLocation();
					double ptrX = location.x;
					double ptrY = location.y;
					if (currentTool.canPointToAtom()) {
						MolAtom[] pa = currentTool.getPointableAtoms(mol);
						patom = Distance2D.findNearAtom(pa, ptrX, ptrY, sr, true, trot);
						patom_nl = Distance2D.findNearAtom(pa, ptrX, ptrY, sr, false, trot);
					}
					// When an atom lies within reach with the false flag, bond, atom pair and
					// selection rotation checks are all skipped.
					if (patom_nl == null) {
						if (patom == null && currentTool.canPointToBond()) {
							MolBond[] pb = currentTool.getPointableBonds(mol);
							pbond = Distance2D.findNearBond(pb, ptrX, ptrY, sr, trot);
						}
						if (pbond == null && currentTool.canPointToAtomPair()) {
							MolAtom[][] pp = currentTool.getPointableAtomPairs(mol);
							p2atoms =
								findNearAtomPair(pp, ptrX, ptrY, sr,
										currentTool.getPointedAtomPairMinDstRatio(), trot);
						}
	
						// follow pointer with a rotation if the
						// pointer is over the selection
						if (patom == null && sel && !inputState.isDragged() && hasSelection()) {
							Object[] g = calcRotGeom(getSelectionDoc());
							if ((g != null) && (g.length == 2)) {
								setRotateZPhi(0);
								if (g[0] instanceof DPoint3 && !isAxisSet) {
									setRotationOrigoPoint(((DPoint3) g[0]));
									setJointAtom(null);
								} else if (g[0] instanceof MolAtom && !isAxisSet) {
									MolAtom p = (MolAtom) g[0];
									setRotationOrigoPoint(p.getLocation());
									setJointAtom((MolAtom) g[0]);
								}
                                // rsq is the pointer's distance from the rotation origin. It is
                                // compared with half of g[1] for translation and with g[1] itself
                                // for rotation; with g[1] = 4, a distance of 1.5 translates, 3
                                // rotates, and 5 does neither.
                                double dx = ptrX - rotO.x, dy = ptrY - rotO.y;
								double rsq = Math.sqrt(dx * dx + dy * dy);
								double Rsq = ((Double) g[1]).doubleValue();
								setCurfragRadius(Math.sqrt(Rsq));
								
								if (getTheSelectedMTextBox() == null) {
									
									// Translation wins over rotation, since rotation is enabled
									// only when translation is not.
									setCurrfragTranslateEnabled(rsq < (.5 * Rsq));
									setCurrfragRotateEnabled(rsq < (Rsq) && !canMovCurfrag && canTransformStructure());
								}
								
								if (canRotCurfrag || canMovCurfrag) {
									pbond = null;
									p2atoms = null;
								}
							} else {
								setRotationOrigoPoint(new DPoint3());
								setCurfragRadius(0.0);
							}
						}
					}
					MObject focus = document.getFocus();
					if (currentTool.canPointToMObject() && (focus == null || focus.isSelected())) {
						dirty = currentTool.detectMObjectHit(ptrX, ptrY);
						pobj = currentTool.getPointedMObject();
						parent_pobj = currentTool.getPointedMObjectParent();
					}
					if (currentTool.canPointToSgroup() && (!canRotCurfrag) && (!canMovCurfrag)) {
						psgroup = findSgroupAt(ptrX, ptrY);
					}
				}
				// The joint atom is kept only while rotation is enabled or move mode is 2.
				if (!canRotCurfrag && (moveMode != 2)) {
					setJointAtom(null);
				}
	
				// A bracket hit takes precedence over a bond and an Sgroup at the same spot.
				if ((pobj != null && pbond != null) && (pobj instanceof MBracket || parent_pobj instanceof MBracket)) {
					pbond = null;
					psgroup = null;
				}
				PointedObject po = null;
				if (patom != null) {
					po = new AtomPO(patom);
				} else if (pbond != null) {
					po = new BondPO(pbond);
				} else if (p2atoms != null) {
					po = new AtomPairPO(p2atoms, currentTool.getAtomPairLocationWeights());
		
				} else if (psgroup != null) {
					po = new SgroupPO(psgroup);
					if (isDataSgroupLabelPointed) {
						((SgroupPO)po).isDataLabelPointed = true;
					}
				} else if (pobj != null) {
					po = createMObjectPO(pobj);
					document.highlight(pobj);
					if (parent_pobj != null) {
						if (!currentTool.canPointToMMidPoint()) {
							po = createMObjectPO(parent_pobj);
						}
						document.highlight(parent_pobj);
					}
				}
	
				po = currentTool.getPointedObject();
				setPointedObject(po);
				pbond = (po != null && po instanceof BondPO) ? (MolBond)po.getContainedObject() : null;
				// Dirty when the pointed object, the count of pointed Sgroups or any snapshotted
				// rotation value differs.
				if (((prevObject == null) && (po != null)) || (prevObject != null) &&
						(po == null ||
								(prevObject.getContainedObject() != po.getContainedObject())) ||
								nPrevSgroups != getPointedSgroupsVectorSize() ||
								(rc != canRotCurfrag) ||
								(mc != canMovCurfrag)
						|| (rf != rotateZPhi)
						|| (rox != rotO.x)
						|| (roy != rotO.y)
						|| (roz != rotO.z)
						|| (cfr != curfragR)) {
					dirty = true;
				}
			}
			
			return dirty;
		}
	

}
