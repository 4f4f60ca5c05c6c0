/*
 * Keeps named loggers with an integer level from ERROR (0) to DEBUG (3); they format messages and
 * pass them to JCartLogFunctions.trace. getLogger caches each logger in a static map and gives a
 * new one the level of its longest registered name prefix. When
 * DbSessionBase.getJspConnectionReflect() returns null, getLogger instead returns an adapter
 * loaded by reflection and stores nothing. The static setLevel pushes a level to each registered
 * logger whose name begins with the given name. isLoggable maps the integer level onto
 * java.util.logging levels for the three-argument log.
 */
package beldetia.jchem.cartridge.sharedorajcsrv;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSessionBase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class JCartLogger {

    private String name;
    /**
     * New loggers start at WARNING, so the info and debug checks fail until a level is set or
     * inherited.
     */
    private int    level         = WARNING;

    /**
     * Holds only loggers made on getLogger's own path; adapter loggers are never added here.
     */
    private static final Map<String, JCartLogger> loggers = new HashMap<String, JCartLogger>();

    public static final int ERROR   = 0;
    public static final int WARNING = 1;
    public static final int INFO    = 2;
    public static final int DEBUG   = 3;

    public static JCartLogger getLogger(Class<?> clazz) {
        String name = clazz.getName();
        return getLogger(name);
    }

    public static JCartLogger getLogger(String name) {
        JCartLogger logger = loggers.get(name);
        if (logger == null) {
            // This is tested only on a cache miss, so a name cached earlier keeps its registered
            // logger even after this returns null.
            if (DbSessionBase.getJspConnectionReflect() == null) {
                return createJdkLogger(name);
            }
            logger = new JCartLogger(name);

            // inherit the level of the closest registered parent logger
            String parentName = "";
            for (JCartLogger parent : loggers.values()) {
                // This is a plain string prefix test, and the longest match wins. With "a" and
                // "a.b" registered, "a.b.C" inherits from "a.b"; "a.bc" would also match "a.b".
                if (name.startsWith(parent.name)
                        && parent.name.length() > parentName.length()) {
                    parentName = parent.name;
                }
            }
            if (parentName.length() > 0) {
                JCartLogger parent = loggers.get(parentName);
                logger.setLevel(parent.getLevel());
            }
            loggers.put(name, logger);
        }
        return logger;
    }

    private static JCartLogger createJdkLogger(final String name) {
        try {
            // the JDK logger adapter is loaded reflectively
            Class<?> clazz = Class
                    .forName("beldetia.jchem.cartridge.util.JCartLoggerJdkAdapter");
            Method m = clazz.getMethod("getLogger",
                    new Class[] {String.class});
            // The adapter's static getLogger(String) must return a JCartLogger subclass, or the
            // cast fails and the catch handles it.
            return (JCartLogger)m.invoke(null, new Object[] {name});
        } catch (Throwable throwable) {
            System.err.println(stackTrace(throwable));
            // The rethrown exception keeps only the message; the full trace went to stderr just
            // above.
            throw new RuntimeException(throwable.getMessage());
        }
    }

    public static void setLevel(String loggerName, int level) {
        // getLogger runs first so the named logger exists, and is registered on the map path,
        // before the loop. Loggers created later pick up the level only by inheriting it when they
        // are created.
        getLogger(loggerName).setLevel(level);
        for (JCartLogger logger : loggers.values()) {
            if (logger.name.startsWith(loggerName)) {
                logger.setLevel(level);
            }
        }
    }

    protected JCartLogger(String name) {
        super();
        this.name = name;
    }

    public boolean isInfoEnabled() {
        return level >= INFO;
    }

    /**
     * No level test is made here or in warning, error and debug; the isXxxEnabled methods are the
     * separate check.
     */
    public void info(String msg) {
        log("INFO - " + name + ": " + msg, java.util.logging.Level.INFO);
    }

    public boolean isWarningEnabled() {
        return level >= WARNING;
    }

    public void warning(String msg) {
        log("WARNING - " + name + ": " + msg, java.util.logging.Level.WARNING);
    }

    public boolean isErrorEnabled() {
        // This is true for every level, because ERROR is 0, the lowest.
        return level >= ERROR;
    }

    public void error(String msg) {
        log("ERROR - " + name + ": " + msg, java.util.logging.Level.SEVERE);
    }

    public void error(Throwable throwable) {
        log("ERROR - " + name + ": " + stackTrace(throwable),
                java.util.logging.Level.SEVERE);
    }

    public static String stackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    public boolean isDebugEnabled() {
        return level >= DEBUG;
    }

    public void debug(String msg) {
        log("DEBUG - " + name + ": " + msg, java.util.logging.Level.FINE);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public static void log(String message, java.util.logging.Level level) {
        try {
            // Any failure in the trace sink is printed and swallowed, so logging does not throw to
            // the caller.
            JCartLogFunctions.trace(message, level);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static void main(String[] args) {
        JCartLogger logger = JCartLogger.getLogger("zazika");
        logger.setLevel(INFO);
        logger.debug("No output");
        logger.warning("Do output");
    }

    public void log(java.util.logging.Level level, String msg, Throwable e) {
        if (isLoggable(level)) {
        // The prefix uses the JDK level name, such as SEVERE, rather than the words used by the
        // other methods.
        log(level.getName() + " - " + name + ": " + msg + "\n"
                + stackTrace(e), level);
        }
    }
    
    public boolean isLoggable(java.util.logging.Level jdkLoggerLevel) {
        // OFF is the fallback, so a level outside 0 to 3 makes this method always return false.
        int levelValue = java.util.logging.Level.OFF.intValue();
        switch (level) {
        case ERROR:
            levelValue = java.util.logging.Level.SEVERE.intValue();
            break;
        case WARNING:
            levelValue = java.util.logging.Level.WARNING.intValue();
            break;
        case INFO:
            levelValue = java.util.logging.Level.INFO.intValue();
            break;
        case DEBUG:
            levelValue = java.util.logging.Level.FINE.intValue();
            break;
        default:
        }
        
        // Example: level INFO gives the threshold Level.INFO (800), so WARNING (900) passes and
        // FINE (500) does not.
        return (jdkLoggerLevel.intValue() >= levelValue)
        && (levelValue != java.util.logging.Level.OFF.intValue());
    }

}
