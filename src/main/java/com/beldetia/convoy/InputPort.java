package com.beldetia.convoy;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Equivalent of input buffers in traditional batch systems. The data cached by
 * a <code>Port</code> is forwarded to its <code>Node</code> by a
 * <code>PullStrategy</code> object.
 * 
 */
public class InputPort<T> extends AbstractPort<T> {
	/**
	 * At most this many packets wait in the queue; a further push blocks until the consumer pulls.
	 */
	private static final int CACHE_SIZE = 100;
	/**
	 * Waits are sliced into 100 ms polls so that a stop() is noticed within one interval.
	 */
	private static final int TIMEOUT = 100; // ms
	private static final String INTERRUPTED_WHILE_PUSHING = "Interrupted while pushing";
	private static final String INTERRUPTED_WHILE_PULLING = "Interrupted while pulling";
	private static final String PORT_IS_DISCONNECTED = "Port is disconnected";

	private static final Logger LOGGER = Logger.getLogger(InputPort.class
			.getName());

	/**
	 * Buffered <code>Packets</code> coming from the <code>OutputPort</code>.
	 */
	private final BlockingQueue<Packet<? extends T>> queue;

	private final Object mutex = new Object();

	private volatile boolean cancelled = false;

	public InputPort(final String id, final Class<T> dataType) {
		super(id, dataType);
		queue = new ArrayBlockingQueue<Packet<? extends T>>(CACHE_SIZE);
	}

	/**
	 * Data can be sent to the buffer if its status is not
	 * <code>DISCONNECTED</code>. The status is set to <code>READY</code> once
	 * the data is put into the buffer, and to <code>BLOCKED</code> while the
	 * buffer is full. The thread is blocked until the data is put into the
	 * buffer or the port is stopped.
	 */
	@Override
	protected synchronized boolean push(final Packet<? extends T> packet) {
		if (canPush()) {
			try {
				do {
					// Retries every TIMEOUT until the offer succeeds or stop() sets cancelled;
					// returning false means the packet was dropped.
					if (queue.offer(packet, TIMEOUT, TimeUnit.MILLISECONDS)) {
						setStatus(Status.READY);
						return true;
					} else if (queue.remainingCapacity() < 1) {
						setStatus(Status.BLOCKED);
					}
				} while (!cancelled);
				return false;
			} catch (InterruptedException e) {
				LOGGER.log(Level.WARNING, INTERRUPTED_WHILE_PUSHING, e);
				return false;
			}
		}
		return false;
	}

	private boolean canPush() {
		if (cancelled) {
			return false;
		}
		if (getStatus() == Status.DISCONNECTED) {
			// Pushing into a disconnected port is a caller error, while pushing into a stopped
			// port quietly returns false.
			throw new IllegalStateException(PORT_IS_DISCONNECTED);
		}
		return true;
	}

	/**
	 * Destructively retrieves the first element of the queue. If the queue is
	 * empty, then the thread is blocked until data is received or the port is
	 * stopped. If this <code>Port</code> is <code>DISCONNECTED</code> and the
	 * queue is empty, or the port is stopped, then an <code>EndPacket</code>
	 * is returned. Descructive pull is guaranteed to be ordered, therefore pull
	 * algorithms can be simpler.
	 */
	public Packet<? extends T> pull() {
		synchronized (mutex) {
			// Packets already queued are still delivered after disconnection; the end packet is
			// returned only once the queue is drained.
			if (Status.DISCONNECTED == getStatus() && queue.isEmpty()) {
				return EndPacket.getInstance();
			}
			try {
				Packet<? extends T> packet = queue.poll(TIMEOUT,
						TimeUnit.MILLISECONDS);
				// Loops while the port is neither cancelled, disconnected nor fed; a stop() or a
				// disconnection ends the wait with an end packet.
				while (packet == null) {
					if (cancelled || (Status.DISCONNECTED == getStatus() && queue.isEmpty())) {
						packet = EndPacket.getInstance();
					} else {
						packet = queue
								.poll(TIMEOUT, TimeUnit.MILLISECONDS);
					}
				}
				return packet;
			} catch (InterruptedException e) {
				LOGGER.log(Level.WARNING, INTERRUPTED_WHILE_PULLING, e);
				// An interrupted pull is treated as end of stream so the node winds down.
				return EndPacket.getInstance();
			}
		}
	}

	/**
	 * Makes it impossible to receive new data from its complementary
	 * <code>Port</code>.
	 */
	public void stop() {
		cancelled = true;
	}

	/**
	 * Makes it possible to receive new data from its complementary
	 * <code>Port</code>.
	 */
	public synchronized void start() {
		cancelled = false;
	}

	/**
	 * Checks whether anything can be pull from the buffers.
	 */
	public boolean isBufferEmpty() {
		return queue.isEmpty();
	}
}
