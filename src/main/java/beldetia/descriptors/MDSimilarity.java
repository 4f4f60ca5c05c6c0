/*
 * Screens candidate descriptor sets against a list of query sets and reports whether each
 * candidate is close enough to at least one query. Per-descriptor, per-metric thresholds are sized
 * from the first query added, with -1 marking a metric as unused. Each query gets a table of the
 * same shape, which every comparison resets to -1 and refills with the latest dissimilarities. In
 * component-wise mode the active metrics are tested against their thresholds and combined by the
 * metric and descriptor AND/OR switches; otherwise the whole-set dissimilarity is tested against
 * one global threshold. The reader-based compare drives the search and feeds every result to the
 * registered writers.
 */
package beldetia.descriptors;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Similarity searching in a descriptor database.
 */
public class MDSimilarity implements Licensable {	
	private List<MDSet> queries = null;
	/**
	 * One coefficient table per query, in the same order as queries; the tables are reused and
	 * overwritten by each compare call.
	 */
	private List<float[][]> queryCoeffs = null;
	
	private float[][] thresholds = null;
	/**
	 * Multipliers applied to a coefficient only where the entry is non-negative; created as a copy
	 * of the initial -1 thresholds.
	 */
	private float[][] metricScales = null;
	/**
	 * Count of active metrics per descriptor, needed when all metrics must pass.
	 */
	private int[] nUsedMetrics = null;
	private boolean andMetrics = false;
	private boolean andDescriptors = false;
	private List<MDSimilarityResultWriter> resultWriters = null;
	private boolean componentWise = false;
	/**
	 * Used only outside component-wise mode, where a set passes if its dissimilarity is strictly
	 * below it.
	 */
	private float threshold = 1;
	/**
	 * Set when a metric is activated without a threshold; cleared after the defaults are filled
	 * in.
	 */
	private boolean initNeeded = false;
	private String licenseEnvironment = "";
	
	public MDSimilarity() {
		queries = new ArrayList<MDSet>(10);
		queryCoeffs = new ArrayList<float[][]>(10);		
		resultWriters = new ArrayList<MDSimilarityResultWriter>();
	}
	
	public void setComponentWise(boolean cw) {
		componentWise = cw;
	}
	
	public void addResultWriter(MDSimilarityResultWriter rwr) {
		resultWriters.add(rwr);		
	}
	
	public void addQuery(MDSet query) {				
		// Only the first query shapes the tables, so later queries are assumed to have the same
		// descriptors and metric counts.
		if (thresholds == null) {
			thresholds = new float[query.size()][];			
			nUsedMetrics = new int[thresholds.length];
			
			for (int i=0; i < thresholds.length; i++) {
				nUsedMetrics[i] = 0;
				MolecularDescriptor queryMD = query.getDescriptor(i);
				thresholds[i] = new float[queryMD.getNumberOfMetrics()];
				
				for (int j=0; j < thresholds[i].length; j++) {
					thresholds[i][j] = -1;
				}
			}
			
			metricScales = copy(thresholds);
		}
		
		queries.add(query);
		// Each query gets its own copy so the coefficients of different queries do not overwrite
		// each other.
		queryCoeffs.add(copy(thresholds));
	}
	
	public void addQueries(MDSet[] queries) {
		for (int q=0; q < queries.length; q++) {
			addQuery(queries[q]);
		}
	}
	
	public void addQueries(MDReader queryReader) throws MDReaderException {		
		MDSet query;
		
		for (query = queryReader.next(); query != null; query = queryReader.next()) {
			addQuery(query);
		}
	}
	
	
	public MDSet getQuery(int queryIndex) {
		checkQueriesSize();		
		return queries.get(queryIndex);
	}
	
	public int getNrOfQueries() {
		return queries.size();
	}
	
	public void setThreshold(float t) {
		threshold = t;
	}
	
	public void useMetric(int earmarkedIndex, int metricIndex, float threshold) {
		// A negative entry means the metric was inactive, so it is counted once; setting a new
		// threshold on an active metric does not count it again.
		if (thresholds[earmarkedIndex][metricIndex] < 0) {
			nUsedMetrics[earmarkedIndex]++;
		}
		
		thresholds[earmarkedIndex][metricIndex] = threshold;
	}
	
	public void useMetric(int earmarkedIndex, int metricIndex) {
		if (thresholds[earmarkedIndex][metricIndex] < 0) {
			nUsedMetrics[earmarkedIndex]++;
		}
		
		// Zero is a placeholder, replaced by the descriptor's default threshold at the next
		// initialisation.
		thresholds[earmarkedIndex][metricIndex] = 0;
		initNeeded = true;
	}
	
	public boolean isUsedMetric(int earmarkedIndex, int metricIndex) {
		return thresholds[earmarkedIndex][metricIndex] >= 0;
	}
			
	public int getNrOfUsedMetrics(int earmarkedIndex) {
		return nUsedMetrics[earmarkedIndex];
	}
		
	public float threshold(int earmarkedIndex, int metricIndex) {
		return thresholds[earmarkedIndex][metricIndex];
	}
	
	public boolean isComponentWise() {
		return componentWise;
	}
	
	public void passWithAllMetrics() {
		andMetrics = true;
	}
	
	public boolean isPassWithAllMetrics() {
		return andMetrics;
	}
	
	public void passWithOneMetric() {
		andMetrics = false;
	}
	
	public boolean isPassWithOneMetric() {
		return !andMetrics;
	}
	
	public void passWithAllDescriptors() {
		andDescriptors = true;
	}
	
	public boolean isPassWithAllDescriptors() {
		return andDescriptors;
	}
	
	public void passWithOneDescriptor() {
		andDescriptors = false;
	}
	
	public boolean isPassWithOneDescriptor() {
		return !andDescriptors;
	}

    /**
     * If metrics are used without explicit threshold settings,
     * use the default thresholds of the descriptors.
     *
     * @param mds the first descriptor set to be compared
     */
	private void initThresholds(MDSet mds) {		
		if (!initNeeded) {
			return;
		}
		
		for (int mdI = 0; mdI < mds.size(); mdI++) {
			
			MolecularDescriptor md = mds.getDescriptor(mdI);
			
			// Only entries still at the zero placeholder are replaced, so non-zero thresholds that
			// were set explicitly are kept.
			for (int metricI = 0; metricI < md.getNumberOfMetrics(); metricI++) { 
				if (thresholds[mdI][metricI] == 0) {
					thresholds[mdI][metricI] = md.getThreshold(metricI);	
				}					
			}
		}
		
		initNeeded = false;
	}
	
	/**
	 * Compares the candidate descriptor set to every query using a specific metric
	 * of one of the descriptors. Returns true if the (scaled) dissimilarity to at
	 * least one query does not exceed the metric threshold.
	 *
	 * @param earmarkedIndex the index of the descriptor in the descriptor set
	 * @param metricIndex the metric used for comparison
	 * @param candidateDescriptor descriptor set of the candidate
	 * @return true if the candidate passed against at least one query
	 * @throws RuntimeException if not in component-wise mode or no queries were added
	 */
	public boolean compare(int earmarkedIndex, int metricIndex,
                         MDSet candidateDescriptor) throws RuntimeException {
		
        // Fails before any work if the licence check fails, then if no queries exist.
        checkLicense();
		checkQueriesSize();	
				
		if (!componentWise) {
			throw new RuntimeException("Bad usage. This method is applicable "+
                                         "in component-wise mode only.");
		}
		
		// A still unused metric takes the candidate's default threshold and stays active
		// afterwards, counted in nUsedMetrics.
		if (thresholds[earmarkedIndex][metricIndex] < 0) {
			nUsedMetrics[earmarkedIndex]++;
			thresholds[earmarkedIndex][metricIndex] = 
                candidateDescriptor.getDescriptor(earmarkedIndex).
                                            getThreshold(metricIndex);
		}
		
		// Resetting all tables to -1 leaves metrics not evaluated in this call readable as -1.
		clear(queryCoeffs);	
		
		boolean passed = false;
		
		for (int qIndex = 0; qIndex < queries.size(); qIndex++) {					
			
			float[][] coeffs = queryCoeffs.get(qIndex);
			
			MDSet query = queries.get(qIndex);
			
			MolecularDescriptor descr = candidateDescriptor.getDescriptor(earmarkedIndex);
			
			coeffs[earmarkedIndex][metricIndex] = descr.getDissimilarity(
                        query.getDescriptor(earmarkedIndex), metricIndex);
			
			// Scaled coefficients are capped at 1, e.g. a dissimilarity of 0.8 with scale 2
			// becomes 1.6 and is stored as 1.
			if (metricScales[earmarkedIndex][metricIndex] >= 0) {
				
				coeffs[earmarkedIndex][metricIndex] *= 
                    metricScales[earmarkedIndex][metricIndex];
				
				if (coeffs[earmarkedIndex][metricIndex] > 1) {
					coeffs[earmarkedIndex][metricIndex] = 1;
				}
			}
			
			// Every query is still evaluated after one passes, so all coefficients are filled for
			// the writers.
			passed = passed || 
                (coeffs[earmarkedIndex][metricIndex] <= 
                        thresholds[earmarkedIndex][metricIndex]);
		}
		
		return passed;
	}
	
	private void checkQueriesSize() {
		if (queries.isEmpty()) {
			throw new RuntimeException(
				"Bad usage. No queries have been added yet.");
		}
	}
	
	/** 
	 * Compares a single descriptor set to the queries.
	 * @param mds the descriptor set to be compared
	 * @return true if the descriptor set passed against at least one query
	 * @throws RuntimeException if no queries were added
	 */
	public boolean compare(MDSet mds) throws RuntimeException {
		
        checkLicense();				
		
		if (initNeeded) {
			initThresholds(mds);
		}
				
		checkQueriesSize();			
		
		clear(queryCoeffs);	
		
		boolean passed = false;
		
		int nDescrPassed;		
		
		for (int qIndex = 0; qIndex < queries.size(); qIndex++) {					
			
			nDescrPassed = 0;
			
			float[][] coeffs = queryCoeffs.get(qIndex);
			
			MDSet query = queries.get(qIndex);
			
			if (componentWise) {
				
				for (int earmarkedI = 0; earmarkedI < query.size(); earmarkedI++) {
					
					int nMetricPassed = 0;
					
					// Only metrics with a non-negative threshold are computed; the others keep -1
					// in the coefficient table.
					for (int metricI = 0; metricI < thresholds[earmarkedI].length; metricI++) {
						
						if (thresholds[earmarkedI][metricI] >= 0) {
						
							MolecularDescriptor descr = mds.getDescriptor(earmarkedI);
							
							coeffs[earmarkedI][metricI] = descr.getDissimilarity(
                                             query.getDescriptor(earmarkedI), metricI);
							
							if (metricScales[earmarkedI][metricI] >= 0) {
								coeffs[earmarkedI][metricI] *= 
                                    metricScales[earmarkedI][metricI];
								if (coeffs[earmarkedI][metricI] > 1) {
									coeffs[earmarkedI][metricI] = 1;
								}
							}
							
							nMetricPassed += 
                                   coeffs[earmarkedI][metricI] <= 
                                              thresholds[earmarkedI][metricI]?1:0;			
						}
					}
					
					// For example, with two active metrics of which one passes, the descriptor
					// passes only in one-metric mode.
					boolean descrPassed = andMetrics ? 
                                    nMetricPassed == nUsedMetrics[earmarkedI] : nMetricPassed > 0;
					
					nDescrPassed += descrPassed ? 1 : 0;
				}
				
			} else {
				// The whole-set dissimilarity goes into slot [0][0], which needs the first
				// descriptor to have at least one metric.
				coeffs[0][0] = mds.getDissimilarity(query);		
				nDescrPassed += coeffs[0][0] < threshold ? 1 : 0;
			}
			
			// A candidate passes if any single query passes; in all-descriptors mode every
			// descriptor must pass against that query.
			passed = passed || (andDescriptors ? nDescrPassed == query.size() : nDescrPassed > 0);
		}

		return passed;
	}
	
	/**
	 * Similarity search in a descriptor database.
	 * @param targetReader reader of the target descriptor sets
	 * @return the number of targets that passed
	 * @throws MDReaderException
	 * @throws RuntimeException if no queries were added
	 */
	public int compare( MDReader targetReader ) throws MDReaderException, RuntimeException {
		
        checkQueriesSize();
		
		int nPassedTargets = 0;
		
		this.openWriters();
		
		MDSet target = targetReader.next();
		
		// Thresholds are initialised from the first target before comparing, so the default
		// thresholds come from its descriptors.
		if (initNeeded && target != null) {
			initThresholds(target);
		}
		
		for ( ; target != null; target = targetReader.next() ) {
		
			boolean passed = compare(target);
			
			nPassedTargets += passed?1:0;			
					
			for (int r = 0; r < resultWriters.size(); r++) {
				
				MDSimilarityResultWriter rw = resultWriters.get(r); 
			
				if (rw.writesMolecules()) {
					// Requested after next has returned the current target, and only for writers
					// that accept molecules, since setMolecule throws otherwise.
					Molecule mol = targetReader.getMolecule();
					rw.setMolecule(mol);
				}
				
				// Every target reaches every writer, passed or not; each writer decides what to
				// output.
				rw.write(target, passed);	
			} 
		}
		
		this.closeWriters();
				
		return nPassedTargets;
	}
	
	public float getDissimilarityCoeff(int queryIndex, int earmarkedIndex, 
            int metricIndex) {
		return queryCoeffs.get(queryIndex)
		    [earmarkedIndex][metricIndex];
	}
	
	/**
	 * Returns the live row, which the next compare call overwrites.
	 */
	public float[] getDissimilarityCoeffs(int queryIndex, 
            int earmarkedIndex) {
		return queryCoeffs.get(queryIndex)
		    [earmarkedIndex];
	}
	
	public float[][] getDissimilarityCoeffs(int queryIndex) {
		return queryCoeffs.get(queryIndex);
	}
	
	@Override
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Screen", 
                                                           licenseEnvironment);
	}
	
	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Screen", licenseEnvironment);
	}
	
	@Override
	public void setLicenseEnvironment(String le) {
		licenseEnvironment = le;
	}
	
	
	// private stuff

	private void clear(List<float[][]> coeffs) {
		// Sets every coefficient of every query table to -1, the marker for not computed.
		int n = coeffs.size();
		
		for (int i = 0; i < n; i++) {
			float[][] cfs = coeffs.get(i);
			
			for (int j = 0; j < cfs.length; j++) {
				for (int k=0; k < cfs[j].length; k++) {
					cfs[j][k] = -1;	
				}
			}
		}
	}
		
	/**
	 * Deep copy, so each table can change independently of its source.
	 */
	private float[][] copy(float[][] s) {
		float[][] copied = new float[s.length][];
		
		for (int i=0; i < s.length; i++) {
			copied[i] = new float[s[i].length];
				
			for (int j=0; j < s[i].length; j++) {
				 copied[i][j] = s[i][j];
			}
		}
		
		return copied;
	}
	
	private void openWriters() {
		for (int r=0; r < resultWriters.size(); r++) {
			MDSimilarityResultWriter rw = resultWriters.get(r);			
			rw.open(this);
			
			if (rw instanceof MDSimilarityStatWriter) {
				
				// For statistics writers, the lower triangle of pairwise query dissimilarities is
				// filled using metric 1 of descriptor 0 and metric 2 of descriptor 1, so queries
				// need at least two descriptors; the diagonal and upper triangle stay 0.
				float[][] d1 = new float[queries.size()][queries.size()];
				float[][] d2 = new float[queries.size()][queries.size()];
				
				for (int qi1=0; qi1 < queries.size(); qi1++) {
					MDSet q1 = queries.get(qi1);
					
					for (int qi2=0; qi2 < qi1; qi2++) {					
						MDSet q2 = queries.get(qi2);
						d1[qi1][qi2] = q1.getDescriptor(0).getDissimilarity(q2.getDescriptor(0), 1);
						d2[qi1][qi2] = q1.getDescriptor(1).getDissimilarity(q2.getDescriptor(1), 2);
					}				
				}
				
				
				((MDSimilarityStatWriter)rw).setD1D2(d1, d2);
			}
		}
	}
	
	private void closeWriters() {
		for (int r=0; r < resultWriters.size(); r++) {
			MDSimilarityResultWriter rw = resultWriters.get(r);	
			rw.close();
		}
	}
}
