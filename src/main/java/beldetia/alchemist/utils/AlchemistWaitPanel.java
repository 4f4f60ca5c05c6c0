package beldetia.alchemist.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Panel over which the Alchemist applications show that they are busy: while its wheel is
 * visible it paints a turning wheel of twelve spokes in its middle (the wheel turns between
 * {@link #start()} and {@link #stop()}); its children (e.g. inner dialogs) are drawn over it.
 */
public class AlchemistWaitPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final int SPOKES = 12;

    private boolean wheelVisible;
    private int step;
    /**
     * Advances one spoke every 80 ms, so the twelve steps make a full turn in 960 ms.
     */
    private final Timer timer = new Timer(80, e -> {
        // The step stays within 0 to 11.
        step = (step + 1) % SPOKES;
        repaint();
    });

    /**
     * @param wheelVisible whether the wheel is shown from the start
     * @param running whether the wheel turns from the start
     */
    public AlchemistWaitPanel(boolean wheelVisible, boolean running) {
        this.wheelVisible = wheelVisible;
        if (running) {
            start();
        }
    }

    /** Starts turning the wheel. */
    public void start() {
        timer.start();
    }

    /** Stops turning the wheel. */
    public void stop() {
        timer.stop();
    }

    public void setWheelVisible(boolean visible) {
        wheelVisible = visible;
        repaint();
    }

    public boolean isWheelVisible() {
        return wheelVisible;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!wheelVisible) {
            return;
        }
        // Paints on a copy, so the translation, stroke and hints do not carry over to the children
        // painted later.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The radius is a sixth of the shorter side, kept between 8 and 40; a 300 x 200 panel
        // gives 33.
        int r = Math.max(8, Math.min(40, Math.min(getWidth(), getHeight()) / 6));
        g2.translate(getWidth() / 2, getHeight() / 2);
        // The stroke is a fifth of the radius, at least 2; radius 33 gives 6.6.
        g2.setStroke(new BasicStroke(Math.max(2f, r / 5f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < SPOKES; i++) {
            // the spoke at the current step is the darkest, the ones behind it fade out
            int age = (step - i + SPOKES) % SPOKES;
            // Age 0 to 11 gives alpha 255 down to 255 - 11 * 18 = 57, always within 0 to 255.
            g2.setColor(new Color(0x80, 0x80, 0x80, 255 - age * 18));
            double a = 2 * Math.PI * i / SPOKES;
            // Each spoke runs from half the radius to the radius, so the middle stays empty.
            g2.drawLine((int) (Math.cos(a) * r / 2), (int) (Math.sin(a) * r / 2), (int) (Math.cos(a) * r),
                    (int) (Math.sin(a) * r));
        }
        g2.dispose();
    }
}
