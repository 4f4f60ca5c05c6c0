/*
 * Builds a modal dialog for editing a standardizer configuration. Each action in the model's
 * configuration is wrapped and added to a configuration builder panel, with Load and Save buttons
 * beside its right list and an OK/Cancel bar below it. The dialog holds no behaviour of its own: a
 * caller attaches the OK, Cancel, load and save actions and window listeners through the setters,
 * then reads the edited state from the panel and the file chooser. Those setters work only after
 * construction, because the buttons and the OK/Cancel pane are created in init.
 */
package beldetia.jchem.gui.standardization.view;

import beldetia.jchem.gui.standardization.controller.WindowEventListener;
import beldetia.jchem.gui.standardization.model.StandardizationConfigEditorModel;
import beldetia.jchem.gui.util.OKCancelPane;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;

import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.features.filesupport.FileSupport;
import com.beldetia.alchemist.standardizer.ConfigurationBuilderPanelFactory;
import com.beldetia.alchemist.standardizer.StandardizerActionWrapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.io.FileNotFoundException;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

public class StandardizationConfigEditorView extends JDialog {

	private static final long serialVersionUID = 1L;

	private JFileChooser fc;
	private ConfigBuilderPanel panel;
	private OKCancelPane okCancelPanel;
	private JButton importButton;
	private JButton exportButton;

	public StandardizationConfigEditorView(Window owner,
			StandardizationConfigEditorModel model)
			throws FileNotFoundException {
		super(owner, "Configure standardization");
		setMinimumSize(new Dimension(800, 600));
		StandardizerConfiguration config = model.getConfig();
		init(config);
	}

	private void init(StandardizerConfiguration config)
			throws FileNotFoundException {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModal(true);
		setLayout(new BorderLayout());

		ConfigBuilderPanel configBuilderPanel = ConfigurationBuilderPanelFactory
				.createStandardizerPanel();
		// Actions are added one at a time, in the order getActions returns them.
		for (StandardizerAction action : config.getActions()) {
			configBuilderPanel.addItems(new StandardizerActionWrapper(
					action));
		}
		panel = configBuilderPanel;

		// createAccessoryComponent is what assigns importButton and exportButton, so
		// setOpenFileAction and setSaveFileAction rely on this call having run.
		panel.setRightListAccessory(createAccessoryComponent());

		FileSupport.FileChooserBuilder fcb = new FileSupport.FileChooserBuilder();
		// The chooser offers only .xml files and allows one file to be picked at a time.
		fc = fcb.addFileFilters(new FileNameExtensionFilter("XML files (*.xml)",
				"xml")).setMultiSelectionEnabled(false).build();

		add(panel, BorderLayout.CENTER);
		okCancelPanel = new OKCancelPane();
		add(okCancelPanel.getPane(), BorderLayout.SOUTH);
		pack();
		// Passing null centres the dialog on the screen, not on its owner.
		setLocationRelativeTo(null);
	}

	/**
	 * Places Load, then a 20-pixel gap, then Save on one horizontal row, with glue on both sides
	 * to centre the group.
	 */
	JPanel createAccessoryComponent() {
		JPanel panel = new JPanel();
		exportButton = new JButton("Save");
		exportButton.setMinimumSize(new Dimension(50, 30));
		importButton = new JButton("Load");
		importButton.setMinimumSize(new Dimension(50, 30));

		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(Box.createHorizontalGlue());
		panel.add(importButton);
		panel.add(Box.createHorizontalStrut(20));
		panel.add(exportButton);
		panel.add(Box.createHorizontalGlue());

		return panel;
	}

	public void setOKAction(Action okAction) {
		okCancelPanel.setOKAction(okAction);
	}

	public void setCancelAction(Action cancelAction) {
		okCancelPanel.setCancelAction(cancelAction);
	}

	public void registerWindowEventListener(WindowEventListener l) {
		addWindowListener(l);
	}

	public JFileChooser getFileChooser() {
		return fc;
	}

	public ConfigBuilderPanel getConfigBuilderPanel() {
		return panel;
	}

	public void setSaveFileAction(Action action) {
		// Once an action is set, the button takes its text and enabled state from that action,
		// which replaces the Save label.
		exportButton.setAction(action);
	}

	public void setOpenFileAction(Action action) {
		importButton.setAction(action);
	}

}
