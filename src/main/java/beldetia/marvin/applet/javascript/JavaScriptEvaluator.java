package beldetia.marvin.applet.javascript;

import java.applet.Applet;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs JavaScript in the web page of an applet, through the browser plug-in's bridge
 * ({@code netscape.javascript.JSObject}); without an applet or a bridge the script is not run (and this
 * is logged).
 */
public final class JavaScriptEvaluator {

    private static final Logger LOG = Logger.getLogger(JavaScriptEvaluator.class.getName());

    private JavaScriptEvaluator() {
    }

    /**
     * Evaluates the script in the applet's page.
     * @return the script's result, or null
     */
    public static Object evaluate(Applet applet, String script) {
        // A null applet or script returns null without trying the bridge.
        if (applet == null || script == null) {
            return null;
        }
        try {
            // The bridge class is loaded by name, so this class loads without the plug-in. When
            // the bridge is absent, the error is caught, logged and gives null.
            Class<?> js = Class.forName("netscape.javascript.JSObject");
            Object window = js.getMethod("getWindow", Applet.class).invoke(null, applet);
            Method eval = js.getMethod("eval", String.class);
            return eval.invoke(window, script);
        } catch (ReflectiveOperationException | LinkageError e) {
            LOG.log(Level.WARNING, "Cannot run JavaScript in the page", e);
            return null;
        }
    }
}
