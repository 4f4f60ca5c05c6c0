/*
 * Enumerates maximum common substructure mappings between a query and a target. Mapped pairs whose
 * hybridization differs are dropped, with amide nitrogens counted as 3. Only the largest remaining
 * fragment is kept, and any mapping whose graph-invariant pattern was already returned is skipped,
 * up to maxCount distinct results. The seen-pattern set is shared by every iterator of one
 * instance and by remove, so a removed pattern can be returned again. The search compares atom and
 * bond types, ignores charge, isotope, radical and atom maps, and keeps rings whole.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.google.common.collect.AbstractIterator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

final class MCS implements MCSCalculator {
	private final HybridizationState queryHyb;
	private final HybridizationState targetHyb;

	private final McsSearchOptions prop;

	private final Molecule query;

	private final Molecule target;

	private final int maxCount;

	private final int[] qGrinv;
	private final int[] tGrinv;
	/**
	 * Graph-invariant patterns already returned; used to skip mappings that differ only between
	 * equivalent atoms.
	 */
	private final Set<GrinvOfMapping> mapGs = new HashSet<GrinvOfMapping>();

	private static final Logger logger = Logger.getLogger(MCS.class.getName());

	private static class GrinvOfMapping {
		final int[] grinvsOfTargetMCS;
		final int[] grinvsOfQueryMCS;

		/**
		 * Pairs invariants in query-index order for mapped atoms only. Example: mapping {2,-1,0},
		 * qGrinv {5,6,7} and tGrinv {8,9,4} give query {5,7} and target {4,8}.
		 */
		public GrinvOfMapping(final int[] mapping, int[] qGrinv, int[] tGrinv) {
			int c = 0;
			for (int i = 0; i < mapping.length; i++) {
				if (mapping[i] != -1) {
					c++;
				}
			}
			grinvsOfQueryMCS = new int[c];
			grinvsOfTargetMCS = new int[c];
			c = 0;
			for (int i = 0; i < mapping.length; i++) {
				if (mapping[i] != -1) {
					grinvsOfQueryMCS[c] = qGrinv[i];
					grinvsOfTargetMCS[c] = tGrinv[mapping[i]];
					c++;
				}
			}
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + Arrays.hashCode(grinvsOfQueryMCS);
			result = prime * result + Arrays.hashCode(grinvsOfTargetMCS);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof GrinvOfMapping))
				return false;
			GrinvOfMapping other = (GrinvOfMapping) obj;

			return Arrays.equals(grinvsOfQueryMCS, other.grinvsOfQueryMCS)
					&& Arrays.equals(grinvsOfTargetMCS,
							other.grinvsOfTargetMCS);
		}
	}

	private static final class HybridizationState {
		private final Dreiding dreiding = new Dreiding();
		private final Molecule mol;

		public HybridizationState(Molecule mol) {
			// calcHybridization is run on the given molecule itself before its states are read.
			dreiding.init(mol);
			mol.calcHybridization();
			this.mol = mol;
		}

		int getHybridization(int atomSeq) {

			// dreiding states tells us whether the nitrogen is amide
			if (dreiding.isAmideNitrogen(atomSeq)) {
				// Amide nitrogens are reported as 3 whatever state the molecule reports.
				return 3;
			}

			return mol.getAtom(atomSeq).getHybridizationState();
		}
	}

	void remove(MCSResult result) {
		GrinvOfMapping gr = new GrinvOfMapping(result.getAtomMapping(), qGrinv,
				tGrinv);

		// Removal succeeds only if the same invariant pattern was added before, which the log
		// reports.
		boolean success = mapGs.remove(gr);
		if (logger.isLoggable(Level.FINE)) {
			if (success) {
				logger.log(Level.FINE, "Removing: "
						+ mapToString(result.getAtomMapping()));
			} else {
				logger.log(Level.FINE, "Has not been added before: "
						+ mapToString(result.getAtomMapping()));
			}
		}
	}

	MCS(Molecule query, Molecule target, int maxCount) {
		com.beldetia.search.mcs.McsSearchOptions.Builder builder = new com.beldetia.search.mcs.McsSearchOptions.Builder();
		builder.atomMapMatching(false);
		builder.atomTypeMatching(true);
		builder.bondTypeMatching(true);
		builder.chargeMatching(false);
		builder.connectedMode(true);
		builder.isotopeMatching(false);
		builder.minFragmentSize(1);
		builder.orderSensitive(true);
		builder.radicalMatching(false);
		builder.ringHandlingMode(com.beldetia.search.mcs.RingHandlingMode.KEEP_RINGS);
		this.prop = builder.build();
		this.query = query;
		this.target = target;
		this.maxCount = maxCount;
		this.queryHyb = new HybridizationState(query);
		this.targetHyb = new HybridizationState(target);
		qGrinv = grinvOf(this.query);
		tGrinv = grinvOf(this.target);
	}

	private static String mapToString(int[] map) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < map.length; i++) {
			if (map[i] != -1) {
				// Atom indices are printed 1-based.
				sb.append("{" + (i + 1) + " " + (map[i] + 1) + "}" + " ");
			}
		}
		return sb.toString();
	}

	private static int[] grinvOf(Molecule m) {
		int[] ret = new int[m.getAtomCount()];
		Molecule toCalc = m;
		toCalc.getGrinv(ret);
		return ret;
	}

	static class Mapping {
		final int size;
		final int[] mapping;

		public Mapping(int size, int[] mapping) {
			this.size = size;
			this.mapping = mapping;
		}
	}

	public Iterable<MCSResult> create() {
		// One search engine serves all iterators of the returned Iterable, so starting a second
		// iteration continues the same search rather than restarting it.
		final MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(prop);
		mcs.setQuery(query);
		mcs.setTarget(target);

		return new Iterable<MCSResult>() {
			@Override
			public Iterator<MCSResult> iterator() {
				return new AbstractIterator<MCSResult>() {
					int count = 0;

					public MCSResult calcMCSResult() {
						final McsSearchResult res = mcs.nextResult();
						// Cloned so filtering does not alter the result's own mapping, which is
						// logged unfiltered.
						int[] map = res.getAtomMapping().clone();
						for (int i = 0; i < map.length; i++) {
							if (map[i] != -1
									&& queryHyb.getHybridization(i) != targetHyb
											.getHybridization(map[i])) {
								map[i] = -1;
							}
						}
						// Dropping mismatched atoms can split the match into pieces; only the
						// largest piece is kept.
						FindFrags ff = new FindFrags(query.getCtab(), map);
						final Mapping largestMap = ff.getLargestMapping();
						if (logger.isLoggable(Level.FINE)) {
							logger.log(
									Level.FINE,
									"Next possible mapping from MCS: "
											+ mapToString(res.getAtomMapping()));

							logger.log(Level.FINE,
									"Next possible mapping after hybr. filtering: "
											+ mapToString(largestMap.mapping));
						}
						return new MCSResult() {
							@Override
							public double getSimilarity() {
								// Similarity is 1 minus the search's dissimilarity.
								return (float) 1 - res.getDissimilarity();
							}

							@Override
							public int[] getAtomMapping() {
								return largestMap.mapping;
							}

							@Override
							public int getAtomCount() {
								return largestMap.size;
							}

						};
					}

					@Override
					protected MCSResult computeNext() {
						MCSResult next;
						do {
							// Ends when maxCount distinct mappings have been returned or the
							// search is exhausted; duplicates loop without raising the count.
							if (!(count < maxCount && mcs.hasNextResult())) {
								return endOfData();
							}
							next = calcMCSResult();
							GrinvOfMapping gr = new GrinvOfMapping(next
									.getAtomMapping(), qGrinv, tGrinv);
							if (!mapGs.contains(gr)) {
								mapGs.add(gr);
								count++;
								break;
							}
						} while (true);
						return next;
					}
				};
			}
		};

	}

}
