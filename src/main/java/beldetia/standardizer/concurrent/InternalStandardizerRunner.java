package beldetia.standardizer.concurrent;

import beldetia.formats.MolImporter;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.util.MolImporterUtil;

import com.beldetia.util.concurrent.Processor;

import java.util.Iterator;

/**
 * This class for, internal use only, standardizer runner.
 */
public class InternalStandardizerRunner {

    private final Processor<MolImporterUtil.MolImporterItem, NumberedStandardizerResult> processor;
    
    /**
     *  Standardizer runner.
     * 
     * @param importers array of MolImporter, it can be provided more to iterate over
     * @param configuration configuration to initialize standardizer instances (one instance to one thread).
     * @param threadCount threads number
     * @param reportPropertyName optional property name, if it is specified the standardizer report will be exported
     * as property, can be used to set null      
     * @param saveChangeList if it is set true StandardizerResult will contain change list
     * and new to old, old to new, and change map information otherwise not. It is because the calculation is time
     * consuming and their execution can be turned off by them.  
     */
    private InternalStandardizerRunner(MolImporter[] importers, StandardizerConfiguration configuration,
            int threadCount, String reportPropertyName, boolean saveChangeList) {
        // A count below one would leave the processor with no worker.
        if (threadCount < 1) {
            throw new IllegalArgumentException("Thread count must be at least one.");
        }
        InternalStandardizerWorker[] workers = new InternalStandardizerWorker[threadCount];
        for (int i = 0; i < threadCount; i++) {
            // Each worker gets its own cloned configuration, so threads never share standardizer
            // state.
            workers[i] = new InternalStandardizerWorker(configuration, reportPropertyName, saveChangeList);
        }
        // Items from all the importers are read through one iterator and shared out among the
        // workers.
        processor = new Processor<MolImporterUtil.MolImporterItem, NumberedStandardizerResult>(MolImporterUtil.iterator(importers), workers);
    }
    
    /**
     * Iterates over the input MolImporter array and gives back an iterator for 
     * {@link beldetia.standardizer.concurrent.NumberedStandardizerResult} instances for each. 
     * 
     * @param importers array of MolImporter, it can be provided more to iterate over
     * @param configuration configuration to initialize standardizer instances (one instance to one thread).
     * @param threadCount threads number
     * @param reportPropertyName optional property name, if it is specified the standardizer report will be exported
     * as property, can be used to set null
     * @param saveChangeList if it is set true StandardizerResult will contain change list
     * and new to old, old to new, and change map information otherwise no. It is because the calculation is time
     * consuming and the turning off can help the user if they don't need to use them.  
     * @return the iterator of standardization results
     */
    public static Iterator<NumberedStandardizerResult> resultIterator(MolImporter[] importers, 
            StandardizerConfiguration configuration, int threadCount, String reportPropertyName, boolean saveChangeList) {
        // The runner object is created only to build the processor, which is returned as the
        // result iterator.
        return new InternalStandardizerRunner(importers, configuration, threadCount, reportPropertyName, saveChangeList).processor;
    }
    
}
