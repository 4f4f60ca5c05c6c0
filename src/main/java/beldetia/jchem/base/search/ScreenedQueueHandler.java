/*
 * Buffers screened target index entries into a bounded blocking queue read by threadCount consumer
 * threads. put() records each ID and queues entries singly at first, then in packs of packageSize.
 * close() flushes the last pack and queues one poison packet per thread so that each consumer can
 * finish. abort() switches to discard mode. put is synchronized, and the closed and blackhole
 * flags are volatile because they are read by isActive and abort's loop.
 */
package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.db.index.MolIndexEntry;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

public class ScreenedQueueHandler {
	private static final Logger LOGGER = Logger.getLogger(ScreenedQueueHandler.class.getName());

	public static final int PACKET_COUNT_PER_THREAD = 20;
	private final LinkedBlockingQueue<Iterable<MolIndexEntry>> screenedQueue;
	private final int packageSize;
	private final int threadCount;
	private volatile boolean closed = false;
	private int packSizeCounter = 0;
	private boolean firstPhase = true;
	private Collection<MolIndexEntry> screenedPack;
	private IntVector screenedIDs;
	private volatile boolean blackhole;

	public ScreenedQueueHandler(int threadCount, int packageSize) {
		this.threadCount = threadCount;
		this.packageSize = packageSize;
		// The queue capacity is threadCount times 20; for example, 4 threads allow 80 packets, and
		// put blocks while the queue is full.
		final int queueSize = threadCount * PACKET_COUNT_PER_THREAD;
		this.screenedQueue = new LinkedBlockingQueue<Iterable<MolIndexEntry>>(queueSize);
		this.screenedIDs = new IntVector(packageSize);
		this.screenedPack = createEmptyPackage();
	}

	public synchronized void put(SearchContext ctx) throws InterruptedException {
		// After abort, incoming contexts are dropped silently.
		if (blackhole) {
			return;
		}
		if (closed) {
			throw new IllegalStateException("Screened queue is already closed!");
		}
		Preconditions.checkNotNull(ctx);

		screenedIDs.add(ctx.getCdId());
		// During the first phase, each of the first packageSize entries becomes its own
		// one-element packet.
		if (firstPhase) {
			// the first package is queued entry by entry
			screenedQueue.put(Lists.newArrayList(ctx.getTargetIndexEntry()));
		} else {
			screenedPack.add(ctx.getTargetIndexEntry());
		}

		++packSizeCounter;
		// With packageSize 3, entries 1 to 3 are queued singly, and the counter resets and ends
		// the first phase. Entries 4 to 6 fill a pack that is queued when entry 6 arrives. Entry 7
		// waits in a new pack until the pack fills or flush is called.
		if (packSizeCounter == packageSize) {
			if (firstPhase) {
				firstPhase = false;
			} else {
				screenedQueue.put(screenedPack);
				screenedPack = createEmptyPackage();
			}
			packSizeCounter = 0;
		}
	}

	public void close() throws InterruptedException {
		if (!closed) {
			try {
				// Poisoning and setting closed happen in finally, so consumers are released even
				// if flush is interrupted.
				flush();
			} finally {
				poisonThreads();
				closed = true;
			}
		}
	}

	private void poisonThreads() {
		for (int threadInd = 0; threadInd < threadCount; ++threadInd) {
			LOGGER.fine("About to poison " + threadInd);
			// Retries after an interruption, so every consumer thread gets exactly one poison
			// packet.
			while (true) {
				try {
					screenedQueue.put(Lists.newArrayList(ContextFactory.POISON));
					LOGGER.fine("Poisoned " + threadInd);
					break;
				} catch (InterruptedException e) {
					// retry
				}
			}
		}
	}

	public void flush() throws InterruptedException {
		if (screenedPack != null && screenedPack.size() > 0) {
			screenedQueue.put(screenedPack);
			// The pack is set to null after being queued, so a later flush queues nothing.
			screenedPack = null;
		}
	}

	public int getScreenedCount() {
		return screenedIDs.size();
	}

    public IntVector getScreenedIDs() {
        return screenedIDs;
    }

	public BlockingQueue<Iterable<MolIndexEntry>> getScreenedQueue() {
		return screenedQueue;
	}

	private Collection<MolIndexEntry> createEmptyPackage() {
		return new ArrayList<MolIndexEntry>(this.packageSize);
	}

	public void abort() {
        this.blackhole = true;
		// drain the queue until it is closed
		while ((null != screenedQueue.poll()) || !closed) {

		}
		poisonThreads();
	}

    public boolean isActive(){
        return !blackhole && !closed;
    }
}
