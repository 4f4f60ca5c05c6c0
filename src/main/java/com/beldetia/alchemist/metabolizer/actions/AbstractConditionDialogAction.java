/*
 * Base for actions that edit a Chemical Terms condition in a panel. The lazily built text pane
 * marks the panel invalid on every edit and restarts a 250 ms timer. When the timer fires, the
 * text is compiled and trial-evaluated, and the panel fires a "valid" property change that
 * DialogFactory uses to enable or disable Accept. Subclasses provide help text through
 * getDefaultHelpText or the LONG_DESCRIPTION value.
 */
package com.beldetia.alchemist.metabolizer.actions;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.util.codeassist.CodeAssistFactory;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

abstract class AbstractConditionDialogAction extends MetabolizerAction {

    private static final long serialVersionUID = -424394722201952977L;

    private JPanel panel = null;
    private JTextPane textPane = null;
    private JTextPane helpTextPane = null;
    /**
     * Acts as a debounce: every edit restarts the timer, so validation runs only once typing has
     * paused for 250 ms.
     */
    private final Timer timer = new Timer(250, new ActionListener() {
        private Evaluator evaluator = null;

        @Override
        public void actionPerformed(ActionEvent e) {
            // Swing timers repeat by default, so the timer is stopped here to make each validation
            // run once per pause.
            AbstractConditionDialogAction.this.timer.stop();
            try {
                ChemJEP jep = getEvaluator().compile(AbstractConditionDialogAction.this.getTextPane().getText(), MolContext.class);
                // The text is also evaluated against an empty Molecule, so errors that show up
                // only at evaluation count too. Any Throwable marks the text invalid, including
                // the one thrown when getEvaluator returned null.
                jep.evaluate(new MolContext(new Molecule()));
                // The old and new values always differ, so the property change event is always
                // delivered to listeners.
                AbstractConditionDialogAction.this.getPanel().firePropertyChange("valid", false, true);
            } catch (Throwable t) {
                AbstractConditionDialogAction.this.getPanel().firePropertyChange("valid", true, false);
            }
        }

        private Evaluator getEvaluator() {
            // The Evaluator is built on first use and then reused for every later check.
            if (evaluator == null) {
                try {
                    evaluator = new Evaluator();
                } catch (ParseException e) {
                    Logger.getLogger(ShowExcludeConditionDialogAction.class.getName()).log(Level.SEVERE, "Evaluator failed", e);
                }
            }
            return evaluator;
        }
    });

    protected JTextPane getTextPane() {
        if (textPane == null) {
            textPane = CodeAssistFactory.createChemicalTermsTextPane();
            textPane.setPreferredSize(new Dimension(500, 300));
            textPane.getDocument().addDocumentListener(new DocumentListener() {
                private void handleEvent() {
                    // Marks the panel invalid at once, so Accept stays disabled until the pending
                    // check passes.
                    AbstractConditionDialogAction.this.getPanel().firePropertyChange("valid", true, false);
                    AbstractConditionDialogAction.this.timer.restart();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    handleEvent();
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    handleEvent();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    handleEvent();
                }
            });
        }
        return textPane;
    }

    protected JPanel getPanel() {
        if (panel == null) {
            // Row 1 holds the optional help text and row 3 holds the growing editor, with a 4dlu
            // gap between them.
            panel = new JPanel(new FormLayout("fill:default:grow",
                    "fill:pref, 4dlu, fill:default:grow"));

            CellConstraints cc = new CellConstraints();
            panel.add(new JScrollPane(getTextPane()), cc.xy(1, 3));

            JTextPane help = getHelpTextPane();
            // The help row stays empty when no help text exists.
            if (help != null) {
                panel.add(help, cc.xy(1, 1));
            }
            panel.setPreferredSize(new Dimension(500, 250));
        }
        return panel;
    }

    protected JTextPane getHelpTextPane() {
        if (helpTextPane == null) {

            // The pane is only created when there is help text. LONG_DESCRIPTION takes priority
            // over getDefaultHelpText; with neither, the field stays null and this test runs again
            // on the next call.
            if (getDefaultHelpText() != null || getValue(LONG_DESCRIPTION) != null) {
                String helpText = (String) getValue(LONG_DESCRIPTION);

                helpTextPane = new JTextPane();
                helpTextPane.setText(helpText == null ? getDefaultHelpText() : helpText);
                helpTextPane.setOpaque(false);
                helpTextPane.setEditable(false);
                helpTextPane.setFocusable(false);
            }
        }
        return helpTextPane;
    }

    /**
     * Subclasses override this to give help text; null means there is none.
     */
    protected String getDefaultHelpText() {
        return null;
    }

}
