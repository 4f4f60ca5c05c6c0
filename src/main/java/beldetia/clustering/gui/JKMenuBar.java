package beldetia.clustering.gui;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;

/**
 * Menu bar of the JKlustor window: File (open, add, save, graphs, exit), Clustering (cluster,
 * add a level, options, report), View (the three display modes) and Help (licences). In an
 * applet there is no Exit item.
 */
public class JKMenuBar extends JMenuBar {

    private static final long serialVersionUID = 1L;

    /**
     * @param jKlustor the window
     * @param applet true if the window runs in an applet
     */
    public JKMenuBar(JKlustor jKlustor, boolean applet) {
        // The menu uses the same Action objects as the tool bar, so both show the same names and
        // enabled state.
        JKlustorActions a = jKlustor.getActionHandler();

        JMenu file = new JMenu("File");
        file.add(a.importAction);
        file.add(a.addAction);
        file.add(a.exportAction);
        file.addSeparator();
        file.add(a.importGraphAction);
        file.add(a.exportGraphAction);
        // In an applet there is no Exit item and no separator before it.
        if (!applet) {
            file.addSeparator();
            file.add(a.exitAction);
        }
        add(file);

        JMenu clustering = new JMenu("Clustering");
        clustering.add(a.clusteringAction);
        clustering.add(a.levelClusteringAction);
        clustering.addSeparator();
        clustering.add(a.optionsAction);
        clustering.add(a.reportAction);
        add(clustering);

        JMenu view = new JMenu("View");
        // The group keeps exactly one mode item selected at a time.
        ButtonGroup modes = new ButtonGroup();
        JRadioButtonMenuItem tree = new JRadioButtonMenuItem(a.treeTableModeAction);
        JRadioButtonMenuItem mview = new JRadioButtonMenuItem(a.mviewModeAction);
        JRadioButtonMenuItem rgroup = new JRadioButtonMenuItem(a.rgroupModeAction);
        for (JRadioButtonMenuItem item : new JRadioButtonMenuItem[] {tree, mview, rgroup}) {
            modes.add(item);
            view.add(item);
        }
        // The selection is set only here, from the mode the window is in at construction.
        tree.setSelected(jKlustor.isTreeTableMode());
        mview.setSelected(jKlustor.isMViewMode());
        rgroup.setSelected(jKlustor.isRGroupMode());
        add(view);

        JMenu help = new JMenu("Help");
        help.add(a.licenseAction);
        add(help);
    }
}
