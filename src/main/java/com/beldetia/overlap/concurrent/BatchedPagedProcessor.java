package com.beldetia.overlap.concurrent;

import beldetia.license.LicenseHandler;

import com.beldetia.calculations.common.SubProgressObserver;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Batched, Paged, (Non-Blocking) Processor
 */
public final class BatchedPagedProcessor {

    private BatchedPagedProcessor() {}

    /**
     * @param mbs MBeanServer instance
     * @param on ObjectName of management unit
     * @param pagesize Pagesize of batches to process in
     * @param maxQueueSize Maximum number of pages being processed (pages are waiting for results in this case)
     * @param po Progress observer to report sources processed
     * @param ex Executor service to submit pages to
     * @param source Source of items being process
     * @param process Processing function that is applied to each item
     * @param error Error handler to handle error cases across items
     * @param target Result handler to process results from the processing function
     * @throws InstanceAlreadyExistsException \
     * @throws MBeanRegistrationException \
     * @throws NotCompliantMBeanException /- See {@link MBeanServer#registerMBean(Object, ObjectName)}
     */
    public static <S,T> void processManaged(
            MBeanServer mbs,
            ObjectName on,
            int pagesize, int maxQueueSize,
            SubProgressObserver po, ListeningExecutorService ex,
            Iterator<S> source,
            Function<S,T> process,
            ErrorHandler<S> error,
            ResultHandler<S,T> target)
                    throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {


        // The license check runs before the MBean is registered or any page is submitted, so an
        // unlicensed call leaves no MBean behind.
        LicenseHandler.getInstance().checkLicense("Overlap");
        final BppFrontend<S,T> frontend = new BppFrontend<S,T>(po, source, process, error, target);
        final ManagedBpp<S,T> mbpp = new ManagedBpp<S, T>(pagesize, maxQueueSize, ex);
        BppManager mb = new BppManager(mbpp);
        // The MBean is registered before processing starts and is never unregistered here, so a
        // second call with the same ObjectName throws InstanceAlreadyExistsException.
        mbs.registerMBean(mb, on);
        try {
            mbpp.process(frontend);
        } finally {
            // done() is reported even when processing ends by an exception or cancellation.
            po.done();
        }
    }

    /**
     * @param pagesize Pagesize of batches to process in
     * @param maxQueueSize Maximum number of pages being processed (pages are waiting for results in this case)
     * @param po Progress observer to report sources processed
     * @param ex Executor service to submit pages to
     * @param source Source of items being process
     * @param process Processing function that is applied to each item
     * @param error Error handler to handle error cases across items
     * @param target Result handler to process results from the processing function
     */
    public static <S,T> void process(int pagesize, int maxQueueSize, SubProgressObserver po, ExecutorService ex, Iterator<S> source, Function<S,T> process, ErrorHandler<S> error, ResultHandler<S,T> target) {
        LicenseHandler.getInstance().checkLicense("Overlap");

        final BppFrontend<S,T> frontend = new BppFrontend<S,T>(po, source, process, error, target);
        // Pages are kept in submission order and their results are handled in that same order, so
        // results reach the handlers by ascending source index.
        final Queue<Future<ProcessPage<S,T>>> resultsQueue = new LinkedList<Future<ProcessPage<S,T>>>();

        try {
            while (true) {
                if (frontend.hasNext()) {
                    final ProcessPage<S,T> page = frontend.nextPage(pagesize);
                    resultsQueue.add(ex.submit(page));
                }
                if (resultsQueue.isEmpty()) {
                    return;
                }
                // Skip the wait and submit another page only while the queue is below
                // maxQueueSize, the oldest page is unfinished and input remains. With maxQueueSize
                // 4, at most 4 pages are in flight before the loop blocks on the head.
                if ((resultsQueue.size() < maxQueueSize) && !resultsQueue.element().isDone() && source.hasNext()) {
                    continue;
                }
                try {
                    // Blocks on the oldest page even if later pages are already done, so one slow
                    // page holds back the pages behind it.
                    ProcessPage<S,T> page = resultsQueue.remove().get();
                    frontend.processResult(page);
                } catch (ExecutionException e) {
                    throw new IllegalStateException(e);
                } catch (InterruptedException e) {
                    // The interrupt is turned into a CancellationException, and the thread's
                    // interrupt flag is not restored.
                    throw new CancellationException();
                }
            }
        } finally {
            po.done();
        }
    }


}
