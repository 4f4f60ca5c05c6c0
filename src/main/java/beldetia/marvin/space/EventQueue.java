package beldetia.marvin.space;

import java.util.ArrayDeque;

/**
 * The first-in first-out queue of scene events: filled from the Swing thread (mouse, keys,
 * menus) and emptied by the OpenGL thread when it draws. Safe for use from both.
 */
public class EventQueue {

    private final ArrayDeque<Event> events = new ArrayDeque<>();

    /**
     * Every method locks the same monitor, but a size() or isEmpty() check followed by getFirst()
     * is not atomic; test getFirst() for null instead.
     */
    public synchronized void add(Event e) {
        events.addLast(e);
    }

    /** Removes and returns the oldest event, or null when the queue is empty. */
    public synchronized Event getFirst() {
        // pollFirst returns null on an empty queue rather than throwing.
        return events.pollFirst();
    }

    public synchronized int size() {
        return events.size();
    }

    public synchronized boolean isEmpty() {
        return events.isEmpty();
    }
}
