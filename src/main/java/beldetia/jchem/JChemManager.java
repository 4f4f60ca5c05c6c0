/*
 * Starts the application. With arguments it passes them to Command.main; with none it builds the
 * Swing window on the event thread and then connects from the calling thread. A static initializer
 * runs once when the class loads: it reads a look-and-feel class name from stored settings, uses
 * the system one when none is stored or applying it fails, and records that choice in the loaded
 * properties. init must run before connect, because connect uses the window that init creates.
 */
package beldetia.jchem;

import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.gui.JChemFrame;
import beldetia.util.ConnectionParameters;
import beldetia.util.SupportedPlatform;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class JChemManager {
	
	private static final Logger LOGGER = Logger.getLogger(JChemManager.class.getName());

	 JChemFrame mainWindow;

	static {

		// Apply the look and feel stored in the settings, falling back to the system one.
		String lf = null;
		// Stays null if getSettings throws, so the put in the catch block below is then skipped.
		Properties properties = null;
		try {
			// An IOException anywhere in this block, including from close, is swallowed and leaves
			// the default look and feel.
			SettingsHandler sh = new SettingsHandler(
					ConnectionParameters.getDefaultDerbySettings());
			try {
				properties = sh.getSettings();
				lf = properties.getProperty("gui.lookAndFeel.className");
				if (lf == null) {
					lf = UIManager.getSystemLookAndFeelClassName();
					// Only the in-memory Properties object is updated; nothing in this block saves
					// it.
					properties.put("gui.lookAndFeel.className", lf);
				}
				UIManager.setLookAndFeel(lf);
			} catch (Exception e) {
				LOGGER.throwing("JChemManager", "init", e);
				System.err.println("Warning: Couldn't set Look and Feel: " + lf);
				System.err.println("Restoring system look and feel.");

				// The fallback is always the system look and feel; if that also fails, the error
				// is dropped.
				lf = UIManager.getSystemLookAndFeelClassName();
				if (properties != null) {
					properties.put("gui.lookAndFeel.className", lf);
				}
				try {
					UIManager.setLookAndFeel(lf);
				} catch (Exception e2) {
				}
			} catch (InternalError e) {
			} finally {
				// Closes the handler whether or not the look and feel was applied.
				sh.close();
			}
		} catch (IOException e) {
			//Ignore this.
		}
	}

	public void init() {
		mainWindow = new JChemFrame();
		mainWindow.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the JVM with status 0.
				System.exit(0);
			}
		});
		// Re-applies the current look and feel to every component in the window.
		SwingUtilities.updateComponentTreeUI(mainWindow);
		mainWindow.setVisible(true);
		try {

			// A failure here is printed and does not stop startup.
			SupportedPlatform.showWarningIfNeeded(mainWindow, mainWindow
					.getSettings());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void connect() {
		mainWindow.connect();
	}

	public static void main(String[] args) {
		if (args.length > 0) {
			Command.main(args);
		} else {
			final JChemManager manager = new JChemManager();

			try {
				// invokeAndWait blocks until init has finished on the event thread, so mainWindow
				// is set before connect runs on this thread.
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						manager.init();
					}
				});
				manager.connect();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
}
