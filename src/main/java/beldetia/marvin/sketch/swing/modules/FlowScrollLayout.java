package beldetia.marvin.sketch.swing.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;

/**
 * A left-aligned flow layout for a panel inside a vertically scrolling pane: the rows wrap at the
 * width of the scroll pane's view, and the preferred height is that of all rows, so the scroll
 * bar covers every component.
 */
public class FlowScrollLayout extends FlowLayout {

    private static final long serialVersionUID = 1L;

    private final JScrollPane scrollPane;

    public FlowScrollLayout(JScrollPane scrollPane) {
        super(FlowLayout.LEADING, 4, 4);
        this.scrollPane = scrollPane;
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        // Holds the tree lock while reading the components, as AWT layout does.
        synchronized (target.getTreeLock()) {
            int width = scrollPane.getViewport().getWidth();
            // The viewport has no width until it is laid out; until then plain FlowLayout sizing
            // is used.
            if (width <= 0) {
                return super.preferredLayoutSize(target);
            }
            Insets in = target.getInsets();
            // Usable row width leaves out the insets and one gap on each side. For example, width
            // 300 with no insets and hgap 4 gives 292.
            int max = width - in.left - in.right - getHgap() * 2;
            int x = 0;
            int rowHeight = 0;
            int height = in.top + in.bottom + getVgap();
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                // A component wider than the row still gets a row of its own, because x is 0 at
                // the start of a row.
                if (x > 0 && x + d.width > max) {
                    height += rowHeight + getVgap();
                    x = 0;
                    rowHeight = 0;
                }
                x += d.width + getHgap();
                rowHeight = Math.max(rowHeight, d.height);
            }
            // The width is fixed to the viewport so rows wrap instead of scrolling sideways. The
            // last row and the bottom gap are added here.
            return new Dimension(width, height + rowHeight + getVgap());
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        // Minimum equals preferred so the panel is never squeezed below the height of all its
        // rows.
        return preferredLayoutSize(target);
    }
}
