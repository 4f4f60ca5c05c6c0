package beldetia.alchemist.utils;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * List renderer that numbers the entries: "1. first", "2. second", ... over what the given
 * renderer draws.
 */
public class NumberedRenderer implements ListCellRenderer<Object> {

    private final ListCellRenderer<Object> renderer;

    /** @param renderer the renderer of the list, which draws the entries */
    @SuppressWarnings("unchecked")
    public NumberedRenderer(ListCellRenderer<?> renderer) {
        this.renderer = (ListCellRenderer<Object>) renderer;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // The number goes before whatever text the wrapped renderer set on this call.
        Component c = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        return number(c, index);
    }

    /** Puts "n. " before the label's text (index 0 is entry 1); other components stay as drawn. */
    static Component number(Component c, int index) {
        // A negative index or a component that is not a label is returned unchanged.
        if (c instanceof JLabel && index >= 0) {
            JLabel l = (JLabel) c;
            l.setText((index + 1) + ". " + l.getText());
        }
        return c;
    }
}
