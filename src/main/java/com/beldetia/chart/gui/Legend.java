package com.beldetia.chart.gui;

import com.beldetia.chart.model.Chart;
import com.beldetia.chart.model.ChartEntry;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Map;

/**
 * Legend for ChartComponent. The logic of the ChartItems will be displayed on this graphic entity in a descriptive
 * manner.
 */
public class Legend
{
    /**
     * Entries for chart items.<br> <ul> <li>LINE - displays with a simple line <li>POINT - displays a point <li>CROSS -
     * displays with a cross <li>CIRCLE - displays a circle <li>TRIANGLE - displays a triangle <li>RECTANGLE - displays a
     * rectangle <li>COLOR - displays the color </ul>
     */
    public enum EntryType {LINE, POINT, CROSS, CIRCLE, TRIANGLE, RECTANGLE, COLOR;}

    private final Chart chart;
    private Font font;
    private Color foreground = Color.black;
    private Color outline = Color.black;
    private Color background = Color.white;
    private static final float OPACITY = 0.7f;
    private static final int LINE_WIDTH = 35;
    private static final int DISTANCE = 10;
    private static final String SIMPLE_TITLE = "Legend";
    private static final String TITLE_PREFIX = "Legend of ";
    private final String title;
    private boolean enabled = true;

    /**
     * Creates a Legend,also creates the title for.
     */
    public Legend(Chart chart)
    {
        this.chart = chart;
        this.title = (chart.getName() == null ? SIMPLE_TITLE : TITLE_PREFIX + chart.getName());
    }

    /**
     * calculates the legend properties and paints it to the parameter with the parameter location.
     *
     * @param graphics graphic where the legend should paint itself to.
     * @param location location where the legend will be.
     */
    public void paint(Graphics graphics, Point2D location)
    {
        // Works on a copy so the stroke, composite, colour and font changes below never leak into
        // the caller's Graphics; the copy is released at the end.
        Graphics2D g2 = (Graphics2D) graphics.create();

        // Size comes from getBounds so the painted box and the reported bounds always agree; only
        // the location is taken from the argument.
        Rectangle bound = getBounds(g2);
        bound.setLocation((int) location.getX(), (int) location.getY());
        g2.setStroke(new BasicStroke());
        // Everything painted after this, including the text and the entry symbols, is drawn at 70%
        // opacity over the chart.
        g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, OPACITY));
        g2.setColor(background);
        g2.fillRoundRect(bound.x, bound.y, bound.width, bound.height, DISTANCE, DISTANCE);
        g2.setColor(outline);
        g2.drawRoundRect(bound.x, bound.y, bound.width, bound.height, DISTANCE, DISTANCE);

        if (enabled)
        {
            g2.setColor(foreground);
            if (font != null)
            {
                g2.setFont(font);
            }
            // The title is bold, matching the bold font getBounds measures the title width with.
            g2.setFont(g2.getFont().deriveFont(Font.BOLD));
            // The caller's location object is moved in place and used as the text cursor, so after
            // the call it no longer holds the legend's corner. Example: location (100, 50), font
            // height 14 gives a title baseline at (110, 67).
            location.setLocation(location.getX() + DISTANCE,
                    location.getY() + g2.getFontMetrics().getHeight() / 2 + DISTANCE);

            g2.drawString(title, (int) location.getX(), (int) location.getY());
            location.setLocation(location.getX(), location.getY() + g2.getFontMetrics().getHeight() + DISTANCE);
            // Entry names are plain, matching the plain font getBounds uses for their widths and
            // heights.
            g2.setFont(g2.getFont().deriveFont(Font.PLAIN));
            g2.setStroke(new BasicStroke(1.5f));

            for (ChartEntry entry : chart)
            {
                Map<String, LegendEntry> legend = entry.getLegendInfo();
                if (legend != null)
                {
                    for (String name : legend.keySet())
                    {
                        // Null or empty names are skipped here and in getBounds alike, so the row
                        // count and the height stay in step.
                        if (name != null && !name.isEmpty())
                        {
                            // The symbol column starts this far right of the text cursor. Example:
                            // bound width 200 gives 200 - 20 - 35 = 145, leaving 10 pixels before
                            // the right border for a 35-pixel symbol.
                            paintEntry(g2, name, legend.get(name), location, bound.width - 2 * DISTANCE - LINE_WIDTH);
                        }
                    }
                }
            }
        }
        else
        {

            // When disabled, the legend collapses to a 20x20 box with a small filled corner
            // triangle instead of the entries.
            GeneralPath path = new GeneralPath();
            path.moveTo(bound.x + 5, bound.y + 5);
            path.lineTo(bound.x + 5, bound.y + 15);
            path.lineTo(bound.x + 15, bound.y + 15);
            g2.fill(path);
        }

        g2.dispose();
    }

    /**
     * paints 1 line into the paramter
     */
    private void paintEntry(Graphics2D graphics, String name, LegendEntry entry, Point2D location, int lineLocation)
    {
        // location is the text baseline, so the symbol box starts maxAscent above it to cover the
        // same row.
        graphics.drawString(name, (int) location.getX(), (int) location.getY());
        entry.paint(graphics, new Rectangle((int) location.getX() + lineLocation,
                (int) location.getY() - graphics.getFontMetrics().getMaxAscent(), LINE_WIDTH,
                graphics.getFontMetrics().getHeight()));
        // Restores the text colour, because the entry may have painted with its own colour.
        graphics.setColor(foreground);
        // Advances the shared cursor by one row so the next entry lands below; getBounds adds the
        // same amount per entry.
        location.setLocation(location.getX(), location.getY() + graphics.getFontMetrics().getHeight() + DISTANCE);
    }

    /**
     * Measures the legend at the origin with the same fonts paint uses: the bold title sets the
     * starting width, and each named entry widens it if needed and adds one row plus DISTANCE.
     */
    public Rectangle getBounds(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g.create();
        if (font != null)
        {
            g2.setFont(font);
        }
        g2.setFont(g2.getFont().deriveFont(Font.BOLD));
        if (enabled)
        {
            Rectangle bounds = new Rectangle();

            int width = g2.getFontMetrics().stringWidth(title);
            g2.setFont(g2.getFont().deriveFont(Font.PLAIN));

            int height = g2.getFontMetrics().getHeight();

            for (ChartEntry entry : chart)
            {
                Map<String, LegendEntry> legend = entry.getLegendInfo();
                if (legend != null)
                {
                    for (String name : legend.keySet())
                    {
                        if (name != null && !name.isEmpty())
                        {
                            width = Math.max(width, g2.getFontMetrics().stringWidth(name));
                            height += g2.getFontMetrics().getHeight() + DISTANCE;
                        }
                    }
                }
            }

            // Adds left and right margins, the gap before the symbol and the symbol width.
            // Example: text width 80 gives 80 + 30 + 35 = 145.
            bounds.setBounds(0, 0, width + 3 * DISTANCE + LINE_WIDTH, height + DISTANCE);
            return bounds;
        }
        else
        {
            // Disabled legends take a fixed 20x20 area, matching the corner marker drawn in paint.
            return new Rectangle(0, 0, 2 * DISTANCE, 2 * DISTANCE);
        }

    }

    /**
     * sets the background color of the legend. The background will be filled with this color.
     *
     * @param color the color of the background of the legend.
     */

    public void setBackground(Color color)
    {
        this.background = color;
    }

    /**
     * sets the foreground color of the legend. Used in the legend for font.
     *
     * @param color the color of the font in the legend.
     */

    public void setForeground(Color color)
    {
        this.foreground = color;
    }

    /**
     * sets the outline color of the legend. Used for the border of the legend.
     */

    public void setOutline(Color color)
    {
        this.outline = color;
    }

    /**
     * Sets the font for displaying this legend.
     *
     * @param font the font for displaying this legend.
     */

    public void setFont(Font font)
    {
        this.font = font;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Data for the legend.
     */
    public static final class LegendEntry
    {
        private Color color = Color.black;
        private EntryType type = EntryType.LINE;

        /**
         * Creates a new legendEntry with the given color and the default type EntryType.LINE.
         *
         * @param color color if the legend element.
         */
        public LegendEntry(Color color)
        {
            setColor(color);
        }

        /**
         * Creates a new legendEntry from parameters for all properties.
         *
         * @param color color for legend element.
         * @param type type for legend element.
         */
        public LegendEntry(Color color, EntryType type)
        {
            this(color);
            this.type = type;
        }

        public Color getColor()
        {
            return color;
        }

        public void setColor(Color color)
        {
            this.color = color;
        }

        public EntryType getType()
        {
            return type;
        }

        public void setType(EntryType type)
        {
            this.type = type;
        }

        /**
         * paints this legendElement to the parameters of rectangle.
         */
        public void paint(Graphics g, Rectangle bounds)
        {
            // Draws on a copy so the colour change does not alter the caller's Graphics; Legend
            // resets its foreground colour after each entry anyway.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(color);
            switch (type)
            {
                case LINE:
                    // Places the line at half the font height below the box top, which lines it up
                    // with the text row.
                    int shift = g2.getFontMetrics().getHeight() / 2;
                    g2.drawLine(bounds.x, bounds.y + shift, bounds.x + LINE_WIDTH, bounds.y + shift);
                    break;
                case RECTANGLE:
                    // Shapes are squares capped by LINE_WIDTH and 2 pixels shorter than the row,
                    // centred in the box. Example: row 16 high, 35 wide gives a 14-pixel square
                    // offset (10, 1).
                    int size = Math.min(LINE_WIDTH, bounds.height - 2);
                    g2.fillRect(bounds.x + (bounds.width-size)/2 , bounds.y + (bounds.height-size)/2, size, size);
                    break;
                case POINT:
                    size = Math.min(LINE_WIDTH, bounds.height - 2);
                    g2.fillOval(bounds.x + (bounds.width - size) / 2, bounds.y + (bounds.height - size) / 2, size, size);
                    break;
                case CIRCLE:
                    size = Math.min(LINE_WIDTH, bounds.height - 2);
                    g2.drawOval(bounds.x + (bounds.width - size) / 2, bounds.y + (bounds.height - size) / 2, size, size);
                    break;
                case CROSS:
                    size = Math.min(LINE_WIDTH, bounds.height - 2);
                    g2.drawLine((int) bounds.getCenterX(), bounds.y + (bounds.height - size) / 2,
                            (int) bounds.getCenterX(), bounds.y + bounds.height - (bounds.height - size) / 2);
                    g2.drawLine(bounds.x + (bounds.width - size) / 2, (int) bounds.getCenterY(),
                            bounds.x + bounds.width - (bounds.width - size) / 2, (int) bounds.getCenterY());
                    break;
                case TRIANGLE:
                    size = Math.min(LINE_WIDTH, bounds.height - 2);
                    int shiftX = (bounds.width-size)/2;
                    int shiftY = (bounds.height-size)/2;
                    g2.fillPolygon(new int[]{bounds.x+shiftX, (int)bounds.getCenterX(), bounds.x+bounds.width-shiftX},
                                   new int[]{bounds.y+bounds.height-shiftY, bounds.y+shiftY, bounds.y+bounds.height-shiftY}, 3);
                    break;
                case COLOR:
                // Any type not handled above falls through to a filled colour swatch the width of
                // a line.
                default:
                    g2.fillRect(bounds.x + 1, bounds.y + 1, LINE_WIDTH, bounds.height - 2);
                    break;
            }
        }
    }
}
