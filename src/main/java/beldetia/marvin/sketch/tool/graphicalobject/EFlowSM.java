/*
 * Draws electron flow arrows between atoms, bonded atom pairs and electrons. A start point must be
 * an MAtomSetPoint holding either one atom outside any R-group definition or two bonded atoms that
 * pass the S-group checks. Once a start point is set, the pointable atoms, bonds and pairs switch
 * from valid sources to valid sinks for that source. While a start point is set, pointer positions
 * are recorded and the sign of the arc follows the side the user drags along. Each new line gets
 * the prototype's settings, a minimum arc length, end skips, and the container and electron it
 * starts from.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MElectron;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.util.EFlowPlacementValidators;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Electron flow drawing tool
 *
 */
public class EFlowSM extends LineSM {

	/**
	 * Default weights given to the atom pair hit collector; EFlow1SM overrides them with 0.5 and
	 * 0.5.
	 */
	public static final double[] DEFAULT_ATOM_PAIR_LOCATION_WEIGHTS = {0.25, 0.75};
	
	private static final long serialVersionUID = 7628926124658632381L;
	/**
	 * Prototype flow held by this tool; createLine and createLineBetween take its electron count
	 * from it, and createLine stores the base electron indices on it.
	 */
	private transient MEFlow eflow = null;
	/*
	 * Keeps track of user mouse position so the program can adjust arcAngle accordingly
	 * during interactive line drawing. 
	 * null means object's arcAngle values should be kept untouched
	 * elsewhere keeps track the position during active mouse dragging
	 */
	private transient List<DPoint3> positions = null;
	
	public EFlowSM(MolEditor editor, ToolOwner owner, int numberOfElectrons) {
		super (editor, owner, new MEFlow(numberOfElectrons), false);
		eflow = (MEFlow)getMObject();
		eflow.setArrowWidth(1, 0.4);
		eflow.setArrowLength(1, 0.5);
	}

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        // Appends an atom pair collector to the inherited ones, built from the current weights and
        // the start point's atoms; those atoms are null until a start point is set.
        TargetCollector[] collectors = super.getHitTargetCollectors();
        TargetCollector[] retval = new TargetCollector[collectors.length + 1];
        System.arraycopy(collectors, 0, retval, 0, collectors.length);
        retval[collectors.length] = Collectors.atomPairCollector(getAtomPairLocationWeights(), getSourceAtoms());
        return retval;
    }

	public MEFlow getEFlow() {
		return eflow;
	}
	
    @Override
    protected void setStartPoint(MPoint p) {
        // Setting a start point restarts the position record at its location and forces the arc to
        // 120 degrees with its old sign, zero counting as positive. Clearing it sets positions to
        // null, which stops updatePosition from running.
        super.setStartPoint(p);
        if (p != null) {
            positions = new ArrayList<DPoint3>();
            positions.add(p.getLocation());
            double angle = getPolyline().getArcAngle();
            getPolyline().setArcAngle(angle >= 0.0 ? 120.0 : -120.0);
        } else {
            positions = null;
        }
    }
	
    @Override
    public boolean pointerMove(int modifiers, MouseEvent ev) {
        if (positions != null) {
            updatePosition();
        }
        return super.pointerMove(modifiers, ev);
    }	

    @Override
    public boolean pointerDrag(int modifiers, MouseEvent ev) {
        if (positions != null) {
            updatePosition();
        }
        return super.pointerDrag(modifiers, ev);
    }	

    /**
     * Adds the pointer position to the record and needs at least three samples. It picks the
     * intermediate sample with the smallest offset from the midpoint between the start and the
     * latest position, each coordinate offset multiplied by the matching component of the unit
     * base direction. The arc is then set to 150 degrees with the sign of the circle through
     * start, that sample and the latest position.
     */
    private void updatePosition() {
        positions.add(getEditor().getPointerPos());
        int n = positions.size();
        if (n < 3) {
            return;
        }
        DPoint3 p1 = positions.get(0);
        DPoint3 p2 = positions.get(n - 1);
        double x3 = (p1.x + p2.x) / 2.0;
        double y3 = (p1.y + p2.y) / 2.0;
        double z3 = (p1.z + p2.z) / 2.0;
        double r12 = p1.distance(p2);
        // Start and latest positions coincide, so there is no direction to divide by; the arc is
        // left as it was.
        if (r12 < 1.0e-9) {
            return;
        }
        // unit vector associated with base line
        double e12x = (p2.x - p1.x) / r12;
        double e12y = (p2.y - p1.y) / r12;
        double e12z = (p2.z - p1.z) / r12;
        DPoint3 closest = null;
        double closestD = Double.MAX_VALUE;
        // find user pos with points that is closest to middle of base line and projection of these line onto base line
        for (int i = 1; i < n - 1; i++) {
            DPoint3 p = positions.get(i);
            double dx3 = (p.x - x3) * e12x;
            double dy3 = (p.y - y3) * e12y;
            double dz3 = (p.z - z3) * e12z;
            double d = Math.sqrt(dx3 * dx3 + dy3 * dy3 + dz3 * dz3);
            if (closest == null || d < closestD) {
                closest = p;
                closestD = d;
            }
        }
        // we have three points
        double angle = calcCentralAngle(p1, closest, p2);
        // A zero result comes from (nearly) collinear points, so the previous sign is kept.
        if (angle != 0.0) {
            getPolyline().setArcAngle(angle > 0.0 ? 150.0 : -150.0);
        }
    }

    // p1, p2, p3 are in the xy-plane
    // The center of the circle through the points
    // is in the xy-plane at
    // x = a/b, y = (r3sq - r1sq - 2*(p3.x - p1.x)*x) / 2.0*(p3.y - p1.y)
    // where
    // a = (r3sq-r1sq)*(p2.y-p1.y) - (r2sq-r1sq)*(p3.y-p1.y)
    // b = 2*((p3.x-p1.x)*(p2.y-p1.y) - (p3.y-p1.y)*(p2.x-p1.x))
    private double calcCentralAngle(DPoint3 p1, DPoint3 p2, DPoint3 p3) {
        double r1sq = p1.x * p1.x + p1.y * p1.y;
        double r2sq = p2.x * p2.x + p2.y * p2.y;
        double r3sq = p3.x * p3.x + p3.y * p3.y;
        double a = (r3sq - r1sq) * (p2.y - p1.y) - (r2sq - r1sq) * (p3.y - p1.y);
        double b = 2.0 * ((p3.x - p1.x) * (p2.y - p1.y) - (p3.y - p1.y) * (p2.x - p1.x));
        if (Math.abs(b) < 1.0e-9) {
            return 0.0;
        }
        double x = a / b;
        double y;
        double y12 = p2.y - p1.y;
        double y13 = p3.y - p1.y;
        // Solves for y with whichever of p2 or p3 differs more from p1 in y. Both differences
        // being zero would make b zero, so the divisor is nonzero here.
        if (Math.abs(y12) > Math.abs(y13)) {
            y = (r2sq - r1sq - 2.0 * (p2.x - p1.x) * x) / 2.0 / y12;
        } else {
            y = (r3sq - r1sq - 2.0 * (p3.x - p1.x) * x) / 2.0 / y13;
        }
        double phi1 = Math.atan2(p1.y - y, p1.x - x);
        double phi2 = Math.atan2(p2.y - y, p2.x - x);
        double phi3 = Math.atan2(p3.y - y, p3.x - x);
        // arc angle > 0 if p2 is between phi1 and phi3 otherwise arc angle <= 0
        double angle21 = phi1 - phi2;
        if (angle21 < 0.0) {
            angle21 += 2.0 * Math.PI;
        }
        double angle31 = phi1 - phi3;
        if (angle31 < 0.0) {
            angle31 += 2.0 * Math.PI;
        }
        return angle21 < angle31 ? angle31 : angle31 - 2.0 * Math.PI;
    }

    /**
     * With no start point, offers atoms valid as flow sources. Afterwards it offers sinks valid
     * for the source: the bond between the two start atoms when the start is a pair, otherwise the
     * single start atom.
     */
    public MolAtom[] getPointableAtoms(Molecule m) {
        MolAtom[] src = getSourceAtoms();
        if (src == null) {
          return EFlowPlacementValidators.getValidSourceAtoms(m);
        }
        if (src.length == 2) {
        	return EFlowPlacementValidators.getValidSinkAtoms(m, src[0].getBondTo(src[1]));
         }
        return EFlowPlacementValidators.getValidSinkAtoms(m, src[0]);
    }
    
    /**
     * Same source/sink choice as getPointableAtoms, applied to bonds.
     */
    public MolBond[] getPointableBonds(Molecule m) {
        MolAtom[] src = getSourceAtoms();
        if (src == null) {
          return EFlowPlacementValidators.getValidSourceBonds(m);
        }
        if (src.length == 2) {
          return EFlowPlacementValidators.getValidSinkBonds(m, src[0].getBondTo(src[1]));
        }
        return EFlowPlacementValidators.getValidSinkBonds(m, src[0]);
    }
    
    /**
     * Atom pairs become targets only once a start point exists.
     */
    public boolean canPointToAtomPair() {
    	MPoint startPointLocation = getStartPoint();
        return startPointLocation != null;
    }

    public double getPointedAtomPairMinDstRatio() {
        return 0.3;
    }
    
    public double[] getAtomPairLocationWeights() {
    	return DEFAULT_ATOM_PAIR_LOCATION_WEIGHTS;
    }

    /**
     * Same source/sink choice as getPointableAtoms, applied to atom pairs.
     */
    public MolAtom[][] getPointableAtomPairs(Molecule m) {
        MolAtom[] src = getSourceAtoms();
        if (src == null) {
          return EFlowPlacementValidators.getValidSourceAtomPairs(m);
        }
        
        if(src.length==2)
        	return EFlowPlacementValidators.getValidSinkAtomPairs(m,src[0].getBondTo(src[1]));
        else
        	return EFlowPlacementValidators.getValidSinkAtomPairs(m,src[0]);
    }    
    
    private MolAtom[] getSourceAtoms() {
    	// Assumes the start point is an MAtomSetPoint, the only kind isValidStartPoint accepts.
    	MAtomSetPoint p = (MAtomSetPoint)getStartPoint();
        return p != null ? p.getAtoms() : null;    	
    }

    @Override
    protected MPolyline createLine(MPoint p1, MPoint p2) {
    	MEFlow proto = getEFlow();
    	MEFlow l = new MEFlow(p1, p2, proto.getNumElectrons());
    	// When the flow starts at an electron whose container can accept it, the container and
    	// electron indices are stored on both the prototype and the new flow. The container is
    	// then marked full for multi-electron flows, or only that electron is marked occupied.
    	if(p1 instanceof MElectron){
        	MElectronContainer container = MElectronContainer.getContainerOfMelectron((MElectron)p1);
        	if(container!=null && canBeConnected(l, container, (MElectron)p1)){
        		// The container index is its position among the containers collected for its atom;
        		// the electron index is its position within the container.
        		eflow.setBaseElectronContainerIndex(MElectronContainer.collectMElectronContainersOfAtom(container.getAtom()).indexOf(container));
        		eflow.setBaseElectronIndexInContainer(container.indexOf((MElectron)p1));
        		polyline = eflow;
        		l.setBaseElectronContainerIndex(MElectronContainer.collectMElectronContainersOfAtom(container.getAtom()).indexOf(container));
        		l.setBaseElectronIndexInContainer(container.indexOf((MElectron)p1));
        		if(l.getNumElectrons()>1) container.setContainerFull();
        		else container.setOccupied((MElectron)p1);
        	}
        }
        initLine(l);
        return l;
    }
    
    /**
     * A multi-electron flow needs exactly as many free electrons in the container as it moves; a
     * single-electron flow needs only its own electron to be free. E.g. a two-electron flow from a
     * container with one free electron is refused.
     */
    private boolean canBeConnected(MEFlow l, MElectronContainer container, MElectron electron){
    	if(l.getNumElectrons()>1){
    		return container.getFreeElectronCount()==l.getNumElectrons();
    	}else{
    		return container.isFree(electron); 
    	}
    }

    @Override
    protected MPolyline createLineBetween(DPoint3 p1, DPoint3 p2) {
    	// Temporary flow between plain points, carrying the prototype's electron count and
    	// properties.
    	MEFlow temp = new MEFlow(new MPoint(p1), new MPoint(p2), eflow.getNumElectrons());
    	eflow.copyProperties(temp);
    	return temp;
    }
    
    @Override
    protected void initLine(MPolyline pl) {
    	// Multiplies the saved angle by the sign the inherited init leaves; e.g. a saved 120 with
    	// a resulting -30 becomes -120.
    	double a = pl.getArcAngle();
    	super.initLine(pl);
        pl.setArcAngle(a * Math.signum(pl.getArcAngle()));

    	CTransform3D trot = getEditor().getPainter().getTransformations().getViewTransform();
    	double angle = pl.getArcAngle();
    	double sgn = Math.signum(angle);
    	angle = Math.abs(angle);
    	double l = pl.getArcRadius(trot) * Math.abs(angle * Math.PI / 180.0);
    	// Lengthens arcs whose radius times angle, in view coordinates, is under 2. Each pass cuts
    	// the gap to 360 degrees by 10%, e.g. 120 becomes 144, then 165.6.
    	while (l < 2.0) {
    		angle = 360.0 - ((360.0 - angle) * 0.9);
    		pl.setArcAngle(sgn * angle);
    		l = pl.getArcRadius(trot) * Math.abs(angle * Math.PI / 180.0);
    	}
    	setSkips(pl);
    	// Copies the base electron indices from the prototype, where createLine set them for flows
    	// starting at an electron.
    	if(pl instanceof MEFlow){
    		MEFlow efl = (MEFlow)pl;
    		efl.setBaseElectronContainerIndex(eflow.getBaseElectronContainerIndex());
    		efl.setBaseElectronIndexInContainer(eflow.getBaseElectronIndexInContainer());
    	}
    }

    private void setSkips(MPolyline pl){
        for (int i = 0; i < 2; i++) {
  			setSkipsForBeginOrEndPoint(pl, i);
  		}
    }
    
	/**
	 * The skip is 0.25 by default. At the end point (i = 1) with lone pairs or radicals shown on
	 * the sink atom, it is 0.85 for a single atom and 0.9 for a pair. An MEFlowBasePoint uses the
	 * single-atom value at the start and the pair value at the end; other point kinds are left
	 * unchanged.
	 */
	private void setSkipsForBeginOrEndPoint(MPolyline pl, int i) {
		boolean lonePairsAndRadicalsOn = checkLonePairsAndRadicalsAreOn(pl);
		double askip = i != 0 && lonePairsAndRadicalsOn ? 0.85 : 0.25;
		double bskip = i != 0 && lonePairsAndRadicalsOn ? 0.9: 0.25;
		MPoint p = pl.getPointRef(i, null);
		if(p instanceof MAtomSetPoint){
			MAtomSetPoint aset = (MAtomSetPoint)p;
			MolAtom[] atoms = aset.getAtoms();
			pl.setSkip(i, atoms.length == 1 ? askip : bskip);
		}else if(p instanceof MEFlowBasePoint){
			pl.setSkip(i, i==0 ? askip : bskip);
		}	
	}
    
    /**
     * True only for a flow whose sink is an atom carrying a lonePairCoords or radicalCoords
     * temporary object.
     */
    private boolean checkLonePairsAndRadicalsAreOn(MPolyline pl) {
		if(pl instanceof MEFlow){
			if(((MEFlow)pl).sinkIsAtom()){
				if(null != ((MEFlow)pl).getSinkAtom().getTemporaryObject("lonePairCoords") ||
					null != ((MEFlow)pl).getSinkAtom().getTemporaryObject("radicalCoords")){
					return true;
				}
			}			
		}
		return false;
	}

	@Override
    protected boolean isValidStartPoint(MPoint p) {
        if (!(p instanceof MAtomSetPoint)) {
            return false;
        }
        MAtomSetPoint pp= (MAtomSetPoint)p;
        MolAtom[] atoms = pp.getAtoms();
        // A two-atom start must be bonded and pass the S-group checks; isValidEndPoint skips the
        // bond test.
        if (atoms.length == 2) {
          if (atoms[0].isBoundTo(atoms[1])) {
            return isAcceptableAtomPair(atoms[0], atoms[1]);
          }
          return false;
        }
        return (atoms.length == 1) && !atomIsPartOfRgroupDefinition(atoms[0]);
    }

    @Override
    protected boolean isValidEndPoint(MPoint p) {
        if (!(p instanceof MAtomSetPoint)) {
            return false;
        }
        MAtomSetPoint pp= (MAtomSetPoint)p;
        MolAtom[] atoms = pp.getAtoms();
        if (atoms.length == 2) {
            return isAcceptableAtomPair(atoms[0], atoms[1]);
        }
        return (atoms.length == 1) && !atomIsPartOfRgroupDefinition(atoms[0]);
    } 
    
    /**
     * Climbs to the topmost parent graph. The atom belongs to an R-group definition when that root
     * is an RgMolecule and rgroupIndexOf returns a nonnegative index.
     */
    private boolean atomIsPartOfRgroupDefinition(MolAtom atom) {
    	MoleculeGraph m = atom.getParent();
    	while (m != null && m.getParent() != null) m = m.getParent();
    	if (m != null && m instanceof RgMolecule) {
    		return ((RgMolecule)m).rgroupIndexOf(atom) >= 0;
    	}
    	return false;
    }
    
	@Override
	protected void calculatePointedObjects(double x, double y) {
		if (startPoint != null) {
			return;
		}
		double[] dist = new double[1];
		pointedMObject = findObjectAt(x, y, dist);
		// A container is a target only with at least two points and two free electrons. A hit on
		// one of its electrons narrows the target to that electron. The target is dropped unless
		// its container is entirely free.
		if (pointedMObject instanceof MElectronContainer) {
			if (((MElectronContainer) pointedMObject).getPointRefCount() < 2
					|| ((MElectronContainer) pointedMObject).getFreeElectronCount() < 2) {
				pointedMObject = null;
				return;
			}
		}
		if (pointedMObject != null && dist[0] != 0) {
			MObject o = getPointedPointOfMObject(pointedMObject, x, y);
			if (o instanceof MElectron) {
				pointedMObjectParent = pointedMObject;
				pointedMObject = o;
			}
		}
		if ((pointedMObject instanceof MElectronContainer && !((MElectronContainer) pointedMObject).isContainerFree())
				|| (pointedMObjectParent instanceof MElectronContainer && !((MElectronContainer) pointedMObjectParent)
						.isContainerFree())) {
			pointedMObject = null;
			pointedMObjectParent = null;
		}
	}

    /**
     * Atoms in the same S-group, or both outside any S-group, always pass. A non-superatom S-group
     * on the first atom rejects the pair; one on the second does not. Each superatom group
     * requires its atom to be the group's attach atom and among its bound attach atoms.
     */
    private static boolean isAcceptableAtomPair(MolAtom a1, MolAtom a2) {
      Sgroup sg1 = getSgroupContaining(a1);
      Sgroup sg2 = getSgroupContaining(a2);
      if (sg1 == sg2) {
        return true;
      }
      if (sg1 != null) {
          if (!(sg1 instanceof SuperatomSgroup)) {
              return false;
          }
          SuperatomSgroup ssg = (SuperatomSgroup)sg1;
          MolAtom aa = ssg.findAttachAtom();
          if (aa != a1) {
              return false;
          }
      }
      if (sg2 != null && sg2 instanceof SuperatomSgroup) {
          SuperatomSgroup ssg = (SuperatomSgroup)sg2;
          MolAtom aa = ssg.findAttachAtom();
          if (aa != a2) {
              return false;
          }
      }
      boolean acceptable = true;
      if ((sg1 != null) && (sg1 instanceof SuperatomSgroup)) {
          acceptable &= Arrays.asList(((SuperatomSgroup)sg1).getBoundAttachAtoms()).contains(a1);
      }
      if ((sg2 != null) && (sg2 instanceof SuperatomSgroup)) {
          acceptable &= Arrays.asList(((SuperatomSgroup)sg2).getBoundAttachAtoms()).contains(a2);
      }
      return acceptable;
    }
        
    private static Sgroup getSgroupContaining(MolAtom a) {
      // An atom without a parent belongs to no S-group; the cast assumes the parent is a Molecule.
      return a.getParent() == null ? null : 
        ((Molecule)a.getParent()).findSgroupContaining(a);
     }    
    
    /**
     * Writes only a version byte; readObject rejects any version above 0.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
    }

    private void readObject(ObjectInputStream ois) throws IOException {
        int version = ois.readByte();
        if (version > 0) {
        	throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
    }
}
