package beldetia.common.swing.io.ui.accessory.component;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Wraps several components in tabs in a JTabbedPane.
 * 
 * {@link PropertyChangeEvent}s fired by the inner components are
 * fired and propagated for listeners of this class. Events coming from
 * elsewhere are forwarded to the inner components.
 */
public class MoleculeTabComponent extends JPanel implements PropertyChangeListener {

    private static final long serialVersionUID = 3313727508519712955L;

    private JTabbedPane tabbedPane = new JTabbedPane();
    
    /* Map title string to tab component. */
    private HashMap<String, Component> tabComponents = new HashMap<String, Component>();

    public MoleculeTabComponent() {
        // The layout has to be installed on this panel before it is read back and configured
        // below.
        setLayout(new GroupLayout(this));
        // Keeps every tab on a single scrolling row instead of wrapping into several rows.
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        
        GroupLayout layout = (GroupLayout) getLayout();
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createSequentialGroup().addComponent(tabbedPane));
        layout.setVerticalGroup(layout.createSequentialGroup().addComponent(tabbedPane));
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
         // Events from one of the tab components are re-fired from this panel for its own
         // listeners. All other events go down to every tab component.
         if (tabComponents.containsValue(evt.getSource())) {
            firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        } else {
            // Every component given to addTab must implement PropertyChangeListener, or this cast
            // throws ClassCastException.
            for (Component c : tabComponents.values()) {
                ((PropertyChangeListener)c).propertyChange(evt);
            }
        }
    }
    
    /**
     * Add the specified component to this component, with the
     * specified tab title.
     */
    public void addTab(String title, Component component) {
        tabbedPane.addTab(title, component);
        // The map is keyed by title. A second tab with the same title replaces the entry, so the
        // earlier tab stays in the pane but no longer receives forwarded events.
        tabComponents.put(title, component);
        registerListenersToTabComponents(component);
    }
    
    public Component getTabComponentAt(int index) {
        return tabbedPane.getTabComponentAt(index);
    }
    
    public int getTabCount() {
        return tabbedPane.getTabCount();
    }

    public String getTitleAt(int index) {
        return tabbedPane.getTitleAt(index);
    }
    
    public Component getComponentByTitle(String title) {
        return tabComponents.get(title);
    }

    protected void registerListenersToTabComponents(Component component) {
        component.addPropertyChangeListener(this);
    }
}
