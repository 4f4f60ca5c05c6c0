package com.beldetia.alchemist.framework.notifications;

import java.awt.Color;

import javax.swing.border.Border;

/**
 * Look of a shown notification: border and background (null keeps the
 * component's own). Made by a {@link Builder}.
 */
public final class NotificationStyle {

    private final Border border;
    private final Color background;

    /**
     * Values are copied at build time. Later builder calls do not change built styles, so a
     * builder can be reused.
     */
    private NotificationStyle(Builder builder) {
        this.border = builder.border;
        this.background = builder.background;
    }

    public Border getBorder() {
        return border;
    }

    public Color getBackground() {
        return background;
    }

    /**
     * Builds a {@link NotificationStyle}.
     */
    public static class Builder {

        private Border border;
        private Color background;

        public Builder border(Border border) {
            this.border = border;
            return this;
        }

        public Builder background(Color background) {
            this.background = background;
            return this;
        }

        /**
         * A style with nothing set leaves the label's border and background unchanged.
         */
        public NotificationStyle build() {
            return new NotificationStyle(this);
        }
    }
}
