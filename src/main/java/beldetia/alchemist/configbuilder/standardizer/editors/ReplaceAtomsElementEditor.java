/*
 * Edits a ReplaceAtomsElement by embedding the component of a ReplaceAtomsActionEditor below a
 * title. initialize hands the element's action to that editor, and addComponents places the
 * editor's component in the panel.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.ReplaceAtomsElement;
import beldetia.standardizer.actions.editors.ReplaceAtomsActionEditor;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;

import javax.swing.JLabel;

public class ReplaceAtomsElementEditor extends AbstractConfigElementEditor {

    /**
     * A single editor per instance: its component goes into the panel, and it receives the
     * element's action in initialize.
     */
    private final ReplaceAtomsActionEditor editor = new ReplaceAtomsActionEditor();;

    private JLabel titleLabel = null;

    /**
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#addComponents()
     */
    protected void addComponents() {
        CellConstraints cc = new CellConstraints();
        mainPanel.add(getTitleLabel(), cc.xy(2, 2));
        mainPanel.add(editor.getComponent(), cc.xy(2, 4));
    }

    /**
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#getMainLayout()
     */
    protected LayoutManager getMainLayout() {
        // One growing column between margins, so the embedded component is stretched to the panel
        // width.
        return new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu, min, 2dlu, min, 4dlu");
    }

    private JLabel getTitleLabel() {
        // Built once from the element's tooltip and reused afterwards.
        if (titleLabel == null)
            titleLabel = getTitle(getElement().getTooltip());
        return titleLabel;
    }

    /**
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#initialize()
     */
    protected void initialize() {
        super.initialize();
        // Passes the element's current action to the embedded editor after the base
        // initialization.
        editor.getEditorComponent(((ReplaceAtomsElement) getElement()).getAction());
    }
}
