/*
 * Enumerates matches of a query connectivity inside a target connectivity, mapping query node
 * indices to distinct target node indices under node and edge compatibility tests. Matchers are
 * immutable. initial creates an unconstrained configuration, and addExcludedQueryNodes and
 * addPresetNodeMatch each return a new matcher with extra constraints that are validated against
 * the current ones. iterateMatches runs a depth-first search with an explicit stack of iterators.
 * The seed comes from firstAtomMatches or from the preset match, and nextAtomMatches extends each
 * partial match by one query node adjacent to the already matched ones. A match is emitted once
 * every non-excluded query node is mapped.
 */
package com.beldetia.virtuallib.sc.model.graph;

import com.beldetia.virtuallib.sc.util.BitSets;
import com.beldetia.virtuallib.sc.util.IntListSet;
import com.beldetia.virtuallib.sc.util.IntListSets;
import com.beldetia.virtuallib.sc.util.IntMatch;
import com.beldetia.virtuallib.sc.util.IntMatches;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class VerySimpleMatcher implements Serializable {
	private static final long serialVersionUID = 0L;
	private static final Log LOG = LogFactory
			.getLog(VerySimpleMatcher.class);

	private final Connectivity query;
	private final Connectivity target;
	private final Compatibility nodec;
	private final Compatibility edgec;
	/**
	 * Preset target/query pairs that every result must extend. When this is empty, the search
	 * seeds itself from firstAtomMatches.
	 */
	private final IntMatch nodeMatch;
	/**
	 * Query nodes that may stay unmapped in results. The add methods keep this set disjoint from
	 * nodeMatch's query side.
	 */
	private final IntListSet excludedQueryNodes;

	private VerySimpleMatcher(final Connectivity target,
			final Connectivity query, final Compatibility nodec,
			final Compatibility edgec, final IntMatch nodeMatch,
			final IntListSet excludedQueryNodes) {
		super();
		this.target = target;
		this.query = query;
		this.nodec = nodec;
		this.edgec = edgec;
		this.nodeMatch = nodeMatch;
		this.excludedQueryNodes = excludedQueryNodes;
	}

	/**
	 * At trace level it prints both compatibility matrices, with target items as rows, query items
	 * as columns and '*' for compatible. This calls isCompatible once per target/query pair.
	 */
	public static VerySimpleMatcher initial(final Connectivity target,
			final Connectivity query, final Compatibility nodec,
			final Compatibility edgec) {
		final VerySimpleMatcher ret = new VerySimpleMatcher(target, query,
				nodec, edgec, IntMatches.empty(), IntListSets.empty());
		if (LOG.isDebugEnabled()) {
			LOG.debug("Initial configuration ===========================" +
					"================================================================");
			LOG.debug("Target: " + Connectivities.toDetailedString(target));
			LOG.debug("Query:  " + Connectivities.toDetailedString(query));
			LOG.debug("Node compatibility: " + nodec.toString());
			LOG.debug("Edge compatibility: " + edgec.toString());
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Edge compatibility matrix:");
			LOG.trace("               Query edges (0 .. "
					+ (query.edgeCount() - 1) + ")");
			for (int i = 0; i < target.edgeCount(); ++i) {
				final StringBuilder l = new StringBuilder();
				l.append("  T edge # ");
				l.append(String.format("%3d ", i));
				for (int j = 0; j < query.edgeCount(); ++j) {
					l.append(edgec.isCompatible(i, j) ? "*" : ".");
				}
				LOG.trace(l.toString());
			}
			LOG.trace("Node compatibility matrix");
			LOG.trace("               Query nodes (0 .. "
					+ (query.nodeCount() - 1) + ")");
			for (int i = 0; i < target.nodeCount(); ++i) {
				final StringBuilder l = new StringBuilder();
				l.append("  T node # ");
				l.append(String.format("%3d ", i));
				for (int j = 0; j < query.nodeCount(); ++j) {
					l.append(nodec.isCompatible(i, j) ? "*" : ".");
				}
				LOG.trace(l.toString());
			}
			LOG.trace("End of initial configuration ====================="
					+ "===============================================================");
		}
		return ret;
	}

	/**
	 * Add some node exclusion
	 * Query atoms won't have to be matched in final result even if they could
	 * be matched.
	 * Be careful using this! Final result otherwise can be not maximal even if
	 * all target atoms are matched.
	 * @param queriesToExclude Set of queries to exclude.
	 * @return New Matcher object includes previous settings plus new exclusion.
	 */
	public VerySimpleMatcher addExcludedQueryNodes(
			final IntListSet queriesToExclude) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Exclude query nodes: " + queriesToExclude.toString());
		}
		this.nodeMatch.query().checkNoIntersection(queriesToExclude,
				"Preset match query atoms excluded");
		// maxOr(-1) is used as the largest excluded index. It must be a valid query node index.
		if (queriesToExclude.maxOr(-1) >= this.query.nodeCount()) {
			throw new IllegalArgumentException("Non existent node excluded "
					+ queriesToExclude.maxOr(-1) + ", query node count "
					+ this.query.nodeCount());
		}
		final IntListSet newExcludedQueries = this.excludedQueryNodes.append(
				queriesToExclude);
		// Excluding every query node would leave nothing to match. firstAtomMatches also needs at
		// least one non-excluded node.
		if (newExcludedQueries.size() == this.query.nodeCount()) {
			throw new IllegalArgumentException("All query nodes excluded.");
		} else if (newExcludedQueries.size() > this.query.nodeCount()) {
			throw new IllegalStateException("Query node count: "
					+ this.query.nodeCount() + ", excludeds "
					+ newExcludedQueries);
		}
		return new VerySimpleMatcher(this.target, this.query, this.nodec,
				this.edgec, this.nodeMatch, newExcludedQueries);
	}

	/**
	 * Each preset pair must pass the node test. Then, for every query edge whose two endpoints are
	 * now both mapped, the mapped target nodes must be joined by a compatible edge. For example,
	 * query edge 0-1 mapped to targets 5 and 7 needs lookupEdge(5, 7) >= 0. Edges with an unmapped
	 * endpoint are checked later, during the search.
	 */
	public VerySimpleMatcher addPresetNodeMatch(final IntMatch nodeMatch) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Add preset node match: " + nodeMatch.toString());
		}
		nodeMatch.query().checkNoIntersection(this.excludedQueryNodes,
				"Preset match query atoms excluded");
		for (final IntMatch.Entry e : nodeMatch) {
			if (!this.nodec.isCompatible(e.t(), e.q())) {
				throw new IllegalArgumentException(
						"Node compatibility mismatch " + e);
			}
		}
		final IntMatch newNodeMatch = this.nodeMatch.append(nodeMatch);
		for (final Connectivity.Edge qe : this.query.edges()) {
			if (!newNodeMatch.query().containsAll(qe.nodes())) {
				continue;
			}
			final int t1 = newNodeMatch.target(qe.n1());
			final int t2 = newNodeMatch.target(qe.n2());
			final int tb = this.target.lookupEdge(t1, t2);
			if (tb < 0) {
				throw new IllegalArgumentException("Bonded query nodes " + qe
						+ " are not bonded in target " + t1 + " - " + t2);
			} else if (!this.edgec.isCompatible(tb, qe.index())) {
				throw new IllegalArgumentException(
						"Edge compatibility mismatch q: " + qe);
			}
		}
		return new VerySimpleMatcher(this.target, this.query, this.nodec,
				this.edgec, newNodeMatch, this.excludedQueryNodes);
	}

	public Iterator<IntMatch> iterateMatches() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Iterate matches");
		}
		// Target nodes are never reused in a match, so more non-excluded query nodes than target
		// nodes means no match can exist. For example, 6 query nodes with 1 excluded against 4
		// target nodes gives 5 > 4, and the result is empty.
		if (this.query.nodeCount()-this.excludedQueryNodes.size() >
				this.target.nodeCount()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("No possible match. Q node ct: "
						+this.query.nodeCount()
						+" Q excluded: "
						+this.excludedQueryNodes.size()
						+" T nodes: "
						+this.target.nodeCount());
			}
			return Iterators.emptyIterator();
		}
		// Required edge estimate: the query edge count minus the degree of each excluded node. An
		// edge between two excluded nodes is subtracted twice, which only lowers the estimate. For
		// example, 5 edges with one excluded node of degree 2 needs 3 target edges.
		int mqe = this.query.edgeCount();
		for (final int eqa : this.excludedQueryNodes) {
			mqe -= this.query.ctab()[eqa].length;
		}
		if (mqe > this.target.edgeCount()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("No possible edge match.");
			}
			return Iterators.emptyIterator();
		}
		final ArrayList<Iterator<IntMatch>> matches = new ArrayList<Iterator<IntMatch>>();
		if (this.nodeMatch.isEmpty()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Seed match with first atom matches iterator:");
				// This iterator is built only for printing. The seed added below is a new,
				// unconsumed one.
				final Iterator<IntMatch> mi = firstAtomMatches(this.target,
						this.query, this.nodec, this.excludedQueryNodes);
				while (mi.hasNext()) {
					LOG.debug("  " + mi.next());
				}
			}
			matches.add(firstAtomMatches(this.target, this.query, this.nodec,
					this.excludedQueryNodes));
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Seed match with preset match: " + this.nodeMatch);
			}
			matches.add(Iterators.singletonIterator(this.nodeMatch));
		}
		// matches is a stack of candidate iterators. Each call pops exhausted iterators and takes
		// the next candidate from the top one. A complete candidate is returned and its iterator
		// stays on the stack, so the next call continues with its siblings. Otherwise an iterator
		// over the candidate's one-node extensions is pushed. A dead end pushes an empty iterator,
		// which is popped on the next pass.
		return new AbstractIterator<IntMatch>() {
			@Override
			protected IntMatch computeNext() {
				if (LOG.isDebugEnabled()) {
					LOG.debug("computeNext full match");
				}
				while (true) {
					if (LOG.isTraceEnabled()) {
						LOG.trace("  Tear down finished match iterators if any");
					}
					while (!matches.isEmpty()
							&& !matches.get(matches.size() - 1).hasNext()) {
						final Object last = matches
								.remove(matches.size() - 1);
						if (LOG.isTraceEnabled()) {
							LOG.trace("    remove last element: "
									+ last.toString());
						}
					}
					if (matches.isEmpty()) {
						if (LOG.isTraceEnabled()) {
							LOG.trace("  No more possible matches; ");
						}
						return endOfData();
					}

					final Iterator<IntMatch> nextSeedIterator = matches
							.get(matches.size() - 1);
					if (LOG.isDebugEnabled()) {
						LOG.debug("  Next seed iterator: "
								+ nextSeedIterator);
					}
					final IntMatch nextMatchCandidate = nextSeedIterator
							.next();
					if (LOG.isDebugEnabled()) {
						LOG.debug("  Next seed match: " + nextMatchCandidate);
					}
					// Mapped and excluded query nodes never overlap, so when their counts add up
					// to the query node count, every query node is accounted for.
					if (nextMatchCandidate.size()
							+ excludedQueryNodes.size() == query
							.nodeCount()) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("    All non excluded query nodes are " +
									"matched; seed match is complete; return");
						}
						return nextMatchCandidate;
					} else if (nextMatchCandidate.size()
							+ excludedQueryNodes.size() > query
							.nodeCount()) {
						throw new IllegalStateException();
					}
					final Iterator<IntMatch> furtherMatches = nextAtomMatches(
							target, query, nodec, edgec, nextMatchCandidate,
							excludedQueryNodes);
					if (LOG.isDebugEnabled()) {
						LOG.debug("    Create further matches: "
								+ furtherMatches);
						LOG.debug("    Continue loop");
					}
					matches.add(furtherMatches);
				}
			}
		};
	}

	/**
	 * Generates all possible matches starting from the lowest atom of the
	 * query atom excluding excluded nodes.
	 */
	public static Iterator<IntMatch> firstAtomMatches(
			final Connectivity target, final Connectivity query,
			final Compatibility nodec, final IntListSet excludedQueryNodes) {
		// The seed query node is the smallest non-excluded one. For example, with {0, 1} excluded,
		// qn is 2. The iterator then pairs it with each compatible target node in ascending order.
		final int qn = excludedQueryNodes.smallestMissingItem(0);
		if (qn >= query.nodeCount()) {
			throw new IllegalArgumentException(
					"Every query node is excluded");
		}
		return new AbstractIterator<IntMatch>() {
			private int ntn = 0;

			@Override
			protected IntMatch computeNext() {
				while (this.ntn < target.nodeCount()
						&& !nodec.isCompatible(this.ntn, qn)) {
					++this.ntn;
				}
				if (this.ntn >= target.nodeCount()) {
					return endOfData();
				}
				final int rett = this.ntn++;
				return IntMatches.of(rett, qn);
			}

			@Override
			public String toString() {
				return "First atom matches iterator";
			}
		};
	}

	public static Iterator<IntMatch> nextAtomMatches(
			final Connectivity target, final Connectivity query,
			final Compatibility nodec, final Compatibility edgec,
			final IntMatch nodeMatch, final IntListSet excludedQueryNodes) {
		if (nodeMatch.isEmpty()) {
			throw new IllegalArgumentException("Empty initial match");
		}
		// Chooses the first query node, among those neither mapped nor excluded, that has a mapped
		// neighbor. If the remaining query nodes are not connected to the mapped part, nothing is
		// found and an exception is thrown, so a query with disconnected non-excluded parts fails
		// here during iterateMatches.
		final Optional<Integer> currentQueryIfFound = Iterators.tryFind(
				nodeMatch.query()
						.append(excludedQueryNodes)
						.iterateMissings(query.nodeCount()),
				new Predicate<Integer>() {
					@Override
					public boolean apply(final Integer input) {
						return nodeMatch.query().intersects(
								query.neighborNodes(input));
					}
				});
		if (!currentQueryIfFound.isPresent()) {
			throw new IllegalArgumentException(
					"No connected, non matched, non excluded query node found");
		}
		final int currentQueryNode = currentQueryIfFound.get();
		final IntListSet matchedQueryNeighbors = nodeMatch.query()
				.intersection(query.neighborNodes(currentQueryNode));
		// Candidates are the target nodes adjacent to every target partner of the chosen node's
		// mapped neighbors. For example, if query neighbors 1→5 and 2→8 are mapped, only nodes
		// adjacent to both 5 and 8 remain. The neighbor set is non-empty by the choice above, so
		// targetCandidates is non-null afterwards.
		BitSet targetCandidates = null;
		for (final int matchedQueryNeighbor : matchedQueryNeighbors) {
			final int matchingTargetNeighbor =
					nodeMatch.target(matchedQueryNeighbor);
			final BitSet tnon = BitSets.of(
					target.ctab()[matchingTargetNeighbor]);
			if (targetCandidates == null) {
				targetCandidates = tnon;
			} else {
				targetCandidates.and(tnon);
			}
		}
		// Removes target nodes that are already used, which keeps the mapping one-to-one.
		nodeMatch.target().andNotTo(targetCandidates);
		final Iterator<Integer> targetCandidateI =
				BitSets.iterateBits(targetCandidates);
		return new AbstractIterator<IntMatch>() {
			@Override
			protected IntMatch computeNext() {
				if (!targetCandidateI.hasNext()) {
					return endOfData();
				}
				// A candidate must pass the node test. In addition, for each mapped neighbor, the
				// target edge to that neighbor's partner must be compatible with the matching
				// query edge. That target edge exists because every candidate is adjacent to all
				// the partners. Each call returns the next passing extension and resumes from the
				// following candidate on the next call.
				while (targetCandidateI.hasNext()) {
					final int targetCandidate = targetCandidateI.next();
					if (!nodec.isCompatible(targetCandidate,
							currentQueryIfFound.get())) {
						continue;
					}
					boolean ok = true;
					for (final int qn : matchedQueryNeighbors) {
						final int qbi = query.lookupEdge(qn,
								currentQueryNode);
						final int tn = nodeMatch.target(qn);
						final int tbi = target.lookupEdge(targetCandidate,
								tn);
						if (!edgec.isCompatible(tbi, qbi)) {
							ok = false;
						}
					}
					if (ok) {
						return nodeMatch.append(targetCandidate,
								currentQueryNode);
					}
				}
				return endOfData();
			}

			@Override
			public String toString() {
				return "Next atom matches iterator extending "
						+ nodeMatch;
			}
		};
	}
}
