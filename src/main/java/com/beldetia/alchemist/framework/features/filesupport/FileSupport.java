package com.beldetia.alchemist.framework.features.filesupport;

import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.features.AbstractFeature;
import com.beldetia.alchemist.framework.features.persistence.Persistence;
import com.beldetia.alchemist.utils.FileUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Provides JFileChooser management for all the application's needs.
 * 
 */
public class FileSupport extends AbstractFeature {

	/** The default key for the default (general) file chooser. */
	public static final String DEFAULT = "default";
	
	/**
	 * A helper class for building configured JFileChooser instances. It is mainly used
	 * by the FileSupport feature, but can be used for all other JFileChooser needs.
	 *
	 */
	public static final class FileChooserBuilder {

		private final List<FileFilter> fileFilters;
		private int defaultFileFilterIndex = -1;
		private String defaultFileFilterExtension = null;
		private String defaultDirectory = null;
		private FileFilter defaultFileFilter = null;
		private boolean fileHiding = true;
		private int fileSelectionMode = JFileChooser.FILES_ONLY;
		private JComponent accessory = null;
		private boolean multiSelection = false;
		private String dialogTitle = null;
		private int dialogType = JFileChooser.OPEN_DIALOG;
		
		/**
		 * Constructs a new {@code FileChooserBuilder} instance.
		 */
		public FileChooserBuilder() {
			this.fileFilters = new ArrayList<FileFilter>();
		}
		
		/**
		 * Adds all the specified {@link FileFilter}s to the built {@link JFileChooser} instance.
		 * 
		 * @param fileFilters The {@link FileFilter}s to be added.
		 * @return {@code this}
		 * @throws NullPointerException if <code>fileFilters</code> is null.
		 */
		public FileChooserBuilder addFileFilters(FileFilter... fileFilters) {
			return addFileFilters(Arrays.<FileFilter>asList(fileFilters));
		}
		
		/**
		 * Adds all the specified {@link FileFilter}s from the given {@link List} to the built {@link JFileChooser} instance.
		 * 
		 * @param fileFilters The {@link List} of {@link FileFilter}s to be added.
		 * @return {@code this}
		 * @throws NullPointerException if <code>fileFilters</code> is null.
		 */
		public FileChooserBuilder addFileFilters(List<FileFilter> fileFilters) {
			this.fileFilters.addAll(fileFilters);
			return this;
		}

		/**
		 * Sets the default file filter for the built {@link JFileChooser} instance. The specified index has to lie within the bounds of the {@link List} of {@link FileFilter}s. If a value less then 0
		 * is provides it will be ignored.
		 * 
		 * @param index The index of the default {@link FileFilter}.
		 * @return {@code this}
		 */
		public FileChooserBuilder setDefaultFileFilter(int index) {
			this.defaultFileFilterIndex = index;
			this.defaultFileFilterExtension = null;
			this.defaultFileFilter = null;
			return this;
		}
		
		/**
		 * Sets the given {@link FileFilter} as default for the built {@link JFileChooser} instance. If the default file filter is not among the list of the file filters, it will be added.
		 * 
		 * @param fileFilter The default {@link FileFilter}. If it's null, it will be ignored.
		 * @return {@code this}
		 */
		public FileChooserBuilder setDefaultFileFilter(FileFilter fileFilter) {
			this.defaultFileFilterIndex = -1;
			this.defaultFileFilterExtension = null;
			this.defaultFileFilter = fileFilter;
			return this;
		}
		
		/**
		 * Sets the default file filter extension for the built {@link JFileChooser} instance. If there is no file filter with the extension provided, nothing happens.
		 * 
		 * @param extension The default file filter extension. If it's null, it will be ignored.
		 * @return {@code this}
		 */
		public FileChooserBuilder setDefaultFileFilter(String extension) {
			this.defaultFileFilterIndex = -1;
			this.defaultFileFilterExtension = extension;
			this.defaultFileFilter = null;
			return this;
		}
		
		/**
		 * Sets the default directory for the built {@link JFileChooser} instance.
		 * 
		 * @param pathName The path of the default directory.
		 * @return {@code this}
		 * @throws NullPointerException if <code>pathName</code> is null.
		 * @throws IllegalArgumentException if <code>pathName</code> does not point to a directory.
		 */
		public FileChooserBuilder setDefaultDirectory(String pathName) {
			return setDefaultDirectory(new File(pathName));
		}
		
		/**
		 * Sets the default directory for the built {@link JFileChooser} instance.
		 * 
		 * @param directory A {@link File} pointing to the default directory.
		 * @return {@code this}
		 * @throws NullPointerException if <code>directory</code> is null.
		 * @throws IllegalArgumentException if <code>directory</code> is not a directory.
		 */
		public FileChooserBuilder setDefaultDirectory(File directory) {
			if (directory.isDirectory()) {
				this.defaultDirectory = directory.getAbsolutePath();
				return this;
			} else {
				throw new IllegalArgumentException(directory.getAbsolutePath() + " is not a directory.");
			}
		}
		
		/**
		 * Sets the accessory component for the built {@link JFileChooser} instance.
		 * 
		 * @param comp A {@link JComponent} to act as accessory.
		 * @return {@code this}
		 */
		public FileChooserBuilder setAccessory(JComponent comp) {
			this.accessory = comp;
			return this;
		}
		
		/**
		 * Sets whether the built {@link JFileChooser} instance should use files hiding or not. By default hiding is enabled.
		 * 
		 * @param value Turns hiding on/off.
		 * @return {@code this}
		 */
		public FileChooserBuilder setFileHidingEnabled(boolean value) {
			this.fileHiding = value;
			return this;
		}
		
		/**
		 * Sets whether the built {@link JFileChooser} instance should use multi selection or not.
		 * 
		 * @param value Turns multi selection on/off.
		 * @return {@code this}
		 */
		public FileChooserBuilder setMultiSelectionEnabled(boolean value) {
			this.multiSelection = value;
			return this;
		}
		
		/**
		 * Sets the file selection mode for the built {@link JFileChooser} instance. The possible values are {@link JFileChooser#FILES_ONLY} (default), {@link JFileChooser#DIRECTORIES_ONLY} and {@link JFileChooser#FILES_AND_DIRECTORIES}.
		 * 
		 * @throws IllegalArgumentException if the <code>mode</code> argument isn't legal.
		 * @return {@code this}
		 */
		public FileChooserBuilder setFileSelectionMode(int mode) {
			if ((JFileChooser.FILES_ONLY == mode) || (JFileChooser.DIRECTORIES_ONLY == mode) || (JFileChooser.FILES_AND_DIRECTORIES == mode)) {
	            this.fileSelectionMode = mode;
	        } else {
	            throw new IllegalArgumentException("Invalid file selection mode: " + mode + ". Allowed values are JFileChooser.FILES_ONLY, JFileChooser.DIRECTORIES_ONLY and JFileChooser.FILES_AND_DIRECTORIES.");
	        }
			return this;
		}
		
		/**
		 * Sets the dialog type for the built {@link JFileChooser} instance. The possible values are {@link JFileChooser#OPEN_DIALOG} (default),
		 * {@link JFileChooser#SAVE_DIALOG} and {@link JFileChooser#CUSTOM_DIALOG}.
		 * 
		 * @throws IllegalArgumentException if the <code>dialogType</code> argument isn't legal.
		 * @return {@code this}
		 */
		public FileChooserBuilder setDialogType(int dialogType) {
			if ((JFileChooser.OPEN_DIALOG == dialogType) || (JFileChooser.SAVE_DIALOG == dialogType) || (JFileChooser.CUSTOM_DIALOG == dialogType)) {
	            this.dialogType = dialogType;
	        } else {
	            throw new IllegalArgumentException("Invalid dialog type: " + dialogType + ". Allowed values are JFileChooser.OPEN_DIALOG, JFileChooser.SAVE_DIALOG and JFileChooser.CUSTOM_DIALOG.");
	        }
			return this;
		}
		
		/**
		 * Sets the title of the dialog of the built {@link JFileChooser} instance.
		 * 
		 * @param title The dialog title.
		 * @return {@code this}
		 */
		public FileChooserBuilder setDialogTitle(String title) {
			this.dialogTitle = title;
			return this;
		}
		
		/**
		 * Builds the {@link JFileChooser} instance.
		 * 
		 * @return The built {@link JFileChooser} instance.
		 */
		public JFileChooser build() {
			// A null directory gives the chooser's own default starting directory.
			JFileChooser fileChooser = new JFileChooser(defaultDirectory);
			if (accessory != null) {
				fileChooser.setAccessory(accessory);
			}
			for (FileFilter fileFilter: fileFilters) {
				fileChooser.addChoosableFileFilter(fileFilter);
			}
			// Only one kind of default filter applies, in this order: index, then extension, then
			// filter object, then the first added filter. Each setter clears the other two, so the
			// last call wins.
			if (defaultFileFilterIndex > -1) {
				// An index past the end is ignored silently, and the chooser keeps whatever filter
				// it already had.
				if (defaultFileFilterIndex < fileFilters.size()) {
					fileChooser.setFileFilter(fileFilters.get(defaultFileFilterIndex));
				}
			} else if (defaultFileFilterExtension != null) {
				boolean found = false;
				// The first filter with a matching extension wins. The match ignores case, and
				// only FileNameExtensionFilter instances are checked.
				for (int i = 0; i < fileFilters.size() && !found; i++) {
					FileFilter fileFilter = fileFilters.get(i);
					if (fileFilter instanceof FileNameExtensionFilter) {
						for (String extension: ((FileNameExtensionFilter) fileFilter).getExtensions()) {
							if (defaultFileFilterExtension.equalsIgnoreCase(extension)) {
								fileChooser.setFileFilter(fileFilter);
								found = true;
								break;
							}
						}
					}
				}
			} else if (defaultFileFilter != null) {
				// A default filter that wasn't added through addFileFilters is added here, so it
				// can still be chosen.
				if (!fileFilters.contains(defaultFileFilter)) {
					fileChooser.addChoosableFileFilter(defaultFileFilter);
				}
				fileChooser.setFileFilter(defaultFileFilter);
			} else if (!fileFilters.isEmpty()) {
				fileChooser.setFileFilter(fileFilters.get(0));
			}
			fileChooser.setFileHidingEnabled(fileHiding);
			fileChooser.setFileSelectionMode(fileSelectionMode);
			fileChooser.setMultiSelectionEnabled(multiSelection);
			fileChooser.setDialogType(dialogType);
			if (dialogTitle != null) {
				fileChooser.setDialogTitle(dialogTitle);
			}
			return fileChooser;
		}
		
	}
	
	/** Contains the file chooser instances under keys provided by the client. */
	protected final Map<String,JFileChooser> cache;
	/** Stores the recent files as filed by the client based on the file chooser. */
	protected final Map<JFileChooser,List<File>> recentFiles;
	/** Stores the recent files as filed for all the application's needs, regardless of the client. */
	protected final List<File> globalRecentFiles;
	/** The action listener we use on JFileChoosers in the cache of this class. Updates the keeped recent files. */
	protected final ActionListener fileChooserActionListener;
	private final String lastUsedKeyPrefix;
	
	/**
	 * Forwards the parent application to the abstract constructor.
	 * 
	 * @param application The application this add-on belongs to.
	 */
	public FileSupport(Application application) {
		super(application);
		cache = new HashMap<String,JFileChooser>();
		recentFiles = new HashMap<JFileChooser,List<File>>();
		globalRecentFiles = new LinkedList<File>();
		fileChooserActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof JFileChooser) {
					// Only approvals are recorded; a cancel has a different action command.
					if ("ApproveSelection".equals(e.getActionCommand())) {
						JFileChooser fileChooser = (JFileChooser) e.getSource();
						// Recent lists are keyed by chooser instance, not by key. Two keys sharing
						// one chooser share one list, and replacing a key's chooser starts an
						// empty list.
						List<File> localList = recentFiles.get(fileChooser);
						if (localList == null) {
							localList = new LinkedList<File>();
							recentFiles.put(fileChooser, localList);
						}
						if (fileChooser.isMultiSelectionEnabled()) {
							// With multi-selection, files are pushed front-first in selection
							// order, so the last selected file ends up first.
							for (File file: fileChooser.getSelectedFiles()) {
								// Removing before adding at the front keeps each file listed once,
								// newest first. Reselecting an existing entry moves it to the
								// front. There is no size cap.
								globalRecentFiles.remove(file);
								localList.remove(file);
								globalRecentFiles.add(0, file);
								localList.add(0, file);
							}
						} else {
							File file = fileChooser.getSelectedFile();
							globalRecentFiles.remove(file);
							localList.remove(file);
							globalRecentFiles.add(0, file);
							localList.add(0, file);
						}
					}
				}
			}
		};
		// The prefix includes the application class, so the last used folders of different
		// applications don't collide within one persistence store.
		lastUsedKeyPrefix = application.getClass().getName() + "/" + getClass().getName() + "lastUsed/";
	}
	
	/**
	 * Does not have anything to install, therefore always returns {@code true}.
	 * 
	 * @return {@code true}
	 */
	@Override
	public boolean install() {
		return true;
	}

	/**
	 * Does not have anything to uninstall, therefore always returns {@code true}.
	 * 
	 * @return {@code true}
	 */
	@Override
	public boolean uninstall() {
		return true;
	}

	/**
	 * Sets the {@link JFileChooser} to be used for showing dialogs under the given key.
	 * 
	 * @param key The key for the {@link JFileChooser} to be set up.
	 * @param fileChooser The {@link JFileChooser} for the key. Putting {@code null} deletes a former value.
	 */
	public void setFileChooser(String key, JFileChooser fileChooser) {
		if (fileChooser == null) {
			// The old chooser's listener is detached only when clearing. Replacing it with a new
			// chooser leaves the old one still reporting approvals.
			if (cache.containsKey(key)) {
				cache.get(key).removeActionListener(fileChooserActionListener);
			}
		} else {
			addActionListenerToFileChooser(fileChooser);
		}
		// Storing null keeps the key in the map, so containsKey stays true while get returns null.
		cache.put(key, fileChooser);
	}
	
	/**
	 * Sets the {@link JFileChooser} to be used for showing dialogs under the default key.
	 * 
	 * @param fileChooser The {@link JFileChooser} to be set up.
	 * @see #setFileChooser(String, JFileChooser)
	 */
	public void setFileChooser(JFileChooser fileChooser) {
		// Unlike the keyed variant, this always detaches the old default chooser's listener before
		// replacing it.
		if (cache.containsKey(DEFAULT)) {
			cache.get(DEFAULT).removeActionListener(fileChooserActionListener);
		}
		if (fileChooser != null) {
			addActionListenerToFileChooser(fileChooser);
		}
		cache.put(DEFAULT, fileChooser);
	}
	
	/**
	 * Returns the specified {@link JFileChooser}. If hasn't been set up, will return {@code null}.
	 * 
	 * @param key The key for the {@link JFileChooser} to be fetched.
	 * @return the {@link JFileChooser} under the given key or {@code null} if there is no {@link JFileChooser}.
	 */
	public JFileChooser getFileChooser(String key) {
		return cache.get(key);
	}
	
	/**
	 * Returns the default {@link JFileChooser}. If hasn't been set up by the client, it will create a new {@link JFileChooser}.
	 * 
	 * @return the default {@link JFileChooser}.
	 */
	public JFileChooser getFileChooser() {
		// A default chooser created here is registered for recent-file tracking. If the default
		// was explicitly set to null, it stays null, because the key still exists.
		if (!cache.containsKey(DEFAULT)) {
			JFileChooser fileChooser = new JFileChooser();
			addActionListenerToFileChooser(fileChooser);
			cache.put(DEFAULT, fileChooser);
		}
		return cache.get(DEFAULT);
	}

	/**
	 * Shows the default file chooser for an open command with the default key.
	 */
	public File showOpenDialog() {
		if (!cache.containsKey(DEFAULT)) {
			getFileChooser();
		}
		return showOpenDialog(DEFAULT);
	}
	
	/**
	 * Shows the default file chooser for a save command with the default key.
	 */
	public File showSaveDialog() {
		if (!cache.containsKey(DEFAULT)) {
			getFileChooser();
		}
		return showSaveDialog(DEFAULT);
	}

	/**
	 * Shows the specified file chooser for an open command.
	 * 
	 * @param key The key of file chooser to be shown.
	 * @return {@link File} selected on the dialog.
	 */
	public File showOpenDialog(String key) {
		File[] files = showDialog(JFileChooser.OPEN_DIALOG, key, false);
		// An empty array means the dialog was cancelled or no chooser is registered under the key,
		// so null is returned.
		return files.length > 0 ? files[0] : null;
	}
	
	/**
	 * Shows the specified file chooser for a save command.
	 * 
	 * @param key The key of file chooser to be shown.
	 * @return {@link File} selected on the dialog.
	 */
	public File showSaveDialog(String key) {
		File[] files = showDialog(JFileChooser.SAVE_DIALOG, key, false);
		return files.length > 0 ? files[0] : null;
	}
	
	/**
	 * Shows the specified file chooser for an open command enabling multi selection.
	 * 
	 * @param key The key of file chooser to be shown.
	 * @return {@link File} array selected on the dialog.
	 */
	public File[] showOpenMultiDialog(String key) {
		return showDialog(JFileChooser.OPEN_DIALOG, key, true);
	}
	
	/**
	 * Shows the specified file chooser for a save command enabling multi selection.
	 * 
	 * @param key The key of file chooser to be shown.
	 * @return {@link File} array selected on the dialog.
	 */
	public File[] showSaveMultiDialog(String key) {
		return showDialog(JFileChooser.SAVE_DIALOG, key, true);
	}
	
	/**
	 * Returns the global registry of recent files sorted in reverse chronological order.
	 * 
	 * @return {@link File} array showing the recent files. If there are no files it returns an empty array.
	 */
	public File[] getGlobalRecentFiles() {
		return getGlobalRecentFiles(globalRecentFiles.size());
	}
	
	/**
	 * Returns the global registry of recent files sorted in reverse chronological order showing at most <code>limit</code> number of files.
	 * 
	 * @param limit Number limiting the size of the array returned.
	 * @return {@link File} array showing the recent files. If there are no files it returns an empty array.
	 */
	public File[] getGlobalRecentFiles(int limit) {
		return getRecentFiles(globalRecentFiles, limit);
	}
	
	/**
	 * Returns the registry of recent files for the default key sorted in reverse chronological order.
	 * 
	 * @return {@link File} array showing the recent files. If there are no files it returns an empty array.
	 */
	public File[] getRecentFiles() {
		return getRecentFiles(DEFAULT);
	}
	
	/**
	 * Returns the registry of recent files for the specified key sorted in reverse chronological order.
	 * 
	 * @param key The key of file chooser from which the recent files are requested.
	 * @return {@link File} array showing the recent files. If there are no files it returns an empty array.
	 */
	public File[] getRecentFiles(String key) {
		// Empty until the chooser under this key has approved at least once, because its list is
		// created lazily by the listener.
		if (cache.containsKey(key) && recentFiles.containsKey(cache.get(key))) {
			return getRecentFiles(key, recentFiles.get(cache.get(key)).size());
		} else {
			return new File[0];
		}
	}
	
	/**
	 * Returns the registry of recent files for the specified key sorted in reverse chronological order showing at most <code>limit</code> number of files.
	 * 
	 * @param key The key of file chooser from which the recent files are requested.
	 * @param limit Number limiting the size of the array returned.
	 * @return {@link File} array showing the recent files. If there are no files it returns an empty array.
	 */
	public File[] getRecentFiles(String key, int limit) {
		if (cache.containsKey(key) && recentFiles.containsKey(cache.get(key))) {
			return getRecentFiles(recentFiles.get(cache.get(key)), limit);
		} else {
			return new File[0];
		}
	}
	
	/**
	 * Adds {@link #fileChooserActionListener} to the specified {@code fileChooser} if not already added.
	 * 
	 * @param fileChooser The {@link JFileChooser} to which {@link #fileChooserActionListener} is to be added.
	 */
	protected void addActionListenerToFileChooser(JFileChooser fileChooser) {
		// Guards against adding the listener twice. A duplicate would record each approval twice,
		// which is harmless for order but costs extra work.
		if (!Arrays.asList(fileChooser.getActionListeners()).contains(fileChooserActionListener)) {
			fileChooser.addActionListener(fileChooserActionListener);
		}
	}
	
	/**
	 * Shows the specified file chooser for open or save commands with or without multi selection enabled.
	 * 
	 * @param mode The mode which specified if it's an open or save command.
	 * @param key The key of file chooser to be shown.
	 * @param multiSelectionEnabled Whether multi selection is enabled while the dialog is shown.
	 * @return {@link File} array selected on the dialog.
	 */
	protected File[] showDialog(int mode, String key, boolean multiSelectionEnabled) {
		File[] selectedFiles = new File[0];
		JFileChooser fileChooser = getFileChooser(key);
		if (fileChooser != null) {
			// Multi-selection is changed only for this dialog and restored afterwards, whatever
			// the result, so the caller's setting survives.
			boolean oldMultiSelectionEnabled = fileChooser.isMultiSelectionEnabled();
			fileChooser.setMultiSelectionEnabled(multiSelectionEnabled);
			// setting up the last used directory
			File lastUsedFolder = loadLastUsedFolder(key);
			// An unreadable or deleted folder left from an earlier session is skipped, and the
			// chooser keeps its current directory.
			if (lastUsedFolder != null && lastUsedFolder.canRead()) {
				fileChooser.setCurrentDirectory(lastUsedFolder);
			}
			// A mode other than open or save leaves result at -1, so nothing is shown and an empty
			// array is returned.
			int result = -1;
			if (mode == JFileChooser.OPEN_DIALOG) {
				result = fileChooser.showOpenDialog(application.getContentPane());
			} else if (mode == JFileChooser.SAVE_DIALOG) {
				result = fileChooser.showSaveDialog(application.getContentPane());
			}
			if (result == JFileChooser.APPROVE_OPTION) {
				// The chooser's own listener has already updated the recent lists by the time this
				// returns, before any extension is appended. As a result, saved files appear in
				// the lists without the appended extension.
				selectedFiles = multiSelectionEnabled ? fileChooser.getSelectedFiles() : new File[]{fileChooser.getSelectedFile()};
				// saving the last used directory
				saveLastUsedFolder(key, fileChooser.getCurrentDirectory());
				// appending extension to file name
				if (mode == JFileChooser.SAVE_DIALOG) {
					// The extension follows the filter selected when the dialog closed.
					for (int i = 0; i < selectedFiles.length; i++) {
						selectedFiles[i] = FileUtils.appendExtension(selectedFiles[i], fileChooser.getFileFilter());
					}
				}
			}
			fileChooser.setMultiSelectionEnabled(oldMultiSelectionEnabled);
		}
		return selectedFiles;
	}
	
	/**
	 * Converts the passed {@link File} {@link List} into an array of maximum limit size.
	 * If the {@link List} has less elements than limit, the array will have equal size to the passed {@link List}.
	 * 
	 * @param list The {@link List} holding the recent {@link File} list.
	 * @param limit Number limiting the size of the array returned.
	 * @return {@link File} array showing the recent files. If there are no files it returns an empty array.
	 */
	protected static File[] getRecentFiles(List<File> list, int limit) {
		// Takes the first min(limit, size) entries, for example a limit of 3 on 5 files gives the
		// 3 newest. A negative limit makes the array constructor throw.
		File[] data = new File[limit < list.size() ? limit : list.size()];
		return list.subList(0, data.length).toArray(data);
	}

	/**
	 * Stores the last used folder if a {@link Persistence} has been installed.
	 * @param key The identifier of the folder to be saved.
	 * @param currentDirectory The folder to be stored in the {@link Persistence}.
	 */
	private void saveLastUsedFolder(String key, File currentDirectory) {
		// Without a Persistence feature, the last folder isn't remembered across dialogs by this
		// path, though the chooser object still keeps its own current directory.
		if (application.hasFeature(Persistence.class)) {
			Persistence persistence = application.getFeature(Persistence.class);
			persistence.put(lastUsedKeyPrefix + key, currentDirectory.getAbsolutePath());
		}
	}

	/**
	 * Loads the last used folder from the {@link Persistence} if a {@link Persistence} has been installed
	 * and stored folder for the given key exists.
	 * @param key The identifier of the folder to be loaded.
	 * @return The stored folder or {@code null} if not exists.
	 */
	private File loadLastUsedFolder(String key) {
		if (application.hasFeature(Persistence.class)) {
			Persistence persistence = application.getFeature(Persistence.class);
			String path = persistence.get(lastUsedKeyPrefix + key);
			if (path != null) {
				return new File(path);
			}
		}
		return null;
	}

}
