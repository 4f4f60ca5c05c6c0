package beldetia.alchemist.utils;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * A list of check boxes: the model's elements are {@link JCheckBox}es, drawn as they are, and a
 * click on an entry toggles it.
 */
public class CheckBoxList extends JList<Object> {

    private static final long serialVersionUID = 1L;

    public CheckBoxList() {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new ListCellRenderer<Object>() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Every model element must be a JCheckBox; anything else fails with
                // ClassCastException here.
                JCheckBox box = (JCheckBox) value;
                // The element's own box is reconfigured on every call, so the colors follow the
                // current selection.
                box.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
                box.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
                box.setFont(list.getFont());
                box.setFocusPainted(false);
                box.setBorderPainted(true);
                box.setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder")
                        : javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
                return box;
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int index = locationToIndex(e.getPoint());
                // locationToIndex gives the nearest entry even below the last one; the bounds test
                // keeps clicks in empty space from toggling it.
                if (index >= 0 && getCellBounds(index, index).contains(e.getPoint())) {
                    JCheckBox box = (JCheckBox) getModel().getElementAt(index);
                    box.setSelected(!box.isSelected());
                    // The box does not sit in the component tree, so a change shows only once its
                    // cell is repainted.
                    repaint(getCellBounds(index, index));
                }
            }
        });
    }
}
