package beldetia.standardizer.concurrent;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;

import com.beldetia.util.concurrent.Processor;

import java.io.IOException;
import java.util.Iterator;

/**
 * StandardizerRunner is a class that runs the standardization using multiple threads. The
 * input to the standardizer is a Molecule iterator. This way it is up to the user to decide to implement it as a
 * file iterator, a stream iterator, or generate the molecules dynamically. For this reason the StandardizerRunner cannot handle
 * the standardization errors. This can be set using the ErrorHandlingPolicy.
 */
public class StandardizerRunner {

    private final Processor<Molecule, StandardizerResult> processor;

    /**
     * Enum for the standardization error handling. Defines the behavior when an exception occurs during the standardization.
     */
    public enum ErrorHandlingPolicy {
        /**
         * Throw the first exception and stop the execution.
         */
        HALT,
        
        /**
         * Skip the molecule causing the error. The method's iterator gives null in place of the standardized product.
         */
        SKIP,
        
        /**
         * Generate a new, completely empty molecule to place on the applicable position in the iterator instead of the standardized product.
         */
        EMPTY_MOLECULE,
        
        /**
         * Use the original molecule to place on the applicable position in the iterator instead of 
         *  the standardized product.
         */
        ORIGINAL_MOLECULE
    }

    /**
     * Standardizer runner.
     * 
     * @param input molecule iterator or generated molecules
     * @param configuration configuration to initialize standardizer instances (one instance to one thread).
     */
    @Deprecated
    public StandardizerRunner(Iterator<Molecule> input, StandardizerConfiguration configuration) {
        // One thread per available processor.
        this(input, configuration, Runtime.getRuntime().availableProcessors());
    }

    /**
     * Standardizer runner.
     * 
     * @param input molecule iterator or generated molecules
     * @param configuration configuration to initialize standardizer instances (one instance to one thread).
     * @param threadCount threads number
     */
    @Deprecated
    public StandardizerRunner(Iterator<Molecule> input, StandardizerConfiguration configuration, int threadCount) {
        this(input, configuration, threadCount, null);
    }

    /**
     * Standardizer runner.
     * 
     * @param input molecule iterator or generated molecules
     * @param configuration configuration to initialize standardizer instances (one instance to one thread).
     * @param threadCount threads number
     * @param reportPropertyName optional property name, molecule's this property can be used to hold the standardizer report 
     * if it is not null or empty
     */
    @Deprecated
    public StandardizerRunner(Iterator<Molecule> input, StandardizerConfiguration configuration, int threadCount,
            String reportPropertyName) {
        // Deprecated constructors keep the change list, so the maps stay available.
        this(input, configuration, threadCount, reportPropertyName, true);
    }
    
    /**
     * Standardizer runner.
     * 
     * @param input molecule iterator or generated molecules
     * @param configuration configuration to initialize standardizer instances (one instance to one thread).
     * @param threadCount threads number
     * @param reportPropertyName optional property name, molecule's this property can be used to hold the standardizer report 
     * if it is not null or empty
     * @param saveChangeList if it is set true StandardizerResult will contain change list
     * and new to old, old to new, and change map information otherwise not. It is because the calculation is time
     * consuming and their execution can be turned off by them.  
     */
    private StandardizerRunner(Iterator<Molecule> input, StandardizerConfiguration configuration, int threadCount,
            String reportPropertyName, boolean saveChangeList) {
        // A count below one would leave the processor with no worker.
        if (threadCount < 1) {
            throw new IllegalArgumentException("Thread count must be at least one.");
        }
        StandardizerWorker[] workers = new StandardizerWorker[threadCount];
        for (int i = 0; i < threadCount; i++) {
            workers[i] = new StandardizerWorker(configuration, reportPropertyName, saveChangeList);
        }
        processor = new Processor<Molecule, StandardizerResult>(input, workers);
    }

    /**
     * Gives back in an iterator the standardized molecules.
     * 
     * @param iterator of the input structures
     * @param configuration configuration to initialize standardizer instances (one instance to one thread)
     * @param threadCount threads number
     * @param policy behavior in case of standardization error
     * @param reportPropertyName optional property name, molecule's this property can be used to hold the standardizer report 
     * if it is not null or empty
     * @return the iterator of standardization results
     */
    public static Iterator<Molecule> iterator(final Iterator<Molecule> iterator, 
                                              StandardizerConfiguration configuration, 
                                              int threadCount, 
                                              final ErrorHandlingPolicy policy, 
                                              final String reportPropertyName) {
        // The molecule iterator does not need change maps, so they are not computed.
        final Iterator<StandardizerResult> resultIterator = resultIterator(iterator, configuration, threadCount, reportPropertyName, false);
        return new Iterator<Molecule>() {

            StandardizerResult next = null;

            @Override
			public boolean hasNext() {
                // Caches one result, so repeated hasNext calls do not use up input.
                if (next != null) {
                    return true;
                }
                if (resultIterator.hasNext()) {
                    next = resultIterator.next();
                }
                return next != null;
            }

            @Override
			public Molecule next() {
            	// next() fills an empty cache through hasNext(); a null cached result makes
            	// evaluate throw NullPointerException, which is wrapped.
            	if (next == null) {
            	    hasNext();
            	}
            	Molecule resultMolecule = null;
            	
            	try {
					resultMolecule = evaluate(policy, next);
				} 
            	catch (Exception ex) {
                    // Under HALT the stored exception comes out wrapped in this unchecked
                    // exception.
                    throw new IllegalArgumentException("Standardization failed for the input structure!", ex);
				}
                // Clearing the cache lets the next hasNext fetch the following result.
                next = null;
                return resultMolecule;
            }

            // remove is a no-op.
            @Override
			public void remove() {
            }
        };
    }

    /**
     * Gives back in an iterator the standardization results in the form of StandardizerResult for each input.
     * 
     * @param iterator of the input structures.
     * @param configuration configuration to initialize standardizer instances (one instance to one thread).
     * @param threadCount threads number.
     * @param reportPropertyName optional property name, molecule's this property can be used to hold the standardizer report 
     * if it is not null or empty
     * @return the iterator of standardization results
     */
    public static Iterator<StandardizerResult> resultIterator(Iterator<Molecule> iterator, 
            StandardizerConfiguration configuration, int threadCount, String reportPropertyName) {
        return resultIterator(iterator, configuration, threadCount, reportPropertyName, true);
    }
    
    /**
     * Gives back in an iterator the standardization results in the form of StandardizerResult for each input.
     * 
     * @param iterator of the input structures.
     * @param configuration configuration to initialize standardizer instances (one instance to one thread).
     * @param threadCount threads number.
     * @param reportPropertyName optional property name, molecule's this property can be used to hold the standardizer report 
     * if it is not null or empty
     * @param saveChangeList if it is set true StandardizerResult will contain change list
     * and new to old, old to new, and change map information otherwise no. It is because the calculation is time
     * consuming and the turning off can help the user if they don't need to use them.  
     * @return the iterator of standardization results
     */
    public static Iterator<StandardizerResult> resultIterator(Iterator<Molecule> iterator, 
            StandardizerConfiguration configuration, int threadCount, String reportPropertyName, boolean saveChangeList) {
        return new StandardizerRunner(iterator, configuration, threadCount, reportPropertyName, saveChangeList).processor;
    }

    /**
     * Iterates over the molecules given by the importer and writes the standardized molecule using the given exporter.
     * 
     * @param importer Input structure.
     * @param exporter Standardizer output.
     * @param configuration Configuration to initialize standardizer instances (one instance to one thread).
     * @param threadCount Threads number.
     * @param policy Behavior in case of standardization error.
     * @param reportPropertyName Optional property name, molecule's this property can be used to hold the standardizer report 
     * if it is not null or empty.
     * @throws MolExportException When there is an error during exporter's write.
     * @throws IOException When there is an error during exporter's write.
     */
    public static void standardize(MolImporter importer, 
                                   MolExporter exporter,
                                   StandardizerConfiguration configuration, 
                                   int threadCount, 
                                   ErrorHandlingPolicy policy,
                                   String reportPropertyName) throws MolExportException, IOException {
        Iterator<Molecule> iterator = iterator(importer.iterator(), configuration, threadCount, policy, reportPropertyName);
        while (iterator.hasNext()) {
            // Under SKIP a failed input gives null, which is passed on to write().
            exporter.write(iterator.next());
        }
    }   
        
    /**
     * Evaluates the standardization result.
     * @return Its standardized molecule or raises the occurred exception based on the policy.
     * @throws Exception the occurred exception when the policy is HALT
     */
    protected static Molecule evaluate(ErrorHandlingPolicy policy, StandardizerResult result) throws Exception {
        if (!result.isExceptionOccured()) {        	
            return result.getStandardized();
        }

        Molecule resultMolecule = null;
        
        // SKIP has no case, so it falls through and yields null.
        switch (policy) {
        case EMPTY_MOLECULE:
            resultMolecule = new Molecule();
            break;
        case ORIGINAL_MOLECULE:
            resultMolecule = result.getOriginal();
            break;
        case HALT:
            throw result.getOccurredException();
        }
        return resultMolecule;
    }
      
}
