package beldetia.alchemist.configbuilder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders a {@link ConfigElement} of the builder's lists with its icon and
 * name. In the list of available elements the default icon is shown; in the
 * configuration list the icon shows whether the element is valid. Elements
 * without licence are drawn greyed with their disabled icon unless missing
 * licences are ignored.
 */
public class ConfigElementListCellRenderer implements ListCellRenderer {

    private static final Color UNLICENSED_FOREGROUND = Color.GRAY;

    private final DefaultListCellRenderer delegate = new DefaultListCellRenderer();
    private final boolean availableList;
    private boolean ignoreLicense = false;

    /**
     * Renderer of the configuration list.
     */
    public ConfigElementListCellRenderer() {
        this(false);
    }

    /**
     * @param availableList true for the list of available elements, whose
     * validity is not shown
     */
    public ConfigElementListCellRenderer(boolean availableList) {
        this.availableList = availableList;
    }

    /**
     * @param ignoreLicense true to draw unlicensed elements like licensed ones
     */
    public void setIgnoreLicense(boolean ignoreLicense) {
        this.ignoreLicense = ignoreLicense;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // Anything but a config element is drawn by the default renderer unchanged.
        if (!(value instanceof ConfigElement)) {
            return delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
        ConfigElement element = (ConfigElement) value;
        // The delegate renders the element's name and returns itself for every cell. That is why
        // border, icon and tooltip are set again on each call.
        JLabel label = (JLabel) delegate.getListCellRendererComponent(list, element.getName(), index, isSelected, cellHasFocus);
        label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // The available list shows the default icon; the configuration list shows the icon that
        // reflects validity.
        Icon icon = availableList ? element.getDefaultIcon() : element.getIcon();
        String tooltip = element.getTooltip();
        if (!ignoreLicense && !element.isLicensed()) {
            // Without a disabled icon, the normal icon is kept.
            if (element.getDisabledIcon() != null) {
                icon = element.getDisabledIcon();
            }
            // Grey is set after the delegate's selection colours, so unlicensed elements stay grey
            // even when selected.
            label.setForeground(UNLICENSED_FOREGROUND);
            // For example, tooltip "Sort" becomes "Sort (license required)", and a null tooltip
            // becomes "(license required)".
            tooltip = (tooltip == null ? "" : tooltip + " ") + "(license required)";
        }
        label.setIcon(icon);
        label.setToolTipText(tooltip);
        return label;
    }
}
