package com.beldetia.alchemist.framework.notifications;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The notifiables registered at a notification source.
 */
public class NotificationSupport {

    /**
     * Copy-on-write lets delivery on the event dispatch thread iterate while other threads add or
     * remove.
     */
    private final List<Notifiable> notifiables = new CopyOnWriteArrayList<Notifiable>();

    public void addNotifiable(Notifiable notifiable) {
        // Duplicates are ignored, so each notifiable receives a notification once.
        if (!notifiables.contains(notifiable)) {
            notifiables.add(notifiable);
        }
    }

    public void removeNotifiable(Notifiable notifiable) {
        notifiables.remove(notifiable);
    }

    /**
     * @return the registered notifiables, read-only
     */
    public List<Notifiable> getNotifiables() {
        return Collections.unmodifiableList(notifiables);
    }
}
