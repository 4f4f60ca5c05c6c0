/*
 * Provides a file-chooser accessory for saving molecule files: an "Advanced" checkbox sits above a
 * MoleculeTabComponent with one "Saving method" tab. The checkbox decides whether the tab
 * component is visible, first at the panel's first resize and then on each click. Only the
 * file-selection and fragment-count events are passed down into the tabs. Each save-option getter
 * and setter looks up that tab by title and casts it to MoleculeSaveOptionsComposit, so the tab
 * must be of that type.
 */
package beldetia.common.swing.io.ui.accessory;

import beldetia.common.swing.io.ui.accessory.component.MoleculeSaveOptionsComposit;
import beldetia.common.swing.io.ui.accessory.component.MoleculeTabComponent;
import beldetia.common.swing.io.ui.accessory.output.MoleculeFileChooserOutputAccessory;
import beldetia.common.swing.io.util.SaveStructure;
import beldetia.common.swing.io.util.SaveType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 *  Creates a default BeldeTia JFileChooser Accessory for saving Molecule files.
 */
public class DefaultSaveMoleculeAccessory extends JPanel
        implements MoleculeFileChooserOutputAccessory {

	/**
	 * Name of the saving method tab.
	 */
    public static final String SAVING_METHOD = "Saving method";

    private static final long serialVersionUID = 5103150579675813734L;

    /**
	 * Tab component which handle the accessory.
	 */
    private MoleculeTabComponent mtc = new MoleculeTabComponent();
    
    /**
     * Starts unchecked, so the saving-method tab is hidden after the first resize unless
     * setAdvanced(true) was called before it.
     */
    private JCheckBox advanced = new JCheckBox("Advanced", false);

    /**
     * Creates a BeldeTia JFileChooser Accessory for saving Molecule files.
     */
    public DefaultSaveMoleculeAccessory() {
        this.setLayout(new GroupLayout(this));
        // getSaveMethodPanel is called from the constructor, so an override runs before the
        // subclass's own fields are set, and it must return a MoleculeSaveOptionsComposit or every
        // delegating method below throws ClassCastException.
        this.mtc.addTab(SAVING_METHOD, getSaveMethodPanel());

        GroupLayout gl = (GroupLayout) this.getLayout();
        gl.setAutoCreateContainerGaps(true);
        gl.setAutoCreateGaps(true);
        // TRAILING alignment puts the checkbox at the right edge above the tab component.
        gl.setHorizontalGroup(gl.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(this.advanced).addComponent(this.mtc));
        gl.setVerticalGroup(gl.createSequentialGroup().addComponent(this.advanced).addComponent(this.mtc));

        // Events from the tab component reach propertyChange, but only the two names checked there
        // are acted on; nothing is re-fired from this panel.
        this.mtc.addPropertyChangeListener(this);
        this.advanced.addActionListener(new AdvancedActionListener(this));
        // InitSupport applies the checkbox state once, at the first resize.
        this.addComponentListener(new InitSupport(this));
    }

    /**
     * Method to gain the main panel of the save method(essentially the content of the tab)
     * @return the panel for the save methods.
     */
    protected JPanel getSaveMethodPanel() {
        return new MoleculeSaveOptionsComposit();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any other property name, including events raised by the tab component itself, is
        // dropped.
        if (evt.getPropertyName().equals("SelectedFileChangedProperty") || evt.getPropertyName().equals("fragCountChange")) {
            this.mtc.propertyChange(evt);
        }
    }

    @Override
    public SaveStructure getStructuryType() {
        return ((MoleculeSaveOptionsComposit) this.mtc.getComponentByTitle(SAVING_METHOD)).getStructuryType();
    }

    @Override
    public SaveType getSaveType() {
        return ((MoleculeSaveOptionsComposit) this.mtc.getComponentByTitle(SAVING_METHOD)).getSaveType();
    }

    @Override
    public int getFragCount() {
        return ((MoleculeSaveOptionsComposit) this.mtc.getComponentByTitle(SAVING_METHOD)).getFragCount();
    }

    @Override
    public boolean isAppendPossible() {
        return ((MoleculeSaveOptionsComposit) this.mtc.getComponentByTitle(SAVING_METHOD)).isAppendPossible();
    }

	@Override
	public void setPreferredSaveType(SaveType saveType) {
		((MoleculeSaveOptionsComposit) this.mtc.getComponentByTitle(SAVING_METHOD)).setPreferredSaveType(saveType);
	}

	@Override
	public void setAdvanced(boolean advanced) {
		// setSelected fires no ActionEvent, so AdvancedActionListener does not run; the tab's
		// visibility follows this value only through InitSupport at the first resize or through a
		// later click.
		this.advanced.setSelected(advanced);
	}

	@Override
	public boolean isAdvanced() {
		return advanced.isSelected();
	}
	
	/**
	 * Class to handle the proper visibility of the tabs 
	 * once the component is first resized.
	 */
	private static class InitSupport extends ComponentAdapter{
		private final DefaultSaveMoleculeAccessory dsma;
		
		public InitSupport(DefaultSaveMoleculeAccessory dsma){
			this.dsma = dsma;
		}
		
		@Override
		public void componentResized(ComponentEvent e){
			// The first resize applies the checkbox state to the tab component.
			dsma.mtc.setVisible(dsma.advanced.isSelected());
			// Removing itself makes later resizes leave the visibility alone, so they do not undo
			// the user's clicks.
			dsma.removeComponentListener(this);
		}
	}
	
	/**
	 * Class to set tab visibility with checkbox value.
	 */
	private static class AdvancedActionListener implements ActionListener{
		private final DefaultSaveMoleculeAccessory dsma;
		
		public AdvancedActionListener(DefaultSaveMoleculeAccessory dsma){
			this.dsma = dsma;
		}
		@Override
		public void actionPerformed(ActionEvent e){
			// Each click makes the tab component's visibility match the checkbox.
			this.dsma.mtc.setVisible(dsma.advanced.isSelected());
		}
	}

	/**
	 * Passes the flag to the structure options, where a true value disables the multi-structure
	 * choices.
	 */
	@Override
	public void setSpecialMolecule(boolean isSpecial) {
		((MoleculeSaveOptionsComposit) this.mtc.getComponentByTitle(SAVING_METHOD)).setSpecialMolecule(isSpecial);
	}
}
