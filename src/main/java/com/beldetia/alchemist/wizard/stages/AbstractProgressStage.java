package com.beldetia.alchemist.wizard.stages;

import com.beldetia.alchemist.components.BackgroundImagePanel;
import com.beldetia.alchemist.components.ProgressLabel;
import com.beldetia.alchemist.framework.features.workflow.AbstractStage;
import com.beldetia.alchemist.framework.features.workflow.TransitionVetoException;
import com.beldetia.alchemist.framework.notifications.Notifiable;
import com.beldetia.alchemist.framework.notifications.Notification;
import com.beldetia.alchemist.wizard.WizardApplication;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An abstract progress stage base class. A progress stage displays the progress of an operation and provides
 * a mechanism for the user to cancel the current operation in progress.
 * <p>
 * Subclasses must implement the following methods:
 * <ul>
 * <li>{@link #getPreProgressContent()}: Returns the component to display before the progress starts.</li>
 * <li>{@link #getProgressContent()}: Returns the component which display the progress.</li>
 * <li>{@link #getPostProgressContent()}: Returns the component to display after the progress has ended</li>
 * <li>{@link #closeViews()}: Closes all decoration views opened in relation with the stage.</li>
 * <li>{@link #startProgress()}: Initializes and starts progress. The stage should change its state to PROGRESS,
 * and enable the Cancel button.</li>
 * <li>{@link #cancelProgress()}: Cancels progress when the user presses the Cancel button. The stage changes its state
 * based on the cancellation. If the progress gets cancelled, it should switch to POSTPROGRESS; if the progress could
 * not be cancelled, it should stay in PROGRESS. If it gets completed, it should switch to POSTPROGRESS as well.
 * (The stage should disable the Cancel button)</li>
 * </ul>
 * <p>
 * The stage can be in one of three states, defined by the {@link com.beldetia.alchemist.wizard.stages.AbstractProgressStage.ProgressState}
 * enum. These states are:
 * <ul>
 * <li>{@link com.beldetia.alchemist.wizard.stages.AbstractProgressStage.ProgressState#PreProgress}: Before starting progress.</li>
 * <li>{@link com.beldetia.alchemist.wizard.stages.AbstractProgressStage.ProgressState#Progress}: Progress is in progress.</li>
 * <li>{@link com.beldetia.alchemist.wizard.stages.AbstractProgressStage.ProgressState#PostProgress}: After finishing progress.</li>
 * </ul>
 *
 */
public abstract class AbstractProgressStage<T> extends AbstractStage<T> {

    /**
     * Lists the state of an abstract wizard progress stage. This stage must define states prior to, during, and after progress.
     * Look {@link AbstractProgressStage} for more details.
     *
     */
    public enum ProgressState {
        /** State before starting progress. */
        PreProgress, /** State when progress is in progress. */
        Progress, /** State after finishing progress. */
        PostProgress
    }

    public static final String PROGRESS_STATE = "progressState";

    protected static final String PROGRESS_COMPONENT_CONSTRAINT = "progress";
    protected static final String PREPROGRESS_COMPONENT_CONSTRAINT = "preprogress";
    protected static final String POSTPROGRESS_COMPONENT_CONSTRAINT = "postprogress";
    private final WizardApplication<T> application;
    private ProgressState progressState;
    private JComponent component;
    private JComponent postProgressComponent;
    private JComponent preProgressComponent;
    private JComponent progressComponent;
    private ProgressLabel progressLabel;
    private JCheckBox previewCheck;
    private JButton cancelButton;

    /**
     * Creates a new instance of the abstract progress stage. Sets the progress state to PREPROGRESS.
     */
    protected AbstractProgressStage(final WizardApplication<T> application) {
        this.component = null;
        this.postProgressComponent = null;
        this.preProgressComponent = null;
        this.progressComponent = null;
        this.progressState = ProgressState.PreProgress;
        this.previewCheck = null;
        this.progressLabel = null;
        this.cancelButton = null;

        this.application = application;
    }

    /**
     * Returns the current progress state of this stage.
     */
    public ProgressState getProgressState() {
        return progressState;
    }

    /**
     * Sets the progress state of this stage. Switches the displayed component of the stage based on the state and
     * fires a property change event.
     *
     * @param progressState
     *            The new state of the progress stage. Must not be null.
     */
    protected void setProgressState(final ProgressState progressState) {
        final ProgressState oldValue = this.getProgressState();
        this.progressState = progressState;
        // Every state switch clears all notifiables first; only the pre-progress state then posts
        // a new hint, which depends on whether the application is licensed.
        switch (this.progressState) {
            case Progress:
                ((CardLayout) this.getComponent().getLayout()).show(this.getComponent(), AbstractProgressStage.PROGRESS_COMPONENT_CONSTRAINT);
                for (final Notifiable notifiable: notificationSupport.getNotifiables()) {
                    notifiable.clearNotifications();
                }
                break;
            case PostProgress:
                ((CardLayout) this.getComponent().getLayout()).show(this.getComponent(), AbstractProgressStage.POSTPROGRESS_COMPONENT_CONSTRAINT);
                for (final Notifiable notifiable: notificationSupport.getNotifiables()) {
                    notifiable.clearNotifications();
                }
                break;
            default:
                ((CardLayout) this.getComponent().getLayout()).show(this.getComponent(), AbstractProgressStage.PREPROGRESS_COMPONENT_CONSTRAINT);
                for (final Notifiable notifiable: notificationSupport.getNotifiables()) {
                    notifiable.clearNotifications();
                }
                if (application.isLicensed()) {
                    notify(new Notification(application.getMessage("progressstage.help", "To start progress, press Run. To modify any of your choices, press Back.")));
                } else {
                    notify(new Notification(application.getMessage("progressstage.nolicense", "A valid License is required to start progress.")));
                }
                break;
        }
        // The shown card changes after the component is built, so revalidate and repaint are
        // needed for the new card to appear.
        this.getComponent().revalidate();
        this.getComponent().repaint();

        // Fired after the card switch, so listeners observe the new state with the matching view
        // already shown.
        firePropertyChange(PROGRESS_STATE, oldValue, this.progressState);
    }

    @Override
    public void leaveStage(final T values) throws TransitionVetoException {
        // Leaving is only contested while running: the user must confirm cancellation, otherwise
        // the veto keeps the wizard on this stage. cancelProgress may leave the state in Progress
        // if it cannot stop the work.
        if (getProgressState().equals(ProgressState.Progress)) {
            if (requestCancel()) {
                cancelProgress();
            } else {
                throw new TransitionVetoException("Work in progress");
            }
        }
    }

    /**
     * Returns the component of this stage.
     */
    @Override
    public JComponent getComponent() {
        if (component == null) {
            // Card names must match the constraints used in setProgressState; a name mismatch
            // would leave CardLayout on the previous card.
            component = new BackgroundImagePanel(new CardLayout());
            component.add(this.getPreProgressComponent(), AbstractProgressStage.PREPROGRESS_COMPONENT_CONSTRAINT);
            component.add(this.getProgressComponent(), AbstractProgressStage.PROGRESS_COMPONENT_CONSTRAINT);
            component.add(this.getPostProgressComponent(), AbstractProgressStage.POSTPROGRESS_COMPONENT_CONSTRAINT);
            component.validate();
        }
        return component;
    }

    /**
     * Returns the progress label component with a cancel button within this class.
     *
     * @return the progress label of this stage.
     */
    protected ProgressLabel getProgressLabel() {
        if (progressLabel == null) {
            progressLabel = new ProgressLabel();
            // A single space rather than empty text keeps the label's text line height from
            // collapsing before any progress is reported.
            progressLabel.setText(" ");
            progressLabel.setLayout(new FormLayout("fill:min:grow, default", "pref:grow"));
            progressLabel.add(getCancelButton(), new CellConstraints().xy(2, 1));
            progressLabel.setName("progresslabel");

            // Deferred so the cancel button has its preferred size; the 1-pixel-wide transparent
            // icon makes the label at least as tall as the button, keeping the row height steady
            // when the text changes.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    final BufferedImage image = new BufferedImage(1, (int) getCancelButton().getPreferredSize().getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                    progressLabel.setIcon(new ImageIcon(image));
                }
            });
        }
        return progressLabel;
    }

    /**
     * Returns a checkbox the will be shown only if the stage is in process to provide opportunity for
     * the user to lower his demand from the application in progress.
     *
     * @return the preview checkbox.
     */
    protected JCheckBox getPreviewCheck() {
        if (previewCheck == null) {
            previewCheck = new JCheckBox("Show preview (decreases performance)", true);
            previewCheck.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(final ChangeEvent e) {
                    previewChanged(previewCheck.isSelected());
                }
            });
            previewCheck.setHorizontalAlignment(SwingConstants.CENTER);
        }
        return previewCheck;
    }

    /**
     * Handles a preview checkbox state change. The opacity of the progress component is set to the state parameter and
     * the graphics of the stage component is redrawn.
     *
     * @param state
     *            the state of the checkbox.
     */
    protected void previewChanged(final boolean state) {
        this.getProgressComponent().setOpaque(state);
        this.getComponent().repaint();
    }

    /**
     * Returns the complete component contains the content displayed before the computation starts.
     *
     * @return the preprogress component.
     */
    protected JComponent getPreProgressComponent() {
        if (preProgressComponent == null) {
            preProgressComponent = new JPanel(new BorderLayout());

            final JScrollPane scroll = new JScrollPane(this.getPreProgressContent());
            scroll.setBorder(null);
            // Both the scroll pane and its viewport are made transparent so the background image
            // panel shows through the pre-progress content.
            scroll.setOpaque(false);
            scroll.getViewport().setOpaque(false);

            preProgressComponent.add(scroll, BorderLayout.CENTER);
            preProgressComponent.setName("preprogresscomponent");
            preProgressComponent.setOpaque(false);
        }
        return preProgressComponent;
    }

    /**
     * Returns the complete component contains the visualization of the computation and the progress label.
     *
     * @return the progress component.
     */
    protected JComponent getProgressComponent() {
        if (progressComponent == null) {
            final CellConstraints cc = new CellConstraints();
            progressComponent = new JPanel(new FormLayout("fill:default:grow", "fill:default:grow, 2dlu, default, 2dlu, default"));
            progressComponent.add(this.getProgressContent(), cc.xy(1, 1));
            progressComponent.add(getPreviewCheck(), cc.xy(1, 3));
            progressComponent.add(getProgressLabel(), cc.xy(1, 5));
            // Initial opacity follows the checkbox default of selected; later changes go through
            // previewChanged.
            progressComponent.setOpaque(this.getPreviewCheck().isSelected());
            progressComponent.setName("progresscomponent");
        }
        return progressComponent;
    }

    /**
     * Returns the complete component contains the content displayed after the computation is terminated.
     *
     * @return the postprogress component.
     */
    protected JComponent getPostProgressComponent() {
        if (postProgressComponent == null) {
            postProgressComponent = new JPanel(new BorderLayout());
            postProgressComponent.add(this.getPostProgressContent(), BorderLayout.CENTER);
            postProgressComponent.setName("postprogresscomponent");
            postProgressComponent.setOpaque(false);
        }
        return postProgressComponent;
    }

    /**
     * Returns the cancel button to interfere during process.
     *
     * @return the cancel button.
     */
    protected JButton getCancelButton() {
        if (cancelButton == null) {
            final Action cancelAction = new AbstractAction("Cancel") {
                private static final long serialVersionUID = 4947067664766176153L;
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // The button is usable only while in Progress; requestCancel returns false in
                    // any other state, so cancelProgress is not called.
                    if (requestCancel()) {
                        cancelProgress();
                    }
                }
            };

            cancelButton = new JButton(cancelAction);
            cancelButton.setName("cancelbutton");
        }
        return cancelButton;
    }

    /**
     * Shows a blocking yes/no dialog only in the Progress state; closing the dialog or choosing No
     * counts as refusal.
     */
    public boolean requestCancel() {
        if (getProgressState().equals(ProgressState.Progress)) {

             return JOptionPane.showConfirmDialog(this.getComponent(), application.getMessage("progressstage.cancel-confirmation-message", "Do you want to cancel operation in progress?"),
                    application.getMessage("progressstage.cancel-confirmation-title", "Application is working"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
        }

        return false;
    }

    @Override
    public boolean isValid() {
        // The stage cannot be completed while work runs, which blocks moving on until progress
        // ends or is cancelled.
        return !getProgressState().equals(ProgressState.Progress);
    }

    /**
     * Initializes and starts progress. The stage should change its state to PROGRESS, and enable the Cancel button.
     */
    public abstract void startProgress();

    /**
     * Cancels progress when the user presses the Cancel button. The stage changes its state based on the cancellation.
     * If the progress gets cancelled, it should switch to POSTPROGRESS; if the progress could not be cancelled, it
     * should stay in PROGRESS. If it gets completed, it should switch to POSTPROGRESS as well. (The stage should
     * disable the Cancel button)
     */
    public abstract void cancelProgress();

    /**
     * Closes all decoration views opened in relation with the stage.
     */
    public abstract void closeViews();

    /**
     * Returns the component to display after the progress has ended.
     */
    protected abstract JComponent getPostProgressContent();

    /**
     * Returns the component to display before the progress starts.
     */
    protected abstract JComponent getPreProgressContent();

    /**
     * Returns the component which display the progress.
     */
    protected abstract JComponent getProgressContent();

    /**
     * Creates the estimated time message from the given time in milliseconds. If the time is less than a minute, it
     * gives back the "less than a minute" string else it produces the time in hours (modulo 24) and minutes.
     *
     * @param diff
     *            The time in milliseconds the estimated time information is produced about.
     * @return The estimated time message.
     */
    protected static String getEstimatedTimeMessage(final long diff) {
        final StringBuilder sb = new StringBuilder(20);
        // Minutes and hours are each wrapped, so days are dropped: 90061000 ms (1 day, 1 hour, 1
        // minute, 1 second) gives "1 hour 1 minute." and 86400000 ms gives "less than a minute.".
        final int minutes = (int) (diff / 60000 % 60);
        final int hours = (int) (diff / 3600000 % 24);

        if (hours >= 1) {
            sb.append(hours);
            sb.append(" hour");
            if (hours > 1) {
                sb.append('s');
            }
        }

        if (minutes >= 1) {
            if (hours > 0) {
                sb.append(' ');
            }
            sb.append(minutes);
            sb.append(" minute");
            if (minutes > 1) {
                sb.append('s');
            }
        } else if (hours < 1 && minutes < 1) {
            sb.append("less than a minute");
        }
        // Every message ends with a period, including the "less than a minute" case.
        sb.append('.');

        return sb.toString();
    }
}
