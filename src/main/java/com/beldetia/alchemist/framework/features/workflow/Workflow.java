package com.beldetia.alchemist.framework.features.workflow;

import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.features.AbstractFeature;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Workflow is the Feature for wizard pages and their navigation.
 * A workflow feature manages the pages of a wizard with the FlowControl object. 
 * The pages can be set to the FlowControl as Stage objects and according to the
 * global state object of the FlowControl, it can decide, which page is the valid next page.
 * The Workflow feature can manage application pages only if it is the exclusive content of the application. 
 * @param <T> The type of the global state object of the wizard.
 */
public class Workflow<T>
extends AbstractFeature {

	/** The feature is not installed */
	private static final String FEATURE_IS_NOT_INSTALLED = "Feature is not installed.";
	
	/** The layer name for the layer panel on the main panel */
	protected static final String LAYER = "layer";
	/** The layer name for the offLayer panel on the main panel */
	protected static final String OFF_LAYER = "offLayer";
	/** The layer name for the animation panel on the main panel */
	protected static final String ANIMATION_LAYER = "animationLayer";
	
	/** The FlowControl object which controls the stages of the Workflow */  
	protected FlowControl<T> flowControl;
	/** The main layout of the application content pane, it should be restored after the feature uninstalled. */
	protected LayoutManager oldApplicationLayout = null;
	/** The main panel for the components */
	protected JPanel mainPanel = null;
	/** The transition animation for use */
	protected TransitionAnimation transitionAnimation = null;
	
	/** Panel for the fully visible stages */
	private final JPanel layerPanel = new JPanel(new BorderLayout());
	/** Panel for the next component in the transition */
	private final JPanel offLayerPanel = new JPanel(new BorderLayout());
	/** Panel for the transition animations */
	private final JPanel animationPanel = new JPanel(new BorderLayout());
	/** Indicates the last active layer */
	private boolean offLayer = false;
	
	/**
	 * Set by next, back, first and last just before a transition and cleared after the stage
	 * change is handled, so only that one transition uses it.
	 */
	private TransitionAnimation.Direction preferredTransitionDirection = null; 
	
	/**
	 * PropertyChangeListener which swaps the main panel layer with animation and vice versa
	 */
	private final PropertyChangeListener transitionListener = new PropertyChangeListener(){
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// An animating value of true shows the animation card; any other value shows whichever
			// layer updateStage filled last.
			if(evt.getNewValue() instanceof Boolean && ((Boolean)evt.getNewValue())) {
				((CardLayout)getMainPanel().getLayout()).show(getMainPanel(), ANIMATION_LAYER);
			} else {
				((CardLayout)getMainPanel().getLayout()).show(getMainPanel(), offLayer ? OFF_LAYER : LAYER);
				application.getApplicationFrame().validate();
				application.getApplicationFrame().repaint();
			}
		}
	};
	
	/**
	 * PropertyChangeListener which updates the displayed stage when the current stage of the FlowControl changes.
	 */
	@SuppressWarnings("unchecked")
	private final PropertyChangeListener currentStageListener = new PropertyChangeListener(){
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// The cast is safe because only CURRENT_STAGE events, which carry Stage values, are
			// subscribed.
			updateStage((Stage<?>)evt.getOldValue(), (Stage<?>)evt.getNewValue());
			preferredTransitionDirection = null;
		}
	};
	
	/**
	 * Constructor of Workflow without a FlowControl.  
	 * @param application The application which has this feature.
	 */
	public Workflow(final Application application) {
		this(application, null);
	}
	
	/** 
	 * Constructor of Workflow.
	 * @param application The application which has this feature.
	 * @param flowControl The FlowControl to use with the feature type of the global state object to keep.
	 */
	public Workflow(final Application application, final FlowControl<T> flowControl) {
		super(application);
		setFlowControl(flowControl);
	}
	
	/**
	 * Checks if feature can be installed and invoke it, then the application content can be replaced. 
	 * @return False, if application is not able to install it, because the application uses its content for other purpose, yet.
	 */
	@Override
	public boolean install() {
		// The feature takes over the content pane only if the pane is empty. The old layout is
		// saved so uninstall can restore it.
		if(application.getContentPane().getComponentCount() == 0) {
			oldApplicationLayout = application.getContentPane().getLayout();
			application.getContentPane().setLayout(new BorderLayout());
			application.getContentPane().add(getMainPanel(), BorderLayout.CENTER);
			if(getFlowControl() != null) {
				// Deferred so the first stage is entered after install returns and isAvailable
				// reports the feature as installed; activateStage would otherwise throw.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						first();
					}
				});
			}
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean uninstall() {
		// This removes every component from the content pane, not only the main panel.
		application.getContentPane().removeAll();
		application.getContentPane().setLayout(oldApplicationLayout);
		return true;
	}
	
	protected JPanel getMainPanel() {
		if(mainPanel == null) {
			// The main panel uses a CardLayout with three cards: two stage layers used in turn,
			// plus the animation panel.
			CardLayout layout = new CardLayout();
			mainPanel = new JPanel(layout);
			mainPanel.setName("applicationcontent");
			mainPanel.add(layerPanel, LAYER);
			mainPanel.add(offLayerPanel, OFF_LAYER);
			mainPanel.add(animationPanel, ANIMATION_LAYER);
			layout.show(mainPanel, LAYER);
			offLayer = false;
		}
		return mainPanel;
	}
	
	/**
	 * Indicates if next stage is available by the FlowControl.
	 */
	public boolean isNextStageAvailable() {
		// With no next stage, getNextStage returns null, which isLegalTransition rejects, so the
		// result is false.
		return flowControl != null && flowControl.isLegalTransition(flowControl.getCurrentStage(), flowControl.getNextStage());
	}

	/**
	 * Indicates if previous stage is available by the FlowControl.
	 */
	public boolean isPreviousStageAvailable() {
		return flowControl != null && flowControl.isLegalTransition(flowControl.getCurrentStage(), flowControl.getPreviousStage());
	}
	
	/**
	 * Indicates if the first stage is available by the FlowControl.
	 */
	public boolean isFirstStageAvailable() {
		return flowControl != null && flowControl.isLegalTransition(flowControl.getCurrentStage(), flowControl.getFirstStage());
	}
	
	/**
	 * Indicates if the last stage is available by the FlowControl.
	 */
	public boolean isLastStageAvailable() {
		return flowControl != null && flowControl.isLegalTransition(flowControl.getCurrentStage(), flowControl.getLastStage());
	}

	/**
	 * Invokes next stage if it is available.
	 */
	public void next() {
		if(flowControl != null && isNextStageAvailable()) {
			preferredTransitionDirection = TransitionAnimation.Direction.Forward;
			activateStage(flowControl.getNextStage());
		}
	}
	
	/**
	 * Invokes previous stage if it is available.
	 */
	public void back() {
		if(flowControl != null && isPreviousStageAvailable()) {
			preferredTransitionDirection = TransitionAnimation.Direction.Backward;
			activateStage(flowControl.getPreviousStage());
		}
	}
	
	/**
	 * Invokes first stage if it is available.
	 */
	public void first() {
		if(flowControl != null && isFirstStageAvailable()) {
			preferredTransitionDirection = TransitionAnimation.Direction.First;
			activateStage(flowControl.getFirstStage());
		}
	}
	
	/**
	 * Invokes last stage if it is available.
	 */
	public void last() {
		if(flowControl != null && isLastStageAvailable()) {
			preferredTransitionDirection = TransitionAnimation.Direction.Last;
			activateStage(flowControl.getLastStage());
		}
	}

	/**
	 * Returns the FlowControl of the feature.
	 */
	public FlowControl<T> getFlowControl() {
		return flowControl;
	}
	
	/**
	 * Sets the FlowControl of the feature.
	 */
	public void setFlowControl(FlowControl<T> flowControl) {
		// This check stops the listener from being removed and added again on the same flow
		// control.
		if(this.flowControl == flowControl) return;
		if(this.flowControl != null) {
			this.flowControl.removePropertyChangeListener(FlowControl.CURRENT_STAGE, currentStageListener);
		}
		this.flowControl = flowControl;
		if(this.flowControl != null) {
			this.flowControl.addPropertyChangeListener(FlowControl.CURRENT_STAGE, currentStageListener);
		}
	}
	
	/**
	 * Returns the state object of the FlowControl.
	 */
	public T getState() {
		// Throws NullPointerException when no FlowControl is set.
		return getFlowControl().getState();
	}
	
	public TransitionAnimation getTransitionAnimation() {
		return transitionAnimation;
	}
	
	/**
	 * Sets the TransitionAnimation of the feature.
	 */
	public void setTranstitionAnimation(TransitionAnimation animation) {
		if(transitionAnimation != null) {
			transitionAnimation.removePropertyChangeListener("animating", transitionListener);
		}
		transitionAnimation = animation;
		if(transitionAnimation != null) {
			transitionAnimation.addPropertyChangeListener("animating", transitionListener);
		}
	}
	
	/**
	 * Activate a stage in the flow control.
	 */
	protected boolean activateStage(Stage<T> stage) {
		// Guards against navigating before install has attached the main panel.
		if(!isAvailable()) throw new IllegalStateException(FEATURE_IS_NOT_INSTALLED);
		return getFlowControl().setCurrentStage(stage);
	}
	
	/**
	 * Updates the stage in the main panel of the Workflow.
	 */
	protected void updateStage(final Stage<?> source, final Stage<?> destination) {
		Component component = getFlowControl().getCurrentStage().getComponent();
		// Double buffering: the new component goes into the layer that is not showing, then the
		// flag flips so that layer is shown next. The other layer keeps the old component for the
		// animation.
		if(offLayer) {
			layerPanel.removeAll();
			layerPanel.add(component, BorderLayout.CENTER);
		} else {
			offLayerPanel.removeAll();
			offLayerPanel.add(component, BorderLayout.CENTER);
		}
		offLayer = ! offLayer;
		
		// No animation runs for the very first stage (no source) or when no animation is set; the
		// new layer is shown at once.
		if(transitionAnimation != null && source != null) {
			animationPanel.removeAll();
			animationPanel.add(transitionAnimation.getComponent(), BorderLayout.CENTER);
			
			TransitionAnimation.Direction direction = preferredTransitionDirection;
			if(direction == null) {
				// A direction is inferred only when no navigation method chose one, e.g. a direct
				// setCurrentStage call: first and last stage win, then list order.
				if(destination == getFlowControl().getFirstStage()) {
					direction = TransitionAnimation.Direction.First;
				} else if(destination == getFlowControl().getLastStage()) {
					direction = TransitionAnimation.Direction.Last;
				} else {
					int sourceIndex = -1, destinationIndex = -1;
					Stage<?>[] stages = getFlowControl().getAllStages();
					// The loop stops once both indexes are found.
					for(int i = 0; i < stages.length && (sourceIndex == -1 || destinationIndex == -1); i++) {
						if(source == stages[i]) sourceIndex = i;
						if(destination == stages[i]) destinationIndex = i;
					}
					if(sourceIndex >= 0 && destinationIndex >= 0) {
						direction = sourceIndex > destinationIndex ? TransitionAnimation.Direction.Backward : TransitionAnimation.Direction.Forward;
					} else {
						// Custom is used when the source or destination is not among the
						// registered stages.
						direction = TransitionAnimation.Direction.Custom;
					}
				}
			}
			transitionAnimation.animate(source, destination, direction);
			
			// The frame is relaid out and repainted so the animation card shows at once. The final
			// layer is shown later by transitionListener when animating becomes false.
			application.getApplicationFrame().validate();
			application.getApplicationFrame().repaint();
		} else {
			((CardLayout)getMainPanel().getLayout()).show(getMainPanel(), offLayer ? OFF_LAYER : LAYER);
		}
		
	}

}
