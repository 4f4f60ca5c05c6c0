package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.AbbrevGroupsDialog;
import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Makes the list of abbreviated groups; OK (or a double click) places the chosen group with the
 * panel's group tool.
 */
public class AbbrevGroupsDialogFactoryImpl implements DialogFactory<AbbrevGroupsDialog> {

    private SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public AbbrevGroupsDialog createDialog() {
        Dialog d = panel.getParentDialog();
        // A dialog owner comes first, so the list stays above a panel shown inside a dialog.
        return d != null ? new Groups(d, panel) : new Groups(Owners.frame(panel), panel);
    }

    public void showDialog() {
        // A new dialog on every call; the chosen group is not kept between openings.
        createDialog().open();
    }

    static class Groups extends AbbrevGroupsDialog {

        private static final long serialVersionUID = 1L;
        private static final String TITLE = "Abbreviated Groups";

        private final SketchPanel panel;
        /**
         * Starts empty until setNames is called.
         */
        private final JList<String> list = new JList<String>();

        Groups(Frame owner, SketchPanel panel) {
            super(owner, TITLE);
            this.panel = panel;
        }

        Groups(Dialog owner, SketchPanel panel) {
            super(owner, TITLE);
            this.panel = panel;
        }

        @Override
        public void setNames(String[] names) {
            // Replaces the whole list, and the old selection with it.
            list.setListData(names);
        }

        @Override
        protected JComponent buildContentPanel() {
            // Single selection, so apply places exactly one group.
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A double click with nothing selected, as in an empty list, does nothing.
                    if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                        doAccept();
                    }
                }
            });
            JScrollPane sp = new JScrollPane(list);
            // Preferred size in pixels: 220 wide, 300 high.
            sp.setPreferredSize(new Dimension(220, 300));
            return sp;
        }

        /** Places the chosen group. */
        @Override
        public void apply() {
            String name = list.getSelectedValue();
            // OK with no group chosen places nothing.
            if (name != null) {
                panel.selectAbbrevGroup(name);
            }
        }
    }
}
