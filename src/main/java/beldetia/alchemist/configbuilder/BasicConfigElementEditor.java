package beldetia.alchemist.configbuilder;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Editor of the config elements without settings: it shows the element's
 * name and help text.
 */
public class BasicConfigElementEditor extends AbstractConfigElementEditor {

    private final JLabel title = new JLabel();
    private final JLabel help = new JLabel();

    @Override
    protected LayoutManager getMainLayout() {
        return new BorderLayout(0, 5);
    }

    @Override
    protected void addComponents() {
        help.setVerticalAlignment(JLabel.TOP);
        help.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        mainPanel.add(title, BorderLayout.NORTH);
        mainPanel.add(help, BorderLayout.CENTER);
    }

    /**
     * Shows the element's name and help; the panel is shared by all basic
     * elements, so it is filled on each call.
     */
    @Override
    protected void initialize() {
        super.initialize();
        ConfigElement element = getElement();
        // getTitle builds a styled label. Only its text, background and border are copied, because
        // the title label is shared and stays in the panel.
        JLabel label = getTitle(element.getName());
        title.setText(label.getText());
        title.setBackground(label.getBackground());
        // Opaque so the copied background is actually painted.
        title.setOpaque(true);
        title.setBorder(label.getBorder());
        // The html wrapper lets the label wrap long help text. Null help gives an empty text, so
        // help left from the previously shown element is cleared.
        help.setText(element.getHelpText() == null ? "" : "<html>" + element.getHelpText() + "</html>");
    }
}
