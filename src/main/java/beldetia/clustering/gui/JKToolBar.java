package beldetia.clustering.gui;

import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Tool bar of the JKlustor window: open, save, add a level, and the display mode toggles,
 * which follow the mode of the viewer.
 */
public class JKToolBar extends JToolBar {

    private static final long serialVersionUID = 1L;

    private final JKlustor jKlustor;
    private final JToggleButton treeTable;
    private final JToggleButton mview;
    private final JToggleButton rgroup;

    /**
     * @param jKlustor the window
     */
    public JKToolBar(JKlustor jKlustor) {
        this.jKlustor = jKlustor;
        JKlustorActions a = jKlustor.getActionHandler();
        setFloatable(false);
        add(a.importAction);
        add(a.exportAction);
        add(a.levelClusteringAction);
        addSeparator();
        treeTable = new JToggleButton(a.treeTableModeAction);
        mview = new JToggleButton(a.mviewModeAction);
        rgroup = new JToggleButton(a.rgroupModeAction);
        // The group keeps one mode toggle pressed at a time.
        ButtonGroup g = new ButtonGroup();
        for (JToggleButton b : new JToggleButton[] {treeTable, mview, rgroup}) {
            g.add(b);
            add(b);
        }
        // Pressing the toggle for the current mode is done only after all three exist.
        update();
    }

    /** Shows the current display mode as the pressed toggle. */
    public void update() {
        treeTable.setSelected(jKlustor.isTreeTableMode());
        mview.setSelected(jKlustor.isMViewMode());
        rgroup.setSelected(jKlustor.isRGroupMode());
    }
}
