/*
 * Shows a vertical stack of FilePickerComponent rows, one per selected file, plus a trailing empty
 * row or an "Add more files" link depending on MultipleFileMode, and accepts files dropped onto
 * the panel. Each change of selection, whether from setSelectedFiles, addFiles, a drop, the link
 * or a row's own SELECTED_FILE event, goes through updateComponent, which rebuilds the stack from
 * a file array while reusing rows whose file is still present, and then fires SELECTED_FILES. The
 * current selection is read back from the rows by getSelectedFiles rather than kept in a list. An
 * optional AccessoryHandler creates, updates and disposes a per-row accessory as rows are added
 * and dropped.
 */
package com.beldetia.alchemist.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class FileChooserPanel extends JPanel {

    private static final long serialVersionUID = 2824283947960999210L;
	public static final String FILE_CHOOSER = "fileChooser";
	public static final String MULTIPLE_FILE_MODE = "multipleFileMode";
	public static final String ACCESSORY_HANDLER = "accessoryHandler";
	public static final String REQUIRES_FILE = "requiresFile";
	public static final String EXISTING_FILES = "existingFiles";
	public static final String SELECTED_FILES = "selectedFiles";
	public static final String AUTO_ADD_FIELD = "autoAddField";
	
	/** Accessory handler */
	public static abstract class AccessoryHandler {
		
		/**
		 * Used for the trailing empty row, which has no file yet.
		 */
		protected JComponent createAccessory(int index) {
			return createAccessory(index, null);
		}
		
		/**
		 * Called by updateComponent when it builds a new row; file is the row's file, or null for
		 * the empty row.
		 */
		protected abstract JComponent createAccessory(int index, File file);
		
		/**
		 * Called from the row listener with index -1 each time a row's file changes.
		 */
		protected abstract void updateAccessory(JComponent accessory, int index, File file);
		
		/**
		 * Called when a rebuild discards a row; the row's accessory is cleared right after.
		 */
		protected abstract void disposeAccessory(JComponent accessory);
		
	}
	
	/**
	 * Off allows one row and setSelectedFiles rejects more than one file; Manual shows one row per
	 * file plus the add link; Automatic always appends an empty row, which getSelectedFiles strips
	 * off the end.
	 */
	public static enum MultipleFileMode {
		Off,
		Manual,
		Automatic;
      }
	
	/* number of files */
	private MultipleFileMode multipleFileMode = MultipleFileMode.Automatic;
	
	private boolean requiresFile = true;
	private boolean existingFiles = true;
	/* file chooser */
	private JFileChooser fileChooser;
	
	/* accessory handler */
	private AccessoryHandler accessoryHandler = null;
	
	/* selected files */
	private File[] oldFiles = new File[0];
	
	/** Component holder **/
	private JPanel componentHolder = null;
	
	/** The manual add label **/
	private JLabel manualAddLabel = null;
	
	/** File chooser property change listener */
	private final PropertyChangeListener fileChangeListener = new PropertyChangeListener() {
		
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			
			// Only rows built by this panel carry this listener, but the source check keeps the
			// cast from failing on any other sender.
			if (evt.getSource() instanceof FilePickerComponent && getAccessoryHandler() != null) {
				final JComponent accessory = ((FilePickerComponent) evt.getSource()).getAccessory();
				if (accessory != null) {
					getAccessoryHandler().updateAccessory(accessory, -1, ((FilePickerComponent) evt.getSource()).getSelectedFile());
				}
			}
			// The untrimmed read keeps null entries; updateComponent then drops them, so a row the
			// user cleared disappears, and in Automatic mode a file chosen in the empty row
			// becomes a normal row with a new empty row after it.
			final File[] newValue = getSelectedFiles(false);
			updateComponent(newValue);
			firePropertyChange(SELECTED_FILES, oldFiles, newValue);
			// Remembered so the next row event reports the correct old value.
			oldFiles = newValue;
		}
		
	};
	
	/** File drop listener */
	private final DropTargetListener fileDropListener = new DropTargetAdapter() {
		
		@Override
		public void drop(final DropTargetDropEvent dtde) {
			
			// The drop must be accepted before getTransferData is called.
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			Object data = null;
			try {
				data = dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			} catch (UnsupportedFlavorException e) {
				Logger.getLogger(FileChooserPanel.class.getName()).
					log(Level.WARNING, "Flavor not supported.", e);
			} catch (IOException e) {
				Logger.getLogger(FileChooserPanel.class.getName()).
					log(Level.WARNING, "Can not get transfer data.", e);
			}
			// data stays null when the transfer failed, so nothing is added in that case.
			if (data instanceof List<?>) {
				try {
					// addFiles validates the files; rejections from the mode or the existence
					// check are only logged, leaving the selection unchanged.
					addFiles(((List<?>) data).toArray(new File[((List<?>) data).size()]));
				} catch (FileNotFoundException e) {
					Logger.getLogger(FileChooserPanel.class.getName()).
						log(Level.WARNING, "Only existing files allowed.", e);
				} catch (IllegalArgumentException e) {
					Logger.getLogger(FileChooserPanel.class.getName()).
						log(Level.WARNING, "Only a single file is allowed.", e);
				}
			}
			
		}
		
	}
	;
	
	public FileChooserPanel() {
		this(new JFileChooser());
	}
	
	public FileChooserPanel(final MultipleFileMode multipleFileMode, 
			final boolean existingFiles, final boolean requiresFile) {
		this(new JFileChooser(), multipleFileMode, existingFiles, requiresFile);
	}
	
	public FileChooserPanel(final JFileChooser fileChooser) {
		this(fileChooser, MultipleFileMode.Automatic, true, true);
	}
	
	public FileChooserPanel(final JFileChooser fileChooser, 
			final MultipleFileMode multipleFileMode, 
			final boolean existingFiles, final boolean requiresFile) {
		
		// Fields are assigned before updateComponent because the first rebuild reads the mode and
		// the chooser.
		super(new BorderLayout());
		this.multipleFileMode = multipleFileMode;
		this.existingFiles = existingFiles;
		this.requiresFile = requiresFile;
		this.fileChooser = fileChooser;
		
		setDropTarget(new DropTarget(this, fileDropListener));
		// The stack sits at the top so rows keep their preferred height instead of stretching.
		add(getComponentHolder(), BorderLayout.NORTH);
		updateComponent();
		
	}
	
	public MultipleFileMode getMultipleFileMode() {
		return multipleFileMode;
	}
	
	public void setMultipleFileMode(final MultipleFileMode mode) {
		
		final MultipleFileMode oldValue = getMultipleFileMode();
		// The files are read under the old mode, since the trailing-row trimming in
		// getSelectedFiles depends on the mode that built the current rows.
		final File[] files = getSelectedFiles();
		this.multipleFileMode = mode;
		updateComponent(files);
		firePropertyChange(MULTIPLE_FILE_MODE, oldValue, mode);
	}
	
	public AccessoryHandler getAccessoryHandler() {
		return accessoryHandler;
	}
	
	public void setAccessoryHandler(final AccessoryHandler accessoryHandler) {
		
		final AccessoryHandler oldValue = getAccessoryHandler();
		this.accessoryHandler = accessoryHandler;
		// Rows whose file is unchanged are reused, so only newly built rows get accessories from
		// the new handler.
		updateComponent();
		firePropertyChange(ACCESSORY_HANDLER, oldValue, accessoryHandler);
	}
	
	public boolean isExistingFiles() {
		return this.existingFiles;
	}
	
	public void setExistingFiles(final boolean value) {
		
		final boolean oldValue = isExistingFiles();
		this.existingFiles = value;
		updateComponent();
		firePropertyChange(EXISTING_FILES, oldValue, value);
	}
	
	public boolean isRequiresFile() {
		return this.requiresFile;
	}
	
	public void setRequiresFile(final boolean value) {
		
		final boolean oldValue = isRequiresFile();
		this.requiresFile = value;
		updateComponent();
		firePropertyChange(REQUIRES_FILE, oldValue, value);
	}
	
	private File[] getSelectedFiles(final boolean remove) {
		
		// Null entries are collected as well, one for each row without a file.
		final List<File> fileList = new ArrayList<>(getComponentHolder().getComponentCount());
		for (final Component component : getComponentHolder().getComponents()) {
			if (component instanceof FilePickerComponent) {
				fileList.add(((FilePickerComponent) component).
						getSelectedFile());
			}
		}
		// The last entry is dropped only for a trimming read, when the mode is Automatic or the
		// sole entry is null; for example Automatic rows a, b and an empty row give [a, b], and a
		// lone empty row in Off or Manual gives an empty array.
		if (remove && (MultipleFileMode.Automatic.equals(getMultipleFileMode()) 
				|| fileList.size() == 1 && fileList.get(0) == null) && !fileList.isEmpty()) {
			// remove last null value
			fileList.remove(fileList.size() - 1);
		}
		return fileList.toArray(new File[fileList.size()]);
	}
	
	public File[] getSelectedFiles() {
		return getSelectedFiles(true);
	}
	
	public void addFiles(final File... files) 
			throws FileNotFoundException, IllegalArgumentException {
		
		// The current files come back without the trailing empty row, so Automatic rows a, b plus
		// dropped c give [a, b, c].
		final File[] currentFiles = getSelectedFiles();
		File[] newFiles = new File[currentFiles.length + files.length];
		System.arraycopy(currentFiles, 0, newFiles, 0, currentFiles.length);
		System.arraycopy(files, 0, newFiles, currentFiles.length, files.length);
		setSelectedFiles(newFiles);
		
	}
	
	public void setSelectedFiles(final File... files) 
			throws FileNotFoundException, IllegalArgumentException {
		
		// In Off mode the limit counts the whole array, so adding to an existing file is also
		// rejected.
		if (MultipleFileMode.Off.equals(getMultipleFileMode()) && files.length > 1) {
			throw new IllegalArgumentException("Only one file allowed.");
		}
		// Each file is checked before anything changes, so one missing file rejects the whole
		// call.
		if (isExistingFiles()) {
			for (final File file : files) {
				if (!file.exists()) {
					throw new FileNotFoundException("Only existing files allowed!");
				}
			}
		}
		
		// Read before the rebuild so the event carries the previous rows, empty entries included.
		final File[] oldValue = getSelectedFiles(false);
		updateComponent(files);
		firePropertyChange(SELECTED_FILES, oldValue, files);
	}
	
	public JFileChooser getFileChooser() {
		return fileChooser;
	}
	
	public void setFileChooser(final JFileChooser fileChooser) {
		
		final JFileChooser oldValue = getFileChooser();
		this.fileChooser = fileChooser;
		// Existing rows get the new chooser here; rows built later take it from the field.
		for (final Component component : getComponentHolder().getComponents()) {
			if (component instanceof FilePickerComponent) {
				((FilePickerComponent) component).setFileChooser(fileChooser);
			}
		}
		firePropertyChange(FILE_CHOOSER, oldValue, fileChooser);
	}
	
	protected JPanel getComponentHolder() {
		
		if (componentHolder == null) {
			componentHolder = new JPanel();
			componentHolder.setLayout(new BoxLayout(componentHolder, BoxLayout.Y_AXIS));
		}
		return componentHolder;
	}
	
	protected JLabel getManualAddLabel() {
		
		if (manualAddLabel == null) {
			// The label is underlined by hand to look like a link, using the disabled text colour
			// when the label is disabled and the UI supplies one.
			manualAddLabel = new JLabel("Add more files") {
				
				private static final long serialVersionUID = 7482040369187491949L;
				
				@Override
				protected void paintComponent(final Graphics g) {
					
					super.paintComponent(g);
					// A copy of the graphics context keeps the colour change from leaking into
					// later painting.
					final Graphics2D g2 = (Graphics2D) g.create();
					final Object color = UIManager.get("Label.disabledText");
					if (color instanceof Color && !isEnabled()) {
						g2.setColor((Color)color);
					} else {
						g2.setColor(getForeground());
					}
					// The line runs one pixel above the bottom inset, across the width inside the
					// insets.
					g2.drawLine(getInsets().left, getHeight() - getInsets().bottom - 1, 
							getWidth() - getInsets().right, getHeight() - getInsets().bottom - 1);
					g2.dispose();
				}
			};
			manualAddLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			manualAddLabel.addMouseListener(new MouseAdapter() {
				
				@Override
				public void mouseClicked(final MouseEvent e) {
					
					if (getManualAddLabel().isEnabled()) {
						// The chooser's multi-selection setting is restored after the dialog,
						// since the same chooser is shared with every row.
						final boolean oldMultiSelection = fileChooser.isMultiSelectionEnabled();
						// A throwaway picker runs the dialog; it has no listener, so setting its
						// file does not trigger a rebuild.
						final FilePickerComponent picker = new FilePickerComponent(fileChooser);
						if (fileChooser != null && !MultipleFileMode.Off.equals(multipleFileMode)) {
							fileChooser.setMultiSelectionEnabled(true);
						}
						// browse returns non-null only when the dialog was approved with a file,
						// because the throwaway picker starts empty.
						if (picker.browse() != null) {
							// The chooser's multi-selection array is read so every chosen file
							// gets its own row, appended after the current files.
							File[] files = fileChooser.getSelectedFiles();
							final File[] oldFiles = getSelectedFiles();
							final File[] newFiles = new File[oldFiles.length + files.length];
							System.arraycopy(oldFiles, 0, newFiles, 0, oldFiles.length);
							System.arraycopy(files, 0, newFiles, oldFiles.length, files.length);
							// Unlike setSelectedFiles, this path does not check the mode limit or
							// whether the files exist.
							updateComponent(newFiles);
							firePropertyChange(SELECTED_FILES, oldFiles, newFiles);
						}
						fileChooser.setMultiSelectionEnabled(oldMultiSelection);
					}
				}
				
			});
			manualAddLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			manualAddLabel.setAlignmentX(LEFT_ALIGNMENT);
			manualAddLabel.setName("manualaddlabel");
		}
		return manualAddLabel;
	}
	
	protected void updateComponent() {
		updateComponent(getSelectedFiles());
	}
	
	protected void updateComponent(final File[] newFiles) {
		
		// Nulls are dropped so empty rows never survive a rebuild; the empty row is re-added at
		// the end when needed.
		final List<File> fileList = new ArrayList<File>(newFiles.length);
		for (int i = 0; i < newFiles.length; i++) {
			if (newFiles[i] != null) {
				fileList.add(newFiles[i]);
			}
		}
		final List<FilePickerComponent> componentsToKeep = new ArrayList<FilePickerComponent>();
		for (final Component component : getComponentHolder().getComponents()) {
			if (component instanceof FilePickerComponent) {
				final File file = ((FilePickerComponent) component).getSelectedFile();
				// A row is kept only if its file is still wanted; rows dropped here lose the panel
				// listener and their accessory so they no longer report to the panel.
				if (file == null || !fileList.contains(file)) {
					// remove this component
					component.removePropertyChangeListener(FilePickerComponent.SELECTED_FILE, fileChangeListener);
					if (getAccessoryHandler() != null) {
						getAccessoryHandler().disposeAccessory(((FilePickerComponent)component).getAccessory());
						((FilePickerComponent)component).setAccessory(null);
					}
				} else {
					// keep this component
					componentsToKeep.add((FilePickerComponent) component);
				}
			}
		}
		
		// Kept rows are detached and added back below in the order of newFiles, so the stack
		// follows the array order.
		getComponentHolder().removeAll();
		
		for (int i = 0; i < fileList.size(); i++) {
			int index = -1;
			// Each kept row is matched at most once, so a file listed twice reuses one row and
			// gets a new row for the second entry.
			for (int j = 0; j < componentsToKeep.size(); j++) {
				if (componentsToKeep.get(j).getSelectedFile().equals(fileList.get(i))) {
					index = j;
					break;
				}
			}
			if (index > -1) {
				// Removing the matched row from the list prevents it from being added twice.
				getComponentHolder().add(componentsToKeep.remove(index));
			} else {
				final FilePickerComponent picker = new FilePickerComponent(fileChooser);
				if (getAccessoryHandler() != null) {
					picker.setAccessory(getAccessoryHandler().createAccessory(index, fileList.get(i)));
				}
				// The file is set before the listener is attached, so this assignment does not
				// fire back into the panel and start a nested rebuild.
				picker.setSelectedFile(fileList.get(i));
				picker.addPropertyChangeListener(FilePickerComponent.SELECTED_FILE, fileChangeListener);
				picker.setAlignmentX(LEFT_ALIGNMENT);
				getComponentHolder().add(picker);
			}
		}
		// Rows left unmatched here can only be duplicates of a file already placed, and they are
		// released the same way as dropped rows.
		while (!componentsToKeep.isEmpty()) {
			
			final Component component = componentsToKeep.remove(0);
			component.removePropertyChangeListener(FilePickerComponent.SELECTED_FILE, fileChangeListener);
			if (getAccessoryHandler() != null) {
				getAccessoryHandler().disposeAccessory(((FilePickerComponent)component).getAccessory());
				((FilePickerComponent)component).setAccessory(null);
			}
		}
		// An empty row is shown whenever no file is selected, so the panel is never blank, and
		// always in Automatic mode.
		if (fileList.isEmpty() || MultipleFileMode.Automatic.equals(getMultipleFileMode())) {
			final FilePickerComponent picker = new FilePickerComponent(fileChooser);
			if (getAccessoryHandler() != null) {
				picker.setAccessory(getAccessoryHandler().createAccessory(0));
			}
			picker.addPropertyChangeListener(FilePickerComponent.SELECTED_FILE, fileChangeListener);
			picker.setAlignmentX(LEFT_ALIGNMENT);
			getComponentHolder().add(picker);
		}
		// The add link comes after every row, so it stays last in the stack.
		if (MultipleFileMode.Manual.equals(getMultipleFileMode())) {
			getComponentHolder().add(getManualAddLabel());
		}
		// Needed because the holder's children changed after the panel was laid out.
		revalidate();
		repaint();
		
	}
	
}
