package beldetia.calculations.nmr;

import beldetia.calculations.training.TrainingModel;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.LinkedList;
import java.util.Stack;

/**
 * Builds a fixed-length descriptor vector for one focus atom, counting heavy atoms by type and
 * bond distance, with an extra block for pi-system atoms.
 */
public class SphericalNMRTrainingModel implements TrainingModel<MoleculeWithFocusAtom>
{
	public static final int MAX_SPHERE_COUNT = 6;
	
	public static final int ATOM_TYPE_COUNT = 40;
	/**
	 * Each block holds the 40 atom types, then an H counter slot and a ring statistics slot.
	 */
	public static final int DESC_TYPE_COUNT = ATOM_TYPE_COUNT + 2;
	// spheres 1..7 (7 = farther or unconnected), each with a plain and a pi-system block
	public static final int DESC_COUNT = 2 * (MAX_SPHERE_COUNT + 1) * DESC_TYPE_COUNT;

	/* (non-Javadoc)
	 * @see beldetia.calculations.training.TrainingModel#getDescriptors(java.lang.Object, boolean)
	 */
	public double[] getDescriptors(MoleculeWithFocusAtom mwfa, boolean forceData)
	{
		Molecule origMol = mwfa.getMolecule();
		// Works on a clone because aromatize and calcHybridization change the molecule, and the
		// caller's copy must stay unchanged.
		Molecule mol = origMol.cloneMolecule();
		int focusAtomIndex = mwfa.getAtomIndex();
		// An out-of-range focus atom gives an all-zero vector when forceData is set, otherwise an
		// empty array that marks the sample as unusable.
		if(focusAtomIndex < 0 || focusAtomIndex >= mol.getAtomCount())
		{
			if(forceData)
				return new double[DESC_COUNT];
			return new double[0];
		}
		mol.aromatize(2);
		mol.calcHybridization();
		int atomCount = mol.getAtomCount();
		// calculate spheres (of atoms) around the focus atom
		int[] spheresOfAtoms = bfs(mol, focusAtomIndex);
		// an atom belongs to a pi-system it can be max 1 before a sp3 atom
		// this information will be needed to find inductively coupled atoms and paramagnetics
		boolean[] piSystem = findPiSystem(mol, focusAtomIndex);
		int[][] rings = mol.getCSSR();
		// init descriptors
		double[] descriptors = new double[SphericalNMRTrainingModel.DESC_COUNT];
		MolAtom focusAtom = mol.getAtom(focusAtomIndex);
		// The focus atom's H count goes in the H slot of the plain sphere 1 block (index 40), not
		// into any type slot.
		descriptors[ATOM_TYPE_COUNT] = focusAtom.getExplicitHcount() + focusAtom.getImplicitHcount();
		if (piSystem[focusAtomIndex]) {
			// The same count is copied to the H slot of the first pi block (index 82).
			descriptors[DESC_TYPE_COUNT + ATOM_TYPE_COUNT] = descriptors[ATOM_TYPE_COUNT];
			// focus atom will be left out of the descriptor space, because it's taken into account previously
			piSystem[focusAtomIndex] = false;
		}
		// fill up type counters & H counters around the focus atom following BFS principle
		for(int i=0;i<atomCount;i++)
		{
			MolAtom atom = mol.getAtom(i);
			// H's and focus atom will be skipped
			if(atom.getAtno() > 1 && i!=focusAtomIndex)
			{	
				int sphere = spheresOfAtoms[i];
				// type encoding - see below
				int type = getAtomType(atom);
				// number of H's on the atom
				int hydrogenCount = atom.getExplicitHcount() + atom.getImplicitHcount();
				if(type < 0)
				{
					if(forceData)
						continue;
					return new double[0];
				}
				// Block layout: the plain block of sphere s starts at 2*(s-1)*42 and its pi block
				// right after it. For example a type 7 atom in sphere 2 lands at 84+7 = 91.
				int index = 2*(sphere-1)*DESC_TYPE_COUNT + type;
				descriptors[index] += 1;
				// descriptor with atom type -2 will contain the H counters
				if(sphere < MAX_SPHERE_COUNT)
					index = 2*sphere*DESC_TYPE_COUNT + ATOM_TYPE_COUNT;
				else
					index = 544;
				descriptors[index] += hydrogenCount;
				// paramagnetic atoms mean 2 descriptors at a distance -1 and +1 from the atom
				if (piSystem[i]) {
					// Pi atoms are also counted in the pi block just before this sphere's plain
					// block. For sphere 1 that is block 1 (offset 42).
					index = (2*sphere-1)*DESC_TYPE_COUNT + type;
					descriptors[index] += 1;
					// descriptor with atom type -2 will contain the H counters
					if(sphere < MAX_SPHERE_COUNT)
						index = (2*sphere+1)*DESC_TYPE_COUNT + ATOM_TYPE_COUNT;
					else
						index = 586;
					descriptors[index] += hydrogenCount;				
				}
		
			}
		}
		// fill up descriptors with ring statistics
		for (int i=0;i<rings.length;i++) {
			int ringClosureSphere = 0;
			int ringClosureAtom = 0;
			// find ring closure atom
			for (int j=0;j<rings[i].length;j++) {
				int ind = rings[i][j];
				// The ring member farthest from the focus atom is taken as the ring closure. If
				// the focus atom is the only ring atom reached, the sphere stays 0.
				if (spheresOfAtoms[ind] > ringClosureSphere) {
					ringClosureSphere = spheresOfAtoms[ind];
					ringClosureAtom = ind;
				}
			}
			if (rings[i].length % 2 == 0) {
				// +-1 descriptors get +1 in case of even ring size
				descriptors[84*(ringClosureSphere-1)+ATOM_TYPE_COUNT+1]++;
				descriptors[84*(ringClosureSphere-2)+ATOM_TYPE_COUNT+1]++;
				// if ring closure atom is a pi-system member
				if (piSystem[ringClosureAtom]) {
					descriptors[42*(2*ringClosureSphere-1)+ATOM_TYPE_COUNT+1]++;
					descriptors[42*(2*ringClosureSphere-3)+ATOM_TYPE_COUNT+1]++;
				}
			}
			else {
				// counters get +2 and others +0
				descriptors[84*(ringClosureSphere-1)+ATOM_TYPE_COUNT+1] += 2;
				if (piSystem[ringClosureAtom]) 
					descriptors[42*(2*ringClosureSphere-1)+ATOM_TYPE_COUNT+1] += 2;				
			}
		}
		return descriptors;
	}
	
	/**
	 * Breadth first search algorithm from a given root atom, writes the distance of atoms from the root to an array
	 * @param m	the molecule
	 * @param root	index of the root atom
	 * @returns	distance array
	 */
	private int[] bfs(Molecule m, int root) {
		// Breadth-first search over heavy atoms. Result: 0 for the root and for hydrogens, 1..6
		// for bond distance, 7 for anything farther or unreachable.
		int molAtomCount = m.getAtomCount();
		int[] spheresOfAtoms = new int[molAtomCount];
		int[][] cTab = m.getCtab();
		boolean[] atomsExamined = new boolean[molAtomCount];
		LinkedList<Integer> neighbors = new LinkedList<Integer>();
		neighbors.add(root);
		atomsExamined[root] = true;
		int count = 0;
		while (!neighbors.isEmpty()) {
			// min(sphereNo, MAX_SPHERE_COUNT) would be correct, 
			// but we want to differentiate between sphere 6 and >6 atoms
			if (count <= MAX_SPHERE_COUNT)
				count++;
			// Only the atoms queued in the previous level are processed in each round, so every
			// round is exactly one bond step.
			int atomCount = neighbors.size();
			for (int i=0;i<atomCount;i++) {				
				int atomInd = neighbors.poll();
				// run through all neighbors of the actual atom
				for (int j=0;j<cTab[atomInd].length;j++) {
					int ind = cTab[atomInd][j];
					// skip H's
					if (atomsExamined[ind] || m.getAtom(ind).getAtno() <= 1)
						continue;
					else {
						atomsExamined[ind] = true;
						spheresOfAtoms[ind] = count;
						neighbors.add(ind);
					}
				}
			}
		}
		// unconnected heavy atoms get the dummy sphere 7, like atoms farther than 6 bonds
		for (int i=0;i<spheresOfAtoms.length;i++)
			if (spheresOfAtoms[i] == 0 && m.getAtom(i).getAtno() > 1 && i != root)
				spheresOfAtoms[i] = 7;
		return spheresOfAtoms;	
	}
	
	/**
	 * Depth first search algorithm to find paramagnetic atoms
	 * @param m	the molecule
	 * @param root	index of the root atom
	 * @returns	Boolean array showing paramagnetic atoms
	 */
	private boolean[] findPiSystem(Molecule m, int root) {
		// first, find every conjugated atom using dfs
		boolean[] piSystem = new boolean[m.getAtomCount()];
		int[][] cTab = m.getCtab();
		Stack<Integer> dfs = new Stack<Integer>();
		// The root is always the start even if it is not conjugated itself. It is unmarked
		// afterwards in that case.
		piSystem[root] = true;
		dfs.add(root);
	
		// Iterative depth-first search: the top atom stays on the stack until it has no unvisited
		// conjugated neighbour left, so a branch is explored before popping.
		while (!dfs.empty()) {
			int atom = dfs.peek();
			boolean stepFurther = false;
			for (int j=0;j<cTab[atom].length;j++) {
				int index = cTab[atom][j];
				if (piSystem[index])
					continue;
				// building subgraph of paramagnetic atoms
				if (hasConjugatedBond(m.getAtom(index))) {
					dfs.add(index);
					piSystem[index] = true;
					stepFurther = true;
					break;
				}
			}
			if (!stepFurther)
				dfs.pop();
		}
		// only conjugated atoms should be counted plus the root here
		if (!hasConjugatedBond(m.getAtom(root)))
			piSystem[root] = false;
		// pi-system must be extended with the atoms attached to parmagnetic atoms
		boolean[] pi = piSystem.clone();
		for (int i=0;i<piSystem.length;i++) {
			if (piSystem[i]) {
				for (int j=0;j<cTab[i].length;j++) {
					int index = cTab[i][j];
					// Hydrogen neighbours are skipped, but the root is still added when it is
					// adjacent to a conjugated atom.
					if (m.getAtom(index).getAtno() > 1 || index == root)
						pi[index] = true;
				}
			}
		}		
		return pi;
	}
	
	/**
	 * This function encodes atom type by a 0-39 int number
	 * @param atom an arbitrary MolAtom
	 * @return type code
	 * Note, hydrogens will be left out by design
	 */
	protected int getAtomType(MolAtom atom) {

		int atomicNumber = atom.getAtno();
		int type = -1;
		
		switch (atomicNumber) {
			case 50:
				type = getSnType(atom);
				break;
			case 32:
				type = getGeType(atom);
				break;
			case 52:
				type = getTeType(atom);
				break;
			case 33:
				type = getAsType(atom);
				break;
			case 7:
				type = getNType(atom);
				break;
			case 8:
				type = getOType(atom);
				break;
			case 15:
				type = getPType(atom);
				break;
			case 6:
				type = getCType(atom);
				break;
			case 16:
				type = getSType(atom);
				break;
			case 14:
				type = getSiType(atom);
				break;
			case 35:
				type = getBrType(atom);
				break;
			case 17:
				type = getClType(atom);
				break;
			case 34:
				type = getSeType(atom);
				break;
			case 5:
				type = getBType(atom);
				break;
			case 9:
				type = getFType(atom);
				break;
			case 53:
				type = getIType(atom);
				break;
			default:
				type = -1;
				break;
		}
	
	return type;
	}// getAtomType


	private int getCType(MolAtom atom) {

		int type = -1;

		if (atom.getAtno() == 6) {

			int hybridization = atom.getHybridizationState();
			int hydrogenCount = atom.getImplicitHcount() + atom.getExplicitHcount();
			
			// Aromatic carbons take only types 7 and 8. An aromatic carbon with two or more H gets
			// -1.
			if (atom.hasAromaticBond()) {
				switch (hydrogenCount) {
					case 0:	type = 7;	break;
					case 1:	type = 8;	break;
					default: type = -1;	break;
				}//switch
			}
			else {
				switch (hybridization) {
					case 2:
						type = 6;
						break;
					case 3:
						switch (hydrogenCount) {
							case 0:	type = 4; break;
							case 1:	type = 5; break;
							// Sp2 carbons with one or two H share type 5.
							case 2:	type = 5; break;
							default: type = -1; break;
						}//switch
						break;
				case 4:
					switch (hydrogenCount) {
						case 0:	type = 0; break;
						case 1:	type = 1; break;
						case 2:	type = 2; break;
						case 3:	type = 3; break;
						default: type = -1; break;
					}//switch
					break;
				default:
					type = -1;
					break;
				}//switch
			}//else 
		}//if

		return type;
	}// getCType


	private int getNType(MolAtom atom) {

		int type = -1;

		if (atom.getAtno() == 7) {

			int hybridization = atom.getHybridizationState();
			int hydrogenCount = atom.getImplicitHcount() + atom.getExplicitHcount();
			MolAtom[] ligands = atom.getLigands();

			if (atom.hasAromaticBond()) type = 15;
			else {
				// check the number of oxygen ligands
				int oxygenCount = 0;
				for (MolAtom ligand : ligands) {
					if (ligand.getAtno()==8)
						oxygenCount++;
				}
				// Oxygen neighbour count decides the type before hybridization does. With three or
				// more oxygen neighbours the result stays -1.
				if (oxygenCount==2) type = 14;
				if (oxygenCount==1) type = 16;
				if (oxygenCount==0) {

					switch (hybridization) {
						case 2: type = 13; break;
						case 3: type = 12; break;
						case 4:
							switch (hydrogenCount) {
								case 0: type = 9; break;
								case 1: type = 10; break;
								case 2: type = 11; break;
								default: type = -1; break;
							}//switch
							break;
						default: type = -1; break;
					}//switch
				}//if

			}//else

		}//if
		return type;
	}// getNType


	private int getOType(MolAtom atom) {

		int type = -1;

		if (atom.getAtno() == 8) {

			int hybridization = atom.getHybridizationState();
			int hydrogenCount = atom.getImplicitHcount() + atom.getExplicitHcount();

			switch (hybridization) {
				case 3: type = 19; break;
				case 4:
					if (hydrogenCount == 0)
						type = 17;
					else
						type = 18;
					break;
				default: type = -1; break;
			}//switch

		}//if
		return type;
	}// getOType


	private int getPType(MolAtom atom) {

		int type = -1;

		if (atom.getAtno() == 15) {

			int hybridization = atom.getHybridizationState();
			MolAtom[] ligands = atom.getLigands();
			switch (hybridization) {
				case 3:
					int oxygenCount = 0;
					for (MolAtom ligand : ligands) {
						// check the number of double bonded oxygen ligands
						int bondType = atom.getBondTo(ligand).getType();
						if (ligand.getAtno() == 8 && bondType == MolBond.DOUBLE) oxygenCount++;
					}
					if ( oxygenCount==1 )
						type = 21;

					break;
				case 4:
					oxygenCount = 0;
					for (MolAtom ligand : ligands) {
						// check the number of oxygen ligands
						if (ligand.getAtno() == 8) oxygenCount++;
					}
					if (oxygenCount > 0)
						type = 22;
					else
						type = 20; // all connections to elements besides O
					break;
				default: type = -1; break;
			}//switch

		}//if
		return type;
	}// getPType

	private int getSType(MolAtom atom) {

		int type = -1;

		if (atom.getAtno() == 16) {

			int hybridization = atom.getHybridizationState();
			int bondCount = atom.getBondCount();
			MolAtom[] ligands = atom.getLigands();

			if (atom.hasAromaticBond()) type = 27; // in an aromatic bond
			else {

				switch (hybridization) {
					case 2:
						int oxygenCount = 0;
						for (MolAtom ligand : ligands) {
							// check the number of doublebond oxygen ligands
							int bondType = atom.getBondTo(ligand).getType();
							if (ligand.getAtno() == 8 && bondType == MolBond.DOUBLE) oxygenCount++;
						}//for
						if (oxygenCount==2) type = 25;
						break;
					case 3:
						if (bondCount == 1) type = 24;
						oxygenCount = 0;
						for (MolAtom ligand : ligands) {
							// check the number of doublebond oxygen ligands
							int bondType = atom.getBondTo(ligand).getType();
							if (ligand.getAtno() == 8 && bondType == MolBond.DOUBLE) oxygenCount++;
							// This check sits inside the loop, so type 26 wins over 24 as soon as
							// one double-bonded oxygen is found.
							if (oxygenCount==1) type = 26;
						}//for
						break;
					case 4: if (bondCount <= 2) type = 23; break;
					default: type = -1; break;
				}//switch

			}//else

		}//if
		return type;
	}// getSType


	private int getFType(MolAtom atom) {

		int type = -1;
		if (atom.getAtno() == 9)
			type = 28;

		return type;
	}// getFType


	private int getClType(MolAtom atom) {

		int type = -1;
		if (atom.getAtno() == 17)
			type = 29;

		return type;
	}// getClType


	private int getBrType(MolAtom atom) {

		int type = -1;
		if (atom.getAtno() == 35)
			type = 30;
		
		return type;
	}// getBrType


	private int getIType(MolAtom atom) {

		int type = -1;
		if (atom.getAtno() == 53)
			type = 31;

		return type;
	}// getIType


	private int getSiType(MolAtom atom) {

		int type = -1;
		if (atom.getAtno() == 14) {
			type = 32;
			MolAtom[] ligands = atom.getLigands();
			for (MolAtom ligand : ligands) {
				// A single oxygen neighbour is enough for type 33.
				if (ligand.getAtno()==8) type=33;
			}
		}
		return type;
	}// getSiType


	private int getSeType(MolAtom atom) {

		int type = -1;
		if (atom.getAtno() == 34)
			type = 34;

		return type;
	}// getSeType


	private int getBType(MolAtom atom) {

		int type = -1;
		if (atom.getAtno() == 5)
			type = 35;

		return type;
	}// getBType


	private int getSnType(MolAtom atom) {

		int type = -1;
		if (atom.getAtno() == 50)
			type = 36;

		return type;
	}// getSnType


	private int getGeType(MolAtom atom) {

		int type = -1;
		if (atom.getAtno() == 32)
			type = 37;

		return type;
	}//getGeType


	private int getTeType(MolAtom atom) {

		int type = -1;
		if (atom.getAtno() == 52)
			type = 38;

		return type;
	}// getTeType


	private int getAsType(MolAtom atom) {

		int type = -1;
		if (atom.getAtno() == 33)
			type = 39;

		return type;
	}// getAsType


	private boolean hasConjugatedBond(MolAtom atom) {
		for (int i=0;i<atom.getBondCount();i++)
			if (isConjugatedBond(atom.getBond(i)))
				return true;
		return false;
	}
	
	/**
	 * Aromatic bonds always count. Double bonds count only when neither end has a second double
	 * bond, so cumulated systems are left out.
	 */
	private boolean isConjugatedBond(MolBond bond) {
		// aromatic bond always conjugated
		if (bond.getType() == MolBond.AROMATIC)
			return true;
		// double bond
		else if (bond.getType() == MolBond.DOUBLE) {
			// check every atom 1st
			MolAtom atom1 = bond.getAtom1();
			MolAtom atom2 = bond.getAtom2();
			// number of double bonds at the given atoms
			int doubleBondCount1 = 0;
			int doubleBondCount2 = 0;
			for (int i=0;i<atom1.getBondCount();i++)
				if (atom1.getBond(i).getType() == MolBond.DOUBLE)
					doubleBondCount1++;
			for (int i=0;i<atom2.getBondCount();i++)
				if (atom2.getBond(i).getType() == MolBond.DOUBLE)
					doubleBondCount2++;
			// counted only if neither atom carries another double bond
			return (doubleBondCount1 == 1 && doubleBondCount2 == 1);
		}
		// single bond
		else if (bond.getType() == MolBond.SINGLE) {
			MolAtom atom1 = bond.getAtom1();
			MolAtom atom2 = bond.getAtom2();
			// find double bonds at the given atoms
			boolean doubleBond1=false, doubleBond2=false;
			for (int i=0;i<atom1.getBondCount();i++) {
				if (atom1.getBond(i).getType() == MolBond.DOUBLE) {
					doubleBond1 = true;
					break;
				}
			}
			for (int i=0;i<atom2.getBondCount();i++) {
				if (atom2.getBond(i).getType() == MolBond.DOUBLE) {
					doubleBond2 = true;
					break;
				}
			}
			// both have double bonds
			if (doubleBond1 && doubleBond2)
				return true;
			else if (doubleBond1 && !doubleBond2)
				// second atom possibly comes from an aromatic ring
				return atom2.hasAromaticBond();
			else if (!doubleBond1 && doubleBond2)
				// first atom possibly comes from an aromatic ring
				return atom1.hasAromaticBond();
			// none of the atoms have double bonds
			else if (!doubleBond1 && !doubleBond2)
				return atom1.hasAromaticBond() && atom2.hasAromaticBond();
			else
				return false;
		}
		return false;
	}

}
