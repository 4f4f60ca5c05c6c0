package beldetia.marvin.services.ui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;

/**
 * A scroll pane that grows with its view: its preferred size is the preferred size of the view,
 * so inside an outer scroll pane it takes the room its content needs instead of scrolling on its
 * own. {@link #resize()} takes the view's current preferred size after the content changed.
 */
public class FlexibleScrollPane extends JScrollPane {

    private static final long serialVersionUID = 3218731295562413787L;

    /** Grows vertically only; the width follows the parent. */
    public static final int VERTICAL = 1;
    /** Grows horizontally only; the height follows the parent. */
    public static final int HORIZONTAL = 2;
    /** Grows in both directions. */
    public static final int BOTH = VERTICAL | HORIZONTAL;

    private final int direction;

    /**
     * @param direction the directions in which the pane follows its view: {@link #VERTICAL},
     *                  {@link #HORIZONTAL} or {@link #BOTH}
     * @param view the content
     */
    public FlexibleScrollPane(int direction, Component view) {
        // No scrollbar in a direction the pane follows, since there it is as large as its view;
        // the other direction scrolls as needed.
        super(view,
                (direction & VERTICAL) != 0 ? VERTICAL_SCROLLBAR_NEVER : VERTICAL_SCROLLBAR_AS_NEEDED,
                (direction & HORIZONTAL) != 0 ? HORIZONTAL_SCROLLBAR_NEVER : HORIZONTAL_SCROLLBAR_AS_NEEDED);
        this.direction = direction;
    }

    /**
     * Sets the preferred size of the pane from the preferred size of its view and lays the
     * parent out again.
     */
    public void resize() {
        Component view = getViewport().getView();
        if (view == null) {
            return;
        }
        Dimension size = view.getPreferredSize();
        Dimension current = getSize();
        // In a direction not followed, the current size is kept, so only the followed direction
        // changes.
        setPreferredSize(new Dimension(
                (direction & HORIZONTAL) != 0 ? size.width : Math.max(current.width, 0),
                (direction & VERTICAL) != 0 ? size.height : Math.max(current.height, 0)));
        // The new preferred size takes effect only after the parent lays out again.
        revalidate();
    }
}
