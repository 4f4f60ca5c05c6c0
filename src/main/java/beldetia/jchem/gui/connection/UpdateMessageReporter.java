/*
 * Shows the Swing dialogs that ask whether to create a new environment or apply an update, plus
 * the notice after a table is created. getProceedUpdateConfirmation turns the update's plain text
 * and object names into HTML for a message pane.
 */
package beldetia.jchem.gui.connection;

import beldetia.jchem.db.Updater;
import beldetia.jchem.gui.MessageReporter;
import beldetia.marvin.util.SwingUtil;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class UpdateMessageReporter extends MessageReporter implements UpdateMessageWriter {

    public UpdateMessageReporter(Component parent) {
        super(parent);
    }

    /**
     * True only when Yes is chosen; No or closing the dialog gives false.
     */
    public boolean getNewEnvironmentConfirmation(String propTableName) {
        return JOptionPane.showConfirmDialog(getParent(), "Are you sure that you want to create property table " + propTableName + "?\n" + "This means creating a new JChem environment.", "Create new JChem environment", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    public void showNewEnvironmentCreatedMessage(String propTableName) {
        showMessage("Table " + propTableName + " has been created.\n" + "It will store information on tables containing structures.\n" + "If necessary, please grant read/write access rights on\n" + "this table to users\n");
    }

    public boolean getProceedUpdateConfirmation(Updater.UpdateInfo ui) {
        String[] oldTables = ui.entityList;
        final StringBuffer names = new StringBuffer();
        if (oldTables != null && oldTables.length > 0) {
            names.append("<ul>");
            for (int x = 0; x < oldTables.length; ++x) {
                names.append("<li>" + oldTables[x] + "</li>");
                // Caps the list at 20 names: after index 19 a marker item is added and the loop
                // stops, so 25 tables show 20 names plus the marker.
                if (x == 19) {
                    names.append("<li>... too many objects to display ...</li>");
                    break;
                }
            }
            names.append("</ul>");
        }
        String text = ui.message;
        String[] parts = text.split("\n\n");
        // Only a message of exactly three blank-line-separated paragraphs gets its middle one
        // bolded; "a\n\nb\n\nc" becomes "a<p><b>b</b><p>c".
        if (parts.length == 3) {
            text = parts[0] + "<p><b>" + parts[1] + "</b><p>" + parts[2];
        }
        // Runs after the split, so only the remaining single newlines become line breaks.
        text = text.replaceAll("\n", "<br>");
        if (names.length() > 0) {
            text = text + "<p>Object list:" + names;
        }
        String content = "<html><body>" + text + "</body></html>";
        String processingMessage = ui.processingMessage;
        final JComponent textComponent = SwingUtil.createMessagePane(content);

        final String[] options = {"Proceed", "Skip"};
        // Proceed is option 0, which matches YES_OPTION; Skip or closing the dialog gives false.
        return JOptionPane.showOptionDialog(getParent(), textComponent, processingMessage + "?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == JOptionPane.YES_OPTION;
    }
}
