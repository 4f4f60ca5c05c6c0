package beldetia.descriptors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class for optimal selection of dissimilarity filter thresholds.
 */
public class MDHitEvaluator {

	/**
	 * Constructs a MDHitEvaluator object for the given MDSimilarity object
	 * and initializes it.
	 * @param similarity based on this MDSimilarity object the MDHitEvaluator
	 *                                        object is initialized.
	 */
	public MDHitEvaluator(MDSimilarity similarity) {
		this.similarity = similarity;
		similars = new ArrayList<Integer>(10);
		dissimilars = new ArrayList<Integer>(10);
		similarCoeffs = new ArrayList<float[][][]>(10);  // [#items][#queries][#descriptors][#metrics]
		dissimilarCoeffs = new ArrayList<float[][][]>(10);
		dissimilarHits = new ArrayList<Integer>(10);
		// Descriptor and metric counts come from the first query only, so every query is assumed
		// to share that layout.
		sample = similarity.getQuery(0);
		thresholds = new float[sample.size()][];         // [#descriptors][#metrics]
		allCoeffs = new float[similarity.getNrOfQueries()][sample.size()][]; // [#queries][#descriptors][#metrics]
		metricCoeffs = new float[similarity.getNrOfQueries()]; // [#queries]
		for (int d = 0; d < thresholds.length; ++d) {
			thresholds[d] = new float[sample.getDescriptor(d).getNumberOfMetrics()];
		}
	}

	/**
	 * Selects one of the molecular function functions f computed internally by
	 * the MDHitEvaluator. See the evaluatorFunctions member and the
	 * descriptions of the evaluate(int, int) and evaluateAll(int, int) methods
	 * for the short descriptions of the available functions.
	 * @param index range is [0..evaluatorFunctions.length-1].
	 */
	public void setCurrentEvaluatorFunction(int index) {
		evaluatorIndex = index;
	}

	/**
	 * Returns which molecular function function f computed internally by
	 * the MDHitEvaluator is used currently for optimal threshold value
	 * selection by the various evaluate* methods.
	 * @return the index of the function for the given molecular function
	 *         function f.
	 */
	public int getCurrentEvaluatorFunction() {
		return evaluatorIndex;
	}

	/**
	 * Returns the index of the given molecular function function f in the internal
	 * evaluatorFunctions list.
	 * @param name is the name of the given molecular function function f.
	 * @return the index of the given molecular function function f.
	 * @throws IllegalArgumentException if the given function is not available.
	 */
	public int getEvaluatorFunctionIndex(String name)
		throws IllegalArgumentException {

		for (int i = 0; i < evaluatorFunctions.length; ++i) {
			if (evaluatorFunctions[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Invalid evaluator name " + name);
	}

	/**
	 * Returns the name of the molecular function function f at the given index.
	 * @param index is the index of the molecular function function f defined in the
	 *              internal list evaluatorFunctions.
	 * @return the name of the molecular function function f.
	 */
	public String getEvaluatorFunctionName(int index) {
		return evaluatorFunctions[index];
	}
	/**
	 * Sets the alpha factor of the selectivity effectiveness molecular function function f
	 * computed internally by the MDHitEvaluator. See the evaluatorFunctions member
	 * and the description of the evaluate(int, int) method for a short
	 * description of the selectivity effectiveness molecular function function f.
 	 * @param alpha range is [0..1].
	 */
	public void setSelectivityAsymmetryFactor(float alpha) throws IllegalArgumentException {
		if ((alpha < 0) || (alpha > 1)) {
			throw new IllegalArgumentException("Illegal selectivity asymmetry factor value");
		}
		this.alpha = alpha;
	}

	/**
	 * Returns the alpha factor of the selectivity effectiveness molecular function function f
	 * computed internally by the MDHitEvaluator. See the evaluatorFunctions member
	 * and the description of the evaluate(int, int) method for a short
	 * description of the selectivity effectiveness molecular function function f.
 	 * @return the alpha factor.
	 */
	public float getSelectivityAsymmetryFactor() {
		return  alpha;
	}
	/**
	 * Calculates and stores the dissimilarity coefficients of every member
	 * of the similar and the dissimilar sets compared with the queries, for
	 * all descriptors and metrics. The stored coefficients are used by the
	 * screen and evaluateByMetric methods without readers.
	 * @param similarSetReader the reading of similar molecules is performed by
	 *                         the given MDReader object. After that, the MDReader
	 *                         is reset.
	 * @param dissimilarSetReader the reading of dissimilar molecules is performed
	 *                            by the given MDReader object. After that, the
	 *                            MDReader is reset.
	 * @throws MDReaderException if any IO problems during reading from the
	 *         similarSetReader and dissimilarSetReader streams occur.
	 */
	public void calcDissimilarity(MDReader similarSetReader,
								  MDReader dissimilarSetReader) throws MDReaderException {
		lastSimilarReturned = -1;
		lastDissimilarReturned = -1;

		MDSet target;

		similars.clear();
		similarCoeffs.clear();
		dissimilars.clear();
		dissimilarCoeffs.clear();
		dissimilarHits.clear();
		nSimilarHits = 0;

		target = similarSetReader.next();

		while (target != null) {
			similarCoeffs.add(calcDissimilarityCoeffs(target, true));
			similars.add(Integer.valueOf(target.getId()));
			target = similarSetReader.next();
		}
		similarSetReader.reset();

		target = dissimilarSetReader.next();
		while (target != null) {
			dissimilarCoeffs.add(calcDissimilarityCoeffs(target, true));
			dissimilars.add(Integer.valueOf(target.getId()));
			target = dissimilarSetReader.next();
		}
		dissimilarSetReader.reset();

		nSimilars = similars.size();
		nDissimilars = dissimilars.size();
		// The arrays are reused when the size matches. insertedDissimilars is then emptied by
		// sortSimilars before each use.
		if ((sortedSimilars == null) || (sortedSimilars.length != nSimilars)) {
			sortedSimilars = new CoeffId[nSimilars];
			insertedDissimilars = (ArrayList<Integer>[]) new ArrayList[nSimilars];
			for (int i = 0; i < sortedSimilars.length; ++i) {
				sortedSimilars[i] = new CoeffId();
				insertedDissimilars[i] = new ArrayList<Integer>();
			}
		}

		dissimilarityCalculated = true;
	}

	/**
	 * Applies the dissimilarity filter for the given descriptor and metric
	 * and threshold on all the previously calculated dissimilarities and
	 * returns the values of all evaluator functions. Similars and dissimilars
	 * whose smallest dissimilarity coefficient over the queries is not
	 * greater than the threshold count as hits.
	 * @param descrIndex is the 0-based index of the applied descriptor
	 * @param metricIndex is the 0-based index of the applied metric of the
	 *        applied descriptor.
	 * @param threshold is the applied thresholds.
	 * @return an array of 3 floats containing the observed molecular functions.
	 * @throws RuntimeException if no dissimilarity calculation was done before.
	 */
	public float[] screen(int descrIndex, int metricIndex, float threshold) {

		if (!dissimilarityCalculated) {
			throw new RuntimeException("Dissimilarities should be calculated first.");
		}
		if (nSimilars == 0) {
			throw new RuntimeException("At least one similar molecule should be defined.");
		}

		lastSimilarReturned = -1;
		lastDissimilarReturned = -1;
		sortSimilars(descrIndex, metricIndex);
		thresholds[descrIndex][metricIndex] = threshold;

		int s;
		// sortedSimilars is ascending, so the hits are exactly a prefix. Its length is the number
		// of similars at or below the threshold.
		for (s = 0; (s < nSimilars) && (sortedSimilars[s].coeff <= threshold);
			 ++s);
		nSimilarHits = s;

		dissimilarHits.clear();
		for (int ds = 0; ds < nDissimilars; ++ds) {
			float[][][] dissimCoeffs = dissimilarCoeffs.get(ds);
			float minDissimCoeff = Float.MAX_VALUE;
			for (int hq = 0; hq < dissimCoeffs.length; ++hq) {
				minDissimCoeff =
					Math.min(dissimCoeffs[hq][descrIndex][metricIndex],
							 minDissimCoeff);
			}
			// Hits use the smallest coefficient over all queries, so being close to any single
			// query is enough.
			if (minDissimCoeff <= thresholds[descrIndex][metricIndex]) {
				dissimilarHits.add(dissimilars.get(ds));
			}
			insertDissimilarBetweenSimilars(dissimilars.get(ds).intValue(),
											minDissimCoeff);
		}

		return evaluateAll(nSimilarHits, dissimilarHits.size());
	}

	/**
	 * Applies the dissimilarity filter for the given descriptor and metric
	 * and threshold on the dissimilarities calculated from the given data
	 * streams and returns the values of all evaluator functions. Similars
	 * and dissimilars whose smallest dissimilarity coefficient over the
	 * queries is not greater than the threshold count as hits.
	 * @param descrIndex is the 0-based index of the applied descriptor
	 * @param metricIndex is the 0-based index of the applied metric of the
	 *        applied descriptor.
	 * @param threshold is the applied thresholds
	 * @param similarSetReader the reading of similar molecules is performed by
	 *                         the given MDReader object. After that, the MDReader
	 *                         is reset.
	 * @param dissimilarSetReader the reading of dissimilar molecules is performed
	 *                            by the given MDReader object. After that, the
	 *                            MDReader is reset.
	 * @return an array of 3 floats containing the observed molecular functions.
	 * @throws MDReaderException if any IO problems during reading from the
	 *         similarSetReader and dissimilarSetReader streams occur.
	 */
	public float[] screen(int descrIndex, int metricIndex, float threshold,
						  MDReader similarSetReader,
						  MDReader dissimilarSetReader) throws MDReaderException {

		lastSimilarReturned = -1;
		lastDissimilarReturned = -1;

		initDissimilarityCalc();
		sortSimilars(descrIndex, metricIndex, similarSetReader);
		thresholds[descrIndex][metricIndex] = threshold;

		int s;
		for (s = 0; (s < nSimilars) && (sortedSimilars[s].coeff <= threshold);
			 ++s);
		nSimilarHits = s;

		dissimilarHits.clear();
		MDSet target = dissimilarSetReader.next();
		nDissimilars = 0;
		while (target != null) {
			float[] dissimCoeffs =
				calcDissimilarityCoeffs(descrIndex, metricIndex, target, false);
			float minDissimCoeff = Float.MAX_VALUE;
			for (int hq = 0; hq < dissimCoeffs.length; ++hq) {
				minDissimCoeff = Math.min(dissimCoeffs[hq], minDissimCoeff);
			}
			if (minDissimCoeff <= thresholds[descrIndex][metricIndex]) {
				dissimilarHits.add(Integer.valueOf(target.getId()));
			}
			insertDissimilarBetweenSimilars(target.getId(), minDissimCoeff);
			target = dissimilarSetReader.next();
			++nDissimilars;
		}
		dissimilarSetReader.reset();
		// Only one descriptor-metric coefficient was read from the streams, and the stored lists
		// were cleared. Stored-data methods must therefore fail until calcDissimilarity runs
		// again.
		dissimilarityCalculated = false;

		return evaluateAll(nSimilarHits, dissimilarHits.size());
	}

	/**
	 * Sets the threshold so that the given number of similars are hits and
	 * evaluates the current molecular function f on the dissimilarity
	 * coefficients calculated by a previous dissimilarity calculation.
	 * @param descrIndex is the 0-based index of the applied descriptor
	 * @param metricIndex is the 0-based index of the applied metric of the
	 *        applied descriptor.
	 * @param nSimilarHits is the number of similars required to be hits
	 *        at the selected dissimilarity threshold.
	 * @return the achieved molecular function f.
	 */
	public float evaluateByMetric(int descrIndex, int metricIndex,
								  int nSimilarHits) {
		if (!dissimilarityCalculated) {
			throw new RuntimeException("Dissimilarities should be calculated first.");
		}
		if ((nSimilarHits < 1) || (nSimilars == 0)) {
			throw new RuntimeException("At least one similar molecule should be defined and required to be a hit.");
		}

		lastSimilarReturned = -1;
		lastDissimilarReturned = -1;

		sortSimilars(descrIndex, metricIndex);
		// Example: nSimilarHits 3 takes the third smallest similar coefficient as threshold.
		// Values above nSimilars throw ArrayIndexOutOfBounds.
		thresholds[descrIndex][metricIndex] =
			sortedSimilars[nSimilarHits-1].coeff;
		this.nSimilarHits = nSimilarHits;

		dissimilarHits.clear();
		for (int ds = 0; ds < nDissimilars; ++ds) {
			boolean pass = false;
			float[][][] dissimCoeffs = dissimilarCoeffs.get(ds);
			// For functions 0 and 1 a dissimilar passes as soon as any query is within the
			// threshold. Only function 2 needs the slot placement, which costs more.
			if (evaluatorIndex < 2) {
				for (int hq = 0; (!pass) && (hq < dissimCoeffs.length);
					 ++hq) {
					pass = dissimCoeffs[hq][descrIndex][metricIndex] <=
						   thresholds[descrIndex][metricIndex];
				}
				if (pass) {
					dissimilarHits.add(dissimilars.get(ds));
				}
			} else if (evaluatorIndex == 2) {
				float minDissimCoeff = Float.MAX_VALUE;
				for (int hq = 0; hq < dissimCoeffs.length; ++hq) {
					minDissimCoeff =
						Math.min(dissimCoeffs[hq][descrIndex][metricIndex],
								 minDissimCoeff);
				}
				if (minDissimCoeff <= thresholds[descrIndex][metricIndex]) {
					dissimilarHits.add(dissimilars.get(ds));
				}
				insertDissimilarBetweenSimilars(dissimilars.get(ds).intValue(),
												minDissimCoeff);
			}
		}

		return evaluate(nSimilarHits, dissimilarHits.size());
	}

	/**
	 * Sets the threshold so that the given number of similars are hits and
	 * evaluates the current molecular function f on the dissimilarity
	 * coefficients calculated from the given data streams.
	 * @param descrIndex is the 0-based index of the applied descriptor
	 * @param metricIndex is the 0-based index of the applied metric of the
	 *        applied descriptor.
	 * @param nSimilarHits is the number of similars required to be hits
	 *        at the dissimilarity filter threshold.
	 * @param similarSetReader the reading of similar molecules is performed by
	 *                         the given MDReader object. After that, the MDReader
	 *                         is reset.
	 * @param dissimilarSetReader the reading of dissimilar molecules is performed
	 *                            by the given MDReader object. After that, the
	 *                            MDReader is reset.
	 * @return the achieved molecular function f.
	 * @throws MDReaderException if any IO problems during reading from the
	 *         similarSetReader and dissimilarSetReader streams occur.
	 */
	public float evaluateByMetric(int descrIndex, int metricIndex,
								  int nSimilarHits, MDReader similarSetReader,
								  MDReader dissimilarSetReader) throws MDReaderException {

		if (nSimilarHits < 1) {
			throw new RuntimeException("At least one similar molecule should be required to be a hit.");
		}

		lastSimilarReturned = -1;
		lastDissimilarReturned = -1;

		initDissimilarityCalc();
		sortSimilars(descrIndex, metricIndex, similarSetReader);
		thresholds[descrIndex][metricIndex] =
			sortedSimilars[nSimilarHits-1].coeff;
		this.nSimilarHits = nSimilarHits;

		dissimilarHits.clear();
		MDSet target = dissimilarSetReader.next();
		nDissimilars = 0;
		while (target != null) {
			float[] dissimCoeffs =
				calcDissimilarityCoeffs(descrIndex, metricIndex, target, false);
			if (evaluatorIndex < 2) {
				boolean pass = false;
				for (int hq = 0; (!pass) && (hq < dissimCoeffs.length); ++hq) {
					pass = dissimCoeffs[hq] <=
						   thresholds[descrIndex][metricIndex];
				}
				if (pass) {
					dissimilarHits.add(Integer.valueOf(target.getId()));
				}
			} else if (evaluatorIndex == 2) {
				float minDissimCoeff = Float.MAX_VALUE;
				for (int hq = 0; hq < dissimCoeffs.length; ++hq) {
					minDissimCoeff = Math.min(dissimCoeffs[hq], minDissimCoeff);
				}
				if (minDissimCoeff <= thresholds[descrIndex][metricIndex]) {
					dissimilarHits.add(Integer.valueOf(target.getId()));
				}
				insertDissimilarBetweenSimilars(target.getId(), minDissimCoeff);
			}
			target = dissimilarSetReader.next();
			++nDissimilars;
		}
		dissimilarSetReader.reset();
		dissimilarityCalculated = false;

		return evaluate(nSimilarHits, dissimilarHits.size());
	}

	/**
	 * Selects the threshold maximizing the current selection criteria f on all
	 * the, by a previous dissimilarity calculation, calculated dissimilarity
	 * coefficients.
	 * @param descrIndex is the 0-based index of the applied descriptor
	 * @param metricIndex is the 0-based index of the applied metric of the
	 *         applied descriptor.
	 * @param fromNSimilarHits specifies the lower bound from which the number of
	 *        similar hits at the selected dissimilarity filter
	 *        threshold is allowed to vary.
	 * @param toNSimilarHits specifies the upper bound to which the number of
	 *        similar hits at the selected dissimilarity filter
	 *        threshold is allowed to vary.
	 * @return the achieved molecular function f.
	 */
	public float evaluateByMetric(int descrIndex, int metricIndex,
								  int fromNSimilarHits, int toNSimilarHits) {
		if (!dissimilarityCalculated) {
			throw new RuntimeException("Dissimilarities should be calculated first.");
		}
		if ((fromNSimilarHits < 1) || (nSimilars == 0)) {
			throw new RuntimeException("At least one similar molecule should be defined and required to be a hit.");
		}

		lastSimilarReturned = -1;
		lastDissimilarReturned = -1;

		sortSimilars(descrIndex, metricIndex);

		return findDissimilarHits(descrIndex, metricIndex, fromNSimilarHits,
								  toNSimilarHits);
	}

	/**
	 * Selects the threshold maximizing the current selection criteria f on all
	 * the, by a previous dissimilarity calculation, calculated dissimilarity
	 * coefficients.
	 * @param descrIndex is the 0-based index of the applied descriptor
	 * @param metricIndex is the 0-based index of the applied metric of the
	 *        applied descriptor.
	 * @param minPercentageOfSimilarHits is the minimal percentage of the
	 *        similars which must be hits at the selected threshold.
	 * @return the achieved molecular function f.
	 */
	public float evaluateByMetric(int descrIndex, int metricIndex,
								  float minPercentageOfSimilarHits) {

		// Example: 50% of 5 similars gives ceil(2.5) = 3. Zero percent gives 0, which the called
		// overload rejects.
		int fromNSimilarHits =
			(int) Math.ceil(minPercentageOfSimilarHits / 100.0f * nSimilars);
		int toNSimilarHits = nSimilars;
		return evaluateByMetric(descrIndex, metricIndex, fromNSimilarHits,
								toNSimilarHits);
	}

	/**
	 * Selects the threshold maximizing the current selection criteria f on all
	 * the, from the given data streams to be calculated, dissimilarity
	 * coefficients.
	 * @param descrIndex is the 0-based index of the applied descriptor
	 * @param metricIndex is the 0-based index of the applied metric of the
	 *        applied descriptor.
	 * @param fromNSimilarHits specifies the lower bound from which the number of
	 *        similar hits at the selected dissimilarity filter
	 *        threshold is allowed to vary.
	 * @param toNSimilarHits specifies the upper bound to which the number of
	 *        similar hits at the selected dissimilarity filter
	 *        threshold is allowed to vary.
	 * @param similarSetReader the reading of similar molecules is performed by
	 *                         the given MDReader object. After that, the MDReader
	 *                         is reset.
	 * @param dissimilarSetReader the reading of dissimilar molecules is performed
	 *                            by the given MDReader object. After that, the
	 *                            MDReader is reset.
	 * @return the achieved molecular function f.
	 * @throws MDReaderException if any IO problems during reading from the
	 *         similarSetReader and dissimilarSetReader streams occur.
	 */
	public float evaluateByMetric(int descrIndex, int metricIndex,
								  int fromNSimilarHits, int toNSimilarHits,
								  MDReader similarSetReader,
								  MDReader dissimilarSetReader) throws MDReaderException {

		if (fromNSimilarHits < 1) {
			throw new RuntimeException("At least one similar molecule should be required to be a hit.");
		}

		lastSimilarReturned = -1;
		lastDissimilarReturned = -1;

		initDissimilarityCalc();
		sortSimilars(descrIndex, metricIndex, similarSetReader);

		return findDissimilarHits(descrIndex, metricIndex, fromNSimilarHits,
								  toNSimilarHits, dissimilarSetReader);
	}

	/**
	 * Selects the threshold maximizing the current selection criteria f on all
	 * the, from the given data streams to be calculated, dissimilarity
	 * coefficients.
	 * @param descrIndex is the 0-based index of the applied descriptor
	 * @param metricIndex is the 0-based index of the applied metric of the
	 *        applied descriptor.
	 * @param minPercentageOfSimilarHits is the minimal percentage of the
	 *        similars which must be hits at the selected threshold. It
	 *        should lie in the interval (0, 100].
	 * @param similarSetReader the reading of similar molecules is performed by
	 *                         the given MDReader object. After that, the MDReader
	 *                         is reset.
	 * @param dissimilarSetReader the reading of dissimilar molecules is performed
	 *                            by the given MDReader object. After that, the
	 *                            MDReader is reset.
	 * @return the achieved molecular function f.
	 * @throws MDReaderException if any IO problems during reading from the
	 *         similarSetReader and dissimilarSetReader streams occur.
	 */
	public float evaluateByMetric(int descrIndex, int metricIndex,
								  float minPercentageOfSimilarHits,
								  MDReader similarSetReader,
								  MDReader dissimilarSetReader) throws MDReaderException {

		if ((minPercentageOfSimilarHits <= 0) ||
			(minPercentageOfSimilarHits > 100.f)) {
			throw new RuntimeException("Minimal required percentage of similar hits should be int the interval (0, 100]");
		}

		lastSimilarReturned = -1;
		lastDissimilarReturned = -1;

		initDissimilarityCalc();
		sortSimilars(descrIndex, metricIndex, similarSetReader);

		int fromNSimilarHits = (int) Math.ceil(minPercentageOfSimilarHits /
											   100.0f * nSimilars);
		int toNSimilarHits = nSimilars;

		return findDissimilarHits(descrIndex, metricIndex, fromNSimilarHits,
								  toNSimilarHits, dissimilarSetReader);
	}

	/**
	 * Returns the number of the similar set elements used for optimal dissimilarity
	 * filter threshold value selection.
	 * @return the size of the similar set.
	 */
	public int getNumberOfSimilars() {
		return nSimilars;
	}

	/**
	 * Returns the number of the dissimilar set elements used for optimal dissimilarity
	 * filter threshold value setection.
	 * @return the size of the dissimilar set.
	 */
	public int getNumberOfDissimilars() {
		return nDissimilars;
	}

	/**
	 * Returns the number of similars which are hits at the profiling
	 * threshold, assuming that the profiling threshold value has already
	 * been selected by one of the screen or evaluateByMetric methods.
	 * @return the number of similar hits.
	 */
	public int getNumberOfSimilarHits() {
		return nSimilarHits;
	}

	/**
	 * Returns the number of dissimilars which passed the profiling
	 * threshold, assuming that the profiling threshold value has already
	 * been selected by one of the screen or evaluateByMetric methods.
	 * @return the number of dissimilar elements which passed the
	 *         profiling threshold.
	 */
	public int getNumberOfDissimilarHits() {
		return dissimilarHits.size();
	}

	/**
	 * Resets the traverse of the similar hits.
	 */
	public void resetSimilarHits() {
		lastSimilarReturned = -1;
	}

	/**
	 * Resets the traverse of the dissimilar hits.
	 */
	public void resetDissimilarHits() {
		lastDissimilarReturned = -1;
	}

	/**
	 * Returns the id of the next similar hit, in increasing order of
	 * the dissimilarity coefficients, assuming that the profiling
	 * threshold value has already been selected.
	 * @return the id of the next similar hit, -1 if there are no more
	 *         similar hits.
	 */
	public int getNextSimilarHit() {
		if (++lastSimilarReturned < nSimilarHits) {
			return similars.get(sortedSimilars[lastSimilarReturned].id)
				.intValue();
		} else {
			return -1;
		}
	}

	/**
	 * Returns the id of the next dissimilar hit, assuming that the
	 * profiling threshold value has already been selected.
	 * @return the id of the next dissimilar hit, -1 if there are no
	 *         more dissimilar hits.
	 */
	public int getNextDissimilarHit() {
		if (++lastDissimilarReturned < dissimilarHits.size()) {
			return dissimilarHits.get(lastDissimilarReturned).intValue();
		} else {
			return -1;
		}
	}

	/**
	 * Returns the profiling threshold for the given descriptor-metric
	 * pair.
	 * @param descrIndex is the 0-based index of the descriptor.
	 * @param metricIndex is the 0-based index of the metric of the
	 *        descriptor.
	 * @return the profiling threshold.
	 */
	public float getThreshold(int descrIndex, int metricIndex) {
		return thresholds[descrIndex][metricIndex];
	}

	/**
	 * Return the list of the dissimilars which should be inserted into
	 * the internal ordered list of the dissimilarity coefficients of
	 * the similars.
	 * @return an array containing the dissimilars which should be
	 *        inserted into each place.
	 */
	public ArrayList[] getInsertedDissimilars() {
		return insertedDissimilars;
	}

	/**
	 * Calculates the distribution of the given metric over the previously
	 * calculated dissimilarity coefficients of the similar and dissimilar
	 * sets. The [lowerBound, upperBound] interval is divided into
	 * nHistograms - 2 parts; the first histogram counts the values below
	 * lowerBound and the last one the values above upperBound.
	 * @param descrIndex is the serial number of the descriptor.
	 * @param metricIndex is the serial number of the metric of the
	 *        concrete descriptor.
	 * @param lowerBound the lower bound of the divided interval.
	 * @param upperBound the upper bound of the divided interval.
	 * @param nHistograms the number of the histograms, at least 3.
	 * @param metricValues returns the smallest value below lowerBound,
	 *        the bounds of the subintervals and the largest value above
	 *        upperBound (has to be allocated by the caller, with its
	 *        length being nHistograms+1).
	 * @return the number of the dissimilarity coefficients in each
	 *        histogram.
	 */
	public int[] calcMetricDistribution(int descrIndex, int metricIndex,
										float lowerBound, float upperBound, int nHistograms,
										float[] metricValues) {

		if (!dissimilarityCalculated) {
			throw new RuntimeException("Dissimilarities should be calculated first.");
		}
		if (nHistograms < 3) {
			throw new RuntimeException("Number of histograms should be at least 3");
		}
		if (metricValues.length != nHistograms + 1) {
			throw new RuntimeException("Length of metricValues array should be equal to number of histograms plus 1");
		}

		int[] histogramValues = new int[nHistograms];
		for (int i = 0; i < nHistograms; ++i) {
			histogramValues[i] = 0;
		}

		// Example: bounds 0..1 with 6 histograms gives 4 inner bins of width 0.25. Bin 0 is below
		// range and bin 5 is above range.
		float histogramSize = (upperBound - lowerBound) / (nHistograms - 2);

		metricValues[0] = Float.MAX_VALUE;
		metricValues[nHistograms] = -Float.MAX_VALUE;
		for (int i = 0; i < nHistograms - 1; ++i) {
			metricValues[i + 1] = lowerBound + i * histogramSize;
		}

		int t; // index over similars and dissimilars
		int q; // index over queries
		float z; // the actual dissimilarity coefficient

		for (t = 0; t < similarCoeffs.size(); ++t) {
			float[][][] simCoeffsByTarget = similarCoeffs.get(t);
			for (q = 0; q < simCoeffsByTarget.length; ++q) {
				z = simCoeffsByTarget[q][descrIndex][metricIndex];
				// A value exactly equal to upperBound would index bin nHistograms-1 by floor. It
				// is kept in the last inner bin instead.
				if (z == upperBound) {
					histogramValues[nHistograms - 2]++;
				} else if ((z >= lowerBound) && (z < upperBound)) {
					histogramValues[(int) Math.floor((z - lowerBound) /
													 histogramSize) + 1]++;
				} else if (z < lowerBound) {
					histogramValues[0]++;
					metricValues[0] = Math.min(metricValues[0], z);
				} else {
					histogramValues[nHistograms - 1]++;
					metricValues[nHistograms] =
						Math.max(metricValues[nHistograms], z);
				}
			}
		}
		for (t = 0; t < dissimilarCoeffs.size(); ++t) {
			float[][][] dissimCoeffsByTarget = dissimilarCoeffs.get(t);
			for (q = 0; q < dissimCoeffsByTarget.length; ++q) {
				z = dissimCoeffsByTarget[q][descrIndex][metricIndex];
				if (z == upperBound) {
					histogramValues[nHistograms - 2]++;
				} else if ((z >= lowerBound) && (z < upperBound)) {
					histogramValues[(int) Math.floor((z - lowerBound) /
													 histogramSize) + 1]++;
				} else if (z < lowerBound) {
					histogramValues[0]++;
					metricValues[0] = Math.min(metricValues[0], z);
				} else {
					histogramValues[nHistograms - 1]++;
					metricValues[nHistograms] =
						Math.max(metricValues[nHistograms], z);
				}
			}
		}

		// If nothing fell outside the range, the sentinels are replaced by the nearest bound so
		// the array stays finite.
		if (metricValues[0] == Float.MAX_VALUE)
			metricValues[0] = metricValues[1];
		if (metricValues[nHistograms] == -Float.MAX_VALUE)
			metricValues[nHistograms] = metricValues[nHistograms - 1];

		return histogramValues;
	}

	/**
	 * Calculates the given metric distribution of the similar and dissimilar
	 * sets of molecules, which are given by the similarSetReader and
	 * dissimilarSetReader, respectively, using the given lowerBound and
	 * upperBound and dividing the [lowerBound, upperBound] interval into
	 * nHistograms - 2 parts. The first histogram counts the values below
	 * lowerBound and the last one the values above upperBound.
	 * @param descrIndex is the serial number of the descriptor.
	 * @param metricIndex is the serial number of the metric on the concrete
	 *        descriptor.
	 * @param lowerBound the lower bound of the divided interval.
	 * @param upperBound the upper bound of the divided interval.
	 * @param nHistograms the number of the histograms, at least 3.
	 * @param metricValues returns the smallest value below lowerBound,
	 *        the bounds of the subintervals and the largest value above
	 *        upperBound (has to be allocated by the caller, with its
	 *        length being nHistograms+1).
	 * @param similarSetReader a MDReader pointing to the set of similars
	 *                         compared with the query.
	 * @param dissimilarSetReader a MDReader pointing to the set of dissimilars
	 *                            compared with the query.
	 * @return the number of the dissimilarity coefficients in each
	 *        histogram.
	 * @throws MDReaderException if any IO problems during reading from the
	 *         similarSetReader and dissimilarSetReader streams occur.
	 */
	public int[] calcMetricDistribution(int descrIndex, int metricIndex,
										float lowerBound, float upperBound, int nHistograms,
										float[] metricValues, MDReader similarSetReader,
										MDReader dissimilarSetReader) throws MDReaderException {

		if (nHistograms < 3) {
			throw new RuntimeException("Number of histograms should be at least 3");
		}
		if (metricValues.length != nHistograms + 1) {
			throw new RuntimeException("Length of metricValues array should be equal to number of histograms plus 1");
		}

		int[] histogramValues = new int[nHistograms];
		for (int i = 0; i < nHistograms; ++i) {
			histogramValues[i] = 0;
		}

		float histogramSize = (upperBound - lowerBound) / (nHistograms - 2);

		metricValues[0] = Float.MAX_VALUE;
		metricValues[nHistograms] = -Float.MAX_VALUE;
		for (int i = 0; i < nHistograms - 1; ++i) {
			metricValues[i + 1] = lowerBound + i * histogramSize;
		}

		int q; // index over queries
		float z; // the actual dissimilarity coefficient

		MDSet target = similarSetReader.next();
		nSimilars = 0;
		while (target != null) {
			float[] simCoeffsByTarget = calcDissimilarityCoeffs(descrIndex,
																metricIndex, target, false);
			for (q = 0; q < simCoeffsByTarget.length; ++q) {
				z = simCoeffsByTarget[q];
				if (z == upperBound) {
					histogramValues[nHistograms - 2]++;
				} else if ((z >= lowerBound) && (z < upperBound)) {
					histogramValues[(int) Math.floor((z - lowerBound) /
													 histogramSize) + 1]++;
				} else if (z < lowerBound) {
					histogramValues[0]++;
					metricValues[0] = Math.min(metricValues[0], z);
				} else {
					histogramValues[nHistograms - 1]++;
					metricValues[nHistograms] =
						Math.max(metricValues[nHistograms], z);
				}
			}
			target = similarSetReader.next();
			++nSimilars;
		}
		similarSetReader.reset();

		target = dissimilarSetReader.next();
		nDissimilars = 0;
		while (target != null) {
			float[] dissimCoeffsByTarget = calcDissimilarityCoeffs(descrIndex,
																   metricIndex, target, false);
			for (q = 0; q < dissimCoeffsByTarget.length; ++q) {
				z = dissimCoeffsByTarget[q];
				if (z == upperBound) {
					histogramValues[nHistograms - 2]++;
				} else if ((z >= lowerBound) && (z < upperBound)) {
					histogramValues[(int) Math.floor((z - lowerBound) /
													 histogramSize) + 1]++;
				} else if (z < lowerBound) {
					histogramValues[0]++;
					metricValues[0] = Math.min(metricValues[0], z);
				} else {
					histogramValues[nHistograms - 1]++;
					metricValues[nHistograms] =
						Math.max(metricValues[nHistograms], z);
				}
			}
			target = dissimilarSetReader.next();
			++nDissimilars;
		}
		dissimilarSetReader.reset();

		if (metricValues[0] == Float.MAX_VALUE)
			metricValues[0] = metricValues[1];
		if (metricValues[nHistograms] == -Float.MAX_VALUE)
			metricValues[nHistograms] = metricValues[nHistograms - 1];

		dissimilarityCalculated = false;

		return histogramValues;
	}

	private class CoeffId
			implements Comparable<CoeffId> {
		public float coeff;
		public int id;

		/**
		 * The order is by coefficient only, with equal values comparing 0. Arrays.sort is stable
		 * for objects, so ties keep reading order.
		 */
		public int compareTo(CoeffId other) {
			if (coeff == other.coeff) {
				return 0;
			}
			if (coeff > other.coeff) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	private float[][][] calcDissimilarityCoeffs(MDSet target, boolean toBeStored) {
		int nQ = similarity.getNrOfQueries();
		int nD = sample.size();
		float[][][] coeffs =
			(toBeStored) ? (new float[nQ][nD][]) : allCoeffs; // [#queries][#descriptors][#metrics]
		similarity.compare(target);
		for (int q = 0; q < nQ; ++q) {
			for (int d = 0; d < nD; ++d) {
				coeffs[q][d] = similarity.getDissimilarityCoeffs(q, d)
					.clone();
			}
		}
		return coeffs;
	}

	private float[] calcDissimilarityCoeffs(int descrIndex, int metricIndex,
											MDSet target, boolean toBeStored) {
		int nQ = similarity.getNrOfQueries();
		// The shared metricCoeffs buffer is returned when the result is not stored. Callers must
		// consume it before the next call.
		float[] coeffs = (toBeStored) ? (new float[nQ]) : metricCoeffs;
		similarity.compare(descrIndex, metricIndex, target);
		for (int q = 0; q < nQ; ++q) {
			coeffs[q] = similarity.getDissimilarityCoeff(q, descrIndex,
														 metricIndex);
		}
		return coeffs;
	}

	private void sortSimilars(int descrIndex, int metricIndex) {
		for (int s = 0; s < sortedSimilars.length; ++s) {
			float[][][] simCoeffs = similarCoeffs.get(s);
			sortedSimilars[s].coeff = Float.MAX_VALUE;
			sortedSimilars[s].id = s;
			for (int hq = 0; hq < simCoeffs.length; ++hq) {
				sortedSimilars[s].coeff =
					Math.min(simCoeffs[hq][descrIndex][metricIndex],
							 sortedSimilars[s].coeff);
			}
			insertedDissimilars[s].clear();
		}
		Arrays.sort(sortedSimilars);
	}

	private void initDissimilarityCalc() {
		similars.clear();
		similarCoeffs.clear();
		dissimilars.clear();
		dissimilarCoeffs.clear();
		dissimilarHits.clear();
		nSimilarHits = 0;
	}

	private void sortSimilars(int descrIndex, int metricIndex,
							  MDReader similarSetReader) throws MDReaderException {

		ArrayList<CoeffId> simCoeffIdList;

		simCoeffIdList = new ArrayList<CoeffId>();
		MDSet target = similarSetReader.next();
		nSimilars = 0;
		while (target != null) {
			float[] simCoeffs =
				calcDissimilarityCoeffs(descrIndex, metricIndex, target, false);
			CoeffId simListElement = new CoeffId();
			simListElement.coeff = Float.MAX_VALUE;
			simListElement.id = nSimilars;
			for (int hq = 0; hq < simCoeffs.length; ++hq) {
				simListElement.coeff = Math.min(simCoeffs[hq],
												simListElement.coeff);
			}
			simCoeffIdList.add(simListElement);
			similars.add(Integer.valueOf(target.getId()));
			target = similarSetReader.next();
			++nSimilars;
		}
		similarSetReader.reset();

		// Unlike the stored path, new list objects are put in every slot here each time. Earlier
		// returned insertedDissimilars lists are left untouched.
		if ((sortedSimilars == null) ||
			(sortedSimilars.length != simCoeffIdList.size())) {
			sortedSimilars = new CoeffId[simCoeffIdList.size()];
			insertedDissimilars = (ArrayList<Integer>[])
					new ArrayList[sortedSimilars.length];
		}
		for (int i = 0; i < sortedSimilars.length; ++i) {
			sortedSimilars[i] = simCoeffIdList.get(i);
			insertedDissimilars[i] = new ArrayList<Integer>();
		}

		Arrays.sort(sortedSimilars);
	}

	private float findDissimilarHits(int descrIndex, int metricIndex,
									 int fromNSimilarHits, int toNSimilarHits) {

		dissimilarHits.clear();

		for (int ds = 0; ds < nDissimilars; ++ds) {
			float[][][] dissimCoeffs = dissimilarCoeffs.get(ds);
			float minDissimCoeff = Float.MAX_VALUE;
			for (int hq = 0; hq < dissimCoeffs.length; ++hq) {
				minDissimCoeff =
					Math.min(dissimCoeffs[hq][descrIndex][metricIndex],
							 minDissimCoeff);
			}
			insertDissimilarBetweenSimilars(dissimilars.get(ds).intValue(),
											minDissimCoeff);
		}

		// adding dissimilars above filtered set
		for (int dk = 0; dk < fromNSimilarHits; ++dk) {
			dissimilarHits.addAll(insertedDissimilars[dk]);
		}
		float bestEvaluatorValue = evaluate(fromNSimilarHits,
											dissimilarHits.size());
		int actualNDissimilarHits = dissimilarHits.size();

		nSimilarHits = fromNSimilarHits;
		for (int sk = fromNSimilarHits; sk < toNSimilarHits; ++sk) {
			// Running total of dissimilar hits if the threshold moved to similar sk. It is kept
			// apart from dissimilarHits, which follows only the accepted best.
			actualNDissimilarHits += insertedDissimilars[sk].size();
			float evaluatorValue = evaluate(sk + 1, actualNDissimilarHits);
			// With >= the largest similar count among equal best values wins. With > the smallest
			// would win.
			if (evaluatorValue >= bestEvaluatorValue) { // GE = greedy, GT = stingy
				bestEvaluatorValue = evaluatorValue;
				// Slots from the last accepted count up to sk are added only when the value
				// improves or stays equal. dissimilarHits therefore always holds exactly the
				// dissimilars of slots 0..nSimilarHits-1.
				for (int i = nSimilarHits; i <= sk; ++i) {
					dissimilarHits.addAll(insertedDissimilars[i]);
				}
				nSimilarHits = sk + 1;
			}
		}
		// The threshold is the coefficient of the last accepted similar, so every dissimilar in
		// slots up to it has a coefficient not above it.
		thresholds[descrIndex][metricIndex] =
			sortedSimilars[nSimilarHits - 1].coeff;
		return evaluate(nSimilarHits, dissimilarHits.size());
	}

	private float findDissimilarHits(int descrIndex, int metricIndex,
									 int fromNSimilarHits, int toNSimilarHits,
									 MDReader dissimilarSetReader) throws MDReaderException {

		dissimilarHits.clear();

		MDSet target = dissimilarSetReader.next();
		nDissimilars = 0;
		while (target != null) {
			float[] dissimCoeffs = calcDissimilarityCoeffs(descrIndex,
														   metricIndex, target, false);
			float minDissimCoeff = Float.MAX_VALUE;
			for (int hq = 0; hq < dissimCoeffs.length; ++hq) {
				minDissimCoeff = Math.min(dissimCoeffs[hq], minDissimCoeff);
			}
			insertDissimilarBetweenSimilars(target.getId(), minDissimCoeff);
			target = dissimilarSetReader.next();
			++nDissimilars;
		}
		dissimilarSetReader.reset();

		// adding dissimilars above filtered set
		for (int dk = 0; dk < fromNSimilarHits; ++dk) {
			dissimilarHits.addAll(insertedDissimilars[dk]);
		}
		float bestEvaluatorValue = evaluate(fromNSimilarHits,
											dissimilarHits.size());
		int actualNDissimilarHits = dissimilarHits.size();

		nSimilarHits = fromNSimilarHits;
		for (int sk = fromNSimilarHits; sk < toNSimilarHits; ++sk) {
			actualNDissimilarHits += insertedDissimilars[sk].size();
			float evaluatorValue = evaluate(sk + 1, actualNDissimilarHits);
			if (evaluatorValue >= bestEvaluatorValue) { // GE = greedy, GT = stingy
				bestEvaluatorValue = evaluatorValue;
				for (int i = nSimilarHits; i <= sk; ++i) {
					dissimilarHits.addAll(insertedDissimilars[i]);
				}
				nSimilarHits = sk + 1;
			}
		}
		thresholds[descrIndex][metricIndex] =
			sortedSimilars[nSimilarHits - 1].coeff;
		dissimilarityCalculated = false;
		return evaluate(nSimilarHits, dissimilarHits.size());
	}

	/**
	 * Inserts the given dissimilar before the first sorted similar whose
	 * dissimilarity coefficient is not smaller than the given value.
	 * Dissimilars with a coefficient greater than that of every similar
	 * are not inserted.
	 * @param id is the id of the dissimilar to be inserted.
	 * @param dissimCoeffValue is the dissimilarity coefficient value
	 *        of the given dissimar (on the same descriptor-metric
	 *        pair).
	 */
	private void insertDissimilarBetweenSimilars(int id, float dissimCoeffValue) {

		// Dissimilars whose smallest coefficient exceeds that of the worst similar fall into no
		// slot, so they never count as hits and never enter the ActiveHitDistribution sum. Relies
		// on nSimilars matching sortedSimilars.length and being at least 1.
		if (dissimCoeffValue > sortedSimilars[nSimilars - 1].coeff) {
			return;
		}

		CoeffId dissimCoeff = new CoeffId();
		dissimCoeff.id = -1;
		dissimCoeff.coeff = dissimCoeffValue;

		// The probe has id -1 and compareTo looks only at coeff, so the search matches any similar
		// with an equal coefficient. A negative result encodes the insertion point as -(point)-1.
		int place = Arrays.binarySearch(sortedSimilars, dissimCoeff);
		if (place < 0) {
			insertedDissimilars[-place - 1].add(Integer.valueOf(id));
		} else {
			// With equal coefficients the search may land on any of the run. Walking back puts the
			// dissimilar before the first similar with that coefficient, so ties count as hits at
			// that threshold.
			for (; (place > 0) &&
									 (sortedSimilars[place - 1].coeff ==
									  dissimCoeffValue); --place) ;
			insertedDissimilars[place].add(Integer.valueOf(id));
		}
	}

	/**
	 * Computes the current molecular function from the given numbers
	 * of hits.
	 * @param nSimilarHits the number of similar hits.
	 * @param nDissimilarHits the number of dissimilar hits.
	 * @return the calculated molecular function
	 */
	private float evaluate(int nSimilarHits, int nDissimilarHits) {
		switch (evaluatorIndex) {
			case 0:
				// Hit rate among all hits divided by the similar share of the whole set. Example:
				// 4 similar hits out of 5 similars, 1 dissimilar hit, 15 items in all, gives 4*15
				// / (5*5) = 2.4. With no hits at all this is 0/0.
				return (float) (nSimilarHits *
								(nSimilars + nDissimilars)) /
					   (nSimilars * (nSimilarHits + nDissimilarHits));
			case 1:
				// Weighted share of similars kept plus share of dissimilars rejected. Example:
				// alpha 0.5, 4 of 5 similars and 2 of 10 dissimilars hit, gives 0.4 + 0.4 = 0.8.
				return alpha * nSimilarHits / nSimilars +
					   (1.0f - alpha) * (nDissimilars - nDissimilarHits) /
					   nDissimilars;
			case 2:
				int x = 0;
				for (int i = 0; i < nSimilars; ++i) {
					// Each dissimilar in slot i ranks ahead of nSimilars - i similars. Example: 2
					// similars and 2 dissimilars, one in slot 0 and one in slot 1, give x = 2 + 1
					// = 3. The result is 1 - 6/4 = -0.5.
					x += (nSimilars - i) * insertedDissimilars[i].size();
				}
				// Both counts are ints, so an empty dissimilar set divides by zero in float and
				// the result is not finite.
				return 1.0f - 2.0f * x / (nSimilars * nDissimilars);
		}
		return -1.0f;
	}

	/**
	 * Evaluates all the available functions with the given numbers of
	 * hits.
	 * @param nSimilarHits the number of similar hits.
	 * @param nDissimilarHits the number of dissimilar hits.
	 * @return an array containing the values of the functions.
	 */
	private float[] evaluateAll(int nSimilarHits, int nDissimilarHits) {
		float[] fValues = new float[evaluatorFunctions.length];
		int selectedIndex = evaluatorIndex;
		// The loop borrows evaluatorIndex because evaluate reads it. The caller's choice is
		// restored afterwards.
		for (evaluatorIndex = 0; evaluatorIndex < fValues.length;
			 ++evaluatorIndex) {
			fValues[evaluatorIndex] = evaluate(nSimilarHits, nDissimilarHits);
		}
		evaluatorIndex = selectedIndex;
		return fValues;
	}

	/**
	 * The available molecular functions which can be calculated internally.
	 * See comments to the evaluate(int, int) and evaluateAll(int, int) methods.
	 */
	public String[] evaluatorFunctions = {"Enrichment",
										  "SelectivityEffectiveness", "ActiveHitDistribution"};

	private List<Integer> similars = null; // basic ids of the similars      [#items]
	private List<Integer> dissimilars = null; // basic ids of the dissimilars     [#items]
	private List<float[][][]> similarCoeffs = null; // array containing the Dm values for each similar [#items][#queries][#descriptors][#metrics]
	private List<float[][][]> dissimilarCoeffs = null; // array containing the Dm values for each dissimilar [#items][#queries][#descriptors][#metrics]

	private CoeffId[] sortedSimilars = null; // sorted array for the similars [#items]
	private ArrayList<Integer>[] insertedDissimilars = null; // dissimilars inserted before each sorted similar
	private int nSimilarHits = 0; // number of the recognized hits
	private int nSimilars; // number of the similars
	private int nDissimilars; // number of the dissimilars

	private List<Integer> dissimilarHits = null; // dissimilars within the threshold
	private float[][] thresholds = null; // [#descriptors][#metrics]
	private int lastSimilarReturned = -1; // last similar returned by getNextSimilarHit()
	private int lastDissimilarReturned = -1; // last dissimilar returned by getNextDissimilarHit()

	private boolean dissimilarityCalculated = false;

	private int evaluatorIndex = 0; // the index of the current molecular function
	private float alpha = 0.5f; // alpha factor of the Selectivity Effectiveness molecular function

	private float[][][] allCoeffs = null; // [#queries][#descriptors][#metrics]
	private float[] metricCoeffs = null; // [#queries]

	private MDSimilarity similarity;
	private MDSet sample;
}
