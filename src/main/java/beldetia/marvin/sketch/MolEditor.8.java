package beldetia.marvin.sketch;
import beldetia.marvin.modelling.edit.DirectedMerge;
import beldetia.marvin.modelling.edit.Mirror;
import beldetia.marvin.sketch.modules.SgroupUpdate;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.geometry.DistanceCalculations;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;

public class MolEditor implements Serializable,StereoConstants {
	
	private EditorTool currentTool;
	
    private MSelectionDocument selectionDoc;
    private History history;
    
    /* Ez az aktualis fregmens  */
    private MDocument curfrag;
    /** Ez az aktualis fregmensnek megfeelel, szaggatottan berajzoland, elmentett ?llapot. */
    private MDocument prevCurfrag;
    /** 0: nincs atom kivalasztas, 1: kozeppont kivalasztasa, 2: tengely kivalasztasa */
    private int atomSelectionMode = 0;
    /** A forgatasi tengely beallitasi allapotat jelzi. */
    private boolean isAxisSet;

    private boolean deleteRemovesTerminalAtoms = true;
    private boolean newKeyboardMotion = true;
    /** A kijeloles hatarolo teglalapjanak sarokpontjai. */
    private DPoint3[] selectionHPoints = new DPoint3[4];
        
    private transient EditorInput inputState = new EditorInput();
    
    private boolean plane3DFragment() {
	CTransform3D t = new CTransform3D();
	MoleculeGraph mol = getSelectionDoc().getMainMoleculeGraph();
	MolAtom[] aa = mol.getAtomArray();
	MoleculeGraph umol = getMol().getGraphUnion();
	SelectionMolecule frag = new SelectionMolecule();
	// Works on the first three selected atoms, so the selection must hold at least three; the
	// whole fragment of the first atom is moved with them.
	umol.findFrag(umol.indexOf(aa[0]),1,frag);
	
	CTransform3D tinv = getPainterViewTransform();
	
	DPoint3[] p = new DPoint3[3];
	double minz = Double.MAX_VALUE;
	int mini = 0;
	for (int i=0; i<3; ++i) {
	    p[i] = aa[i].getLocation();
	    tinv.transform(p[i]);
	    if (Math.abs(p[i].z) < minz) {
		minz = p[i].z;
		mini = i;
	    }
	}
	
	t.setTranslation(0,0,-minz);
	CTransform3D t2 = getPainterInvViewTransform();
	// Wrapping t between the inverse view and the view transform applies it in screen coordinates
	// rather than molecule coordinates.
	t2.mul(t);
	t2.mul(getPainterViewTransform());
	frag.transform(t2);
	
	p[0] = aa[mini].getLocation();
	tinv.transform(p[0]);

	// ind1 and ind2 are the two atoms other than mini: mini=0 gives 1 and 2, mini=1 gives 0 and 2,
	// mini=2 gives 0 and 1.
	int ind1 = (mini!=0) ? 0 : 1;
	p[1] = aa[ind1].getLocation();
	tinv.transform(p[1]);
	
	double phi = Math.atan2(p[1].z - p[0].z, p[1].x - p[0].x);
	// A line through two points is unchanged by a half turn, so the angle is folded into [-pi/2,
	// pi/2] to keep the turn under a quarter turn; for example, 3pi/4 becomes -pi/4.
	if (phi > Math.PI/2) {
	    phi -= Math.PI;
	} else if (phi < -Math.PI/2) {
	    phi += Math.PI;
	}
	
	CTransform3D t1 = new CTransform3D();
	t1.setRotation(0,1,0,phi);
	t1.setRotationCenter(p[0]);
	t2 = getPainterInvViewTransform();
	t2.mul(t1);
	t2.mul(getPainterViewTransform());
	frag.transform(t2);

	p[0] = aa[mini].getLocation();
	tinv.transform(p[0]);
	p[1] = aa[ind1].getLocation();
	tinv.transform(p[1]);
	
	double alpha = Math.atan2(p[0].y - p[1].y, p[0].x - p[1].x);
	
	t.setIdentity();
	// Turns about the z axis through p[0] by -alpha, putting the p[0]-p[1] line along the x axis,
	// so the x-axis turn that follows keeps both atoms in place.
	t.setRotation(0,0,1,-alpha);
	t.setRotationCenter(p[0]);
	t2 = getPainterInvViewTransform();
	t2.mul(t);
	t2.mul(getPainterViewTransform());
	frag.transform(t2);
	
	p[0] = aa[mini].getLocation();
	tinv.transform(p[0]);
	
	int ind2 = (mini==2) ? 1 : 2;
	p[2] = aa[ind2].getLocation();
	tinv.transform(p[2]);
	
	phi = Math.atan2(p[2].z - p[0].z, p[2].y - p[0].y);
	if (phi > Math.PI/2) {
	    phi -= Math.PI;
	} else if (phi < -Math.PI/2) {
	    phi += Math.PI;
	}
	
	t1.setIdentity();
	t1.setRotation(1,0,0,-phi);
	t1.setRotationCenter(p[0]);
	t2 = getPainterInvViewTransform();
	t2.mul(t1);
	t2.mul(getPainterViewTransform());
	frag.transform(t2);
	
	// Turns back by alpha to undo the z-axis turn made to line up the first pair.
	t.setIdentity();
	t.setRotation(0,0,1,alpha);
	t.setRotationCenter(p[0]);
	t2 = getPainterInvViewTransform();
	t2.mul(t);
	t2.mul(getPainterViewTransform());
	frag.transform(t2);
	
	return true;
    }

  public boolean canMirror(int cmd) {
    switch (cmd) {
    case 18 :
    case 19 :
    case 32 :
      return canTransformStructure();
    case 33:
      return canMirrorSelection();
	default :
    	// Only commands 18, 19, 32 and 33 are handled; any other value throws.
    	throw new IllegalArgumentException();
    }
  }

  public boolean canMirrorSelection() {
    if (!hasSelection())
      return false;
    SelectionMolecule sel = (SelectionMolecule) getSelectionDoc().getMainMoleculeGraph();
    // Mirroring the selection needs exactly one selected fragment with a bond leading out of it.
    if (sel.getFragCount(1)!=1)
      return false;
    return MoleculeRelatedUtilities.findOneOutGoingBond(sel) != null;
  }

  public boolean canFlipSelection() {
    if (!hasSelection())
      return false;
    return MoleculeRelatedUtilities.findOneOutGoingBond(getSelectionDoc().getMainMoleculeGraph()) != null;
  }
  
	/**
	 * Az S-csoportok tartalmat a zarojelekhez igazitja.
	 */
	public void updateMolecule() {
		Molecule mol = getMol();
		for (int i = 0; i < mol.getSgroupCount(); ++i) {
			SgroupUpdate.adjustSgroupContentToBrackets(mol, mol.getSgroup(i));
		}
	}
  
  private boolean doDirectedMerge() {
    SelectionMolecule fixed = new SelectionMolecule();
    SelectionMolecule fragment = new SelectionMolecule();

    Vector<MolAtom[]> atomPairs = getAssignments(fixed, fragment, true);
    if (atomPairs.size() > 0) {
      return doDirectedMerge(fixed, fragment, atomPairs);
    }
    return false;
  }

  private boolean doDirectedMerge(MoleculeGraph fixed, MoleculeGraph fragment, Vector<MolAtom[]> atomPairs) {
    Molecule molg = getMol();
    MolAtom a0, a1;
    DPoint3 p0, p1;
    // A single pair only translates the fragment by p0 - p1 so that a1 lands on a0 before the two
    // are merged.
    if (atomPairs.size() == 1) {
      a0 = (atomPairs.elementAt(0))[0];
      a1 = (atomPairs.elementAt(0))[1];
      p0 = a0.getLocation();
      p1 = a1.getLocation();
      DPoint3 p = new DPoint3(p0.x - p1.x, p0.y - p1.y, p0.z - p1.z);
      CTransform3D tr = new CTransform3D();
      tr.setTranslation(p);
      MDocument wannabeCurfrag = fragment.getDocument();
      if (wannabeCurfrag == null) {
        wannabeCurfrag = new MDocument(fragment);
      }
      setCurfrag(wannabeCurfrag);
      curfrag.transform(tr, 0, getPainterViewTransform());
      molg.mergeAtoms(a1, a0);
      selectFragment(curfrag);
    } else if (atomPairs.size() > 1) {
      MDocument wannabeCurfrag = fragment.getDocument();
      if (wannabeCurfrag == null) {
        wannabeCurfrag = new MDocument(fragment);
      }
      setCurfrag(wannabeCurfrag);
      DirectedMerge.align(fixed, curfrag.getMainMoleculeGraph(), atomPairs);
      if (atomPairs.size() == 2) {
        // Returns whether fixed already had an aromatic bond; if it did not, the structure is
        // dearomatized again after the merge.
        boolean aromatized = prepareJoinForMerge(fixed, fragment);
        a0 = (atomPairs.elementAt(0))[0];
        a1 = (atomPairs.elementAt(0))[1];
        // Origin and axis are taken from the fixed atoms of the two pairs, so the fragment can
        // then be turned about that bond.
        setRotationOrigoPoint(a0.getLocation());
        molg.mergeAtoms(a1, a0);
        a0 = (atomPairs.elementAt(1))[0];
        a1 = (atomPairs.elementAt(1))[1];
        setRotationAxisPoint(a0.getLocation());
        isAxisSet = true;
        molg.mergeAtoms(a1, a0);
        MolAtom a = molg.findAtomClone(a1);
        a.setLocation(a0.getLocation());
        if (!aromatized) {
          molg.dearomatize();
        }
        selectFragment(curfrag);
      } else if (atomPairs.size() == 3) {
        boolean aromatized = prepareJoinForMerge(fixed, fragment);
        a0 = (atomPairs.elementAt(0))[0];
        a1 = (atomPairs.elementAt(0))[1];
        molg.mergeAtoms(a1, a0);
        a0 = (atomPairs.elementAt(1))[0];
        a1 = (atomPairs.elementAt(1))[1];
        molg.mergeAtoms(a1, a0);
        a0 = (atomPairs.elementAt(2))[0];
        a1 = (atomPairs.elementAt(2))[1];
        molg.mergeAtoms(a1, a0);
        a0 = (atomPairs.elementAt(0))[0];
        a1 = (atomPairs.elementAt(0))[1];
        MolAtom a = molg.findAtomClone(a1);
        a.setLocation(a0.getLocation());
        a0 = (atomPairs.elementAt(1))[0];
        a1 = (atomPairs.elementAt(1))[1];
        a = molg.findAtomClone(a1);
        a.setLocation(a0.getLocation());
        a0 = (atomPairs.elementAt(2))[0];
        a1 = (atomPairs.elementAt(2))[1];
        a = molg.findAtomClone(a1);
        a.setLocation(a0.getLocation());
        a0 = (atomPairs.elementAt(0))[0];
        setRotationOrigoPoint(a0.getLocation());
        a0 = (atomPairs.elementAt(1))[0];
        setRotationAxisPoint(a0.getLocation());
        isAxisSet = true;
        if (!aromatized) {
          molg.dearomatize();
        }
        // The atom from the last pair is left out of the new selection.
        selectFragment(curfrag, a1);
      } else {
        // More than three pairs are rejected: the document is restored from history and the
        // current fragment is dropped.
        setDocument(history.getDocument(), true);
        clearCurfrag();
        return false;
      }
    }
    return atomPairs.size() >= 1 && atomPairs.size() <= 3;
  }

  private boolean prepareJoinForMerge(MoleculeGraph fixed, MoleculeGraph fragment) {
    boolean isAromatic = false;
    for (int i = 0; i < fixed.getBondCount() && !isAromatic; ++i) {
      // 4: aromas kotes
      if (fixed.getBond(i).getType() == 4) {
        isAromatic = true;
      }
    }
    if (!isAromatic) {
      fixed.aromatize();
    }
    // Both sides are aromatized so that bond types match while the atoms are merged.
    fragment.aromatize();
    return isAromatic;
  }

  private void selectFragment(MDocument fragDocument, MolAtom... excludes) {
    if (fragDocument == null || fragDocument.isEmpty()) {
      return;
    }
    clearSelection();
    MoleculeGraph selmol = getSelectionDoc().getMainMoleculeGraph();
    MoleculeGraph m = fragDocument.getMainMoleculeGraph();
    int na = m.getAtomCount();
    for (int j = 0; j < na; ++j) {
      MolAtom curr = m.getAtom(j);
      if (!ArrayUtils.contains(excludes, curr)) {
        MoleculeRelatedUtilities.selectAtom(curr, selmol);
      }
    }
    invokeSelectionChangedEvent();
  }

  /** Az MAssigner objektumokbol atompar-hozzarendeleseket gyujt
   @param from ide kerul az elso par elso atomjanak fragmense
   @param to ide kerul az elso par masodik atomjanak fragmense
   @param remove ha <tt>true</tt> akkor torli az MAssigner objektumokat*/
  public Vector<MolAtom[]> getAssignments(SelectionMolecule from, SelectionMolecule  to, boolean remove) {
    Vector<MolAtom[]> atomPairs = new Vector<MolAtom[]>();
    MDocument doc = getMol().getDocument();
    Iterator<MObject> iterator = doc.getAllObjects().iterator();
    MObject object;
    MolAtom[] atomPair;
    ArrayList<MAssigner> toRemove = new ArrayList<MAssigner>();
    while (iterator.hasNext()) {
      object = iterator.next();
      if (object instanceof MAssigner) {
        toRemove.add((MAssigner) object);
        atomPair = null;
        // Points are read last to first: the first single-atom point found becomes [0], and each
        // later one overwrites [1]. For single-atom points A then B, the pair is [B, A].
        for (int i = object.getPointCount() - 1; i >= 0; --i) {
          MPoint p0 = object.getPoint(i);
          if (p0 instanceof MAtomSetPoint) {
            MolAtom[] atoms = ((MAtomSetPoint) p0).getAtoms();
            if (atoms.length == 1) {
              if (atomPair == null) {
                atomPair = new MolAtom[2];
                atomPair[0] = atoms[0];
              } else {
                atomPair[1] = atoms[0];
              }
            }
          }
        }
        if (atomPair != null) {
          atomPairs.add(atomPair);
        }
      }
    }
    // kijeloles beallitasa
    if (atomPairs.size() > 0) {
      // from and to are filled from the first pair only, and both of its atoms are looked up in
      // the parent graph of its first atom.
      MoleculeGraph molecule = (atomPairs.elementAt(0))[0].getParent();
      molecule.findFrag(molecule.indexOf((atomPairs.elementAt(0))[0]), 1, from);
      molecule.findFrag(molecule.indexOf((atomPairs.elementAt(0))[1]), 1, to);
    }
    // Every MAssigner is removed, including ones that gave no pair; removal happens after the
    // scan, not during it.
    if (remove) {
      Iterator<MAssigner> arrows = toRemove.iterator();
      while (arrows.hasNext()) {
        doc.removeObject(arrows.next());
      }
    }
    return atomPairs;
  }

	public boolean isDirectedMergeEnabled() {
    MDocument doc = getMol().getDocument();
    Iterator<MObject> iterator = doc.getAllObjects().iterator();
    int asno = 0; // Assigners number
    MPolyline l;
    MObject object;
    while (iterator.hasNext()) {
      object = iterator.next();
      if (object instanceof MPolyline) {
        l = (MPolyline) object;
        if (l instanceof MAssigner) {
          ++asno;
        }
      }
    }
    // Accepts one to three assigners, the same pair counts that doDirectedMerge handles.
    return asno > 0 && asno < 4;
  }

  public void setDeleteRemovesTerminalAtoms(boolean deleteRemovesTerminalAtoms) {
    this.deleteRemovesTerminalAtoms = deleteRemovesTerminalAtoms;
  }

  public boolean isDeleteRemovesTerminalAtoms() {
    return deleteRemovesTerminalAtoms;
  }

  /*
   * Sets the atom selection mode. When entering it, the current selection is
   * saved as the shadowed fragment and the selection is cleared.
   */
  private void setAtomSelectionMode(int atomSelectionMode) {
    if (this.atomSelectionMode == atomSelectionMode)
      return;
    // The selection is saved as the shadowed fragment only when leaving mode 0; switching between
    // modes 1 and 2 keeps the earlier save.
    if (!isInAtomSelectionMode()) {
      prevCurfrag = getSelectionDoc().cloneDocument();
      currentTool.setShadowedFragment(prevCurfrag);
      clearSelection();
    }
    this.atomSelectionMode = atomSelectionMode;
  }

  private int getMaxSelectedAtomCount() {
    switch (atomSelectionMode) {
    case 1:
      return 1;
    case 2:
      return 2;
    default:
      return 0;
    }
  }

  public boolean isInAtomSelectionMode() {
    return atomSelectionMode != 0;
  }

  public boolean canEndAtomSelectionMode() {
    // Ending requires exactly the mode's atom count: 1 for a centre, 2 for an axis.
    return getMaxSelectedAtomCount() == ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).getAtomCount();
  }

  /*
   * Must be an atom selection mode already started.
   */
  public void addToAtomSelection(MolAtom... atoms) {
    // All or nothing: if the new atoms would exceed the mode's limit, none of them are added. In
    // mode 0 the limit is 0, so nothing is ever added.
    if (atoms.length + ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).getAtomCount() > getMaxSelectedAtomCount())
      return;
    for (MolAtom a : atoms) {
      MoleculeRelatedUtilities.selectAtom(a, getSelectionDoc().getMainMoleculeGraph());
    }
    getDocument().setObjectContainingSelection(null);
    getSelectionDoc().setObjectContainingSelection(null);
    clearCurfrag();
  }

  public void endAtomSelectionMode() {
    if (atomSelectionMode == 0)
      return;
    // The mirror or axis setup runs under the molecule lock; the mode is reset only after it
    // finishes.
    synchronized (getMol().getLock()) {
      switch (atomSelectionMode) {
      case 1:
        endCenterSelection();
        break;
      case 2:
        endAxisSelection();
        break;
      default:
        throw new IllegalStateException();
      }
    }
    setAtomSelectionMode(0);
  }

  private void endCenterSelection() {
    // The picked atoms are read before fusePrevCurf replaces the selection with the saved
    // fragment; aa[0] is the chosen centre.
    MolAtom[] aa = ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).getAtomArray();
    fusePrevCurf();
    Mirror.mirror(getSelectionDoc().getMainMoleculeGraph(), aa[0]);
  }

  private void endAxisSelection() {
    MolAtom[] aa = ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).getAtomArray();
    // The axis is taken from the two picked atoms before the selection is replaced.
    setRotationOrigoPoint(aa[0].getLocation());
    setRotationAxisPoint(aa[1].getLocation());
    fusePrevCurf();
    setMoveMode(3, true);
    setActualRotate3dPhiX_Y(false);
  }
  
  private void fusePrevCurf() {
    MDocument prevCurf = prevCurfrag;
    unselect();
    MoleculeGraph prevsel = prevCurf.getMainMoleculeGraph();
    ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).fuse(prevsel);
    setCurfrag(prevCurf);
    select();
  }

  public boolean invertSelection(boolean arbitrary) {
    // In arbitrary mode nothing is mirrored yet. The method only enters centre-picking mode and
    // returns true; otherwise each fragment is mirrored separately and it returns false.
    if (arbitrary){
      setAtomSelectionMode(1);
    }
    else{
    	MoleculeGraph[] sel;
    	if (((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).getFragCount(1) > 1)
    		sel = ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).findFrags(SelectionMolecule.class, 1);
      else
				sel = new MoleculeGraph[] { (SelectionMolecule) getSelectionDoc().getMainMoleculeGraph() };
      for (MoleculeGraph fragment : sel) {
        Mirror.mirror(fragment);
      }
    }
    return arbitrary;
  }
  
  private void clearSelection() {
    getSelectionDoc().clear();
  }
  
  public MSelectionDocument getSelectionDoc() {
	  return selectionDoc;
  }

  public boolean isNewKeyboardMotion() {
    return newKeyboardMotion;
  }
  public void setNewKeyboardMotion(boolean newKeyboardMotion) {
    this.newKeyboardMotion = newKeyboardMotion;
  }

  public DPoint3[] getSelectionHPoints() {
      return selectionHPoints;
  }

  public DPoint3[] getScreenSelectionHPoints() {
      CTransform3D trot = getPainterViewTransform();
      // With a view transform, copies of the corners are returned; without one, the live array is
      // returned.
      if (trot != null) {
          DPoint3[] p = new DPoint3[4];
          for (int i = 0; i < 4; i++) {
              p[i] = (DPoint3)(selectionHPoints[i].clone());
          }
          return p;
      }
      return getSelectionHPoints();
  }

  /** Kijeloles hatarolo teglalapjanak sarok pontjanak kikereso algoritmus */
     public void updateSelectionHPoints() {
 if (hasSelection()) {
    SelectionMolecule selMol = (SelectionMolecule) getSelectionDoc().getMainMoleculeGraph();
    double[] borders = getPainter().preCalcBounds(selMol);
    // Corners go around the rectangle in order: (b0,b4), (b0,b1), (b3,b1), (b3,b4). Without a
    // selection, the previous corners are kept.
    selectionHPoints[0] = new DPoint3((double) borders[0], (double) borders[4], 0d);
    selectionHPoints[1] = new DPoint3((double) borders[0], (double) borders[1], 0d);
    selectionHPoints[2] = new DPoint3((double) borders[3], (double) borders[1], 0d);
    selectionHPoints[3] = new DPoint3((double) borders[3], (double) borders[4], 0d);
  }
     }
  
	/**
	 * Resets editor including its state: pointed object, pointed bond,
	 * pointed S-groups, current fragment moving, move mode, current tool,
	 * joint atom and atom selection mode.
	 */
	public synchronized void resetEditor() {
		setPointedObject(null);
		setPntbond(null);
		setPointedSgroups (new ArrayList<> ());
		setCurrfragRotateEnabled(false);
		setCurrfragTranslateEnabled(false);
		setMoveMode(0, false);
		if(currentTool != null){
			currentTool.reset();
		}
		setJointAtom(null);
		inputState.setDragged(false);
		setAtomSelectionMode(0);
		// The saved fragment is emptied but stays set as the shadowed fragment, so the tool shows
		// no shadow.
		if (prevCurfrag != null) {
			prevCurfrag.clear();
      currentTool.setShadowedFragment(prevCurfrag);
		}
	}

  private static MolAtom[] findNearAtomPair(MolAtom[][] pairs, double x, double y, double d, double minDistanceRatio, CTransform3D transform) {
    if (pairs == null) {
      return null;
    }
    double currentKnownMinDistance = d;
    int minDistanceIdx = -1;
    for (int i = 0; i < pairs.length; ++i) {
      double atomsDistance = DistanceCalculations.calculate2DDistance(pairs[i][0], pairs[i][1], transform);
      // A pair is a candidate if its atoms are closer than 1.54, or if the point lies within
      // atomsDistance * minDistanceRatio of the second atom. For example, with a distance of 2.0
      // and a ratio of 0.5, the point must be within 1.0.
      if (atomsDistance < 1.54 || DistanceCalculations.calculate2DDistance(
              pairs[i][1], x, y, transform) <= atomsDistance * minDistanceRatio) {
        double currDistance = DistanceCalculations.distanceFromAtomPair(
                pairs[i][0], pairs[i][1], transform, x, y);
        // Only distances strictly below d count; if no pair qualifies, or pairs is null, the
        // result is null.
        if (currentKnownMinDistance > currDistance) {
          currentKnownMinDistance = currDistance;
          minDistanceIdx = i;
        }
      }
    }
    if (minDistanceIdx > -1) {
      return pairs[minDistanceIdx];
    }
    return null;
  }

  public boolean isOriginAFile(Molecule mol) {
    MProp prop = mol.properties().get("ClipboardOriginIsFile");
    // Reading the flag also removes it, so a second call on the same molecule returns false. Only
    // the exact string "true" counts.
    mol.properties().remove(prop);
    return prop != null && prop.getPropValue().equals("true");
  }

  public boolean isMouseInside() {
    return inputState.isMouseInside();
  }
}
