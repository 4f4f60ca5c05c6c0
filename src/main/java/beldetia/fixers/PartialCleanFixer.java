package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.BasicCheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Partial clean fixer for overlapping bond, bond length, bond
 * angle problem types.
 */
@Fixes({StructureCheckerErrorType.BOND_ANGLE, StructureCheckerErrorType.BOND_LENGTH, StructureCheckerErrorType.OVERLAPPING_BONDS})
@FixerInfo(
        name = "Partial Clean",
        description = "Recalculates some of the atom coordinates for two dimensional layout. Only available for the simplest cases.",
        actionStringToken = "partialclean" ,
        priority = 25
)
public class PartialCleanFixer extends AbstractStructureFixer{

	@Override
	public boolean fix(StructureCheckerResult result)
	{
	    // With no result or no bond list there is nothing to clean, so success is reported.
	    if(result == null || result.getBonds() == null) {
	        //precondition is not fulfilled
	        return true;
	    }
	    
		// Both tests run before any change; checkFixResult cleans a clone, so a rejected fix
		// leaves the molecule untouched.
		if (!fixable(result) || !checkFixResult(result)) {
			return false;
		}
		Molecule mol = 	result.getMolecule();
		// recalc parities
		if (mol.getDim() > 0) {
			for (int i = 0; i < mol.getAtomCount(); i++) {
				MolAtom atom = mol.getAtom(i);
				int par = mol.getLocalParity(i);
				// Parities are stored from the current coordinates under mask 7 before the clean
				// step moves atoms.
				atom.setFlags(par, 7);
			}
		}

		// again we need the information of bonds parities
		if (mol.getDim() > 0) {
			for (int i = 0; i < mol.getBondCount(); i++) {
				MolBond bond = mol.getBond(i);
				MolAtom ct1 = bond.getCTAtom1();
				MolAtom ct4 = bond.getCTAtom4();
				if (ct1 != null && ct4 != null) {
					// Only bonds with both CT reference atoms get their stereo value written under
					// mask 448.
					int stereo = mol.getStereo2(bond, ct1, ct4);
					bond.setFlags(stereo, 448);
				}
			}
		}
		// The largest fragment left after cutting the faulty bonds is passed as the fixed index
		// set. The partial clean's own return value is the fix result.
		int[] fixed= getMaxSizedComponent(result.getMolecule(), result.getBonds()) ;
		return Cleaner.partialClean(mol, 2, fixed, null);
	}
	
	/**
	 * Determines if the molecular structure can be fixed using
	 * the partial clean algorithm.
	 * 
	 * @param result
	 * 		the result of the checker algorithms
	 * @return true if the fixing is possible, false otherwise
	 */
	public boolean fixable(final StructureCheckerResult result) {

		// Must be sorted for the binarySearch below.
		int [] mainComponent =  getMaxSizedComponent(result.getMolecule(), result.getBonds()) ;
		Arrays.sort(mainComponent);
		List<MolBond> bonds = filterBonds(result.getMolecule(), mainComponent, result.getBonds());
		int [][] newComponents = calculateFragments(result.getMolecule(), bonds);
		
		// A bond reaching a fragment that an earlier bond already reached rejects the fix.
		boolean found[] = new boolean[newComponents.length];
		Arrays.fill(found,false);
		
		for (MolBond bond : bonds){

			int atom1 = result.getMolecule().indexOf(bond.getAtom1());
			int atom2 = result.getMolecule().indexOf(bond.getAtom2());
			int index =-1;
			
			// The endpoint outside the main component decides which fragment the bond reaches.
			if ( Arrays.binarySearch(mainComponent, atom1) >= 0 ) {
				index = findIndex(newComponents, atom2);
			}else {
				index = findIndex(newComponents, atom1);
			}
			if ( found [ index ] ){
				return false;
			}
			found[index] = true;
		}
		return true;
	}

	// Returns the index of the fragment containing the atom index, or -1 when none does.
	private int findIndex( int [][]components, int index) {
		
		for (int i =0 ; i < components.length; i++ ){
			for( int j =0 ; j < components[i].length ; j++ ){
				if (components[i][j] == index ){
					return i;
				}
			}
		}		
		return -1;
	}
	
	/**
	 * Checks the fixed components of the clean algorithm. 
	 * 
	 * @param result
	 * 			containing the faulty bonds
	 * @return true if the result is acceptable, false otherwise
	 * 
	 */
	private boolean checkFixResult(StructureCheckerResult result) {
		// The trial clean runs on a clone. Faulty bonds are matched onto it by atom index pairs,
		// which relies on the clone keeping atom order.
		Molecule target = result.getMolecule().clone();
		List<MolBond> targetBonds = cloneBonds(result.getMolecule(), target, result.getBonds());
		Cleaner.partialClean(target, 2, getMaxSizedComponent(target, targetBonds ), null);
		List<StructureCheckerResult> checkResult = runChecker(target);
		// Acceptable only if no mapped bond is reported again by the bond angle, length or overlap
		// checks.
		boolean contains = contains(checkResult,targetBonds);
		return ! contains ;
	}

	// True if any checker result lists one of the given bonds. Null inputs count as no match.
	private boolean contains(
			List<StructureCheckerResult> checkResult, List<MolBond> targetBonds
	) {
		if( checkResult == null || targetBonds == null ){
			return false;
		}
		for(StructureCheckerResult result : checkResult){
			if (result.getBonds() != null ){
				for(MolBond bond : result.getBonds()){
					for(  MolBond target : targetBonds ){
						if ( target.equals(bond)){
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	// Runs only the three geometry checkers named in the action string and collects their results.
	private List<StructureCheckerResult> runChecker(Molecule target) {
		
		ConfigurationReader reader = 
			new ActionStringBasedConfigurationReader("bondangle..bondlength..overlappingbonds");
		BasicCheckerRunner runner = new BasicCheckerRunner(reader);
		runner.setMolecule(target);
		
		return runner.checkAndWait();
	}

	// Maps each bond to clone bonds joining the same atom index pair in either order; null
	// arguments give null.
	private List<MolBond> cloneBonds(
			Molecule base, Molecule clone, List<MolBond> bonds 
	) {
		if ( base == null || clone == null || bonds == null ) {
			return null;
		}
		List<MolBond> result = new ArrayList<MolBond>();
		for ( MolBond bond : bonds ) {
			int atom1 = base.indexOf( bond.getAtom1() );
                        int atom2 = base.indexOf( bond.getAtom2() );
                        for(int i=0; i<clone.getBondCount();i++) {
				int cloneAtom1= clone.indexOf(clone.getBond(i).getAtom1());
                                int cloneAtom2= clone.indexOf(clone.getBond(i).getAtom2());
                                if ((atom1 == cloneAtom1 && atom2 == cloneAtom2)  ||
                                     (atom1 == cloneAtom2 && atom2 == cloneAtom1)){
                                	result.add(clone.getBond(i));
                                }
                        }
		}
		return result;
	}
	/**
	 * Filters a set of bonds according to their occurrence in the main
	 * component array.
	 * 
	 * @param molecule
	 * 			the molecule object 
	 * @param mainComponent
	 * 			the main component index array
	 * @param bonds
	 * 			the original bond list to filter
	 * @return
	 * 			the filtered list of bonds
	 * 
	 */
	private List<MolBond> filterBonds(
				Molecule molecule, int[] mainComponent, List<MolBond> bonds
	) {
		List<MolBond> result = new ArrayList<MolBond>();
		
		for(MolBond bond : bonds)  {
			int atom1= molecule.indexOf(bond.getAtom1());
			int atom2= molecule.indexOf(bond.getAtom2());
			for (int i=0; i<mainComponent.length;i++){
				if(atom1==mainComponent[i] || atom2==mainComponent[i]){
					result.add(bond);
					break;
				}
			}
		}
		return result;
	}
	/**
	 * Gets the greatest component of the molecule without the
	 * faulty parts.
	 * 
	 * @param molecule
	 * 			the molecule object
	 * @param skippedBonds
	 * 			the bonds to skip during the calculation
	 * @return
	 * 			the maximum sized component without problems
	 * 
	 */
	private static int[] getMaxSizedComponent(
			Molecule molecule, List<MolBond> skippedBonds
	) {
		int[][] fragments = calculateFragments(molecule, skippedBonds);
		int[] result = null;
		int maxLength = 0;
		// Strict comparison keeps the first fragment on ties; an empty fragment array yields null.
		for(int i = 0; i < fragments.length; i++) {
			// max sized fragment is given back
			if(fragments[i].length > maxLength) {
				maxLength = fragments[i].length;
				result = fragments[i];
			}
		}
		return result;
	}
	/**
	 * Get the connected fragment components from a molecule.
	 * 
	 * @param molecule 
	 *          molecule to calculate the parts of  
	 * @param skippedBonds
	 *          the bonds to skip during the calculation
	 * @return 
	 *          splitted components
	 */
	private static int [][] calculateFragments( Molecule molecule, List<MolBond> skippedBonds ){

		if ( molecule == null ){
			return null;
		}
		// Row i of the connection table lists the neighbour atom indexes of atom i.
		int [][] ctab = molecule.getCtab();

		// A null or empty table yields null, not an empty array.
		if ( ctab == null || ctab.length == 0 ) {
			return null;
		}

		// Colors start at 1 because 0 marks an atom not yet visited.
		int currentNodeColor = 1; // current component color to fill nodecolor[]
		int [] nodeColors = new int[ctab.length]; // source of fragment descriptions

		LinkedList<Integer> foundNodes = new LinkedList<Integer>(); // used during the BFS search
		int foundNodeCount = 0; // all nodes found by now 
		int firstNodeToProcess = 0; // first unprocessed node (in BFS)

		// Each pass seeds a new component at the first uncolored atom. The loop ends once every
		// atom is colored.
		while (foundNodeCount != ctab.length ){

			// new component starts out from this node.
			for (  ;  nodeColors[firstNodeToProcess] != 0 ;  ){
				firstNodeToProcess++;
			}
			nodeColors[firstNodeToProcess] = currentNodeColor ;
			foundNodes.add( new Integer ( firstNodeToProcess ) );
			foundNodeCount++;

			// Basic BFS search from the first unprocessed atom until no
			// more neighbours are found.
			for( ; !foundNodes.isEmpty() && foundNodeCount != ctab.length ;  ){

				// this is BFS: removing nodes from the first index
				int currentIndex = foundNodes.getFirst().intValue();  
				for( int i = 0 ; i < ctab[currentIndex].length; i++ ) { 
					// A neighbour reachable only through a skipped bond is not added, which splits
					// the fragment at that bond.
					if (nodeColors[ctab[currentIndex][i]] == 0 &&
							!contains(molecule, skippedBonds, currentIndex, ctab[currentIndex][i])) {
						foundNodes.add(new Integer( ctab[currentIndex][i]) );
						foundNodeCount++;
						nodeColors[ctab[currentIndex][i]] = currentNodeColor;
					}  
				}
				foundNodes.removeFirst();
			}
			currentNodeColor++;
		}
		// The color was incremented after the last component, so decrementing gives the component
		// count. For example, three components leave it at 4, giving 3.
		currentNodeColor--;
		return generateFragmentArray( currentNodeColor , nodeColors );
	}
	/**
	 * Checks if the bond between atom1 and atom 2 can be found in the
	 * skipped list. 
	 * 
	 * @param molecule
	 * 			the molecule object to calculate
	 * @param skippedBonds
	 * 			the bonds to skip durring the calculation
	 * @return
	 * 			true if the bond between the two vertex can be found in 
	 * 			the list of bonds, false otherwise
	 * 
	 */
	private static boolean contains( Molecule molecule,List<MolBond> skippedBonds, int index1, int index2 ) {
		// Matches the pair in either atom order by scanning all skipped bonds on each call.
		for( MolBond bond :skippedBonds ){
			int atom1= 	molecule.indexOf(bond.getAtom1());
			int atom2= 	molecule.indexOf(bond.getAtom2());
			if ((atom1 == index1 && atom2 == index2) || 
					(atom2==index1 && atom1==index2)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Generates the fragment array for the <code>calculateFragments</code> method.
	 * 
	 * @param componentCount
	 *              number of components
	 * @param nodeColors
	 *              color description of nodes 
	 * @return 
	 *              splitted components
	 */
	private static int[][] generateFragmentArray(int componentCount, int[] nodeColors) {
		// A counting pass sizes each fragment, then the counters are reset and reused as fill
		// positions. Indexes come out ascending; colors [1,2,1] give [[0,2],[1]].
		int[][] result = new int[componentCount][];
		int[] counter = new int[componentCount];
		for (int i = 0; i < nodeColors.length; i++) {
			counter[nodeColors[i] - 1]++;
		}
		for (int i = 0; i < componentCount; i++) {
			result[i] = new int[counter[i]];
			counter[i] = 0;
		}
		for (int i = 0; i < nodeColors.length; i++) {
			result[nodeColors[i] - 1][counter[nodeColors[i] - 1]] = i;
			counter[nodeColors[i] - 1]++;
		}
		return result;
	}
}
