/*
 * Supplies the recent style sheet menu items, built by a RecentStyleSheetAction for the panel on
 * first request; the action's own handler does nothing.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RecentStyleSheetsAction extends AbstractSketchAction implements	DynamicMenuProvider {
	private RecentStyleSheetAction actions;
	
	
	public RecentStyleSheetsAction(SketchPanel panel) {
		super(panel);
	}

	public RecentStyleSheetsAction() {
		super();
	}


	@Override
	public void actionPerformed(ActionEvent e) {
	}

	
	@Override
	public synchronized Action[] getMenuItems() {
		if (actions == null) {
			actions  = new RecentStyleSheetAction(getPanel());
		}
		return actions.getActions();		
	}
}
