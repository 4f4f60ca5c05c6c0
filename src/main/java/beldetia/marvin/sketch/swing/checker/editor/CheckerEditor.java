package beldetia.marvin.sketch.swing.checker.editor;

import beldetia.checkers.StructureChecker;

import java.awt.Component;

/**
 * Edits the settings of a structure checker; an implementation is named by the checker's
 * descriptor and made with its no-argument constructor.
 */
public interface CheckerEditor {

    /** The component editing the checker's settings. */
    Component getEditorComponent(StructureChecker checker);

    /** A short text of the checker's current settings, or null if there is nothing to tell. */
    String getConfigurationInfo(StructureChecker checker);
}
