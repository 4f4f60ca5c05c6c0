/*
 * Shows one file as a read-only path field with clear and browse buttons, plus an optional
 * accessory below that a small arrow label expands and collapses. The selected file is this
 * component's only selection state; setSelectedFile refreshes the display and fires SELECTED_FILE,
 * which is how clearing or browsing here reaches FileChooserPanel. updateComponent derives every
 * visible part from the file, the accessory and the expanded flag, so each setter calls it after
 * changing its field.
 */
package com.beldetia.alchemist.components;

import com.beldetia.alchemist.utils.FileUtils;
import com.beldetia.alchemist.utils.UIHelper;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FilePickerComponent extends JPanel {
	
	private static final long serialVersionUID = 8323549818768094493L;
	
	private static final Icon ACCESSORY_ON = UIHelper.
			getIcon("/com/beldetia/alchemist/resources/images/down16.png");
	private static final Icon ACCESSORY_OFF = UIHelper.
			getIcon("/com/beldetia/alchemist/resources/images/right16.png");
	
	public static final String FILE_CHOOSER = "fileChooser";
	
	public static final String ACCESSORY = "accessory";
	
	public static final String SELECTED_FILE = "selectedFile";
	
	/** File chooser */
	private JFileChooser fileChooser = null;
	
	/** Selected file */
	private File selectedFile;
	
	/** Accessory toggle */
	private JLabel accessoryToggle = null;
	
	/** Clear button */
	private JButton clearButton = null;
	/** Browse button */
	private JButton browseButton = null;
	/** File name text field */
	private JTextField fileNameText = null;
	/** Accessory component */
	private JComponent accessory = null;
	/** Accessory holder */
	private JPanel accessoryHolder = null;
	
	/** Accessory visible? */
	private boolean accessoryVisible = false;
	
	/** Empty message */
	private String emptyMessage = null;
	
	public FilePickerComponent() {
		this(new JFileChooser());
	}
	
	public FilePickerComponent(final JFileChooser fileChooser) {
		this(fileChooser, null);
	}
	
	/**
	 * The fields are set before initUI so the holder built there already contains the initial
	 * accessory.
	 */
	public FilePickerComponent(final JFileChooser fileChooser, final JComponent accessory) {
		this.fileChooser = fileChooser;
		this.accessory = accessory;
		initUI();
	}
	
	private void initUI() {
		
		final CellConstraints cc = new CellConstraints();
		// Seven columns hold the toggle, the growing path field, the clear button and the browse
		// button with gaps between them; the second row, after a gap, holds the accessory.
		setLayout(new FormLayout("default, 2dlu, fill:min:grow, 2dlu, default, 2dlu, default", "min, 2dlu, pref"));
		add(getAccessoryToggle(), cc.xy(1, 1));
		add(getFileNameText(), cc.xy(3, 1));
		add(getClearButton(), cc.xy(5, 1));
		add(getBrowseButton(), cc.xy(7, 1));
		// The accessory spans columns 3 to 7, lining it up under the path field and both buttons.
		add(getAccessoryHolder(), cc.xyw(3, 3, 5));
		updateComponent();
	}
	
	public JFileChooser getFileChooser() {
		return fileChooser;
	}
	
	public void setFileChooser(final JFileChooser fileChooser) {
		
		final JFileChooser oldValue = getFileChooser();
		this.fileChooser = fileChooser;
		// The current selection is kept; the new chooser is used at the next browse.
		firePropertyChange(FILE_CHOOSER, oldValue, fileChooser);
	}
	
	public File getSelectedFile() {
		return selectedFile;
	}
	
	public void setSelectedFile(final File file) {
		
		final File oldValue = getSelectedFile();
		selectedFile = file;
		updateComponent();
		firePropertyChange(SELECTED_FILE, oldValue, file);
	}
	
	public JComponent getAccessory() {
		return accessory;
	}
	
	public void setAccessory(final JComponent accessory) {
		
		final JComponent oldValue = getAccessory();
		// The old accessory is removed first because the holder's centre position holds only one
		// component.
		if (oldValue != null) {
			getAccessoryHolder().remove(oldValue);
		}
		this.accessory = accessory;
		if (accessory != null) {
			getAccessoryHolder().add(accessory, BorderLayout.CENTER);
		}
		updateComponent();
		firePropertyChange(ACCESSORY, oldValue, accessory);
	}
	
	protected void updateComponent() {
		getAccessoryToggle().setIcon(accessoryVisible ?
				ACCESSORY_ON : ACCESSORY_OFF);
		// The toggle shows only when there is an accessory, and the holder shows only when the
		// toggle is visible and expanded, so clearing the accessory also hides a previously
		// expanded holder.
		getAccessoryToggle().setVisible(getAccessory() != null);
		getAccessoryHolder().setVisible(accessoryVisible && getAccessoryToggle().isVisible());
		// A null file shows as empty text, which lets the empty message be painted over it.
		getFileNameText().setText(getSelectedFile() == null ? "" :
				getSelectedFile().getAbsolutePath());
	}
	
	protected JPanel getAccessoryHolder() {
		
		if (accessoryHolder == null) {
			accessoryHolder = new JPanel(new BorderLayout());
			if (getAccessory() != null) {
				accessoryHolder.add(getAccessory(), BorderLayout.CENTER);
			}
		}
		return accessoryHolder;
	}
	
	protected JButton getClearButton() {
		
		if (clearButton == null) {
			clearButton = new JButton(new AbstractAction("",
					UIHelper.getIcon("/com/beldetia/alchemist/resources/images/clear.png")) {
				
				private static final long serialVersionUID = 8560951930450914265L;
				
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Clearing goes through setSelectedFile so listeners learn of the change as
					// for any other selection.
					setSelectedFile(null);
				}
				
			});
			clearButton.setToolTipText("Clear file");
			clearButton.setName("clear");
			final Dimension pref = clearButton.getPreferredSize();
			// Using the preferred height as the width makes the icon button square.
			clearButton.setPreferredSize(new Dimension(pref.height, pref.height));
		}
		return clearButton;
	}
	
	protected JButton getBrowseButton() {
		
		if (browseButton == null) {
			browseButton = new JButton(new AbstractAction("Browse") {
				
				private static final long serialVersionUID = 6304313341453811475L;
				
				@Override
				public void actionPerformed(final ActionEvent e) {
					browse();
				}
				
			});
			browseButton.setToolTipText("Browse for file");
			browseButton.setName("browse");
		}
		return browseButton;
	}
	
	/**
	 * Open a file chooser dialog to select a file.
	 * @return The selected file after the dialog is closed; unchanged if canceled.
	 */
	public File browse() {
		
		if (getFileChooser() != null) {
			// The chooser is seeded with the current file so the dialog opens on it; a null clears
			// the chooser's previous choice.
			getFileChooser().setSelectedFile(getSelectedFile());
			if (getFileChooser().showDialog(FilePickerComponent.this, "Accept") == JFileChooser.APPROVE_OPTION) {
				// A chosen name that does not exist yet is passed through
				// FileUtils.appendExtension with the active filter before it is stored.
				if (getFileChooser().getSelectedFile() != null &&
						!getFileChooser().getSelectedFile().exists()) {
					getFileChooser().setSelectedFile(FileUtils.
							appendExtension(getFileChooser().getSelectedFile(),
									getFileChooser().getFileFilter()));
				}
				setSelectedFile(getFileChooser().getSelectedFile());
			}
		}
		return getSelectedFile();
	}
	
	public String getEmptyMessage() {
		return emptyMessage;
	}
	
	public void setEmptyMessage(final String message) {
		
		emptyMessage = message;
		// Only a repaint is needed, since the message is drawn during painting and not stored as
		// field text.
		getFileNameText().repaint();
	}
	
	protected JLabel getAccessoryToggle() {
		
		if (accessoryToggle == null) {
			accessoryToggle = new JLabel();
			accessoryToggle.addMouseListener(new MouseAdapter() {
				
				@Override
				public void mouseClicked(final MouseEvent e) {
					// The expanded flag is kept even when no accessory is set, so a later
					// accessory opens in the last chosen state.
					accessoryVisible = !accessoryVisible;
					updateComponent();
				}
				
			});
		}
		return accessoryToggle;
	}
	
	protected JTextField getFileNameText() {
		
		if (fileNameText == null) {
			fileNameText = new JTextField() {
				
				private static final long serialVersionUID = 626456524295980021L;
				
				@Override
				protected void paintComponent(final Graphics g) {
					super.paintComponent(g);
					// The hint is painted over the empty field only while there is no file and a
					// message has been set.
					if (getSelectedFile() == null && getEmptyMessage() != null) {
						final Graphics2D g2 = (Graphics2D)g.create();
						UIHelper.renderString(this, g, getEmptyMessage(), Color.GRAY);
						g2.dispose();
					}
				}
				
			};
			// The path can change only through browse, clear or setSelectedFile, not by typing.
			fileNameText.setEditable(false);
		}
		return fileNameText;
	}
	
}
