package beldetia.structurechecker.factory;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.registry.CheckerFixerRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the checkers the program offers, from the checker-fixer registry; the configuration
 * builders list them. The default instance is shared until {@link #reloadDefaultInstance()}
 * rebuilds it (after the registered checkers or fixers changed).
 */
public class CheckerFixerFactory {

    /**
     * Both static accessors lock the class, so the shared instance is never created twice.
     */
    private static CheckerFixerFactory instance;

    private final CheckerFixerRegistry registry;

    public CheckerFixerFactory() {
        this(new CheckerFixerRegistry());
    }

    public CheckerFixerFactory(CheckerFixerRegistry registry) {
        this.registry = registry;
    }

    /** The shared factory. */
    public static synchronized CheckerFixerFactory getInstance() {
        if (instance == null) {
            instance = new CheckerFixerFactory();
        }
        return instance;
    }

    /** Rebuilds the shared factory from the registry and returns it. */
    public static synchronized CheckerFixerFactory reloadDefaultInstance() {
        // This replaces the shared instance; callers holding the old one keep using it.
        instance = new CheckerFixerFactory();
        return instance;
    }

    /**
     * New instances of every registered checker that can be made, in registry order; the list may
     * be sorted by the caller.
     */
    public List<StructureChecker> getAvailableCheckers() {
        List<StructureChecker> list = new ArrayList<>();
        for (Class<? extends StructureChecker> c : registry.getCheckerClasses()) {
            // An abstract class has no instance to make, so it is skipped before reflection.
            if (java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
                continue;
            }
            try {
                // A missing or inaccessible no-argument constructor, a failing class initialiser
                // or a throwing constructor each leave only this checker out.
                list.add(c.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                // a checker that cannot be made is not offered
            }
        }
        // Each call returns a fresh list of new checker instances.
        return list;
    }
}
