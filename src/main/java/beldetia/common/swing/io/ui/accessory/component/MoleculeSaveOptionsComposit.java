/*
 * Combines a structure-choice panel and a save-type panel, stacked with a separator between them,
 * into one save-options component. Property changes are routed by name: a selected-file change
 * goes to both parts, a fragment-count change goes only to the structure part, and any other event
 * raised by either part is re-fired from this panel. Queries and setters delegate to whichever
 * part owns that setting. The advanced flag is not handled here; both advanced methods throw.
 */
package beldetia.common.swing.io.ui.accessory.component;

import beldetia.common.swing.io.ui.accessory.output.MoleculeFileChooserOutputAccessory;
import beldetia.common.swing.io.util.SaveStructure;
import beldetia.common.swing.io.util.SaveType;

import java.beans.PropertyChangeEvent;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class MoleculeSaveOptionsComposit extends JPanel implements MoleculeFileChooserOutputAccessory{

	private static final long serialVersionUID = 484675329832364771L;

	/**
	 * Part of the component which handle structure saving types.
	 */
	private MoleculeSaveStructureOptions structure = getStructureOptions();

	/**
	 * Part of the component to handle save possible save type ( rewriting, appending ) if possible.
	 */
	private MoleculeSaveTypeOptions saveType = new MoleculeSaveTypeOptions();

	/**
	 * Separator between structure menu and save type menu.
	 */
	private JSeparator separator = new JSeparator();
	
	public MoleculeSaveOptionsComposit(){
		this.setLayout(new GroupLayout(this));
		
		GroupLayout layout = (GroupLayout)this.getLayout();
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		// Vertically the three children are stacked in order; horizontally they share one parallel
		// group, so they line up on the same column.
		layout.setVerticalGroup(layout.createSequentialGroup().addComponent(this.structure).addComponent(this.separator).addComponent(this.saveType));
		layout.setHorizontalGroup(layout.createParallelGroup().addComponent(this.structure).addComponent(this.separator).addComponent(this.saveType));
		
		// Listening to both parts is what lets propertyChange re-fire their events.
		this.structure.addPropertyChangeListener(this);
		this.saveType.addPropertyChangeListener(this);
	}
	
	/**
	 * Method to gain the part of the component which handle structure saving types.
	 * @return MoleculeSaveStructureOptions to handle structure saving types.
	 */
	protected MoleculeSaveStructureOptions getStructureOptions() {
		// Called from a field initializer, so an override runs before this constructor's body and
		// before any subclass field is initialized.
		return new MoleculeSaveStructureOptions();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// A new file selection affects both the structure choices and the overwrite/append choice.
		if (evt.getPropertyName().equals("SelectedFileChangedProperty")) {
			this.structure.propertyChange(evt);
			this.saveType.propertyChange(evt);
		}else if (evt.getPropertyName().equals("fragCountChange")) {
			this.structure.propertyChange(evt);
		} else if (evt.getSource() == this.structure || evt.getSource() == this.saveType) {
			// The event is re-fired with the same name and values so listeners of this panel see
			// the child's change; events from other sources with other names are dropped.
			this.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
		}
	}

	@Override
	public SaveStructure getStructuryType() {
		return this.structure.getStructureType();
	}

	@Override
	public SaveType getSaveType() {
		return this.saveType.getSaveType();
	}

	@Override
	public int getFragCount() {
		return this.structure.getFragCount();
	}

	@Override
	public boolean isAppendPossible() {
		return this.saveType.isAppendPossible();
	}
	
	@Override
	public void setPreferredSaveType(SaveType prefered){
		// The preferred type is passed as-is to the save-type part.
		this.saveType.setPreferredType(prefered);
	}

	@Override
	public boolean isAdvanced() {
	    // Callers must take the advanced flag from DefaultSaveMoleculeAccessory, which keeps it in
	    // its own checkbox and does not call these methods.
	    throw new UnsupportedOperationException("This method was removed from this component's responsibilities");
	}

	@Override
	public void setAdvanced(boolean advanced) {
	    throw new UnsupportedOperationException("This method was removed from this component's responsibilities");
    }
	
	@Override
	public void setSpecialMolecule(boolean isSpecial){
		this.structure.setSpecialMolecule(isSpecial);
	}
}
