/*
 * Launcher entry point that shows a product splash image, then starts the sketch application's
 * main class and removes the splash once that call returns.
 */
package beldetia.marvin.beans.splash;

import beldetia.marvin.SketchApplication;
import beldetia.util.SplashScreenUtils;

public class MSketchSplasher {
  public static void main(String[] args) {
    String splashScreenPath = System.getProperty("splash");
    // Falls back to the bundled image when no "splash" property is given, when it names the blue
    // image, or when the path cannot be found as a resource relative to SketchApplication.
    if (splashScreenPath == null
            || splashScreenPath.endsWith("sketch-splash-blue.jpg")
            || SketchApplication.class.getResource(splashScreenPath)==null) {
      //can't load new, use old
      splashScreenPath = "beans/splash/msketch.png";
    }
    // A red splash path switches to the other product variant and its own image, ignoring the
    // configured path.
    if (splashScreenPath.endsWith("sketch-splash-red.jpg")){
      SplashScreenUtils.showSplashScreen(SplashScreenUtils.Product.MarvinSketch_NET, SketchApplication.class.getResource("beans/splash/msketchdotnet.png"));
    }
    else {
      SplashScreenUtils.showSplashScreen(SplashScreenUtils.Product.MarvinSketch, SketchApplication.class.getResource(splashScreenPath));
    }
    // Starts the application by class name with the original arguments; the splash must be shown
    // first so it is visible during startup.
    MarvinSplashScreen.invokeMain("beldetia.marvin.Sketch", args);
    // Runs only after invokeMain returns, so the splash stays up for the whole of that call.
    MarvinSplashScreen.disposeSplash();
  }
}
