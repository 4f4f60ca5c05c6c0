/*
 * Shows a modeless dialog for choosing, ordering and formatting the terms of the analysis box
 * under the pointer, and applies the choice through a command. Each known term gets a row: the
 * box's current terms come first and are checked, and the rest follow unchecked. The OK, cancel
 * and restore-defaults actions and the arrange listener all hold the same rows list. Moving a row
 * or restoring defaults changes that list and rebuilds the form. On OK, the checked rows are
 * turned back into terms, set on the box, and an update command recomputes the box's text.
 */
package beldetia.marvin.sketch.swing.modules.analysisbox;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.analysis.AbstractAnalysisBoxCommand;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.swing.CommandExcecutor;
import beldetia.struc.graphics.MAnalysisBox;
import beldetia.struc.graphics.analysis.DoubleFormatter;
import beldetia.struc.graphics.analysis.Formatter;
import beldetia.struc.graphics.analysis.MAnalysisBoxTerm;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class EditAnalysisBoxUI {

    /**
     * Stays null when the bundle lookup below fails, and that null is then passed to every form
     * builder.
     */
    private static ResourceBundle RESOURCES;

    private static final String RESOURCEBUNDLE_LOAD_ERROR = "Preferences.properties not found";



    static {
        ResourceBundle rc = null;
        try {
            // A MissingResourceException is only reported on standard error, so the class still
            // loads and the dialog can be shown without its resources.
            rc = MolPanel.getResourceBundle(EditAnalysisBoxUI.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println(RESOURCEBUNDLE_LOAD_ERROR + "\n" + ex.getMessage());
        }
        RESOURCES = rc;
    }


    public void showDialog(final EditorContext context, final CommandExcecutor executor, Window window) {
        // The two-argument constructor gives a modeless dialog, so showDialog returns as soon as
        // the dialog is shown; the edit is applied later by OkAction.
        final JDialog dialog = new JDialog(window, "Edit Analysis Box");

        final MAnalysisBox box = getPointedAnalysisBox(context);

        List<MAnalysisBoxTerm> visibleTerms = box.getTerms();
        // Old titles are mapped to the shared TermSource terms before rows are built, so the title
        // lookups in createTermRowList and getTerm match.
        TermSource.rewriteTerms(visibleTerms);

        List<TermRow> rows = createTermRowList(visibleTerms);

        // The three actions and the arrange listener share this one rows list; moving rows and
        // restoring defaults change it in place, and OkAction reads it.
        Action okAction = new OkAction(dialog, rows, executor, box);
        Action cancelAction = new CancelAction(dialog);
        Action restoreDefaultsAction = new RestoreDefaultsAction(dialog, rows, okAction, cancelAction);
        JComponent list = createLayoutFrom(dialog, rows, okAction, cancelAction, restoreDefaultsAction);

        dialog.add(list);
        dialog.pack();
        dialog.setLocationRelativeTo(window);
        dialog.setVisible(true);
    }



    /**
     * Builds checked rows for the visible terms in their box order, then unchecked rows for every
     * known term not shown yet. For example, visible [Formula, Name] gives Formula and Name
     * checked, then Traditional name, Molecular weight, Exact mass, Dot-disconnected formula,
     * Isotope composition and m/z distribution unchecked.
     */
    List<TermRow> createTermRowList(List<MAnalysisBoxTerm> visibleTerms) {
        List<TermRow> rows = new ArrayList<TermRow>();

        // getAll returns a modifiable copy, so removing matches from it leaves the shared
        // catalogue intact.
        List<MAnalysisBoxTerm> remaining = TermSource.getAll();

        for (MAnalysisBoxTerm t: visibleTerms) {
            TermRow termRow = createRow(t, true);
            rows.add(termRow);
            removeWithSameTitle(remaining, t);
        }

        for (MAnalysisBoxTerm t: remaining) {
            TermRow termRow = createRow(t, false);
            rows.add(termRow);
        }
        return rows;
    }




    /**
     * Builds a fresh form on every call; the arrange listener calls it again after each move so
     * that it can replace the whole content.
     */
    JComponent createLayoutFrom(Container component, List<TermRow> rows, Action okAction, Action cancelAction, Action restoreDefaultsAction) {

        EditAnalysisBoxFormBuilder editAnalisysBoxFormBuilder = new EditAnalysisBoxFormBuilder(RESOURCES);
        editAnalisysBoxFormBuilder.addRows(rows, new ArrangeActionListener(component, rows, okAction, cancelAction, restoreDefaultsAction));
        editAnalisysBoxFormBuilder.addButtonBar(okAction, cancelAction, restoreDefaultsAction);
        return editAnalisysBoxFormBuilder.build();
    }


    /**
     * Removes only the first term with an equal title; a visible term whose title is not in the
     * list removes nothing.
     */
    private void removeWithSameTitle(List<MAnalysisBoxTerm> remaining, MAnalysisBoxTerm t) {
        Iterator<MAnalysisBoxTerm> it = remaining.iterator();
        while(it.hasNext()) {
            if (it.next().getTitle().equals(t.getTitle())) {
                it.remove();
                return;
            }
        }
    }

    private MAnalysisBox getPointedAnalysisBox(EditorContext context) {
        PointedObject po = context.getPointedObject();
        Object co = po.getContainedObject();
        // Yields null when the pointed object is not an analysis box.
        return co instanceof MAnalysisBox ? (MAnalysisBox)co : null;
    }

    private TermRow createRow(MAnalysisBoxTerm t, boolean isOn) {
        // -1 marks a term whose formatter has no precision.
        int precision = t.getFormatter().hasPrecision() ? t.getFormatter().getPrecision() : -1;
        return new TermRow(isOn, t.getTitle(), t.isNameShown(), precision);

    }

    /**
     * Swaps rows for the up and down buttons, then rebuilds the form. Any other event source only
     * causes the rebuild, and RestoreDefaultsAction relies on that.
     */
    private class ArrangeActionListener implements ActionListener {
        Container container;
        List<TermRow> rows;

        Action ok;
        Action cancel;
        Action rd;

        ArrangeActionListener(Container container, List<TermRow> rows, Action okAction, Action cancelAction, Action restoreDefaultsAction) {
            this.container = container;
            this.rows = rows;
            this.ok = okAction;
            this.cancel = cancelAction;
            this.rd = restoreDefaultsAction;
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() instanceof EditAnalysisBoxFormBuilder.UpButton) {
               EditAnalysisBoxFormBuilder.UpButton b = (EditAnalysisBoxFormBuilder.UpButton) e.getSource();
               // Up on row i swaps it with the row above, so pressing it on index 2 swaps rows 1
               // and 2.
               swap(b.getIndex() - 1, b.getIndex());
            } else if (e.getSource() instanceof EditAnalysisBoxFormBuilder.DownButton) {
               EditAnalysisBoxFormBuilder.DownButton b = (EditAnalysisBoxFormBuilder.DownButton) e.getSource();
               swap(b.getIndex(), b.getIndex() + 1);
            }
            JComponent layoutFrom = EditAnalysisBoxUI.this.createLayoutFrom(container, rows, ok, cancel, rd);
            refreshLayoutContainer(container, layoutFrom);
        }


        private void refreshLayoutContainer(Container layoutContainer, JComponent layoutFrom) {
            // A dialog has its content pane emptied, refilled and made visible again. A panel is
            // revalidated and repainted, and any other container is left as it is.
            if (layoutContainer instanceof JDialog) {
                JDialog actualDialog = (JDialog) layoutContainer;
                actualDialog.getContentPane().removeAll();
                actualDialog.getContentPane().add(layoutFrom);
                actualDialog.setVisible(true);
            }
            else if(layoutContainer instanceof JPanel) {
                JPanel actualPanel = (JPanel) layoutContainer;
                actualPanel.removeAll();
                actualPanel.add(layoutFrom);
                actualPanel.revalidate();
                actualPanel.repaint();
            }
        }

        private void swap(int i, int j) {
            TermRow tmp = rows.get(i);
            rows.set(i, rows.get(j));
            rows.set(j, tmp);
        }
    }

    /**
     * Stores the checked terms, in row order, in the user settings rather than on a box, as the
     * concatenation of their toString forms.
     */
    public void handlePreferencesOkAction(UserSettings settings, List<TermRow> actualRows){
        List<MAnalysisBoxTerm> dialogResult = getDialogResult(actualRows);
        StringBuilder sb = new StringBuilder();
        for (MAnalysisBoxTerm term : dialogResult) {
            sb.append(term.toString());
        }
        settings.setAnalysisBoxTerms(sb.toString());
    }

    List<MAnalysisBoxTerm> getDialogResult(List<TermRow> rows) {
        List<MAnalysisBoxTerm> newTerms = new ArrayList<MAnalysisBoxTerm>();
        for(TermRow row:rows) {
            // Unchecked rows are dropped, and the result keeps the current row order.
            if (row.getCalculateCheckBox().isSelected()) {
                MAnalysisBoxTerm term = getTerm(row);
                newTerms.add(term);
            }
        }
        return newTerms;
    }

    private MAnalysisBoxTerm getTerm(TermRow row) {
        // The checkbox text is the term title. A title missing from TermSource makes
        // getTermByTitle throw IllegalArgumentException.
        MAnalysisBoxTerm t = TermSource.getTermByTitle(row.getCalculateCheckBox().getText());

        Formatter formatter;

        if (t.getFormatter() instanceof DoubleFormatter) {
            // Only double-formatted terms take the edited precision; trimmed text that is not an
            // integer makes parseInt throw NumberFormatException. Other terms keep the shared
            // formatter.
            formatter = new DoubleFormatter(Integer.parseInt(row.getPrecisionField().getText().trim()));
        } else {
            formatter = t.getFormatter();
        }
        // Title and expression come from the shared term; the show-name flag always comes from the
        // row.
        return new MAnalysisBoxTerm(t.getTitle(), t.getTerm(), formatter, row.getShowNameCheckBox().isSelected());
    }

    /**
     * Resets the dialog rows to the default terms and rebuilds the form; the box is changed only
     * when Ok is pressed.
     */
    private class RestoreDefaultsAction extends AbstractAction {
        private final Container container;
        private final List<TermRow> rows;
        private final Action ok;
        private final Action cancel;

        RestoreDefaultsAction(Container container, List<TermRow> rows, Action ok, Action cancel) {
            super("Restore defaults");
            this.container = container;
            this.rows = rows;
            this.ok = ok;
            this.cancel = cancel;
        }

        public void actionPerformed(ActionEvent e) {
            // The shared list is cleared and refilled rather than replaced, so OkAction and the
            // listeners still see the same list.
            rows.clear();
            rows.addAll(createTermRowList(TermSource.getDefaults()));
            // The event source is this action, not an up or down button, so the listener only
            // rebuilds the form.
            new ArrangeActionListener(container, rows, ok, cancel, this).actionPerformed(e);
        }
    }



    private class CancelAction extends AbstractAction {
        JDialog frame;

        CancelAction(JDialog frame) {
            super("Cancel");
            this.frame = frame;
        }

        public void actionPerformed(ActionEvent e) {
            // Closes the dialog without touching the box.
            frame.setVisible(false);
            frame.dispose();
        }
    }

    private class OkAction extends AbstractAction {
        JDialog frame;
        List<TermRow> rows;
        CommandExcecutor ce;
        private MAnalysisBox box;

        OkAction(JDialog frame, List<TermRow> rows, CommandExcecutor executor, MAnalysisBox box) {
            super("Ok");
            this.frame = frame;
            this.rows = rows;
            ce = executor;
            this.box = box;
        }

        public void actionPerformed(ActionEvent e) {

            List<MAnalysisBoxTerm> terms = getDialogResult(rows);

            // The terms are set before the command runs because the updater reads them back from
            // the box.
            box.setTerms(terms);

            ce.execute(new UpdateBoxCommand(terms, box));
            frame.setVisible(false);
            frame.dispose();
        }
    }

    /**
     * Recomputes the box text with the evaluator in cteCache, inherited from
     * AbstractAnalysisBoxCommand; a null evaluator makes the updater write an error message
     * instead.
     */
    private class UpdateBoxCommand extends AbstractAnalysisBoxCommand {
        private MAnalysisBox box;

        UpdateBoxCommand(List<MAnalysisBoxTerm> terms, MAnalysisBox box) {
            super(terms);
            this.box = box;
        }

        @Override
        public void execute(EditorContext context) {
            MAnalysisBoxUpdater updater = new MAnalysisBoxUpdater(box, cteCache);
            updater.updateContents();
        }
    }
}
