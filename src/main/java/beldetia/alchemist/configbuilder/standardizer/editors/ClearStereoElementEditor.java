/*
 * Swing editor with three independent checkboxes that switch the clear-stereo options of a
 * ClearStereoElement on or off. One shared action compares the event source against the three
 * boxes and copies that box's new state into the matching flag. initialize loads the element's
 * three flags into the boxes, and addComponents stacks them under a title in a single column.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.ClearStereoElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;

/**
 * Editor for the <code>ClearStereoElement</code>.
 */
public class ClearStereoElementEditor extends AbstractConfigElementEditor {

    private JCheckBox tetrahedral = null;
    private JCheckBox doubleBond = null;
    private JCheckBox singleUpOrDownBond = null;

    /**
     * Creates an instance of <code>ClearStereoElementEditor</code>.
     */
    public ClearStereoElementEditor() {
        super();
    }

    /**
     * Shared by all three checkboxes. The source is compared by identity with the cached boxes,
     * and any source other than tetrahedral or double bond updates the up-or-down flag.
     */
    private final Action CHECK_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 2028118526376620271L;

        @Override
        public void actionPerformed(ActionEvent e) {

            // Identity comparison works because each getter returns the same cached instance after
            // its first call.
            if (e.getSource() == getTetrahedral()) {
                ((ClearStereoElement) getElement()).setTetrahedral(getTetrahedral().isSelected());
            } else if (e.getSource() == getDoubleBond()) {
                ((ClearStereoElement) getElement()).setDoubleBond(getDoubleBond().isSelected());
            } else {
                ((ClearStereoElement) getElement()).setSingleUpOrDownBond(getSingleUpOrDownBond().isSelected());
            }
        }
    };

    /**
     * Returns the tetrahedral stereo center checkbox.
     * 
     * @return tetrahedral stereo center checkbox
     */
    protected JCheckBox getTetrahedral() {
        if (tetrahedral == null) {

            // Created lazily from the shared action. The action has no name, so setText supplies
            // the label.
            tetrahedral = new JCheckBox(CHECK_ACTION);
            tetrahedral.setText("Tetrahedral stereo");
        }
        return tetrahedral;
    }

    /**
     * Returns the double bond stereo center checkbox.
     * 
     * @return double bond stereo center checkbox
     */
    protected JCheckBox getDoubleBond() {
        if (doubleBond == null) {

            doubleBond = new JCheckBox(CHECK_ACTION);
            doubleBond.setText("Double bond stereo");
        }
        return doubleBond;
    }

    /**
     * Returns the checkbox for converting up-or-down bonds to single bonds.
     * 
     * @return up-or-down bond conversion checkbox
     */
    protected JCheckBox getSingleUpOrDownBond() {
        if (singleUpOrDownBond == null) {

            singleUpOrDownBond = new JCheckBox(CHECK_ACTION);
            singleUpOrDownBond.setText("Convert tetrahedral up-or-down bonds (wiggly) to single bonds");
        }
        return singleUpOrDownBond;
    }

    /*
     (non-Javadoc)

     *
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#initialize()
     */
    @Override
    protected void initialize() {
        super.initialize();

        // setSelected does not fire an ActionEvent, so loading the element's flags here does not
        // write them back through CHECK_ACTION.
        getTetrahedral().setSelected(((ClearStereoElement) getElement()).isTetrahedral());
        getDoubleBond().setSelected(((ClearStereoElement) getElement()).isDoubleBond());
        getSingleUpOrDownBond().setSelected(((ClearStereoElement) getElement()).isSingleUpOrDownBond());
    }

    /*
     (non-Javadoc)

     *
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#addComponents()
     */
    @Override
    protected void addComponents() {
        CellConstraints cc = new CellConstraints();

        // The title text comes from the element's tooltip.
        mainPanel.add(getTitle(getElement().getTooltip()), cc.xy(2, 2));

        mainPanel.add(getTetrahedral(), cc.xy(2, 4));
        mainPanel.add(getDoubleBond(), cc.xy(2, 6));
        mainPanel.add(getSingleUpOrDownBond(), cc.xy(2, 8));
    }

    /*
     (non-Javadoc)

     *
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#getMainLayout()
     */
    @Override
    protected LayoutManager getMainLayout() {
        // There is one growing fill column between 4dlu margins. The title sits in row 2 and the
        // checkboxes in rows 4, 6 and 8, with 2dlu gaps between them.
        return new FormLayout(
                "4dlu, fill:default:grow, 4dlu",
                "4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu");
    }

}
