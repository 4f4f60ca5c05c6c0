package com.beldetia.alchemist.standardizer;

import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.actions.editors.ActionEditor;
import beldetia.standardizer.actions.editors.StandardizerActionEditorInstanceProvider;

import com.beldetia.alchemist.configbuilder.AbstractEditor;
import com.jgoodies.forms.layout.CellConstraints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * {@link StandardizerActionWrapper} specific editor implementation.
 * Delegates editing tasks to standardizer specific {@link ActionEditor}
 * instances provided by
 * {@link StandardizerActionEditorInstanceProvider#getEditor(StandardizerAction)}.
 *
 */
public class StandardizerActionWrapperEditor extends AbstractEditor<StandardizerActionWrapper> {

    /** Edited actionWrapper currently attached to the editor instance. */
    private StandardizerActionWrapper actionWrapper = null;

    /** Standardizer specific {@link JComponent} provided by
     * {@link ActionEditor#getEditorComponent(StandardizerAction)} */
    private JComponent editorComponent = null;

    /** Constraints for placing the editor component on the panel */
    private static final CellConstraints CC = new CellConstraints();

    @Override
    protected JComponent getEditorComponent() {
        return editorComponent;
    }

    @Override
    protected void prepareEditor(StandardizerActionWrapper item) {
        this.actionWrapper = item;
        ActionEditor<StandardizerAction> editor
                = StandardizerActionEditorInstanceProvider.getEditor(item.getStandardizerAction());
        // Falls back to the default editor when no action-specific one exists.
        if (editor == null) { //try to pick a default editor
            editor = StandardizerActionEditorInstanceProvider.getDefaultEditor();
        }
        if (editor != null) {
            // Removes the previous component so only one editor sits in the panel cell.
            if (editorComponent != null) {
                getMainPanel().remove(editorComponent);
            }
            editorComponent = editor.getEditorComponent(item.getStandardizerAction());
            editorComponent.setBorder(BorderFactory.createEmptyBorder(1, 4, 4, 4));
            getMainPanel().add(editorComponent, CC.xy(1, 3));
        } else {
            // With no editor at all, getEditorComponent returns null.
            this.editorComponent = null;
        }
    }

    @Override
    protected void setItemName(String name) {
        super.setItemName(name);
        // Only renamable wrappers push the new name into the descriptor, as both name and id.
        if (actionWrapper != null && isRenamable(actionWrapper)) {
            actionWrapper.getStandardizerAction().getDescriptor().setName(name);
            actionWrapper.getStandardizerAction().getDescriptor().setId(name);
        }
    }

}
