package com.beldetia.markush.backport;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Panel holding the fragment list of the one R-group shown in single mode. It follows the width
 * of its viewport, so a list with an unlimited visible row count wraps its cells into as many
 * rows as needed and scrolls vertically only.
 */
class SingleListHolder extends JPanel implements Scrollable {

    /**
     * Written to serialized form, so a change to the fields needs a new value here.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 25;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A block scroll moves by one visible page in either direction.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // The panel is kept as wide as the viewport, so there is never horizontal scrolling and
        // the list wraps its cells into more rows instead.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // The height is not tracked, so content taller than the viewport scrolls vertically.
        return false;
    }
}
