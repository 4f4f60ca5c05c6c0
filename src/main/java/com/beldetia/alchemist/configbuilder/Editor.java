package com.beldetia.alchemist.configbuilder;

import java.awt.Component;

/**
 * An {@link Editor} can show an editor {@link Component} for a particular
 * {@link Item} type.
 */
public interface Editor<T extends Item> {

	/**
	 * Creates {@link Component} for specified {@link Item} and returns it. This
	 * method may be called multiple times for the same {@link Editor} or same
	 * {@link Component} with other {@link Item}s.
	 */
	Component getEditorComponent(T item);
	
}
