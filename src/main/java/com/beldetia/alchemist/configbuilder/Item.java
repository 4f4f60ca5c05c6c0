package com.beldetia.alchemist.configbuilder;

import java.beans.PropertyChangeSupport;

/**
 * A configuration entry whose data is held as named properties; the constants below are the common
 * keys.
 */
public interface Item {

	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String ICON = "icon";
	public static final String TAGS = "tags";
	public static final String DESCRIPTION = "description";
	/**
	 * Read as true when the value is Boolean true or a string parsing as true.
	 */
	public static final String RENAMABLE = "renamable";

	/**
	 * @param key
	 * @return The value of a property or null if no such property exists.
	 */
	Object getProperty(String key);

	/**
	 * 
	 * @param key
	 * @param value
	 *            If a property with the given key already exists then it is
	 *            replaced by the new value. Otherwise the new property is added
	 *            to the existing ones.
	 */
	void setProperty(String key, Object value);

	/**
	 * @param key
	 * @return true if this object has the given property, false otherwise.
	 */
	boolean hasProperty(String key);
	
	/**
	 * @return true if this is default item
	 */
	boolean isDefault();
	
	/**
	 * @return true if this item is valid
	 */
	boolean isValid();

	/**
	 * @return true if this item is enabled
	 */
	boolean isEnabled();

	/**
	 * @return true if this item is editable
	 */
	boolean isEditable();

	/**
	 * Creates a deep copy of the item. The field holding the properties must be
	 * a deep copy, but the property values can be either deep copies or
	 * references to the original ones.
	 * 
	 * @return A deep clone of the original object.
	 */
	Item cloneItem();
        
        /**
         * Listeners registered here receive an event each time setProperty changes a value.
         */
        PropertyChangeSupport getPropertyChangeSupport();

}
