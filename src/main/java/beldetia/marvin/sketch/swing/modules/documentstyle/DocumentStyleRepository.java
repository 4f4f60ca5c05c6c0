/*
 * Keeps a sorted list of document styles gathered from three places: a default style file and a
 * descriptor of built-in styles on the classpath, and a descriptor of custom styles in a settings
 * directory. The constructor loads all three sources and sorts the result. Each style's settings
 * are wrapped in a properties object that reads its file only on first access. Storing or removing
 * a custom style writes or deletes the style file, updates the in-memory list and rewrites the
 * custom descriptor, which maps each style name to its file name.
 */
package beldetia.marvin.sketch.swing.modules.documentstyle;

import beldetia.marvin.paint.internal.converters.CCUnitToPtConverter;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class DocumentStyleRepository {

    private static final String DEFAULT_STYLE_NAME = "Beldetia";

    private static final String DEFAULT_STYLE_PACKAGE = "/beldetia/marvin/styles/";

    private static final String STYLE_FILE_EXTENSION = ".properties";
    private static final String DEFAULT_STYLE_FILE_NAME = "default.properties";
    private static final String STYLE_FILE_DESCRIPTOR = "styles.properties";
    private static final String STYLE_FILE_DESCRIPTOR_COMMENTS = "Descriptor of custom journal style files.\n" + "Format: Style name = Style file name";

    private static final String DEFAULT_STYLE_FILE_SETTINGS_DIR = "journal_styles";

    private static final String ERROR_MSG_CAN_NOT_LOAD_STYLES_PROPERTIES = "Can not read style properties file.\n";
    private static final String ERROR_MSG_CAN_NOT_CREATE_CUSTOM_STYLES_PROPERTIES = "Can not create custom styles.properties file.\n";
    private static final String ERROR_MSG_CAN_NOT_LOAD_STYLE = "Can not load style file from: ";
    private static final String ERROR_MSG_CAN_NOT_SAVE_STYLE = "Can not save style with empty name.";

    private File customStyleSettingsDirectory = null;

    private List<DocumentStyle> styles = new ArrayList<DocumentStyle>();

	/**
	 * Puts the default style first, then built-in styles before custom ones, and otherwise orders
	 * by name ignoring case; a built-in "Zeta" sorts before a custom "Alpha" because the built-in
	 * checks run before the name comparison.
	 */
	private class DocumentStyleComparator implements Comparator<DocumentStyle> {

		@Override
		public int compare(DocumentStyle leftSideStyle, DocumentStyle rightSideStyle) {
			if (leftSideStyle.getName().equals(DEFAULT_STYLE_NAME)) {
				return -1;
			} else if (rightSideStyle.getName().equals(DEFAULT_STYLE_NAME)) {
				return 1;
			} else if (leftSideStyle.isBuiltInStyle() && !rightSideStyle.isBuiltInStyle()) {
				return -1;
			} else if (rightSideStyle.isBuiltInStyle() && !leftSideStyle.isBuiltInStyle()) {
				return 1;
			} else {
				return leftSideStyle.getName().compareToIgnoreCase(rightSideStyle.getName());
			}
		}
	}

	/** Properties that read their style file lazily on first access. */
	private class StyleProperties extends Properties {
		private static final long serialVersionUID = 1L;
		private URL resource;
		private boolean loaded;

		private StyleProperties(URL resource) {
			this.loaded = false;
			this.resource = resource;
		}
		
		/**
		 * Loads only once, under the object's lock. An IOException is only printed and still marks
		 * the properties loaded, so an unreadable file leaves the style empty and is never
		 * retried. A null URL (resource not found) makes openStream throw NullPointerException,
		 * which is rethrown with loaded still false.
		 */
		private synchronized void ensureLoaded() {
			if (loaded) {
				return;
			}
			try {
				load(resource.openStream());
			} catch (IOException e) {
				System.err.println(e.getMessage());
			} catch (NullPointerException npe) {
				throw npe;
			}
			loaded = true;
		}
		
		/**
		 * Every query and removal override loads first, so no caller sees the empty map before the
		 * file has been read.
		 */
		@Override
		public String getProperty(String key) {
			ensureLoaded();
			return super.getProperty(key);
		}

		@Override
		public synchronized Object get(Object key) {
			ensureLoaded();
			return super.get(key);
		}

		@Override
		public synchronized Enumeration<Object> keys() {
			ensureLoaded();
			return super.keys();
		}

		@Override
		public synchronized Enumeration<Object> elements() {
			ensureLoaded();
			return super.elements();
		}

		@Override
		public synchronized boolean contains(Object value) {
			ensureLoaded();
			return super.contains(value);
		}

		@Override
		public synchronized boolean containsKey(Object key) {
			ensureLoaded();
			return super.containsKey(key);
		}

		@Override
		public synchronized Object remove(Object key) {
			ensureLoaded();
			return super.remove(key);
		}

		@Override
		public Set<Object> keySet() {
			ensureLoaded();
			return super.keySet();
		}

		@Override
		public Set<Map.Entry<Object, Object>> entrySet() {
			ensureLoaded();
			return super.entrySet();
		}

		@Override
		public Collection<Object> values() {
			ensureLoaded();
			return super.values();
		}
	}

	public DocumentStyleRepository() {
		// Uses the dotfile directory named journal_styles as the custom style location.
		this(DotfileUtil.getDotFile(DEFAULT_STYLE_FILE_SETTINGS_DIR));
	}

	public DocumentStyleRepository(File styleSettingsDirectory) {
		customStyleSettingsDirectory = styleSettingsDirectory;

		// The default style is added before the built-ins, and custom styles are read only when
		// the directory already exists, so a first run neither reads nor creates the custom
		// descriptor.
		addDefaultStyle(styles);
		readBuiltinStyles(styles);
		if (styleSettingsDirectory.isDirectory()) {
			readCustomStyles(styles);
		}

		// Sorting here fixes the order that getAvailableStyleNames and index lookups see.
		Collections.sort(styles, new DocumentStyleComparator());
	}

	public List<DocumentStyle> getAvailableStyleDefinitons() {
		// The wrapper is a read-only view, so later store and remove calls show through it.
		return Collections.unmodifiableList(styles);
	}

	/**
	 * Returns a new list each call; the names keep their case, so contains() on it is
	 * case-sensitive while getDocumentStyle is not.
	 */
	public List<String> getAvailableStyleNames() {
		List<String> names = new ArrayList<String>();
		for (DocumentStyle style : styles) {
			names.add(style.getName());
		}
		return names;
	}

	public DocumentStyle getDefaultStyle() {
		return getDocumentStyle(DEFAULT_STYLE_NAME);
	}

	public void storeCustomStyle(DocumentStyle style) {
		if (style.getName() != null && !style.getName().isEmpty()) {
			DocumentStyle newStyle = new DocumentStyle(style);
			// The copy gets the point converter, the same one every loaded style is created with,
			// before its settings are written to "<name>.properties".
			newStyle.setUnitConverter(CCUnitToPtConverter.getInstance());

			storeProperties(newStyle.getSettings(), new File(customStyleSettingsDirectory, newStyle.getName() + STYLE_FILE_EXTENSION), "");

			// An existing custom entry with the same name is replaced by the new one.
			int oldIdx = findDocumentStyleIndex(newStyle.getName());
			// The lookup ignores case, so these checks keep a built-in style, or a style whose
			// name differs only in case, in the list; in those cases the new style is added next
			// to it.
			if (oldIdx >= 0 && !styles.get(oldIdx).isBuiltInStyle() && styles.get(oldIdx).getName().equals(newStyle.getName())) {
				styles.remove(oldIdx);
			}
			styles.add(newStyle);
			Collections.sort(styles, new DocumentStyleComparator());

			// The descriptor is reread from disk, so the new name-to-file entry is merged with
			// existing entries and replaces one with the same name.
			Properties customStyleDescriptor = loadCustomStyleDescriptor();
			customStyleDescriptor.setProperty(newStyle.getName(), newStyle.getName() + STYLE_FILE_EXTENSION);
			storeCustomStyleDescriptor(customStyleDescriptor, new File(customStyleSettingsDirectory, STYLE_FILE_DESCRIPTOR));
		} else {
			throw new IllegalArgumentException(ERROR_MSG_CAN_NOT_SAVE_STYLE);
		}
	}

	public void removeCustomStyle(String name) {
		File f = new File(customStyleSettingsDirectory, name + STYLE_FILE_EXTENSION);
		f.delete();
		// An unknown name gives index -1, so this removal throws IndexOutOfBoundsException after
		// the file deletion and before the descriptor is updated.
		styles.remove(findDocumentStyleIndex(name));

		Properties customStyleDescriptor = loadCustomStyleDescriptor();
		customStyleDescriptor.remove(name);
		storeCustomStyleDescriptor(customStyleDescriptor, new File(customStyleSettingsDirectory, STYLE_FILE_DESCRIPTOR));
	}

	public DocumentStyle getDocumentStyle(String name) {
		int idx = findDocumentStyleIndex(name);

		if (idx >= 0 && idx < styles.size()) {
			return styles.get(idx);
		} else {
			return null;
		}
	}

	private void addDefaultStyle(List<DocumentStyle> to) {
		String stylePath = DEFAULT_STYLE_PACKAGE + DEFAULT_STYLE_FILE_NAME;
		// The default style comes from default.properties in the style package, under the fixed
		// default name, and is marked built-in.
		addStyleProperty(to, getClass().getResource(stylePath), DEFAULT_STYLE_NAME, true);
	}

	private void readCustomStyles(List<DocumentStyle> to) {
		Properties customStyleProps = loadCustomStyleDescriptor();
		loadCustomStyles(to, customStyleProps);
	}

	private void readBuiltinStyles(List<DocumentStyle> to) {
		Properties props = loadBuiltinStyleDescriptor();
		loadStyles(to, props);
	}

	private void loadCustomStyles(List<DocumentStyle> to, Properties descriptor) {
		// stringPropertyNames returns a copy of the keys, so removing entries from the descriptor
		// inside the loop does not disturb the iteration.
		for(String key : descriptor.stringPropertyNames()) {
			String stylePath = customStyleSettingsDirectory + System.getProperty("file.separator") + descriptor.getProperty(key);
			File styleFile = new File(stylePath);

			if (!styleFile.exists()) {
				// Entries whose file is gone are dropped and the descriptor is rewritten at once,
				// one write per missing file.
				descriptor.remove(key);
				storeCustomStyleDescriptor(descriptor, new File(customStyleSettingsDirectory, STYLE_FILE_DESCRIPTOR));
			} else {
				try {
					addStyleProperty(to, styleFile.toURI().toURL(), key, false);
				} catch (MalformedURLException e) {
					System.err.println(ERROR_MSG_CAN_NOT_LOAD_STYLE + stylePath);
				}
			}
		}
	}

	private void loadStyles(List<DocumentStyle> to, Properties descriptor) {
		for (String key : descriptor.stringPropertyNames()) {
			String stylePath = DEFAULT_STYLE_PACKAGE + descriptor.getProperty(key);
			// The file name is trimmed before lookup; a missing resource gives a null URL, which
			// only fails later when the style's settings are first read.
			addStyleProperty(to, getClass().getResource(stylePath.trim()), key, true);
		}
	}

	private void addStyleProperty(List<DocumentStyle> to, URL stylePath, String styleName, boolean builtIn) {
		// No file is read here; reading waits until the style's settings are first used.
		DocumentStyle readStyle = new DocumentStyle(styleName, new StyleProperties(stylePath), CCUnitToPtConverter.getInstance());
		readStyle.setBuiltInStyle(builtIn);
		to.add(readStyle);
	}

	private Properties loadBuiltinStyleDescriptor() {
		Properties props = new Properties();
		try {
			props.load(getClass().getResourceAsStream(DEFAULT_STYLE_PACKAGE + STYLE_FILE_DESCRIPTOR));
		} catch (IOException e) {
			// A read failure is only printed, leaving an empty descriptor and so no built-in
			// styles besides the default.
			System.err.println(ERROR_MSG_CAN_NOT_LOAD_STYLES_PROPERTIES + e.getMessage());
		}
		return props;
	}

	private Properties loadCustomStyleDescriptor() {
		Properties customStyleDescriptor = new Properties();
		File customStyleDescriptorFile = new File(customStyleSettingsDirectory, STYLE_FILE_DESCRIPTOR);
		// An empty descriptor file is written first so the following read always finds a file.
		createCustomStyleDescriptorFileIfNotExists(customStyleDescriptorFile);
		try {
			customStyleDescriptor.load(new FileInputStream(customStyleDescriptorFile));
		} catch (IOException e) {
			System.err.println(ERROR_MSG_CAN_NOT_LOAD_STYLES_PROPERTIES + e.getMessage());
		}
		return customStyleDescriptor;
	}

	private void createCustomStyleDescriptorFileIfNotExists(File customStyleDescriptorFile) {
		if (!customStyleDescriptorFile.exists()) {
			storeCustomStyleDescriptor(new Properties(), customStyleDescriptorFile);
		}
	}

	private void storeCustomStyleDescriptor(Properties customStyleDescriptor, File styleDescriptorFile) {
		storeProperties(customStyleDescriptor, styleDescriptorFile, STYLE_FILE_DESCRIPTOR_COMMENTS);
	}

	private void storeProperties(Properties customStyleProps, File propertyFile, String comments) {
		FileOutputStream writer = null;
		// Missing parent directories are created before writing, so storing works on a fresh
		// settings directory.
		if (!propertyFile.getParentFile().isDirectory()) {
			propertyFile.getParentFile().mkdirs();
		}
		try {
			writer = new FileOutputStream(propertyFile);
			customStyleProps.store(writer, comments);
		} catch (IOException e) {
			// Write failures are only printed, so callers carry on as if the file was stored.
			System.err.println(ERROR_MSG_CAN_NOT_CREATE_CUSTOM_STYLES_PROPERTIES + e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Matches names without regard to case, so "beldetia" finds the default style; returns -1 when
	 * nothing matches.
	 */
	private int findDocumentStyleIndex(String name) {
		int i;
		for (i = 0; i < styles.size(); i++) {
			if (styles.get(i).getName().equalsIgnoreCase(name)) {
				break;
			}
		}

		// The loop leaves i equal to the list size when nothing matches: with three styles and no
		// match i ends at 3 and -1 is returned; otherwise the first match wins.
		return (i < styles.size()) ? i : -1;
	}
}
