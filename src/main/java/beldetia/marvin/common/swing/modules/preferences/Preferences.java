package beldetia.marvin.common.swing.modules.preferences;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.spi.ui.ConfigurationPanel;
import beldetia.marvin.swing.DelegatingAction;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The preferences dialog of a Marvin panel: one tab per {@link ConfigurationPanel} (the structure page and
 * the pages found as services), with OK, Cancel and Restore Defaults. The buttons fire
 * {@link DelegatingAction}s the pages listen to; OK and Cancel also close the dialog.
 */
public class Preferences {

    private final MolPanel panel;
    private JDialog dialog;

    public Preferences(MolPanel panel) {
        this.panel = panel;
    }

    /** The pages, in their order. */
    List<ConfigurationPanel> pages() {
        List<ConfigurationPanel> l = new ArrayList<>();
        // The structure page is added first. List.sort is stable, so it stays ahead of service
        // pages with the same order.
        l.add(new StructurePanel(panel));
        try {
            for (ConfigurationPanel p : ServiceLoader.load(ConfigurationPanel.class)) {
                l.add(p);
            }
        } catch (ServiceConfigurationError e) {
            System.err.println("Preferences page cannot be loaded: " + e.getMessage());
        }
        l.sort(Comparator.comparingInt(ConfigurationPanel::getOrder));
        return l;
    }

    private JDialog build() {
        // Null when the panel is in no window, and the dialog then has no owner.
        Window owner = SwingUtilities.getWindowAncestor(panel);
        JDialog d = new JDialog(owner, "Preferences", JDialog.ModalityType.APPLICATION_MODAL);
        // One action map is shared by every page, keyed by the ConfigurationPanel ids.
        Map<Integer, DelegatingAction> actions = new HashMap<>();
        DelegatingAction ok = new DelegatingAction("ok", "OK");
        DelegatingAction cancel = new DelegatingAction("cancel", "Cancel");
        DelegatingAction defaults = new DelegatingAction("restoreDefaults", "Restore Defaults");
        actions.put(ConfigurationPanel.ACTION_ID_OK, ok);
        actions.put(ConfigurationPanel.ACTION_ID_CANCEL, cancel);
        actions.put(ConfigurationPanel.ACTION_ID_RESTORE_DEFAULTS, defaults);
        JTabbedPane tabs = new JTabbedPane();
        for (ConfigurationPanel p : pages()) {
            tabs.addTab(p.getVisibleName(), p.createAndInitializeComponent(panel.getUserSettings(), actions));
        }
        // registered after the pages, so the pages have stored their values when the dialog closes
        ok.addActionListener(e -> d.setVisible(false));
        cancel.addActionListener(e -> d.setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JButton(defaults));
        buttons.add(new JButton(ok));
        buttons.add(new JButton(cancel));
        d.getContentPane().add(tabs, BorderLayout.CENTER);
        d.getContentPane().add(buttons, BorderLayout.SOUTH);
        d.pack();
        d.setLocationRelativeTo(owner);
        return d;
    }

    /** Shows the dialog (modal); it is built at the first call. */
    public void show() {
        // Built once and reused, so services are looked up once and the pages keep their
        // components between shows.
        if (dialog == null) {
            dialog = build();
        }
        // Modal: this call returns only after OK, Cancel or closing the window.
        dialog.setVisible(true);
    }
}
