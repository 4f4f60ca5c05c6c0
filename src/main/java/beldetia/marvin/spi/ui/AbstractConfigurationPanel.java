package beldetia.marvin.spi.ui;

import beldetia.marvin.swing.DelegatingAction;

import java.util.Map;

/**
 * Base of the preferences pages: {@link #registerActionHandlers(Map)} connects the dialog's OK, Cancel and
 * Restore Defaults actions to the {@code handle...Action} methods a page overrides (calling super).
 */
public abstract class AbstractConfigurationPanel implements ConfigurationPanel {

    /** The tab title: the page's name by default (a page with a translated title overrides it). */
    @Override
    public String getVisibleName() {
        return getName();
    }

    /**
     * The page's name: by default its class name without the package and without a
     * "ConfigurationPanelProvider", "PanelProvider", "Provider" or "Panel" ending
     * ({@code CheckerConfigurationPanelProvider} gives "Checker").
     */
    @Override
    public String getName() {
        return nameOf(getClass().getSimpleName());
    }

    /**
     * Endings are tried longest first, so "CheckerPanelProvider" gives "Checker", not
     * "CheckerPanel". The length check keeps a name that is only an ending, so "Panel" stays
     * "Panel".
     */
    static String nameOf(String className) {
        for (String end : new String[] {"ConfigurationPanelProvider", "PanelProvider", "Provider", "Panel"}) {
            if (className.endsWith(end) && className.length() > end.length()) {
                return className.substring(0, className.length() - end.length());
            }
        }
        return className;
    }

    /** Listens to the dialog actions present in {@code uiActions}. */
    public void registerActionHandlers(Map<Integer, DelegatingAction> uiActions) {
        // Without the actions map the page listens to nothing, and its handlers are never called.
        if (uiActions == null) {
            return;
        }
        listen(uiActions.get(ACTION_ID_OK), this::handleOkAction);
        listen(uiActions.get(ACTION_ID_CANCEL), this::handleCancelAction);
        listen(uiActions.get(ACTION_ID_RESTORE_DEFAULTS), this::handleRestoreDefaultsAction);
    }

    /**
     * A dialog that lacks an action gives null here; that handler is then skipped. The handler
     * does not see the event.
     */
    private static void listen(DelegatingAction a, Runnable r) {
        if (a != null) {
            a.addActionListener(e -> r.run());
        }
    }

    /** Called by OK; a page stores its values here. */
    protected void handleOkAction() {
    }

    /** Called by Cancel; a page shows the stored values again here. */
    protected void handleCancelAction() {
    }

    /** Called by Restore Defaults; a page shows the default values here. */
    protected void handleRestoreDefaultsAction() {
    }
}
