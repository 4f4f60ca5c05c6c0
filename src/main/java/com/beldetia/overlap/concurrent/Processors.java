package com.beldetia.overlap.concurrent;

import com.beldetia.calculations.common.SubProgressObserver;
import com.beldetia.overlap.concurrent.impl.BppParameters;
import com.beldetia.overlap.concurrent.impl.ProcessorImpl;

import java.util.concurrent.ExecutorService;

public final class Processors {


    private Processors() {}


    /**
     * Creates a new processor with the given paramaters.
     * @param pagesize Pagesize of batches to process in
     * @param maxQueueSize Maximum number of pages being processed
     * @param po ProgressObserver to report progress to
     * @param ex Executor service that is used to manage processing.
     * @return New processor instance
     */
    public static Processor processor(int pagesize, int maxQueueSize, SubProgressObserver po, ExecutorService ex) {
        // The plain processor has no MBean registration.
        final BppParameters params = new BppParameters(pagesize, maxQueueSize, po, ex);
        return new ProcessorImpl(params);
    }


    /**
     * Like processor, but the built parameters are marked managed under objectName.
     */
    public static Processor managedProcessor(String objectName, int pagesize, int maxQueueSize, SubProgressObserver po, ExecutorService ex) {
        final BppParameters params = new BppParameters(pagesize, maxQueueSize, po, ex).managed(objectName);
        return new ProcessorImpl(params);
    }

    /**
     * Creates a new processor with the given paramaters.
     */
    public static Processor processor(BppParameters params) {
        return new ProcessorImpl(params);
    }

}
