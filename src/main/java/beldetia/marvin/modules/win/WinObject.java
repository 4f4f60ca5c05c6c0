package beldetia.marvin.modules.win;

import com.jacob.com.Dispatch;

/**
 * A COM object of a Windows add-in, created from its ProgID through the JACOB bridge; subclasses call
 * its methods on {@link #getObject()}.
 */
public class WinObject {

    /**
     * Null after release(), so getObject() then returns null.
     */
    private Dispatch object;

    /** Creates the COM object registered under the ProgID. */
    public WinObject(String progId) {
        object = new Dispatch(progId);
    }

    /** The COM object. */
    public Dispatch getObject() {
        return object;
    }

    /** Frees the COM object. */
    public void release() {
        // The null check and reset make release idempotent: a second call does nothing instead of
        // releasing the COM object twice.
        if (object != null) {
            object.safeRelease();
            object = null;
        }
    }
}
