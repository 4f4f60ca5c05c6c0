/*
 * Edits a ConvertDoubleBondsElement's type with two mutually exclusive radio buttons. Both buttons
 * share one action, which writes "Crossed" or "Wiggly" to the element whenever either is clicked.
 * initialize copies the element's current type into the buttons. addComponents groups the buttons
 * and places them under a title.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.ConvertDoubleBondsElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class ConvertDoubleBondsElementEditor extends AbstractConfigElementEditor {
	private JRadioButton wigglyRadio = null;
	private JRadioButton crossedRadio = null;
	/**
	 * Shared by both radios, so it reads the button state rather than the event source; because
	 * the radios are grouped, crossed not selected means wiggly is.
	 */
	private final Action SELECT_OPTION = new AbstractAction() {
		private static final long serialVersionUID = 7892195520987445605L;

		public void actionPerformed(ActionEvent e) {
			if (getCrossedRadio().isSelected()) {
				((ConvertDoubleBondsElement) getElement()).setType("Crossed");
			} else {
				((ConvertDoubleBondsElement) getElement()).setType("Wiggly");
			}
		}
	};

	public ConvertDoubleBondsElementEditor() {
	}

	protected void initialize() {
		super.initialize();
		// The comparison ignores case, and any type other than "Crossed" selects wiggly.
		// setSelected fires no ActionEvent, so loading the buttons here never writes back to the
		// element.
		if (((ConvertDoubleBondsElement) getElement()).getType()
				.equalsIgnoreCase("Crossed")) {
			getCrossedRadio().setSelected(true);
		} else {
			getWigglyRadio().setSelected(true);
		}
	}

	/**
	 * Created lazily and cached, so every caller gets the same button instance and the same shared
	 * action.
	 */
	private JRadioButton getWigglyRadio() {
		if (wigglyRadio == null) {
			wigglyRadio = new JRadioButton(SELECT_OPTION);
			wigglyRadio.setText("Convert to wiggly representation");
		}

		return wigglyRadio;
	}

	protected JRadioButton getCrossedRadio() {
		if (crossedRadio == null) {
			crossedRadio = new JRadioButton(SELECT_OPTION);
			crossedRadio.setText("Convert to crossed representation");
		}

		return crossedRadio;
	}

	protected void addComponents() {
		CellConstraints cc = new CellConstraints();
		// The ButtonGroup keeps at most one radio selected, which the shared action's either/or
		// logic depends on.
		ButtonGroup radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(getWigglyRadio());
		radioButtonGroup.add(getCrossedRadio());

		mainPanel.add(getTitle(getElement().getTooltip()), cc.xy(2, 2));
		mainPanel.add(getWigglyRadio(), cc.xy(2, 4));
		mainPanel.add(getCrossedRadio(), cc.xy(2, 6));
	}

	/**
	 * Three columns with the middle one growing to fill the width. Rows 2, 4 and 6 hold the title,
	 * wiggly and crossed, and the other rows are spacing.
	 */
	protected LayoutManager getMainLayout() {
		return new FormLayout("4dlu, fill:default:grow, 4dlu",
		                // 1     2     3    4    5    6    7
		"4dlu, min, 2dlu, min, 2dlu, min, 4dlu");
	}
}
