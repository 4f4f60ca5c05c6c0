package beldetia.marvin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/** Finds what a window test's program shows: a shown window, or a shown component in one. */
public final class ShownComponents {

    private ShownComponents() {
    }

    /** Waits (up to 30 s) for a shown window, or a component in one, that passes the test; null if none comes. */
    public static Component waitFor(Predicate<Component> test) throws Exception {
        // 300 tries with 100 ms sleeps give about 30 s.
        for (int i = 0; i < 300; i++) {
            // A one-element array, because the lambda can only capture effectively final locals.
            Component[] found = new Component[1];
            // Windows and their components are read on the event dispatch thread.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    // The first match wins; later windows are not tested once one is found.
                    if (w.isShowing() && found[0] == null) {
                        found[0] = test.test(w) ? w : find(w, test);
                    }
                }
            });
            if (found[0] != null) {
                return found[0];
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static Component find(Container c, Predicate<Component> test) {
        for (Component x : c.getComponents()) {
            if (test.test(x)) {
                return x;
            }
            // Depth first: a container's children are searched before its next sibling.
            Component in = x instanceof Container ? find((Container) x, test) : null;
            if (in != null) {
                return in;
            }
        }
        return null;
    }

    /** The first component of the type in the container, depth first; null if there is none. */
    public static <T extends Component> T find(Container c, Class<T> type) {
        Component found = find(c, type::isInstance);
        return found == null ? null : type.cast(found);
    }
}
