package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Exceptions dealt with specially by RMI communication.
 *
 *
 *
 */
abstract public class HandledExceptions {
    
    /**
     * Arrays.asList backs this list with a fixed-size array, so it cannot grow or shrink.
     */
    private static final List<Class<? extends Exception>> handledExceptions =
          Arrays.asList(
                StructureFormatException.class,
                IllegalOptionException.class,
                DuplicateStructureException.class,
                JccSecurityException.class,
                IllegalArgumentException.class,
                JccSecurityException.class,
                KilledTaskException.class,
                EvaluationException.class);
    
    
    /**
     * Each call wraps the list in a new unmodifiable view, so callers can read it but any set, add
     * or remove throws UnsupportedOperationException.
     */
    public static List<Class<? extends Exception>> getHandledExceptions() {
        return Collections.unmodifiableList(handledExceptions);
    }
    
}
