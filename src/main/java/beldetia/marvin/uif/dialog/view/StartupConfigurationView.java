package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ConfigurationModel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The panel of the startup selector: one radio button per GUI configuration (applied at once) and a
 * "don't show this again" box.
 */
public class StartupConfigurationView {

    private final JPanel panel = new JPanel(new BorderLayout(0, 8));
    private final JCheckBox neverAgain = new JCheckBox("Do not show this dialog again");

    public StartupConfigurationView(ConfigurationModel model) {
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel("Choose the look of the toolbars:"), BorderLayout.NORTH);
        JPanel choices = new JPanel();
        choices.setLayout(new BoxLayout(choices, BoxLayout.Y_AXIS));
        ButtonGroup g = new ButtonGroup();
        for (String name : model.getConfigurationNames()) {
            // The button of the current choice starts selected; if no name matches, none is.
            JRadioButton b = new JRadioButton(name, name.equals(model.getSelected()));
            // Each click applies the choice to the module at once, not when the dialog closes; the
            // group keeps one button selected.
            b.addActionListener(e -> model.select(name));
            g.add(b);
            choices.add(b);
        }
        panel.add(choices, BorderLayout.CENTER);
        // The box only records the wish; whoever shows the panel reads it through isNeverAgain.
        panel.add(neverAgain, BorderLayout.SOUTH);
    }

    public JComponent getComponent() {
        return panel;
    }

    /** True when the user asked not to see the selector again. */
    public boolean isNeverAgain() {
        return neverAgain.isSelected();
    }
}
