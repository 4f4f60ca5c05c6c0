package beldetia.alchemist.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Makes the help panels shown at the top of the Alchemist wizard pages: a bold title over the
 * wrapped help text.
 */
public class HelpTextPanelFactory {

    /**
     * Creates a help panel.
     * @param title the title line
     * @param text the help text, wrapped at word boundaries
     */
    public static JPanel getNewHelpTextPanel(String title, String text) {
        JPanel p = new JPanel(new BorderLayout(0, 4));
        p.setBackground(Color.WHITE);
        // A gray line under the panel sets it off from the page; the empty border pads the
        // content.
        p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        JLabel t = new JLabel(title);
        t.setFont(t.getFont().deriveFont(Font.BOLD));
        p.add(t, BorderLayout.NORTH);
        JTextArea a = new JTextArea(text);
        a.setEditable(false);
        // Not focusable, so keyboard focus passes over the help text.
        a.setFocusable(false);
        a.setLineWrap(true);
        a.setWrapStyleWord(true);
        // Transparent, so the panel's white shows through.
        a.setOpaque(false);
        // Takes the title's font, only plain, so both use the same family and size.
        a.setFont(t.getFont().deriveFont(Font.PLAIN));
        p.add(a, BorderLayout.CENTER);
        return p;
    }
}
