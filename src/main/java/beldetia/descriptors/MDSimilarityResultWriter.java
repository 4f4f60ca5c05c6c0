/*
 * Base for sinks of a similarity search: open gives it the search, write receives every target
 * set, and column labels are built from the search's active metrics. It also counts processed sets
 * for progress output and holds the current molecule for writers that accept one.
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract similarity engine result writer.
 */
public abstract class MDSimilarityResultWriter {
	protected MDSimilarity similarity = null;
	protected PrintStream output = null;
	protected List<String> queryNames = null;
	protected boolean verbose = false;	
	private int nProcessed = 0;
	private int verboseFreq = 1000;
	protected boolean writesMolecules = false;
	protected Molecule mol = null;
	protected List<String> labels = null; //property names
	
	public MDSimilarityResultWriter() {		
		queryNames = new ArrayList<String>();
	}
	
	public void setVerbosity(boolean verbose) {
		this.verbose = verbose;
	}
	
	public void setVerboseFrequency(int verboseFreq) {
		this.verboseFreq = verboseFreq;
	}
	
	public void setQueryName(int queryIndex, String name) {
		// Inserts at the index, so names should be set in query order from 0; an index past the
		// list size throws.
		queryNames.add(queryIndex, name);
	}
	
	public boolean writesMolecules() {
		return writesMolecules;
	}
	
	public String getQueryName(int queryIndex) {
		return queryNames.get(queryIndex);
	}
	
	public void open(MDSimilarity similarity) {
		this.similarity = similarity;
	}
	
	public void setMolecule(Molecule mol) throws RuntimeException {
		if (!writesMolecules) {
			throw new RuntimeException("Bad usage: " + getClass().getName() + " cannot write molecules");
		}
		
		this.mol = mol;
	}
	
	public abstract void write( MDSet descriptors, boolean passed );
	
	public void close() {
		output.close();
	}
	
	protected void count() {
		nProcessed ++;
		// Reports progress every verboseFreq sets when verbose; a frequency of 0 makes the
		// remainder throw ArithmeticException.
		if (nProcessed % verboseFreq == 0) {
			verboseMsg( nProcessed + " descriptor sets processed" );
		}					
	}
	
	protected void verboseMsg(String msg) {
		if (verbose) {
			System.out.println(msg);
		}
	}
	
	
	/**
	 * Generate labels for each metric results.
	 * @param cds
	 */
	protected void createLabels(MDSet cds) {
		labels = new ArrayList<String>();
		
		for (int q=0; q < similarity.getNrOfQueries(); q++) {
			
			if (similarity.isComponentWise()) {
				
				for (int d=0; d < cds.size(); d++) {
					
					MolecularDescriptor descr = cds.getDescriptor(d);	
					String descrName = descr.getShortName();
					  
					for (int m = 0; m < descr.getNumberOfMetrics(); m++){
						
						if (similarity.isUsedMetric(d, m)) {
							// Labels follow the same query, descriptor and metric order used when
							// results are stored, e.g. q1, FP and metric Euclid give q1_FP_Euc;
							// metric names need three or more characters.
							labels.add(getQueryName(q) + "_" + descrName + "_" + 
                                       descr.getMetricName(m).substring(0, 3));
						}
					}
				}
			} else {
				labels.add(getQueryName(q));
			}
		}
	}
}
