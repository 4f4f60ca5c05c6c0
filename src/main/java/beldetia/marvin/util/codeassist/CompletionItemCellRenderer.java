package beldetia.marvin.util.codeassist;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders completable items in lists and combo boxes: functions and plug-in functions by their name with
 * "()", constants by their name, macros in italics; other values (such as a "Manage..." entry) as text.
 */
public class CompletionItemCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                                                  boolean focus) {
        // The superclass sets colors, border and the list's font first, so a reused renderer drops
        // a previous row's italics; the lines below only override text, tooltip and style.
        super.getListCellRendererComponent(list, value, index, selected, focus);
        if (value instanceof Completable) {
            Completable c = (Completable) value;
            boolean call = c.getType() == Completable.CompletableType.FUNCTION
                || c.getType() == Completable.CompletableType.PLUG_IN;
            // Example: a function "mass" is shown as "mass()".
            setText(c.getName() + (call ? "()" : ""));
            setToolTipText(c.getDescription());
            if (c.getType() == Completable.CompletableType.USER_DEFINED) {
                setFont(getFont().deriveFont(Font.ITALIC));
            }
        }
        return this;
    }
}
