/*
 * Stores typed settings in the user preferences tree under a node named by a root key, so an
 * application's values survive restarts. install opens that node through load and uninstall
 * flushes it through save. Every put and get goes through getParentNode, which splits a
 * slash-separated key into a child node path and a final entry name. Arrays are stored as one
 * entry per index inside the key's own node plus a length entry, and the array getters rebuild
 * them from that length. Until load runs the root node is null, so writes only log a warning and
 * reads return their defaults.
 */
package com.beldetia.alchemist.framework.features.persistence;

import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.features.AbstractFeature;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class Persistence extends AbstractFeature {

	/**
	 * The length sits in an entry named "length" inside the array's node, beside the numbered
	 * elements; for example key "colors" gives "colors/length", "colors/0", "colors/1".
	 */
	private static final String ARRAY_LENGTH_KEY_SUFFIX = "/length";
    private static final String ROOT_NODE_MISSING = "Root node for application preferences can not be found.";
    
	/**
	 * Stays null until load is called; each accessor checks it before touching the store.
	 */
	private Preferences rootNode = null;
	private final String rootKey;
	
	public Persistence(Application appInstance) {
		// The default root key is the application's class name, so a class com.x.App becomes node
		// path com/x/App.
		this(appInstance, appInstance.getClass().getName());
	}
	public Persistence(Application appInstance, String rootKey) {
		super(appInstance);
		// Dots become slashes so that a package-style name maps to nested preference nodes rather
		// than to one node name containing dots.
		this.rootKey = rootKey.replaceAll("\\.", "/");
	}
	
	@Override
	public boolean install() {
		// Opening the node here makes every later put and get usable as soon as the feature is
		// installed.
		load();
		return true;
	}
	
	@Override
	public boolean uninstall() {
		// Flushing on uninstall writes pending changes before the feature goes away.
		save();
		return true;
	}
	
	public void load() {
		// Preferences.node creates the path and its ancestors when they are absent, so the first
		// run gets an empty node rather than an error.
		rootNode = Preferences.userRoot().node(rootKey);
	}
	
	public void save() {
		if (rootNode != null) {
			try {
				// Pushes pending changes to the persistent backing store; a failure is logged, not
				// thrown, so callers cannot tell whether the save succeeded.
				rootNode.flush();
			}
			catch (BackingStoreException e) {
				Logger.getLogger(Persistence.class.getName()).log(Level.SEVERE, "Failed to save preferences.", e);
			}
		} else {
			Logger.getLogger(Persistence.class.getName()).log(Level.WARNING, ROOT_NODE_MISSING);
		}
	}
	
	/**
	 * Strips leading and trailing slashes, then treats everything before the last slash as a child
	 * path of the root; for example "/window/size/" becomes "window/size" and returns node
	 * "window", while "size" alone returns the root itself. The key must be non-empty and not made
	 * only of slashes. Returns null when load has not run.
	 */
	private Preferences getParentNode(String key) {
		if (rootNode != null) {
			while (key.charAt(0) == '/') key = key.substring(1);
			while (key.endsWith("/")) key = key.substring(0, key.length()-1);
			if (key.contains("/")) {
				return rootNode.node(key.substring(0, key.lastIndexOf('/')));
			}
		}
		return rootNode;
	}
	
	public String[] getSubkeys(String key) {
		// Appending a placeholder segment makes getParentNode resolve to the node named by key
		// itself; for example "window" becomes "window/dummy" and resolves to node "window". Only
		// child node names are returned, not the entries stored in that node.
		Preferences parentNode = getParentNode(key+(key.endsWith("/")?"":"/")+"dummy");
		if (parentNode != null) {
			try {
				return parentNode.childrenNames();
			} catch (BackingStoreException e) {
				Logger.getLogger(Persistence.class.getName()).log(Level.SEVERE, "Failed to get subkeys.", e);
			}
		}
		return new String[0];
	}
	
	/**
	 * Returns the last segment after trimming trailing slashes, for example "window/size/" gives
	 * "size"; this is the entry name inside the node from getParentNode.
	 */
	private static String getKey(String pathString) {
		while (pathString.endsWith("/")) pathString = pathString.substring(0, pathString.length()-1);
		if (pathString.contains("/")) {
			return pathString.substring(pathString.lastIndexOf('/')+1);
		} else {
			return pathString;
		}
	}

	public void put(String key, Boolean value) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			// A null value deletes the entry instead of storing it, so a later get falls back to
			// its default.
			if (value == null) {
				parentNode.remove(getKey(key));
			} else {
				parentNode.putBoolean(getKey(key), value);
			}
		} else {
			Logger.getLogger(Persistence.class.getName()).log(Level.WARNING, ROOT_NODE_MISSING);
		}
	}
	
	public void put(String key, boolean[] value) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			// Each element goes to entry i in the node named by key; for example put("flags",
			// {true, false}) writes flags/0, flags/1 and flags/length=2. Elements beyond a shorter
			// new length stay stored but are hidden by the new length.
			for (int i=0;i<value.length;i++) put(key+"/"+i, value[i]);
			// The length is boxed to Integer and written through put(String, Integer) after the
			// elements.
			put(key+ARRAY_LENGTH_KEY_SUFFIX, value.length);
		} else {
			Logger.getLogger(Persistence.class.getName()).log(Level.WARNING, ROOT_NODE_MISSING);
		}
	}
	
	public void put(String key, byte[] value) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			if (value == null) {
				parentNode.remove(getKey(key));
			} else {
				// Preferences stores the bytes as a Base64-encoded string.
				parentNode.putByteArray(getKey(key), value);
			}
		} else {
			Logger.getLogger(Persistence.class.getName()).log(Level.WARNING, ROOT_NODE_MISSING);
		}
	}
	
	public void put(String key, Double value) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			if (value == null) {
				parentNode.remove(getKey(key));
			} else {
				parentNode.putDouble(getKey(key), value);
			}
		} else {
			Logger.getLogger(Persistence.class.getName()).log(Level.WARNING, ROOT_NODE_MISSING);
		}
	}

	public void put(String key, double[] value) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			// Autoboxing sends each element to put(String, Double), so a double[] is laid out the
			// same way as the boolean[] case.
			for (int i=0;i<value.length;i++) put(key+"/"+i, value[i]);
			put(key+ARRAY_LENGTH_KEY_SUFFIX, value.length);
		} else {
			Logger.getLogger(Persistence.class.getName()).log(Level.WARNING, ROOT_NODE_MISSING);
		}
	}
	
	public void put(String key, Float value) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			if (value == null) {
				parentNode.remove(getKey(key));
			} else {
				parentNode.putFloat(getKey(key), value);
			}
		} else {
			Logger.getLogger(Persistence.class.getName()).log(Level.WARNING, ROOT_NODE_MISSING);
		}
	}
	
	public void put(String key, float[] value) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			for (int i=0;i<value.length;i++) put(key+"/"+i, value[i]);
			put(key+ARRAY_LENGTH_KEY_SUFFIX, value.length);
		} else {
			Logger.getLogger(Persistence.class.getName()).log(Level.WARNING, ROOT_NODE_MISSING);
		}
	}
	
	public void put(String key, Integer value) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			if (value == null) {
				parentNode.remove(getKey(key));
			} else {
				parentNode.putInt(getKey(key), value);
			}
		} else {
			Logger.getLogger(Persistence.class.getName()).log(Level.WARNING, ROOT_NODE_MISSING);
		}
	}
	
	public void put(String key, int[] value) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			for (int i=0;i<value.length;i++) put(key+"/"+i, value[i]);
			put(key+ARRAY_LENGTH_KEY_SUFFIX, value.length);
		} else {
			Logger.getLogger(Persistence.class.getName()).log(Level.WARNING, ROOT_NODE_MISSING);
		}
	}

	public void put(String key, Long value) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			if (value == null) {
				parentNode.remove(getKey(key));
			} else {
				parentNode.putLong(getKey(key), value);
			}
		} else {
			Logger.getLogger(Persistence.class.getName()).log(Level.WARNING, ROOT_NODE_MISSING);
		}
	}
	
	public void put(String key, long[] value) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			for (int i=0;i<value.length;i++) put(key+"/"+i, value[i]);
			put(key+ARRAY_LENGTH_KEY_SUFFIX, value.length);
		} else {
			Logger.getLogger(Persistence.class.getName()).log(Level.WARNING, ROOT_NODE_MISSING);
		}
	}
	
	public void put(String key, String value) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			if (value == null) {
				parentNode.remove(getKey(key));
			} else {
				parentNode.put(getKey(key), value);
			}
		} else {
			Logger.getLogger(Persistence.class.getName()).log(Level.WARNING, ROOT_NODE_MISSING);
		}
	}

	public void put(String key, String[] value) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			// A null element goes through put(String, String), which removes that index's entry,
			// so getStringArray later yields null at that index.
			for (int i=0;i<value.length;i++) put(key+"/"+i, value[i]);
			put(key+ARRAY_LENGTH_KEY_SUFFIX, value.length);
		} else {
			Logger.getLogger(Persistence.class.getName()).log(Level.WARNING, ROOT_NODE_MISSING);
		}
	}
	
	public String get(String key) {
	    return get(key, null);
	}
	public String get(String key, String def) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			// The entry name is looked up in the parent node; def is also returned when the root
			// is not loaded.
			return parentNode.get(getKey(key), def);
		}
		return def;
	}
	
	public String[] getStringArray(String key) {
		// A missing length entry yields 0, so an array that was never stored reads back as an
		// empty array rather than null.
		int length = getInteger(key+ARRAY_LENGTH_KEY_SUFFIX, 0);
		String[] values = new String[length];
		// Element entries that are missing come back as null.
		for (int i=0;i<values.length;i++) values[i] = get(key+"/"+i);
		return values;
	}
	
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}
	public boolean getBoolean(String key, boolean def) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			return parentNode.getBoolean(getKey(key), def);
		}
		return def;
	}

	public boolean[] getBooleanArray(String key) {
		int length = getInteger(key+ARRAY_LENGTH_KEY_SUFFIX, 0);
		boolean[] values = new boolean[length];
		// Element entries that are missing read as false through the one-argument getBoolean.
		for (int i=0;i<values.length;i++) values[i] = getBoolean(key+"/"+i);
		return values;
	}
	
	public byte[] getByteArray(String key) {
	    return getByteArray(key, null);
	}
	public byte[] getByteArray(String key, byte[] def) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			// Preferences returns def when the entry is absent or is not valid Base64.
			return parentNode.getByteArray(getKey(key), def);
		}
		return def;
	}
	
	public double getDouble(String key) {
		return getDouble(key, 0d);
	}
	public double getDouble(String key, double def) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			// Preferences also returns def when the stored string cannot be parsed as a double;
			// the other numeric getters behave the same way.
			return parentNode.getDouble(getKey(key), def);
		}
		return def;
	}
	
	public double[] getDoubleArray(String key) {
		int length = getInteger(key+ARRAY_LENGTH_KEY_SUFFIX, 0);
		double[] values = new double[length];
		for (int i=0;i<values.length;i++) values[i] = getDouble(key+"/"+i);
		return values;
	}
	
	public float getFloat(String key) {
		return getFloat(key, 0f);
	}
	public float getFloat(String key, float def) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			return parentNode.getFloat(getKey(key), def);
		}
		return def;
	}
	
	public float[] getFloatArray(String key) {
		int length = getInteger(key+ARRAY_LENGTH_KEY_SUFFIX, 0);
		float[] values = new float[length];
		for (int i=0;i<values.length;i++) values[i] = getFloat(key+"/"+i);
		return values;
	}
	
	public int getInteger(String key) {
		return getInteger(key, 0);
	}
	public int getInteger(String key, int def) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			return parentNode.getInt(getKey(key), def);
		}
		return def;
	}
	
	public int[] getIntegerArray(String key) {
		int length = getInteger(key+ARRAY_LENGTH_KEY_SUFFIX, 0);
		int[] values = new int[length];
		for (int i=0;i<values.length;i++) values[i] = getInteger(key+"/"+i);
		return values;
	}
	
	public long getLong(String key) {
		return getLong(key, 0l);
	}
	public long getLong(String key, long def) {
		Preferences parentNode = getParentNode(key);
		if (parentNode != null) {
			return parentNode.getLong(getKey(key), def);
		}
		return def;
	}
	
	public long[] getLongArray(String key) {
		int length = getInteger(key+ARRAY_LENGTH_KEY_SUFFIX, 0);
		long[] values = new long[length];
		for (int i=0;i<values.length;i++) values[i] = getLong(key+"/"+i);
		return values;
	}
	
	/**
	 * Each argument is a node path relative to the root. An empty string removes every child node
	 * and the root's own entries, while any other path removes that node's subtree only if it
	 * exists. Paths name nodes, so a plain entry such as one written by put("size", 3) is cleared
	 * only by the empty prefix. The first BackingStoreException stops the loop, and the remaining
	 * prefixes are skipped.
	 */
	public void deleteKeys(String... prefix) {
		if (rootNode != null) {
			try {
				for (String key : prefix) {
					if (key.isEmpty()) {
						rootNode.flush();
						for (String child : rootNode.childrenNames()) {
							Preferences childNode = rootNode.node(child);
							childNode.removeNode();
							// Flushing the removed node persists its deletion to the backing
							// store.
							childNode.flush();
							childNode = null;
						}
						// Removing the child nodes leaves the root's own entries in place, so
						// clear deletes those separately.
						rootNode.clear();
						rootNode.flush();
					} else {
						rootNode.flush();
						if (rootNode.nodeExists(key)) {
							Preferences keyPrefNode = rootNode.node(key);
							keyPrefNode.removeNode();
							keyPrefNode.flush();
							keyPrefNode = null;
						}
					}
				}
			}
			catch (BackingStoreException e) {
				Logger.getLogger(Persistence.class.getName()).log(Level.SEVERE, "Failed to remove keyset from backing store.", e);
			}
		} else {
			Logger.getLogger(Persistence.class.getName()).log(Level.WARNING, ROOT_NODE_MISSING);
		}
	}
	
	public void deleteKeys() {
		// With no arguments, clears everything under the root key.
		deleteKeys("");
	}
	
	/**
	 * Returns the slash-separated form produced in the constructor, not the dotted name that was
	 * passed in.
	 */
	public String getRootKey() {
		return rootKey;
	}

}
