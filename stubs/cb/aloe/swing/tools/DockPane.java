/*
 * Stand-in for the DockPane of the "cb.aloe" Swing tools library (toolbar docking), which has no
 * artifact on Maven Central. It keeps what the sketcher uses: a content component in the centre
 * and named toolbars docked one under the other along the top, each of which can be hidden and docked again.
 * Toolbars cannot be dragged to other sides or floated.
 */
package cb.aloe.swing.tools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class DockPane extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JPanel north = new JPanel();
    private final Map<String, JToolBar> toolBars = new LinkedHashMap<String, JToolBar>();
    private Component content;

    /** Creates a pane with the given gaps (top, left, bottom, right) around the content. */
    public DockPane(int top, int left, int bottom, int right) {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
        north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
        add(north, BorderLayout.NORTH);
    }

    /** Sets the component shown in the centre. */
    public void setContent(Component c) {
        if (content != null) {
            remove(content);
        }
        content = c;
        add(c, BorderLayout.CENTER);
        revalidate();
    }

    /** Docks a toolbar under a name (replacing a toolbar of the same name). */
    public void addToolBar(String name, JToolBar tb) {
        JToolBar old = toolBars.put(name, tb);
        if (old != null) {
            north.remove(old);
        }
        tb.setFloatable(false);
        tb.setAlignmentX(LEFT_ALIGNMENT);
        north.add(tb);
        revalidate();
    }

    public JToolBar getToolBar(String name) {
        return toolBars.get(name);
    }

    public String[] getToolBarNames() {
        return toolBars.keySet().toArray(new String[0]);
    }

    public boolean isToolBarVisible(String name) {
        JToolBar tb = toolBars.get(name);
        return tb != null && tb.isVisible();
    }

    /** Shows a hidden toolbar in its dock. */
    public void dockToolBar(String name) {
        JToolBar tb = toolBars.get(name);
        if (tb != null) {
            tb.setVisible(true);
            revalidate();
        }
    }

    /** Shows a toolbar and moves it to the end of the dock, after the toolbars shown before it. */
    public void showToolBar(String name) {
        JToolBar tb = toolBars.get(name);
        if (tb != null) {
            north.remove(tb);
            north.add(tb);
            tb.setVisible(true);
            revalidate();
        }
    }

    public void hideToolBar(String name) {
        JToolBar tb = toolBars.get(name);
        if (tb != null) {
            tb.setVisible(false);
            revalidate();
        }
    }
}
