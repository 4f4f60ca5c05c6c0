package beldetia.common.swing.io.ui.accessory.component;

import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;
import beldetia.common.util.IntRange;
import beldetia.formats.MolImporter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *
 *  Molecule importing helper panel for BeldeTia JFileChoosers.
 */
public class MoleculeChooserComponent extends JPanel implements MoleculeFileChooserInputAccessory {
	/**
	 * You can not import more molecules than this at  input.
	 */
	public static final int MOLECULE_READ_LIMIT = 100;

	/**
	 * When true, more than MOLECULE_READ_LIMIT selected molecules makes
	 * getSelectedStructureIndicies throw.
	 */
	private final boolean checkLimit;

	private static final long serialVersionUID = 5126739916920208611L;

	private JTextField textField = new JTextField(10);

	private JButton helpButton = new JButton();

	private JLabel label = new JLabel("Select:");

	private boolean previewIsOn = true;

	private int maxMolecules = 0;

	private File lastSelection = null;

	private boolean countPerformed = false;

	/**
	 * -1 means not counted yet; it is valid only while countPerformed is true.
	 */
	private int counted = -1;

	/**
	 * 
	 * @param checkLimit if true, more than  MOLECULE_READ_LIMIT number will
	 * cause an exception at molecule importing.
	 */
	public MoleculeChooserComponent(boolean checkLimit) {
		this.checkLimit = checkLimit;
		this.helpButton.setIcon(new ImageIcon(this.getClass().getResource("/com/beldetia/icons/common/info16.png")));

		this.helpButton
				.setToolTipText("Molecules separated by commas or/and specify range (eg., 1,2,3, 5-8).");
		this.helpButton.setPreferredSize(new Dimension(this.helpButton.getIcon().getIconWidth(), this.helpButton
				.getIcon().getIconHeight()));

		this.addclickTip();

		this.setLayout(new GroupLayout(this));
		GroupLayout layout = (GroupLayout) this.getLayout();
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		layout.setHorizontalGroup(layout.createSequentialGroup().addComponent(this.label).addComponent(this.textField)
				.addComponent(this.helpButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
						GroupLayout.PREFERRED_SIZE));
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(this.label)
				.addComponent(this.textField)
				.addComponent(this.helpButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
						GroupLayout.PREFERRED_SIZE));
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("SelectedFileChangedProperty".equals(evt.getPropertyName())) {
			File selection = (File) evt.getNewValue();
			this.textField.setText("");
			// The cached count is dropped only when a different file is chosen; the first
			// selection has no cache to drop.
			if (null != this.lastSelection && !this.lastSelection.equals(selection)) {
				this.countPerformed = false;
				this.counted = -1;
			}
			this.lastSelection = selection;
		}
	}

	/**
	 * Determines the number of molecules in the file that is to be opened.
	 * 
	 * @return number of molecules in selected file.
	 */
	private int getMaximumNumberOfMolecules() {
		// With preview on, maxMolecules comes from setMaxMolecules; otherwise the file is read and
		// counted.
		if (!this.previewIsOn) {
			this.maxMolecules = countMolecules();
		}
		return this.maxMolecules;
	}
	
	/**
	 * Get the selected structure indices selected with this form items.
	 * 
	 * In case of the class instance is created with parameter 
	 * MoleculeChooserComponent(true) you may got exceptions in case of
	 * more than MOLECULE_READ_LIMIT molecules selected.
	 * 
	 * @return indices of the molecules selected.
	 * @throws IllegalArgumentException in case of too many molecules selected.
	 */
	public int[] getSelectedStructureIndicies() throws IllegalArgumentException {
		if ("".equals(textField.getText())) {
			// An empty field means all molecules; null is returned instead of indices, after the
			// limit check on the total count.
			return fitsLimit(getMaximumNumberOfMolecules(), null);
		} else {
			IntRange range = new IntRange(textField.getText()); // parsing
			chillRange(range);
			return fitsLimit(range.size(), getSortedRange(range));
		}
	}

	private int[] fitsLimit(int numberOfMolecules, int[] rangeToReturn) {
		if(this.checkLimit){
			if (numberOfMolecules > MOLECULE_READ_LIMIT) {
				throw new IllegalArgumentException("We can not import more than " + MOLECULE_READ_LIMIT + " molecules");
			}
		}
		return rangeToReturn;
	}

	/**
	 * Closes open-ended intervals at the maximum number of molecules.
	 */
	private void chillRange(IntRange range) {
		int[][] intervals = range.getIntervals();
		for (int[] i : intervals) {
			if (i[1] == Integer.MAX_VALUE) {
				// An open-ended interval, stored with an end of Integer.MAX_VALUE, is closed at
				// the molecule count, e.g. "5-" on a 12 molecule file becomes 5 to 12.
				i[1] = getMaximumNumberOfMolecules();
			}
		}
	}

	/**
	 * Performs a count of molecules within the selected file.
	 * 
	 * @return Number of molecules within the particular input file.
	 */
	private int countMolecules() {
		if (this.countPerformed) {
			return counted;
		} else {
			if (this.lastSelection != null && this.lastSelection.exists()) {
				MolImporter importer = null;
				// Starts at -1 and is incremented once per skipped record, so the loop over three
				// records ends at 2; the count finishing one lower than the record number is kept
				// as is.
				int result = -1;
				try {
					importer = new MolImporter(lastSelection.getAbsolutePath());
					while (!importer.isEndReached()) {
						importer.skipRecord();
						result++;
					}
				} catch (Exception e) {
					// keep the count reached before the failure
				} finally{
					try {
						if(null != importer){
							importer.close();
						}
					} catch (IOException e) {
					}
				}
				this.counted = result;
				this.countPerformed = true;
				return result;
			} else {
				// No readable file gives Integer.MAX_VALUE, which also leaves open-ended ranges
				// unbounded and is not cached.
				return Integer.MAX_VALUE;
			}
		}
	}

	private int[] getSortedRange(IntRange range) throws IllegalArgumentException {
		int[] result = range.toArray();
		// Sorting first makes the returned indices ascending whatever order they were typed in,
		// e.g. "8, 3-4" gives 2, 3, 7.
		Arrays.sort(result);
		decreaseArray(result);
		return result;
	}
	
	/**
	 * Converts the 1-based molecule ids to 0-based indices.
	 */
	protected void decreaseArray(int[] array) throws IllegalArgumentException {
		for (int i = 0; i < array.length; i++) {
			array[i]--;
			if (array[i] < 0) {
				// The pre-increment restores the 1-based id for the message, so an input of 0 is
				// reported as 0.
				throw new IllegalArgumentException("Wrong range! There is no molecule with id of: " + ++array[i]);
			}
		}
	}

	private void addclickTip() {
		helpButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JOptionPane
						.showMessageDialog(
								MoleculeChooserComponent.this,
								"<html>Use this function to open a file containing multiple molecules.<br />For example: <br /><table><tr><td>3, 6</td><td>loads molecules # 3 and 6</td></tr><tr><td>3-6, 8</td><td>loads molecules #3, 4, 5, 6 and 8</td></tr><tr><td>3-5, 8, 14-16</td><td>loads molecules #3, 4, 5, 8, 14, 15 and 16</td></tr><tr><td></td><td>Note: If the field is left blank, all molecules will be loaded.</td></tr></table></html>");
			}
		});
	}

	/**
	 * 
	 * @param available Set to true, if you want to display maximum molecule number.
	 */
	public void setPreviewIsOn(boolean available) {
		previewIsOn = available;
	}

	/**
	 * Set the max number of molecules which can be in the molecule file.
	 * @param maxMolecules number of molecules
	 */
	public void setMaxMolecules(int maxMolecules) {
		this.maxMolecules = maxMolecules;
		this.countPerformed = false;
		this.counted = -1;
	}

	@Override
	public void setAllMoleculeSelected() {
		// Uses the cached or fresh file count, so with no readable file this text becomes "1-"
		// followed by Integer.MAX_VALUE.
		this.textField.setText("1-" + countMolecules());
		this.textField.selectAll();
	}

	/**
	 * Check is some molecule is selected
	 * 
	 * @return true, if the selected item's id is null or empty
	 */
	public boolean isSelected() {
		String text = this.textField.getText().trim();
		// Despite the name, true means the field is blank, which selects all molecules.
		return null == text || text.equals("");
	}

	/**
	 * @return number of molecules in file
	 */
	public int getNumberOfMolecules() {
		return countMolecules();
	}

	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
		// The children are hidden explicitly along with the panel itself.
		this.textField.setVisible(aFlag);
		this.helpButton.setVisible(aFlag);
		this.label.setVisible(aFlag);
	}
}
