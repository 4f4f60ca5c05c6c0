/*
 * Edits a RemoveFragmentElement with a combo box for the method and three radio buttons for the
 * measure. Choosing a combo entry shows that method's description next to the combo and stores its
 * id in the element. A radio click stores "atomCount", "heavyAtomCount" or "molMass". initialize
 * reads the element's stored strings, ignoring case, and selects the matching widgets.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveFragmentElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class RemoveFragmentElementEditor extends AbstractConfigElementEditor {

    /**
     * One combo entry. toString returns the label, so the combo displays the label. equals
     * compares ids ignoring case, so "KeepLargest" equals "keepLargest".
     */
    private static final class Method {
        String id;
        String label;
        String tooltip;

        Method(String id, String label, String tooltip) {
            this.id = id;
            this.label = label;
            this.tooltip = tooltip;
        }

        public String toString() {
            return this.label;
        }

        public boolean equals(Object obj) {
            if (obj instanceof Method) {
                return id.equalsIgnoreCase(((Method) obj).id);
            } else {
                return super.equals(obj);
            }
        }

        public int hashCode() {
            return id.hashCode();
        }
    }

    private JComboBox methodCombo = null;

    private JRadioButton molMassRadio = null;

    private JRadioButton atomCountRadio = null;
    
    private JRadioButton heavyAtomCountRadio = null;

    private JLabel tooltipLabel = null;

    /**
     * Array order fixes the combo indexes. initialize maps the element's method id to index i
     * here, and entry 0 is what a new combo shows first.
     */
    private final Method[] METHOD_VALUES = new Method[] {
            new Method("keepLargest", "Keep largest", "Keep the largest fragment, remove all other"),
            new Method("keepSmallest", "Keep smallest", "Keep the smallest fragment, remove all other"),
            new Method("removeLargest", "Remove largest", "Remove the largest fragment, if there are more then one fragments"),
            new Method("removeSmallest", "Remove smallest", "Remove the smallest fragment, if there are more then one fragments") };

    /**
     * One action is shared by all three radios. Whichever radio was clicked, it reads the current
     * selection; when neither count radio is selected it falls through to "molMass". For example,
     * clicking the heavy-atom radio sets "heavyAtomCount".
     */
    private final Action SELECT_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -8885073095773905591L;

        public void actionPerformed(ActionEvent e) {
            if (getAtomCountRadio().isSelected())
                ((RemoveFragmentElement) getElement()).setMeasure("atomCount");
            else if (getHeavyAtomCountRadio().isSelected()){
                ((RemoveFragmentElement) getElement()).setMeasure("heavyAtomCount");
            }
            else
                ((RemoveFragmentElement) getElement()).setMeasure("molMass");
        }
    };

    /**
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#addComponents()
     */
    protected void addComponents() {
        CellConstraints cc = new CellConstraints();
        // Grouping keeps exactly one radio selected after a click, which lets SELECT_ACTION decide
        // from isSelected alone.
        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(getAtomCountRadio());
        radioButtonGroup.add(getMolMassRadio());
        radioButtonGroup.add(getHeavyAtomCountRadio());

        // The title spans columns 2 to 4. The combo sits in column 2, and the description label
        // sits in the growing column 4 beside it.
        mainPanel.add(getTitle(getElement().getTooltip()), cc.xyw(2, 2, 3));
        mainPanel.add(getMethodCombo(), cc.xy(2, 4));
        mainPanel.add(getTooltipLabel(), cc.xy(4, 4));
        mainPanel.add(getAtomCountRadio(), cc.xyw(2, 6, 3));
        mainPanel.add(getMolMassRadio(), cc.xyw(2, 8, 3));
        mainPanel.add(getHeavyAtomCountRadio(), cc.xyw(2, 10, 3));
    }

    /**
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#getMainLayout()
     */
    protected LayoutManager getMainLayout() {
        return new FormLayout("4dlu, default, 2dlu, fill:default:grow, 4dlu",
                              "4dlu, min, 2dlu, default, 2dlu, default, 2dlu, default, 2dlu, default, 4dlu");
    }

    /**
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#initialize()
     */
    protected void initialize() {
        super.initialize();
        // Matches the stored method id ignoring case. setSelectedIndex fires the combo's action
        // listener, which updates the description label and writes the id back. If no id matches,
        // the combo keeps its current entry. getMethod must not return null.
        for (int i = 0; i < METHOD_VALUES.length; i++)
            if (((RemoveFragmentElement) getElement()).getMethod().equalsIgnoreCase(METHOD_VALUES[i].id))
                getMethodCombo().setSelectedIndex(i);
        // Any measure other than "atomCount" or "heavyAtomCount", ignoring case, selects the
        // molecule-mass radio. These setSelected calls fire no action, so the element's measure is
        // not rewritten.
        if (((RemoveFragmentElement) getElement()).getMeasure().equalsIgnoreCase("atomCount"))
            getAtomCountRadio().setSelected(true);
        else if (((RemoveFragmentElement) getElement()).getMeasure().equalsIgnoreCase("heavyAtomCount"))
            getHeavyAtomCountRadio().setSelected(true);
        else
            getMolMassRadio().setSelected(true);
    }

    /**
     * This method initializes methodCombo
     * 
     * @return javax.swing.JComboBox
     */
    protected JComboBox getMethodCombo() {
        if (methodCombo == null) {
            methodCombo = new JComboBox(METHOD_VALUES);
            // On each selection the label shows the chosen method's description and the element
            // receives its id, for example "removeSmallest".
            methodCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    getTooltipLabel().setText(((Method) getMethodCombo().getSelectedItem()).tooltip);
                    ((RemoveFragmentElement) getElement()).setMethod(((Method) getMethodCombo().getSelectedItem()).id);
                }
            });
        }
        return methodCombo;
    }

    /**
     * This method initializes tooltipLabel
     * 
     * @return javax.swing.JLabel
     */
    protected JLabel getTooltipLabel() {
        if (tooltipLabel == null) {
            // Starts with the first method's description, matching a new combo, which selects
            // index 0.
            tooltipLabel = new JLabel(METHOD_VALUES[0].tooltip);
        }
        return tooltipLabel;
    }

    /**
     * This method initializes atomCountRadio
     * 
     * @return javax.swing.JRadioButton
     */
    protected JRadioButton getAtomCountRadio() {
        if (atomCountRadio == null) {
            atomCountRadio = new JRadioButton(SELECT_ACTION);
            atomCountRadio.setText("Depends on the number of atoms");
        }
        return atomCountRadio;
    }

    /**
     * This method initializes molMassRadio
     * 
     * @return javax.swing.JRadioButton
     */
    private JRadioButton getMolMassRadio() {
        if (molMassRadio == null) {
            molMassRadio = new JRadioButton(SELECT_ACTION);
            molMassRadio.setText("Depends on the molecule mass");
        }
        return molMassRadio;
    }
      /**
     * This method initializes heavyAtomCountRadio
     * 
     * @return javax.swing.JRadioButton
     */
    private JRadioButton getHeavyAtomCountRadio() {
        if (heavyAtomCountRadio == null) {
            heavyAtomCountRadio = new JRadioButton(SELECT_ACTION);
            heavyAtomCountRadio.setText("Depends on the number of heavy atoms");
        }
        return heavyAtomCountRadio;
    }

}
