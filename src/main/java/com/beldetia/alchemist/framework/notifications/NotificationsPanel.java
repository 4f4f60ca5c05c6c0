package com.beldetia.alchemist.framework.notifications;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel showing notifications as labels stacked in notification areas. The
 * areas sit at the {@link BorderLayout} positions ("North", "South", "East",
 * "West"); notifications go to the "South" area. An empty area is hidden.
 */
public class NotificationsPanel extends JPanel implements Notifiable {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_AREA = BorderLayout.SOUTH;

    private final Map<String, JPanel> areas = new HashMap<String, JPanel>();
    /**
     * Empty style by default: labels keep the plain look until another default is set.
     */
    private NotificationStyle defaultNotificationStyle = new NotificationStyle.Builder().build();

    public NotificationsPanel() {
        super(new BorderLayout());
        setOpaque(false);
        for (String position : new String[]{BorderLayout.NORTH, BorderLayout.SOUTH, BorderLayout.EAST, BorderLayout.WEST}) {
            JPanel area = new JPanel();
            area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
            // Hidden until filled, so an empty area takes no space.
            area.setVisible(false);
            areas.put(position, area);
            add(area, position);
        }
    }

    /**
     * @param position a {@link BorderLayout} position name
     * @return the notification area at that position, or null
     */
    public JPanel getNotificationArea(String position) {
        return areas.get(position);
    }

    /**
     * Sets the style used for notifications without their own.
     *
     * @param style the style
     */
    public void setDefaultNotificationStyle(NotificationStyle style) {
        // Must not be null: addNotification reads it for every notification without its own style.
        this.defaultNotificationStyle = style;
    }

    @Override
    public void addNotification(Notification notification) {
        NotificationStyle style = notification.getStyle() != null ? notification.getStyle() : defaultNotificationStyle;
        JLabel label = new JLabel(notification.getMessage());
        label.setName("notification");
        label.setAlignmentX(LEFT_ALIGNMENT);
        if (style.getBorder() != null) {
            label.setBorder(style.getBorder());
        }
        if (style.getBackground() != null) {
            label.setOpaque(true);
            label.setBackground(style.getBackground());
        }
        // the label spans the whole width of the area
        label.setMaximumSize(new Dimension(Integer.MAX_VALUE, label.getPreferredSize().height));
        // Only the South area is filled here. Other areas hold only what callers add through
        // getNotificationArea.
        JPanel area = areas.get(DEFAULT_AREA);
        area.add(label);
        area.setVisible(true);
        // Components were added after layout, so the panel must be laid out again.
        revalidate();
        repaint();
    }

    @Override
    public void clearNotifications() {
        // Clears every area, including content added directly through getNotificationArea.
        clearAllNotifications();
    }

    /**
     * Removes the notifications of every area.
     */
    public void clearAllNotifications() {
        for (JPanel area : areas.values()) {
            area.removeAll();
            area.setVisible(false);
        }
        revalidate();
        repaint();
    }

    /**
     * @return the number of notifications shown
     */
    public int getNotificationCount() {
        int count = 0;
        for (JPanel area : areas.values()) {
            // Counts every component in the areas, including ones callers added directly.
            count += area.getComponentCount();
        }
        return count;
    }
}
