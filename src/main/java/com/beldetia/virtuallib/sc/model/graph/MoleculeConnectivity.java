/*
 * Builds a graph view of a Molecule, with atoms as nodes and bonds as edges. The constructor takes
 * the molecule's ctab (the neighbor atom indices of each atom) and builds a parallel etab holding,
 * at the same position, the index of the bond to that neighbor. It also records each bond's two
 * atoms in enode1/enode2 and wraps each ctab row as an IntListSet for neighbor queries. lookupEdge
 * combines those sets with etab to find the bond between two atoms. The accessors return the
 * internal arrays themselves.
 */
package com.beldetia.virtuallib.sc.model.graph;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.virtuallib.sc.util.IntListSet;
import com.beldetia.virtuallib.sc.util.IntListSets;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

public class MoleculeConnectivity implements Connectivity, Serializable {
	static final long serialVersionUID = 0L;
	private final int[][] ctab;
	private final int[][] etab;
	private final int[] enode1;
	private final int[] enode2;
	private final IntListSet[] neighborNodes;
	
	/**
	 * Linear search that returns the first position of v, or -1 if v is absent.
	 */
	private static int indexOf(final int[] a, final int v) {
		for (int i = 0; i < a.length; ++i) {
			if (a[i] == v) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * etab[i][k] will hold the index of the bond joining atom i and atom ctab[i][k]. The -1 fill
	 * marks slots that no bond has claimed yet.
	 */
	public MoleculeConnectivity(final Molecule m) {
		this.ctab = m.getCtab();
		this.etab = new int[this.ctab.length][];
		this.neighborNodes = new IntListSet[this.ctab.length];
		for (int i = 0; i < this.ctab.length; ++i) {
			this.etab[i] = new int[this.ctab[i].length];
			Arrays.fill(this.etab[i], -1);
			this.neighborNodes[i] = IntListSets.of(this.ctab[i]);
		}
		this.enode1 = new int[m.getBondCount()];
		this.enode2 = new int[m.getBondCount()];
		for (int i = 0; i < m.getBondCount(); ++i) {
			final MolBond b = m.getBond(i);
			final int a1 = m.indexOf(b.getAtom1());
			final int a2 = m.indexOf(b.getAtom2());
			// If the bond's atoms are not listed as neighbors in ctab, this gives -1, and the etab
			// access below throws ArrayIndexOutOfBoundsException.
			final int a1n = indexOf(this.ctab[a1], a2);
			final int a2n = indexOf(this.ctab[a2], a1);
			this.enode1[i] = a1;
			this.enode2[i] = a2;
			// A slot that is already filled means a second bond joins the same atom pair.
			if (this.etab[a1][a1n] != -1 || this.etab[a2][a2n] != -1) {
				throw new IllegalArgumentException("Bond #" + i
						+ " (connecting atoms " + a1 + " - " + a2
						+ ") is inconsistent");
			}
			this.etab[a1][a1n] = i;
			this.etab[a2][a2n] = i;
		}
		// Every ctab neighbor must have received a bond. A leftover -1 means ctab lists an
		// adjacency that no bond explains.
		for (final int[] i : this.etab) {
			for (final int j : i) {
				if (j < 0) {
					throw new IllegalArgumentException("Inconsistent bond info");
				}
			}
		}
	}

	@Override
	public int nodeCount() {
		return this.neighborNodes.length;
	}

	@Override
	public int edgeCount() {
		return this.enode1.length;
	}

	@Override
	public int[][] ctab() {
		return this.ctab;
	}

	@Override
	public int[][] etab() {
		return this.etab;
	}

	@Override
	public int[] eNode1() {
		return this.enode1;
	}

	@Override
	public int[] eNode2() {
		return this.enode2;
	}

	/**
	 * Returns -1 when a2 is not a neighbor of a1. Otherwise it returns the etab entry at the
	 * position the neighbor set reports for a2.
	 */
	@Override
	public int lookupEdge(final int a1, final int a2) {
		final int i = this.neighborNodes[a1].indexOf(a2);
		return i < 0 ? -1 : this.etab[a1][i];
	}

	@Override
	public IntListSet neighborNodes(final int index) {
		return this.neighborNodes[index];
	}

	@Override
	public Iterable<Edge> edges() {
		return Connectivities.edges(this);
	}

	@Override
	public Iterator<Edge> iterateEdges() {
		return Connectivities.iterateEdges(this);
	}
}
