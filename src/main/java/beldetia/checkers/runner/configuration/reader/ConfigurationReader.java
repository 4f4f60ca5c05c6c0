package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.FixMode;
import beldetia.checkers.InvalidChecker;
import beldetia.checkers.Persistent;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.registry.CheckerFixerRegistry;
import beldetia.fixers.StructureFixer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Reads a checker configuration: the checkers to run, each with its settings ({@link Persistent}
 * fields by their alias), custom name, fix mode and fixer. An entry that cannot be read becomes an
 * {@link InvalidChecker}.
 */
public abstract class ConfigurationReader {

    /**
     * Created on first use by getRegistry under the class lock and shared by all readers.
     */
    private static CheckerFixerRegistry registry;

    private List<StructureChecker> checkers;

    /** The configured checkers, read once. */
    public synchronized List<StructureChecker> getCheckerList() {
        // Read on the first call only; later calls return the same list, so a stream-backed reader
        // consumes its input once.
        if (checkers == null) {
            checkers = readCheckers();
        }
        return checkers;
    }

    /** Reads the checkers of the configuration. */
    protected abstract List<StructureChecker> readCheckers();

    /** The registry of the built-in checkers and fixers. */
    public static synchronized CheckerFixerRegistry getRegistry() {
        if (registry == null) {
            registry = new CheckerFixerRegistry();
        }
        return registry;
    }

    /**
     * Makes a checker of a configuration entry.
     *
     * @param classOrToken the checker's class name or action string token
     * @param properties settings by {@link Persistent} alias (or field name)
     * @param customName the name the user gave, or null
     * @param fixMode the fix mode name, or null for the default
     * @param fixer the fixer's class name or action string token, or null for the default
     * @return the checker, or an {@link InvalidChecker} telling what was wrong
     */
    protected static StructureChecker createChecker(String classOrToken, Map<String, String> properties,
                                                    String customName, String fixMode, String fixer) {
        String entry = classOrToken == null ? "" : classOrToken.trim();
        // Registry tokens are tried first; only text that matches no token is loaded as a class
        // name.
        Class<? extends StructureChecker> type = getRegistry().getCheckerClass(entry);
        try {
            if (type == null) {
                Class<?> c = Class.forName(entry);
                if (!StructureChecker.class.isAssignableFrom(c)) {
                    return new InvalidChecker(entry, "Not a structure checker: " + entry);
                }
                type = c.asSubclass(StructureChecker.class);
            }
            StructureChecker checker = type.getDeclaredConstructor().newInstance();
            // A bad setting throws IllegalArgumentException (NumberFormatException included),
            // which turns the whole entry into an InvalidChecker.
            for (Map.Entry<String, String> p : properties.entrySet()) {
                setProperty(checker, p.getKey(), p.getValue());
            }
            if (customName != null && !customName.isEmpty()) {
                checker.getDescriptor().setCustomName(customName);
            }
            setFixing(checker, fixMode, fixer);
            return checker;
        } catch (ClassNotFoundException e) {
            return new InvalidChecker(entry, "Unknown checker: " + entry);
        } catch (ReflectiveOperationException | IllegalArgumentException | LinkageError e) {
            return new InvalidChecker(entry, e.toString());
        }
    }

    /**
     * Sets the fix mode and fixer; by default a checker with a registered fixer is fixed with the
     * first (highest priority) of them, one without is asked about.
     */
    private static void setFixing(StructureChecker checker, String fixMode, String fixer) {
        String fixerClass = null;
        // A given fixer is looked up as a token first, then as a class name, and must load and
        // extend StructureFixer.
        if (fixer != null && !fixer.trim().isEmpty()) {
            Class<? extends StructureFixer> c = getRegistry().getFixerClass(fixer);
            fixerClass = c != null ? c.getName() : fixer.trim();
            try {
                if (!StructureFixer.class.isAssignableFrom(Class.forName(fixerClass))) {
                    throw new IllegalArgumentException("Not a structure fixer: " + fixer);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Unknown fixer: " + fixer);
            }
        } else {
            // Without a fixer, the first fixer registered for the checker's error type is the
            // default.
            List<StructureFixer> fixers = getRegistry().getFixer(checker.getErrorType());
            if (!fixers.isEmpty()) {
                fixerClass = fixers.get(0).getClass().getName();
            }
        }
        FixMode mode;
        // An explicit fix mode wins even when there is no fixer. Its name is matched in any case,
        // so "fix" reads as FIX.
        if (fixMode != null && !fixMode.trim().isEmpty()) {
            mode = FixMode.valueOf(fixMode.trim().toUpperCase());
        } else {
            mode = fixerClass != null ? FixMode.FIX : FixMode.ASK;
        }
        checker.getDescriptor().setFixMode(mode);
        checker.getDescriptor().setFixerClassName(fixerClass);
    }

    /**
     * Sets a {@link Persistent} field of the checker from its text: booleans, numbers, strings,
     * enum constants, collections of strings (comma-separated), and types with a static
     * {@code parse(String)} method.
     *
     * @throws IllegalArgumentException when the checker has no such setting or the text does not fit
     */
    public static void setProperty(StructureChecker checker, String key, String value) {
        // The key is matched case-insensitively against both the alias and the field name.
        Field field = findField(checker.getClass(), key);
        if (field == null) {
            throw new IllegalArgumentException("Unknown setting " + key + " of " + checker.getClass().getSimpleName());
        }
        try {
            // Needed because persistent fields may be private.
            field.setAccessible(true);
            field.set(checker, convert(field, value));
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot set " + key, e);
        }
    }

    /** The settings of a checker: alias to text, in field order. */
    public static Map<String, String> getProperties(StructureChecker checker) {
        // Collections are joined by commas, the form convert splits on. A null value becomes the
        // empty string.
        Map<String, String> map = new LinkedHashMap<>();
        for (Field f : persistentFields(checker.getClass())) {
            try {
                f.setAccessible(true);
                Object v = f.get(checker);
                String text;
                if (v instanceof Collection) {
                    List<String> parts = new ArrayList<>();
                    for (Object o : (Collection<?>) v) {
                        parts.add(String.valueOf(o));
                    }
                    text = String.join(",", parts);
                } else {
                    text = v == null ? "" : v.toString();
                }
                map.put(alias(f), text);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    private static List<Field> persistentFields(Class<?> type) {
        List<Field> list = new ArrayList<>();
        // Walks from the class up through its superclasses, so a subclass field comes before an
        // inherited one and wins in findField. Static fields are skipped.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Persistent.class) && !Modifier.isStatic(f.getModifiers())) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    private static String alias(Field f) {
        String a = f.getAnnotation(Persistent.class).alias();
        // An empty alias means the field name is used.
        return a.isEmpty() ? f.getName() : a;
    }

    private static Field findField(Class<?> type, String key) {
        for (Field f : persistentFields(type)) {
            if (alias(f).equalsIgnoreCase(key) || f.getName().equalsIgnoreCase(key)) {
                return f;
            }
        }
        return null;
    }

    private static Object convert(Field field, String value) {
        Class<?> t = field.getType();
        String v = value == null ? "" : value.trim();
        if (t == boolean.class || t == Boolean.class) {
            // Only "true" or "false" in any case is accepted; Boolean.parseBoolean alone would
            // read any other text as false.
            if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("Not a boolean: " + value);
            }
            return Boolean.parseBoolean(v);
        } else if (t == int.class || t == Integer.class) {
            // Empty or non-numeric text throws NumberFormatException, an IllegalArgumentException.
            return Integer.parseInt(v);
        } else if (t == double.class || t == Double.class) {
            return Double.parseDouble(v);
        } else if (t == String.class) {
            // Strings keep the text untrimmed, null included.
            return value;
        } else if (t.isEnum()) {
            for (Object c : t.getEnumConstants()) {
                if (((Enum<?>) c).name().equalsIgnoreCase(v)) {
                    return c;
                }
            }
            throw new IllegalArgumentException("Not a " + t.getSimpleName() + ": " + value);
        } else if (Collection.class.isAssignableFrom(t)) {
            // List fields get an ArrayList and any other collection a LinkedHashSet, which keeps
            // order and drops duplicates. For example, "a, ,b,a" gives [a, b, a] or [a, b]. The
            // field type must accept that class, or field.set throws IllegalArgumentException.
            Collection<String> c = List.class.isAssignableFrom(t) ? new ArrayList<>() : new LinkedHashSet<>();
            for (String s : v.split(",")) {
                if (!s.trim().isEmpty()) {
                    c.add(s.trim());
                }
            }
            return c;
        }
        try {
            // Any other type needs a public static parse(String), which gets the trimmed text.
            Method parse = t.getMethod("parse", String.class);
            return parse.invoke(null, v);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read setting of type " + t.getSimpleName(), e);
        }
    }
}
