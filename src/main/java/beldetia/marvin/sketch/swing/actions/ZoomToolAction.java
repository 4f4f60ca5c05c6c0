/*
 * Supplies a zoom control to the sketch editor in two forms: a toolbar component built by
 * ZoomTool, and a menu whose entries are rebuilt from a ZoomModel each time the menu opens. The
 * action does nothing when fired itself; zoom changes go through the model, which each menu entry
 * updates by its item name.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.ComponentProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

@SuppressWarnings("serial")
public class ZoomToolAction extends AbstractSketchAction implements ComponentProvider.ToolBarItemProvider, ComponentProvider.MenuItemProvider {

    public ZoomToolAction() {
        super();
    }

    public ZoomToolAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Left empty: zooming happens through the components returned below, not through this action.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
    }

    @Override
    public JComponent getToolBarItem() {
        // A new ZoomTool is built on every call, bound to whatever panel getPanel returns at that
        // moment.
        return new ZoomTool(getPanel()).getTool();
    }

    @Override
    public JMenuItem getMenuItem() {
        // The menu starts with no entries and MenuFiller fills it on selection; its model is
        // seeded with MolPainterCommon.DEFAULT_PAINT_SCALE.
        JMenu result = new JMenu();

        result.addMenuListener(new MenuFiller(new ZoomModel(getPanel(), MolPainterCommon.DEFAULT_PAINT_SCALE)));

        return result;
    }

    /**
     * Rebuilds a menu's entries from the model's item list each time the menu is opened, so the
     * entries follow the model's current items.
     */
    private static class MenuFiller implements MenuListener {

        private ZoomModel model;

        public MenuFiller(final ZoomModel model) {
            this.model = model;
        }

        @Override
        public void menuSelected(MenuEvent e) {
            final JMenu menu = (JMenu)e.getSource();
            // Clearing first keeps entries from piling up over repeated openings.
            menu.removeAll();

            final String[] items = model.getItems();
            for (int i = 0; i < items.length; ++i) {
                menu.add(new AbstractAction(items[i]) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The entry's NAME is the item string it was built from, so choosing it
                        // passes that same string back to the model.
                        model.setSelectedItem(getValue(Action.NAME).toString());
                    }

                });
            }
        }

        @Override
        public void menuCanceled(MenuEvent e) {
        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }

    }

}
