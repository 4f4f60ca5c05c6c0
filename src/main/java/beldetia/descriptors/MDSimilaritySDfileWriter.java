/*
 * Writes each passing molecule in SDF to the given stream, after attaching its dissimilarity
 * coefficients as properties named by the inherited labels.
 */
package beldetia.descriptors;

import beldetia.formats.MolExporter;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Similarity engine molecule
 * result writer to SDfile format.
 */
public class MDSimilaritySDfileWriter extends MDSimilarityResultWriter {
	
	public MDSimilaritySDfileWriter(PrintStream output) {
		this.output = output;
		writesMolecules = true;
	}
		
	@Override
	public void write( MDSet descriptors, boolean passed ) {
		
		if (passed && mol != null) {
		
			// Labels are built once, from the first passing set, and reused for all later
			// molecules.
			if (labels == null) {
				createLabels(descriptors);
			}
			
			storeResults(descriptors);
			
			try {
				output.print(MolExporter.exportToFormat(mol, "sdf"));
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}			
		
		// Every target is counted for progress, whether or not it was written.
		count();
	}
		
	@Override
	public void close() {
		output.close();
	}
	
	
	private void storeResults(MDSet cds) {
		int pi = 0;
		
		for (int q=0; q < similarity.getNrOfQueries(); q++) {
			
			if (similarity.isComponentWise()) {
				
				for (int d=0; d < cds.size(); d++) {
					
					MolecularDescriptor descr = cds.getDescriptor(d);					
				
					for (int m = 0; m < descr.getNumberOfMetrics(); m++) {
						
						if (similarity.isUsedMetric(d, m)) {
							// The label index advances in step with createLabels, so each value
							// lands under its own label.
							mol.setProperty(labels.get(pi++), "" +
                                      similarity.getDissimilarityCoeff(q, d, m));
						}
					}
				}
			} else {
				mol.setProperty(labels.get(pi++), "" + 
                                similarity.getDissimilarityCoeff(q, 0, 0));
			}
		}		
	}
}
