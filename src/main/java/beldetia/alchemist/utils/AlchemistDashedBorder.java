package beldetia.alchemist.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.border.LineBorder;

/**
 * Class for painting dashed line borders for Swing components.
 */
public class AlchemistDashedBorder extends LineBorder {

	private static final long serialVersionUID = 4638234623453024011L;

	/**
     * Constructs a dashed line border of the specified color.
     * @param color the color of the border
     */
    public AlchemistDashedBorder(final Color color) {
        super(color);
    }

    /**
     * Constructs a dashed line border of the specified color, thickness, and corner shape.
     * @param color the color of the border
     * @param thickness the thickness of the border
     * @param roundedCorners whether or not border corners should be round
     */
    public AlchemistDashedBorder(final Color color, final int thickness, final boolean roundedCorners) {
        super(color, thickness, roundedCorners);
    }

    /**
     * Constructs a dashed line border of the specified color and thickness.
     * @param color the color of the border
     * @param thickness the thickness of the border
     */
    public AlchemistDashedBorder(final Color color, final int thickness) {
        super(color, thickness);
    }

    @Override
    public void paintBorder(
        final Component c, final Graphics g,
        final int x, final int y,
        final int width, final int height) {

        // Draws on a copy of the Graphics, so the dashed stroke and color do not leak into the
        // caller's later painting; dispose releases the copy.
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(lineColor);
        g2.setStroke(AlchemistGraphicsUtilities.DASHED_STROKE);

        // Each pass draws one pixel inward on all four edges, so thickness 3 gives three nested
        // dashed rectangles.
        for (int i = 0; i < thickness; i++) {
            g2.drawLine(x, y + i, x + width - 1, y + i);
            g2.drawLine(x + i, y, x + i, y + height - 1);
            // The bottom line ends at x + width, one pixel past the right edge that the top line
            // stops at.
            g2.drawLine(x, y + height - i - 1, x + width, y + height - i - 1);
            g2.drawLine(x + width - i - 1, y, x + width - i - 1, y + height - 1);
        }

        g2.dispose();
    }

}
