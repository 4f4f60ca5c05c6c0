/*
 * Keeps an item's properties in a hash map and announces each setProperty through a Swing property
 * change support whose source is the item. clone gives the copy its own map and its own change
 * support, so the copy starts with no listeners while the property values themselves are shared by
 * reference; cloneItem wraps this and returns null after logging a warning if cloning fails.
 */
package com.beldetia.alchemist.configbuilder;

import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Abstract implementation of the {@link Item} interface with property change
 * support.
 */
public abstract class AbstractItem implements Item, Cloneable  {
	protected Map<String, Object> properties = null;
	protected PropertyChangeSupport propertyChangeSupport = null;
	
	protected AbstractItem() {
		this.properties = new HashMap<String, Object>();
		this.propertyChangeSupport=new SwingPropertyChangeSupport(this);
	}

	@Override
	public void setProperty(String key, Object value) {
		// The old value is read first so the event carries both; firePropertyChange sends nothing
		// when old and new are equal and non-null.
		Object oldValue=properties.get(key);
		properties.put(key, value);
		propertyChangeSupport.firePropertyChange(key, oldValue, value);
	}

	@Override
	public boolean hasProperty(String key) {
		return properties.containsKey(key);
	}

	@Override
	public Object getProperty(String key) {
		return properties.get(key);
	}

	@Override
	public AbstractItem cloneItem() {
		AbstractItem clone = null;
		// On CloneNotSupportedException a warning is logged and null is returned, so callers must
		// handle null.
		try {
			clone = clone();
		} catch (CloneNotSupportedException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, "Configuration Item not supports cloning!");
		}
		return clone;
	}
	
	@Override
	public AbstractItem clone() throws CloneNotSupportedException {
		AbstractItem item = (AbstractItem) super.clone();
		// The copy gets a fresh map so later puts on either item do not affect the other; values
		// are copied as references.
		item.properties = new HashMap<String, Object>();
		for (String key : this.properties.keySet()) {
			item.properties.put(key, this.properties.get(key));
		}
		// A new support bound to the clone makes it the event source and drops the original's
		// listeners.
		item.propertyChangeSupport = new SwingPropertyChangeSupport(item);

		return item;
	}

	@Override
	public PropertyChangeSupport getPropertyChangeSupport(){
		return propertyChangeSupport;
	}
	
}
