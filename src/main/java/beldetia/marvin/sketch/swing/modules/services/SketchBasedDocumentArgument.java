package beldetia.marvin.sketch.swing.modules.services;

import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;

/**
 * Dynamic service argument that supplies a copy of the sketch's whole document (the structure
 * with its graphical objects), so the service cannot alter the sketch.
 */
public class SketchBasedDocumentArgument extends DynamicArgument<SketchPanel, MDocument> {

    public SketchBasedDocumentArgument() {
        setType(MDocument.class);
    }

    @Override
    public MDocument evaluate(SketchPanel context) {
        // Each evaluation gets its own clone of the editor's document.
        return context.getEditor().getDocument().clone();
    }

    @Override
    public String toString() {
        return "SketchBasedDocument as " + MDocument.class.getName();
    }

    @Override
    public String getPlaceholderText() {
        return "<Document>";
    }

    @Override
    public boolean isValid() {
        // This argument has no settings of its own to check.
        return true;
    }
}
