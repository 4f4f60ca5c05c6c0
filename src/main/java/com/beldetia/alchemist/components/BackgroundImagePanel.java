/*
 * Paints a background image centered and scaled to 90% of the panel, below any child components.
 * scale() builds a scaled copy when the panel is built and after each resize, and paintComponent
 * draws that copy. The observer repaints once the copy's pixels have fully arrived.
 */
package com.beldetia.alchemist.components;

import com.beldetia.alchemist.utils.UIHelper;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.ImageObserver;

import javax.swing.JPanel;

/**
 * Panel painting a centered, scaled background image.
 */
public class BackgroundImagePanel extends JPanel {

    private static final long serialVersionUID = 2077915080348502024L;

    /**
     * Returning true asks for more updates. Once ALLBITS is set, it repaints and returns false to
     * stop further notifications.
     */
    private final ImageObserver observer = new ImageObserver() {

        @Override
        public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
            if ((infoflags & ImageObserver.ALLBITS) != 0) {
                repaint();
                return false;
            }
            return true;
        }
    };

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (null != scaledImage) {
            // Draws on a copy of the graphics context so the caller's state is left as it was. The
            // offsets centre the image, for example (500 - 450) / 2 = 25.
            final Graphics2D g2 = (Graphics2D) g.create();
            g2.drawImage(scaledImage,
                    (getWidth() - this.scaledImage.getWidth(null)) / 2,
                    (getHeight() - this.scaledImage.getHeight(null)) / 2,
                    observer);
            g2.dispose();
        }
    }

    private Image image = UIHelper.getImage("/com/beldetia/alchemist/resources/images/beldetia_grey.png");

    private Image scaledImage = null;

    public BackgroundImagePanel() {
        super(true);

        init();
    }

    public BackgroundImagePanel(LayoutManager layout) {
        super(layout, true);

        init();
    }

    private void init() {
        scale();

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                scale();
            }
        });
    }

    /**
     * Rescales the image to 90% of the panel size, keeping its aspect ratio.
     */
    protected void scale() {

        if (null != image) {
            // Takes the tighter of the two ratios to keep the aspect. For a 500x300 panel and a
            // 1000x400 image the ratios are 0.5 and 0.75, so zoom = 0.9 * 0.5 = 0.45, giving
            // 450x180.
            final float zoom = (float) 0.9 * Math.min((float) getWidth() / image.getWidth(null), (float) getHeight() / image.getHeight(null));

            int w = (int) (zoom * image.getWidth(null));
            int h = (int) (zoom * image.getHeight(null));

            // Before layout the panel size is 0, which makes zoom and both sizes 0. Clamping to 1
            // keeps getScaledInstance from throwing on a zero size.
            if (w < 1) {
                w = 1;
            }
            if (h < 1) {
                h = 1;
            }

            this.scaledImage = image.getScaledInstance(w, h, java.awt.Image.SCALE_FAST);
        }

        repaint();
    }

    public void setImage(Image image) {
        this.image = image;

        scale();
        repaint();
    }

    /**
     * @return the image
     */
    public Image getImage() {
        return image;
    }
}
