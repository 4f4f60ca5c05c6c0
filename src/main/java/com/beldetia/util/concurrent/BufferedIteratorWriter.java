package com.beldetia.util.concurrent;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processes task objects from an iterator through a {@link BufferedIteratorReader}
 * and places the results into a queue.
 *
 * @param <I> Type of items read from the iterator.
 * @param <O> Type of items stored by a task generated for an input item.
 */
public class BufferedIteratorWriter<I, O> {

    private static final int WAIT_TIME = 100;
    private static final String DATA_WRITE_INTERRUPTED = "Data writing has been interrupted.";
    private static final Logger LOGGER = Logger.getLogger(BufferedIteratorWriter.class.getName());
    /**
     * Threads are created on demand, but concurrency is bounded by the number of idle workers,
     * because each task needs one taken from the pool.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final BufferedIteratorReader<I> bufferedInputReader;
    private Future<O> futureResult;
    private List<I> buffer = new LinkedList<I>();
    private final BlockingQueue<Worker<I, O>> idleWorkersPool;
    private final BlockingQueue<Future<O>> outputQueue;
    private final Thread dataProcessorThread;

    BufferedIteratorWriter(BufferedIteratorReader<I> reader, BlockingQueue<Future<O>> outputQueue, Worker<I, O>... workers) {
        this.dataProcessorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    writeProcessedDataToOutput();
                } catch (InterruptedException e) {
                    LOGGER.log(Level.WARNING, DATA_WRITE_INTERRUPTED, e);
                } finally {
                    // The executor is shut down however the loop ends, letting submitted tasks
                    // finish without accepting new ones.
                    executor.shutdown();
                }
            }
        });
        this.bufferedInputReader = reader;
        // The pool capacity equals the worker count, so every worker can return to it without
        // blocking.
        this.idleWorkersPool = new ArrayBlockingQueue<Worker<I, O>>(workers.length);
        this.idleWorkersPool.addAll(Arrays.asList(workers));
        this.outputQueue = outputQueue;
    }

    void start() {
        dataProcessorThread.start();
    }

    boolean isRunning() {
        return dataProcessorThread.isAlive();
    }

    void cancel() {
        try {
            // Unlike the reader, the writer has no cancel flag of its own; it stops once it sees
            // the reader cancelled, and this waits for that.
            dataProcessorThread.join();
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING, DATA_WRITE_INTERRUPTED, e);
        }
    }

    private void writeProcessedDataToOutput() throws InterruptedException {
        // Runs while the reader is active and has not been cancelled
        while (!bufferedInputReader.isCancelled() && bufferedInputReader.isRunning()) {
            proceedWithBufferOrWaitIfEmpty();
        }
    }

    private void proceedWithBufferOrWaitIfEmpty() throws InterruptedException {
        // At most maxBlockSize items are drained per round.
        if (bufferedInputReader.drainTo(buffer, bufferedInputReader.getMaxBlockSize()) > 0) {
            proceedWithBuffer();
        } else {
            Thread.sleep(WAIT_TIME);
        }
    }

    private void proceedWithBuffer() throws InterruptedException {
        while (!bufferedInputReader.isCancelled() && !buffer.isEmpty()) {
            // The future is queued in submission order, so output order matches input order even
            // though workers finish out of order.
            futureResult = executor.submit(getAvailableWorker());
            addResultToOutputOrWait();
        }
    }

    private Worker<I, O> getAvailableWorker() throws InterruptedException {
        I item = buffer.remove(0);
        // This blocks until a worker returns to the pool; Worker.call puts the worker back when it
        // finishes.
        Worker<I, O> worker = idleWorkersPool.take();
        worker.prepare(item, idleWorkersPool);
        return worker;
    }

    private void addResultToOutputOrWait() throws InterruptedException {
        // Waiting on the output queue has a special feature: as soon as there is a free slot
        // it puts the result to the queue.
        while (!bufferedInputReader.isCancelled()
                && !outputQueue.offer(futureResult, WAIT_TIME, TimeUnit.MILLISECONDS)) {
            Thread.sleep(WAIT_TIME);
        }
    }
}
