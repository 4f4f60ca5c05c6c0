/*
 * Builds a wizard stage where the user picks input files and sees warnings about the selection.
 * getComponent lazily builds a help area above a scrollable file chooser panel. That panel is
 * created by getFileChooserPanel, which in turn calls getFileChooser, so each piece is built once
 * on first use and then reused. A listener on the panel's "selectedFiles" property republishes the
 * first selected file as INPUT_FILE and then reruns updateNotifications. updateNotifications warns
 * when nothing is selected or a chosen file cannot be read.
 */
package com.beldetia.alchemist.wizard.stages;

import com.beldetia.alchemist.components.FileChooserPanel;
import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.features.filesupport.FileSupport;
import com.beldetia.alchemist.framework.features.workflow.AbstractStage;
import com.beldetia.alchemist.framework.notifications.Notification;
import com.beldetia.alchemist.utils.UIHelper;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * An abstract input stage implementation. This input stage displays a file chooser panel where the user can select
 * one or more input files.
 * <p>
 * The selected file(s) can be obtained by using {@link JFileChooser#getSelectedFiles()} method of the file chooser
 * returned by the {@link #getFileChooser()} method.
 *
 */
public abstract class AbstractInputStage<T> extends AbstractStage<T> {

    /**
     * Property name fired when the selection changes; listeners receive a single File, the first
     * of each selection, or null when that selection is empty.
     */
    public final static String INPUT_FILE = "inputFile";
    private static final String DEFAULT_INPUT_FILE_TEXT = "Select input file";
    private static final String DEFAULT_HELP_TEXT = "Press the 'Browse' button to select an input file. When you have your file, click 'Next'.";

    private final FileChooserPanel.AccessoryHandler accessoryHandler;
    private final Application application;
    /**
     * While true, updateNotifications returns at once without replacing anything, so whatever
     * notifications were shown last stay visible.
     */
    protected boolean blockNotifications = false;
    private JPanel component = null;
    private FileChooserPanel fileChooserPanel = null;
    private JFileChooser fileChooser = null;

    /**
     * Creates a new instance of the input stage.
     */
    protected AbstractInputStage(final Application application, final FileChooserPanel.AccessoryHandler accessoryHandler) {
        this.application = application;
        this.accessoryHandler = accessoryHandler;
    }

    /**
     * Collects one warning for an empty selection, or one per unreadable file, and passes the
     * result to the inherited array overload; the array is empty when every file can be read.
     */
    protected void updateNotifications() {
        if (blockNotifications) {
            return;
        }

        final List<Notification> notifications = new ArrayList<>();

        if (getFileChooserPanel().getSelectedFiles().length == 0) {
            notifications.add(new Notification("Please specify one or more input files before proceeding."));
        } else {
            final File[] files = getFileChooserPanel().getSelectedFiles();
            for (int i = 0; i < files.length; i++) {
                if (!files[i].canRead()) {
                    // File numbers are one-based, so an unreadable third file yields "Can not read
                    // input file 3."
                    notifications.add(new Notification("Can not read input file " + (i + 1) + "."));
                }
            }
        }

        updateNotifications(notifications.toArray(new Notification[notifications.size()]));
    }

    /**
     * Returns the title of this stage.
     */
    @Override
    public String getName() {
        return application.getMessage("inputstage.title", DEFAULT_INPUT_FILE_TEXT);
    }

    /**
     * Gets the fileChooser for this stage. You should not modify this fileChooser.
     */
    public JFileChooser getFileChooser() {
        // Built on first call and cached; the file chooser panel wraps this same instance, so both
        // report the same selection.
        if (fileChooser == null) {
            fileChooser = new FileSupport.FileChooserBuilder().setDialogTitle(application.getMessage("inputstage.title", DEFAULT_INPUT_FILE_TEXT)).build();
        }
        return fileChooser;
    }

    /**
     * Returns the file chooser component for this stage.
     */
    @Override
    public JComponent getComponent() {
        if (component == null) {

            component = new JPanel(new BorderLayout());

            final JTextPane help = UIHelper.getHelpArea(
                    application.getMessage("inputstage.title", DEFAULT_INPUT_FILE_TEXT),
                    application.getMessage("inputstage.help", DEFAULT_HELP_TEXT)
            );
            help.setName("inputhelp");

            // Horizontal scrolling is turned off, so the panel is fitted to the available width
            // and only a vertical bar appears when needed.
            final JScrollPane scroll = new JScrollPane(getFileChooserPanel(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setBorder(null);

            component.add(help, BorderLayout.NORTH);
            component.add(scroll, BorderLayout.CENTER);
            component.setName("inputpanel");
        }
        return component;
    }

    protected FileChooserPanel getFileChooserPanel() {
        if (fileChooserPanel == null) {
            fileChooserPanel = new FileChooserPanel(getFileChooser(), FileChooserPanel.MultipleFileMode.Manual, true, true);
            fileChooserPanel.addPropertyChangeListener("selectedFiles", new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    File oldValue = null;
                    // The instanceof and length checks turn a null, non-array or empty value into
                    // null; only element 0 is forwarded, so INPUT_FILE listeners never see the
                    // other selected files.
                    if (evt.getOldValue() instanceof File[] && ((File[])evt.getOldValue()).length > 0) {
                        oldValue = ((File[])evt.getOldValue())[0];
                    }
                    File newValue = null;
                    if (evt.getNewValue() instanceof File[] && ((File[])evt.getNewValue()).length > 0) {
                        newValue = ((File[])evt.getNewValue())[0];
                    }
                    firePropertyChange(INPUT_FILE, oldValue, newValue);
                    // Runs after the event fires, and on every selection change even when the
                    // first file stays the same, so the warnings always match the current
                    // selection.
                    updateNotifications();
                }
            });
            fileChooserPanel.setAccessoryHandler(accessoryHandler);
        }
        return fileChooserPanel;
    }
}
