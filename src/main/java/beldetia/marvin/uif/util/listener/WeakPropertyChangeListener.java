package beldetia.marvin.uif.util.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * A property change listener that holds its target weakly: it registers itself on the source and passes
 * the events on to {@link #propertyChanged(Object, Object, PropertyChangeEvent)} while the target lives;
 * once the target is collected it removes itself from the source.
 */
public abstract class WeakPropertyChangeListener implements PropertyChangeListener {

    /**
     * The source keeps this listener strongly; the weak reference keeps the target out of that
     * chain, so a dropped target can still be collected.
     */
    private final WeakReference<Object> target;
    private final Object source;

    /** Registers on the source ({@code addPropertyChangeListener(PropertyChangeListener)}). */
    public WeakPropertyChangeListener(Object target, Object source) {
        this.target = new WeakReference<>(target);
        this.source = source;
        call("addPropertyChangeListener");
    }

    private void call(String method) {
        try {
            // getMethod finds public methods only; a source without a public add or remove method
            // taking a PropertyChangeListener gives IllegalArgumentException.
            Method m = source.getClass().getMethod(method, PropertyChangeListener.class);
            m.invoke(source, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(source.getClass().getName() + " has no " + method, e);
        }
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        Object t = target.get();
        // Removal happens on the first event after the target is gone; until then this listener
        // stays on the source.
        if (t == null) {
            call("removePropertyChangeListener");
        } else {
            propertyChanged(t, source, evt);
        }
    }

    /** Handles an event for a target that still lives. */
    protected abstract void propertyChanged(Object target, Object source, PropertyChangeEvent evt);
}
