package beldetia.alchemist.utils;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Combo box renderer that numbers the entries like {@link NumberedRenderer}; the closed combo
 * shows the number of the selected entry.
 */
public class NumberedComboBoxRenderer implements ListCellRenderer<Object> {

    private final ListCellRenderer<Object> renderer;
    private final JComboBox<?> comboBox;

    /**
     * @param renderer the combo box's renderer, which draws the entries
     * @param comboBox the combo box rendered
     */
    @SuppressWarnings("unchecked")
    public NumberedComboBoxRenderer(ListCellRenderer<?> renderer, JComboBox<?> comboBox) {
        // The renderer must accept every value the combo box holds.
        this.renderer = (ListCellRenderer<Object>) renderer;
        this.comboBox = comboBox;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // Only a JLabel from the wrapped renderer gets a number. With nothing selected the index
        // stays -1 and the text stays unnumbered.
        Component c = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // index -1 is the closed combo's display of the selected entry
        return NumberedRenderer.number(c, index >= 0 ? index : comboBox.getSelectedIndex());
    }
}
