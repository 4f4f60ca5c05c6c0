/*
 * Property editor for the "rendering" property that lists five human-readable style labels against
 * the values supplied by RenderingStyle.styles().
 */
package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.marvin.paint.constants.RenderingStyle;

public class RenderingEditor extends ListEditor {

    /**
     * Labels are paired with RenderingStyle.styles() by index, so reordering either side shows a
     * wrong label for a stored style.
     */
    private static String[] NAMES = new String[]{
            "Wireframe", "Wireframe with Knobs", "Sticks", "Balls & Sticks", "Spacefill"
    };

    /**
     * Creates a new instance of RenderingEditor
     */
    public RenderingEditor() {
        super("rendering", RenderingStyle.styles(), NAMES);
    }
}
