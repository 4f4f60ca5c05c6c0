package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The editor of a checker: its name and description above, the settings component of the
 * subclass ({@link #getCustomComponent()}; the description of the checker by default) and a line
 * telling whether the settings are valid.
 */
public class DefaultCheckerEditor implements CheckerEditor {

    private final JLabel title = new JLabel();
    private final JLabel status = new JLabel(" ");
    private final JTextArea help = new JTextArea(3, 30);
    private JPanel panel;
    private StructureChecker current;

    /**
     * One panel is built and reused for every checker; each call only changes the texts and the
     * validation line.
     */
    public JComponent getEditorComponent(StructureChecker checker) {
        current = checker;
        title.setText(checker.getDescriptor().getName());
        String text = checker.getDescriptor().getHelpText();
        // The help text is preferred; a null or empty one falls back to the description.
        help.setText(text != null && !text.isEmpty() ? text : checker.getDescriptor().getDescription());
        // Built on the first call only, so getCustomComponent is asked once per editor.
        if (panel == null) {
            panel = new JPanel(new BorderLayout(4, 4));
            panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            panel.add(title, BorderLayout.NORTH);
            panel.add(getCustomComponent(), BorderLayout.CENTER);
            panel.add(status, BorderLayout.SOUTH);
        }
        updateValidationStatus();
        return panel;
    }

    /** The settings component; the default one shows the checker's description. */
    protected Component getCustomComponent() {
        // The area is read-only, wraps at word boundaries and is not opaque, so it shows the panel
        // background.
        help.setEditable(false);
        help.setLineWrap(true);
        help.setWrapStyleWord(true);
        help.setOpaque(false);
        return help;
    }

    /** Shows whether the edited checker's settings are valid. */
    protected void updateValidationStatus() {
        // With no checker set yet, the settings count as valid.
        boolean valid = current == null || current.isValid();
        // A single space keeps the label's height when there is no message, so the layout does not
        // jump.
        status.setText(valid ? " " : "Invalid settings");
        status.setForeground(valid ? Color.DARK_GRAY : Color.RED);
    }

    /** The checker's description. */
    public String getConfigurationInfo(StructureChecker checker) {
        return checker.getDescriptor().getDescription();
    }
}
