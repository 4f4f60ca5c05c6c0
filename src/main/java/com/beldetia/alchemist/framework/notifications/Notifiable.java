package com.beldetia.alchemist.framework.notifications;

/**
 * Receiver of notifications, e.g. a panel that shows them.
 */
public interface Notifiable {

    /**
     * Shows a notification.
     *
     * @param notification the notification
     */
    void addNotification(Notification notification);

    /**
     * Removes every notification shown.
     */
    void clearNotifications();
}
