package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.util.SplashScreenUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * Provide a simple to use JWindow as splash screen with background image (with
 * optional progress bar), that can be configured easy (for example a splash window
 * control class can be created, that subclasses AlchemistSplashScreen)
 */
public class AlchemistSplashScreen {

    /**
     * Set by loadImage; the stored image is the one returned by SplashScreenUtils for the given
     * image, not the one loaded from imagePath.
     */
    private BufferedImage backgroundImage = null;
    private AlchemistProgressMonitor pMon = null;
    private Color progressColor = null;
    private Color barColor = null;
    private Dimension splashSize = null;
    private String imagePath = null;

    private JWindow splashWindow = null;

    private boolean wheelVisible = false;
    /**
     * The twelve tick angles in radians are 30 degrees apart, so index i sits at i*30 degrees, for
     * example index 3 at pi/2.
     */
    private static final float wheelThetas[] = { 0 * (float) Math.PI / 6,
                                                 1 * (float) Math.PI / 6,
                                                 2 * (float) Math.PI / 6,
                                                 3 * (float) Math.PI / 6,
                                                 4 * (float) Math.PI / 6,
                                                 5 * (float) Math.PI / 6,
                                                 6 * (float) Math.PI / 6,
                                                 7 * (float) Math.PI / 6,
                                                 8 * (float) Math.PI / 6,
                                                 9 * (float) Math.PI / 6,
                                                10 * (float) Math.PI / 6,
                                                11 * (float) Math.PI / 6 };
    /**
     * Holds one ARGB value per tick and is filled by setProgressColor with rising alpha, so the
     * wheel fades from one tick to the next.
     */
    private int[] wheelColors = new int[12];
    private static final int WHEEL_SIZE  = 16;
    private static final int REFRESH_TIMER_INTERVAL = 100;
    /**
     * Every 100 ms this rotates the wheel colours when the wheel is shown and always repaints, so
     * progress bar and message changes show without any call from the monitor.
     */
    private final Timer refreshTimer = new Timer(REFRESH_TIMER_INTERVAL, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if(isWheelVisible()) {
                recalculateWheel();
            }
            // getSplashWindow builds a new window if dispose cleared it, so a timer tick after
            // dispose would bring a window object back.
            getSplashWindow().repaint();
        }
    });

    /**
     * Rotates the colours one step to the right with wrap-around, moving the brightest tick
     * forward by 30 degrees on each timer tick.
     */
    protected void recalculateWheel() {
        // The last entry is saved first because the loop overwrites it before it could be moved to
        // index 0.
        int tmp = getWheelColors()[getWheelColors().length-1];
        for(int i=getWheelColors().length-1; i>0; i--) {
            getWheelColors()[i] = getWheelColors()[i-1];
        }
        getWheelColors()[0] = tmp;
    }

    /**
     * Create a splashscreen without background image and progress monitoring facility
     */
    public AlchemistSplashScreen() {
        this(null, null, null);
    }

    /**
     * Creates a splashscreen without background image and with the given progress monitoring facility
     *
     * @param pMon progress monitor (null is possible)
     */
    public AlchemistSplashScreen(AlchemistProgressMonitor pMon) {
        this(null, null, pMon);
    }

    /**
     * Creates a splashscreen with the given background image and without progress
     * monitoring facility
     *
     * @param imagePath
     */
    public AlchemistSplashScreen(String imagePath) {
        this(imagePath, null, null);
    }

    /**
     * Creates a splashscreen with the given background image and with the given progress monitoring facility
     *
     * @param imagePath the path of the image to display [needs to be accessible through loading process path]
     * @param pMon progress monitor (null is possible)
     */
    public AlchemistSplashScreen(String imagePath, AlchemistProgressMonitor pMon) {
        this(imagePath, null, pMon);
    }

    /**
     * Creates a splashscreen without background image and progress monitoring facility and the given size
     * @param size
     */
    public AlchemistSplashScreen(Dimension size) {
        this(null, size, null);
    }

    /**
     * Creates a splashscreen without background image and with the given progress monitoring facility and size
     *
     * @param size
     * @param pMon progress monitor (null is possible)
     */
    public AlchemistSplashScreen(Dimension size, AlchemistProgressMonitor pMon) {
        this(null, size, pMon);
    }

    /**
     * Creates a splashscreen with the given background image and without progress
     * monitoring facility
     *
     * @param imagePath the path of the image to display [needs to be accessible through loading process path]
     * @param size
     */
    public AlchemistSplashScreen(String imagePath, Dimension size) {
        this(imagePath, size, null);
    }

    /**
     * Creates a splashscreen with the given background image and with the given progress monitoring facility
     *
     * @param imagePath the path of the image to display [needs to be accessible through loading process path]
     * @param size
     * @param pMon progress monitor (null is possible)
     */
    public AlchemistSplashScreen(String imagePath, Dimension size, AlchemistProgressMonitor pMon) {
        super();
        this.imagePath = imagePath;
        // The default size is 390 x 260 pixels, used whenever no size is given.
        this.splashSize = (size == null) ? new Dimension(390, 260) : size;
        setpMon(pMon);
        // This must run after the fields are set, because it derives the bar and wheel colours and
        // builds the window through the repaint.
        setProgressColor(Color.BLACK); // set color
    }

    /**
     * The window is created lazily and only once per show/dispose cycle; dispose sets it back to
     * null so the next call builds a new one.
     */
    protected JWindow getSplashWindow() {
        if(splashWindow == null) {
            splashWindow = new JWindow();
            // Always-on-top is best effort; when the platform refuses, the splash still shows as a
            // normal window.
            try {
                splashWindow.setAlwaysOnTop(true);
            } catch(Exception e) {
                // Ignore
            }
            splashWindow.getContentPane().setLayout(new BorderLayout());
            splashWindow.getContentPane().add(new JPanel() {
                private static final long serialVersionUID = 3212614884067044472L;

                protected void paintComponent(Graphics g) {
                    // draw the image if present
                    if(getBackgroundImage() != null) {
                        Graphics2D g2 = (Graphics2D)g.create();
                        // The image is stretched to the window size, so an image with a different
                        // aspect ratio gets distorted.
                        g2.drawImage(getBackgroundImage(), 0, 0,
                            getSplashWindow().getWidth(), getSplashWindow().getHeight(), null);
                        g2.dispose();
                    // draw a plain background
                    } else {
                        super.paintComponent(g);
                    }
                    // draw the progress bar
                    if(getpMon() != null) {
                        Graphics2D g2 = (Graphics2D)g.create();

                        int percent = getpMon().getProgressPercent(); // get progress percentage

                        g2.setColor(getBarColor());
                        // The bar width scales the inner width by the percentage; with the default
                        // 390 width and 50 percent this gives (390-20)*50/100 = 185 pixels. A
                        // percentage over 100 would draw past the right margin.
                        g2.fillRect(10, getSplashWindow().getHeight() - 30,
                            (getSplashWindow().getWidth()-20)*percent/100, 5);
                        g2.setColor(getProgressColor());
                        // The outline is drawn over the translucent fill using the opaque progress
                        // colour.
                        g2.drawRect(10, getSplashWindow().getHeight() - 30,
                            (getSplashWindow().getWidth()-20)*percent/100, 5);

                        String message = getpMon().getMessage();
                        if(message != null) {
                            g2.setFont(new Font("dialog", Font.BOLD, 10));
                            // The message baseline is 10 pixels above the bottom edge, below the
                            // bar that starts 30 pixels up.
                            g2.drawString(message, 31, getSplashWindow().getHeight() - 10); // write message below bar
                        }

                        g2.dispose();
                    }
                    if(isWheelVisible()) {
                        Graphics2D gWheel = (Graphics2D)g.create();
                        gWheel.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                        // Places the 16-pixel wheel at the bottom-left corner, 5 pixels up from
                        // the bottom edge.
                        gWheel.translate(10, getSplashWindow().getHeight() - 5 - WHEEL_SIZE);
                        for(int i=0; i<12; i++) {
                            Graphics2D gTick = (Graphics2D)gWheel.create();
                            // Rotating around (8, 8), the centre of the 16-pixel wheel box, turns
                            // each tick about the wheel centre.
                            gTick.rotate(wheelThetas[i], 8d, 8d);
                            gTick.setColor(new Color(getWheelColors()[i%getWheelColors().length], true));
                            // Each tick is a 1 x 4 stub at the top of the box, so after rotation
                            // the ticks form a ring.
                            gTick.fillRoundRect(8, 0, 1, 4 , 1 , 1);
                            gTick.dispose();
                        }
                        gWheel.dispose();
                    }
                }

            }, BorderLayout.CENTER);
            // The size is set after the content is added, and the window is centred on screen only
            // when it is built.
            splashWindow.setSize(splashSize);
            splashWindow.setLocationRelativeTo(null); // center the Dialog
        }
        return splashWindow;
    }

    private void loadImage() {
        setBackgroundImage(null);
        if(imagePath != null) {
            // The path is resolved against the AlchemistSplashScreen class, so a relative path is
            // looked up next to this package and an absolute classpath path such as "/..." finds an
            // application resource.
            URL url = AlchemistSplashScreen.class.getResource(imagePath);
            if(url != null) {
                ImageIcon icon = new ImageIcon(url);
                if(icon != null) {
                    // create the image
                    BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                        BufferedImage.TYPE_3BYTE_BGR);
                    image.getGraphics().drawImage(icon.getImage(), 0, 0, null);
                    setBackgroundImage(image);
                }
            }
        }
    }

    /**
     * Returns the image path
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * Sets the image path and updates the image
     *
     * @param imagePath
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        // The image is reloaded at once instead of waiting for the next show.
        this.loadImage();
        getSplashWindow().repaint();
    }

    /**
     * Returns the progress monitor object
     */
    public AlchemistProgressMonitor getProgressMonitor() {
        return getpMon();
    }

    /**
     * Sets the progress monitor interface
     */
    public void setProgressMonitor(AlchemistProgressMonitor pMon) {
        // A null monitor stops the refresh timer, which also stops the wheel animation until show
        // is called again.
        setpMon(pMon);
        if(pMon == null) {
            refreshTimer.stop();
            getSplashWindow().repaint();
        } else {
            refreshTimer.start();
        }
    }

    public Color getProgressColor() {
        return progressColor;
    }

    /**
     * The colour must not be null. It also sets the bar colour and all wheel colours from it.
     */
    public void setProgressColor(Color progressColor) {
        this.progressColor = progressColor;

        int r = progressColor.getRed();
        int g = progressColor.getGreen();
        int b = progressColor.getBlue();
        // The bar uses the same RGB with alpha 100 out of 255, so the background shows through the
        // fill.
        setBarColor(new Color(r, g, b, 100)); // alpha 0-255
        for(int i=0; i<getWheelColors().length; i++) {
            // Wheel alpha runs from 80 at index 0 to 80+11*15 = 245 at index 11, which stays below
            // the 255 limit.
            getWheelColors()[i] = new Color(r, g, b, 80 + i*15).getRGB();
        }
        getSplashWindow().repaint();
    }

    public Dimension getSplashSize() {
        return splashSize;
    }

    public void setSplashSize(Dimension splashSize) {
        this.splashSize = splashSize;
        // The size changes in place without re-centring, so the window grows from its current
        // top-left corner.
        getSplashWindow().setSize(this.splashSize);
    }

    /**
     * Show the splash screen
     */
    public void show() {
        show(false);
    }

    /**
     * Show the splash screen
     */
    public void show(boolean animating) {
        // The image is loaded at show time, so setImagePath before show is not strictly needed.
        loadImage();
        refreshTimer.start();
        setWheelVisible(animating);
        getSplashWindow().setVisible(true);
    }

    /**
     * Dispose the splash screen
     */
    public void dispose() {
        refreshTimer.stop();
        // The field is cleared so a later show builds a fresh window rather than reusing a
        // disposed one.
        getSplashWindow().dispose();
        splashWindow = null;
    }

    protected void setWheelVisible(boolean wheelVisible) {
        this.wheelVisible = wheelVisible;
    }

    protected boolean isWheelVisible() {
        return this.wheelVisible;
    }

    protected void setBackgroundImage(BufferedImage backgroundImage) {
        if(backgroundImage != null) {
            this.backgroundImage = SplashScreenUtils.
                    getSplashScreen(SplashScreenUtils.Product.Metabolizer, backgroundImage);
        } else {
            this.backgroundImage = null;
        }
    }

    protected BufferedImage getBackgroundImage() {
        return backgroundImage;
    }

    protected void setpMon(AlchemistProgressMonitor pMon) {
        this.pMon = pMon;
    }

    protected AlchemistProgressMonitor getpMon() {
        return pMon;
    }

    protected void setBarColor(Color barColor) {
        this.barColor = barColor;
    }

    protected Color getBarColor() {
        return barColor;
    }

    protected static float[] getWheelthetas() {
        return wheelThetas;
    }

    protected void setWheelColors(int[] wheelColors) {
        this.wheelColors = wheelColors;
    }

    protected int[] getWheelColors() {
        return wheelColors;
    }


}
