/*
 * Supplies a molecule file view, the import file filters and an open-file accessory, and sets up a
 * chooser as an "Open file" dialog. setUpChooser registers the accessory as a property change
 * listener on the chooser, then selects the first filter matching the preferred format, or the
 * accept-all filter if none matches.
 */
package beldetia.common.swing.io.input.ui;

import beldetia.common.swing.io.ui.AbstractFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.ui.accessory.DefaultOpenMoleculeFileChooserAccessory;
import beldetia.common.swing.io.ui.filefilter.MoleculeFilterUtil;
import beldetia.common.swing.io.ui.fileview.DefaultMoleculeFileView;
import beldetia.common.swing.io.ui.fileview.MoleculeFileView;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.filechooser.FileFilter;

public class OpenFileChooserFactory extends AbstractFileChooserFactory {

	protected final String preferedFormat;
	protected final boolean withoutMolSelector;
	
	public OpenFileChooserFactory(String format) {
		this(format, false);
	}
	
	public OpenFileChooserFactory(String format, boolean withoutMolSelector) {
		this.withoutMolSelector = withoutMolSelector;
		// A null format becomes the text "All supported file formats", which is later compared
		// with both each filter's format and its description.
		preferedFormat = (format != null) ? format : "All supported file formats";
	}
	
	@Override
	protected MoleculeFileView createFileView() {
		return new DefaultMoleculeFileView();
	}
	
	@Override
	protected Collection<FileFilter> createFileFilters() {
		return MoleculeFilterUtil.generateImportMoleculeFileFilters();
	}
	
	@Override
	protected JComponent createAccessory() {
		return new DefaultOpenMoleculeFileChooserAccessory(withoutMolSelector);
	}

	@Override
	protected void setUpChooser(MoleculeFileChooserComposit chooser) {
		// 0: open dialog
		chooser.setDialogType(0);
		chooser.setDialogTitle("Open file");
		chooser.setApproveButtonText("Open");
		chooser.setApproveButtonMnemonic('O');
		// The accessory is notified of the chooser's property changes.
		chooser.addPropertyChangeListener(chooser.getMoleculeFileChooserAccessory());
		setPreferedFileFilterIFAvailable(chooser);
	}
	
	protected void setPreferedFileFilterIFAvailable(MoleculeFileChooserComposit chooser) {
		List<FileFilter> ffs = chooser.getFileFilters();
		boolean found = false;
		// The loop stops at the first match, so an earlier filter wins over a later one with the
		// same format or description.
		for (int i = 0; i < ffs.size() && !found; i++) {
			// Every filter in the list must be a MolFileFilter, or this cast throws
			// ClassCastException.
			MolFileFilter mff = (MolFileFilter)ffs.get(i);
			if((mff.getFormat().equals(preferedFormat)) || (mff.getDescription().equals(preferedFormat))) {
				chooser.setFileFilter(mff);
				found = true;
			}
		}
		// With no matching filter, the accept-all filter is used.
		if(!found) {
			chooser.setFileFilter(chooser.getAcceptAllFileFilter());
		}
	}

}
