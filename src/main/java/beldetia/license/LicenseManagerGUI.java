package beldetia.license;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Dialog that lists the installed licences and lets the user add a licence file.
 */
public class LicenseManagerGUI {

    private final LicenseDescriptionGUIFactory factory =
            new LicenseDescriptionGUIFactory(new JPanel().getFont());

    /** @return a panel with the licence table and the buttons that add a file or refresh */
    public JPanel createContentPanel() {
        JTable table = factory.createLicenseOverviewTable();
        JPanel panel = new JPanel(new BorderLayout(4, 4));
        panel.add(new JScrollPane(table), BorderLayout.CENTER);

        JButton add = new JButton("Add License File...");
        add.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            if (fc.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                LicenseManager.setLicenseFile(fc.getSelectedFile().getAbsolutePath());
                factory.updateLicenseOverviewTable();
            }
        });
        JButton refresh = new JButton("Refresh");
        refresh.addActionListener(e -> {
            LicenseManager.refresh();
            factory.updateLicenseOverviewTable();
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(add);
        buttons.add(refresh);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    /** @return a modeless licence manager dialog owned by the window of the given component */
    public static JDialog createDialog(Component owner) {
        Window w = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
        JDialog d = new JDialog(w, "License Manager");
        JPanel content = new LicenseManagerGUI().createContentPanel();
        JButton close = new JButton("Close");
        close.addActionListener(e -> d.dispose());
        ((JPanel) content.getComponent(1)).add(close);
        d.setContentPane(content);
        d.pack();
        d.setLocationRelativeTo(owner);
        return d;
    }
}
