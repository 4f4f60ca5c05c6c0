/*
 * Lets the user set whether an abbreviated-group checker searches expanded groups, contracted
 * groups or both, and edit its list of excluded abbreviations. getEditorComponent binds a checker,
 * copies its flags and excluded list into the widgets, then hands off to the superclass. After
 * that, every widget edit writes straight back to the bound checker: the three radio buttons share
 * one action that sets both flags, and the text field's document listener re-parses the whole text
 * on each change. Widgets are created lazily, once, and are reused each time a checker is bound.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.AbbreviatedGroupChecker;
import beldetia.checkers.StructureChecker;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AbbreviatedGroupCheckerEditor extends DefaultCheckerEditor {

	private AbbreviatedGroupChecker checker = null;
	private JPanel controlPanel = null;
	private JRadioButton contractedOption = null;
	private JRadioButton expandedOption = null;
	private JRadioButton bothOption = null;

	/**
	 * Shared by all three radio buttons and rewrites both flags on every click, e.g. Expanded
	 * gives searchExpanded true and searchContracted false, while Both sets both true; a checker
	 * must already be bound through getEditorComponent before a button fires.
	 */
	private final Action UPDATE_ITEM = new AbstractAction() {

		private static final long serialVersionUID = -4202713533761800941L;

		@Override
		public void actionPerformed(ActionEvent e) {
			checker.setSearchExpanded(getExpandedOption().isSelected() || getBothOption().isSelected());
			checker.setSearchContracted(getContractedOption().isSelected() || getBothOption().isSelected());
		}
	};

	public AbbreviatedGroupCheckerEditor() {
		// Grouping makes the three options mutually exclusive; calling the getters here also
		// forces the buttons to be built before any layout or binding uses them.
		ButtonGroup group = new ButtonGroup();
		group.add(getContractedOption());
		group.add(getExpandedOption());
		group.add(getBothOption());
	}

	@Override
	public JComponent getEditorComponent(StructureChecker checker) {
		if (checker instanceof AbbreviatedGroupChecker) {
			this.checker = (AbbreviatedGroupChecker) checker;
			// Only expanded selects Expanded and only contracted selects Contracted; every other
			// case, including neither flag set, selects Both; setSelected fires no action event,
			// so the checker's flags are not rewritten here.
			if (this.checker.isSearchExpanded() && !this.checker.isSearchContracted()) {
				getExpandedOption().setSelected(true);
			} else if (this.checker.isSearchContracted() && !this.checker.isSearchExpanded()) {
				getContractedOption().setSelected(true);
			} else {
				getBothOption().setSelected(true);
			}
			if (this.checker.getExcluded() != null) {
				getExcludedField().setText(this.checker.getExcluded().toString());
			} else {
				// Unbinding the checker around setText("") makes the document listener skip
				// parsing, so a null excluded list stays null instead of being replaced by
				// whatever parsing empty text yields.
				AbbreviatedGroupChecker current = this.checker;
				this.checker = null;
				getExcludedField().setText("");
				this.checker = current;
			}
		}
		// Reached even for checkers of another type, in which case the widgets keep the state of
		// the previously bound checker.
		return super.getEditorComponent(checker);
	}

	@Override
	protected Component getCustomComponent() {
		if (controlPanel == null) {
			controlPanel = new JPanel();
			controlPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			controlPanel.setBackground(Color.WHITE);
			// Three columns with 4dlu margins around one growing content column, and four
			// min-height content rows separated by 2dlu gaps, so CC.xy(2, 2/4/6/8) places one
			// control in each content row.
			controlPanel.setLayout(new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu"));

			controlPanel.add(getExpandedOption(), CC.xy(2, 2));
			controlPanel.add(getContractedOption(), CC.xy(2, 4));
			controlPanel.add(getBothOption(), CC.xy(2, 6));
			controlPanel.add(getExcluded(), CC.xy(2, 8));
		}

		return controlPanel;
	}

	private JPanel excluded;

	private JPanel getExcluded() {
		if (excluded == null) {
			excluded = new JPanel();
			excluded.setLayout(new BoxLayout(excluded, BoxLayout.X_AXIS));
			excluded.setOpaque(false);
			JLabel label = new JLabel("Excluded:");
			label.setOpaque(false);
			excluded.add(label);
			excluded.add(Box.createHorizontalStrut(5));
			excluded.add(getExcludedField());
		}
		return excluded;
	}

	private JTextField excludedField;

	private JTextField getExcludedField() {
		if (excludedField == null) {
			excludedField = new JTextField();
			excludedField.getDocument().addDocumentListener(new DocumentListener() {

				// Runs for insert, remove and attribute changes alike, parses the full current
				// text rather than the delta, and refreshes validation even when no checker is
				// bound.
				private void handleChanges(DocumentEvent e) {
					if (checker != null) {
						AbbreviatedGroupChecker.Abbreviations abbreviations = AbbreviatedGroupChecker.Abbreviations.parse(excludedField.getText());
						checker.setExcluded(abbreviations);
					}
					updateValidationStatus();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					handleChanges(e);
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					handleChanges(e);
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					handleChanges(e);
				}
			});
		}
		return excludedField;
	}

	private JRadioButton getContractedOption() {
		if (contractedOption == null) {
			contractedOption = new JRadioButton(UPDATE_ITEM);
			contractedOption.setOpaque(false);
			contractedOption.setText("Detect Contracted Groups");
		}
		return contractedOption;
	}

	private JRadioButton getExpandedOption() {
		if (expandedOption == null) {
			expandedOption = new JRadioButton(UPDATE_ITEM);
			expandedOption.setOpaque(false);
			expandedOption.setText("Detect Expanded Groups");
		}
		return expandedOption;
	}

	private JRadioButton getBothOption() {
		if (bothOption == null) {
			bothOption = new JRadioButton(UPDATE_ITEM);
			bothOption.setOpaque(false);
			bothOption.setText("Detect All Groups");
		}
		return bothOption;
	}

	@Override
	public String getConfigurationInfo(StructureChecker checker) {
		AbbreviatedGroupChecker abbrevChecker = null;
		if (checker instanceof AbbreviatedGroupChecker) {
			abbrevChecker = (AbbreviatedGroupChecker) checker;
		}
		String info = null;
		// Returns the label of the matching option, or null for a checker of another type or one
		// with neither flag set, where getEditorComponent would instead show Both.
		if (abbrevChecker != null) {
			if (abbrevChecker.isSearchExpanded() && !abbrevChecker.isSearchContracted()) {
				info = getExpandedOption().getText();
			} else if (abbrevChecker.isSearchContracted() && !abbrevChecker.isSearchExpanded()) {
				info = getContractedOption().getText();
			} else if (abbrevChecker.isSearchExpanded() && abbrevChecker.isSearchContracted()) {
				info = getBothOption().getText();
			}
		}
		return info;
	}

}
