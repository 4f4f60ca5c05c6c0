/*
 * Asks the user for a URL and loads the configuration found there into the bound panel. The dialog
 * is prefilled with the last location that opened, and its message and title can be overridden
 * through the input-message and input-title action values. File URLs are read straight from disk,
 * while other protocols go through URL.openStream.
 */
package com.beldetia.alchemist.configbuilder.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

/**
 * Opens a configuration from URL.
 */
public class OpenURLConfigurationAction extends ConfigBuilderAction {

    private static final long serialVersionUID = -6136100895209682750L;
    /**
     * Set once a stream has opened, before the panel loads it, and then used to prefill the next
     * dialog.
     */
    private String lastLoadedURL = null;
    private static final String DEFAULT_URL_DIALOG_MESSAGE =
            "Specify URL for Configuration";
    private static final String DEFAULT_URL_DIALOG_TITLE =
            "Remote Configuration";

    /**
     * When the action needs to be performed it shows a JOptionPanel where the
     * url of the plugin configuration can be entered.
     *
     * @param e the event undergoing
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String urlString = null;
        // Checks that the stored value still parses as a URL; on the first run it is null, the
        // constructor throws MalformedURLException, and the dialog starts empty.
        try {
            URL test = new URL(lastLoadedURL);
            urlString = test.toString();
        } catch (MalformedURLException e1) {
            // no valid URL was loaded before
        }

        String message = (String) getValue("input-message");
        if (message == null) {
            message = DEFAULT_URL_DIALOG_MESSAGE;
        }
        String title = (String) getValue("input-title");
        if (title == null) {
            title = DEFAULT_URL_DIALOG_TITLE;
        }
        urlString = (String) JOptionPane.showInputDialog(
                getApplication().getApplicationFrame(),
                message,
                title,
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                urlString);

        // A null result means the dialog was cancelled, so nothing is loaded and lastLoadedURL
        // keeps its value.
        if (urlString != null) {
            InputStream stream = null;
            try {
                URL url = new URL(urlString);

                // For file URLs only the path from getFile is opened, so file:/tmp/a.xml opens
                // /tmp/a.xml.
                if ("file".equalsIgnoreCase(url.getProtocol())) {
                    stream = new FileInputStream(new File(url.getFile()));
                    lastLoadedURL = url.getFile();
                } else {
                    stream = url.openStream();
                    lastLoadedURL = urlString;
                }

                getConfigBuilderPanel().loadConfiguration(stream);
            } catch (MalformedURLException e1) {
                JOptionPane.showMessageDialog(
                        getApplication().getApplicationFrame(),
                        urlString + "\nis not a valid URL.",
                        "Invalid URL specified",
                        JOptionPane.ERROR_MESSAGE);
            } catch (IOException e2) {
                // FileNotFoundException extends IOException, so a missing local file also ends up
                // here and shows this download message.
                JOptionPane.showMessageDialog(
                        getApplication().getApplicationFrame(),
                        "Failed to download configuration from\n" + urlString,
                        "Could not access remote configuration",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
