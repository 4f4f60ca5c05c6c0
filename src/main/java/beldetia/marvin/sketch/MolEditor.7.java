package beldetia.marvin.sketch;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.DataSgroupPaintingUtil;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MolEditor implements Serializable, StereoConstants {
	private MDocument document;
	private double stickdst;
	private transient CTransform3D transformMatrix;
	private boolean isAxisSet;
	private transient boolean deserializing = false;
	
	private boolean isDataSgroupLabelPointed = false;
	// reference to data sgroup object, which is pointed when pressing the mouse.
	private DataSgroup dataSgroupObject = null;
	
	private boolean hadSelection = true;
	
	private DPoint3[] selectionHPoints = new DPoint3[4];

	private transient EditorInput inputState = new EditorInput();

	private transient EditorListener listener;

	public void resetMoveModeFeedBack() {
    // g[1] holds the squared radius, hence the square root. With no geometry the origin and radius
    // 0 are used.
    Object[] g = calcRotGeom(getSelectionDoc());
    if(g != null && g.length > 0) {
      if(g.length>0) {
        if(g[0] instanceof MolAtom) {
          setRotationOrigoPoint(((MolAtom)g[0]).getLocation());
        } else if(g[0] instanceof DPoint3) {
          setRotationOrigoPoint((DPoint3)g[0]);
        }
      }
      if(g.length>1) {
        setCurfragRadius(Math.sqrt(
            (Double)g[1]));
      }
    } else {
      setRotationOrigoPoint(new DPoint3());
      setCurfragRadius(0);
    }
  }
	private static MObjectPO createMObjectPO(MObject mo) {
		return new MObjectPO(mo);
	}
	
	public MTextBox getFocusedMTextBox() {
		MObject mo = document.getFocus();
		if (mo != null && (mo instanceof MTextBox)) {
			MTextBox res = (MTextBox) mo;
			if (res.isEditable()) {
				return res;
			}
		}
		return null;
	}
	
	/**
	 * Returns the index 0..3 of the nearest selection handle.
	 */
	public int findSelectionHPointsAt(DPoint3 pointer) {
		int closest = -1;
		double dmin = Double.MAX_VALUE;
		
		if (selectionHPoints == null) {
			return closest;
		}
		
		CTransform3D trot = getPainterViewTransform();
		
		for (int i = 0; i < 4; i++) {
			if (selectionHPoints[i]!=null) {
				DPoint3 p = selectionHPoints[i].clone();
				if (trot!=null) {
					getPainter().getTransformations().invTransform(p);
				}
				double dx = p.x-pointer.x;
				double dy = p.y-pointer.y;
				double d = Math.sqrt(dx*dx+dy*dy);
				// Only handles closer than 0.3 count. -1 means none is in range.
				if (d<dmin && d<0.3) {
					dmin = d;
					closest = i;
				}
			}
		}
		return closest;
	}
	
	/**
	 * Returns the first object that contains o, or o itself when none does.
	 */
	public MObject getContainerMObject(MObject o) {
		
		MDocument doc = getDocument();
		
		List<MObject> allObjects = doc.getAllObjects();
		
		for (MObject actObj:allObjects) {
			if (o.isChildOf(actObj)) {
				return actObj;
			}
		}
		
		return o;
	}
	
	public int[] findClosestObjectTo(MDocument doc, double x, double y) {
		
		double dmax = Double.MAX_VALUE;
		int k = 0, l = 0;
		
		CTransform3D trot = getPainterViewTransform();
		
		// Objects are scanned from last to first and only a strictly smaller distance replaces the
		// best one. On a tie the higher-index object wins. The result is {objectIndex,
		// pointIndex}, and {0,0} for an empty document.
		for (int i = doc.getObjectCount()-1; i >=0; i--) {
			
			MObject tempo = doc.getObject(i);
			// Rounded rectangles are probed through 8 point references whatever their reported
			// count.
			int n = (tempo instanceof MRoundedRectangle) ? 8 : tempo.getPointRefCount();
			
			for (int j = 0; j < n; j++) {
				
				MPoint p = tempo.getPointRef(j, trot);
				if (!(p instanceof MMidPoint)) {
					DPoint3 pp = p.getLocation(trot);
					double dx = pp.x-x;
					double dy = pp.y-y;
					double dsq = dx*dx+dy*dy;
					if (dsq<dmax) {
						k = j;
						l = i;
						dmax = dsq;
					}
				}
			}
		}
		
		int[] ind = new int[2];
		ind[0] = l;
		ind[1] = k;
		
		return ind;
	}
	
	private Sgroup findSgroupAt(double x, double y) {
		isDataSgroupLabelPointed = false;
		Molecule mol = getMol();
		double smallestarea = Double.MAX_VALUE;
		Sgroup smallest = null;
		List<Sgroup> pointedGroups = new ArrayList<Sgroup>();
		// The lock is held so the sgroup list and atom positions cannot change during the scan.
		synchronized(mol.getLock()) {
			DPoint3 p = new DPoint3();
			CTransform3D trot = getPainterViewTransform();
			
			for (int i = 0; i < mol.getSgroupCount(); i++) {
				Sgroup sg = mol.getSgroup(i);
				if (sg.isVisible()) {
					if (sg instanceof SuperatomSgroup) {
						SuperatomSgroup supsg = (SuperatomSgroup) sg;
						// The superatom is in the molecule, so the group's own atoms are not drawn
						// and it cannot be hit.
						if (mol.contains(supsg.getSuperAtom())) {
							// Ha SuperatomSgroup, és rejtve vannak az atomjai, akkor
							// superatom modeban n. label nincs, semmi nincs kirajzolva,
							// ígyhát mindenhol false-al tér vissza,
							// mintha kívül lenne.
							continue;
						}
					}
					if (sg instanceof DataSgroup) {
						DataSgroup dsg = (DataSgroup) sg;
						if (isInDataSgroupLabel(dsg, x, y)) {
							// A pointed data label wins outright. Area 0 cannot be beaten by any
							// bounding box below.
							smallestarea = 0;
							smallest = sg;
							pointedGroups.add(sg);
							isDataSgroupLabelPointed = true;
						}
						
					}
					double minxi = Double.MAX_VALUE, minyi = Double.MAX_VALUE;
					double maxxi = -Double.MAX_VALUE, maxyi = -Double.MAX_VALUE;
					for (int j = 0; j < sg.getAtomCount(); j++) {
						MolAtom a = sg.getAtom(j);
						a.getLocation(p);
						trot.transform(p);
						if (p.x < minxi) {
							minxi = p.x;
						}
						if (p.y < minyi) {
							minyi = p.y;
						}
						if (p.x > maxxi) {
							maxxi = p.x;
						}
						if (p.y > maxyi) {
							maxyi = p.y;
						}
					}
					
					// The box around the group's atoms is widened by stickdst on every side. Among
					// several hit groups the one with the smallest widened box is returned, which
					// is normally the innermost.
					double d = stickdst;
					
					minxi = minxi-d;
					minyi = minyi-d;
					maxxi = maxxi+d;
					maxyi = maxyi+d;
					
					if (x > minxi && x < maxxi && y > minyi && y < maxyi) {
						
						pointedGroups.add(sg);
						
						double area = (maxxi-minxi)*(maxyi-minyi);
						if (area < smallestarea) {
							smallestarea = area;
							smallest = sg;
						}
					}
				}
			}
			
			Sgroup[] array = pointedGroups.toArray(new Sgroup[pointedGroups.size()]);
			Sgroup.sort(array, 2);
			setPointedSgroups(new ArrayList<Sgroup>(Arrays.asList(array)));
			
		}
		return smallest;
	}
	
	private boolean isInDataSgroupLabel(DataSgroup dsg, double x, double y) {
		DPoint3 p = new DPoint3();
		boolean isInDsgLabel = false;
		
		// Get the size of the label and other parameters
		Rectangle2D labelBounds = DataSgroupPaintingUtil.getDoublePreciseDataLabelBounds(dsg, getPainter().getFontSettings());
		
		// If the label is detached, then return true if (x,y) is inside.
		if (dsg.isDataDetached()) {
			p = dsg.getAbsoluteXY();
			if (isInThisDataSgroupLabel(p, labelBounds, x, y)) {
				isInDsgLabel = true;
			}

			// Else if not detached, check the label at each of the attached atoms.
		} else {
			for (int j = 0; j < dsg.getAtomCount(); j++) {
				MolAtom atom = dsg.getAtom(j);
				atom.getLocation(p);
				if (isInThisDataSgroupLabel(p, labelBounds, x, y)) {
					isInDsgLabel = true;
				}
			}
		}
		return isInDsgLabel;
	}
	
	/**
	 * Transforms p in place with the view transform, so the caller's point is changed after this
	 * call.
	 */
	private boolean isInThisDataSgroupLabel(DPoint3 p, Rectangle2D labelBounds, double x, double y) {
		CTransform3D trot = getPainterViewTransform();
		trot.transform(p);
		
		double scale = getPainter().getScale();
		
		// The upper left corner of the label should be at:
		// labelBounds.getX() > 0 ? p.x + labelBounds.getX() / scale 	: p.x - labelBounds.getX() / scale - labelBounds.getWidth();
		// labelBounds.getY() > 0? p.y + labelBounds.getY() / scale	: p.y - labelBounds.getY() / scale - labelBounds.getHeight() + 1/scale;
		// To simplify the calculation, we assume that labelBounds.getX() and labelBounds.getY() is negative, so we don't care the conditions.
		
		DPoint3 p1 = new DPoint3(p.x + labelBounds.getX() / scale, 	p.y  - labelBounds.getY() / scale, 0);
		
		//the bottom right corner of the label should be at:
		double p2x = p.x + (labelBounds.getX() + labelBounds.getWidth()) / scale;
		double p2y = p.y - (labelBounds.getY() + labelBounds.getHeight()) / scale;
		DPoint3 p2 = new DPoint3(p2x, p2y, 0);
		
		boolean insideLabel = p1.x < x  && x < p2.x && p2.y < y && y < p1.y;
		return insideLabel;
		
	}
	
	private CTransform3D getPainterViewTransform() {
		return getPainter().getTransformations().getViewTransform();
	}
	
	private CTransform3D getPainterInvViewTransform() {
		return getPainter().getTransformations().getInvViewTransform();
	}
	
	/**
	 * Each beta is the bisector of the atom's widest bond gap (gap start plus half its width).
	 * Adding PI minus their difference turns the two bisectors to face each other, so the joined
	 * atoms point toward one another.
	 */
	private static double getInitialRotationAngle(MolAtom a0, MolAtom a1) {
		double[] largest0 = GeomUtil.getLargestBondAngle2D(a0);
		double beta0 = largest0[0]+largest0[1]/2;
		double[] largest1 = GeomUtil.getLargestBondAngle2D(a1);
		double beta1 = largest1[0]+largest1[1]/2;
		return Math.PI+beta0-beta1;
	}
	
	
	public void restoreMolFromReaction() {
		Molecule mol = getMol();
		RxnMolecule rxmol = null;
		RgMolecule rgmol = null;
		if (mol instanceof RxnMolecule) {
			rxmol = (RxnMolecule) mol;
		} else if (mol instanceof RgMolecule) {
			rgmol = (RgMolecule) mol;
			MoleculeGraph m = rgmol.getRoot();
			if (m instanceof RxnMolecule) {
				rxmol = (RxnMolecule) m;
			}
		}
		// A single-step reaction is flattened into one molecule: products, then agents, then
		// reactants. The result replaces the R-group root or the main graph. Otherwise the
		// reaction's structures are rebuilt.
		if (rxmol != null) {
			if (rxmol.isSingleStepReaction()) {
				Molecule m = new Molecule();
				for (int i = 0; i < rxmol.getProductCount(); i++) {
					m.fuse(rxmol.getProduct(i));
				}
				for (int i = 0; i < rxmol.getAgentCount(); i++) {
					m.fuse(rxmol.getAgent(i));
				}
				for (int i = 0; i < rxmol.getReactantCount(); i++) {
					m.fuse(rxmol.getReactant(i));
				}
				m = m.clone();
				if (rgmol != null) {
					rgmol.setRoot(m);
				} else {
					document.setMainMoleculeGraph(m);
				}
			} else {
				rxmol.rebuildStructures();
			}
		}
	}

	public void setIdentityTransform() {
		getPainter().setIdentityTransform();
		transformMatrix.setIdentity();
	}

	public boolean isTransform3D() {
		CTransform3D t = getPainterViewTransform();
		// Any non-zero term that mixes z with x or y means the view is rotated out of the drawing
		// plane.
		return t.m02!=0 || t.m12!=0 || t.m20!=0 || t.m21!=0;
	}

	private void initTransient() {
		transformMatrix = new CTransform3D();
		setPointedSgroups(new ArrayList<Sgroup>());
        inputState.reset();
	}
	
	/**
	 * Transient fields are not restored by default deserialization, so they are rebuilt here.
	 * deserializing is true only while that happens.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		deserializing = true;
		initTransient();
		deserializing = false;
	} 

	public boolean moveDataSgroupLabel() {
		
		// A move with no x or y change leaves the label alone and returns false.
		DPoint3 dptr = getPointerPosDiff();
		if (dptr.x == 0 && dptr.y == 0) {
			return false;
		}
		// new absolute position of label
		DPoint3 o = dataSgroupObject.getAbsoluteXY();
		o.x += dptr.x;
		o.y += dptr.y;
		o.z += dptr.z;
		dataSgroupObject.setAbsoluteXY(o);
		return true;
		
	}

	public DataSgroup getDataSgroupObject() {
		return dataSgroupObject;
	}

	public void setDataSgroupObject(DataSgroup dataSgroupObject) {
		this.dataSgroupObject = dataSgroupObject;
	}
	public void updateMultipage(Dimension size) {
		if (isMultipageEnabled()) {
			getPainter().updateMultipage(document.getPageSettings(), size);
		}
	}
	
	/**
	 * Without multipage mode the fit scales are 1, the selected cell is the origin and the cell
	 * bounds are 0x0.
	 */
	public double getHeightFitScale(Dimension size) {
		if (isMultipageEnabled()) {
			return getPainter().getHeightFitScale(size, document);
		}
		return 1d;
	}
	
	public DPoint3 getSelectedMultipageCell() {
		if (isMultipageEnabled()) {
			PageSettings ps = document.getPageSettings();
			return getPainter().getSelectedMultipageCell(ps);
		}
		return new DPoint3(0d, 0d, 0d);
	}
	
	public double getWidthFitScale(Dimension size) {
		if (isMultipageEnabled()) {
			return getPainter().getWidthFitScale(size, document);
		}
		return 1d;
	}
	
	public Dimension getMultipageCellBounds() {
		Dimension bounds = new Dimension(0, 0);
		if (isMultipageEnabled()) {
			PageSettings ps = document.getPageSettings();
			return getPainter().getMultipageCellBounds(ps);
		}
		return bounds;
	}
	
	
	public Rectangle2D calcMultipageBoundingRectangle() {
		PageSettings ps = document.getPageSettings();
		Rectangle2D t = calcMolBoundingRectangle();
		// With no rows or columns the page corners are meaningless, so only the molecule bounds
		// are returned.
		if (ps.getColumnCount() == 0 || ps.getRowCount() == 0) {
			/* points won't be set correctly.
			 * return current bounds in this case.
			 */
			return t;
		}
		Point corner = getCorner();
		DPoint3 point1 = new DPoint3(
				ps.getUpperLeftPoint().x,
				ps.getUpperLeftPoint().y,
				0
				);
		DPoint3 point2 = new DPoint3(
				ps.getUpperLeftPoint().x + ps.getColumnCount() * ps.getWidth(),
				ps.getUpperLeftPoint().y + ps.getRowCount() * ps.getHeight(),
				0
				);
		
		getPainter().calcGP(point1);
		getPainter().calcGP(point2);
		
		double xmin, width, ymin, height, xmax, ymax;
		xmin = point1.x + corner.x;
		width = point2.x - point1.x;
		ymin = point1.y + corner.y;
		height = point2.y - point1.y;
		
		// The result is the union of the page grid, shifted by the corner offset, and the molecule
		// bounds.
		xmax = Math.max(xmin + width, t.getX() + t.getWidth());
		ymax = Math.max(ymin + height, t.getY() + t.getHeight());
		xmin = Math.min(xmin, t.getX());
		ymin = Math.min(ymin, t.getY());
		
		return new Rectangle2D.Double(xmin, ymin, Math.abs(xmax - xmin), Math.abs(ymax - ymin));
	}
	
	public boolean isMultipageEnabled() {
		if (document ==	null) {
			return false;
		}
		return document.getPageSettings().isMultiPageEnabled();
	}

	public void invokeSelectionChangedEvent() {
      boolean hasSelection = !getSelectionDoc().isEmpty();
      // Fires when a selection exists and something changed, or when the selection appears or
      // disappears. hadSelection is updated first so the next call compares against this state.
      if ((hasChanged() && hasSelection) || hadSelection !=hasSelection) {
          String s = hasSelection ? "selected" : "unselected";
          hadSelection = hasSelection;
          if (hasSelection) {
              getSelectionDoc().selectAllObjects(true);
          }
          updateSelectionHPoints();
          // fires selection event
          if (listener != null) {
        	  listener.selectionChanged(s, hasSelection());
          }
      }
	}
	
	public boolean isReactionArrowMidPoint(MObject o) {
		boolean isRMidPoint = false;
		
		if (o instanceof MMidPoint) {
			MPolyline parentLine = ((MMidPoint) o).getParentLine();
			if (parentLine != null) {
				// Arrows whose flag for index 1 equals 128 are not treated as reaction arrows.
				isRMidPoint =  (parentLine instanceof MRArrow) || (parentLine.isArrow() && parentLine.getArrowFlags(1) != 128);
			}
		}
		return isRMidPoint;
	}

	
	
	
	public boolean canTransformStructure() {
		if (!hasSelection()) {
			return true;
		}

		// With no selection the whole structure may be transformed. Several selected fragments are
		// allowed only if none is joined to the rest. A single fragment may be joined by at most
		// one atom, and it needs selected points or no NoStructure objects.
		List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
		
		int na = al.size();
		MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
		int fragCount = sel.getFragCount(1);
		if (fragCount > 1) {
			return na == 0;
		}
		return na <= 1 &&
				(MoleculeRelatedUtilities.getSelectedPointCount(getSelectionDoc()) != 0 || NoStructure.getAllFromDocument(getSelectionDoc()).isEmpty());
	}

	
	public boolean can3DRotateStructure() {
		if (!hasSelection()) {
			return false;
		}
		
		List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
		
		int na = al.size();
		MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
		int fragCount = sel.getFragCount(1);
		if (fragCount > 1) {
			return na == 0;
		}
		// One join atom gives a pivot point and two give an axis, so at most two are allowed for
		// 3D rotation.
		return na <= 2;
	}

	
	/**
	 * Returns 0 if the axis is already set or nothing is selected. Otherwise it returns the number
	 * of join atoms, or -1 when a single join atom has three or more bonds leaving the selection.
	 */
	public int setRotationAxisPoint() {
		if (isAxisSet) {
			return 0;
		}
		if (getSelectionDoc() != null) {
			
			List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
			
			int na = al.size();
			if (na == 1) {
				setRotationOrigoPoint(al.get(0).getLocation());
				
				int nb = setRotAxisPoint(getSelectionDoc(), al.get(0));
				
				if (nb >= 3) {
					return -1;
				}
			}
			if (na == 2) {
				setRotationOrigoPoint(al.get(0).getLocation());
				setRotationAxisPoint(al.get(1).getLocation());
			}
			return na;
		}
		return 0;
	}
	
	private int setRotAxisPoint(MDocument doc, MolAtom a) {
		MoleculeGraph molg = doc.getMainMoleculeGraph();
		List<MolBond> bonds = new ArrayList<MolBond>();
		// Only bonds to ligands outside the selection count; these bonds tie the selected part to
		// the rest of the structure.
		for (int k = a.getBondCount()-1; k >= 0; k--) {
			if (!molg.contains(a.getLigand(k))) {
				bonds.add(a.getBond(k));
			}
		}
		int nb = bonds.size();
		if (nb == 1) {
			MolAtom oa = bonds.get(0).getOtherAtom(a);
			setRotationAxisPoint(oa.getLocation());
		} else if (nb == 2) {
			// set the axis point between oa0 and oa1
			MolAtom oa0 = bonds.get(0).getOtherAtom(a), oa1 = bonds.get(1).getOtherAtom(a);
			DPoint3 pa = a.getLocation(), pa0 = oa0.getLocation(), pa1 = oa1.getLocation();
			double d0 = pa.distance(pa0), d1 = pa.distance(pa1);
			
			if (d0!=d1) {
				// Moves pa1 along the a-to-pa1 line to the same distance as pa0, so the midpoint
				// lies on the bisector of the two bonds. E.g. a=(0,0,0), pa0=(1,0,0), pa1=(0,2,0):
				// d0=1, d1=2, pa1 becomes (0,1,0) and the axis point is (0.5,0.5,0).
				double p1x = pa.x+(pa1.x-pa.x)*d0/d1;
				double p1y = pa.y+(pa1.y-pa.y)*d0/d1;
				double p1z = pa.z+(pa1.z-pa.z)*d0/d1;
				pa1.set(new DPoint3(p1x, p1y, p1z));
			}
			
			setRotationAxisPoint(new DPoint3(
					(pa0.x+pa1.x)/2
					, (pa0.y+pa1.y)/2
					, (pa0.z+pa1.z)/2));
		}
		return nb;
	}

	/**
	 * True only for exactly three selected atoms that all lie in the same fragment of the whole
	 * structure.
	 */
	public boolean canFragmentPlanedIn3D() {
		
		if (!hasSelection()) {
			return false;
		}
		
		MolAtom[] aa = getSelectionDoc().getMainMoleculeGraph().getAtomArray();
		
		if (aa.length!=3) {
			return false;
		}
		
		MoleculeGraph molg = getMol().getGraphUnion();
		int[] fragIds = molg.getFragIds(1);
		int ind1 = molg.indexOf(aa[0]);
		int ind2 = molg.indexOf(aa[1]);
		int ind3 = molg.indexOf(aa[2]);
		
		if (fragIds[ind1]==fragIds[ind2] && fragIds[ind2]==fragIds[ind3]) {
		
			return true;
		}
		
		return false;
		
	}
}
