package beldetia.alchemist.utils;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A link-like label of the Alchemist sidebar: white text after an icon read from
 * the class path, on the sidebar's gradient (not opaque).
 */
public class AlchemistLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    /**
     * @param text the label text
     * @param iconTextGap pixels between the icon and the text
     * @param indent pixels left free before the icon
     * @param iconPath class path resource of the icon; a missing resource gives a label without icon
     */
    public AlchemistLabel(String text, int iconTextGap, int indent, String iconPath) {
        super(text, AlchemistIconFactory.getIcon(iconPath), SwingConstants.LEFT);
        setIconTextGap(iconTextGap);
        // The indent widens the left padding: indent 10 gives a left border of 12 pixels.
        setBorder(BorderFactory.createEmptyBorder(2, 2 + indent, 2, 2));
        setForeground(Color.WHITE);
        // Not opaque, so the sidebar gradient shows behind the white text.
        setOpaque(false);
    }
}
