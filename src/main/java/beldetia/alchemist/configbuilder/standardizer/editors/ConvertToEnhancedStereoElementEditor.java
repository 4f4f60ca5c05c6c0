/*
 * Edits a ConvertToEnhancedStereoElement through one check box and two grouped radio buttons. The
 * check box sets the element's absolute-stereo flag and disables both radios while it is checked.
 * The radios share one action that stores the default non-absolute stereo group as "or" or "and".
 * initialize loads all three controls and their enabled state from the element.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.ConvertToEnhancedStereoElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

public class ConvertToEnhancedStereoElementEditor extends AbstractConfigElementEditor {
	private JCheckBox absStereoCheck = null;
	private JRadioButton defaultAndRadio = null;
	private JRadioButton defaultOrRadio = null;
	/**
	 * Shared by both radios: if the OR radio is selected it stores "or", otherwise "and", relying
	 * on the ButtonGroup for exclusivity.
	 */
	private final Action SELECT_OPTION = new AbstractAction() {
		private static final long serialVersionUID = -5664685937296004975L;

		public void actionPerformed(ActionEvent e) {
			if (getDefaultOrRadio().isSelected()) {
				((ConvertToEnhancedStereoElement) getElement()).setDefaultNonAbsoluteStereoGroup("or");
			} else {
				((ConvertToEnhancedStereoElement) getElement()).setDefaultNonAbsoluteStereoGroup("and");
			}
		}
	};

	/**
	 * Lazily built with an inline action whose name becomes the check box label. Clicking it
	 * stores the selection as the absolute-stereo flag and then updates the radios.
	 */
	protected JCheckBox getAbsStereoCheck() {
		if (null == this.absStereoCheck) {
			this.absStereoCheck = new JCheckBox(
					new AbstractAction("Force Absolute Stereo, ignore MDL chiral flag state") {
						private static final long serialVersionUID = -2154337368928466089L;

						public void actionPerformed(ActionEvent e) {
							((ConvertToEnhancedStereoElement) getElement()).setAbsoluteStereo(getAbsStereoCheck()
									.isSelected());
							// Checked means both radios are disabled; unchecked enables them
							// again.
							getDefaultAndRadio().setEnabled(!getAbsStereoCheck().isSelected());
							getDefaultOrRadio().setEnabled(!getAbsStereoCheck().isSelected());
						}
					});
		}
		return this.absStereoCheck;
	}

	protected JRadioButton getDefaultAndRadio() {
		if (this.defaultAndRadio == null) {
			this.defaultAndRadio = new JRadioButton(SELECT_OPTION);
			this.defaultAndRadio
					.setText("Stereogenic centers without enhanced stereo flag go into a new AND group when chiral flag is missing");
		}
		return this.defaultAndRadio;
	}

	protected JRadioButton getDefaultOrRadio() {
		if (this.defaultOrRadio == null) {
			this.defaultOrRadio = new JRadioButton(SELECT_OPTION);
			this.defaultOrRadio
					.setText("Stereogenic centers without enhanced stereo flag go into a new OR group when chiral flag is missing");
		}
		return this.defaultOrRadio;
	}

	protected void addComponents() {
		CellConstraints cc = new CellConstraints();
		// The group makes the AND and OR radios mutually exclusive, but the check box is not part
		// of it.
		ButtonGroup radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(getDefaultAndRadio());
		radioButtonGroup.add(getDefaultOrRadio());

		mainPanel.add(getTitle(getElement().getTooltip()), cc.xy(2, 2));
		mainPanel.add(getAbsStereoCheck(), cc.xy(2, 4));
		mainPanel.add(getDefaultAndRadio(), cc.xy(2, 6));
		mainPanel.add(getDefaultOrRadio(), cc.xy(2, 8));
	}

	/**
	 * Three columns with a growing middle one. Rows 2, 4, 6 and 8 hold the title, check box, AND
	 * radio and OR radio, with spacing rows between them.
	 */
	protected LayoutManager getMainLayout() {
		return new FormLayout("4dlu, fill:default:grow, 4dlu",
		// 1 2 3 4 5 6 7 8 9
				"4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu");
	}

	@Override
	protected void initialize() {
		super.initialize();
		// setSelected fires no actions, so the element is not rewritten here and the radios'
		// enabled state must be set explicitly below. The group match is case-sensitive, so a
		// value other than exactly "or" or "and" leaves neither radio selected.
		getAbsStereoCheck().setSelected(((ConvertToEnhancedStereoElement) getElement()).isAbstoluteStereo());
		getDefaultOrRadio().setSelected(
				"or".equals(((ConvertToEnhancedStereoElement) getElement()).getDefaultNonAbsoluteStereoGroup()));
		getDefaultAndRadio().setSelected(
				"and".equals(((ConvertToEnhancedStereoElement) getElement()).getDefaultNonAbsoluteStereoGroup()));
		getDefaultOrRadio().setEnabled(!((ConvertToEnhancedStereoElement) getElement()).isAbstoluteStereo());
		getDefaultAndRadio().setEnabled(!((ConvertToEnhancedStereoElement) getElement()).isAbstoluteStereo());
	}
}
