package beldetia.marvin.sketch.swing.templates;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Chooses a template: gives the sketch panel the tool that places a copy of the template's
 * structure, cleaned as the behaviour of its set says (0 as defined, 1 in 2D, 2 in 3D). The icon
 * ({@link Action#SMALL_ICON}) and the large tooltip picture ("tooltipIcon") are drawn when first
 * asked for.
 */
public class TemplateAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final Template template;
    private final TemplateSet set;
    private SketchPanel panel;
    private TemplateDisplayOption displayOptions = new TemplateDisplayOption(24);

    /**
     * @param template the template
     * @param set its set (whose behaviour is used), or null to use the template's own
     * @param panel the sketch panel it works for
     */
    TemplateAction(Template template, TemplateSet set, SketchPanel panel) {
        this.template = template;
        this.set = set;
        this.panel = panel;
        // The abbreviation comes first and the molecule name is the fallback. With neither, the
        // name and the tooltip are empty.
        String name = Template.getAbbreviation(template.getMolecule());
        if (name == null) {
            name = template.getMolecule().getName();
        }
        putValue(Action.NAME, name != null ? name : "");
        putValue(Action.SHORT_DESCRIPTION, name != null ? name : "");
    }

    public Template getTemplate() {
        return template;
    }

    /** Sets how the icon is drawn; the icon is drawn again when next asked for. */
    public void setDisplayOptions(TemplateDisplayOption options) {
        displayOptions = options;
        // Clearing the stored icon makes getValue draw it again with the new options.
        super.putValue(Action.SMALL_ICON, null);
    }

    @Override
    public Object getValue(String key) {
        // Icons are drawn on the first request and kept among the action's values. Later requests
        // reuse them until they are cleared.
        if (Action.SMALL_ICON.equals(key) && super.getValue(key) == null) {
            super.putValue(key, TemplateIconFactory.getInstance().getIcon(template, displayOptions));
        } else if ("tooltipIcon".equals(key) && super.getValue(key) == null) {
            super.putValue(key, TemplateIconFactory.getInstance().getTooltipIcon(template, displayOptions));
        }
        return super.getValue(key);
    }

    /** Sets the panel the action places the template in. */
    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    /** Detaches the action from its panel, so it no longer acts on it. */
    public void unregister() {
        panel = null;
        putValue(Action.SELECTED_KEY, false);
    }

    public void actionPerformed(ActionEvent e) {
        // After unregister, choosing the template does nothing.
        if (panel == null) {
            return;
        }
        // The copy is cleaned and placed, so the template's own structure keeps its coordinates
        // and every placement gets a fresh copy.
        Molecule m = template.getMolecule().clone();
        // The set's behaviour wins over the template's own; the template's is used only for
        // toolbar actions made without a set.
        int behaviour = set != null ? set.getBehaviour() : template.getBehaviour();
        // Behaviour 0, or any value other than the two cleaning ones, places the structure as
        // stored.
        if (behaviour == TemplateHandler.PERFORM_2D_CLEAN) {
            Cleaner.clean(m, 2);
        } else if (behaviour == TemplateHandler.PERFORM_3D_CLEAN) {
            Cleaner.clean(m, 3);
        }
        panel.pressButton(SketchModeFactory.create(m, panel.getEditor(), panel), false);
        // Marks this action as the chosen one, so buttons bound to it show as selected until
        // unregister clears the mark.
        putValue(Action.SELECTED_KEY, true);
    }
}
