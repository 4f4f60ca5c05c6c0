package beldetia.marvin.beans.splash;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JWindow;

/**
 * The splash window shown while a desktop application starts: one undecorated window at a time,
 * centred on the screen, showing an image until {@link #disposeSplash()} is called.
 * Nothing is shown in a headless environment.
 */
public class MarvinSplashScreen {

    /**
     * The window shown, or null. Read and written only under the class lock.
     */
    private static JWindow window;

    /**
     * Shows the image at the given URL as splash screen, replacing the one shown before.
     * A null or unreadable URL shows nothing.
     */
    public static void splash(URL imageUrl) {
        if (imageUrl == null) {
            return;
        }
        try {
            // ImageIO.read gives null when no reader knows the format. The null image then closes
            // the old splash and shows nothing.
            splash(ImageIO.read(imageUrl));
        } catch (java.io.IOException e) {
            System.err.println("Cannot read splash image " + imageUrl + ": " + e.getMessage());
        }
    }

    /**
     * Shows the given image as splash screen, replacing the one shown before.
     */
    public static synchronized void splash(final Image image) {
        // Disposed first, so even a null image or a headless run removes the previous window.
        disposeSplash();
        if (image == null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        JWindow w = new JWindow();
        JComponent c = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                // The component is the image observer, so it repaints while the image is still
                // loading.
                g.drawImage(image, 0, 0, this);
            }
        };
        // For an image whose size is not yet known, getWidth and getHeight return -1.
        Dimension size = new Dimension(image.getWidth(null), image.getHeight(null));
        c.setPreferredSize(size);
        w.getContentPane().add(c);
        w.pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window. For example, a 1920-pixel screen and a 600-pixel image put the left
        // edge at x 660.
        w.setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
        w.setVisible(true);
        window = w;
    }

    /** True while a splash window is on screen. */
    public static synchronized boolean isSplashShown() {
        return window != null;
    }

    /**
     * Closes the splash window, if any. Safe to call several times and from any thread.
     */
    public static synchronized void disposeSplash() {
        final JWindow w = window;
        // Cleared before disposal, so isSplashShown is false at once. The dispose itself runs on
        // the event thread.
        window = null;
        if (w != null) {
            if (EventQueue.isDispatchThread()) {
                w.dispose();
            } else {
                EventQueue.invokeLater(w::dispose);
            }
        }
    }

    /**
     * Calls the static {@code main(String[])} of the named class with the given arguments.
     * A class or method that cannot be found or called is reported on standard error and the
     * splash is closed; an exception thrown by that main is rethrown unchecked.
     */
    public static void invokeMain(String className, String[] args) {
        try {
            Method main = Class.forName(className).getMethod("main", String[].class);
            // The cast passes the array as one argument instead of spreading it as varargs. A main
            // that returns normally leaves the splash open.
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            disposeSplash();
            Throwable t = e.getCause();
            // The exception thrown by main is rethrown as it is. Checked exceptions are wrapped.
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException(t);
        } catch (ReflectiveOperationException e) {
            disposeSplash();
            System.err.println("Cannot start " + className + ": " + e);
        }
    }
}
