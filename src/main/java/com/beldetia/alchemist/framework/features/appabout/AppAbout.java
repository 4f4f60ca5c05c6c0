package com.beldetia.alchemist.framework.features.appabout;

import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.features.AbstractFeature;
import com.beldetia.alchemist.utils.OSXHelper;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Provides an "About" dialog for the application.
 * 
 */
public class AppAbout extends AbstractFeature {

	/** Content modifier for the title string's prefix. */
	public static final String TITLE_PREFIX = "titlePrefix";
	/** Content modifier for the title string's suffix. */
	public static final String TITLE_SUFFIX = "titleSuffix";
	/** Content modifier for the description string's prefix. */
	public static final String DESCRIPTION_PREFIX = "descriptionPrefix";
	/** Content modifier for the description string's suffix. */
	public static final String DESCRIPTION_SUFFIX = "descriptionSuffix";
	/** Content modifier for the notes string's prefix. */
	public static final String NOTES_PREFIX = "notesPrefix";
	/** Content modifier for the notes string's suffix. */
	public static final String NOTES_SUFFIX = "notesSuffix";
	/** Content modifier for the operating system's description string's prefix. */
	public static final String OS_PREFIX = "osPrefix";
	/** Content modifier for the operating system's description string's suffix. */
	public static final String OS_SUFFIX = "osSuffix";
	/** Content modifier for the java runtime information string's prefix. */
	public static final String JAVA_PREFIX = "javaPrefix";
	/** Content modifier for the java runtime information string's suffix. */	
	public static final String JAVA_SUFFIX = "javaSuffix";

	/** The default content modifier for the title string's prefix ("&lt;center&gt;&lt;h2&gt;"). */
	private final static String DEFAULT_TITLE_PREFIX = "<center><h2>";
	/** The default content modifier for the title string's suffix ("&lt;/h2&gt;&lt;/center&gt;"). */
	private final static String DEFAULT_TITLE_SUFFIX = "</h2></center>";
	/** The default content modifier for the description string's prefix (""). */
	private final static String DEFAULT_DESCRIPTION_PREFIX = "";
	/** The default content modifier for the description string's suffix (""). */
	private final static String DEFAULT_DESCRIPTION_SUFFIX = "";
	/** The default content modifier for the notes string's prefix ("&lt;p&gt;"). */
	private final static String DEFAULT_NOTES_PREFIX = "<p>";
	/** The default content modifier for the notes string's suffix ("&lt;/p&gt;"). */
	private final static String DEFAULT_NOTES_SUFFIX = "</p>";
	/** The default content modifier for the operating system's description string's prefix ("&lt;p&gt;"). */
	private final static String DEFAULT_OS_PREFIX = "<p>";
	/** The default content modifier for the operating system's description string's suffix ("&lt;/p&gt;"). */
	private final static String DEFAULT_OS_SUFFIX = "</p>";
	/** The default content modifier for the java runtime information string's prefix ("&lt;p&gt;"). */
	private final static String DEFAULT_JAVA_PREFIX = "<p>";
	/** The default content modifier for the java runtime information string's suffix ("&lt;/p&gt;"). */
	private final static String DEFAULT_JAVA_SUFFIX = "</p>";

	/** Cache for the about dialog's content component. */
	private JTextPane content = null;
	/** Stores the content modifiers. */
	private final Map<String,String> modifiers = new HashMap<String,String>();
	
	/**
	 * Forwards the parent application to the abstract constructor and sets up the default content modifiers.
	 * 
	 * @param application The application this add-on belongs to.
	 */
	public AppAbout(Application application) {
		super(application);
		// These defaults fill every key, which the OS section below relies on because it reads its
		// modifiers without checking.
		modifiers.put(TITLE_PREFIX, DEFAULT_TITLE_PREFIX);
		modifiers.put(TITLE_SUFFIX, DEFAULT_TITLE_SUFFIX);
		modifiers.put(DESCRIPTION_PREFIX, DEFAULT_DESCRIPTION_PREFIX);
		modifiers.put(DESCRIPTION_SUFFIX, DEFAULT_DESCRIPTION_SUFFIX);
		modifiers.put(NOTES_PREFIX, DEFAULT_NOTES_PREFIX);
		modifiers.put(NOTES_SUFFIX, DEFAULT_NOTES_SUFFIX);
		modifiers.put(OS_PREFIX, DEFAULT_OS_PREFIX);
		modifiers.put(OS_SUFFIX, DEFAULT_OS_SUFFIX);
		modifiers.put(JAVA_PREFIX, DEFAULT_JAVA_PREFIX);
		modifiers.put(JAVA_SUFFIX, DEFAULT_JAVA_SUFFIX);
	}

	/**
	 * Registers the about handler that shows the about dialog and always returns {@code true}.
	 * 
	 * @return {@code true}
	 */
	@Override
	public boolean install() {
		OSXHelper.setAboutHandler(new AbstractAction() {
			private static final long serialVersionUID = 6010493520785167714L;
			@Override
			public void actionPerformed(ActionEvent e) {
				// The handler stays registered, but it checks availability on every call, so the
				// dialog opens only while the feature is available.
				if (AppAbout.this.isAvailable()) {
					AppAbout.this.showAboutDialog();
				}
			}
		});
		return true;
	}

	/**
	 * Removes the about handler and always returns {@code true}.
	 * 
	 * @return {@code true}
	 */
	@Override
	public boolean uninstall() {
		OSXHelper.setAboutHandler(null);
		return true;
	}
	
	/**
	 * Builds a {@link JOptionPane} with the about content and opens the dialog.
	 */
	public void showAboutDialog() {
		// Gives "About " followed by the title, or just "About " when the title is null.
		StringBuilder titleBuilder = new StringBuilder("About ");
		if (application.getTitle() != null) {
			titleBuilder.append(application.getTitle());
		}
		Image image = null;
		for (Image img: application.getIcons()) {
			// Picks the largest icon. A candidate replaces the current pick if it is wider or
			// taller, so with 16x32 and 32x16 icons the last one seen wins.
			if (image == null || image.getWidth(null) < img.getWidth(null) || image.getHeight(null) < img.getHeight(null)) {
				image = img;
			}
		}
		// Parented to no frame, so the dialog is centred on the screen. With no icons, the pane
		// shows its default information icon.
		JOptionPane.showOptionDialog(null, getContent(), titleBuilder.toString(), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, image == null ? null : new ImageIcon(image), null, null);
	}
	
	/**
	 * Builds the panel that goes in the dialog content area. It should be generic enough to suit
	 * most add-on applications.
	 * 
	 * @return The content above the buttons in the about dialog.
	 */
	protected JComponent getContent() {
		// The pane is built once and cached, so later changes to the modifiers, title or
		// properties don't show in dialogs opened afterwards.
		if (content == null) {
			content = new JTextPane();
			content.setOpaque(false);
			content.setContentType("text/html");
			content.setEditable(false);
			content.setFocusable(false);
			content.addHyperlinkListener(new HyperlinkListener() {
				@Override
				public void hyperlinkUpdate(HyperlinkEvent e) {
					// Only activated links (clicks) open the browser, not hover enter or exit
					// events, and only where the desktop supports browsing.
					if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType()) && Desktop.isDesktopSupported()) {					
						Desktop desktop = Desktop.getDesktop();
						if (desktop.isSupported(Desktop.Action.BROWSE)) {
							try {
								desktop.browse(e.getURL().toURI());
							} catch (IOException | URISyntaxException ignored) {;}
						}
					}
				}
			});
			// Gathering data
			String appName = application.getTitle();
			// The description and notes properties are cast to String, so a value of another type
			// set under these names throws ClassCastException here.
			String appDesc = (String) application.getProperty("description");
			String appNotes = (String) application.getProperty("notes");
			// Building the content
			StringBuilder contentBuilder = new StringBuilder();
			contentBuilder.append("<html><body>");
			// Each optional section is added only when its value is present, and each modifier
			// only when its key is in the map, so a section can be stripped of its wrapping.
			if (appName != null) {
				if (modifiers.containsKey(TITLE_PREFIX)) {
					contentBuilder.append(modifiers.get(TITLE_PREFIX));
				}
				contentBuilder.append(appName);
				if (modifiers.containsKey(TITLE_SUFFIX)) {
					contentBuilder.append(modifiers.get(TITLE_SUFFIX));
				}
			}
			if (appDesc != null) {
				if (modifiers.containsKey(DESCRIPTION_PREFIX)) {
					contentBuilder.append(modifiers.get(DESCRIPTION_PREFIX));
				}
				contentBuilder.append(appDesc);
				if (modifiers.containsKey(DESCRIPTION_SUFFIX)) {
					contentBuilder.append(modifiers.get(DESCRIPTION_SUFFIX));
				}
			}
			// The OS paragraph has no null check and uses get rather than containsKey, so it
			// always appears; removing the OS_PREFIX or OS_SUFFIX entry would append the text
			// "null".
			contentBuilder.append(modifiers.get(OS_PREFIX));
			contentBuilder.append("<b>Operating System:</b> ");
			contentBuilder.append(System.getProperty("os.name"));
			contentBuilder.append(" (");
			contentBuilder.append(System.getProperty("os.arch"));
			contentBuilder.append(") ");
			contentBuilder.append(System.getProperty("os.version"));
			contentBuilder.append(modifiers.get(OS_SUFFIX));
			// The Java runtime paragraph is also wrapped with the OS modifiers, so JAVA_PREFIX and
			// JAVA_SUFFIX have no effect on it.
			contentBuilder.append(modifiers.get(OS_PREFIX));
			contentBuilder.append("<b>Java Runtime:</b> ");
			contentBuilder.append(System.getProperty("java.vendor"));
			contentBuilder.append(' ');
			contentBuilder.append(System.getProperty("java.vm.name"));
			contentBuilder.append("<br><b>Java Version:</b>");
			contentBuilder.append(System.getProperty("java.runtime.version"));
			contentBuilder.append(modifiers.get(OS_SUFFIX));
			if (appNotes != null) {
				if (modifiers.containsKey(NOTES_PREFIX)) {
					contentBuilder.append(modifiers.get(NOTES_PREFIX));
				}
				contentBuilder.append(appNotes);
				if (modifiers.containsKey(NOTES_SUFFIX)) {
					contentBuilder.append(modifiers.get(NOTES_SUFFIX));
				}
			}
			contentBuilder.append("</body></html>");
			// Applying content
			content.setText(contentBuilder.toString());
		}
		return content;
	}
	
}
