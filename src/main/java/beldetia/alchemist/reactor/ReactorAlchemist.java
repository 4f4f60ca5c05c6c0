/*
 * Starts the Reactor wizard. main queues createAndShowGUI on the Swing event thread, which sets
 * the look and feel and shows a splash image, then builds the controller and shows its frame on a
 * separate single-thread executor instead of the event thread. launch runs the same startup
 * through the AlchemistLaunchable interface.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.MarvinBasedAlchemistApplication;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.beans.splash.MarvinSplashScreen;
import beldetia.util.SplashScreenUtils;

import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

/**
 * This is the main class of reactor alchemist.
 *
 */
public class ReactorAlchemist implements AlchemistLaunchable {


    public static void createAndShowGUI() {

        MarvinBasedAlchemistApplication.setLookAndFeel();
        SplashScreenUtils.showSplashScreen
                (SplashScreenUtils.Product.Reactor, ReactorAlchemist.class.getResource("/beldetia/alchemist/images/reactor_splash.png"));



        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //overwrite reactor's license handling
                    LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");

                    ReactorAlchemistController app = new ReactorAlchemistController();
                    app.getAlchemist().getApplicationFrame().setVisible(true);
                } catch (Exception ex) {
                    AlchemistErrorDialog.showError(ex);
                } finally {
                    // Runs on success and failure alike, so the splash is removed whether the
                    // frame appeared or an error dialog was shown.
                    MarvinSplashScreen.disposeSplash();
                }
            }
        });
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    @Override
    public void launch() {
        // Passes an empty argument array, which main does not read.
        main(new String[0]);
    }
}
