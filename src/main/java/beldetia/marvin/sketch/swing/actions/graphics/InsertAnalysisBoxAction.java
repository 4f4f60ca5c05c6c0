/*
 * Action that asks the panel to execute a command placing an analysis box built from the user's
 * configured analysis box terms, handing the command this action as well. warnUser shows a warning
 * dialog, and a checkbox in it can silence the warning for the rest of this action's life.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.command.analysis.PlaceAnalysisBoxCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

@SuppressWarnings("serial")
public class InsertAnalysisBoxAction extends AbstractSketchAction {
    
    /**
     * Kept only on this instance, so a new action instance shows the warning again.
     */
    private boolean doNotShowWarning = false;

    public InsertAnalysisBoxAction() {
        this(null);
    }

    public InsertAnalysisBoxAction(SketchPanel pnl) {
        super(pnl);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Terms are read from the user settings on every invocation, so a settings change applies
        // to the next box placed.
        String termSettings = getTermSettings();
        getPanel().execute(new PlaceAnalysisBoxCommand(termSettings, this));
        
    }

    private String getTermSettings() {
        UserSettings userSettings = getPanel().getUserSettings();
        return userSettings.getAnalysisBoxTerms();
    }
    
    public void warnUser() {
        if (doNotShowWarning) {
            return;
        }
        Object message = createMessage();
        JCheckBox doNotShowNextCB = new JCheckBox("Do not show this next time");
        Object[] content = { message, doNotShowNextCB };
        Window w = SwingUtilities.getWindowAncestor(getPanel());
        JOptionPane.showMessageDialog(w, content, "Warning", JOptionPane.ERROR_MESSAGE, null);
        // Read after the modal dialog closes; an unticked box keeps the flag false. Once it is
        // true, the early return above keeps it true.
        doNotShowWarning = doNotShowNextCB.isSelected();
    }

    private Object createMessage() {
        String msg = "The analysis box will not be updated\nwhen you change this molecule.";
        // A non-editable text area keeps the message's line break and gives it a boxed look.
        JTextArea jta = new JTextArea();
        jta.setEditable(false);
        jta.setBorder(createBorder());
        jta.setText(msg);
        return jta;
    }

    private Border createBorder() {
        Border b1 = BorderFactory.createLineBorder(Color.LIGHT_GRAY);
        // Padding of 7 pixels at the top, 10 at the sides and 30 at the bottom, inside a light
        // gray line.
        Border b2 = BorderFactory.createEmptyBorder(7, 10, 30, 10);
        return BorderFactory.createCompoundBorder(b1, b2);
    }
    
}
