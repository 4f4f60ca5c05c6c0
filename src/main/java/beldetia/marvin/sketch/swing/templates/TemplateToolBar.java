/*
 * Toolbar that shows one toggle button per toolbar template action and rebuilds them on property
 * changes for the action list or for the large-icon setting. It owns one TemplateDisplayOption and
 * hands it to every action it shows, so a size change there reaches all buttons on the next
 * rebuild. Rebuilding is posted to the Swing event thread. When an action has no tooltip text, its
 * button's tooltip shows the action's "tooltipIcon" image instead.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.ToggleButtonBinding;
import beldetia.marvin.uif.util.swing.ExtendedToolBar;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

public class TemplateToolBar extends ExtendedToolBar implements PropertyChangeListener{

    private static final long serialVersionUID = 1L;

    private SketchPanel sketchPanel;
    /**
     * Single options object shared by all shown actions; its size switches between 24 (large) and
     * 16.
     */
    private TemplateDisplayOption displayOptions;
    
    /**
     * Added to the 120-pixel tooltip image, giving a 140 × 140 tooltip.
     */
    private static final int TOOLTIP_MARGIN = 20; 
    
    public TemplateToolBar(SketchPanel sketchPanel){
    	this.sketchPanel = sketchPanel;
    	// Starts with 24-pixel icons, display mode 0 (no forced expand or contract in
    	// TemplateIconFactory), the toolbar's background, atom size 0.6 and scale 15 for lone atom
    	// or bond templates.
    	displayOptions = new TemplateDisplayOption(24);
    	displayOptions.setDisplayMode(0);
    	displayOptions.setBackground(getBackground());
        displayOptions.setAtomSize(0.6);
        displayOptions.setSimpleMoleculeScale(15);
    	setMargin(new Insets(0, 0, 0, 0));
    	setRollover(true);
    }
    
    public TemplateDisplayOption getDisplayOptions() {
     	return displayOptions;
     }

     private synchronized void templateToolBarActionsChanged(final List<TemplateAction> actions) {
        // Component changes run later on the event dispatch thread; the method's lock covers only
        // posting the task.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Old buttons are removed first, so repeated events do not stack duplicate
                // buttons.
                removeAll();
                for (int i = 0; i < actions.size(); i++) {
                    TemplateAction action = actions.get(i);
					action.setDisplayOptions(displayOptions);
					JToggleButton tb = createTemplateToggleButton(action); 
                    tb.setFocusable(false);
                    ToggleButtonBinding.bind(tb, action);
                    
                    // Only editable templates get the presentation model's popup menu.
                    if(action.getTemplate().isEditable()) {
                    	sketchPanel.getTemplatePresentationModel().addPopupMenu(tb, action);
                    }
                    
                    add(tb);
                    // A button built from an action takes the action's name as text; clearing it
                    // leaves just the icon.
                    tb.setText(null);
            	} 
            	
            }

            private JToggleButton createTemplateToggleButton(final TemplateAction action) {
            	return new JToggleButton(action){
                    
            		private static final long serialVersionUID = 8412057483732377037L;

            		@Override
            		public JToolTip createToolTip() {
            			JToolTip toolTip = super.createToolTip();
	            		// With no tooltip text, the tooltip becomes a centered container holding a
	            		// label with the action's tooltip icon, sized to the image plus
	            		// TOOLTIP_MARGIN.
	            		if(getToolTipText() == null || getToolTipText().isEmpty()){
	            			toolTip.setLayout(new FlowLayout(FlowLayout.CENTER));
	            			JLabel label = new JLabel((Icon) action.getValue("tooltipIcon"));
	            			int size = TemplateIconFactory.DEFAULT_TOOLTIP_IMAGE_SIZE+TOOLTIP_MARGIN;
	            			toolTip.setPreferredSize(new Dimension(size, size));
	            			toolTip.add(label);
	            		}
	            		return toolTip;
            		}
	            };
            }
        });
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // The new value selects 24 or 16 pixel icons; the buttons are rebuilt from the model's
        // current list so their icons use the new size.
        if (evt.getPropertyName().equals("useLargeIcons")) {
        	boolean large = (Boolean)evt.getNewValue();
        	displayOptions.setSize(large ? 24 : 16);
           	TemplatePresentationModel pm = sketchPanel.getTemplatePresentationModel();	
        	List<TemplateAction> actions = pm.getToolbarTemplateActions();
        	templateToolBarActionsChanged(actions);
            repaint();
        } else if ("templateToolBarActions".equals(evt.getPropertyName())) {
            // An event whose source is not a TemplatePresentationModel is dropped by catching the
            // cast exception.
            try{
                ArrayList<TemplateAction> templates = ((TemplatePresentationModel) evt.getSource()).getToolbarTemplateActions();
                templateToolBarActionsChanged(templates);
            }catch(ClassCastException e){};
        }
    }
}
