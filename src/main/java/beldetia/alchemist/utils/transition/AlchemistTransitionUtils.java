package beldetia.alchemist.utils.transition;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Runs a transition while the mouse is over a panel: it starts when the mouse enters the panel
 * (or any component inside it) and is reversed when the mouse leaves the panel's area.
 */
public final class AlchemistTransitionUtils {

    private AlchemistTransitionUtils() {
    }

    public static AlchemistTransitionPanel transitionOnMouseOver(AlchemistTransitionPanel panel, JComponent area) {
        watch(area, panel::startTransition, panel::startTransitionReversed);
        return panel;
    }

    public static AlchemistFadeScrollPane transitionOnMouseOver(AlchemistFadeScrollPane pane, JComponent area) {
        watch(area, pane::startTransition, pane::startTransitionReversed);
        return pane;
    }

    private static void watch(JComponent area, Runnable enter, Runnable leave) {
        AWTEventListener listener = new AWTEventListener() {
            // One flag per watched area, starting outside.
            private boolean inside;

            @Override
            public void eventDispatched(AWTEvent event) {
                MouseEvent e = (MouseEvent) event;
                Component source = e.getComponent();
                // Events are ignored while the area is not on screen, and the inside flag keeps
                // its last value.
                if (source == null || !area.isShowing()) {
                    return;
                }
                boolean now;
                // Leaving the window itself counts as leaving the area, since no later event
                // inside that window would report the move out.
                if (e.getID() == MouseEvent.MOUSE_EXITED && source == SwingUtilities.getWindowAncestor(area)) {
                    now = false;
                } else if (SwingUtilities.getWindowAncestor(source) != SwingUtilities.getWindowAncestor(area)
                        && source != SwingUtilities.getWindowAncestor(area)) {
                    return;
                } else {
                    // Converting the point lets events from any child, or from the window itself,
                    // be tested against the area's bounds.
                    Point p = SwingUtilities.convertPoint(source, e.getPoint(), area);
                    now = area.contains(p);
                }
                // Only changes run a callback, so moving inside the area does not restart the
                // transition.
                if (now != inside) {
                    inside = now;
                    (now ? enter : leave).run();
                }
            }
        };
        // Sees the mouse and motion events of every component of the application.
        Toolkit.getDefaultToolkit().addAWTEventListener(listener,
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }
}
