package com.beldetia.alchemist.configbuilder;

/**
 * Provides {@link Editor}s for {@link Item}s. The implementation handles how it
 * can hold reference to an {@link Editor} instance.
 */
public interface EditorProvider {

	<T extends Item> Editor<T> getEditor(T item);
	
}
