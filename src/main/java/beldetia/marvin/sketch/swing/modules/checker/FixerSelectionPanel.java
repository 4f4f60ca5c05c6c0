package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.fixers.StructureFixer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * The problems the checkers found, one line each, with a chooser of the fixer of the selected
 * problem and buttons to fix it or all of them. While a check runs it shows a wait message; after
 * the structure changed without a new check, a message and a Check button.
 */
public class FixerSelectionPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final String LIST = "list";
    private static final String WAIT = "wait";
    private static final String INVALID = "invalid";

    private final CheckerStatusbarComponent status;
    private final CardLayout cards = new CardLayout();
    private final DefaultListModel<CheckerResultWrapper> model = new DefaultListModel<CheckerResultWrapper>();
    private final JList<CheckerResultWrapper> list = new JList<CheckerResultWrapper>(model);
    private final JComboBox<String> fixers = new JComboBox<String>();
    private final JButton fix = new JButton("Fix");
    private final JButton fixAll = new JButton("Fix All");
    /**
     * True after the structure has changed; while set, Fix, Fix All and selection from the pointer
     * are off.
     */
    private boolean dirty;

    public FixerSelectionPanel(CheckerStatusbarComponent status) {
        this.status = status;
        setLayout(cards);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(e -> showFixers());
        // Index -1, which the chooser reports when it is empty, is ignored so the stored choice
        // stays a usable index.
        fixers.addActionListener(e -> {
            CheckerResultWrapper w = list.getSelectedValue();
            if (w != null && fixers.getSelectedIndex() >= 0) {
                w.setSelectedIndex(fixers.getSelectedIndex());
            }
        });
        // Acts on the selected problem only; a null selection is passed as is.
        fix.addActionListener(e -> status.performFix(list.getSelectedValue()));
        fixAll.addActionListener(e -> status.performFixAll());
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(new JLabel("Fixer:"));
        bottom.add(fixers);
        bottom.add(fix);
        bottom.add(fixAll);
        JPanel listView = new JPanel(new BorderLayout());
        listView.add(new JScrollPane(list), BorderLayout.CENTER);
        listView.add(bottom, BorderLayout.SOUTH);
        add(listView, LIST);
        add(new JLabel("Checking the structure...", JLabel.CENTER), WAIT);
        JPanel invalid = new JPanel(new FlowLayout());
        invalid.add(new JLabel("The structure has changed since the last check."));
        JButton check = new JButton("Check");
        check.addActionListener(e -> status.performCheck());
        invalid.add(check);
        add(invalid, INVALID);
        // This sets the initial state: no selection, so Fix is disabled.
        showFixers();
    }

    public void addListSelectionListener(ListSelectionListener l) {
        list.addListSelectionListener(l);
    }

    public void clearSelection() {
        list.clearSelection();
    }

    /** Shows the results of the runner's last check. */
    public void setCheckerResultList(CheckerRunner runner) {
        // Clearing the model also clears the selection, so the chooser is refilled at the end.
        model.clear();
        List<StructureCheckerResult> results = runner.getResultList();
        // A null result list is shown as an empty list.
        if (results != null) {
            for (StructureCheckerResult r : results) {
                model.addElement(new CheckerResultWrapper(runner, r));
            }
        }
        // Showing fresh results makes the list current again.
        dirty = false;
        cards.show(this, LIST);
        // Fix All is enabled only when there is at least one problem; Fix is left to showFixers.
        fixAll.setEnabled(!model.isEmpty());
        showFixers();
    }

    /** The selected problem, or null. */
    public StructureCheckerResult getSelectedResult() {
        CheckerResultWrapper w = list.getSelectedValue();
        return w != null ? w.getResult() : null;
    }

    /** Every listed problem that has a fixer, with its chosen fixer. */
    public List<CheckerResultWrapper> getCurrentFixers() {
        // Problems without a fixer are left out, so Fix All gets only fixable ones, in list order.
        List<CheckerResultWrapper> l = new ArrayList<CheckerResultWrapper>();
        for (int i = 0; i < model.size(); i++) {
            if (!model.get(i).getFixers().isEmpty()) {
                l.add(model.get(i));
            }
        }
        return l;
    }

    /** Marks the list as outdated (the structure changed). */
    public void setDirty(boolean b) {
        dirty = b;
        // While dirty, both buttons are off; when cleared, they follow the selection and the list
        // size.
        fix.setEnabled(!b && list.getSelectedValue() != null);
        fixAll.setEnabled(!b && !model.isEmpty());
    }

    public void showWaitView() {
        cards.show(this, WAIT);
    }

    public void showInvalidatedView() {
        cards.show(this, INVALID);
    }

    /** Selects the problem that concerns the atom or bond under the pointer. */
    public void updateObjectAtPointer(Object o) {
        // With no object under the pointer, or an outdated list, the selection is left as it is.
        if (o == null || dirty) {
            return;
        }
        for (int i = 0; i < model.size(); i++) {
            StructureCheckerResult r = model.get(i).getResult();
            // The first listed problem involving the object is selected; later ones sharing it are
            // not.
            if (r.getAtoms().contains(o) || r.getBonds().contains(o)) {
                list.setSelectedIndex(i);
                return;
            }
        }
    }

    private void showFixers() {
        fixers.removeAllItems();
        CheckerResultWrapper w = list.getSelectedValue();
        if (w != null) {
            for (StructureFixer f : w.getFixers()) {
                fixers.addItem(f.getName());
            }
            if (fixers.getItemCount() > 0) {
                // The stored choice is clamped to the chooser's size, for example 3 with two
                // fixers selects index 1.
                fixers.setSelectedIndex(Math.min(w.getSelectedIndex(), fixers.getItemCount() - 1));
            }
        }
        // Fix needs an up-to-date list, a selected problem and at least one fixer.
        fix.setEnabled(!dirty && w != null && fixers.getItemCount() > 0);
    }
}
