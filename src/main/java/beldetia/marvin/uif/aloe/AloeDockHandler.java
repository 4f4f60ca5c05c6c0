package beldetia.marvin.uif.aloe;

import beldetia.marvin.uif.module.GUIModule;

import cb.aloe.swing.tools.DockPane;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JRootPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Puts a GUI module into a window: docks the module's toolbars in a {@link DockPane} and, when asked to
 * handle the menu bar, sets the module's menu bar on the window's root pane. Listeners are told
 * ({@link ChangeEvent}) when the root pane or the docked toolbars change.
 */
public class AloeDockHandler {

    private final DockPane dockPane;
    private final GUIModule module;
    /**
     * Copy-on-write, so a listener may add or remove listeners while being told.
     */
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private JRootPane rootPane;
    private boolean handleMenuBar;

    /**
     * @param rootPane the root pane of the window (a {@link JRootPane}), or null to set it later
     * @param handleMenuBar whether the module's menu bar is set on the root pane
     */
    public AloeDockHandler(Object rootPane, DockPane dockPane, GUIModule module, boolean handleMenuBar) {
        this.dockPane = dockPane;
        this.module = module;
        this.handleMenuBar = handleMenuBar;
        dockToolBars();
        // Anything but a JRootPane, including null, leaves the root pane unset until setRootPane
        // is called.
        if (rootPane instanceof JRootPane) {
            setRootPane((JRootPane) rootPane);
        }
    }

    private void dockToolBars() {
        for (String id : module.getToolBarIDs()) {
            // Only toolbars not already in the pane under the id are added. Docking can therefore
            // run in the constructor and on each setRootPane without adding a toolbar twice.
            if (dockPane.getToolBar(id) != module.getToolBar(id)) {
                dockPane.addToolBar(id, module.getToolBar(id));
            }
        }
    }

    /** The root pane the module's menu bar goes to (when the menu bar is handled). */
    public void setRootPane(JRootPane root) {
        rootPane = root;
        dockToolBars();
        // With a null root only the toolbars are docked, and the listeners are still told.
        if (handleMenuBar && root != null) {
            root.setJMenuBar(module.getMenuBar());
        }
        fireChange();
    }

    public JRootPane getRootPane() {
        return rootPane;
    }

    /** Whether the module's menu bar is put on the root pane. */
    public void setHandleMenuBar(boolean b) {
        handleMenuBar = b;
        if (rootPane != null) {
            // Turning handling off takes the menu bar off the root pane, and turning it on puts
            // the module's back. Without a root pane only the flag changes.
            rootPane.setJMenuBar(b ? module.getMenuBar() : null);
        }
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    private void fireChange() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners) {
            l.stateChanged(e);
        }
    }

    /** Takes the module's toolbars out of the pane and forgets the listeners. */
    public void dispose() {
        // Toolbars are hidden, not removed from the pane.
        for (String id : dockPane.getToolBarNames()) {
            dockPane.hideToolBar(id);
        }
        listeners.clear();
        // The menu bar is cleared only when this handler is the one that sets it.
        if (handleMenuBar && rootPane != null) {
            rootPane.setJMenuBar(null);
        }
    }
}
