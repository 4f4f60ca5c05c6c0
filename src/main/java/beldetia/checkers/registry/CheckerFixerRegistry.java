package beldetia.checkers.registry;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerDescriptor;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.fixers.FixerPriorityComparator;
import beldetia.fixers.StructureFixer;
import beldetia.fixers.StructureFixerDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Knows the checker and fixer classes and pairs them: a fixer is offered for the error types its
 * {@code @Fixes} annotation names, highest priority first. Checkers and fixers are also found by
 * their action string tokens.
 */
public class CheckerFixerRegistry {

    private final Map<String, Class<? extends StructureChecker>> checkersByToken = new LinkedHashMap<>();
    private final List<Class<? extends StructureChecker>> checkerClasses = new ArrayList<>();
    private final Map<String, Class<? extends StructureFixer>> fixersByToken = new LinkedHashMap<>();
    private final List<Class<? extends StructureFixer>> fixerClasses = new ArrayList<>();
    private final Map<String, List<Class<? extends StructureFixer>>> externalFixers = new LinkedHashMap<>();

    /** The registry of the program's own checkers and fixers. */
    public CheckerFixerRegistry() {
        this(new DefaultConfigurationReader());
    }

    public CheckerFixerRegistry(DefaultConfigurationReader reader) {
        for (String name : reader.getCheckerClassNames()) {
            // Names that are missing from the class path, fail to link, or are not checkers come
            // back null and are skipped.
            Class<? extends StructureChecker> c = load(name, StructureChecker.class);
            if (c != null) {
                checkerClasses.add(c);
                for (String token : new StructureCheckerDescriptor(c).getActionStringTokens()) {
                    // With putIfAbsent, the first checker in the reader's order keeps a shared
                    // token.
                    checkersByToken.putIfAbsent(token, c);
                }
            }
        }
        for (String name : reader.getFixerClassNames()) {
            Class<? extends StructureFixer> c = load(name, StructureFixer.class);
            if (c != null) {
                fixerClasses.add(c);
            }
        }
        // tokens shared by a deprecated fixer and its successor name the successor
        for (boolean deprecated : new boolean[] {false, true}) {
            for (Class<? extends StructureFixer> c : fixerClasses) {
                if (c.isAnnotationPresent(Deprecated.class) == deprecated) {
                    for (String token : new StructureFixerDescriptor(c).getActionStringTokens()) {
                        fixersByToken.putIfAbsent(token, c);
                    }
                }
            }
        }
        for (Map.Entry<String, List<String>> e : reader.getExternalFixerClassNames().entrySet()) {
            for (String name : e.getValue()) {
                Class<? extends StructureFixer> c = load(name, StructureFixer.class);
                if (c != null) {
                    externalFixers.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(c);
                }
            }
        }
    }

    private static <T> Class<? extends T> load(String name, Class<T> type) {
        try {
            // Class.forName also initializes the class. A failing static initializer raises a
            // LinkageError, which is caught below.
            Class<?> c = Class.forName(name);
            return type.isAssignableFrom(c) ? c.asSubclass(type) : null;
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** The registered checker classes. */
    public List<Class<? extends StructureChecker>> getCheckerClasses() {
        return Collections.unmodifiableList(checkerClasses);
    }

    /** The registered fixer classes. */
    public List<Class<? extends StructureFixer>> getFixerClasses() {
        return Collections.unmodifiableList(fixerClasses);
    }

    /** The checker class of an action string token (case ignored), or null. */
    public Class<? extends StructureChecker> getCheckerClass(String token) {
        return token == null ? null : checkersByToken.get(token.trim().toLowerCase());
    }

    /** The fixer class of an action string token (case ignored), or null. */
    public Class<? extends StructureFixer> getFixerClass(String token) {
        return token == null ? null : fixersByToken.get(token.trim().toLowerCase());
    }

    /**
     * New instances of the fixers of an error type, highest priority first; deprecated fixers
     * come after the others of the same priority.
     */
    public List<StructureFixer> getFixer(StructureCheckerErrorType errorType) {
        List<StructureFixer> list = new ArrayList<>();
        if (errorType == null) {
            return list;
        }
        // A fixer appears once per matching class, at most. The break stops a fixer that lists the
        // same error type twice from being added twice.
        for (Class<? extends StructureFixer> c : fixerClasses) {
            for (StructureCheckerErrorType t : new StructureFixerDescriptor(c).getFixedErrorTypes()) {
                if (t == errorType) {
                    StructureFixer f = newFixer(c);
                    if (f != null) {
                        list.add(f);
                    }
                    break;
                }
            }
        }
        // Both sorts are stable. Sorting by deprecation first and by priority second leaves
        // deprecated fixers after the others within each priority.
        list.sort((a, b) -> Boolean.compare(a.getClass().isAnnotationPresent(Deprecated.class),
                b.getClass().isAnnotationPresent(Deprecated.class)));
        list.sort(new FixerPriorityComparator());
        return list;
    }

    /** New instances of the fixers registered for an external checker's error code. */
    public List<StructureFixer> getExternalFixer(String errorCode) {
        List<StructureFixer> list = new ArrayList<>();
        // An unknown or null error code gives an empty list.
        for (Class<? extends StructureFixer> c : externalFixers.getOrDefault(errorCode, Collections.emptyList())) {
            StructureFixer f = newFixer(c);
            if (f != null) {
                list.add(f);
            }
        }
        // The stable sort keeps registration order among fixers of equal priority.
        list.sort(new FixerPriorityComparator());
        return list;
    }

    /** A new instance of the fixer class, or null when it cannot be made. */
    public static StructureFixer newFixer(Class<? extends StructureFixer> c) {
        try {
            // This needs an accessible no-argument constructor. Without one, or when the
            // constructor throws, the result is null and callers drop the fixer.
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }
}
