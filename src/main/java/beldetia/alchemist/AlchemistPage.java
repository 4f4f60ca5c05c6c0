package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.HelpTextPanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Base for a wizard page: subclasses decide correctness and enter/leave behaviour, and navigation
 * requests go out through the notifier.
 */
public abstract class AlchemistPage extends JPanel {

	private static final long serialVersionUID = -3963996127180616976L;


	//-------------- Page change event notifier

	private final SwingPropertyChangeSupport notifier = new SwingPropertyChangeSupport(this);

	private boolean pageEnabled = true;

	//-------------- Top and bottom text

	/**
	 * Top, defines a start info
	 */
	private JPanel pnlTop = null;

	/**
	 * true if visible top
	 */
	private boolean topIsVisible = false;

	/**
	 * true if visible post text
	 */
	private boolean bottomIsVisible = false;

	/**
	 * Bottom, defines leave info
	 */
	private JPanel pnlBottom = null;

	/**
	 * Bottom, defines leave info text label
	 */
	private JLabel lblBottom = null;

	//-------------

	/**
	 * Progress bar showing 0 - 100 progress
	 */
	private JProgressBar progressBar = null;

	/**
	 * Progress bar's indicator text
	 */
	private JLabel progressLabel = null;

	/**
	 * Panel which stores progress objects
	 */
	private JPanel progressPanel = null;


	//-------------


	/**
	 * Property key fired when the page is to be left
	 */
	public static final String PROPERTY_KEY_MOVE_NEXT = "AlchemistPage_MoveNext";

	/**
	 * Cancel button for progress
	 */
	private JButton cancelButton = null;

	public AlchemistPage() {
		super();
	}

	//----------------------------------
	//                                 |
	//     INTERFACE : For subclasses  ->
	//
	//-----------------------------------

	/**
	 * @return true if page is correct otherwise false
	 */
	public abstract boolean isCorrect();

	//----------------------------------
	//                                 |
	//     SYSTEM : Text manipulation  ->
	//
	//-----------------------------------

	/**
	 * Set the text at the top of the page.
	 *
	 * @param title Title string on the top
	 * @param text  String to store in text
	 */
	public void setTopText(String title, String text) {
		// Only the first call takes effect; later calls keep the panel made the first time.
		if (pnlTop == null)
			pnlTop = HelpTextPanelFactory.getNewHelpTextPanel(title, text);
	}

	/**
	 * Set the visibility of the top text of the page.
	 *
	 * @param show if true then show otherwise hide
	 */
	public void setTopTextVisible(boolean show) {
		// Works only under BorderLayout and only when the visibility actually changes, so repeated
		// calls add the panel once.
		if ((getLayout() instanceof BorderLayout) && (show != topIsVisible) && (pnlTop != null)) {
			if (show)
				add(pnlTop, BorderLayout.NORTH);
			else
				remove(pnlTop);
			this.updateUI();
			topIsVisible = show;
		}
	}

	/**
	 * Get the textlabel for leave message.
	 *
	 * @return a <CODE>JLabel</CODE> with the bottom text.
	 */
	protected JLabel getBottomTextLabel() {
		if (lblBottom == null) {
			lblBottom = new JLabel();
			lblBottom.setFont(new Font("Arial", Font.PLAIN, 12));
			lblBottom.setBackground(Color.WHITE);
			lblBottom.setForeground(Color.BLACK);
			lblBottom.setOpaque(true);
		}
		return lblBottom;
	}

	/**
	 * Get the panel for leave message.
	 *
	 * @return a <CODE>JPanel</CODE> with the bottom text.
	 */
	protected JPanel getBottomPanel() {
		if (pnlBottom == null) {
			pnlBottom = new JPanel();
			pnlBottom.setLayout(new BorderLayout());
			pnlBottom.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			pnlBottom.add(getBottomTextLabel(), BorderLayout.NORTH);
			pnlBottom.setBackground(Color.WHITE);
		}
		return pnlBottom;

	}

	/**
	 * Change the default text to a new string
	 *
	 * @param text Leave message string
	 */
	public void setBottomText(String text) {
		getBottomTextLabel().setText(text);
	}

	/**
	 * Set the visibility of the bottom text of the page.
	 *
	 * @param show if true then show otherwise hide
	 */
	public void setBottomTextVisible(boolean show) {
		// Same rule as the top text, but the bottom panel is made lazily, so no earlier setup is
		// needed.
		if ((getLayout() instanceof BorderLayout) && (show != bottomIsVisible)) {
			if (show)
				add(getBottomPanel(), BorderLayout.SOUTH);
			else
				remove(getBottomPanel());
			bottomIsVisible = show;
			this.updateUI();
		}
	}

	//-------------- Utilities


	/**
	 * @return true if bottom text label is visible, otherwise false
	 */
    public boolean isBottomTextVisible(){
        return bottomIsVisible;
    }

	/**
	 * @return true if top text label is visible, otherwise false
	 */
    public boolean isTopTextVisible(){
        return topIsVisible;
    }

	/**
	 * Tells whether the page is enabled for navigation.
	 *
	 * @return True if enabled, otherwise false
	 */
	public boolean isPageEnabled() {
		return pageEnabled;
	}

	/**
	 * Set the page enabled or disabled.
	 *
	 * @param enable Boolean value if you want it enabled.
	 */
	public void setPageEnabled(boolean enable) {
		pageEnabled = enable;
	}

	//----------------------------------
	//                                 |
	//     SYSTEM : Page I/O           ->
	//
	//-----------------------------------

	/**
	 * Gets invoked when you enter the page.
	 *
	 * @param state Any object you want to pass, like properties.
	 */
	public abstract void enterPage(AlchemistState state);

	/**
	 * Gets invoked when you leave the page.
	 *
	 * @param state Any object you want to pass, like properties.
	 */
	public abstract void leavePage(AlchemistState state);

	/**
	 * Asks the listener to move; the page is left only once the controller accepts the move.
	 */
	public void performLeavePage() {
		getNotifier().firePropertyChange(AlchemistPage.PROPERTY_KEY_MOVE_NEXT, null, null);
	}

	/**
	 * Place to register any PropertyChangeListeners for that measure which
	 * enables pages interception.
	 */
	public SwingPropertyChangeSupport getNotifier() {
		return notifier;
	}


	//----------------------------------
	//                                 |
	//     SYSTEM : Progress           ->
	//
	//-----------------------------------

	/**
	 * Get the label of progress.
	 *
	 * @return A <CODE>JLabel</CODE> with the progress text
	 */
	private JLabel getProgressLabel() {
		if (this.progressLabel == null) {
			this.progressLabel = new JLabel();
			this.progressLabel.setBorder(BorderFactory
					.createEmptyBorder(0, 0, 0, 5));
			this.progressLabel.setFont(new Font("Arial", Font.PLAIN, 12));
			this.progressLabel.setOpaque(false);
		}
		return this.progressLabel;
	}

	/**
	 * This is the default progress bar with 0 - 100 with an input.
	 *
	 * @return a <CODE>JProgressBar</CODE> representing the value of process
	 */
	private JProgressBar getProgressBar() {
		if (this.progressBar == null) {
			this.progressBar = new JProgressBar();
			this.progressBar.setMaximum(100);
			this.progressBar.setMinimum(0);
			this.progressBar.setValue(0);
			this.progressBar.setOpaque(false);
			this.progressBar.setForeground(Color.GRAY);
			this.progressBar.setStringPainted(true);
		}
		return this.progressBar;
	}

	/**
	 * Get a panel in which we put the progress label and a progress bar next to it.
	 *
	 * @return a <CODE>JPanel</CODE> containing progressbar
	 */
	private JPanel getProgressPanel() {
		if (this.progressPanel == null) {
			this.progressPanel = new JPanel();
			this.progressPanel.setLayout(new BoxLayout(this.progressPanel,
					BoxLayout.X_AXIS));
			this.progressPanel.setBorder(BorderFactory.createEmptyBorder(0, 0,
					0, 5));
			this.progressPanel.add(getProgressLabel());
			this.progressPanel.add(getProgressBar());
			this.progressPanel.setOpaque(false);
			// The cancel button sits in the panel from the start but stays hidden until
			// showProgressBar is called with an action.
			this.progressPanel.add(getCancelButton(), null);
		}
		return this.progressPanel;
	}

	/**
	 * Show the progress bar on the leave text panel.
	 *
	 * @param text Label text for progress
	 */
	public void showProgressBar(String text) {
		getProgressLabel().setText(text);
		getProgressBar().setValue(0);
		// The progress panel replaces the text label inside the bottom panel; the bottom panel
		// must already be shown with setBottomTextVisible for this to be seen.
		getBottomPanel().remove(getBottomTextLabel());
		getBottomPanel().add(getProgressPanel());
		getBottomPanel().updateUI();
	}

	/**
	 * <p>Show the progress bar on the leave text panel with a cancel
	 * button with the given <code>Action</code>.</p>
	 *
	 * @param text String that indicates text to show on the left side of
	 *             the progress
	 * @param a    Cancel action associated with this button
	 */
	public void showProgressBar(String text, Action a) {
		showProgressBar(text);
		getCancelButton().setAction(a);
		// The text is set after setAction because setting the action replaces the button text with
		// the action's name.
		getCancelButton().setText("Cancel");
		getCancelButton().setVisible(true);
	}

	/**
	 * Removes the Progress bar.
	 */
	public void hideProgressBar() {
		getCancelButton().setVisible(false);
		getBottomPanel().remove(getProgressPanel());
		getBottomPanel().add(getBottomTextLabel());
		getBottomPanel().updateUI();
	}

	/**
	 * Update 0 - 100 progress bar without string value inline.
	 *
	 * @param value Integer 0 - 100 representing the progress between start up values
	 */
	public void updateProgressBar(int value) {
		int v = value;
		if (value < 0)
			v = 0;
		if (value > 100)
			v = 100;
		getProgressBar().setValue(v);
		// Clearing the custom string makes the bar paint its default percentage again.
		if (getProgressBar().getString() != null)
			getProgressBar().setString(null);
	}

	/**
	 * Update 0 - 100 progress bar with the percentage shown as string.
	 *
	 * @param value Float number 0 - 100 representing the progress between start up values
	 */
	public void updateProgressBar(float value) {
		// The cast truncates, for example 42.9 becomes 42 and shows "42%". Range checks use the
		// raw float.
		int v = (int) value;
		if (value < 0)
			v = 0;
		if (value > 100)
			v = 100;
		getProgressBar().setValue(v);
		getProgressBar().setString(v + "%");
	}

	/**
	 * Set up glass pane on rootPane.
	 *
	 * @param gPane a <CODE>Component</CODE> which will be the glass pane
	 */
	public void setGlassPane(Component gPane) {
		// getRootPane is null until the page is in a window, so this throws if called earlier.
		getRootPane().setGlassPane(gPane);
	}

	/**
	 * Returns glass pane on rootPane
	 *
	 * @return a glass pane object
	 */
	public Component getGlassPane() {
		return getRootPane().getGlassPane();
	}

	/**
	 * Get cancel button which is associated with progress bar.
	 *
	 * @return a <CODE>JButton</CODE> which is to be returned
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.setVisible(false);
		}
		return cancelButton;
	}

}
