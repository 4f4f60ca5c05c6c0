/*
 * Static helpers over any Connectivity: they wrap its parallel eNode1/eNode2 arrays as Edge
 * values, iterate those edges lazily in index order, and render the arrays and per-node ctab/etab
 * rows as text for logging. An EdgeImpl stores its own int copies of the index and both endpoints.
 */
package com.beldetia.virtuallib.sc.model.graph;

import com.google.common.collect.AbstractIterator;

import java.util.Arrays;
import java.util.Iterator;

public final class Connectivities {
	private Connectivities() {
		
	}
	
	public static Connectivity.Edge edge(final int i, final int n1, final int n2) {
		return new EdgeImpl(i, n1, n2);
	}
	
	private static final class EdgeImpl implements Connectivity.Edge {
		private final int i;
		private final int n1;
		private final int n2;

		EdgeImpl(final int i, final int n1, final int n2) {
			this.i = i;
			this.n1 = n1;
			this.n2 = n2;
		}

		@Override
		public int n1() {
			return this.n1;
		}

		@Override
		public int n2() {
			return this.n2;
		}
		
		/**
		 * Given one endpoint, returns the other. For a self-loop (n1 == n2) it returns that same
		 * node. A node not on the edge throws IllegalArgumentException.
		 */
		@Override
		public int otherNode(final int n) {
			if (n == this.n1) {
				return this.n2;
			} else if (n == this.n2) {
				return this.n1;
			} else {
				throw new IllegalArgumentException("Node " + n + " is not part of " +
						"this edge " + toString());
			}
		}
		
		@Override
		public String toString() {
			return "Edge #" + this.i + ": " + this.n1 + " - " + this.n2;
		}

		@Override
		public int[] nodes() {
			return new int[] {this.n1, this.n2};
		}

		@Override
		public int index() {
			return this.i;
		}

		/**
		 * Two edges are equal when they have the same index and the same endpoints in either
		 * order, so "3: 1 - 2" equals "3: 2 - 1". Any Connectivity.Edge implementation can be
		 * compared.
		 */
		@Override
		public boolean equals(final Object obj) {
			if (obj == null) {
				return false;
			} else if (!(obj instanceof Connectivity.Edge)) {
				return false;
			}
			final Connectivity.Edge e = (Connectivity.Edge) obj;
			if (e.index() != this.index()) {
				return false;
			}
			if (e.n1() == this.n1 && e.n2() == this.n2) {
				return true;
			} else if (e.n1() == this.n2 && e.n2() == this.n1) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// The sum and the absolute difference of the endpoints do not depend on their order,
			// which keeps the hash consistent with equals. For example, 1-4 and 4-1 both hash the
			// values (i, 5, 3).
			return Arrays.hashCode(new int[] {this.i, this.n1 + this.n2, Math.abs(this.n1 - this.n2)});
		}
	}

	/**
	 * edgeCount() and the node arrays are read again on each step. The iterator yields edge
	 * indices 0 .. edgeCount-1.
	 */
	public static Iterator<Connectivity.Edge> iterateEdges(final Connectivity conn) {
		return new AbstractIterator<Connectivity.Edge>() {
			private int i = 0;
			
			@Override
			protected Connectivity.Edge computeNext() {
				if (this.i >= conn.edgeCount()) {
					return endOfData();
				}
				final int ei = this.i++;
				return new EdgeImpl(ei, conn.eNode1()[ei], conn.eNode2()[ei]);
			}			
		};
	}
	
	/**
	 * Each call to iterator() starts again from edge 0, so the Iterable can be traversed any
	 * number of times.
	 */
	public static Iterable<Connectivity.Edge> edges(final Connectivity conn) {
		return new Iterable<Connectivity.Edge>() {
			@Override
			public Iterator<Connectivity.Edge> iterator() {
				return iterateEdges(conn);
			}			
		};
	}

	public static String toCompactString(final Connectivity conn) {
		final StringBuilder b = new StringBuilder();
		b.append("eNode1: ").append(Arrays.toString(conn.eNode1())).
				append(" eNode2: ").append(Arrays.toString(conn.eNode2()));
		return b.toString();
	}
	
	public static String toDetailedString(final Connectivity conn) {
		final StringBuilder b = new StringBuilder();
		b.append("Nodes: ").append(conn.nodeCount()).
				append(" Edges: ").append(conn.edgeCount()).
				append("\n");
		b.append("eNode1: ").append(Arrays.toString(conn.eNode1())).append("\n");
		b.append("eNode2: ").append(Arrays.toString(conn.eNode2())).append("\n");
		b.append("ctabs/etabs:\n");
		// Expects ctab() and etab() to have at least nodeCount() rows.
		for (int i = 0; i < conn.nodeCount(); ++i) {
			b.append("    Node ").append(i).
						append(" ctab: ").append(
								Arrays.toString(conn.ctab()[i])).
						append(" etab: ").append(
								Arrays.toString(conn.etab()[i])).append("\n");
		}
		return b.toString();
	}
}
