package beldetia.license;

import java.util.Vector;
import java.util.stream.Collectors;

/**
 * A thread that remembers the classes on the call stack of the code that created it, so that
 * licence checks made in the thread see the environment that started the work. A thread created
 * from a licence thread also inherits that thread's remembered stack.
 */
public class LicenseThread extends Thread {

    private final Vector<String> callStack = creatorCallStack();

    public LicenseThread() {
    }

    public LicenseThread(Runnable target) {
        super(target);
    }

    private static Vector<String> creatorCallStack() {
        Vector<String> cs = StackWalker.getInstance().walk(s -> s.map(StackWalker.StackFrame::getClassName)
                .collect(Collectors.toCollection(Vector::new)));
        if (Thread.currentThread() instanceof LicenseThread) {
            cs.addAll(((LicenseThread) Thread.currentThread()).callStack);
        }
        return cs;
    }

    /** @return a copy of the class names on the creator's call stack */
    public Vector<String> getCallStack() {
        return new Vector<>(callStack);
    }
}
