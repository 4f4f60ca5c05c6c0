package beldetia.marvin.swing;

import beldetia.marvin.common.UserSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Colour chooser dialog with a row of the colours chosen lately. The history is kept in the user settings
 * (property {@value #HISTORY_KEY}, {@code #rrggbb} values separated by commas, newest first).
 */
public final class JColorChooserWithHistory {

    /** The settings key of the history. */
    public static final String HISTORY_KEY = "colorChooserHistory";

    /** Colours kept in the history at most. */
    static final int HISTORY_SIZE = 10;

    private JColorChooserWithHistory() {
    }

    /**
     * Shows a modal colour chooser.
     * @return the chosen colour (then put first in the history), or null if the dialog was canceled
     */
    public static Color showDialog(Component parent, String title, Color initial, UserSettings settings) {
        // A null initial colour opens the chooser on white.
        JColorChooser chooser = new JColorChooser(initial != null ? initial : Color.white);
        List<Color> history = readHistory(settings);
        if (!history.isEmpty()) {
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
            row.add(new JLabel("Recent:"));
            for (Color c : history) {
                JButton b = new JButton();
                b.setBackground(c);
                b.setPreferredSize(new Dimension(18, 18));
                b.setBorder(BorderFactory.createLineBorder(Color.darkGray));
                b.addActionListener(e -> chooser.setColor(c));
                row.add(b);
            }
            chooser.add(row, BorderLayout.SOUTH);
        }
        // The OK listener writes the colour into this one-slot array. Cancel has no listener, so
        // null afterwards means canceled.
        Color[] result = new Color[1];
        JDialog d = JColorChooser.createDialog(parent, title, true, chooser, e -> result[0] = chooser.getColor(), null);
        d.setVisible(true);
        // A modal setVisible returns only after the dialog closes, so it is disposed only then.
        d.dispose();
        // The history is written only on OK and only when there are settings to keep it in.
        if (result[0] != null && settings != null) {
            settings.setProperty(HISTORY_KEY, writeHistory(addToHistory(history, result[0])));
        }
        return result[0];
    }

    /** The history with {@code c} first, without repeats, at most {@link #HISTORY_SIZE} long. */
    static List<Color> addToHistory(List<Color> history, Color c) {
        // The chosen colour goes first and any earlier copy of it is dropped. For example,
        // choosing red with history [blue, red] gives [red, blue]. The result is cut at
        // HISTORY_SIZE.
        List<Color> l = new ArrayList<>();
        l.add(c);
        for (Color h : history) {
            if (!h.equals(c) && l.size() < HISTORY_SIZE) {
                l.add(h);
            }
        }
        return l;
    }

    static List<Color> readHistory(UserSettings settings) {
        List<Color> l = new ArrayList<>();
        String s = settings != null ? settings.getProperty(HISTORY_KEY) : null;
        if (s != null) {
            for (String t : s.split(",")) {
                try {
                    // A value Color.decode cannot read is skipped, so one damaged entry does not
                    // lose the rest of the history.
                    l.add(Color.decode(t.trim()));
                } catch (NumberFormatException e) {
                    // skip a damaged entry
                }
            }
        }
        return l;
    }

    static String writeHistory(List<Color> l) {
        StringBuilder sb = new StringBuilder();
        for (Color c : l) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // The mask drops the alpha byte, and %06x pads with zeros. Orange (255, 200, 0) is
            // written "#ffc800"; blue is written "#0000ff".
            sb.append(String.format("#%06x", c.getRGB() & 0xffffff));
        }
        return sb.toString();
    }
}
