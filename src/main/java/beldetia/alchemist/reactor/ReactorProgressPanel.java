/*
 * Shows the progress page of a reactor run and, on request, lets the user pick which reaction
 * results to keep. enterPage turns the wizard settings into a summary message and sizes the result
 * view. runTask clones the configured task and starts the clone on the event thread, and
 * refreshInformations updates the caption and, if enabled, a sample molecule. A card panel
 * switches between the sample view and a manual-selection grid: showManualSelectionPanel stops the
 * shared timer and builds one clickable tile per non-empty result. Accept hands the kept results
 * to the task and notifies whatever waits on the task's monitor, and hideManualSelectionPanel
 * restores the timer and the sample card.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.commonpages.ProgressPanel;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.SimpleAlchemistMoleculeView;
import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ReactorProgressPanel extends ProgressPanel {
	/**
	 * State key for the sample checkbox: leavePage stores it as a persistent property and
	 * enterPage reads it back, treating a missing value as checked.
	 */
	public static final String PROPERTY_KEY_SHOW_SAMPLES = "ReactorProgressPanel_ShowSamples";
	/**
	 * Caption set in slot 1 by enterPage; the first refreshInformations call replaces it with
	 * counts and times.
	 */
	private static final String PROGRESS_CAPTION = "<html>Operation in progress...<br><br><br></html>";

	private static final long serialVersionUID = 6589131714283199389L;
	/**
	 * A szamolgatas allapotat frissito intervallum ms-ban.
	 */
	private static final int SAMPLE_REFRESH_RATE = 3000;

	/**
	 * Card names for cardHolderPanel's CardLayout, used both when adding the two cards and when
	 * switching between them.
	 */
	private static final String SAMPLE_PANEL = "SamplePanel";
	private static final String SELECTION_PANEL = "SelectionPanel";

	private SimpleAlchemistMoleculeView sampleView;
	private JCheckBox sampleCheckBox;
	private JLabel messageLabel;
	private JPanel panel;
	/**
	 * JPanel card layouttal amire 2 panelt tesz, a mintavetelezo es az eredmeny kivalasztos panelt.
	 */
	private JPanel cardHolderPanel;
	private JPanel selectorPanel;
	private JPanel selectorGrid;

	/**
	 * Time in ms of the last sample update, compared with SAMPLE_REFRESH_RATE. Starting at 0 lets
	 * the first refresh with samples enabled fetch at once; with lastChecked 10000, a refresh at
	 * 12500 is skipped and one at 13001 fetches.
	 */
	private long lastChecked = 0;

	/**
	 * Result set of the task at manual selection; entries with an empty array get no tile but are
	 * always kept on Accept.
	 */
	private List<Molecule[]> reactorResults = null;
	/**
	 * One flag per tile, true meaning kept; indexed by tile, not by reactorResults position,
	 * because empty results have no tile.
	 */
	boolean[] selectionState = null;


	/**
	 * Calls super, then queues all Swing updates on the event thread. The caption says "products"
	 * or "reactions" depending on isProductsNeeded.
	 */
	@Override
	public void refreshInformations() {
		super.refreshInformations();
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				setCaption(
						"<html><center>" +
						getCurrentTask().getReactionCount() +
						" reactions performed, " +
						getCurrentTask().getExportedMolecules()+ (getCurrentTask().isProductsNeeded() ? " products exported<br>" : " reactions exported<br>")
						+"elapsed time: " + getCurrentTask().getElapsedTime() + "<br>" +
						"estimated time left: " + getCurrentTask().getEstimatedTime() +
						"</center></html>",
						1);

				// The sample is fetched only while the checkbox is selected and the refresh
				// interval has passed, which limits how often the task is asked for a sample.
				if(getSampleCheckBox().isSelected()){
					try {
						if(getLastChecked() + SAMPLE_REFRESH_RATE < System.currentTimeMillis()){

							Molecule mol = getCurrentTask().getSampleMolecule();
							if(mol != null){
								getSampleView().setMolecule(0, 0, mol);

								// The timestamp moves only when a sample came back, so a null
								// sample is retried on the next refresh.
								setLastChecked(System.currentTimeMillis());
							}

						}
					} catch (Exception e){
					}
				}
			}
		});
	}


	public ReactorProgressPanel(Action doneAction, AlchemistTask task) {
		super(doneAction, task);
	}

	/**
	 * Adds, in display order, a spacer, the sample checkbox, the message label, another spacer and
	 * the card panel to the progress area. The checkbox only toggles the sample view's visibility;
	 * the message label stays hidden until manual selection starts.
	 */
	protected void initialize() {
		super.initialize();

		setSampleCheckBox(new JCheckBox("Show samples (may reduce performance)"));
		getSampleCheckBox().setOpaque(false);
		getSampleCheckBox().setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
		getSampleCheckBox().addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				getSampleView().setVisible(getSampleCheckBox().isSelected());
			}
		});
		addProgressCustomComponent(Box.createVerticalStrut(20));
		addProgressCustomComponent(getSampleCheckBox());

		/*reactor manualis selectionhoz kell*/
		getMessageLabel().setVisible(false);
		addProgressCustomComponent(getMessageLabel());

		addProgressCustomComponent(Box.createVerticalStrut(20));

		addProgressCustomComponent(getCardHolderPanel());
	}

	/**
	 * Builds the settings summary from wizard state. The Boolean and String properties are unboxed
	 * or used directly, so enterPage expects them to be present. A missing ratio defaults to 1 for
	 * each reactant, so three reactants print "1:1:1", while a stored [2, 1] prints "2:1".
	 */
	public void enterPage(AlchemistState state) {
		super.enterPage(state);

		setCaption(PROGRESS_CAPTION, 1);

		String reactionName = (String)state.getProperty("ReactorInputPanel_SelectedReactionName");
		String [] reactantSources = (String[])state.getProperty("ReactorReactantSelector_ReactantInputSources");
		String reverse = ((Boolean)state.getProperty("ReactorInputPanel_Reversed")).booleanValue() ? "yes" : "no";
		String unambigous = ((Boolean)state.getProperty("ReactorOptionsPanel_Unambigous")).booleanValue() ? "yes" : "no";
		String unsuccesful = ((Boolean)state.getProperty("ReactorOptionsPanel_GenerateUnsuccesfulReactions")).booleanValue() ? "yes" : "no";
		String manual = ((Boolean)state.getProperty("ReactorOptionsPanel_ManualSelection")).booleanValue() ? "yes" : "no";

		String mapping = (String)state.getProperty("ReactorOptionsPanel_MappingStyleName");
		String ignore = (String)state.getProperty("ReactorOptionsPanel_IgnoreName");
		String outputType = (String)state.getProperty("ReactorOptionsPanel_OutputType");
		String combination = (String)state.getProperty("ReactorOptionsPanel_MultipleProcMode");
		String outputPath = (String) state.getProperty("ReactorOptionsPanel_OutputPath");
		String outputFormat = (String) state.getProperty("ReactorOptionsPanel_OutputFormat");
		int[] ratio = (int[]) state.getProperty("ReactorOptionsPanel_ReactantRatio");
		if (ratio == null) {
			ratio = new int[reactantSources.length];
			for (int i = 0; i < ratio.length; i++) {
				ratio[i] = 1;
			}
		}
		StringBuffer ratioStrBuff = new StringBuffer();
		for (int i = 0; i < ratio.length; i++) {
			ratioStrBuff.append(ratio[i]);
			if (i < ratio.length - 1) {
				ratioStrBuff.append(':');
			}
		}

		// Ignore rule names come joined by '|'; each is moved to its own tab-indented line, and an
		// empty string is shown as "none".
		ignore = ignore.replaceAll("\\|", "\n\t\t\t");

		if("".equals(ignore)){
			ignore = "none";
		}

		StringBuffer msgBuff = new StringBuffer(205);
		msgBuff.append("Reaction:\t\t");
		msgBuff.append(reactionName);
		msgBuff.append("\n\nReactant input:\t");
		for (int i = 0; i < reactantSources.length; i++) {
			msgBuff.append(reactantSources[i]);
			msgBuff.append("\n\t\t");
		}
		msgBuff.append("\nReactant combination:\t");
		msgBuff.append(combination);
		msgBuff.append("\n\nMapping style:\t");
		msgBuff.append(mapping);
		msgBuff.append("\nRatio:\t\t");
		msgBuff.append(ratioStrBuff.toString());
		msgBuff.append("\nReverse direction:\t");
		msgBuff.append(reverse);
		msgBuff.append("\nUnambigous only:\t");
		msgBuff.append(unambigous);
		msgBuff.append("\nUnsuccesful reactions:\t");
		msgBuff.append(unsuccesful);
		msgBuff.append("\nManual selection:\t");
		msgBuff.append(manual);
		msgBuff.append("\n\nIgnore rules:\t\t");
		msgBuff.append(ignore);
		msgBuff.append("\n\nOutput\ttype:\t");
		msgBuff.append(outputType);
		msgBuff.append("\n\tpath:\t");
		msgBuff.append(outputPath);
		msgBuff.append("\n\tformat:\t" + outputFormat + "\n");
		setMessage(msgBuff.toString(), 0);

		Boolean samplesVisible = (Boolean)state.getProperty(PROPERTY_KEY_SHOW_SAMPLES);
		// Restores the saved sample preference and applies it to the view directly, because
		// setSelected does not fire the checkbox's action listener.
		getSampleCheckBox().setSelected(samplesVisible == null ? true : samplesVisible.booleanValue());
		getSampleView().setVisible(getSampleCheckBox().isSelected());

		setOutputFilePath(outputPath);

		JPanel customResult = new JPanel();
		customResult.setOpaque(false);
		customResult.setLayout(new BorderLayout());
		customResult.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		customResult.add(getResultButton(), BorderLayout.EAST);
		setResultCustomPanel(customResult);

		// "Reaction" output shows a single cell; otherwise there is one column per included
		// product and four rows, e.g. two included products give a 2 x 4 grid.
		if(outputType.equalsIgnoreCase("Reaction")){
			getResultView().setColCount(1);
			getResultView().setRowCount(1);

		} else {
			int cols = ((int[])state.getProperty("ReactorOptionsPanel_IncludedProducts")).length;
			getResultView().setColCount(cols);
			getResultView().setRowCount(4);
		}

	}

	/**
	 * The cast holds only when the panel was built with a ReactorAlchemistTask.
	 */
	protected ReactorAlchemistTask getCurrentTask() {
		return (ReactorAlchemistTask) super.getCurrentTask();
	}

	@Override
	public void runTask() {
		runTask(Thread.NORM_PRIORITY);
	}

	@Override
	public void runTask(final int priority) {
		runTask(priority, null);
	}

	/**
	 * Resets the progress display, then on the event thread runs a clone of the configured task so
	 * each run starts from the same settings. The listener is attached before go so it sees the
	 * task's events from the start, and startRefresh follows go. If cloning fails, nothing is
	 * started and the panel stays at "Initializing...".
	 */
	public void runTask(final int priority, final PropertyChangeListener listener) {

		setProgressValue(0);
		setMessage("Initializing...", 1);
		setBottomText("Initializing...");

		SwingUtilities.invokeLater(new Runnable() { public void run() {

			AlchemistTask clonedTask = null;
			try {
				clonedTask = (AlchemistTask) task.clone();
				setCurrentTask(clonedTask);

				if (listener != null) {
					getCurrentTask().getPropertyChangeSupport().addPropertyChangeListener(listener);
				}

				getCurrentTask().go(priority);

				startRefresh();
			} catch (CloneNotSupportedException e) {
				clonedTask = null;
			}

		}});
	}

	/**
	 * Clears both molecule views and saves the checkbox state, which enterPage reads on the next
	 * visit.
	 */
	public void leavePage(AlchemistState state) {
		super.leavePage(state);

		getSampleView().clear();
		getResultView().clear();

		state.setPersistentProperty(PROPERTY_KEY_SHOW_SAMPLES, getSampleCheckBox().isSelected());
	}

	public void setPanelState(int state){
		super.setPanelState(state);

		// In panel state 2 the result button is enabled only when at least one molecule was
		// exported.
		if(state == 2){
			getResultButton().setEnabled(getCurrentTask().getExportedMolecules() > 0);
		}
	}

	protected void setSampleCheckBox(JCheckBox sampleCheckBox) {
		this.sampleCheckBox = sampleCheckBox;
	}

	protected JCheckBox getSampleCheckBox() {
		return sampleCheckBox;
	}

	private JLabel getMessageLabel() {
		if(messageLabel == null){
			messageLabel = new JLabel("Toggle out unwanted results");
			messageLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);

		}
		return messageLabel;
	}

	protected JPanel getPanel() {
		if (panel == null) {
			panel = new JPanel(new BorderLayout());
			panel.setBackground(Color.WHITE);
			panel.add(getSampleView(), BorderLayout.CENTER);
		}
		return panel;
	}

	protected void setLastChecked(long lastChecked) {
		this.lastChecked = lastChecked;
	}

	protected long getLastChecked() {
		return lastChecked;
	}

	protected SimpleAlchemistMoleculeView getSampleView() {
		if (sampleView == null) {
			// A 1 x 1 view; refreshInformations always writes the sample into cell (0, 0).
			sampleView = new SimpleAlchemistMoleculeView(1, 1, false);
			sampleView.setBorder(BorderFactory.createLineBorder(new Color(100, 100, 100), 1));
		}
		return sampleView;
	}

	private JPanel getSelectorGrid(){
		if(selectorGrid == null){
			selectorGrid = new JPanel();
			selectorGrid.setBackground(Color.WHITE);
			selectorGrid.setLayout(new BoxLayout(selectorGrid, BoxLayout.Y_AXIS));
		}
		return selectorGrid;
	}

	/**
	 * The FormLayout puts the scroll pane across columns 2 to 4 of the growing row 2, with the
	 * Accept button in the middle column of row 4.
	 */
	private JPanel getSelectorPanel(){
		if(selectorPanel == null){
			CellConstraints cc = new CellConstraints();
			selectorPanel = new JPanel(new FormLayout(
					"4dlu, fill:min:grow, pref, fill:min:grow, 4dlu",
					"4dlu, fill:min:grow, 2dlu, pref, 4dlu"));

			selectorPanel.add(new JButton(new AbstractAction("Accept") {
				public void actionPerformed(ActionEvent e) {
					hideManualSelectionPanel();

					List<Molecule[]> selectedMolecules = new ArrayList<Molecule[]>();

					// tile advances only for non-empty results, matching how
					// showManualSelectionPanel creates tiles. With result lengths [2, 0, 1] and
					// selection [true, false], result 0 is kept, result 1 is kept as empty, and
					// result 2 is dropped.
					int tile = 0;
					for (int i = 0; i < reactorResults.size(); i++) {
						if(reactorResults.get(i).length == 0 || selectionState[tile++]){
							selectedMolecules.add(reactorResults.get(i));
						}
					}
					// The result is stored before notify so the woken task finds it. notify must
					// run while holding the task's monitor, otherwise Java throws
					// IllegalMonitorStateException.
					getCurrentTask().setManualResult(selectedMolecules);
					synchronized (getCurrentTask()) {// a kezi valasztasra varo taskot ebreszti fel
						getCurrentTask().notify();
					}

				}
			}), cc.xy(3, 4));

			JScrollPane scrollPane = new JScrollPane(
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setViewportView(getSelectorGrid());
			scrollPane.setBorder(BorderFactory.createLineBorder(new Color(0.9f, 0.9f, 0.9f)));
			scrollPane.setBackground(Color.WHITE);
			selectorPanel.add(scrollPane, cc.xyw(2, 2, 3));
			selectorPanel.setBackground(Color.WHITE);
		}
		return selectorPanel;
	}

	/**
	 * Builds the card panel once, with the sample card shown first.
	 */
	private JPanel getCardHolderPanel(){
		if(cardHolderPanel == null){
			CardLayout layout = new CardLayout();
			cardHolderPanel = new JPanel(layout);
			cardHolderPanel.add(getPanel(), SAMPLE_PANEL);
			cardHolderPanel.add(getSelectorPanel(), SELECTION_PANEL);

			cardHolderPanel.setBackground(Color.WHITE);

			layout.show(cardHolderPanel, SAMPLE_PANEL);
		}
		return cardHolderPanel;
	}

	/**
	 * reactorResults and selectionState are replaced on each call, so Accept always works on the
	 * latest set.
	 */
	void showManualSelectionPanel() {
		/*
		 * A frissitest leallitja, a samplecheckbox helyett a figyelmezteto
		 * labelt mutatja, es kirajzolja az eredmenyeket kezi valasztasra.
		 */

		timer.stop();
		getSampleCheckBox().setVisible(false);
		getMessageLabel().setVisible(true);

		refreshInformations();

		reactorResults = getCurrentTask().getCurrentSet();
		Molecule[] reactants = getCurrentTask().getCurrentReactants();
		List<Molecule> manualSelectionList = new ArrayList<Molecule>();


		for (int i = 0; i < reactorResults.size(); i++) {
			Molecule[] product = reactorResults.get(i);

			if(product.length > 0){
				// A result that is already a reaction is cloned and shown as is. For product-only
				// results, a reaction is built from the current reactants as role 0 and the
				// products as role 1, so each tile shows both sides.
				if(product[0].isReaction()){
					Molecule molecule = product[0].cloneMolecule();
					molecule.clean(2, null);
					manualSelectionList.add(molecule);

				} else { // ha csak termek jott, a reakciot magunknak kell osszerakni
					RxnMolecule reaction = new RxnMolecule();
					for (int j = 0; j < reactants.length; j++) {
						reaction.addComponent(reactants[j].cloneMolecule(), 0);
					}
					for (int j = 0; j < product.length; j++) {
						reaction.addComponent(product[j].cloneMolecule(), 1);
					}

					reaction.clean(2, null);
					manualSelectionList.add(reaction);
				}
			}
		}

		getSelectorGrid().removeAll();

		// Every tile starts selected, so accepting without clicks keeps all results.
		selectionState = new boolean[manualSelectionList.size()];

		for (int i = 0; i < manualSelectionList.size(); i++) {
			final int index = i;
			final Molecule molecule = manualSelectionList.get(i);
			selectionState[i] = true;
			// Each tile draws its molecule scaled to fit the panel less a 5 px margin per side. At
			// the preferred 270 x 140, that gives a 260 x 130 area drawn at (5, 5).
			final JPanel panel = new JPanel() {
				@Override
				public void paintComponent(Graphics g) {
					super.paintComponent(g);

					MolPrinter printer = new MolPrinter(molecule);
					Dimension size = new Dimension(getWidth() - 10, getHeight() - 10);
					printer.setScale(printer.maxScale(size));
					printer.setDispopts(AlchemistMoleculePainter.DEFAULT_DISPLAY_OPTIONS);
					printer.setBackgroundColor(getBackground());

					AlchemistMoleculePainter.drawMolecule(5, 5, printer, g, size);
				}
			};
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), BorderFactory.createLoweredBevelBorder()));
			panel.setBackground(new Color(0.9f, 0.9f, 0.9f));
			// A click flips the tile's flag; a grey lowered look marks it as kept and a white
			// raised look marks it as dropped.
			panel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					selectionState[index] = !selectionState[index];
					if (selectionState[index]) {
						panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), BorderFactory.createLoweredBevelBorder()));
						panel.setBackground(new Color(0.9f, 0.9f, 0.9f));
					} else {
						panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), BorderFactory.createRaisedBevelBorder()));
						panel.setBackground(Color.WHITE);
					}
					getSelectorGrid().repaint();
				}
			});
			panel.setPreferredSize(new Dimension(270, 140));
			getSelectorGrid().add(panel);
		}

		((CardLayout) getCardHolderPanel().getLayout()).show(getCardHolderPanel(), SELECTION_PANEL);
	}

	/**
	 * Undoes showManualSelectionPanel: restarts the timer, swaps the label back for the checkbox
	 * and shows the sample card. Accept calls it before handing over the result.
	 */
	void hideManualSelectionPanel(){
		timer.start();
		getMessageLabel().setVisible(false);
		getSampleCheckBox().setVisible(true);

		((CardLayout) getCardHolderPanel().getLayout()).show(getCardHolderPanel(), SAMPLE_PANEL);
	}
}
