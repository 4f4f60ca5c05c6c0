/*
 * Lays out the editor for a strip-salts configuration element in a form layout, with a title label
 * built from the element's tooltip placed above the component of a wrapped strip-salts action
 * editor. initialize runs the base class setup first and then hands the element's action to that
 * wrapped editor.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.StripSaltsElement;
import beldetia.standardizer.actions.editors.StripSaltsActionEditor;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;

import javax.swing.JLabel;

/**
 * 
 *  Editor for the "strip salts" configuration element
 *
 */
public class StripSaltsElementEditor extends AbstractConfigElementEditor {


	private final StripSaltsActionEditor editor = new StripSaltsActionEditor();

	private JLabel titleLabel = null;

	@Override
	protected void addComponents() {
		CellConstraints cc = new CellConstraints();

		// Cells (2,2) and (2,4) are the two content rows of the single growing column; every odd
		// row and column of the layout is a dlu gap.
		this.mainPanel.add(this.getTitleLabel(), cc.xy(2, 2));
		this.mainPanel.add(this.editor.getComponent(), cc.xy(2, 4));
	}
	
	@Override
	protected LayoutManager getMainLayout() {
		return new FormLayout(
				"4dlu, fill:pref:grow, 4dlu", 
				"4dlu, min, 2dlu, min, 4dlu");
	}
	
	/**
	 * Returns the title label, creating it from the element's tooltip on first use.
	 * 
	 * @return the title label
	 */
	private JLabel getTitleLabel() {
		if(this.titleLabel == null) {
			this.titleLabel = this.getTitle(this.getElement().getTooltip());
		}
		return this.titleLabel;
	}
	
	@Override
	protected void initialize() {
		super.initialize();
		// The cast assumes the edited element is a StripSaltsElement; any other element type
		// throws ClassCastException here.
		this.editor.getEditorComponent(((StripSaltsElement)this.getElement()).getAction());
	}
}
