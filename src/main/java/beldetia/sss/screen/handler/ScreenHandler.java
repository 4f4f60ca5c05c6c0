package beldetia.sss.screen.handler;

/**
 * A screening method: gives access to its byte descriptor handler.
 */
public class ScreenHandler {

    private final ScreenHandlerBytes bytesHandler;

    public ScreenHandler(ScreenHandlerBytes bytesHandler) {
        this.bytesHandler = bytesHandler;
    }

    /**
     * Returns the instance passed to the constructor on every call; it is never replaced.
     */
    public ScreenHandlerBytes getBytesHandler() {
        return bytesHandler;
    }
}
