package beldetia.marvin.sketch.swing.modules.services.spi;

import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorTools;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.ComponentProvider;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * <p>Provides the services menu as a MenuItemProvider, so the configured services can contribute
 * to the menu.</p>
 *
 */
public class ServicesStubAction extends AbstractSketchAction implements ComponentProvider.MenuItemProvider {

	/**
	 * Root button displaying services for the menu
	 */
    JMenu rootMenuElement = null;
    
    private static final String KEY_UNAVAILABLE = "unavailable";
    
    public ServicesStubAction() {
        super();
    }

    /**
     * Creates the action for the given sketch panel.
     *
     * @param panel the sketch panel
     */
    public ServicesStubAction(SketchPanel panel) {
        super(panel);
        // Every constructor and setter call registers a new listener, so setting the same panel
        // twice makes each preferences change rebuild the menu twice.
        panel.addPropertyChangeListener(new PreferencesChangeListener());
    }

    @Override
    public void setSketchPanel(SketchPanel panel) {
    	super.setSketchPanel(panel);
        panel.addPropertyChangeListener(new PreferencesChangeListener());
    }

    /**
     * This action exists only to carry the menu's name and icon. Its items come from getMenuItem.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Stub, must not do anything.
    }
    
    @Override
	public JMenuItem getMenuItem() {
    	// The menu is created lazily and only once. Its items are filled the first time it is
    	// opened.
    	if (rootMenuElement == null) {
    		rootMenuElement = new JMenu(this);
    		// fill menu content when opening up it
    		rootMenuElement.addMenuListener(new MenuFiller(getPanel()));
    	}
    	return rootMenuElement;
    }

    private void updateMenu() {
        // The menu is rebuilt from scratch, so stale service entries never remain. If getMenuItem
        // has not yet created rootMenuElement, there is nothing to rebuild; it is filled when first opened.
        if (rootMenuElement == null) {
            return;
        }
        rootMenuElement.removeAll();
        List<ServiceDescriptor> descriptorList = new ArrayList<ServiceDescriptor>();

        InputStream stream = ServiceDescriptorTools.getServiceDescriptorConfigurationAsStream(getPanel().getUserSettings());
        // With no configuration stream, the list stays empty and only the placeholder item is
        // shown.
        if (stream != null) {
            descriptorList.addAll(ServiceDescriptorTools.getDefaultServiceDescriptorReader().readServiceDescriptors(stream));
        }

        for (final ServiceDescriptor descriptor : descriptorList) {
        	ServiceDescriptor sd = descriptor;
            Action serviceAction = new AbstractAction(descriptor.getName()) {
				public void actionPerformed(ActionEvent evt) {
					Dialog dialog = ServiceDescriptorTools.getDefaultServiceDialogProvider().getDialog(
							getPanel(), sd);
					dialog.setVisible(true);
				}
			};
            // Unavailable services are still listed, but they are disabled.
            serviceAction.setEnabled(descriptor.isAvailable());
            rootMenuElement.add(serviceAction);
        }

        // A disabled placeholder keeps the menu from opening empty.
        if (rootMenuElement.getSubElements().length == 0) {
        	JMenuItem unAvailableButton = new JMenuItem(
        			ResourceBundle.getBundle(this.getClass().getName()).getString(KEY_UNAVAILABLE));
        	unAvailableButton.setEnabled(false);
            rootMenuElement.add(unAvailableButton);
        }
    }

    private class PreferencesChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            // Only preferencesChanged events rebuild the menu, and later rebuilds happen through
            // this listener.
            if ("preferencesChanged".equals(evt.getPropertyName())) {
                updateMenu();
            }
        }
    };
    
    /**
	 * Listen for clicks on the menu button and fill in its content
	 */
	private class MenuFiller implements MenuListener {

		private SketchPanel panel;

		public MenuFiller(SketchPanel panel) {
			this.panel = panel;
		}

		public void menuCanceled(MenuEvent e) {
		}

		public void menuDeselected(MenuEvent e) {
			}

		synchronized public void menuSelected(MenuEvent e) {
			// The panel is nulled after the first fill, which makes repeated or late selections
			// no-ops.
			if (panel == null) return;
			updateMenu();
			// this will destroy itself, and will be invoked only once
			((JMenu) e.getSource()).removeMenuListener(this);
			panel = null;
		}
	}

}
