package beldetia.jchem.cartridge.servlets;

/**
 * The module and action names a server-side connection reports to Oracle through
 * DBMS_APPLICATION_INFO, so that the sessions of the JChem Server can be told apart.
 */
public class ModuleInfo {
    /** Oracle limits the module name to 48 and the action to 32 characters. */
    private static final int MAX_MODULE = 48;
    private static final int MAX_ACTION = 32;

    public final String moduleName;
    public final String action;

    public ModuleInfo(String moduleName, String action) {
        // Longer names are cut to their first 48 and 32 characters; null stays null. The "JCC:"
        // prefix takes 4 characters, leaving 44 for the class name.
        this.moduleName = cut(moduleName, MAX_MODULE);
        this.action = cut(action, MAX_ACTION);
    }

    /** Module named after the simple name of the class doing the work. */
    public static ModuleInfo create(Class<?> clazz, String action) {
        return new ModuleInfo("JCC:" + clazz.getSimpleName(), action);
    }

    private static String cut(String s, int max) {
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }

    @Override
    public String toString() {
        // For example "JCC:NodeCacheImpl/load".
        return moduleName + "/" + action;
    }
}
