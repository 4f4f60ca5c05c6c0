package beldetia.alchemist.commonpages;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.utils.AlchemistMoleculeView;
import beldetia.alchemist.utils.AlchemistState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * CommonPage for the runs.
 *
 */
public class ProgressPanel extends AlchemistPage {

	private static final long serialVersionUID = -5032783126037811156L;

	/**
	 * Identifies the current state of the page. Selected identifier is a summary of all
	 * statistics are collected.
	 */
	@SuppressWarnings("javadoc")
	public static final int STATE_SUMMARY = 0;

	/**
	 * Identifies the current state of the page. Selected identifier works when the process is running.
	 */
	@SuppressWarnings("javadoc")
	public static final int STATE_PROGRESS = 1;

	/**
	 * Identifies the current state of the page. Selected identifier works when the process done.
	 */
	@SuppressWarnings("javadoc")
	public static final int STATE_RESULT = 2;

	protected int currentState = STATE_SUMMARY;
	/**
	 * Default text on the Processing panel.
	 */
	public static final String DEFAULT_PROGRESS_CAPTION = "Operation in progress...";

	/**
	 * This action will be invoked when all of the process is done.
	 */
	private final Action doneAction;
	/**
	 * This task is cloned for every run started by {@link #runTask()}.
	 */
	protected final AlchemistTask task;

	/**
	 * This task will be the used for {@link #runTask()}.
	 * This variable's value is set by calling {@link #runTask()}.
	 * @see #runTask()
	 */
	private AlchemistTask currentTask = null;

	/**
	 * This timer invokes the progress threads and refresh the {@link #processingPanel}'s status.
	 */
	protected final Timer timer;

	/**
	 * Delay of the timer.
	 */
	@SuppressWarnings("javadoc")
	public static final int DELAY = 500;

	/**
	 * When pressed, {@link #outputFilePath} will be added to the panel.
	 */
	@SuppressWarnings("javadoc")
	public static final String SHOW_RESULTS = "Show results";
	/**
	 * When pressed, {@link #outputFilePath} will be cleared from the panel.
	 */
	@SuppressWarnings("javadoc")
	public static final String CLOSE_RESULTS = "Close results";
	/**
	 * Panel to show the progresses.
	 */
	private JPanel processingPanel = null;

	/**
	 * Progress bar on the progress panel.
	 */
	private JProgressBar progressBar = null;

	/**
	 * Label of the process.
	 */
	private JLabel statusLabel = null;

	/**
	 * The cancel button is to be interrupt the process.
	 */
	private JButton cancelButton = null;

	/**
	 * Panel that contains the summary of the process.
	 */
	private JPanel summaryPanel = null;

	/**
	 * Label above the details in the summary panel.
	 */
	private JLabel summaryCaption = null;

	/**
	 * Scroll panel of the details.
	 */
	private JScrollPane summaryScrollPane = null;

	/**
	 * Text area for the details in the summaryPanel.
	 */
	private JTextArea summaryDetails = null;

	/**
	 * Panel to the results to the end user.
	 */
	private JPanel resultPanel = null;

	/**
	 * Caption for the results.
	 */
	private JLabel resultCaption = null;

	/**
	 * Scroll panel for the {@link #resultDetails} label.
	 */
	private JScrollPane resultScrollPanel = null;

	/**
	 * Details label of the result.
	 */
	private JTextArea resultDetails = null;

	/**
	 * On start it is the summary panel, on process it is the progress bar panel, if done what was requested the
	 * result panel.
	 */
	protected JPanel dummyPanel;

	/**
	 * AlchemistMoleculeView that contains all of the molecules imported from the {@link #outputFilePath} file.
	 */
	private AlchemistMoleculeView resultView = null;

	/**
	 * Pressing the button adds/remove the {@link #resultView} panel to the panel.
	 */
	private JButton resultButton = null;

	/**
	 * Full path of the output molecule file.
	 */
	private String outputFilePath = "";

	/**
	 * Contains and transfer the {@link #dummyPanel}.
	 */
	private JPanel contentPanel = null;

	/**
	 * CommonPage for the runs.
	 * @param doneAction this Action will be invoked when {@link #task} is done.
	 * @param task this task will be for the process, and asks with {@link AlchemistTask#getCurrent()} and
	 * {@link AlchemistTask#getLengthOfTask()} for the progressBar then calls with {@link AlchemistTask#getMessage()} for
	 * the status label
	 */
	public ProgressPanel(Action doneAction, AlchemistTask task) {
		this.doneAction = doneAction;
		this.task = task;

		// The Swing timer fires on the event dispatch thread every DELAY ms and polls the running
		// clone. Once the clone is done or canceled, it stops itself and fires doneAction. The
		// switch to the result view is queued after that, so it comes after the progress refresh
		// that refreshInformations already queued.
		this.timer = new Timer(DELAY, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				refreshInformations();
				if ((getCurrentTask().isDone())
						|| (getCurrentTask().isCanceled())) {
					getTimer().stop();
					getDoneAction().actionPerformed(
							new ActionEvent(this, 1, "DONE"));
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							setMessage(getCurrentTask().getMessage(),
									STATE_RESULT);
							setPanelState(STATE_RESULT);
						}
					});
				}
			}
		});
		initialize();
	}

	/**
	 * Initializes the page's fields.
	 */
	protected void initialize() {
		// dummyPanel must be set before getContentPanel() runs, because the content panel adds
		// dummyPanel when it is first created.
		dummyPanel = getSummaryPanel();
		this.setLayout(new BorderLayout());
		this.setSize(new Dimension(328, 276));
		this.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 5, 5, 5),
				BorderFactory.createLineBorder(SystemColor.controlDkShadow, 1))
		);
		this.add(getContentPanel(), BorderLayout.CENTER);
		//TODO think to relocate the initializers of the fields
		getProcessingPanel();
		getResultPanel();
	}

	/**
	 * Run the controlled {@link #task}. Use this method to refresh the template.
	 */
	public void runTask() {
		// Thread.MAX_PRIORITY / 2 is 10 / 2 = 5, the same as Thread.NORM_PRIORITY.
		runTask(Thread.MAX_PRIORITY / 2);
	}

	/**
	 * Run the controlled {@link #task}. Use this method to refresh the template.
	 * @param priority to control the thread priority.
	 */
	public void runTask(int priority) {
		try {
			// Each run works on a fresh clone, so the template task keeps its initial state and
			// the page can be run again.
			AlchemistTask clonedTask = (AlchemistTask) task.clone();
			setCurrentTask(clonedTask);
			getCurrentTask().go(priority);
			// This starts after go(), so the first length check and timer tick see the clone that
			// is already running.
			startRefresh();
		} catch (CloneNotSupportedException e) {
			AlchemistTask clonedTask = null;
			//unsupported clone should not occur.
		}
	}

	/**
	 * Call this method when we want to progress start.
	 */
	protected void startRefresh() {
		setProgressValue(0);
		// A length of 0 means progress cannot be computed. The bar goes indeterminate, so
		// refreshInformations skips the current/length division, which would give NaN here.
		if (getCurrentTask().getLengthOfTask() == 0) {
			progressBar.setIndeterminate(true);
			progressBar.setStringPainted(false);
		} else {
			progressBar.setIndeterminate(false);
			progressBar.setStringPainted(true);
		}
		getTimer().start();
	}

	@Override
	public boolean isCorrect() {
		// The page counts as correct only while the summary is shown (STATE_SUMMARY == 0). During
		// progress and on the result view it does not.
		return (this.currentState == 0);
	}


	/**
	 * enterPage is a method that people have the panel ready to in first time. In this onetime methods it shows the
	 * summary panel and adds the resultScrollPane to the resultPanel's center.
	 * @see AlchemistPage#enterPage(beldetia.alchemist.utils.AlchemistState)
	 */
	@Override
	public void enterPage(AlchemistState state) {
		//Initialize
		setCaption(DEFAULT_PROGRESS_CAPTION, STATE_PROGRESS);
		// Each entry starts again from the summary, even if the page was left on the result view.
		setPanelState(STATE_SUMMARY);
		// This puts the text results back in the center in case the molecule view held that slot
		// when the page was left.
		getResultPanel().add(getResultScrollPanel(), BorderLayout.CENTER);
	}

	/**
	 * leavePage is a method that people have the panel ready to in first time and every time again after the progress
	 * is done.
	 * Clears the loaded molecules from the result view.
	 */
	@Override
	public void leavePage(AlchemistState state) {
		//Reset the enterPage & progress
		getResultButton().setText(SHOW_RESULTS);
		// The molecule view is removed and emptied on leave, so the loaded molecules do not stay
		// in memory or reappear on the next entry.
		getResultPanel().remove(getResultView());
		getResultView().clear();
	}

	/**
	 * Creates if it necessary {@link #processingPanel} and then return.
	 * @return processingPanel
	 */
	protected JPanel getProcessingPanel() {
		if (processingPanel == null) {
			statusLabel = new JLabel();
			statusLabel.setText(DEFAULT_PROGRESS_CAPTION);
			statusLabel.setAlignmentX(0.5F);
			statusLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
			statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
			statusLabel.setHorizontalAlignment(SwingConstants.CENTER);

			processingPanel = new JPanel();
			// processingPanel is already assigned here, so this call returns it without recursing.
			// BoxLayout requires the same container it is installed on.
			processingPanel.setLayout(new BoxLayout(getProcessingPanel(),
					BoxLayout.Y_AXIS));
			processingPanel.setBorder(BorderFactory.createEmptyBorder(20, 10,
					20, 10));
			processingPanel.add(getProgressBar(), null);
			processingPanel.add(statusLabel, null);
			processingPanel.add(getCancelButton(), null);
			processingPanel.setBackground(Color.WHITE);
		}
		return processingPanel;
	}

	/**
	 * Creates if it necessary {@link #progressBar} and then return.
	 * @return progressBar
	 */
	protected JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
			progressBar.setStringPainted(true);
			progressBar.setAlignmentX(0.5F);
		}
		return progressBar;
	}

	/**
	 * Creates if it necessary {@link #cancelButton} and then return.
	 * @return cancelButton
	 */
	protected JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.setAlignmentX(0.5F);
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// After a run ends the timer has stopped itself. Restarting it makes sure the
					// canceled state is still polled, so doneAction and the switch to the result
					// view happen.
					if (!timer.isRunning()) {
						timer.start();
					}
					getCurrentTask().stop();
					// The button stays disabled until the page enters STATE_RESULT, which prevents
					// repeated stop() calls.
					getCancelButton().setEnabled(false);
				}
			});
		}
		return cancelButton;
	}

	/**
	 * Sets the page's status.
	 * @param state new state
	 */
	public void setPanelState(int state) {
		this.currentState = state;
		// Only one of the summary, progress or result panels sits in the content panel's center at
		// a time.
		getContentPanel().remove(dummyPanel);
		switch (state) {
		case STATE_SUMMARY:
			dummyPanel = getSummaryPanel();
			break;

		case STATE_PROGRESS:
			dummyPanel = getProcessingPanel();
			break;

		case STATE_RESULT:
			// Cancel is enabled again here because the cancel handler disabled it, and the next
			// run needs it.
			cancelButton.setEnabled(true);
			dummyPanel = getResultPanel();
			break;

		default:
			throw new IllegalStateException("Illegal state occurred. state=" + state);
		}
		getContentPanel().add(dummyPanel, BorderLayout.CENTER);
		// The panel swap happens at runtime, so a new layout and repaint are needed for it to
		// show.
		this.validate();
		this.updateUI();
	}

	/**
	 * Creates the caption of the result by the state's mode.
	 * @param caption caption text
	 * @param state summary, progress or result mode.
	 * @see #STATE_PROGRESS
	 * @see #STATE_SUMMARY
	 * @see #STATE_RESULT
	 */
	public void setCaption(String caption, int state) {
		switch (state) {
		case STATE_SUMMARY:
			summaryCaption.setText(caption);
			break;

		case STATE_PROGRESS:
			statusLabel.setText(caption);
			break;

		case STATE_RESULT:
			resultCaption.setText(caption);
			break;

		default:
			throw new IllegalStateException("Illegal state occurred. state="
					+ state);
		}
	}

	/**
	 * Sets the details by the state mode.
	 * @param message message text
	 * @param state summary, progress or result mode.
	 * @see #STATE_PROGRESS
	 * @see #STATE_SUMMARY
	 * @see #STATE_RESULT
	 */
	public void setMessage(String message, int state) {
		// STATE_PROGRESS has no details area, so messages for it are dropped without error.
		switch (state) {
		case STATE_SUMMARY:
			summaryDetails.setText(message);
			break;
		case STATE_RESULT:
			resultDetails.setText(message);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the progress value if the Progress is determinate.
	 * @param value value of the progress.
	 */
	protected void setProgressValue(int value) {
		progressBar.setValue(value);
	}

	/**
	 * Creates and return the summary panel. If the {@link #summaryPanel} is not initialized, it will initialized too.
	 * @return the summary panel
	 */
	private JPanel getSummaryPanel() {
		if (summaryPanel == null) {
			summaryCaption = new JLabel();
			summaryCaption.setText("Summary");
			summaryCaption.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			summaryCaption.setFont(new Font("Tahoma", Font.BOLD, 14));

			summaryPanel = new JPanel();
			summaryPanel.setLayout(new BorderLayout());
			summaryPanel.setBackground(Color.WHITE);
			summaryPanel.setBorder(null);
			summaryPanel.add(summaryCaption, BorderLayout.NORTH);
			summaryPanel.add(getSummaryScrollPane(), BorderLayout.CENTER);
		}
		return summaryPanel;
	}

	/**
	 * Creates and return the summaryScrollPane. If the {@link #summaryScrollPane} is not initialized, it will
	 * initialized too.
	 * @return the summary scroll panel
	 */
	private JScrollPane getSummaryScrollPane() {
		if (summaryScrollPane == null) {
			summaryScrollPane = new JScrollPane();
			summaryScrollPane.setBorder(BorderFactory.createLineBorder(
					Color.white, 1));
			summaryScrollPane.setBackground(Color.WHITE);
			summaryScrollPane.setViewportView(getSummaryDetails());
		}
		return summaryScrollPane;
	}

	/**
	 * Creates and return the summary details. If the {@link #summaryDetails} is not initialized it will initialized
	 * too.
	 * @return the summary details
	 */
	private JTextArea getSummaryDetails() {
		if (summaryDetails == null) {
			summaryDetails = new JTextArea();
			summaryDetails.setBackground(Color.WHITE);
			summaryDetails.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			summaryDetails.setWrapStyleWord(true);
			summaryDetails.setEditable(false);
			summaryDetails.setLineWrap(true);
		}
		return summaryDetails;
	}

	/**
	 * Creates and return {@link #resultPanel}. If the resultPanel is not initialized it will initialized too.
	 * @return the resultPanel
	 */
	public JPanel getResultPanel() {
		if (resultPanel == null) {
			resultCaption = new JLabel();
			resultCaption.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			resultCaption.setFont(new Font("Tahoma", Font.BOLD, 14));
			resultCaption.setText("Results");
			resultPanel = new JPanel();
			resultPanel.setLayout(new BorderLayout());
			resultPanel.setBackground(Color.WHITE);
			resultPanel.setBorder(null);
			resultPanel.add(resultCaption, BorderLayout.NORTH);
			resultPanel.add(getResultScrollPanel(), BorderLayout.CENTER);
		}
		return resultPanel;
	}

	/**
	 * Creates and return the {@link #resultScrollPanel}. If the resultScrollPanel is not initialized it will initialized
	 * too.
	 * @return the resultScrollPanel
	 */
	public JScrollPane getResultScrollPanel() {
		if (resultScrollPanel == null) {
			resultScrollPanel = new JScrollPane();
			resultScrollPanel.setBorder(BorderFactory.createLineBorder(
					Color.white, 1));
			resultScrollPanel.setBackground(Color.white);
			resultScrollPanel.setViewportView(getResultDetails());
		}
		return resultScrollPanel;
	}

	/**
	 * Creates and return the results details. If the {@link #resultDetails} is not initialized it will initialized too.
	 * @return the resultDetails
	 */
	private JTextArea getResultDetails() {
		if (resultDetails == null) {
			resultDetails = new JTextArea();
			resultDetails.setBackground(Color.WHITE);
			resultDetails.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			resultDetails.setEditable(false);
			resultDetails.setWrapStyleWord(true);
			resultDetails.setLineWrap(true);
		}
		return resultDetails;
	}

	/**
	 * Do not avoid to call the {@link #getResultPanel()} method.
	 * Adds this panel after the result scroll panel.
	 * @param customPanel the custom panel
	 * @see #getResultPanel()
	 */
	public void setResultCustomPanel(JPanel customPanel) {
		// resultPanel is created by initialize() in the constructor, so it is not null here.
		// BorderLayout.SOUTH holds one component, and a second call replaces the earlier custom
		// panel.
		resultPanel.add(customPanel, BorderLayout.SOUTH);
		resultPanel.validate();
		resultPanel.updateUI();
	}

	/**
	 * Add the custom component to the progress panel.
	 * <br>
	 * <table style="color:red;">Warning: see parameter <code>Component </code>
	 * <tr><td>JProgressBars caption or value will be ignored. Use <code>setCaption or setProgressValue</code> for this.</td></tr>
	 * </table>
	 * @param custom the custom component
	 */
	public void addProgressCustomComponent(Component custom) {
		// processingPanel is created in initialize(). The component is added below the bar, label
		// and cancel button.
		processingPanel.add(custom);
		processingPanel.validate();
		processingPanel.updateUI();
	}

	/**
	 * Refresh the progress components asking the current task for informations. Within it invokes
	 * {@link #setProgressValue(int)} method.
	 * @see #getProgressBar()
	 */
	public void refreshInformations() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (!getProgressBar().isIndeterminate()) {
					// Float division avoids integer truncation. Example: current 30 of length 120
					// gives 0.25 * 100 = 25 percent. Values above the length are clamped to 100.
					float num1 = getCurrentTask().getCurrent();
					float num2 = getCurrentTask().getLengthOfTask();
					int percent = (int) ((num1 / num2) * 100);
					setProgressValue(((percent > 100) ? 100 : percent));
				}
			}
		});
	}

	/**
	 * Creates and return the resultButton. If the {@link #resultButton} is not initialized it will initialized and add
	 * a listener on it,
	 * and then return the {@link #resultButton}.
	 * @return the resultButton
	 */
	protected JButton getResultButton() {
		if (resultButton == null) {
			resultButton = new JButton(SHOW_RESULTS);
			resultButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// A JButton's action command defaults to its text, so the label set below
					// decides which branch the next click takes.
					if (e.getActionCommand().equalsIgnoreCase(SHOW_RESULTS)) {
						//showing results
						getResultButton().setText(CLOSE_RESULTS);
						// The panel is hidden while the center component is swapped, so a
						// half-built state is not painted.
						getResultPanel().setVisible(false);
						getResultPanel().remove(getResultScrollPanel());
						// The scroll pane is removed first because BorderLayout.CENTER holds a
						// single component.
						getResultPanel().add(getInitializedResultView(), BorderLayout.CENTER);
						getResultPanel().setVisible(true);
					} else {
						//leaving results
						getResultButton().setText(SHOW_RESULTS);
						getResultPanel().setVisible(false);
						getResultPanel().remove(getResultView());
						// Clearing on close means the next Show results imports the file again
						// rather than adding to old molecules.
						getResultView().clear();
						getResultPanel().add(getResultScrollPanel());
						getResultPanel().setVisible(true);
					}
				}
			});
		}
		return resultButton;
	}

	/**
	 * Creates and return the resultView. If the {@link #resultView} is not initialized it will initialized.
	 * @return the resultView
	 */
	protected AlchemistMoleculeView getResultView() {
		if (resultView == null) {
			resultView = new AlchemistMoleculeView(4, 4, 10, 10, true);
		}
		return resultView;
	}

	/**
	 * Initializes the {@link #resultView} by the {@link #outputFilePath} absolute path.
	 * @return initialized and filled by the results of {@link #outputFilePath}
	 * @see #setOutputFilePath(String)
	 */
	protected AlchemistMoleculeView getInitializedResultView() {
		// A null or empty path skips the import, and the view is shown with whatever it holds.
		if (outputFilePath != null
				&& !outputFilePath.equalsIgnoreCase("")) {
			getResultView().importMolecules(outputFilePath);
		}
		return getResultView();
	}

	/**
	 * Defines a file, which will be loaded into the results {@link #resultView}.
	 * without calling {@link #getResultButton()} & {@link #getResultPanel()} the result panel will not load the file.
	 * @param path Full path of the output molecule file.
	 * @see #getInitializedResultView()
	 */
	public void setOutputFilePath(String path) {
		this.outputFilePath = path;
	}

	/**
	 * Creates and return the {@link #contentPanel}. If the {@link #contentPanel} is not initialized it will initialized
	 * @return the contentPanel
	 */
	protected JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();
			contentPanel.setLayout(new BorderLayout());
			// This relies on dummyPanel already being set, as done at the start of initialize().
			contentPanel.add(dummyPanel, BorderLayout.CENTER);
		}
		return contentPanel;
	}

	/**
	 * Accesses to {@link #timer}.
	 * @return the timer
	 */
	protected Timer getTimer() {
		return this.timer;
	}

	/**
	 * Accesses to {@link #doneAction}.
	 * @return the doneAction
	 */
	protected Action getDoneAction() {
		return this.doneAction;
	}


	/**
	 * Replaced on every runTask(). The timer and the cancel button act on this clone, not on the
	 * template task.
	 */
	protected void setCurrentTask(AlchemistTask currentTask) {
		this.currentTask = currentTask;
	}

	/**
	 * This is null until the first runTask(), so the timer and the cancel handler depend on a run
	 * having been started.
	 */
	protected AlchemistTask getCurrentTask() {
		return this.currentTask;
	}
}
