/*
 * Offers three mutually exclusive ways to save structures (together, separately in one file, into
 * separate files) and an info button that lists existing files the split save would overwrite.
 * Selected-file and fragment-count events drive which radio buttons are enabled: the file's
 * extension is looked up as a format, and the result is combined with the fragment count and the
 * special-molecule flag. The overwrite message is rebuilt on each non-null file selection and
 * shown on the info button's click. getStructureType turns the selected, enabled button into a
 * SaveStructure value.
 */
package beldetia.common.swing.io.ui.accessory.component;

import beldetia.common.swing.io.util.FileUtil;
import beldetia.common.swing.io.util.SaveStructure;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Structure options for the Save molecule File Chooser Component.
 */
public class MoleculeSaveStructureOptions extends JPanel implements PropertyChangeListener, ActionListener {
	private static final long serialVersionUID = -5363562835341390081L;
	
	/**
	 * Starts at 1 and changes only on fragCountChange; while it is below 2, enableOptions does
	 * nothing and disableOptions turns off both multi-structure buttons.
	 */
	private int fragCount = 1;
	
	/**
	 * Set only through setSpecialMolecule; while true, enableOptions never enables anything and
	 * disableOptions turns off both multi-structure buttons.
	 */
	private boolean isSpecialMolecule = false;
	
	protected final JRadioButton saveAsOneStructure = new JRadioButton("All structures TOGETHER", true);
	
	protected final JRadioButton saveAsMultipleStructure = new JRadioButton("All structures SEPARATELY", false);
	
	protected final JRadioButton saveAsStructuresInSeparatedFiles = new JRadioButton("Into SEPARATE FILES", false);
	
	/**
	 * The group keeps at most one button selected, which getStructureType depends on when checking
	 * them in order.
	 */
	protected final ButtonGroup buttonGroup = new ButtonGroup();
	
	private final JButton overwriteInfoButton = new JButton();
	
	/**
	 * Stays empty until the first non-null file selection, and is then replaced on each one.
	 */
	private String overwriteInfo = "";

	/**
	 * Makes a new instance with its basic state.
	 */
	public MoleculeSaveStructureOptions() {
		// Both steps are protected and overridable and run from the constructor, so overrides run
		// before a subclass's fields are set.
		this.setupButtons();
		this.setupLayout();
	}

	/**
	 * Sets the behavior of the components buttons.
	 */
	protected void setupButtons() {
		this.buttonGroup.add(this.saveAsOneStructure);
		this.buttonGroup.add(this.saveAsMultipleStructure);
		this.buttonGroup.add(this.saveAsStructuresInSeparatedFiles);
		// "Together" is the initial choice, and it maps to SingleMolecule.
		this.saveAsOneStructure.setSelected(true);

		// Info system added
		this.overwriteInfoButton.setIcon(new ImageIcon(this.getClass().getResource("/com/beldetia/icons/common/info16.png")));
		// actionPerformed checks the event source, so this listener only reacts to the info
		// button.
		this.overwriteInfoButton.addActionListener(this);
		// Adds 8 pixels to each icon dimension; for example, a 16×16 icon gives a 24×24 button.
		this.overwriteInfoButton.setPreferredSize(new Dimension(this.overwriteInfoButton.getIcon().getIconWidth() + 8, this.overwriteInfoButton.getIcon().getIconHeight() + 8));
		this.overwriteInfoButton.setToolTipText("Click to see which files will be overwritten with this option.");

		// Set tool tip texts
		this.saveAsOneStructure.setToolTipText("<html>Save as a single file<br />containing all structures together.</html>");
		this.saveAsMultipleStructure.setToolTipText("<html>Save as a single file<br />containing all structures separately.</html>");
		this.saveAsStructuresInSeparatedFiles.setToolTipText("<html>Each structure will be saved<br />into a separate file.</html>");
	}

	/**
	 * Constructs the layout of the components visible area.
	 */
	protected void setupLayout() {
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);

		// The first two radio buttons each take a row, and the third shares its row with the info
		// button.
		layout.setHorizontalGroup(layout.createParallelGroup()
		        .addComponent(this.saveAsOneStructure)
		        .addComponent(this.saveAsMultipleStructure)
		        .addGroup(layout.createSequentialGroup()
		                .addComponent(this.saveAsStructuresInSeparatedFiles)
		                .addComponent(this.overwriteInfoButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
		        ));

		// CENTER alignment lines the info button up with the middle of the separate-files radio
		// button.
		layout.setVerticalGroup(layout.createSequentialGroup()
		        .addComponent(this.saveAsOneStructure)
		        .addComponent(this.saveAsMultipleStructure)
		        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
		                .addComponent(this.saveAsStructuresInSeparatedFiles)
		                .addComponent(this.overwriteInfoButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
		        ));
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("SelectedFileChangedProperty")) {
			File file = (File) evt.getNewValue();
			// With no file there is no format to check, so enabling depends only on fragCount and
			// the special flag.
			if (null == file) {// no file selected
				this.enableOptions();
			} else {
				// The format comes from the name's last dot-separated part; null means there is no
				// extension or no matching format.
				MFileFormat mff = this.getProperMFileFormat(file);
				// overwriting info
				this.generateOverwriteInfo(file);

				// Options are enabled only when a format was found and bit 2048 of its flags is
				// set; in every other case they are disabled.
				if (null != mff && mff.isFlagSet(2048L)) {
					this.enableOptions();
				} else {
					this.disableOptions();
				}
			}
		} else if(evt.getPropertyName().equals("fragCountChange")){
			// The new value must be an Integer; a count of 2 or more enables nothing here, since
			// enabling happens only on the next file selection.
			this.fragCount = (Integer) evt.getNewValue();
			if(this.fragCount < 2){
				this.disableOptions();
			}
		}
	}

	protected MFileFormat getProperMFileFormat(File file) {
		// For example, "a.b.sdf" splits into three parts and gives "sdf", "name" and "name." split
		// into one part and give null, and ".sdf" splits into an empty part and "sdf".
		String[] fileSpitls = file.getName().split("\\.");
		if (fileSpitls.length > 1) {
			return MFileFormatUtil.getFormat(fileSpitls[fileSpitls.length - 1]);
		}
		return null;
	}

	/**
	 * Enable the many molecule options, but only if more than one fragment is present
	 * and the molecule is not special.
	 */
	private void enableOptions() {
		// Example: fragCount 3 and not special enables both buttons; fragCount 1 leaves them as
		// they were.
		if (this.fragCount > 1 && !this.isSpecialMolecule) {
			this.saveAsMultipleStructure.setEnabled(true);
			this.saveAsStructuresInSeparatedFiles.setEnabled(true);
		}
	}

	/**
	 * Disable the multiple molecule option; the separate files option is disabled
	 * only if there is a single fragment or the molecule is special.
	 */
	private void disableOptions() {
		// Example: fragCount 3 with a format lacking the flag disables only "separately", so
		// "separate files" keeps its current state.
		this.saveAsMultipleStructure.setEnabled(false);
		if (this.fragCount < 2 || this.isSpecialMolecule) {
			this.saveAsStructuresInSeparatedFiles.setEnabled(false);
		}
	}
	
	/**
	 * Create a message where the overwriting files are enumerated.
	 * @param file The base file which will be counter separated.
	 */
	private void generateOverwriteInfo(File file) {
		StringBuilder frameBuilder = new StringBuilder();
		StringBuilder bodyBuilder = new StringBuilder();
		
		// Uses the fragCount current at selection time; a later fragCountChange does not rebuild
		// the message.
		List<File> files = FileUtil.getFileList(file.getAbsolutePath(), this.fragCount);
		
		for(File f : files){
			// Only files that already exist are listed, because only those would be overwritten.
			if(f.exists()){
				bodyBuilder.append(f.getName());
				bodyBuilder.append("<br />");
			}
		}
		
		String body = bodyBuilder.toString();

		// An empty body means none of the listed files exist yet.
		if (body.length() != 0) {
			frameBuilder.append("<html><b>These files will be overwritten with this option</b>:<br /><br />");
			frameBuilder.append(body);
			frameBuilder.append("</html>");
		} else {
			frameBuilder.append("No file will be overwritten with this option.");
		}

		this.overwriteInfo = frameBuilder.toString();
	}
	
	@Override
	public void actionPerformed(ActionEvent e){
		if(e.getSource() == this.overwriteInfoButton){
			JOptionPane.showMessageDialog(this, this.overwriteInfo);
		}
	}

	public SaveStructure getStructureType() {
		if (this.saveAsOneStructure.isSelected()) {
			return SaveStructure.SingleMolecule;
		} else if (this.saveAsMultipleStructure.isSelected()) {
			// A selected but disabled "separately" button is reported as SingleMolecule.
			if (this.saveAsMultipleStructure.isEnabled()) {
				return SaveStructure.MultipleMolecule;
			} else {
				return SaveStructure.SingleMolecule;
			}
		} else if (this.saveAsStructuresInSeparatedFiles.isSelected()) {
			// This branch does not check whether the button is enabled.
			return SaveStructure.MultippleFile;
		}
		// Reached only when no button in the group is selected.
		return null;
	}
	
	public int getFragCount(){
		return this.fragCount;
	}
	
	public void setSpecialMolecule(boolean isSpecial){
		this.isSpecialMolecule = isSpecial;
		// Only a true value changes the buttons; setting false enables nothing until the next file
		// selection calls enableOptions.
		if(this.isSpecialMolecule){
			this.disableOptions();
		}
	}
}
