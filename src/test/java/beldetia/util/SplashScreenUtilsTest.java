package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.beans.splash.MarvinSplashScreen;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

public class SplashScreenUtilsTest {

    /** Called by the invokeMain test. */
    public static final AtomicReference<String[]> MAIN_ARGS = new AtomicReference<>();

    /**
     * Records its arguments, so invokeMain can be checked by passing this class's name.
     */
    public static void main(String[] args) {
        MAIN_ARGS.set(args);
    }

    @Test
    public void splashImageIsAMarkedCopyAndTheOriginalStaysUnchanged() {
        // An all-white image, so any drawn pixel shows up as non-white.
        BufferedImage src = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 300; x++) {
                src.setRGB(x, y, 0xffffff);
            }
        }
        BufferedImage out = SplashScreenUtils.getSplashScreen(SplashScreenUtils.Product.Structure_Checker, src);
        assertNotSame(src, out);
        assertEquals(300, out.getWidth());
        assertEquals(200, out.getHeight());
        boolean written = false;
        // Scans the lower-left quarter: rows 150 to 199 and columns 0 to 149.
        for (int y = 150; y < 200 && !written; y++) {
            for (int x = 0; x < 150 && !written; x++) {
                written = (out.getRGB(x, y) & 0xffffff) != 0xffffff;
            }
        }
        assertTrue("product name written in the lower left corner", written);
        // The source pixel in that corner is still white, so the text went onto the copy only.
        assertEquals(0xffffff, src.getRGB(10, 190) & 0xffffff);
        assertEquals("Structure Checker", SplashScreenUtils.Product.Structure_Checker.getDisplayName());
    }

    @Test
    public void showingWithoutAnImageShowsNothingAndDisposeIsRepeatable() {
        // With a null image, nothing is shown.
        SplashScreenUtils.showSplashScreen(SplashScreenUtils.Product.MarvinSpace, null);
        assertFalse(MarvinSplashScreen.isSplashShown());
        MarvinSplashScreen.disposeSplash();
        // A second dispose with nothing shown must not throw.
        MarvinSplashScreen.disposeSplash();
        assertFalse(MarvinSplashScreen.isSplashShown());
    }

    @Test
    public void invokeMainPassesTheArgumentsAndSurvivesAMissingClass() {
        MarvinSplashScreen.invokeMain(SplashScreenUtilsTest.class.getName(), new String[] {"-s", "a.mol"});
        assertEquals("a.mol", MAIN_ARGS.get()[1]);
        // An unknown class name must not throw out of invokeMain.
        MarvinSplashScreen.invokeMain("no.such.Main", new String[0]);
    }

    @Test
    public void codeBaseIsTheDirectoryHoldingTheCode() {
        File dir = new File(FindCodeBase.getCodeBaseDir());
        // The code base is either the root of the class tree or the directory holding the jar.
        assertTrue(dir.isDirectory());
        boolean holdsCode = new File(dir, "beldetia/util/FindCodeBase.class").exists();
        for (File f : dir.listFiles()) {
            holdsCode |= f.getName().endsWith(".jar");
        }
        assertTrue(dir + " holds the classes or their jar", holdsCode);
    }
}
