package com.beldetia.alchemist.framework.features.workflow;

import com.beldetia.alchemist.framework.notifications.Notifiable;
import com.beldetia.alchemist.framework.notifications.Notification;
import com.beldetia.alchemist.framework.notifications.NotificationSupport;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * Base of the workflow stages: property change support and the notifications
 * the stage sends to its notifiables (e.g. the wizard's notifications panel).
 *
 * @param <T> the workflow state type
 */
public abstract class AbstractStage<T> implements Stage<T> {

    /**
     * Property fired (true, then false) around a replacement of the notifications.
     */
    public static final String NOTIFICATIONS_UPDATING = "notificationsUpdating";

    /**
     * Events carry this stage as their source.
     */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * The notifiables of this stage.
     */
    protected final NotificationSupport notificationSupport = new NotificationSupport();

    /**
     * The notifications sent last by {@link #updateNotifications(Notification[])};
     * null forces the next update to send again.
     */
    protected Notification[] lastSentNotifications = null;

    /**
     * Adds a receiver of this stage's notifications.
     *
     * @param notifiable the receiver
     */
    public void addNotifiable(Notifiable notifiable) {
        notificationSupport.addNotifiable(notifiable);
    }

    /**
     * Removes a receiver of this stage's notifications.
     *
     * @param notifiable the receiver
     */
    public void removeNotifiable(Notifiable notifiable) {
        notificationSupport.removeNotifiable(notifiable);
    }

    /**
     * Sends a notification to every notifiable. Delivery happens later on the
     * event dispatch thread, after the stage change that caused it has been
     * announced (the wizard clears its notifications on that event).
     *
     * @param notification the notification
     */
    protected void notify(final Notification notification) {
        // Notifiables are read when the runnable runs. One added before delivery also receives
        // this notification.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The list is copy-on-write, so a notifiable added or removed meanwhile does not
                // break the loop.
                for (Notifiable notifiable : notificationSupport.getNotifiables()) {
                    notifiable.addNotification(notification);
                }
            }
        });
    }

    /**
     * Replaces the notifications shown by the notifiables with the given ones,
     * unless they equal the ones sent last. Listeners get the property
     * {@value #NOTIFICATIONS_UPDATING} true before and false after the
     * replacement, which happens later on the event dispatch thread.
     *
     * @param notifications the current notifications of the stage
     */
    protected void updateNotifications(Notification[] notifications) {
        // Arrays.equals compares in order using Notification.equals. The same messages and styles
        // in the same order are not sent again.
        if (lastSentNotifications != null && Arrays.equals(lastSentNotifications, notifications)) {
            return;
        }
        // Copied so later changes to the caller's array alter neither the delivery nor the next
        // comparison.
        final Notification[] sent = notifications.clone();
        // Set before delivery. An equal call made before the runnable runs is therefore skipped as
        // well.
        lastSentNotifications = sent;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Listeners see true while every notifiable is cleared and refilled, and false
                // once all are done.
                firePropertyChange(NOTIFICATIONS_UPDATING, false, true);
                for (Notifiable notifiable : notificationSupport.getNotifiables()) {
                    notifiable.clearNotifications();
                    for (Notification notification : sent) {
                        notifiable.addNotification(notification);
                    }
                }
                firePropertyChange(NOTIFICATIONS_UPDATING, true, false);
            }
        });
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }
}
