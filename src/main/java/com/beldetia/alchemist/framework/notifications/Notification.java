package com.beldetia.alchemist.framework.notifications;

import java.util.Objects;

/**
 * A message shown to the user, optionally with its own style. Two
 * notifications are equal when their messages and styles are.
 */
public class Notification {

    private final String message;
    private final NotificationStyle style;

    public Notification(String message) {
        this(message, null);
    }

    public Notification(String message, NotificationStyle style) {
        this.message = message;
        this.style = style;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return the style, or null for the style of the receiver
     */
    public NotificationStyle getStyle() {
        return style;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Notification)) {
            return false;
        }
        Notification other = (Notification) obj;
        // The style is compared too, so equal messages with different styles differ. hashCode uses
        // the same two fields.
        return Objects.equals(message, other.message) && Objects.equals(style, other.style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(message, style);
    }

    @Override
    public String toString() {
        // Gives the message alone, which is null when the message is null.
        return message;
    }
}
