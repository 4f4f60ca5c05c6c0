package com.beldetia.alchemist.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Panel to show while the user has to wait some complex job is to be done.
 * Please note: there is no stop button available at the moment.
 */
public class WaitPanel extends JPanel {

    private static final long serialVersionUID = 9009914354577084284L;

    /**
     * Representation styles for the progress bar (choose one by the best look with your job)
     */
    public enum BarStyle {
        Flat, Shaded, Edged, Beam, Brick
    }

    /**
     * The 12 angles of the central spinner in radians
     */
    private static final float[] WHEEL_THETAS = new float[]{
            0, (float) (Math.PI / 6), (float) (Math.PI / 3), (float) (Math.PI / 2),
            (float) (2 * Math.PI / 3), (float) (5 * Math.PI / 6), (float) Math.PI,
            (float) (7 * Math.PI / 6), (float) (4 * Math.PI / 3), (float) (3 * Math.PI / 2),
            (float) (5 * Math.PI / 3), (float) (11 * Math.PI / 6)
    };

    /**
     * The 12 colors used for the spinner
     */
    private int[] wheelColors = {
            0x3FB4B4B4, 0x4FB4B4B4, 0x5FB4B4B4, 0x6FB4B4B4, 0x7FB4B4B4, 0x8FB4B4B4,
            0x9FB4B4B4, 0xAFB4B4B4, 0xBFB4B4B4, 0xCFB4B4B4, 0xDFB4B4B4, 0xEFB4B4B4
    };

    /**
     * Colors to make a 3D effect on the progress bar
     */
    private static final int[] BAR_GAUGE_3D_EFFECT_COLORS = new int[]{0x00000000, 0x32000000};

    /**
     * Colors to make a beam on the progress bar
     */
    private static final int[] BAR_GAUGE_BEAM_EFFECT_COLOR = new int[]{0x00000000, 0x46000000, 0x96000000};

    /**
     * Colors of a sliding light on the bar
     */
    private static final int[] BAR_PULSE_COLOR = new int[]{0x00ffffff, 0xC8FFFFFF};

    private int barBackgroundColor = 0x00000000;

    private final int[] barGaugeColors = new int[]{0xff808080, 0xffC0C0C0};

    /**
     * The maximum wheel size allowed
     */
    private int maxWheelSize = 150;

    /**
     * The minimal wheel size
     */
    private int minWheelSize = 25;

    /**
     * The height of the progress bar
     */
    private int barHeight = 24;

    /**
     * The calculated wheel size (strain between min. and max.)
     */
    private int wheelSize = 0;

    private int candybarStripeCount = 0;

    private int candyOffset = 0;

    private int pulseOffset = 0;

    private float barVAlgin = .5f;

    /**
     * Toggled on every timer tick; the wheel is moved only on every second tick.
     */
    private boolean skipWheel = true;

    /**
     * These paints are built from the default height of 24. setBarHeight rebuilds them.
     */
    private GradientPaint barGaugeShadePaint = new GradientPaint(0, 0, new Color(BAR_GAUGE_3D_EFFECT_COLORS[0], true), 0, barHeight, new Color(BAR_GAUGE_3D_EFFECT_COLORS[1], true));

    private GradientPaint barGaugeBeam1Paint = new GradientPaint(0, 0, new Color(BAR_GAUGE_BEAM_EFFECT_COLOR[0], true), 0, barHeight / 2, new Color(BAR_GAUGE_BEAM_EFFECT_COLOR[1], true));
    private GradientPaint barGaugeBeam2Paint = new GradientPaint(0, barHeight / 2, new Color(BAR_GAUGE_BEAM_EFFECT_COLOR[2], true), 0, barHeight, new Color(BAR_GAUGE_BEAM_EFFECT_COLOR[1], true));

    /**
     * This value is replaced in repositionDrawings, which the constructor calls.
     */
    private GradientPaint barGaugePaint = new GradientPaint(0, 0, new Color(barGaugeColors[0], true), 0, 0, new Color(barGaugeColors[1], true));

    private GradientPaint barPulse1Paint = new GradientPaint(0, 0, new Color(BAR_PULSE_COLOR[0], true), barHeight / 2, 0, new Color(BAR_PULSE_COLOR[1], true));
    private GradientPaint barPulse2Paint = new GradientPaint(barHeight / 2, 0, new Color(BAR_PULSE_COLOR[1], true), barHeight, 0, new Color(BAR_PULSE_COLOR[0], true));

    /**
     * Those variables are describing the actual sizes of the drawing objects (calculated from the panel)
     */
    private final Rectangle barRect = new Rectangle(0, 0, 0, 0);
    private final Point wheelTopLeft = new Point(0, 0);

    /**
     * Background as a simple color
     */
    private Color backgroundColor = null;

    /**
     * Background image of the wait panel
     */
    private Image backgroundImage = null;

    /**
     * border color of the progress bar
     */
    private Color barBorderColor = Color.BLACK;

    /**
     * A component painted behind the wait panel
     */
    private Component backgroundComponent = null;

    /**
     * Visibility of the wheel and the bar, and whether the bar pulses.
     */
    private boolean wheelVisible, barVisible, barPulsing;

    /**
     * One of the styles defining the looks the progress bar shows
     */
    private BarStyle barStyle = BarStyle.Shaded;

    /**
     * The actual progress
     */
    private float progress = -1;

    /**
     * Stores if the animating should be enabled when switched off temporarily
     */
    private boolean timerStatusBeforeHide = true;

    private static final int REFRESH_TIMER_INTERVAL = 50;
    /**
     * Ticks every 50 ms on the event thread. The wheel advances every second tick (100 ms), and
     * the candy and pulse advance every tick. If the panel is not visible when a tick arrives, the
     * timer pauses itself instead of repainting.
     */
    private final Timer animationTimer = new Timer(REFRESH_TIMER_INTERVAL, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (isVisible()) {
                if (wheelVisible) {
                    // The flag flips before it is tested, so the wheel moves on every other tick.
                    // Starting from true, the first tick skips the wheel and the second one moves
                    // it.
                    skipWheel = !skipWheel;
                    if (skipWheel) {
                        recalculateWheel();
                    }
                }
                // The candy slides only when progress is exactly -1. paintComponent draws the
                // candy for any value outside [0,1], so other out-of-range values show a frozen
                // candy.
                if (barVisible && progress == -1) {
                    recalculateCandy();
                }
                if (barVisible && barPulsing) {
                    recalculatePulse();
                }
                repaint();
            } else {
                setPaused(true);
            }
        }
    });
    private String text;

    /**
     * Default constructor of the WaitPanel
     */
    public WaitPanel() {
        this(false, true);
    }

    /**
     * Creator of the WaitPanel object
     *
     * @param barVisible   true if the progress bar needs to be visible
     * @param wheelVisible true if the moving wheel needs to be visible
     */
    public WaitPanel(boolean barVisible, boolean wheelVisible) {
        this.wheelVisible = wheelVisible;
        this.barVisible = barVisible;
        barPulsing = false;

        // With nothing to draw, the resume flag starts false, so later show and ancestor events do
        // not start the timer.
        if (!barVisible && !wheelVisible) {
            timerStatusBeforeHide = false;
        }

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                // The guard matters because setPaused(true) records the current running state.
                // Pausing an already stopped timer would record false and block the later resume.
                if (isAnimating()) setPaused(true);
            }

            @Override
            public void componentResized(ComponentEvent e) {
                repositionDrawings();
            }

            @Override
            public void componentShown(ComponentEvent e) {
                setPaused(false);
            }
        });

        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                setPaused(false);
            }

            public void ancestorMoved(AncestorEvent event) {
            }

            public void ancestorRemoved(AncestorEvent event) {
                // The same guard as componentHidden keeps the remembered state intact.
                if (isAnimating()) setPaused(true);
            }
        });

        // This runs before the panel has a size, so every dimension is 0. The wheel gets the
        // minimum size (25), and the bar gets width 0 until the first resize.
        repositionDrawings();
    }

    /**
     * Starts the animation
     */
    public void start() {
        animationTimer.start();
    }

    /**
     * Stops the animation
     */
    public void stop() {
        animationTimer.stop();
    }

    /**
     * Returns true if the animation is present
     *
     * @return true if animating
     */
    public boolean isAnimating() {
        return animationTimer.isRunning();
    }

    /**
     * This method will asynchronously pause or continue the animation.
     * After calling this method it is not guaranteed that the animation state is the requested one
     *
     * @param pause true to pause the animation, false to resume it
     */
    protected void setPaused(boolean pause) {
        if (pause) {
            // This remembers whether the timer was running, so a later resume restarts it only in
            // that case.
            timerStatusBeforeHide = animationTimer.isRunning();
            animationTimer.stop();
        } else {
            // restart() also resets the initial delay, so the first tick after resuming comes one
            // full interval later.
            if (timerStatusBeforeHide) animationTimer.restart();
        }
    }

    /**
     * Makes a step on the wheel animation
     */
    protected void recalculateWheel() {
        //move the wheel
        int tmp = wheelColors[wheelColors.length - 1];
        // System.arraycopy copies overlapping ranges as if through a temporary array, so this
        // shifts every color one slot toward the end. Together with the saved last element, it
        // rotates the array right by one. For example, {a,b,c} becomes {c,a,b}, which makes the
        // bright tick appear to move clockwise.
        System.arraycopy(wheelColors, 0, wheelColors, 1, wheelColors.length - 1);
        wheelColors[0] = tmp;
        repaint();
    }

    /**
     * Causes the candybar to slide if it is visible
     */
    protected void recalculateCandy() {
        candyOffset++;
        // Stripes repeat every two bar heights (one stripe, one gap), so wrapping the offset at
        // 2*barHeight is seamless. With the default 24 the offset stays in [0,47].
        candyOffset %= 2 * barHeight;
        repaint();
    }

    /**
     * Moves the light that is super-imposed on the bar
     */
    protected void recalculatePulse() {
        // The step is 1/16 of the bar width, and the offset wraps at four widths. For example, a
        // width of 320 gives steps of 20 and a wrap at 1280, so a full cycle takes 64 ticks.
        // Widths below 16 give a step of 0, and the light does not move.
        pulseOffset += (barRect.width) / 16;
        pulseOffset %= Math.max(1, 4 * barRect.width);
        repaint();
    }

    /**
     * Recalculates the displaced and/or sized items because of resize or parameter-set
     */
    protected void repositionDrawings() {
        // The wheel is sized from the smaller panel dimension, so it always fits both ways.
        float bound = (float) Math.min(getWidth(), getHeight());
        Point center = new Point(getWidth() / 2, getHeight() / 2);

        //Wheel position and size
        wheelSize = (Math.min(maxWheelSize, Math.max(minWheelSize, (int) (0.75f * bound))));
        wheelTopLeft.x = center.x - (wheelSize / 2);
        wheelTopLeft.y = center.y - (wheelSize / 2);

        //Bar position and size calculation
        barRect.height = barHeight;
        // The bar takes 75% of the panel width and is centered horizontally. For example, a panel
        // 400 wide gives width 300 at x = 50.
        barRect.width = (int) (getWidth() * .75f);
        barRect.x = center.x - (barRect.width / 2);

        // Only the exact values 0 and 1 select top or bottom placement. Both keep a gap of one bar
        // height from the edge. Every other value centers the bar.
        if (barVAlgin == 0) {
            barRect.y = barHeight;
        } else if (barVAlgin == 1) {
            barRect.y = getHeight() - barRect.height * 2;
        } else {
            barRect.y = center.y - barRect.height / 2;
        }

        // The gradient spans the full bar width, so the low color sits at the left and the high
        // color at the right, however much of the bar is filled.
        barGaugePaint = new GradientPaint(
                0, 0, new Color(barGaugeColors[0], true),
                barRect.width, 0, new Color(barGaugeColors[1], true)
        );

        // This is the number of bar-height-wide slots across the bar, rounded up. For example,
        // width 300 and height 24 give 12.5, which becomes 13. The candy and brick drawing both
        // rely on this count.
        candybarStripeCount = (int) Math.ceil(((float) barRect.width) / barRect.height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Backgrounds are layered in this order: the component, then the image, then the color on
        // top. An opaque background color hides the other two.
        super.paintComponent(g);

        //Draw the background component first!
        if (backgroundComponent != null) {
            // Each drawing step works on its own copy of the Graphics, so transforms, clips and
            // paints do not leak into later steps.
            Graphics2D g2 = (Graphics2D) g.create();
            backgroundComponent.paint(g2);
            g2.dispose();
        }

        if (backgroundImage != null) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.drawImage(backgroundImage, 0, 0, null);
            g2.dispose();
        }

        if (backgroundColor != null) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(backgroundColor);
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
        }

        Graphics2D gWheel = null;
        Graphics2D gBar = null;

        // The wheel and bar are drawn while the timer runs. A static bar that does not pulse is
        // also drawn when the timer is stopped.
        if (isAnimating() || (!barPulsing && barVisible)) {
            if (wheelVisible) {
                gWheel = (Graphics2D) g.create();
                gWheel.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                gWheel.translate(wheelTopLeft.x, wheelTopLeft.y);
            }

            if (barVisible) {
                gBar = (Graphics2D) g.create();
                gBar.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                gBar.translate(barRect.x, barRect.y);
            }
        }

        //Draw wheel (if available)
        if (gWheel != null) {
            for (int i = 0; i < 12; i++) {
                Graphics2D gTick = (Graphics2D) gWheel.create();
                // Each tick is rotated about the wheel center by its angle, in steps of 30
                // degrees.
                gTick.rotate(WHEEL_THETAS[i], wheelSize / 2, wheelSize / 2); //Rotate by our point
                // The modulo lets a color array of any non-empty length work. Shorter arrays
                // repeat, and entries past the twelfth are never drawn.
                gTick.setColor(new Color(wheelColors[i % wheelColors.length], true));

                // Each tick is a rounded bar 1/16 of the wheel size wide, centered on the vertical
                // axis. It runs from the top edge down a quarter of the size. For example, size
                // 150 gives a 9x37 bar at x = 71.
                gTick.fillRoundRect(
                        wheelSize / 2 - (wheelSize / 32), 0,
                        wheelSize / 16, wheelSize / 4,
                        wheelSize / 16, wheelSize / 16);
                gTick.dispose();
            }

            gWheel.dispose();
        }

        //Draw bar (if available)
        if (gBar != null) {
            Graphics2D gBarBackground = (Graphics2D) gBar.create();
            gBarBackground.setColor(new Color(barBackgroundColor, true));
            gBarBackground.fillRect(0, 0, barRect.width, barRect.height);
            gBarBackground.dispose();
            // The negated range test also sends NaN to the indeterminate candy drawing.
            if (!(progress >= 0 && progress <= 1)) {
                //We don't know the actual progress value so we show the sliding "candy" animation
                Graphics2D gGauge = (Graphics2D) gBar.create();

                gGauge.clipRect(0, 0, barRect.width, barRect.height);

                // Only every other slot gets a stripe. The shear moves each row left by half its
                // y, so the loop starts one slot early and ends one late to keep the slanted
                // stripes covering both edges. The clip trims the overhang.
                for (int i = -1; i < candybarStripeCount + 1; i += 2) {
                    Graphics2D gStripe = (Graphics2D) gGauge.create();
                    gStripe.shear(-0.5d, 0d);
                    gStripe.setPaint(barGaugePaint);
                    gStripe.fillRect(i * barRect.height + candyOffset, 0, barRect.height, barRect.height);

                    gStripe.dispose();
                }

                gGauge.dispose();
            } else {
                if (barStyle == BarStyle.Brick) {
                    Graphics2D gGauge = (Graphics2D) gBar.create();

                    gGauge.clipRect(0, 0, barRect.width, barRect.height);

                    // A full bar holds candybarStripeCount + 1 bricks, spaced height - 2 apart
                    // with a 3 px inset. For example, width 300, height 24 and progress 0.5 give
                    // (13 + 1) * 0.5 = 7 bricks.
                    int length = (int) ((candybarStripeCount + 1) * progress);
                    for (int i = 0; i < length; i++) {
                        Graphics2D gBrick = (Graphics2D) gGauge.create();
                        gBrick.setPaint(barGaugePaint);
                        gBrick.fillRect(i * (barRect.height - 2) + 3, 3, barRect.height - 5, barRect.height - 5);

                        gBrick.dispose();
                    }

                    gGauge.dispose();
                } else {
                    Graphics2D gGauge = (Graphics2D) gBar.create();

                    gGauge.setPaint(barGaugePaint);
                    // The fill width is truncated, so progress 0.999 on a 300 px bar fills 299 px.
                    gGauge.fillRect(0, 0, (int) (barRect.width * progress), barRect.height);

                    gGauge.dispose();
                }
                //draw the sliding light if requested (and required: while the bar is known to be filled)
                if (barPulsing && pulseOffset - barRect.width + barRect.height > 0 && pulseOffset - barRect.width < barRect.width) {
                    Graphics2D gPulse = (Graphics2D) gBar.create();

                    // The clip keeps the light inside the filled part of the bar.
                    gPulse.clipRect(0, 0, (int) (barRect.width * progress), barRect.height);

                    gPulse.translate((pulseOffset - barRect.width), 0);
                    gPulse.setPaint(barPulse1Paint);
                    gPulse.fillRect(0, 0, barRect.height / 2, barRect.height);
                    gPulse.setPaint(barPulse2Paint);
                    gPulse.fillRect(barRect.height / 2, 0, barRect.height / 2, barRect.height);

                    gPulse.dispose();
                }
            }

            Graphics2D gBarEffect = (Graphics2D) gBar.create();

            switch (barStyle) {
                // The shade paint was built for barHeight, so it must be rebuilt whenever the
                // height changes.
                case Shaded: //relative gradient coloring
                    gBarEffect.setPaint(barGaugeShadePaint);
                    gBarEffect.fillRect(0, 0, barRect.width, barRect.height);
                    break;
                case Beam:  //full gradient coloring (beams)
                    gBarEffect.setPaint(barGaugeBeam1Paint);
                    gBarEffect.fillRect(0, 0, barRect.width, barRect.height / 2);
                    gBarEffect.setPaint(barGaugeBeam2Paint);
                    gBarEffect.fillRect(0, barRect.height / 2, barRect.width, barRect.height / 2);
                    break;
                case Edged:
                    if (progress >= 0) {
                        gBarEffect.setColor(new Color(BAR_GAUGE_3D_EFFECT_COLORS[0], true));
                        gBarEffect.fillRect(0, 0, barRect.width, barRect.height);
                        gBarEffect.setColor(new Color(BAR_GAUGE_3D_EFFECT_COLORS[1], true));
                        gBarEffect.fillRect(2, 2, (int) (barRect.width * progress) - 3, barRect.height - 3);
                    }
                    break;
                default:
                    //It's styled flat already ;-)
            }

            gBarEffect.dispose();
            // drawRect covers width + 1 by height + 1 pixels, so the border encloses the filled
            // area.
            gBar.setColor(getBarBorderColor());
            gBar.drawRect(0, 0, barRect.width, barRect.height);

            //Text about the bar
            if (text != null && !text.isEmpty()) {
                Graphics2D gText = (Graphics2D) gBar.create();
                gText.setFont(getFont());
                gText.setColor(getForeground());
                // The text is centered horizontally in the bar. Its baseline is set to the maximum
                // ascent plus half the spare height, which centers the line vertically.
                Point location = new Point(
                        (barRect.width - gText.getFontMetrics().stringWidth(text)) / 2,
                        gText.getFontMetrics().getMaxAscent() +
                                (barRect.height - gText.getFontMetrics().getHeight()) / 2
                );

                gText.drawString(text, location.x, location.y);

                gText.dispose();
            }

            gBar.dispose();
        }
    }

    /**
     * Returns the maximum size of the wheel the panel is allow to draw
     *
     * @return the maximum size of the wheel
     */
    public int getMaximumWheelSize() {
        return maxWheelSize;
    }

    /**
     * Sets the maximum size of the wheel.
     * Note the method fires property change "maximumWheelSize" with oldValue,newValue (Integer)
     *
     * @param size the size in pixels allowed
     */
    public void setMaximumWheelSize(int size) {
        int oldValue = getMaximumWheelSize();
        maxWheelSize = size;
        repositionDrawings();
        firePropertyChange("maximumWheelSize", oldValue, size);
    }

    /**
     * Returns the minimum wheel size allowed by the panel
     *
     * @return the minimum size of the wheel
     */
    public int getMinimumWheelSize() {
        return minWheelSize;
    }

    /**
     * Sets the minimum wheel size for the panel.
     * Note the method fires property change "minimumWheelSize" with oldValue,newValue (Integer)
     *
     * @param size minimum of the wheel size
     */
    public void setMinimumWheelSize(int size) {
        int oldValue = getMinimumWheelSize();
        minWheelSize = size;
        repositionDrawings();
        firePropertyChange("minimumWheelSize", oldValue, size);
    }

    /**
     * Tells if the wheel is currently visible
     *
     * @return true if the wheel is marked to be visible
     */
    public boolean isWheelVisible() {
        return wheelVisible;
    }

    /**
     * Sets the visibility of the wheel
     * Note the method fires property change "wheelVisible" with oldValue,newValue (boolean)
     *
     * @param visible true to make it visible
     */
    public void setWheelVisible(boolean visible) {
        boolean oldValue = isWheelVisible();
        wheelVisible = visible;
        repositionDrawings();

        // Showing the wheel starts the timer if it is stopped. Hiding the wheel leaves the timer
        // running.
        if (visible && !isAnimating()) {
            start();
        }

        firePropertyChange("wheelVisible", oldValue, visible);
    }

    /**
     * Returns if the progress bar shall be visible
     *
     * @return true if the bar should be visible
     */
    public boolean isBarVisible() {
        return barVisible;
    }

    /**
     * Sets if the bar should be visible
     * Note the method fires property change "barVisible" with oldValue,newValue (boolean)
     *
     * @param visible true if the user needs to see the bar diagram
     */
    public void setBarVisible(boolean visible) {
        boolean oldValue = isBarVisible();
        barVisible = visible;
        repositionDrawings();

        // As with the wheel, making the bar visible starts the timer, and hiding the bar does not
        // stop it.
        if (visible && !isAnimating()) {
            start();
        }

        firePropertyChange("barVisible", oldValue, visible);
    }

    /**
     * Gives the progress value
     *
     * @return the actual progress of the job
     */
    public float getProgress() {
        return progress;
    }

    /**
     * Sets the progress on the progress diagram. Values above 1 are limited to 1; values outside [0,1]
     * show the sliding indeterminate animation.
     * Note the method fires property change "progress" with oldValue,newValue (Float)
     *
     * @param progress the amount of the work done [0,1]
     */
    public void setProgress(float progress) {
        float oldValue = getProgress();
        // Only the upper end is limited. Negative values are kept as they are so that the bar
        // shows the indeterminate candy.
        this.progress = Math.min(progress, 1f);
        repaint();
        firePropertyChange("progress", oldValue, progress);
    }

    /**
     * Sets the given text on the progress diagram
     *
     * @param text the text to set, <i>null</i> if no text
     */
    public void setText(String text) {
        this.text = text;
        repaint();
    }

    /**
     * Returns the bar pulsation status (true if the bar highlight is sliding on the bar)
     *
     * @return true if a white light is on the bar
     */
    public boolean isBarPulsing() {
        return barPulsing;
    }

    /**
     * Enables/disables the animation of the highlight on the bar.
     * Note the method fires property change "barPulsing" with oldValue,newValue (boolean)
     *
     * @param pulsing true to show the sliding highlight
     */
    public void setBarPulsing(boolean pulsing) {
        boolean oldValue = isBarPulsing();
        barPulsing = pulsing;
        repaint();

        firePropertyChange("barPulsing", oldValue, pulsing);
    }

    /**
     * Returns the used colors of the wheel with alpha as well
     *
     * @return the used colors
     */
    public Color[] getWheelColors() {
        Color[] ret = new Color[wheelColors.length];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = new Color(wheelColors[i], true);
        }

        return ret;
    }

    /**
     * Sets the colors used by the spinner.
     * Note the method fires property change "wheelColors" with oldValue,newValue (an array of Colors {@link #getWheelColors()})
     *
     * @param colors the order of the used colors around the origo starting from north
     */
    public void setWheelColors(Color[] colors) {
        Color[] oldValue = getWheelColors();
        // getRGB keeps alpha, so translucent colors keep their fade. The new array's length also
        // sets how many colors the wheel cycles through.
        wheelColors = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            wheelColors[i] = colors[i].getRGB();
        }
        repaint();

        firePropertyChange("wheelColors", oldValue, colors);
    }

    /**
     * Returns the background color behind the block diagrams (if set)
     *
     * @return the background color
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Sets the background color the user needs to see behind the block diagrams
     *
     * @param color the color to use
     *              Note the method fires property change "backgroundColor" with oldValue,newValue (Color)
     */
    public void setBackgroundColor(Color color) {
        Color oldValue = getBackgroundColor();
        backgroundColor = color;
        repaint();

        firePropertyChange("backgroundColor", oldValue, color);
    }

    /**
     * Returns background image of the component (null if unset)
     *
     * @return the background image
     */
    public Image getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * Sets the background image of the component.
     * Note the method fires property change "backgroundImage" with oldValue,newValue (Image)
     *
     * @param image the image to show
     */
    public void setBackgroundImage(Image image) {
        Image oldValue = getBackgroundImage();
        backgroundImage = image;
        repaint();

        firePropertyChange("backgroundImage", oldValue, image);
    }

    /**
     * Returns the backgroundComponent
     *
     * @return the backgroundComponent
     */
    public Component getBackgroundComponent() {
        return backgroundComponent;
    }

    /**
     * Sets the backgroundComponent
     * Note the method fires property change "backgroundComponent" with oldValue,newValue (Component)
     *
     * @param backgroundComponent the component to set
     */
    public void setBackgroundComponent(Component backgroundComponent) {
        Component oldValue = getBackgroundComponent();
        this.backgroundComponent = backgroundComponent;
        repaint();

        firePropertyChange("backgroundComponent", oldValue, backgroundComponent);
    }

    /**
     * Gets the barHeight
     *
     * @return the barHeight
     */
    public int getBarHeight() {
        return barHeight;
    }

    /**
     * Sets the barHeight
     * Note the method fires property change "barHeight" with oldValue,newValue (Integer)
     *
     * @param barHeight the barHeight to set
     */
    public void setBarHeight(int barHeight) {
        int oldValue = getBarHeight();
        this.barHeight = barHeight;

        // Every paint built from barHeight is recreated here before repositionDrawings resizes the
        // bar.
        barGaugeShadePaint = new GradientPaint(0, 0, new Color(BAR_GAUGE_3D_EFFECT_COLORS[0], true), 0, barHeight, new Color(BAR_GAUGE_3D_EFFECT_COLORS[1], true));

        barGaugeBeam1Paint = new GradientPaint(0, 0, new Color(BAR_GAUGE_BEAM_EFFECT_COLOR[0], true), 0, barHeight / 2, new Color(BAR_GAUGE_BEAM_EFFECT_COLOR[1], true));
        barGaugeBeam2Paint = new GradientPaint(0, barHeight / 2, new Color(BAR_GAUGE_BEAM_EFFECT_COLOR[2], true), 0, barHeight, new Color(BAR_GAUGE_BEAM_EFFECT_COLOR[1], true));

        barPulse1Paint = new GradientPaint(0, 0, new Color(BAR_PULSE_COLOR[0], true), barHeight / 2, 0, new Color(BAR_PULSE_COLOR[1], true));
        barPulse2Paint = new GradientPaint(barHeight / 2, 0, new Color(BAR_PULSE_COLOR[1], true), barHeight, 0, new Color(BAR_PULSE_COLOR[0], true));

        repositionDrawings();

        firePropertyChange("barHeight", oldValue, barHeight);
    }

    /**
     * Getter of the barBackgroundColor
     *
     * @return the barBackgroundColor
     */
    public Color getBarBackgroundColor() {
        // This returns a new Color on each call, built from the stored ARGB value with alpha.
        return new Color(barBackgroundColor, true);
    }

    /**
     * Setter for the barBackgroundColor
     * Note the method fires property change "barBackgroundColor" with oldValue,newValue (Color)
     *
     * @param color the color to set
     */
    public void setBarBackgroundColor(Color color) {
        Color oldValue = getBarBackgroundColor();
        barBackgroundColor = color.getRGB();
        repaint();

        firePropertyChange("barBackgroundColor", oldValue, color);
    }

    /**
     * Sets the bar's color
     *
     * @param color the color to set both the low and high values to
     * @see #setBarColor(java.awt.Color, java.awt.Color)
     */
    public void setBarColor(Color color) {
        setBarColor(color, color);
    }

    /**
     * Sets low and high value color of the progress bar.
     * Setting them to be the same results in single colored display.
     * <p/>
     * Note the method fires property changes "barLowColor" and "barHighColor" with oldValue,newValue (Color).
     *
     * @param lowColor  The color to be set to the lowest value
     * @param highColor The color to set to the highest value
     */
    public void setBarColor(Color lowColor, Color highColor) {
        setBarLowColor(lowColor);
        setBarHighColor(highColor);
    }

    /**
     * Gets the color of the bar at the low percent value
     *
     * @return color of the bar (low value side)
     * @see #setBarColor(java.awt.Color, java.awt.Color)
     */
    public Color getBarLowColor() {
        return new Color(barGaugeColors[0], true);
    }

    /**
     * Sets only the "low" value side of the color of the bar
     * Note the method fires property change "barLowColor" with oldValue,newValue (Color)
     *
     * @param color the color to set
     */
    public void setBarLowColor(Color color) {
        Color oldValue = getBarLowColor();
        // The stored value is updated here, but barGaugePaint is rebuilt only in
        // repositionDrawings.
        barGaugeColors[0] = color.getRGB();

        repaint();

        firePropertyChange("barLowColor", oldValue, color);
    }

    /**
     * Gets the color of the bar at the high percent value
     *
     * @return color of the bar (high value side)
     * @see #setBarColor(java.awt.Color, java.awt.Color)
     */
    public Color getBarHighColor() {
        return new Color(barGaugeColors[1], true);
    }

    /**
     * Sets only the "high" value side of the color of the bar
     * Note the method fires property change "barHighColor" with oldValue,newValue (Color)
     *
     * @param color the color to set
     */
    public void setBarHighColor(Color color) {
        Color oldValue = getBarHighColor();
        barGaugeColors[1] = color.getRGB();

        repaint();

        firePropertyChange("barHighColor", oldValue, color);
    }

    /**
     * Returns the style used in the definition of the style the progress bar is drawn
     *
     * @return one of the style constants
     */
    public BarStyle getBarStyle() {
        return barStyle;
    }

    /**
     * Sets the visual style used to draw the progress bar
     * Note the method fires property change "barStyle" with oldValue,newValue (BarStyle)
     *
     * @param style one of the BarStyle values defining the style of the used progress bar
     */
    public void setBarStyle(BarStyle style) {
        BarStyle oldValue = getBarStyle();
        barStyle = style;
        repaint();

        firePropertyChange("barStyle", oldValue, style);
    }

    /**
     * Sets the vertical alignment of the bar in the wait panel
     * Note the method fires property change "barAlignmentY" with oldValue,newValue (Float)
     *
     * @param alignment 0 = top, 1 = bottom, any other value centers the bar
     */
    public void setBarAlignmentY(float alignment) {
        float oldValue = getBarAlignmentY();

        this.barVAlgin = alignment;

        firePropertyChange("barAlignmentY", oldValue, alignment);
    }

    /**
     * Returns the vertical alignment ratio of the bar in the wait panel
     *
     * @return the ratio [0,1] where 0 is top-alignment, 1 is bottom-alignment
     */
    public float getBarAlignmentY() {
        return barVAlgin;
    }

    /**
     * Gets the barBorderColor
     *
     * @return the barBorderColor
     */
    public Color getBarBorderColor() {
        return barBorderColor;
    }

    /**
     * Sets the color of the border of the progress bar
     * Note the method fires property change "barBorderColor" with oldValue,newValue (Color)
     *
     * @param barBorderColor the barBorderColor to set
     */
    public void setBarBorderColor(Color barBorderColor) {
        Color oldValue = getBarBorderColor();

        this.barBorderColor = barBorderColor;
        repaint();

        firePropertyChange("barBorderColor", oldValue, barBorderColor);
    }

}
