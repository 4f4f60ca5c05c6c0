/*
 * Embeds a Standardizer config builder panel in an applet and exposes its configuration as an XML
 * string through setConfiguration and getConfiguration. None of these public methods throws: each
 * failure is stored in lastException, which hasError reports and getLastError returns and clears.
 */
package beldetia.alchemist.configbuilder.standardizer;

import beldetia.alchemist.configbuilder.AbstractConfigurationReader;
import beldetia.alchemist.configbuilder.AbstractConfigurationWriter;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElementFactory;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.SwingUtilities;

/**
 * An applet to display a standardizer config builder panel.
 */
public class StandardizerConfigBuilderApplet extends Applet {
	private static final long serialVersionUID = 2502924191015398953L;
	
	/**
	 * Holds only the latest failure; each new failure overwrites the one before.
	 */
	private Exception lastException = null;
	
	private ConfigBuilderPanel configBuilderPanel = null;

	/**
	 * Creates the applet, and initialzes the Swing UI from the Event Dispatching Thread.
	 */
	public StandardizerConfigBuilderApplet() {
		// The panel is built on the constructing thread, and only the layout and adding it are
		// deferred to the Event-Dispatching Thread. On failure the panel stays null and nothing is
		// added.
		try {
			setConfigBuilderPanel(ConfigBuilderPanelFactory.createStandardizerPanel());
		} catch (Exception e) {
			lastException = e;
		}
    	
    	SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setLayout(new BorderLayout());
		    	if (getConfigBuilderPanel() != null) {
		    		add(getConfigBuilderPanel(), BorderLayout.CENTER);
		    	}		    	
			}
		});
	}
	
	public boolean setConfiguration(String configuration) {
		try {
			// getBytes uses the platform default charset; if the panel is null, the resulting
			// exception is caught and false is returned.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(configuration.getBytes());
			AbstractConfigurationReader reader = new StandardizerConfigurationReader(
					new ConfigElementFactory("/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml"),
					inputStream);
			getConfigBuilderPanel().readConfiguration(reader);
			return true;
		} catch (Exception e) {
			lastException = e;
			return false;
		}
	}
	
	public String getConfiguration() {
		// Stays an empty string when writing fails, with the cause kept for getLastError.
		String result = "";
		
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			AbstractConfigurationWriter writer = new StandardizerConfigurationWriter(outputStream);
			getConfigBuilderPanel().writeConfiguration(writer);
			outputStream.flush();
			result = outputStream.toString();
		} catch (Exception e) {
			lastException = e;
		}
		
		return result;
	}
	
	public String getLastError() {
		String error = "";
		
		if (lastException != null) {
			// Reading clears the error, so a following hasError returns false; an exception with
			// no message yields null here.
			error = lastException.getMessage();
			lastException = null;
		}
		
		return error;
	}

	public boolean hasError() {
		return lastException != null;
	}
	
	protected void setConfigBuilderPanel(ConfigBuilderPanel configBuilderPanel) {
		this.configBuilderPanel = configBuilderPanel;
	}
	
	protected ConfigBuilderPanel getConfigBuilderPanel() {
		return configBuilderPanel;
	}
}
