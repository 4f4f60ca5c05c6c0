package com.beldetia.mapper.snapshot;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A topological snapshot of a molecular structure
 */
public class Snapshot implements Cloneable {
	/**
	 * Atom descriptors in sorted order: descriptors occurring fewer times come first, equal counts
	 * are sorted by value. Index i here is a snapshot index, not an original atom index.
	 */
	final long[] atoms;
	/**
	 * Per sorted atom i, one {neighbour snapshot index, bond descriptor} pair per bond, in the
	 * atom's own bond order.
	 */
	final int[][][] connectionTable;
	/**
	 * order[i] is the original molecule index of snapshot atom i; it is the only bridge back to
	 * the source molecule.
	 */
	final int[] order;
	final AtomDescriptor atomDescriptor;
	final BondDescriptor bondDescriptor;
	
	/**
	 * Constructs a snapshot of the topology of the specified molecule.
	 * 
	 * @param molecule the molecule to be analyzed
	 */
	public Snapshot(MoleculeGraph molecule) {
		this(molecule, new DefaultAtomDescriptor(), new DefaultBondDescriptor());
	}
	
	/**
	 * Constructs a snapshot of the topology of the specified molecule.
	 * 
	 * @param molecule the molecule to be analyzed
	 * @param atomDescriptor provides long descriptions for atoms
	 * @param bondDescriptor provides integer descriptions for bonds
	 */
	public Snapshot(MoleculeGraph molecule, AtomDescriptor atomDescriptor, BondDescriptor bondDescriptor) {
		this.atomDescriptor = atomDescriptor;
		this.bondDescriptor = bondDescriptor;
		
		// A null molecule yields an empty snapshot, which fits only another empty snapshot in the
		// mapper.
		if (molecule==null) {
			this.atoms = new long[0];
			this.connectionTable = new int[0][][];
			this.order = new int[0];
			return;
		}
		
		this.connectionTable = new int[molecule.getAtomCount()][][];
		
		// First extract the atoms as long values
		long[] tmpatoms = new long[molecule.getAtomCount()];
		for (int i=0; i<tmpatoms.length; i++) {
			MolAtom atom = molecule.getAtom(i);
			tmpatoms[i] = atomDescriptor.getDescriptor(atom);
		}
		
		// Then sort these values to allow a faster and better matching
		// A new order of atoms is generated here which should
		// be used consistently
		long[][] atomsWithOrder = sort(tmpatoms);
		atoms = atomsWithOrder[0];
		
		long[] lOrder = atomsWithOrder[1];
		order = new int[lOrder.length];
		// Narrowing to int is exact because these values came from loop indices in sort.
		for (int i=-0; i<lOrder.length; i++) {
			order[i] = (int)lOrder[i];
		}
		
		// Then generate the connectionTable according to
		// the ordering defined above;
		for (int i=0; i<atoms.length; i++) {
			MolAtom atom = molecule.getAtom(order[i]);
			connectionTable[i] = new int[atom.getBondCount()][];
			
			for (int j=0; j<atom.getBondCount(); j++) {
				MolBond bond = atom.getBond(j);
				// Neighbours are stored by snapshot index, so the table must be built after order
				// is fixed. A neighbour outside the molecule would give -1.
				connectionTable[i][j] = new int[] { findIndexOf(molecule.indexOf( bond.getOtherAtom(atom)), order) , bondDescriptor.getDescriptor(bond)};
			}
		}
	}
	
	private int findIndexOf(int index, int[] array) {
		for (int i=0; i<array.length; i++) {
			if (index==array[i])
				return i; 
		}
		return -1;
	}
	
	/**
	 * Returns {sorted descriptors, original indices}. Example: descriptors [7,5,7] give counts
	 * {7:2,5:1} and the result [[5,7,7],[1,0,2]]. Rarer descriptors come first so the mapper
	 * starts from the most constrained atoms.
	 */
	private long[][] sort(long[] atoms) {
		
		List<long[]> atomsWithIndexes = new ArrayList<long[]>();
		for (int i=0; i<atoms.length; i++) {
			atomsWithIndexes.add(new long[] { atoms[i], i, 0 } );
		}
		final Map<Long, Integer> counts = new HashMap<Long, Integer>();
		for (long[] atomWithIndex : atomsWithIndexes) {
			Integer count = counts.get(atomWithIndex[0]);
			if (count==null)
				counts.put(atomWithIndex[0], 1);
			else
				counts.put(atomWithIndex[0], count+1);
		}
		for (long[] atomWithIndex : atomsWithIndexes) {
			atomWithIndex[2] = counts.get(atomWithIndex[0]);
		}
		
		// Collections.sort is stable, so equal descriptors keep their original relative order.
		Collections.sort(atomsWithIndexes, new Comparator<long[]>() {public int compare(long[] o1, long[] o2) {
			int cp = Long.valueOf(o1[2]).compareTo(o2[2]);
			return cp==0?Long.valueOf(o1[0]).compareTo(o2[0]):cp;
		} });
		
		long[][] result = new long[2][];
		result[0] = new long[atomsWithIndexes.size()];
		result[1] = new long[atomsWithIndexes.size()];
		for (int i=0; i<atomsWithIndexes.size(); i++) {
			result[0][i] = atomsWithIndexes.get(i)[0];
			result[1][i] = atomsWithIndexes.get(i)[1];
		}
		return result;
	}

	/**
	 * Decides if two {@link Snapshot} objects are associated with identical molecules.
	 * @see Mapper#getAtomMapping(Snapshot, Snapshot)
	 */
	@Override
	public boolean equals(Object other) {
		// Equality is an isomorphism search, so it is far more costly than hashCode.
		if (!(other instanceof Snapshot))
			return false;
		Snapshot snapShot = (Snapshot)other;
		return Mapper.getAtomMapping(this, snapShot)!=null;
	}

	@Override
	public int hashCode() {
		// Only the sorted descriptors feed the hash, so snapshots that map to each other get equal
		// codes. Overflow just wraps around.
		int code = 0;
		for (int i=0; i<atoms.length; i++) {
			code *= 13;
			code += (int)atoms[i];
		}
		return code;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (int i=0; i<atoms.length; i++) {
			builder.append(atoms[i]+" ");
		}
		builder.append('\n');
		for (int i=0; i<connectionTable.length; i++) {
			builder.append(i+": ");
			for (int j=0; j<connectionTable[i].length; j++) {
				for (int j2=0; j2<connectionTable[i][j].length; j2++)
					builder.append(connectionTable[i][j][j2]+" ");
				builder.append(' ');
			}
			builder.append('\n');
		}
		return builder.toString();
	}
	
	public long[] getAtoms() {
		return atoms;
	}
	public int[][][] getConnectionTable() {
		return connectionTable;
	}
	
	/**
	 * mapping is in snapshot indices; the result holds original indices, and -1 stays -1.
	 */
	public int[] getOriginalMapping(int[] mapping) {
		int[] omap = new int[mapping.length];
		for (int i=0; i<omap.length; i++) {
			omap[i] = mapping[i]>-1?this.order[mapping[i]]:-1;
		}
		return omap;
	}
	
	public int getOriginal(int mapping) {
		return mapping<0?-1:this.order[mapping];
	}
	
	protected int indexOf(int originalIndex) {
		for (int i=0; i<order.length; i++) {
			if (order[i]==originalIndex) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * This class provides static functions for generating atom mappings
	 * between two different snapshots.
	 */
	public static class Mapper {
		private final Snapshot sn1;
		private final Snapshot sn2;
		private int[] mapping;
		private final int atom1;
		private final int atom2;
		
		/**
		 * Creates an incomplete mapping object, based
		 * on a known atom pair
		 * @param sn1 the first snapshot
		 * @param sn2 the second snapshot
		 * @param alreadyMapped an array of indices, which represents a partially built mapping between the two snapshots. This array
		 * 	will be modified by this object if <code>{@link #connectionsFit()}==true</code>.
		 * @param atom1 the atom of the first snapshot, which is known to fit <code>atom2</code>
		 * @param atom2 the atom of the second snapshot, which is known to fit <code>atom1</code>
		 */
		protected Mapper(Snapshot sn1, Snapshot sn2, int[] alreadyMapped, int atom1, int atom2) {
			this.sn1 = sn1;
			this.sn2 = sn2;
			this.mapping = alreadyMapped;
			this.atom1 = atom1;
			this.atom2 = atom2;
		}
		
		/**
		 * Generates the atom mapping between the specified snapshots.
		 * @return an array describing the mapping between the specified snapshots or <code>null</code> if the given
		 * 	structures do not have common topology. if <code>retVal[i]==j</code> then the <code>i</code>th atom of one molecule maps to 
		 * 	the <code>j</code>th atom of the other molecule.
		 */
		public static int[] getAtomMapping(Snapshot sn1, Snapshot sn2) {
			if (!atomListsFit(sn1, sn2))
				return null;
			int startPoint1 = 0;
			int startPoint2 = 0;
			// The loop keeps this invariant: map[i] is the sn2 snapshot index for sn1 snapshot
			// atom i, or -1 if i is unmapped.
			int[] omap = new int[sn1.getAtoms().length];
			boolean fitFound = false;
			Mapper c = null;
			int[] map = new int[sn1.getAtoms().length];
			Arrays.fill(map, -1);
			
			// Atom identities were tested above, so we now try to find
			// a consistent mapping between the first atom of sn1 and
			// all the possible mapping partners found in the list of sn2
			// If we have found a fit, we repeat this with
			// the first unused atom in sn1 and sn2.
			while (startPoint1>-1) {
				fitFound = false;
				// The sorted lists are equal, so candidates in sn2 form one contiguous run with
				// the same descriptor, starting at startPoint2. The loop stops at the end of that
				// run.
				for (int i=startPoint2; i<sn2.getAtoms().length&&!fitFound&&sn1.getAtoms()[startPoint1]==sn2.getAtoms()[i]; i++) {
					// Each candidate works on a copy, so a failed attempt leaves map untouched.
					int[] tmpmap = new int[map.length];
					System.arraycopy(map, 0, tmpmap, 0, map.length);
					c = new Mapper(sn1, sn2, tmpmap, startPoint1, i);
					fitFound = c.canBeAtomPair(startPoint1, i, tmpmap) && c.connectionsFit();
					if (fitFound)
						map = tmpmap;
				}
				if (!fitFound)
					startPoint1 = -1; // cut the cycle
				else {
					if (c!=null) {
						map = c.mapping;
						// A connected component has been mapped; the search restarts from the next
						// unmapped atom, so disconnected fragments are handled one after another.
						startPoint1 = getFirstUnused(map);
						startPoint2 = startPoint1>-1?getFirstIndexOf(sn2.getAtoms(), sn1.getAtoms()[startPoint1]):-1;
					}
				}
			}
			// An empty snapshot never enters the loop, so c stays null and the result is null.
			if (!fitFound || c==null) return null;
			
			int[] map1 = new int[sn1.getAtoms().length];
			int[] map2 = new int[sn2.getAtoms().length];
			for (int j=0; j<map1.length;j ++) {
				map1[j] = j;
			}
			map1 = sn1.getOriginalMapping(map1);
			map2 = sn2.getOriginalMapping(c.mapping);
			omap = new int[map1.length];
			for (int j=0; j<omap.length; j++)
				omap[map1[j]] = map2[j];
			
			return omap;
		}
		
		private static int getFirstUnused(int[] map) {
			for (int i=0; i<map.length; i++) {
				if (map[i]==-1)
					return i;
			}
			return -1;
		}
		
		private static int getFirstIndexOf(long[] array, long value) {
			for (int i=0; i<array.length; i++) {
				if (array[i]==value)
					return i;
			}
			return -1;
		}
		
		/**
		 * Assuming that the atom lists are both sorted, we can easily compare them
		 */
		private static boolean atomListsFit(Snapshot sn1, Snapshot sn2) {
			if (sn1.getAtoms().length!=sn2.getAtoms().length) return false;
			boolean fit = true;
			// Atom counts and sorted descriptors must be equal element by element. This is a cheap
			// test that must pass before any search.
			for (int i=0; i<sn1.getAtoms().length&&fit; fit&=sn1.getAtoms()[i]==sn2.getAtoms()[i],i++);
			return fit;
		}
		
		/**
		 * @param atom1 the index of the atom in the first molecule
		 * @param atom2 the index in the second molecule of an eventual fitting atom
		 * @param mapping the current mapping
		 * @return <code>true</code> if it is topologically possible that the two atoms correspond exactly:
		 * 		the atoms must have the same descriptor, and either <code>atom1</code> is already mapped to
		 * 		<code>atom2</code>, or <code>atom1</code> is unmapped and <code>atom2</code> is not yet used.
		 */
		protected boolean canBeAtomPair(int atom1, int atom2, int[] mapping) {
			if (sn1.getAtoms()[atom1]!=sn2.getAtoms()[atom2])
				return false;
			
			if (mapping[atom1]>-1)
				return mapping[atom1]==atom2;
			
			boolean usedMapping = false;
			for (int i=0; i<mapping.length&&!usedMapping; usedMapping = mapping[i]==atom2,i++);
			return !usedMapping;
		}
		
		/**
		 * Determines the outgoing connections of the <code>atom1</code> atom in the
		 * first and the <code>atom2</code> atom in the second snapshot
		 * @return <code>true</code> if these could form a valid sub-graph isomorphism. In this case
		 * the <code>mapping</code> array will be modified to reflect the discovered tree.
		 */
		private boolean connectionsFit() {
			// The atom is already mapped, either through a ring closure or an earlier branch; it
			// fits only if it points to the same partner.
			if (mapping[atom1]>-1) return mapping[atom1]==atom2;
			
			// Map current pair
			mapping[atom1] = atom2;
			int[][] connectionList1 = sn1.getConnectionTable()[atom1];
			int[][] connectionList2 = sn2.getConnectionTable()[atom2];
			
			// We try to grow the mapping tree - only if it
			// is possible for every branch in atom1
			int[] tmpMap = new int[mapping.length];
			// tmpMap is a scratch copy. Each try for a neighbour starts from the last accepted
			// state in mapping and is reset after a failure.
			System.arraycopy(mapping, 0, tmpMap, 0, tmpMap.length);
			
			for (int i=0; i<connectionList1.length; i++) {
				boolean fitFound = false;
				for (int j=0;j<connectionList2.length&&!fitFound; j++) {
					// The bond descriptors must match before the neighbour atoms are compared.
					if (connectionList1[i][1]!=connectionList2[j][1])
						continue;
					if (canBeAtomPair(connectionList1[i][0], connectionList2[j][0], tmpMap)) {
						Mapper c = new Mapper(sn1, sn2, tmpMap, connectionList1[i][0], connectionList2[j][0]);
						fitFound = c.connectionsFit();
						if (fitFound) {
							System.arraycopy(tmpMap, 0, mapping, 0, mapping.length);
							break;
						}
					}
					System.arraycopy(mapping, 0, tmpMap, 0, mapping.length);
				}
				if (!fitFound) 
					return false; // none of the outgoing connections of the current
							// atom pair can fit into our mapping, so these cannot be exact matches
			}
			
			// match found
			System.arraycopy(tmpMap, 0, mapping, 0, mapping.length);
			return true;
		}
	}
	
	@Override
	public Snapshot clone() {
		try {
			// The copy is shallow: the arrays and descriptors are shared with the original.
			return (Snapshot) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Applies the bonds of the current snapshot to the provided molecule.
	 * @param mol the destination molecule (this parameter is not modified!)
	 * @return the modified molecule or <pre>null</pre> if the operation could not be
	 * performed
	 */
	public Molecule applyBonds(final Molecule mol) {
		Molecule molecule = mol.cloneMoleculeWithDocument();
		// Explicit hydrogens are removed so the atom count matches the snapshot. This assumes the
		// snapshot was taken without explicit hydrogens.
		Hydrogenize.convertExplicitHToImplicit(molecule, 32767);
		if (getAtoms().length!=molecule.getAtomCount()) {
			System.err.println("Topological failure");
			return null;
		}
		Molecule modified = molecule.cloneMoleculeWithDocument();
		for (int i=0; i<connectionTable.length; i++) {
			// The snapshot indices are turned into original indices, so mol must have the same
			// atom order as the molecule this snapshot was taken from.
			MolAtom atom1 = modified.getAtom(getOriginal(i));
			for (int j=0; j<connectionTable[i].length; j++) {
				int type = connectionTable[i][j][1];
				MolAtom atom2 = modified.getAtom(getOriginal(connectionTable[i][j][0]));
				MolBond bond = atom1.getBondTo(atom2);
				if (bond==null){
					System.err.println("Topological failure");
					// The failing pair is marked with atom maps 1 and 2 so it can be seen in the
					// SMILES printed next.
					atom1.setAtomMap(1); atom2.setAtomMap(2);
					System.err.println(modified.toFormat("smiles"));
					return null;
				}
				bond.setType(type);
			}
		}
		return modified;
	}
}
