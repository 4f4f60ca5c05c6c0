/*
 * Swing editor that lets the user pick one of three aromatization styles for an AromatizeElement
 * and writes the choice back as a lowercase type string. The three radio buttons are created
 * lazily and share one action. When any of them fires, the action reads which button is selected
 * and stores "basic", "loose" or "general". initialize preselects the button that matches the
 * element's current type. addComponents puts the buttons in one exclusive group and stacks them
 * under a title in a single column.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.AromatizeElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * Editor for the <code>AromatizeElement</code>.
 */
public class AromatizeElementEditor extends AbstractConfigElementEditor {

    /**
     * Creates an instance of <code>AromatizeElementEditor</code>.
     */
    public AromatizeElementEditor() {
        super();
    }

    private JRadioButton basicRadio = null;
    private JRadioButton generalRadio = null;
    private JRadioButton looseRadio = null;

    /**
     * Shared by all three radio buttons, so it ignores the event source and reads selection state
     * instead. If neither basic nor loose is selected, the type falls through to "general".
     */
    private final Action SELECT_OPTION = new AbstractAction() {

        private static final long serialVersionUID = -5664685937296004975L;

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            if (getBasicRadio().isSelected()) {
                ((AromatizeElement) getElement()).setType("basic");
            } else if (getLooseRadio().isSelected()) {
                ((AromatizeElement) getElement()).setType("loose");
            } else {
                ((AromatizeElement) getElement()).setType("general");
            }
        }
    };

    /*
     (non-Javadoc)

     *
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#initialize()
     */
    @Override
    protected void initialize() {
        super.initialize();

        // The match is case-sensitive, so a stored "Basic" or any other unknown value preselects
        // the general button.
        if (((AromatizeElement) getElement()).getType().equals("basic")) {
            // setSelected does not fire an ActionEvent, so preselecting here does not run
            // SELECT_OPTION or rewrite the element's type.
            getBasicRadio().setSelected(true);
        } else if (((AromatizeElement) getElement()).getType().equals("loose")) {
            getLooseRadio().setSelected(true);
        } else {
            getGeneralRadio().setSelected(true);
        }
    }

    /**
     * Returns the basic style radio button.
     * 
     * @return basic style aromatization radio button
     */
    protected JRadioButton getBasicRadio() {
        // Built on first call from the shared action. The action has no name, so setText supplies
        // the label.
        if (basicRadio == null) {

            basicRadio = new JRadioButton(SELECT_OPTION);
            basicRadio.setText("Basic style aromatization");
        }
        return basicRadio;
    }

    /**
     * Returns the general style radio button.
     * 
     * @return general style aromatization radio button
     */
    private JRadioButton getGeneralRadio() {
        if (generalRadio == null) {

            generalRadio = new JRadioButton(SELECT_OPTION);
            generalRadio.setText("General style aromatization");
        }
        return generalRadio;
    }

    /**
     * Returns the loose style radio button.
     * 
     * @return loose style aromatization radio button
     */
    protected JRadioButton getLooseRadio() {
        if (looseRadio == null) {

            looseRadio = new JRadioButton(SELECT_OPTION);
            looseRadio.setText("Loose style aromatization");
        }
        return looseRadio;
    }

    /*
     (non-Javadoc)

     *
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#addComponents()
     */
    @Override
    protected void addComponents() {
        CellConstraints cc = new CellConstraints();

        // The group makes the three buttons mutually exclusive. Without it, several could be
        // selected at once, and the action's if-chain would quietly prefer basic, then loose.
        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(getBasicRadio());
        radioButtonGroup.add(getGeneralRadio());
        radioButtonGroup.add(getLooseRadio());

        mainPanel.add(getTitle(getElement().getTooltip()), cc.xy(2, 2));

        // On screen the order is general, basic, loose, unlike the order the action checks them
        // in. This is harmless because the group allows only one selection.
        mainPanel.add(getGeneralRadio(), cc.xy(2, 4));
        mainPanel.add(getBasicRadio(), cc.xy(2, 6));
        mainPanel.add(getLooseRadio(), cc.xy(2, 8));
    }

    /*
     (non-Javadoc)

     *
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#getMainLayout()
     */
    @Override
    protected LayoutManager getMainLayout() {
        // There is one growing fill column between 4dlu margins. The title sits in row 2 and the
        // radios in rows 4, 6 and 8, separated by 2dlu gap rows.
        return new FormLayout(
                "4dlu, fill:default:grow, 4dlu",
                "4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu");
    }
}
