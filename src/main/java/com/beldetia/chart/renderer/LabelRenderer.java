package com.beldetia.chart.renderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

/**
 * Class for rendering HTML labels
 */
public class LabelRenderer {

    /**
     * Two labels are kept so that measuring text does not change the text or size of the label
     * that paints.
     */
    private final JLabel calculator;
    private final JLabel converter;

    public LabelRenderer() {
        calculator = new JLabel();
        calculator.setFont(calculator.getFont().deriveFont(Font.PLAIN));

        converter = new JLabel();
        converter.setFont(converter.getFont().deriveFont(Font.PLAIN));
    }

    /**
     * Returns the size of the rendered label in pixels
     * @param text HTML string
     */
    public Dimension getSize(String text) {
        calculator.setText(text);
        return calculator.getPreferredSize();
    }

    /**
     * Renders the HTML text to a BufferedImage
     * @param text HTML string
     * @param width the desired width of the image
     * @param height the desired height of the image
     */
    public BufferedImage createImage(String text, int width, int height) {
        converter.setText(text);
        converter.setSize(width, height);

        // An ARGB image keeps the area outside the text transparent when it is drawn.
        BufferedImage image = new BufferedImage(converter.getWidth(), converter.getHeight(), BufferedImage.TYPE_INT_ARGB);

        Graphics g = image.getGraphics();
        g.setColor(Color.BLACK);
        converter.paint(g);
        g.dispose();

        return image;
    }

    /**
     * Shortcut for using createImage() and the Graphics.drawImage() method
     * @see #createImage(String text, int width, int height)
     */
    public void drawText(Graphics graphics, int x, int y, String text) {
        Dimension d = getSize(text);
        if (d.width <= 0 || d.height <= 0) {
            return;
        }
        // Text is measured, then painted at exactly its preferred size.
        BufferedImage image = createImage(text, (int)d.getWidth(), (int)d.getHeight());
        graphics.drawImage(image, x, y, null);
    }

    /**
     * Sets the font used for rendering
     */
    public void setFont(Font font) {
        converter.setFont(font);
        calculator.setFont(font);
    }

    /**
     * Returns the font used for rendering
     */
    public Font getFont() {
        return converter.getFont();
    }

}
