/*
 * Represents one node of a CDX object tree: a numeric type, an id, a property map and links to its
 * parent, previous and next sibling, and first child. Children form a doubly linked sibling list
 * reached through firstChild and Next. dump walks that list depth-first to print the tree.
 * Builders such as CDXMLImport create nodes, link them with the setters and then store attribute
 * values through setProperty.
 */
package beldetia.marvin.io.formats.cdx;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CDXObject {
	private CDXObject prev;

	private CDXObject next;

	private CDXObject firstChild;

	/**
	 * Set to true only by setFirstChild, even when the child passed is null; nothing resets it.
	 */
	private boolean hasChild;

	private CDXObject parent;

	private int type;

	/**
	 * String keys are normalised both on write and on read, so "Text", "text" and " TEXT " all
	 * address one entry; other key types are matched by equals.
	 */
	private final Map<Object, Object> prop;

	/**
	 * Stays -1 until ID(int) or setID is called, so ID() returns "-1" for a node that was never
	 * given an id.
	 */
	private int id;

	public CDXObject() {
		prev = null;
		next = null;
		firstChild = null;
		hasChild = false;
		parent = null;
		type = 0;
		prop = new HashMap<Object, Object>();
		id = -1;
	}

	public CDXObject(int type) {
		prev = null;
		next = null;
		firstChild = null;
		hasChild = false;
		parent = null;
		this.type = type;
		prop = new HashMap<Object, Object>();
		id = -1;
	}

	public CDXObject(int type, CDXObject prev) {
		this.prev = prev;
		next = null;
		firstChild = null;
		hasChild = false;
		parent = null;
		this.type = type;
		prop = new HashMap<Object, Object>();
		id = -1;
	}

	public String ID() {
		return Integer.toString(id);
	}

	public void ID(int id) {
		this.id = id;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.ID(id);
	}

	public CDXObject Next() {
		return next;
	}

	public CDXObject Prev() {
		return prev;
	}

	public void setNext(CDXObject next) {
		this.next = next;
	}

	public void setPrev(CDXObject prev) {
		this.prev = prev;
	}

	public void setFirstChild(CDXObject child) {
		hasChild = true;
		firstChild = child;
	}

	public CDXObject firstChild() {
		return firstChild;
	}

	public boolean hasChild() {
		return hasChild;
	}

	public CDXObject Parent() {
		return parent;
	}

	public void setParent(CDXObject p) {
		parent = p;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int Type() {
		return type;
	}

	public Object Prop(Object p) {
		return Property(p);
	}

	public Object getProperty(Object p) {
		// Gives the same result as Property: null when the key is absent or is mapped to null.
		if (hasProp(p))
			return Property(p);
		else
			return null;
	}

	public Object Property(Object p) {
		if (p instanceof String) {
			// String keys are stored trimmed and lowercase
			String s = (String)p;
			if (prop.containsKey(s.trim().toLowerCase())) {
				return prop.get(s.trim().toLowerCase());
			}
			else
				return null;

		} else {
			// Not a String
			if (prop.containsKey(p)) {
				return prop.get(p);
			}
			else
				return null;
		}
	}

	public boolean hasProp(Object p) {
		if (p instanceof String) {
			// String keys are stored trimmed and lowercase
			String s = (String)p;
			if (prop.containsKey(s.trim().toLowerCase()))
				return true;
			else
				return false;
		} else {
			// Not a String
			if (prop.containsKey(p))
				return true;
			else
				return false;
		}
	}

	public void setProperty(Object prop, Object value) {
		if (prop instanceof String) {
			// String, save as lowercase trimmed key
			String s = (String)prop;
			this.prop.put(s.trim().toLowerCase(), value);
		} else
			this.prop.put(prop, value);
	}

	/**
	 * Concatenates onto the existing value, which must be a String or the cast throws
	 * ClassCastException. For example, appending "b" to "a" stores "ab", and a missing key just
	 * stores the value.
	 */
	public void appendProperty(Object prop, String value) {
		if (hasProp(prop)) {
			String p = (String)getProperty(prop);
			setProperty(prop, p + value);
		} else {
			setProperty(prop, value);
		}
	}

	@Override
	public String toString() {
		String s = "";
		// A node with a parent prints its type in hex, its id and the parent's type; a parentless
		// node prints its type in decimal and no id.
		if (parent != null) {
			s += "Type: " + Integer.toHexString(type) + " Id: " + id + " Parent: "
					+ Integer.toHexString(parent.type) + "\n";
		} else {
			s += "Type: " + type + " Parent: null\n";
		}
		// Lets print out the property set..
		Set<Object> keySet = prop.keySet();

		Object[] keys = keySet.toArray();

		for (int i = 0; i < prop.size(); i++) {
			s += keys[i] + ": " + prop.get(keys[i]) + " ";
		}
		s += "\n";
		return s;
	}

	public static String dump(CDXObject o) {
		StringBuilder sb = new StringBuilder();
		dump(o, sb);
		return sb.toString();
	}
	
	/**
	 * Pre-order walk: a node's own line comes before each of its children, and no indentation
	 * marks depth.
	 */
	private static void dump(CDXObject o, StringBuilder sb) {
		sb.append(o.toString());
		if (o.hasChild()) {
			for (CDXObject c = o.firstChild(); c != null; c = c.Next()) {
				dump(c, sb);
			}
		}
	}
}
