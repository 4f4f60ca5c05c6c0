/*
 * Turns a 3D molecule or its shape data into an AlignmentMolecule whose nodes, anchors and degrees
 * of freedom the shape alignment works on. The public create(Molecule, DegreeOfFreedomType) checks
 * the input, standardizes it with the configured coloring scheme and passes it to a private
 * create. That method builds the node set, picks anchor atoms by graph distance and marks their
 * nodes as selected anchors. It then returns either a rigid molecule or one from
 * FlexibleMoleculeGenerator, which finds rotatable bonds, keeps small rings rigid, swaps one bond
 * of each loose ring for distance constraints and adds dihedrals and proximity pairs. The
 * factory's fields hold the settings read on each call, plus the last result molecule.
 */
package beldetia.marvin.alignment;

import beldetia.core.util.BondTable;
import beldetia.marvin.alignment.AlignmentProperties.ColorNotSpecifiedCase;
import beldetia.marvin.alignment.AlignmentProperties.ColoringScheme;
import beldetia.marvin.alignment.AlignmentProperties.DegreeOfFreedomType;
import beldetia.marvin.alignment.AlignmentProperties.NodeType;
import beldetia.marvin.alignment.AlignmentProperties.OrientationAnchor;
import beldetia.marvin.alignment.AlignmentProperties.ProximityPotentialType;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.logging.Logger;

/**
 * Creates the data processed by the Shape Alignment:
 * the standardized molecule, the node set and the selected set of the nodes.<br>
 */
public class AlignmentMoleculeFactory {

	/**
	 * Callbacks used only while distance ranges are computed: bounds are set and start is called
	 * before the pair loop, setProgress is called once per node pair, and stop is called at the
	 * end.
	 */
	public static interface ProgressBarInterface {
		void start();
		void stop();
		void setProgress(final int progress);
		void setMessage(final String message);
		void setMinimum(final int minimum);
		void setMaximum(final int maximum);
	}

	
	
	/*
	 * For rings that would otherwise be flexible, a distance potential is used:
	 * - removed ring bonds are substituted with a stiff quadratic constraint
	 */
	final static double VDW_SCALE = 1.0; 
	/**
	 * Weight given to the QuadraticPotential that replaces each removed ring bond; its rest length
	 * is the distance measured when the constraint is made.
	 */
	final static double RING_CONSTRAINT_WEIGHT = 300;
	/**
	 * Tolerance handed to the same QuadraticPotential as RING_CONSTRAINT_WEIGHT.
	 */
	final static double RING_CONSTRAINT_TOLERANCE = 0.01;
	/**
	 * Weight given to the simple and Gaussian proximity potentials in setUpProxy; the complex
	 * potential takes no weight.
	 */
	final static double PROX_WEIGHT = 4.0;
	/**
	 * Default threshold: a ring becomes tweakable only when it has strictly more rotatable bonds
	 * than this, so with 4 a ring with 5 rotatable bonds qualifies and one with 4 is made rigid.
	 */
	final static int DEFAULT_ROTATABLE_BOND_COUNT_IN_RINGS = 4; 
	/**
	 * Default ring size limit: rings with fewer atoms have all their bonds made rigid, and
	 * NodeSum.create also receives this value.
	 */
	final static int DEFAULT_FLEXIBLE_RING_SIZE = 8;

	private NodeType nodeType = NodeType.SPHERIC;
	private ColoringScheme coloringScheme = ColoringScheme.EXTENDED_ATOMTYPES;
	private ColorNotSpecifiedCase colorNotSpecifiedCase = ColorNotSpecifiedCase.ACCEPT_ONLY_SAME;

	/**
	 * Read by setUpTweakableRings as the rotatable bond count a ring must exceed.
	 */
	private int flexibleRingRotatableBondCount = DEFAULT_ROTATABLE_BOND_COUNT_IN_RINGS;
	private int flexibleRingSize = DEFAULT_FLEXIBLE_RING_SIZE;

	/**
	 * Read only by create(StandardizedMolecule, DegreeOfFreedomType); createFixedAndFlexible
	 * always passes false.
	 */
	private boolean createRingCenters = true;
	
	/**
	 * Chooses which atoms createOrientationAnchors returns as anchor nodes.
	 */
	private OrientationAnchor orientationAnchorType = OrientationAnchor.MAX_DISTANCE_WITH_CENTER;
	private ProximityPotentialType proximityPotType = ProximityPotentialType.PROX_SIMPLE;
	/**
	 * When true, each create also computes min and max distances for every pair of selected nodes.
	 */
	private boolean generateDistanceRanges = false;
	/**
	 * Passed as the third argument of StandardizedMolecule.create in create(Molecule,
	 * DegreeOfFreedomType).
	 */
	private boolean useAllAtoms = false;
	/**
	 * Overwritten by every create with a Molecule made from the standardized shape data, so it
	 * always reflects the most recent call.
	 */
	private Molecule resultMolecule;
	
	
	/**
	 * @deprecated removed functionality
	 */
	@Deprecated
	public void setAromatize(final boolean aromatize) {
	}

	/**
	 * @deprecated removed functionality
	 */
	@Deprecated
	public void setDehidrogenize(final boolean dehidrogenize) {
	}

	/**
	 * @deprecated removed functionality
	 */
	@Deprecated
	public void setForcedFlexible(final boolean forcedFlexible) {
	}

	/**
	 * @deprecated removed functionality
	 */
	@Deprecated
	public void setUseOriginal(final boolean useOriginal) {
	}
	

	/**
	 * Also used by FlexibleMoleculeGenerator to log dihedrals skipped because of a linear bond
	 * angle.
	 */
	private static Logger log = Logger.getLogger(AlignmentMoleculeFactory.class.getName());
	

	public AlignmentMoleculeFactory() {
	}
	
	
	/**
	 * Creates the molecule (and the nodes, dihedrals, etc.)
	 * with the degree of freedom specified by the flags.
	 * 
	 * @param m 3D molecule
	 * @param enableTranslateAndRotate translate and rotate flag
	 * @param flexible flexible flag
	 * @return the alignment molecule
	 */
	@Deprecated
	public AlignmentMolecule generate(final int molID, final Molecule m, final boolean enableTranslateAndRotate, final boolean flexible) throws AlignmentException {
		// Passes 0 as cdID; the five-argument generate never reads that value.
		return generate(0, molID, m, enableTranslateAndRotate, flexible);
	}
	
	@Deprecated
	public byte[] generateData(final int molID, final Molecule m, final boolean enableTranslateAndRotate, final boolean flexible) throws AlignmentException {
		// Builds the molecule with the same flag mapping as generate, then serializes it.
		final AlignmentMolecule am = generate(molID, m, enableTranslateAndRotate, flexible);
		return am.toData();
	}

	/**
	 * Scans bonds in order and throws on the first triple bond; molecules without one pass
	 * untouched.
	 */
	void dieIfTripleBond(final Molecule m) throws AlignmentException{
		for(final MolBond mb : m.getBondArray()){
			if(mb.getType() == MolBond.TRIPLE){
				throw new AlignmentException("Cannot handle triple bonds yet.");
			}
		}
	}
	
	
	public ProgressBarInterface getProgressBar() {
		return progressBar;
	}
	public void setProgressBar(final ProgressBarInterface progressBar) {
		this.progressBar = progressBar;
	}
	private ProgressBarInterface progressBar;
	/**
	 * Optional force field: when set, it is initialized with each new molecule and replaces the
	 * built-in proximity potentials for flexible molecules.
	 */
	private ForceFieldInterface ffi;
	
	void setForceFieldPotential(final ForceFieldInterface ffi){
		this.ffi = ffi;
	}
	
	public AlignmentMolecule create(final ShapeData shapeData, final DegreeOfFreedomType df){
		// Wraps the shape data as it is, so coloringScheme and useAllAtoms are not applied on this
		// path.
		return create(new StandardizedMolecule(shapeData), df);
	}
	
	private AlignmentMolecule create(final StandardizedMolecule sm, final DegreeOfFreedomType df){
		// Maps the type to three flags: fixed only for FIXED, flexible for both
		// TRANSLATE_ROTATE_FLEXIBLE types, extra flexibility only for the _EXTRA type. For
		// example, TRANSLATE_ROTATE gives not fixed and not flexible.
		return create(sm, df == DegreeOfFreedomType.FIXED, 
				df == DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE || df == DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE_EXTRA,
				df == DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE_EXTRA, createRingCenters);
	}
	
	AlignmentMolecule createFixedAndFlexible(final Molecule m) {
		// Standardizes with true as the third argument, then builds a fixed molecule with extra
		// flexibility and without ring centers.
		final StandardizedMolecule sm = StandardizedMolecule.create(m, coloringScheme, true);
		return create(sm, true, true, true, false);
	}
	
	private AlignmentMolecule create(final StandardizedMolecule sm, final boolean fix, final boolean flexible, 
			final boolean extraFlexible, final boolean createRingCenters){
		final ShapeData shapeData = sm.getCurrentShapeData();
		if(ffi != null){
			// The force field is initialized before nodes are built so that a flexible generator
			// created below can use it.
			ffi.init(shapeData.toMolecule());
		}
		this.resultMolecule = shapeData.toMolecule();
		final NodeSum nodes = NodeSum.create(shapeData, nodeType, flexibleRingSize, createRingCenters, colorNotSpecifiedCase);
		final NodeColor color = nodes.getColor();
		// Anchors are atom indices and are used directly as node indices, so atomic nodes must sit
		// at the index of their atom; createRingConstr checks the same layout.
		final int[] anchors = createOrientationAnchors(orientationAnchorType, shapeData);
		final ShapeElementAtomic[] shapeNodes = new ShapeElementAtomic[anchors.length];
		for(int i=0; i<anchors.length; i++){
			final ShapeElementAtomic n = (ShapeElementAtomic)nodes.get(anchors[i]);
			shapeNodes[i] = n;
			// A node's type is relabelled as an anchor type only if it does not carry one already,
			// so repeated anchors are not relabelled twice.
			if(!color.isAnchor(n.getType())){
				final int t = color.labelAsAnchor(n.getType());
				n.setType(t);
			}
			// Selected nodes are the ones later used for distance ranges and for the selected
			// proximity pairs.
			n.setSelected(true);
		}
		try {
			AlignmentMolecule am = null;
			// Non-flexible types skip rotatable bond detection entirely.
			if(!flexible){
				am = new AlignmentMolecule(nodes, shapeNodes, sm);
			}else{
				final FlexibleMoleculeGenerator flexGen = new FlexibleMoleculeGenerator(ffi, 
						proximityPotType, extraFlexible, flexibleRingSize, flexibleRingRotatableBondCount);
				am = flexGen.generate(sm, nodes, shapeNodes);
			}
			// The argument is true for every type except FIXED; variables must exist before the
			// degree-of-freedom iterator is created on the next line.
			am.initVariables(!fix);
			am.createDFIterator();
			if(generateDistanceRanges) {
				generateDistancerangeTo(am);
			}
			return am;		
		} catch (final AlignmentException l) {
			// Rethrown unchecked so the public create methods need not declare AlignmentException.
			throw new IllegalStateException(l);
		}
	}
	
	
	/**
	 * Returns atom indices of the chosen anchors; NOTHING yields an empty array, so no node gets
	 * selected.
	 */
	private int[] createOrientationAnchors(final OrientationAnchor shape, final ShapeData sd) {
		final Molecule resultMolecule = sd.toMolecule();
		final int[] shapePoints;
		switch (shape) {
		case MAX_DISTANCE:
			shapePoints = maxDistanceOnGraph(resultMolecule);
			break;
		case MAX_DISTANCE_WITH_CENTER:
			shapePoints = AlignmentMoleculeFactory.maxDistanceAndCenterOnGraph(resultMolecule);
			break;
		case MAX_4_DISTANT_POINTS:
			shapePoints = getSel2D(resultMolecule);
			break;
		case NOTHING:
			shapePoints = new int[0];
			break;
		default:
			throw new AssertionError("Unknown OrientationAnchor type");
		}
		return shapePoints;
	}
	
	
	@Deprecated
	public AlignmentMolecule generate(final int cdID, final int molID, final Molecule m, final boolean enableTranslateAndRotate, final boolean flexible) throws AlignmentException {
		// Without translation and rotation the result is FIXED whatever the flexible flag says;
		// with it, flexible picks TRANSLATE_ROTATE_FLEXIBLE and otherwise TRANSLATE_ROTATE.
		DegreeOfFreedomType df = DegreeOfFreedomType.FIXED;
		if(enableTranslateAndRotate){
			df = flexible ? DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE : DegreeOfFreedomType.TRANSLATE_ROTATE;
		}
		return create(m, df);
	}
	
	private void generateDistancerangeTo(final AlignmentMolecule am) throws AlignmentException {
		// Existing ranges are kept and the whole step, including the state refresh below, is
		// skipped.
		if(am.getStandardizedMol().getCurrentShapeData().hasDistanceRanges()) {
			return;
		}    		
		double[] mins = null;
		double[] maxs = null;
		final ShapeElementNode[] selectedNodes = am.getNodes().getSelectedNodes();
		// Number of unordered pairs: with 4 selected nodes, 4*3/2 = 6 slots, filled in order
		// (0,1),(0,2),(0,3),(1,2),(1,3),(2,3).
		final int l = selectedNodes.length * (selectedNodes.length - 1) / 2;
		// With no selected nodes both arrays stay null and are stored as null.
		if (selectedNodes.length > 0) {
			mins = new double[l];
			maxs = new double[l];
			if (progressBar != null){
				final int max = (int)((selectedNodes.length) * (selectedNodes.length - 1) / 2.0);
				progressBar.setMinimum(0);
				progressBar.setMaximum(max);
				progressBar.start();
			}
			final MinMaxDistance mm = new MinMaxDistance();
			mm.setStepLimit(4);
			mm.setMolecule(am);

			int pos = 0;

			for (int i = 0; i < selectedNodes.length - 1; i++) {
				for (int j = i + 1; j < selectedNodes.length; j++) {
					// The search map is cleared for each pair so no state carries over from the
					// previous pair.
					mm.resetMap();
					mm.setNode1(selectedNodes[i]);
					mm.setNode2(selectedNodes[j]);
					if (progressBar != null) {
						double max = ((selectedNodes.length) * (selectedNodes.length-1)) / 2.;
						// Progress is a truncated percentage of pairs done, for example pos 3 of 6
						// pairs gives 50.
						final int progress = (int)((pos/max)*100);
						progressBar.setProgress(progress);
					}
					double rmax = mm.calcMaxDist();
					double rmin = mm.calcMinDist();
					// Swapped so that the stored minimum never exceeds the stored maximum,
					// whichever order the two searches returned.
					if (rmin > rmax) {
						final double d = rmax;
						rmax = rmin;
						rmin = d;
					}
					mins[pos] = rmin;
					maxs[pos] = rmax;
					pos++;
				}
			}
		}

		if (progressBar != null)
			progressBar.stop();

		// Stored on the current shape data, which is what the early return above checks on later
		// calls.
		am.getStandardizedMol().getCurrentShapeData().setDistanceData(mins, maxs);
		// MinMaxDistance was given am itself, so the original coordinates are restored before the
		// derived products, iterator and ring centers are rebuilt from them.
		am.resetToOriginalCoordinates();
		am.updateGaussianProducts();
		am.updateIterator();
		am.updateRingCenters();
		if (!am.isRigid()) {
			// Any molecule that is not rigid is assumed to be a FlexibleMolecule, which is the
			// only non-rigid type the generator returns.
			final FlexibleMolecule fm = (FlexibleMolecule)am;
			fm.updateConstraints();
			fm.updateDihedrals();
		}

	}

	public AlignmentMolecule create(final Molecule m, final DegreeOfFreedomType df) {
		// Only 3D input is accepted; anything else fails with IllegalArgumentException before
		// standardization.
		if (m.getDim() != 3){
			throw new IllegalArgumentException("Molecule is not 3D");
		}
		// Input with more than one fragment is rejected, whatever degree of freedom is requested.
		if (m.getFragCount(1) > 1){
			throw new IllegalArgumentException("Molecule with multiple fragments cannot be treated flexible. "
					+ "Please remove fragments leaving only one. Consider standardization:keepLargestFragment");
		}
		if(ffi != null){
		}
		return create(StandardizedMolecule.create(m, coloringScheme, useAllAtoms), df);
	}
	
	
	/**
	 * Flip to create ring centers.
	 * @param createRingCenters
	 */
	void setCreateRingCenters(final boolean createRingCenters) {
		this.createRingCenters = createRingCenters;
	}
	
	public boolean isCreateRingCenters() {
		return createRingCenters;
	}

	/**
	 * Sets how nodes with unspecified color are matched.
	 * @param ncase 
	 */
	public void setNotSpecCase(final ColorNotSpecifiedCase ncase) {
		this.colorNotSpecifiedCase = ncase;
	}


	void setShape(final OrientationAnchor shape) {
		this.orientationAnchorType = shape;
		
	}

	public void setGenerateDistanceRanges(final boolean generateDistanceRanges) {
		this.generateDistanceRanges = generateDistanceRanges;
	}


	void setProximityPotType(final ProximityPotentialType proximityPotType) {
		this.proximityPotType = proximityPotType;
	}

	public void setFlexibleRingRotatableBondCount(final int rotatableBondsInRings){
		this.flexibleRingRotatableBondCount = rotatableBondsInRings;
	}
	
	public void setFlexibleRingSize(final int flexibleRingSize){
		// Guava throws IllegalArgumentException for sizes up to 4, so 4 is rejected and 5 is
		// accepted.
		Preconditions.checkArgument(flexibleRingSize > 4, "A flexible ring must have at least 5 atoms.");
		this.flexibleRingSize = flexibleRingSize;
	}

	public void setNodeType(final NodeType nodeType){
		this.nodeType = nodeType;
	}

	public void setColor(final ColoringScheme color) {
		this.coloringScheme = color;
	}
	
	public NodeColor getColor() {
		// Builds a new NodeColor on each call from the current settings; it is separate from the
		// color object held by NodeSum.
		final NodeColor nc = NodeColor.create(coloringScheme);
		nc.setNotSpec(colorNotSpecifiedCase);
		return nc;
	}

	NodeType getNodeType() {
		return this.nodeType;
	}
	
	/**
	 * @deprecated Removed functionality
	 */
	@Deprecated
	public boolean isAromatize() {
		return false;
	}

	/**
	 * @deprecated Removed functionality
	 */
	@Deprecated
	public boolean isDehidrogenize() {
		return false;
	}

	
	public boolean isGenerateDistanceRanges() {
		return this.generateDistanceRanges;
	}

	ProximityPotentialType getProximityPotType() {
		return proximityPotType;
	}

	OrientationAnchor getShape() {
		return orientationAnchorType;
	}
	
	
	public int getFlexibleRingRotatableBondCount(){
		return this.flexibleRingRotatableBondCount;
	}
	
	public int getFlexibleRingSize() {
		return this.flexibleRingSize;
	}

	/**
	 * Scans every atom pair by shortest-path bond count and keeps the first pair with the largest
	 * distance, since ties do not replace it. With fewer than two atoms the loops never run and
	 * {0, 0} is returned.
	 */
	static int[] maxDistanceOnGraph(final Molecule m){
		final ShortestPath sp = new ShortestPathImpl(m);
		final int[] ret = new int[2];
		int max = -1;
		for(int i=0; i<m.getAtomCount()-1; i++){
			for(int j=i+1; j<m.getAtomCount(); j++){
				final int curr = sp.distanceOf(i, j);
				if(max == -1 || curr > max){
					max = curr;
					ret[0] = i;
					ret[1] = j;
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * Picks the same farthest pair as maxDistanceOnGraph and adds, as the third anchor, the path
	 * element at index length/2, for example index 2 of a 5-element path.
	 */
	static int[] maxDistanceAndCenterOnGraph(final Molecule m){
		final ShortestPath sp = new ShortestPathImpl(m);
		final int[] ret = new int[3];
		int max = -1;
		for(int i=0; i<m.getAtomCount()-1; i++){
			for(int j=i+1; j<m.getAtomCount(); j++){
				final int curr = sp.distanceOf(i, j);
				if(max == -1 || curr > max){
					max = curr;
					ret[0] = i;
					ret[1] = j;
				}
			}
		}
		final int[] path = sp.pathBetween(ret[0], ret[1]);
		ret[2] = path[path.length / 2];
		return ret;
	}
	
	public void setUseAllAtoms(final boolean useAllAtoms){
		this.useAllAtoms  = useAllAtoms;
	}

	/**
	 * Holds the working state of one flexible build; generate resets or replaces every field it
	 * uses, and a new generator is created for each create call.
	 */
	private static class FlexibleMoleculeGenerator {
		private ArrayList<MolecularConstraint> ringConstraints;
		private ArrayList<Dihedral> dihedrals;
		/**
		 * Copy of the neighbour lists; it is never modified, so it still contains bonds later
		 * replaced by ring constraints.
		 */
		private int[][] ctab;
		/**
		 * Clone of the molecule's bond table; replaced ring bonds are set to -1 here, so traversal
		 * and rotatable lookups then treat them as absent.
		 */
		private BondTable btab;
		private RotatableBondDetector rota;
		/**
		 * Indexed by bond index; a set bit means the bond can carry a dihedral.
		 */
		private final BitSet rotatableBonds = new BitSet();
		/**
		 * Atom indices touched by any ring constraint; pairs with both atoms in it are left out of
		 * the proximity set.
		 */
		private final BitSet ringConstraintMember = new BitSet(); // atoms taking part in ring constraints
		/**
		 * For each atom, the indices of the SSSR rings containing it.
		 */
		private int[][] sssri;
		/**
		 * One entry per SSSR ring, non-null only for rings left tweakable after
		 * setUpTweakableRings.
		 */
		private RingProp[] ringP;
		/**
		 * Bonds between members of the same ring center; these may never be replaced by a
		 * constraint.
		 */
		private BitSet nonDeletables;
		/**
		 * Atom-by-atom matrix holding the dihedral index of each rotatable bond in both
		 * directions, -1 elsewhere.
		 */
		private int[][] btabForDihedrals;
		private ShapeData shapeData;
		private NodeSum nodes;
		private final ProximityPotentialType proximityPotType;
		private final ForceFieldInterface ffi;
		/**
		 * Receives the extraFlexible flag and passes it to RotatableBondDetector.
		 */
		private final boolean forcedFlexible;
		private final int flexibleRingSize;
		private final int flexibleRingRotatableBondCount;

		FlexibleMoleculeGenerator(final ForceFieldInterface ffi, final ProximityPotentialType proximityPotType, 
				final boolean forcedFlexible, final int flexibleRingSize, final int flexibleRingRotatableBondCount){			
			this.forcedFlexible = forcedFlexible;
			this.proximityPotType = proximityPotType;
			this.ffi = ffi;
			this.flexibleRingSize = flexibleRingSize;
			this.flexibleRingRotatableBondCount = flexibleRingRotatableBondCount;
		}


		//original atom sequence count
		private boolean isAtomSeq(final int a) {
			// True only for indices inside the shape data's atom range.
			return a >= 0 && a < shapeData.getAtomCount();
		}

		/**
		 * check all bonds included in ring centers. These bonds are rigid!
		 */
		private BitSet markMemberOfARingCenter(final NodeSum gs) {
			// For each pair of members of a ring center, marks their direct bond, or else both
			// bonds through a shared neighbour, such as atoms two apart in a ring. Pairs farther
			// apart are not marked.
			final BitSet ret = new BitSet();
			for (int i=0;i<gs.size();i++){
				if (gs.get(i) instanceof ShapeElementRingCenter) {
					final ShapeElementAtomic a[] = ((ShapeElementRingCenter)gs.get(i)).getMembers();
					for (int j=0;j<a.length-1;j++){
						final int bj = a[j].getFirstAtomSeq();
						for (int k=j+1;k<a.length;k++){
							final int bk = a[k].getFirstAtomSeq();
							final int bondIndex = btab.getBondIndex(bj, bk);
							final int ci;
							if(bondIndex > -1){
								ret.set(bondIndex, true);
							}else
								if((ci = commonNeihgbor(bj, bk)) != -1){
									ret.set(btab.getBondIndex(bj,ci), true);
									ret.set(btab.getBondIndex(bk,ci), true);
								}
						}
					}
				}
			}
			return ret;
		}

		/**
		 * Returns the first atom found in both neighbour lists, or -1 if there is none; removed
		 * bonds are not filtered out, since this runs before any are removed.
		 */
		private int commonNeihgbor(final int i, final int j){
			for(int k=0; k<ctab[i].length; k++){
				for(int l=0; l<ctab[j].length; l++){
					if(ctab[i][k] == ctab[j][l]){
						return ctab[i][k];
					}
				}
			}
			return -1;
		}

		AlignmentMolecule generate(final StandardizedMolecule sm, final NodeSum nodes, final ShapeElementNode[] shapeNodes){
			this.shapeData = sm.getCurrentShapeData();
			this.nodes = nodes;
			ringConstraints = new ArrayList<MolecularConstraint>();
			dihedrals = new ArrayList<Dihedral>();
			final Molecule resultMolecule = shapeData.toMolecule();
			btab = BondTable.cloneBondTable(resultMolecule.getBondTable());
			ctab = MolGeom.arrayCopy(resultMolecule.getCtab());
			rota = new RotatableBondDetector(resultMolecule, forcedFlexible);
			// Dense matrix of atomCount squared ints, for example 10,000 entries for 100 atoms,
			// filled with -1 below.
			btabForDihedrals = new int[resultMolecule.getAtomCount()][resultMolecule.getAtomCount()];
			for (final int[] btabForDihedral : btabForDihedrals) {
				Arrays.fill(btabForDihedral, -1);
			}
			final RingDetector top = new RingDetectorImpl(resultMolecule);
			rotatableBonds.clear();
			ringConstraintMember.clear();
			// Every bonded pair is checked once, with b below c, and its bond flag is stored by
			// bond index.
			for (int b=0;b<resultMolecule.getAtomCount()-1;b++){
				for (int c=b+1;c<resultMolecule.getAtomCount();c++){
					//mark the bond if it is rotatable
					calcRotatableBond(b,c);
				}//next c
			}//next b
			// Ring handling runs only if some bond is rotatable, and it may clear all of them,
			// hence the second check.
			if (rotatableBonds.cardinality() > 0) {			//rings
				setUpTweakableRings(resultMolecule);
				if(rotatableBonds.cardinality() > 0){
					for (int b=0;b<resultMolecule.getAtomCount()-1;b++){
						for (int c=b+1;c<resultMolecule.getAtomCount();c++){
							// The btab test must come first: bonds removed for ring constraints
							// have index -1, and looking up -1 in the BitSet would throw.
							if (btab.getBondIndex(b,c) >= 0 && isRotatableBond(b, c)){								//one TorsionDegreeOfFreedom, they are flexible
								// rotC is the atom set on c's side of the bond and rotB the set on
								// b's side; neither includes b or c.
								final BitSet rotC = getAtomsToRotate(b,c);
								final BitSet rotB = getAtomsToRotate(c,b);
								// Reference atoms for the dihedral are the first enabled,
								// still-bonded neighbours other than the bond partner.
								final int bb = getNeigh(b,c);
								final int cc = getNeigh(c,b);
								if (bb == -1 || cc == -1){
									continue;
								}
								if (!isAtomSeq(bb) || !isAtomSeq(b) || !isAtomSeq(c) || !isAtomSeq(cc)){
									throw new IllegalStateException();
								}
								// Both sides plus the two bond atoms must cover the molecule
								// exactly. For example, 10 atoms with sides of 4 and 4 pass; a
								// surviving ring path would put atoms on both sides and fail.
								if (rotC.cardinality()+rotB.cardinality()+2 != resultMolecule.getAtomCount()){
									final String s = "Dihedral atomcount mismatch:\nb: "+b+" c: "+c+"\nrotB: "+rotB+"\nrotC: "+rotC;
									throw new IllegalStateException(s);
								}
								// A bond with no atoms to move on one side gives no useful torsion
								// and is skipped.
								if ((rotB.cardinality() > 0) && (rotC.cardinality() > 0)){						//non single terminal atom at one side
									// Ring center node indices are added to the same sets, which
									// works because atomic node indices equal atom indices.
									tryToAddRingCentersTo(rotB, b);
									tryToAddRingCentersTo(rotC, c);
									try {
										final Dihedral d = new Dihedral(bb,b,c,cc,rotB,rotC, nodes, 2);
										// Bonds that lie in a ring are excluded from
										// randomization.
										d.setDisableForRandomize(top.isRingBond(btab.getBondIndex(b,c)));
										dihedrals.add(d);
										final int pos = dihedrals.size()-1;
										btabForDihedrals[b][c] = pos;
										btabForDihedrals[c][b] = pos;
									} catch (final MolGeom.LinearBondAngleException l) {
										log.info(l.getMessage());
									}
								}
							}
						}//next c
					}//next b
				}
			}
			// Throws if a rotatable bond joins two members of one ring center.
			checkFlexiblePathInRingCenterBonds();
			final AlignmentMolecule ret;
			// Without any dihedral a rigid molecule is returned even for flexible types, and any
			// ring constraints made are dropped.
			if (dihedrals.isEmpty()){
				ret = new AlignmentMolecule(nodes, shapeNodes, sm);
			}else{
				final FlexibleMolecule f = new FlexibleMolecule(nodes, sm, shapeNodes, dihedrals, ringConstraints, 
						btabForDihedrals);
				setUpProxy(f);
				ret = f;
			}
			return ret;
		}

		/**
		 * Adds each ring center whose members all lie on this side. A center that is only partly
		 * here is accepted only if adding the bond atom bat completes it, for example 5 of 6 ring
		 * atoms plus bat; otherwise it throws.
		 */
		private void tryToAddRingCentersTo(final BitSet b, final int bat){
			final BitSet tmp = new BitSet();
			final NodeSum gs = /*last ring centers*/nodes;
			// Ring centers are the last getRingCenterCount nodes.
			final int start = gs.size()-gs.getRingCenterCount();
			for(int i = start; i < gs.size(); i++){
				tmp.clear();
				final ShapeElementRingCenter mu = (ShapeElementRingCenter)gs.get(i);
				mu.markAtoms(tmp);
				final int atomCountOfTheRingCenter = tmp.cardinality();
				tmp.and(b);
				if(tmp.cardinality() == atomCountOfTheRingCenter){
					b.set(i);
				}else if(tmp.cardinality() != 0){
					tmp.set(bat);
					if(tmp.cardinality() != atomCountOfTheRingCenter){
						System.err.println(tmp);
						System.err.println(mu.toString());
						throw new IllegalStateException("Ring node members are tweaked");
					}
					b.set(i);
					b.set(mu.getFirstAtomSeq(), true);
				}
			}
		}

		/**
		 * Returns the first neighbour other than not that is still bonded in btab and enabled, or
		 * -1 if there is none.
		 */
		private int getNeigh(final int i, final int not){
			for(int j=0; j<ctab[i].length; j++){
				final int n = ctab[i][j];
				if(n != not && btab.getBondIndex(i, n) != -1 && shapeData.isEnabled(n)){
					return ctab[i][j];
				}
			}
			return -1;
		}

		/**
		 * Depth-first walk over bonds still present in btab, so removed ring bonds are never
		 * crossed; atoms already marked in visited block the walk.
		 */
		private void traverseOnBonds(final int atom, final BitSet visited) {
			for(int i = 0; i < ctab[atom].length; i++) {
				if (btab.getBondIndex(atom, ctab[atom][i]) != -1) {
					final int neigh = ctab[atom][i];
					if (!visited.get(neigh)) {
						visited.set(neigh, true);
						traverseOnBonds(neigh, visited);
					}
				}
			}
		}


		/**
		 * Check if a node within a ring center has a rotatable bond to a neighbor within
		 * the same ring center.
		 * 
		 * All atoms/bonds within the ring centers must be rigid.
		 */
		private void checkFlexiblePathInRingCenterBonds(){
			// The bound stops before the last node, so a ring center at the final index is not
			// checked here.
			for (int i=0;i<nodes.size()-1;i++){
				if (getNode(i) instanceof ShapeElementRingCenter) {
					final ShapeElementAtomic a[] = ((ShapeElementRingCenter)getNode(i)).getMembers();
					for (int j=0; j<a.length-1; j++){
						for (int k=j+1; k<a.length; k++){
							final int pos = btab.getBondIndex(a[j].getFirstAtomSeq(), a[k].getFirstAtomSeq());
							if(pos > -1 && rotatableBonds.get(pos)){
								throw new IllegalStateException("Flexible path found at ring center bonds");
							}
						}
					}
				}
			}
		}

		/**
		 * Marking both atoms first stops the walk from crossing back over the bond; both are then
		 * cleared. For the chain 0-1-2-3, getAtomsToRotate(1, 2) gives {3}.
		 */
		private BitSet getAtomsToRotate(final int atom2, final int atom3) {
			final BitSet visited = new BitSet(shapeData.getAtomCount());
			visited.set(atom2, true);
			visited.set(atom3, true);
			traverseOnBonds(atom3, visited);
			visited.set(atom2, false);
			visited.set(atom3, false);
			return visited;
		}
	
		public boolean isRotatableBond(final int a1, final int a2) {
			// Precondition: the atoms must be bonded in btab, since index -1 makes BitSet.get
			// throw.
			return rotatableBonds.get(btab.getBondIndex(a1, a2));
		}
	
		private void calcRotatableBond(final int a1, final int a2){
			final int b = btab.getBondIndex(a1, a2);
			if(b == -1){				
				return;
			}
			// Pairs without a bond are skipped; each existing bond gets the detector's verdict.
			rotatableBonds.set(b, rota.isRotatableBond(b));
		}

		private ShapeElement getNode(final int i){
			return nodes.get(i);
		}

		void setUpProxy(final FlexibleMolecule fm){
			// Nothing is set up without dihedrals or when the potential type is NONE.
			if(dihedrals.isEmpty() || proximityPotType == ProximityPotentialType.NONE){
				return;
			}
			// Without a force field, the potential is picked by type; with one, the force field
			// constraint is used and also added to the dihedrals.
			if(ffi == null){
				ProximityPotential pot = null;
				if(proximityPotType == ProximityPotentialType.PROX_COMPLEX){
					pot = new ProximityPotentialComplex();
				}
				if(proximityPotType == ProximityPotentialType.PROX_SIMPLE){
					pot = new ProximityPotentialSimple(PROX_WEIGHT);
				}

				if(proximityPotType == ProximityPotentialType.PROX_GAUSS){
					pot = new ProximityPotentialGauss(PROX_WEIGHT);
				}
				fm.setProximityConstraint(new ProximityConstraint(pot));
			}else{
				fm.setProximityConstraint(new ProximityConstraintFF(ffi));
				fm.addForceFieldPotentialToDihedrals();
			}
			// vec collects atom-node pairs only; vecSel collects pairs of selected nodes, which
			// may include ring centers.
			final List<ShapeElementNode[]> vec = new ArrayList<ShapeElementNode[]>(nodes.getRealAtomCount());
			final List<ShapeElementNode[]> vecSel = new ArrayList<ShapeElementNode[]>(nodes.getRealAtomCount());
			// Distances here use the full copied connectivity, including bonds replaced by ring
			// constraints.
			final ShortestPath sp = new ShortestPathImpl(ctab);
			// rigidCtab keeps only neighbours joined by present, non-rotatable bonds; atoms
			// connected through it keep fixed distances and need no proximity term.
			final int[][] rigidCtab = arrayCopy(ctab);
			for(int i=0; i<rigidCtab.length; i++){
				final List<Integer> neighbors = new ArrayList<Integer>();
				for(int j = 0; j<rigidCtab[i].length; j++){
					final int bond = btab.getBondIndex(i, rigidCtab[i][j]);
					if(bond > -1 && !rotatableBonds.get(bond)){
						neighbors.add(rigidCtab[i][j]);
					}
				}
				rigidCtab[i] = unWrap(neighbors);
			}
			final ShortestPath rigidPath = new ShortestPathImpl(rigidCtab);
			for(int i=0; i<nodes.size()-1; i++){
				final ShapeElement n1 = getNode(i);
				if(!(n1 instanceof ShapeElementNode)){
					continue;
				}
				final ShapeElementNode sn1 = (ShapeElementNode)n1;
				int atom1 = sn1.getFirstAtomSeq();
				for(int j=i+1; j<nodes.size(); j++){
					final ShapeElement n2 = getNode(j);
					if(!(n2 instanceof ShapeElementNode)){
						continue;
					}
					final ShapeElementNode sn2 = (ShapeElementNode)n2;
					int atom2 = sn2.getFirstAtomSeq();
					int pathLen = -1;
					// When a ring center is involved, it is replaced by its member atom nearest in
					// bonds to the other node; ties keep the first member found.
					if(atom1 == -1 || atom2 == -1 || (n1 instanceof ShapeElementRingCenter) || (n2 instanceof ShapeElementRingCenter) ){
						if(n1 instanceof ShapeElementRingCenter && n2 instanceof ShapeElementAtomic){
							final ShapeElementRingCenter mu = (ShapeElementRingCenter)n1;
							for(int k=0; k<mu.getMembers().length; k++){
								final ShapeElementAtomic atomicGaussian = mu.getMembers()[k];
								final int curr = sp.distanceOf(atomicGaussian.getFirstAtomSeq(), atom2);
								if(pathLen == -1 || curr < pathLen){
									pathLen = curr;
									atom1 = atomicGaussian.getFirstAtomSeq();
								}
							}
						}else if(n2 instanceof ShapeElementRingCenter && n1 instanceof ShapeElementAtomic){
							final ShapeElementRingCenter mu = (ShapeElementRingCenter)n2;
							for(int k=0; k<mu.getMembers().length; k++){
								final ShapeElementAtomic atomicGaussian = mu.getMembers()[k];
								final int curr = sp.distanceOf(atomicGaussian.getFirstAtomSeq(), atom1);
								if(pathLen == -1 || curr < pathLen){
									pathLen = curr;
									atom2 = atomicGaussian.getFirstAtomSeq();
								}
							}
						}else if(n1 instanceof ShapeElementRingCenter && n2 instanceof ShapeElementRingCenter){
							final ShapeElementRingCenter mu1 = (ShapeElementRingCenter)n1;
							final ShapeElementRingCenter mu2 = (ShapeElementRingCenter)n2;
							for(int k1=0; k1<mu1.getMembers().length; k1++){
								final ShapeElementAtomic atomicGaussian1 = mu1.getMembers()[k1];
								for(int k2=0; k2<mu2.getMembers().length; k2++){
									final ShapeElementAtomic atomicGaussian2 = mu2.getMembers()[k2];
									final int curr = sp.distanceOf(atomicGaussian1.getFirstAtomSeq(), atomicGaussian2.getFirstAtomSeq());
									if(pathLen == -1 || curr < pathLen){
										pathLen = curr;
										atom1 = atomicGaussian1.getFirstAtomSeq();
										atom2 = atomicGaussian2.getFirstAtomSeq();
									}
								}
							}
						}
					}else			
					if(btab.getBondIndex(atom1,atom2) != -1 || (ringConstraintMember.get(atom1) && ringConstraintMember.get(atom2))){
						continue;
					}else{
						pathLen = sp.distanceOf(atom1, atom2);
					}
					// A pathLen left at -1 and neighbours one or two bonds apart are all dropped
					// by the < 3 test, as are pairs joined by rigid bonds only.
					if(pathLen < 3 || atom1 == atom2 || rigidPath.areConnected(atom1, atom2)){
						continue;
					}
					if(sn1.isSelected() && sn2.isSelected()){
						vecSel.add(new ShapeElementNode[]{sn1, sn2});
					}
					if(!(n1 instanceof ShapeElementRingCenter) && !(n2 instanceof ShapeElementRingCenter)){
						vec.add(new ShapeElementNode[]{sn1, sn2});
					}
				}
			}
			fm.setProximityEnabledNodes(vec.toArray(new ShapeElementNode[vec.size()][]));
			fm.setProximityEnabledNodesSelected(vecSel.toArray(new ShapeElementNode[vecSel.size()][]));
		}


		/**
		 * Keeps the ring's atoms in cycle order; the two counts are accepted but not stored.
		 */
		private class RingProp{
			int atoms[];

			public RingProp(final int rotatableBondCount, final int deletableBondCount, final int[] atoms) {
				this.atoms = atoms;
			}

			/**
			 * Picks the deletable ring bond whose atoms have the fewest neighbours in total, the
			 * first one winning ties. For example, a 2+2 bond beats a 3+2 bond. It then adds
			 * constraints from each bond atom to the other's enabled neighbours as well.
			 */
			void substituteBondWithConstr(){
				//substitute!
				int minInd = -1; //smallest 'degree' of deletable 2 neighbor atom
				int minVal = -1;
				for(int j=0; j<atoms.length; j++){
					final int a1 = atoms[j];
					int j2 = j+1;
					if(j2 == atoms.length){
						j2 = 0;
					}
					final int a2 = atoms[j2];
					final int c = ctab[a1].length + ctab[a2].length;
					if(FlexibleMoleculeGenerator.this.deletable(a1, a2) && (minVal == -1 || c < minVal)){
						minVal = c;
						minInd = j;
					}
				}
				if(minInd == -1){
					// A tweakable ring with no deletable bond cannot be opened.
					throw new IllegalStateException();
				}
				final int a1 = atoms[minInd];
				int j2 = minInd+1;
				if(j2 == atoms.length){
					j2 = 0;
				}
				final int a2 = atoms[j2];
				createRingConstr(a1, a2);
				//check more, there might be bonds connecting a2 and neighbors of a1
				for(int i=0; i<ctab[a1].length; i++){
					final int n = ctab[a1][i];
					if(n != a2 && shapeData.isEnabled(n)){
						createRingConstr(a2, n);
					}
				}
				for(int i=0; i<ctab[a2].length; i++){
					final int n = ctab[a2][i];
					if(n != a1 && shapeData.isEnabled(n)){
						createRingConstr(a1, n);
					}
				}
			}


			/**
			 * Each atom must map to an atomic node with the same index, or it throws. The current
			 * distance becomes the rest length, and the bond is removed from btab in both
			 * directions.
			 */
			private void createRingConstr(final int atom1, final int atom2) {
				final ShapeElementAtomic n1 = (ShapeElementAtomic)nodes.get(atom1);
				final ShapeElementAtomic n2 = (ShapeElementAtomic)nodes.get(atom2);
				if(n1.getFirstAtomSeq() != atom1){
					throw new IllegalStateException("Atom 1 mismatch at ringconstr");
				}
				if(n2.getFirstAtomSeq() != atom2){
					throw new IllegalStateException("Atom 2 mismatch at ringconstr");
				}
				final double r0 = MolGeom.getLength(n1.crd, n2.crd);
				final MolecularConstraint mc = new MolecularConstraint(n1, n2, new QuadraticPotential(r0, RING_CONSTRAINT_WEIGHT, RING_CONSTRAINT_TOLERANCE));
				ringConstraints.add(mc);
				btab.setBondIndex(atom1, atom2, -1);
				btab.setBondIndex(atom2, atom1, -1);
				ringConstraintMember.set(atom1, true);
				ringConstraintMember.set(atom2, true);
			}

		}


		/**
		 * First pass: rings smaller than flexibleRingSize are made rigid. Second pass: rings with
		 * no deletable bond, or with no more rotatable bonds than the threshold, are made rigid.
		 * Each pass restarts its scan after any change and ends once a full scan changes nothing.
		 * Finally one bond is replaced in each ring left tweakable.
		 */
		private void setUpTweakableRings(final Molecule resultMolecule){
			// Ring-center bonds are collected before any bond is removed, while commonNeihgbor
			// still sees every neighbour.
			nonDeletables = markMemberOfARingCenter(nodes);		
			final int[][] sssr = resultMolecule.getSSSR();
			if (sssr.length == 0){
				return;
			}
			sssri = resultMolecule.getSSSRIdxesForAtoms();
			ringP = new RingProp[sssr.length];
			boolean changed = true;
			while(changed){
				changed = false;
				for (final int[] element : sssr) {
					if (element.length < flexibleRingSize) {						//makeRigidSmallRings
						changed = markTheseBondsRigid(element);
						if(changed){
							break;
						}
					}
				}
			}
			if(rotatableBonds.cardinality() == 0){
				return;
			}
			changed = true;
			while(changed){
				changed = false;
				for (int i=0;i<sssr.length;i++){				//ring
					final int bondCount = sssr[i].length;
					// Cleared at the start of every scan, so after the final scan only rings that
					// are still tweakable remain.
					ringP[i] = null;
					int rotBondcount = 0;
					int deletableCount = 0;

					for (int j=0; j<bondCount; j++){			//count deletable and rotatable bonds
						final int a1 = sssr[i][j];
						int j2 = j+1;
						if(j2 == bondCount){
							j2 = 0;
						}
						final int a2 = sssr[i][j2];
						if(deletable(a1, a2)){
							deletableCount++;
						}
						if(isRotatableBond(a1, a2)){
							rotBondcount++;
						}
					}
					if(deletableCount == 0){
						changed = markTheseBondsRigid(sssr[i]);
						if(changed){
							break;
						}
					}
					if (rotBondcount > flexibleRingRotatableBondCount){		//this ring is tweakable
						ringP[i] = new RingProp(rotBondcount, deletableCount, sssr[i]);
					}else{
						changed = markTheseBondsRigid(sssr[i]);
						if(changed){
							break;
						}
					}
				}//next i ring
			}
			for (final RingProp element : ringP) {
				if (element != null){
					element.substituteBondWithConstr();
				}
			}
		}

		/**
		 * Clears the rotatable flag of every ring bond, including the bond from the last atom back
		 * to the first. It returns true only if a flag was actually cleared, which lets the loops
		 * above terminate.
		 */
		private boolean markTheseBondsRigid(final int[] a){
			boolean ret = false;
			for (int i=0;i<a.length;i++){
				final int a1 = a[i];
				int j = i+1;
				if(j == a.length){
					j = 0;
				}
				final int a2 = a[j];
				if(rotatableBonds.get(btab.getBondIndex(a1, a2))){
					ret = true;
				}
				rotatableBonds.set(btab.getBondIndex(a1, a2), false);
			}
			return ret;
		}


		/**
		 * A bond is deletable if it is not a ring-center bond and its atoms share fewer than two
		 * SSSR rings; the fusion bond of two fused rings is therefore kept.
		 */
		private boolean deletable(final int at1, final int at2){
			if(nonDeletables != null && nonDeletables.get(btab.getBondIndex(at1, at2))){
				return false;
			}
			final int[] a1 = sssri[at1];
			final int[] a2 = sssri[at2];
			int found = 0;
			for (final int element : a1) {
				for (final int element2 : a2) {
					if (element == element2){
						if(++found == 2) {
							return false;
						}
					}
				}
			}
			return true;
		}

	}

	/**
	 * Deep copy, so rows of rigidCtab can be replaced without changing ctab.
	 */
	private static int[][] arrayCopy(final int[][] a){
		final int [][] b = new int[a.length][];
		for(int i=0; i<a.length; i++){
			b[i] = new int[a[i].length];
			System.arraycopy(a[i], 0, b[i], 0, a[i].length);
		}
		return b;
	}

	private static int[] unWrap(final List<Integer> l){
		final int[] ret = new int[l.size()];
		for(int i=0; i<ret.length; i++){
			ret[i] = l.get(i);
		}
		return ret;
	}
	
	/**
	 * Anchors chosen by FourAtoms for the MAX_4_DISTANT_POINTS setting.
	 */
	private static int[] getSel2D(final Molecule m){
		final FourAtoms q = new FourAtoms(m);
		return q.getSelected();
	}
	
	/**
	 * Null until the first create call; afterwards the molecule built by the latest call.
	 */
	public Molecule getResultMolecule(){
		return resultMolecule;
	}

}
