/*
 * Edits an ExpandElement with two radio buttons, Stoichiometry and Custom, and a text field for
 * the custom data. Both radios share one action that stores whether Custom is selected and enables
 * the text field only in that case. Every text change is copied into the element's custom data.
 * initialize loads the text, the field's enabled state and the selected radio from the element.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.ExpandElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Editor for {@link ExpandElement}.
 * 
 */
public class ExpandElementEditor extends AbstractConfigElementEditor {

	private JRadioButton stoichiometryRadio = null;

	private JRadioButton customRadio = null;

	private JTextField customTextField = null;
	
	/**
	 * Both radios fire this action, and it reads the Custom radio's state whichever one was
	 * clicked.
	 */
	private final Action SELECT_OPTION = new AbstractAction() {

		private static final long serialVersionUID = 5291528489494018656L;

		
		public void actionPerformed(ActionEvent e) {
			((ExpandElement)getElement()).setCustom(getCustomRadio().isSelected());
			getCustomTextField().setEnabled(((ExpandElement)getElement()).isCustom());
		}
	
	};

	private JRadioButton getStoichiometryRadio() {
		if (this.stoichiometryRadio == null) {
			this.stoichiometryRadio = new JRadioButton(SELECT_OPTION);
			this.stoichiometryRadio.setText("Stoichiometry");
		}
		return this.stoichiometryRadio;
	}

	protected JRadioButton getCustomRadio() {
		if (this.customRadio == null) {
			this.customRadio = new JRadioButton(SELECT_OPTION);
			this.customRadio.setText("Custom");
		}
		return this.customRadio;

	}

	protected JTextField getCustomTextField() {
		if (this.customTextField == null) {
			this.customTextField = new JTextField();
			this.customTextField.getDocument().addDocumentListener(new DocumentListener() {

				// Every insert, removal or attribute change copies the full field text into the
				// element, so the element always mirrors the field.
				private void handleUpdate(DocumentEvent e) {
					((ExpandElement)getElement()).setCustomData(
							getCustomTextField().getText());
				}

				
				public void changedUpdate(DocumentEvent e) {
					handleUpdate(e);
				}

				
				public void insertUpdate(DocumentEvent e) {
					handleUpdate(e);
				}

				
				public void removeUpdate(DocumentEvent e) {
					handleUpdate(e);
				}
			});
		}
		return this.customTextField;

	}

	
	/**
	 * Setting the text fires the document listener, which writes the same value back to the
	 * element. setSelected fires no action event, so the field's enabled state is set here
	 * directly.
	 */
	protected void initialize() {
		super.initialize();
		getCustomTextField().setText(((ExpandElement)getElement()).getCustomData());
		getCustomTextField().setEnabled(((ExpandElement)getElement()).isCustom());
		if (((ExpandElement)getElement()).isCustom()) {
			getCustomRadio().setSelected(true);
		} else {
			getStoichiometryRadio().setSelected(true);
		}
	}

	
	protected LayoutManager getMainLayout() {
		return new FormLayout("4dlu, min, 2dlu, fill:default:grow, 4dlu",
		"4dlu, min, 2dlu, min, 2dlu, min, 4dlu");
	}

	
	/**
	 * The ButtonGroup makes the two radios exclusive; the title spans the three middle columns and
	 * the text field sits beside the Custom radio.
	 */
	protected void addComponents() {
		CellConstraints cc = new CellConstraints();
		ButtonGroup radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(getStoichiometryRadio());
		radioButtonGroup.add(getCustomRadio());
		mainPanel.add(getTitle(getElement().getTooltip()), cc.xyw(2, 2, 3));
		mainPanel.add(getStoichiometryRadio(), cc.xy(2, 4));
		mainPanel.add(getCustomRadio(), cc.xy(2, 6));
		mainPanel.add(getCustomTextField(), cc.xy(4, 6));
	}
}
