package beldetia.marvin.spi.ui;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.swing.DelegatingAction;

import java.util.Map;

import javax.swing.JComponent;

/**
 * A page of the Marvin preferences dialog. Pages are found as services
 * ({@code META-INF/services/beldetia.marvin.spi.ui.ConfigurationPanel}) besides the built-in ones, and are
 * shown in the order of {@link #getOrder()}. The dialog's buttons are given to the page as actions keyed
 * by the {@code ACTION_ID_...} constants.
 */
public interface ConfigurationPanel {

    /** Key of the OK action: the page stores its values. */
    int ACTION_ID_OK = 1;

    /** Key of the Cancel action: the page shows the stored values again. */
    int ACTION_ID_CANCEL = 2;

    /** Key of the Restore Defaults action. */
    int ACTION_ID_RESTORE_DEFAULTS = 3;

    /** Position of the page among the pages (lower first). */
    int getOrder();

    /** Name of the page (not translated). */
    String getName();

    /** Title of the page's tab. */
    String getVisibleName();

    /** Builds the page over the settings; the page listens to the dialog actions it needs. */
    JComponent createAndInitializeComponent(UserSettings settings, Map<Integer, DelegatingAction> uiActions);
}
