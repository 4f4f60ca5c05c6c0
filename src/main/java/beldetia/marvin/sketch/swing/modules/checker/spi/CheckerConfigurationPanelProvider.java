/*
 * Supplies the checker page of a configuration dialog: the panel is built once from user settings,
 * saved on OK, reloaded on Cancel, and on Restore Defaults filled from a configured URL or a
 * bundled default XML. The property CheckerConfigurationPanelEnabled set to "false" (any case)
 * disables the panel and skips saving and restoring. createAndInitializeComponent must run first,
 * because the handlers use the panel and settings it stores.
 */
package beldetia.marvin.sketch.swing.modules.checker.spi;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.modules.checker.CheckerConfigurationPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerConfigurationPanelFactory;
import beldetia.marvin.spi.ui.AbstractConfigurationPanel;
import beldetia.marvin.spi.ui.ConfigurationPanel;
import beldetia.marvin.swing.DelegatingAction;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.swing.JComponent;

public class CheckerConfigurationPanelProvider extends AbstractConfigurationPanel {

	private CheckerConfigurationPanel panel = null;
	private UserSettings settings = null;

	/**
	 * Builds the panel only on the first call; later calls return the same panel and ignore the
	 * new settings and actions.
	 */
	@Override
	public JComponent createAndInitializeComponent(UserSettings settings, Map<Integer, DelegatingAction> actions) {
		if (panel == null) {
			registerActionHandlers(actions);
			this.settings = settings;
			panel = CheckerConfigurationPanelFactory.createDefaultCheckerConfigPanel(null);
			panel.loadCheckerConfiguration(settings);
			panel.setName("checkers");
			panel.setPreferredSize(new Dimension(100, 100));
			panel.setAcceptAction(actions.get(ConfigurationPanel.ACTION_ID_OK));
			panel.setPanelEnabled(!"false".equalsIgnoreCase(settings.getProperty("CheckerConfigurationPanelEnabled")));
		}
		return panel;
	}

	@Override
	public int getOrder() {
		return 3;
	}

	@Override
	protected void handleOkAction() {
		super.handleOkAction();
		// Any value other than "false", including an absent property, counts as enabled.
		if (!"false".equalsIgnoreCase(settings.getProperty("CheckerConfigurationPanelEnabled"))) {
			panel.saveCheckerConfiguration(settings);
		}
	}

	@Override
	protected void handleRestoreDefaultsAction() {
		super.handleRestoreDefaultsAction();
		if ("false".equalsIgnoreCase(settings.getProperty("CheckerConfigurationPanelEnabled"))) {
			return;
		}
		// The URL is used only in an applet with a non-empty URL; an IOException while reading it
		// falls back to the bundled defaults.
		if (BasicEnvironment.isApplet() && settings.getCheckerConfigURL() != null && !"".equals(settings.getCheckerConfigURL())) {
			InputStream stream = null;
			try {
				stream = new URL(settings.getCheckerConfigURL()).openStream();
				panel.setCheckerConfigurationURL(settings.getCheckerConfigURL());
				panel.readCheckers(stream);
			} catch (IOException e) {
				setDefaultConfiguration(panel);
			} finally {
				// Errors on close are ignored so they cannot mask the loaded or fallback
				// configuration.
				if (stream != null)
					try {
						stream.close();
					} catch (IOException doNothing) {
					}

			}
		} else {
			setDefaultConfiguration(panel);
		}
	}

	@Override
	protected void handleCancelAction() {
		super.handleCancelAction();
		// Reloading from settings throws away any unsaved edits in the panel.
		panel.loadCheckerConfiguration(settings);
	}

	private void setDefaultConfiguration(CheckerConfigurationPanel panel) {
		// Clearing the URL first keeps the bundled defaults from being recorded as coming from a
		// remote address.
		panel.setCheckerConfigurationURL("");
		panel.readCheckers(getClass().getResourceAsStream("/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml"));
	}

}
