/*
 * Provides a file-chooser accessory for opening molecule files, built as one MoleculeTabComponent
 * with a single "Preview" tab holding a MoleculeViewComponent. Property changes flow both ways:
 * events raised by the tab component are re-fired from this panel, and events from any other
 * source are pushed down into the tabs. Each selection query looks up the Preview tab by title,
 * casts it to MoleculeFileChooserInputAccessory and returns its answer.
 */
package beldetia.common.swing.io.ui.accessory;

import beldetia.common.swing.io.ui.accessory.component.MoleculeTabComponent;
import beldetia.common.swing.io.ui.accessory.component.MoleculeViewComponent;
import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;

import java.beans.PropertyChangeEvent;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

/**
 * Creates a default BeldeTia JFileChooser Accessory for opening Molecule files.
 *
 */
public class DefaultOpenMoleculeFileChooserAccessory extends JPanel 
	implements MoleculeFileChooserInputAccessory{
	/**
	 * Name of the preview tab
	 */
	public static final String PREVIEW = "Preview";
	
	private static final long serialVersionUID = 4284720492120062455L;

	/**
	 * Tab component which handle the accessory
	 */
	private MoleculeTabComponent mtc = new MoleculeTabComponent();

	/**
	 * Creates a BeldeTia JFileChooser Accessory for reading Molecule files.
	 * 
	 * @param withoutMolSelector Set to true if you don't want to display molecule number selector.
	 */
	public DefaultOpenMoleculeFileChooserAccessory(boolean withoutMolSelector) {
		// The four query methods find this tab by the PREVIEW title and cast it, so renaming the
		// tab or adding a component that does not implement MoleculeFileChooserInputAccessory
		// makes them fail.
		mtc.addTab(PREVIEW, new MoleculeViewComponent(true, withoutMolSelector));
		
		this.setLayout(new GroupLayout(this));
		// The layout must be installed first, because it is read back through getLayout and cast.
		GroupLayout layout = (GroupLayout)this.getLayout();
		
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		// The tab component is the only child on both axes, so it fills the panel.
		layout.setHorizontalGroup(layout.createSequentialGroup().addComponent(this.mtc));
		layout.setVerticalGroup(layout.createSequentialGroup().addComponent(this.mtc));
		
		mtc.addPropertyChangeListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Checking the source keeps the tab component's own events from being echoed back into it.
		if(evt.getSource() == this.mtc) {
			this.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
		}else{
			this.mtc.propertyChange(evt);
		}
	}

	@Override
	public int[] getSelectedStructureIndicies() {
		return ((MoleculeFileChooserInputAccessory)mtc.getComponentByTitle(PREVIEW)).getSelectedStructureIndicies();
	}

	@Override
	public void setAllMoleculeSelected() {
		((MoleculeFileChooserInputAccessory)mtc.getComponentByTitle(PREVIEW)).setAllMoleculeSelected();
	}

	@Override
	public boolean isSelected() {
		return ((MoleculeFileChooserInputAccessory)mtc.getComponentByTitle(PREVIEW)).isSelected();
	}

	@Override
	public int getNumberOfMolecules() {
		return ((MoleculeFileChooserInputAccessory)mtc.getComponentByTitle(PREVIEW)).getNumberOfMolecules();
	}
}
