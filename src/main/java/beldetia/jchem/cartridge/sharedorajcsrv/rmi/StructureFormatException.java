/*
 * Builds a RemoteException whose message is flattened from another throwable. Both public
 * constructors route through the private message-only constructor, so the original throwable is
 * never attached as a cause and reaches the remote caller only as text.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;

import java.rmi.RemoteException;

/**
 * Wrapper class for mol format exception. The stack trace of the wrapped
 * exception is only logged at debug level.
 */
public class StructureFormatException extends RemoteException {
    private static final long serialVersionUID = -5600541479724766691L;

    private static JCartLogger logger =
            JCartLogger.getLogger(StructureFormatException.class);

    private StructureFormatException(String msg) {
        super(msg);
    }

    public StructureFormatException(String string, Throwable mfe) {
        // The message becomes "<string>: <cause message>"; a null mfe throws NullPointerException
        // here before anything is logged.
        this(string + ": " + mfe.getMessage());
        if (logger.isDebugEnabled())
            logger.debug(JCartLogger.stackTrace(mfe));
    }

    public StructureFormatException(Throwable exception) {
        // The cause's message is appended on a new line only when the cause has exactly the same
        // class as the exception, e.g. "outer" wrapping a same-class "inner" gives "outer\ninner";
        // otherwise only the exception's own message is kept.
        this(exception.getMessage() + ((exception.getCause() != null && exception.getCause().getClass().equals(exception.getClass())) 
                ? ("\n" + exception.getCause().getMessage()): ""));
        if (logger.isDebugEnabled())
            logger.debug(JCartLogger.stackTrace((exception)));
    }
}
