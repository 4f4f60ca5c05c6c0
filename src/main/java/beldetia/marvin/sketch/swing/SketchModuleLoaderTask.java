package beldetia.marvin.sketch.swing;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Names of the sketcher modules that are loaded by class name, for the "preload" and
 * "bgloadPriority" parameters (comma separated nicknames) and the background loader.
 */
public final class SketchModuleLoaderTask {

    /**
     * Keys must be all lower case: getModuleByNickname lowercases its input before the lookup, so
     * a key with capitals is never found.
     */
    private static final Map<String, String> MODULES = new HashMap<String, String>();

    static {
        MODULES.put("textbox", "beldetia.marvin.sketch.swing.MTextBoxEditor");
        MODULES.put("templates", "beldetia.marvin.sketch.swing.TemplateDialogFactoryImpl");
        MODULES.put("symbols", "beldetia.marvin.sketch.swing.modules.symbolsdialog.impl.LRUDialog");
        MODULES.put("codeassist", "beldetia.marvin.util.codeassist.CodeAssistFactory");
        MODULES.put("periodicsystem", "beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogFactoryImpl");
        MODULES.put("sketchdnd", "beldetia.marvin.sketch.swing.modules.SketchDnD");
        MODULES.put("mprophandler", "beldetia.marvin.io.MPropHandlerUtil");
    }

    /**
     * Must come after the static block, since it reads MODULES while the class initialises. A
     * nickname missing from MODULES would put null in this list. Callers get a list they cannot
     * change.
     */
    private static final Collection<String> BACKGROUND = Collections.unmodifiableList(Arrays.asList(
            MODULES.get("textbox"), MODULES.get("periodicsystem"), MODULES.get("sketchdnd"),
            MODULES.get("templates")));

    private SketchModuleLoaderTask() {
    }

    /**
     * The class name of a module nickname (case is ignored); a name that is not a known nickname
     * is taken as a class name itself.
     */
    public static String getModuleByNickname(String nickname) {
        // A null nickname throws here. Trimming lets " TextBox " match "textbox". An unknown name
        // is returned trimmed but in its own case, because class names are case sensitive.
        String n = nickname.trim();
        String m = MODULES.get(n.toLowerCase());
        return m != null ? m : n;
    }

    /** The modules an applet loads in the background after it has started. */
    public static Collection<String> getDefaultModulesLoadedBackground() {
        return BACKGROUND;
    }
}
