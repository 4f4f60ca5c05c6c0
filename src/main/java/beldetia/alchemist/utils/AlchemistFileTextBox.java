/*
 * Shows a caption, a file path field, a clear button and a Browse button in one FormLayout row,
 * and reports path changes through a shared SwingPropertyChangeSupport. Every change, whether
 * typed, cleared, browsed or set by code, ends in handleTextChange. That method enables the clear
 * button only for a non-empty path and fires the configured property key with the new text. Browse
 * opens the supplied chooser as a save or open dialog depending on mode.
 */
package beldetia.alchemist.utils;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.SwingPropertyChangeSupport;

public class AlchemistFileTextBox extends JPanel {
	public static final int OPEN_FILE_MODE = 0;
	public static final int SAVE_FILE_MODE = 1;
	private static final long serialVersionUID = 8770285887133439479L;
	private JTextField pathText = null;
	private JButton clearButton = null;
	private JButton browseButton = null;
	private final AlchemistFileChooser fileChooser;
	private final SwingPropertyChangeSupport notifier;
	private final boolean editEnabled;
	private final String label;
	private final String PROPERTY_KEY_FILE_PATH;
	/**
	 * Defaults to OPEN_FILE_MODE, which the constructor without a mode argument keeps.
	 */
	private int mode = 0;
	
	/**
	 * The notifier is used on every text change without a null check, so it must be non-null; a
	 * null chooser only makes Browse do nothing.
	 */
	public AlchemistFileTextBox(int mode, AlchemistFileChooser fileChooser, SwingPropertyChangeSupport notifier, String caption, boolean isEditEnabled, String propertyKey) {
		super();
		this.mode = mode;
		this.fileChooser = fileChooser;
		this.notifier = notifier;
		this.label = caption;
		this.editEnabled = isEditEnabled;
		this.PROPERTY_KEY_FILE_PATH = propertyKey;
		initialize();
	}
	
	public AlchemistFileTextBox(AlchemistFileChooser fileChooser, SwingPropertyChangeSupport notifier, String caption, boolean isEditEnabled, String propertyKey) {
		super();
		this.fileChooser = fileChooser;
		this.notifier = notifier;
		this.label = caption;
		this.editEnabled = isEditEnabled;
		this.PROPERTY_KEY_FILE_PATH = propertyKey;
		initialize();
	}

	private void initialize() {
		CellConstraints cc = new CellConstraints();
		JLabel infoLabel = new JLabel();
		infoLabel.setText(this.label);
		// Caption, growing path field, clear button and Browse button take columns 1, 3, 5 and 7,
		// with 2dlu gaps between them; column 9 stays empty.
		setLayout(new FormLayout(
				"pref, 2dlu, fill:min:grow, 2dlu, min, 2dlu, min, 2dlu, min",
	            "min"));
		add(infoLabel, cc.xy(1, 1));
		add(getPathText(), cc.xy(3, 1));
		add(getClearButton(), cc.xy(5, 1));
		add(getBrowseButton(), cc.xy(7, 1));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	}

	private JTextField getPathText() {
		if (pathText == null) {
			pathText = new JTextField();
			pathText.setEditable(this.editEnabled);
			// Typed inserts and removals update the clear button state and notify listeners, as
			// do the paths that call handleTextChange directly.
			pathText.getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
					handleTextChange();
				}
				public void insertUpdate(DocumentEvent e) {
					handleTextChange();
				}
				public void removeUpdate(DocumentEvent e) {
					handleTextChange();
				}
			});
		}
		return pathText;
	}
	
	private JButton getClearButton() {
		if (clearButton == null) {
			clearButton = new JButton();
			clearButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/clear.gif")));
			clearButton.setEnabled(false);
			// The clear button is shown only for read-only fields, where the user cannot delete
			// the text by typing.
			clearButton.setVisible(!this.editEnabled);
			clearButton.setPreferredSize(new Dimension(23, 23));
			clearButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					pathText.setText("");
					handleTextChange();
				}
			});
		}
		return clearButton;
	}
	
	private JButton getBrowseButton() {
		if (browseButton == null) {
			browseButton = new JButton();
			browseButton.setText("Browse...");
			browseButton.setVisible(true);
			browseButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (fileChooser == null) {
						return;
					}
					int option;
					if (mode == SAVE_FILE_MODE) {
						option = fileChooser.showSaveDialog(null);
					} else {
						option = fileChooser.showOpenDialog(null);
					}
					if (option == JFileChooser.APPROVE_OPTION) {
						// Uses the chooser's own getSelectedFile, so an
						// AlchemistFileChooserForMarvin in a save dialog may supply a path with an
						// appended extension.
						pathText.setText(fileChooser.getSelectedFile().getAbsolutePath());
						fileChooser.clear();
						handleTextChange();
					}
				}
			});
		}
		return browseButton;
	}
	
	public String getFilePath() {
		return this.pathText.getText();
	}
	
	public void setFilePath(String path) {
		this.pathText.setText(path);
		handleTextChange();
	}
	
	private void handleTextChange() {
		this.clearButton.setEnabled(!this.pathText.getText().equalsIgnoreCase(""));
		// With a null old value the event is never dropped as unchanged, so listeners are notified
		// each time this runs. That can happen several times for one setText, because the document
		// listener also fires.
		this.notifier.firePropertyChange(PROPERTY_KEY_FILE_PATH, null, pathText.getText());
	}

	public void setClearButtonVisible(boolean isVisible) {
		this.clearButton.setVisible(isVisible);
	}
	
	public boolean isClearButtonVisible() {
		return this.clearButton.isVisible();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The clear button stays disabled while the path is empty, even when the box is enabled.
		this.clearButton.setEnabled(enabled && !this.pathText.getText().equalsIgnoreCase(""));
		this.browseButton.setEnabled(enabled);
	}

	public void reset() {
		this.pathText.setText("");
		this.handleTextChange();
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		// Takes effect on the next Browse click, and the layout is not rebuilt.
		this.mode = mode;
	}
}
