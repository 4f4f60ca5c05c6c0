package beldetia.calculations.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A row of toggle buttons, one per content item (labelled 1, 2, ...), of which one is selected.
 * A change of the selection fires the {@code "selectionChanges"} property change with the old and
 * the new selected item.
 * @param <T> the content type
 */
public class ButtonBar<T> extends JPanel {

    /** The items, in button order. */
    protected List<T> contents = new ArrayList<T>();
    /** The buttons, one per item. */
    protected List<JToggleButton> contentButtons = new ArrayList<JToggleButton>();

    private Color buttonColor;
    private int selected = -1;

    public ButtonBar() {
        super(new FlowLayout(FlowLayout.CENTER, 2, 0));
    }

    /**
     * Replaces the items and the buttons; the first item is selected.
     * @param contentList the items
     */
    public void setContents(List<T> contentList) {
        // The list is copied, so later changes to the caller's list cannot shift items against
        // buttons; null gives an empty bar.
        List<T> items = new ArrayList<T>(contentList == null ? new ArrayList<T>() : contentList);
        removeAll();
        contents = items;
        contentButtons = new ArrayList<JToggleButton>();
        // Reset before select(0), so getSelected() does not use the old index on the new list and
        // the event goes from null to the first item.
        selected = -1;
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            JToggleButton b = new JToggleButton(String.valueOf(i + 1));
            if (buttonColor != null) {
                b.setBackground(buttonColor);
            }
            // Each listener captures its own index.
            b.addActionListener(e -> select(index));
            group.add(b);
            contentButtons.add(b);
            add(b);
        }
        // With no items nothing stays selected, getSelected() gives null and no change is fired.
        if (!items.isEmpty()) {
            select(0);
        }
        revalidate();
        repaint();
    }

    /** @return the selected item, null if there is none */
    public T getSelected() {
        return selected < 0 ? null : contents.get(selected);
    }

    /** Selects the next item, the first after the last. */
    public void selectNext() {
        if (!contents.isEmpty()) {
            // Wraps around: with 3 items, index 2 goes to 0; with nothing selected (-1) it goes to
            // 0.
            select((selected + 1) % contents.size());
        }
    }

    /** Selects the previous item, the last before the first. */
    public void selectPrevious() {
        if (!contents.isEmpty()) {
            // Adding the size keeps the remainder non-negative: index 0 of 3 goes to (0 - 1 + 3) %
            // 3 = 2.
            select((selected - 1 + contents.size()) % contents.size());
        }
    }

    /** Sets the background of the buttons. */
    public void setButtonColor(Color color) {
        buttonColor = color;
        for (JToggleButton b : contentButtons) {
            b.setBackground(color);
        }
    }

    private void select(int index) {
        T old = getSelected();
        selected = index;
        contentButtons.get(index).setSelected(true);
        // No event is fired when the old and new items are equal, e.g. when the selected button is
        // clicked again.
        firePropertyChange("selectionChanges", old, getSelected());
    }
}
