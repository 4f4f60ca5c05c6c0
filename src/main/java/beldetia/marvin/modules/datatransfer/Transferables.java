/*
 * Builds one shared registry of transferable descriptors from a bundled properties resource, which
 * an external one can override, and hands out new MTransferable objects created by reflection from
 * those descriptors. The constructor loads the properties and calls configure to fill the
 * descriptor list. It then reads the OLE and separator settings and may call removeOLESupport,
 * which re-adds the OLE-covered formats with new flags. Each query copies the list under its lock,
 * sorts and filters the copy, then creates instances and calls registerNativeNames on each one it
 * returns. The object comes only from getInstance, and init registers native names once unless
 * forced.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.util.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public final class Transferables {
	/**
	 * Created lazily by getInstance, which holds the class lock, so concurrent first calls build
	 * only one registry.
	 */
	private static Transferables instance = null;
	
	/**
	 * Created by configure. Several methods synchronize on this list object itself before they
	 * copy or change it.
	 */
	private List<TransferableDescriptor> transferableData;
	
	private boolean initialized = false;

	private String OLEId;
	private String OLECoveredFormats;
	/**
	 * Starts from the environment and is set to false by removeOLESupport, which hides the OLE
	 * entry from getCopyAsTransferableNames.
	 */
	private boolean oleSupported = Environment.isOLESupported();
	private String defaultId;
	/**
	 * Display names of descriptors that getCopyAsTransferableNames follows with a separator entry.
	 */
	private List<String> separator;
	
	/**
	 * User settings layered over the bundled defaults, so a key missing from the external file
	 * resolves to its bundled value.
	 */
	private Properties props;

	private Transferables() {
		Properties defaultProps = new Properties();
		try {
			defaultProps.load(getClass().getResourceAsStream("Transferables.properties"));
			props = new Properties(defaultProps);
			
			// The external file is read only when the environment does not ask for the default
			// configuration. If the resource is absent, the bundled values stand.
			if (!Environment.isUseDefaultDatatransferConfig()) {
				InputStream is = BasicEnvironment.getResourceAsStream(
						getClass(), "/beldetia/marvin/datatransfer.properties");
				if (is != null) {
					props.load(is);
				} 
			}

			// Must run before the OLE settings are read, because removeOLESupport rewrites
			// descriptors that configure created.
			configure(props);

			defaultId = props.getProperty("default.name");
			OLEId = props.getProperty("ole.name");
			OLECoveredFormats = props.getProperty("ole.coveredformats");
			// Boolean.valueOf gives false for a missing key, so an absent ole.enabled removes OLE
			// support.
			if (!Boolean.valueOf(props.getProperty("ole.enabled")).booleanValue() ||
					!isOLESupported()) {
				removeOLESupport();
			}

			separator = new ArrayList<String>();

			// The separator list holds format keys, each mapped to its display name through
			// "<key>.name". For example, "a,b" adds the values of a.name and b.name.
			for (String s : props.getProperty("separator").split(",")) {
				separator.add(props.getProperty(s + ".name"));
			}
		} catch (IOException e) {
			System.err
					.println("Marvin ERROR: Copy module could not be initialized.");
		}
	}

	public synchronized static Transferables getInstance() {
		if (instance == null) {
			instance = new Transferables();
		}
		return instance;
	}
	
	/**
	 * Loads the class by its full name and calls its no-argument constructor. It returns null for
	 * a null descriptor or when the class cannot be found, instantiated or accessed, so every
	 * caller checks for null.
	 */
	private MTransferable createTransferable(TransferableDescriptor d) {
		if (d == null) {
			return null;
		}
		try {
			Class<?> cl = Class.forName(d.getRepresentationClass());
			return (MTransferable) cl.newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		} catch (InstantiationException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		}
	}
	
	public void init() {
		init(false);
	}
	
	/**
	 * The flag is set before the loop, so a later call without force does nothing even if some
	 * classes failed to load.
	 */
	public synchronized void init(boolean force) {
		if (initialized && !force) {
			return;
		}
		initialized = true;
		for (TransferableDescriptor d : transferableData) {
			MTransferable t = createTransferable(d);
			if (t != null) {
				t.registerNativeNames();
			}
		}
	}

	/**
	 * Removes and returns the first descriptor with an equal name, or returns null. Returning
	 * right after the removal means the for-each iterator never advances over the changed list.
	 */
	public TransferableDescriptor removeTransferableDescriptor(String name) {
		for (TransferableDescriptor d : transferableData) {
			if (d.getName().equals(name)) {
				transferableData.remove(d);
				return d;
			}
		}
		return null;
	}
	
	public void addTransferableDescriptor(TransferableDescriptor data) {
		if (data != null) {
			synchronized(transferableData) {
				transferableData.add(data);
				// Re-sorting after each add keeps the list in the descriptors' natural order.
				Collections.sort(transferableData);
			}
		}
	}
	
	public List<MTransferable> getDefaultTransferables() {
		ArrayList<MTransferable> list = new ArrayList<MTransferable>();

		List<TransferableDescriptor> td = null;

		synchronized(transferableData) {
			// Copying under the lock lets the sort and the reflective creation run without holding
			// it.
			td = new ArrayList<TransferableDescriptor>(transferableData);
		}

		Collections.sort(td);

		for (TransferableDescriptor d : td) {
			if (d.isDefaultTransferable()) {
				MTransferable t = createTransferable(d);
				if (t != null) {
					t.registerNativeNames();
					list.add(t);
				}
			}
		}

		return Collections.unmodifiableList(list);
	}

	public List<MTransferable> getDndTransferables() {
		ArrayList<MTransferable> list = new ArrayList<MTransferable>();

		List<TransferableDescriptor> td = null;

		synchronized(transferableData) {
			td = new ArrayList<TransferableDescriptor>(transferableData);
		}

		Collections.sort(td);

		for (TransferableDescriptor d : td) {
			if (d.isDndTransferable()) {
				MTransferable t = createTransferable(d);
				if (t != null) {
					t.registerNativeNames();
					list.add(t);
				}
			}
		}

		return Collections.unmodifiableList(list);
	}
	
	public List<MTransferable> getInputTransferables() {
		ArrayList<MTransferable> list = new ArrayList<MTransferable>();

		List<TransferableDescriptor> td = null;

		synchronized(transferableData) {
			td = new ArrayList<TransferableDescriptor>(transferableData);
		}

		// Input order uses the paste priority, lowest first, and considers every descriptor
		// whatever its flags. Filtering happens on the created instance through isInputAvailable.
		Collections.sort(td, new InputTransferableComparator());

		for (TransferableDescriptor d : td) {
			MTransferable t = createTransferable(d);
			// t may be null if the transferable class could not be loaded
			if (t != null && t.isInputAvailable()) {
				t.registerNativeNames();
				list.add(t);
			}
		}

		return Collections.unmodifiableList(list);
	}

	private class InputTransferableComparator implements Comparator<TransferableDescriptor> {
		public int compare(TransferableDescriptor o1, TransferableDescriptor o2) {
			return o1.getInputPriority().compareTo(o2.getInputPriority());
		}
	}

	public List<String> getCopyAsTransferableNames() {
		ArrayList<String> names = new ArrayList<String>();

		// The OLE entry comes first, ahead of all sorted names.
		if (OLEId != null && oleSupported) {
			names.add(OLEId);
		}

		List<TransferableDescriptor> td = null;

		synchronized(transferableData) {
			td = new ArrayList<TransferableDescriptor>(transferableData);
		}

		Collections.sort(td);

		for (TransferableDescriptor d : td) {
			if (d.isCopyAsTransferable()) {
				names.add(d.getName());
				// For example, if descriptor X is a separator, the list gets "X" followed by the
				// separator entry.
				if (separator.contains(d.getName())) {
					names.add("   ---------");
				}
			}
		}
		
		return Collections.unmodifiableList(names);
	}
	
	public MTransferable getTransferable(String nameStr) {
		// A null name means the default format, and "___dnd" is an alias resolved through the
		// dnd.name property. The search keeps the first match, and no match ends in a null result
		// from createTransferable.
		String name = nameStr == null ? defaultId : nameStr;
		
		if (name.equals("___dnd")) {
			name = props.getProperty("dnd.name");
		}
		
		TransferableDescriptor d = null;
		int i = 0;
		synchronized(transferableData) {
			while (d == null && i < transferableData.size()) {
				TransferableDescriptor temp = transferableData.get(i);
				if (temp != null && temp.getName().equals(name)) {
					d = temp;
				}
				i++;
			}
		}
		MTransferable t = createTransferable(d);
		if (t != null) {
			t.registerNativeNames();
		}

		return t;
	}
	
	public MTransferable getStringTransferable() {
		return getTransferable(props.getProperty("string.name"));
	}
	
	/**
	 * Compares the format field of each input transferable. When none matches, it falls back to
	 * the string transferable.
	 */
	public MTransferable getInputTransferableForFormat(String format) {
		Iterator<MTransferable> iter = getInputTransferables().iterator();
		while (iter.hasNext()) {
			MarvinTransferable t = (MarvinTransferable) iter.next();
			if (t.format.equals(format)) {
				return t;
				}
			}
		return getStringTransferable();
	}
	
	public String getOLEId() {
		return OLEId;
	}

	public boolean isOLESupported() {
		return oleSupported;
	}

	@Deprecated
	public void OLEIsRemoved() {
		removeOLESupport();
	}

	/**
	 * Each OLE-covered format is re-added with its default and drag-and-drop flags computed
	 * without the OLE exclusion used in configure. A covered format without a registered
	 * descriptor is skipped.
	 */
	public void removeOLESupport() {
		// Cleared first so the copy-as list drops the OLE entry at once.
		oleSupported = false;
		MarvinOLETransfer.removeOLEReference();
		
		for (String s : OLECoveredFormats.split(",")) {
			// Covered formats are listed as keys and mapped to descriptor names through
			// "<key>.name". Re-adding through addTransferableDescriptor restores the sorted order.
			TransferableDescriptor d = removeTransferableDescriptor(props.getProperty(s + ".name"));
			if (d == null) {
				continue;
			}
			boolean def = Boolean.valueOf(props.getProperty(s + ".use.default")) && 
				runtimeValOf(props.getProperty(s + ".use.default.depends"));
			addTransferableDescriptor(
					new TransferableDescriptor(
							d.getName(), 
							d.getRepresentationClass(), 
							d.getPriority(), 
							d.getInputPriority(), 
							def, 
							d.isCopyAsTransferable(),
							def));
		}
	}
	
	
	
	/**
	 * For each key in implementation.keys that is not disabled, this builds a descriptor whose
	 * class is the package name, a dot and the implementation name. The default flag also excludes
	 * formats named in ole.coveredformats, while the drag-and-drop flag does not.
	 */
	private void configure(Properties properties) {
		transferableData = new ArrayList<TransferableDescriptor>();
		String pckg = properties.getProperty("implementation.package");
		String keys = properties.getProperty("implementation.keys");
		
		for (String s : keys.split(",")) {
			if (Boolean.valueOf(props.getProperty(s + ".disabled")).booleanValue()) {
				continue;
			}
			String name = properties.getProperty(s + ".name");
			String repClass = properties.getProperty(s + ".implementation");
			// Both priorities must be present and numeric, because Integer.valueOf throws on a
			// missing or malformed value.
			Integer prior = Integer.valueOf(properties.getProperty(s + ".priority.copy"));
			Integer iprior = Integer.valueOf(properties.getProperty(s + ".priority.paste"));
			boolean isdef = Boolean.valueOf(properties.getProperty(s + ".use.default"))
				&& runtimeValOf(properties.getProperty(s + ".use.default.depends"))
				&& (properties.getProperty("ole.coveredformats") == null
						|| !properties.getProperty("ole.coveredformats").contains(s));
			boolean iscopyas = Boolean.valueOf(properties.getProperty(s + ".use.dialog"))
				&& runtimeValOf(properties.getProperty(s + ".use.dialog.depends"));
			boolean isdnd = Boolean.valueOf(properties.getProperty(s + ".use.default")) &&
				runtimeValOf(properties.getProperty(s + ".use.default.depends"));
			if (pckg != null && name != null && repClass != null && prior != null && iprior != null) {
				try {
					// If a preload class cannot be loaded, no descriptor is added for that key.
					preloadIfNeeded(properties, s, isdef);
					transferableData.add(new TransferableDescriptor(name, pckg + "." + repClass, prior, iprior, isdef, 
							iscopyas, isdnd));
				} catch (ClassNotFoundException ignored) {}
			}
		}
	}




	/**
	 * Each format may name three optional classes. The general class loads on any of the format's
	 * own flags, or on any default-wide flag when the format is in the default set. The copy class
	 * ignores paste flags and the paste class ignores copy flags. For example, a default format
	 * with only default.preload.paste=true loads its general and paste classes but not its copy
	 * class.
	 */
	private void preloadIfNeeded(Properties properties, String formatPropertyKey, boolean isFormatInDefault)
			throws ClassNotFoundException {
		boolean preloadDef = Boolean.valueOf(properties.getProperty("default.preload"));
		boolean preloadDefCopy = Boolean.valueOf(properties.getProperty("default.preload.copy"));
		boolean preloadDefPaste = Boolean.valueOf(properties.getProperty("default.preload.paste"));

		boolean preload = Boolean.valueOf(properties.getProperty(formatPropertyKey + ".preload"));
		boolean preloadCopy = Boolean.valueOf(properties.getProperty(formatPropertyKey + ".preload.copy"));
		boolean preloadPaste = Boolean.valueOf(properties.getProperty(formatPropertyKey + ".preload.paste"));

		String preloadClass = properties.getProperty(formatPropertyKey + ".preload.class");
		String preloadClassCopy = properties.getProperty(formatPropertyKey + ".preload.copy.class");
		String preloadClassPaste = properties.getProperty(formatPropertyKey + ".preload.paste.class");

		if (preloadClass != null && !preloadClass.equals("")) {
			if (preload || preloadCopy || preloadPaste ||
					(isFormatInDefault && (preloadDef || preloadDefCopy || preloadDefPaste))) {
				Class.forName(preloadClass);
			}
		}

		if (preloadClassCopy != null && !preloadClassCopy.equals("")) {
			if (preload || preloadCopy ||
					(isFormatInDefault && (preloadDef || preloadDefCopy))) {
				Class.forName(preloadClassCopy);
			}
		}

		if (preloadClassPaste != null && !preloadClassPaste.equals("")) {
			if (preload || preloadPaste ||
					(isFormatInDefault && (preloadDef || preloadDefPaste))) {
				Class.forName(preloadClassPaste);
			}
		}
	}

	/**
	 * A null dependency means no condition. Otherwise each recognised word found by substring
	 * match adds a condition joined with AND, and "false" forces false. For example,
	 * "windows,olesupported" is true only on Windows with OLE supported and ole.enabled true.
	 */
	private boolean runtimeValOf(String dependency) {
		
		if (dependency == null) {
			return true;
		}
		
		boolean ret = true;
		if (dependency.contains("olesupported")) {
			ret = ret && Environment.isOLESupported() 
				&& Boolean.valueOf(props.getProperty("ole.enabled"));
		}
		if (dependency.contains("windows")) {
			ret = ret && BasicEnvironment.isWindows();
		}
		if (dependency.contains("macos")) {
			ret = ret && BasicEnvironment.isMacOs();
		}
		if (dependency.contains("false")) {
			ret = false;
		}
		
		return ret;
	}
	
}
