package beldetia.marvin.applet;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.Molecule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

/**
 * Base of the Marvin applets. The applet builds its panel in {@link #createGUI()} on the event thread.
 * Calls that come from the web page's JavaScript run without the applet's permissions, so the public
 * methods hand their work to {@link #enqueueForPrivilegedProcessing}: the named method of a target is
 * run with the applet's own permissions on the applet's worker thread, and its result is returned.
 */
@SuppressWarnings("removal")
public abstract class AbstractMarvinApplet extends JApplet {

    private static final long serialVersionUID = 1L;

    /** The debug level ({@code debug} parameter). */
    protected int debug;

    /** The Marvin panel of the applet. */
    protected MolPanel panel;

    /**
     * A single thread runs privileged calls one at a time, in submission order. The thread is a
     * daemon, so it does not keep the JVM alive.
     */
    private final transient ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Marvin applet worker");
        t.setDaemon(true);
        return t;
    });

    /** Builds the applet's panel. */
    protected abstract void createGUI();

    @Override
    public void init() {
        try {
            // invokeAndWait makes the panel exist before init returns. An exception thrown in
            // createGUI arrives wrapped in InvocationTargetException.
            SwingUtilities.invokeAndWait(this::createGUI);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and init returns without a panel.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot create the applet's panel", e.getCause());
        }
    }

    @Override
    public void destroy() {
        // shutdownNow interrupts a call that is running and drops queued ones.
        worker.shutdownNow();
        super.destroy();
    }

    /** Puts the panel into the applet. */
    public void setPanel(MolPanel p) {
        panel = p;
        getContentPane().removeAll();
        getContentPane().add(p);
    }

    /** The applet itself, as the browser shows it (the panel's parent). */
    public JApplet getAppletInBrowser() {
        return this;
    }

    /** Settings of the applet: the defaults and the parameters; nothing is read from or written to files. */
    public UserSettings getSettingsForApplet() {
        // A null path means no settings file is read or written.
        return new UserSettings((String) null);
    }

    /** The value of a Chemical Terms expression for the molecule, as text; an error gives its message. */
    protected String evaluateChemicalTerms0(String expression, Molecule mol) {
        try {
            ChemJEP jep = new Evaluator().compile(expression, MolContext.class);
            Object v = jep.evaluate(new MolContext(mol));
            // A null value gives an empty string rather than "null".
            return v == null ? "" : v.toString();
        } catch (Exception e) {
            // Errors come back as text instead of being thrown. A null message gives "Error:
            // null".
            return "Error: " + e.getMessage();
        }
    }

    /**
     * Runs {@code target.method(args)} with the applet's permissions on the applet's worker thread and
     * waits for the result.
     * @param failed the result when the call fails
     * @param typesAndArgs the arguments, each optionally preceded by its declared parameter type (a
     *        {@link Class}); without a type, the argument's own class (or its primitive) is matched
     * @return the method's result, or {@code failed}
     */
    @SuppressWarnings("unchecked")
    public <T> T enqueueForPrivilegedProcessing(String method, Object target, T failed, Object... typesAndArgs) {
        List<Class<?>> types = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (int i = 0; i < typesAndArgs.length; i++) {
            Object o = typesAndArgs[i];
            // A Class counts as a type only when another element follows it; a trailing Class is
            // itself an argument. For example, (Integer.class, 5, "x") gives types [Integer, null]
            // and args [5, "x"].
            if (o instanceof Class && i + 1 < typesAndArgs.length) {
                types.add((Class<?>) o);
                args.add(typesAndArgs[++i]);
            } else {
                types.add(null);
                args.add(o);
            }
        }
        // doPrivileged runs the call with the applet's own permissions instead of those of the
        // page's JavaScript that called in.
        Future<Object> f = worker.submit(() -> AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
            try {
                Method m = find(target.getClass(), method, types, args);
                // Needed because find may return a private or protected method from
                // getDeclaredMethods.
                m.setAccessible(true);
                return m.invoke(target, args.toArray());
            } catch (ReflectiveOperationException | RuntimeException e) {
                if (debug > 0) {
                    e.printStackTrace();
                }
                return failed;
            }
        }));
        try {
            // The caller blocks until the worker finishes. The cast is unchecked, so a result of
            // another type fails only where the caller uses it as T.
            return (T) f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return failed;
        } catch (ExecutionException e) {
            return failed;
        }
    }

    /** The method of the name whose parameters take the arguments (declared in the class or a superclass). */
    static Method find(Class<?> c, String name, List<Class<?>> types, List<Object> args) throws NoSuchMethodException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            // The subclass is searched before its superclasses. Within one class, the first match
            // in getDeclaredMethods order wins, and that order is unspecified.
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && accepts(m.getParameterTypes(), types, args)) {
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    private static boolean accepts(Class<?>[] params, List<Class<?>> types, List<Object> args) {
        if (params.length != args.size()) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Class<?> t = types.get(i);
            Object a = args.get(i);
            // A declared type matches a parameter that is assignable from it, or a primitive whose
            // wrapper it is, e.g. Integer.class for int. Without a type, a null argument matches
            // any parameter, even a primitive one.
            if (t != null ? !params[i].isAssignableFrom(t) && !wrap(params[i]).equals(t)
                          : a != null && !wrap(params[i]).isInstance(a)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        } else if (c == double.class) {
            return Double.class;
        } else if (c == boolean.class) {
            return Boolean.class;
        } else if (c == long.class) {
            return Long.class;
        } else if (c == float.class) {
            return Float.class;
        } else if (c == char.class) {
            return Character.class;
        } else if (c == byte.class) {
            return Byte.class;
        }
        // short is the only primitive left here, since void never appears as a parameter type.
        return Short.class;
    }
}
