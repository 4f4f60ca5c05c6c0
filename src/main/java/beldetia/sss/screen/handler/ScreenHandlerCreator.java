package beldetia.sss.screen.handler;

import beldetia.sss.screen.composite.CompositeScreenHandlerBytes;

/**
 * Creates the screen handler of structure searches: the composite (atom type, charge,
 * isotope, radical and atom count) screen.
 */
public final class ScreenHandlerCreator {

    /**
     * Not instantiable; only the static factory is used.
     */
    private ScreenHandlerCreator() {
    }

    /**
     * Each call returns a new handler with its own composite byte handler.
     */
    public static ScreenHandler constructScreenHandler() {
        return new ScreenHandler(new CompositeScreenHandlerBytes());
    }
}
