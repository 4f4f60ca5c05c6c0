package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistProfile;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * This class represents a ConfigElement editor component.
 * It gets a {@link ConfigElement} and returns a corresponding GUI representation,
 * so that parameters of the stadardizer could be specified by chemical structures.
 */
public class ConfigElementSketchEditor implements ConfigElementEditor, AlchemistProfileSupport {

	/**
	 * Display options per element class are kept in the profile under this key across sessions.
	 */
	private static final String PROFILE_KEY_DISPOPTS = "alchemist.configbuilder.ConfigElementSketchEditor.dispoptsmap";

	private Map<Class<?>, Integer> displayOptsMap = new HashMap<Class<?>, Integer>();

	/**
	 * The chemical structure editor component
	 */
	private MSketchPane msketch = null;

	/**
	 * Config file for the chemical structure editor
	 */
	private final UserSettings sketchUserSettings = new UserSettings("ConfigElementSketchEditor_Marvin.properties");
	
	/**
	 * Contains the marvinsketch and the accept and cancel buttons
	 */
	private JPanel sketchPanel = null;
	
	/**
	 * The config element whose editor component is the essence of the implemented interface {@link ConfigElementEditor}
	 */
	private AbstractSketchConfigElement element = null;

	/**
	 * Button for accepting the changes in the component
	 */
	private JButton acceptSketchButton = null;
	
	/**
	 * Button for canceling the changes in the component
	 */
	private JButton cancelSketchButton = null;

	/**
	 * Builds an AbstractAction to accept the modified structure
	 */
	private final AbstractAction ACCEPT_SKETCH_ACTION = new AbstractAction(){

		/**
		 * serialVersionUID
		 */
		private static final long serialVersionUID = 6582807268915918429L;

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			
			// Accept the content of the Marvin sketch to the element
			getElement().accepted(getMsketch().getMol());

			// The current display options are remembered for this element class on accept, so the
			// next edit of the same kind reopens with them.
			getDisplayOptsMap().put(getElement().getClass(), getMsketch().getDispopts());
			
		}
		
	};

	/**
	 * Action for canceling the changes in the sketch
	 */
	private final AbstractAction CANCEL_SKETCH_ACTION = new AbstractAction(){

		/**
		 * serialVersionUID
		 */
		private static final long serialVersionUID = -5059427780874102090L;

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			
			// Inform the element about the cancelling
			getElement().canceled();

			// Options are stored on cancel as well; only the structure is discarded.
			getDisplayOptsMap().put(getElement().getClass(), getMsketch().getDispopts());
			
		}
		
	};
	
	/* (non-Javadoc)
	 * @see beldetia.alchemist.configbuilder.ConfigElementEditor#getEditorComponent(beldetia.alchemist.configbuilder.ConfigElement)
	 */
	public Component getEditorComponent(ConfigElement value) {

		// Set the config element whose editor component is the essence of the implemented interface 
		setElement((AbstractSketchConfigElement)value);
		
		// Prepare the marvinsketch of element
		getSketchPanel();
		// The element's molecule replaces whatever the shared sketch showed for a previous
		// element.
		getMsketch().setMol(getElement().getMolecule());

		// Get the appropriate displayOptions for the config element 
		// from the persistent storage, or use the element's default display options
		Integer displayOpts = getDisplayOptsMap().get(getElement().getClass());
		
		if(displayOpts != null){
			
			getMsketch().setDispopts(displayOpts);
			
		} else {

			int dispOpts = getElement().getDefaultDispOpts();
			
			// -1 from the element means it has no default, so the sketch keeps its current display
			// options.
			if(dispOpts != -1){
				
				getMsketch().setDispopts(dispOpts);
				
			}
			
		}

		
		// Return with the component
		return sketchPanel;
		
	}
		
	/* (non-Javadoc)
	 * @see beldetia.alchemist.configbuilder.ConfigElementEditor#getEditorValue()
	 */
	public ConfigElement getEditorValue() {
		
		// Return with the element whose editor component is the essence of the implemented interface 
		return getElement();
		
	}

	/**
	 * Here we define the look-and-feel of the component
	 * @return JPanel
	 */
	private JPanel getSketchPanel() {
		
		if(sketchPanel == null){
			
			sketchPanel = new JPanel();
	        FormLayout layout = new FormLayout(
	                "4dlu, min, 2dlu, min, fill:default:grow, 4dlu", // columns
	                "4dlu, fill:default:grow, 2dlu, pref, 4dlu"); // rows
	        
	        // Grouping columns 2 and 4 gives the Accept and Cancel buttons equal widths.
	        layout.setColumnGroups(new int[][] {{2, 4}});
	        
	        CellConstraints cc = new CellConstraints();
	        
	        sketchPanel.setLayout(layout);
	        
	        // The sketch spans columns 2 to 5 so it fills the row above both buttons and the
	        // growing gap.
	        sketchPanel.add(getMSketchPane(), cc.xyw(2, 2, 4));
	        
	        sketchPanel.add(getAcceptSketchButton(), cc.xy(2, 4));
	        
	        sketchPanel.add(getCancelSketchButton(), cc.xy(4, 4));
			
		}
		
		return sketchPanel;
	}
	
	/**
	 * 
	 * @return JButton
	 */
	private JButton getAcceptSketchButton() {
		
		if(acceptSketchButton == null){
			
			acceptSketchButton = new JButton(ACCEPT_SKETCH_ACTION);
			acceptSketchButton.setText("Accept");
			
		}
		return acceptSketchButton;
	}

	/**
	 * 
	 * @return JButton
	 */
	private JButton getCancelSketchButton() {
		
		if(cancelSketchButton == null){
			
			cancelSketchButton = new JButton(CANCEL_SKETCH_ACTION);
			cancelSketchButton.setText("Cancel");
			
		}
		return cancelSketchButton;
	}
	
	/**
	 * Create and return a MSketchPane instance or return with a created one
	 * @return {@link MSketchPane}
	 */
	public MSketchPane getMSketchPane() {
		
		if(getMsketch() == null){
			
			sketchUserSettings.setCheckerConfigFileName("ConfigElementSketchEditor_MarvinSketch_checkerconfig.xml");
			setMsketch(new MSketchPane(sketchUserSettings));
			// A small minimum size lets the layout shrink the sketch instead of clipping the
			// buttons.
			getMsketch().setMinimumSize(new Dimension(20,20));
		}
		
		return getMsketch();
		
	}

	/* (non-Javadoc)
	 * @see beldetia.alchemist.configbuilder.AlchemistProfileSupport#loadFromProfile(beldetia.alchemist.AlchemistProfile)
	 */
	public void loadFromProfile(AlchemistProfile profile) {

		// A profile without the key gives null, which is replaced below so the actions never see a
		// null map.
		setDisplayOptsMap((Map<Class<?>, Integer>) profile.get(PROFILE_KEY_DISPOPTS));
		
		if(getDisplayOptsMap() == null) {
		
			setDisplayOptsMap(new HashMap<Class<?>, Integer>());
			
		}
		
	}

	/* (non-Javadoc)
	 * @see beldetia.alchemist.configbuilder.AlchemistProfileSupport#saveToProfile(beldetia.alchemist.AlchemistProfile)
	 */
	public void saveToProfile(AlchemistProfile profile) {

		try {
			
			// A failed settings save is ignored so the display options are still written to the
			// profile.
			sketchUserSettings.save("Save");
			
		} catch (IOException e) {
			
			//ignore the exception and do not save...
			
		}

		profile.put(PROFILE_KEY_DISPOPTS, getDisplayOptsMap());
		
	}
	
	/**
	 * Define the element property of the editor
	 * @param element AbstractSketchConfigElement
	 */
	public void setElement(AbstractSketchConfigElement element) {
		
		this.element = element;
		
	}

	/**
	 * Returns the element whose editor property is this instance.
	 * @return AbstractSketchConfigElement
	 */
	public AbstractSketchConfigElement getElement() {
		return element;
	}

	/**
	 * Define the MSketchPane property of the editor
	 * @param msketch {@link MSketchPane}
	 */
	public void setMsketch(MSketchPane msketch) {
		this.msketch = msketch;
	}

	/**
	 * Returns the MSketchPane whose editor property is this instance.
	 * @return {@link MSketchPane}
	 */
	public MSketchPane getMsketch() {
		return msketch;
	}

	/**
	 * @param displayMap the displayOptsMap to set
	 */
	public void setDisplayOptsMap(Map<Class<?>, Integer> displayMap) {
		this.displayOptsMap = displayMap;
	}

	/**
	 * @return the displayOptsMap
	 */
	public Map<Class<?>, Integer> getDisplayOptsMap() {
		return displayOptsMap;
	}

}
