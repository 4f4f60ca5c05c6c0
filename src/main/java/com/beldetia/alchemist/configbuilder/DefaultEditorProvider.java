/*
 * Reads the EditableWith annotation from the item's runtime class and returns one shared editor
 * per editor class, created with its no-argument constructor on first request and kept in a map.
 * Item classes that name the same editor class get the same instance. Unannotated classes and
 * failed instantiation both yield null.
 */
package com.beldetia.alchemist.configbuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides default editor instances for {@link Item}s having specified
 * {@link EditableWith} annotation.
 */
public class DefaultEditorProvider implements EditorProvider {

    private static final String LOG_MESSAGE_COULD_NOT_CREATE_EDITOR = "Could not create editor instance.";
    /**
     * Entries are added on first use and never removed, so each editor lives as long as this
     * provider.
     */
    protected final Map<Class<? extends Editor<? extends Item>>, Editor<? extends Item>> editorCache
            = new HashMap<Class<? extends Editor<? extends Item>>, Editor<? extends Item>>();

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Item> Editor<T> getEditor(T item) {

        // EditableWith is not marked @Inherited, so a subclass without its own annotation gets
        // null here.
        EditableWith editableWith = item.getClass().getAnnotation(EditableWith.class);
        if (editableWith != null) {
            Class<? extends Editor<? extends Item>> editorClass = editableWith.editor();

            if (editorCache.containsKey(editorClass)) {
                // The cast is unchecked; the cached editor is not verified against the item's
                // type.
                return (Editor<T>) editorCache.get(editorClass);
            }

            try {
                // Requires an accessible no-argument constructor; on failure nothing is cached, so
                // the next request tries again.
                Editor<? extends Item> editor = editorClass.newInstance();
                editorCache.put(editorClass, editor);
                return (Editor<T>) editor;
            } catch (InstantiationException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, LOG_MESSAGE_COULD_NOT_CREATE_EDITOR, e);
                return null;
            } catch (IllegalAccessException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, LOG_MESSAGE_COULD_NOT_CREATE_EDITOR, e);
                return null;
            }
        } else {
            return null;
        }
    }

}
