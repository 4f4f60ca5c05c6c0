package beldetia.alchemist.utils;

/**
 * An application the Alchemist launcher can start: the launcher creates it through its public
 * no-argument constructor and calls {@link #launch()} on a thread of its own.
 */
public interface AlchemistLaunchable {

    /** Starts the application. */
    void launch();
}
