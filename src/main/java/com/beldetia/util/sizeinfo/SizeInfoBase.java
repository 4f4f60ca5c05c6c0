package com.beldetia.util.sizeinfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deep size walks the graph with reflection and delegates per-object size to the subclass's
 * shallowSizeOf.
 */
abstract class SizeInfoBase implements SizeInfo {    
    private static final Log LOG = LogFactory.getLog(SizeInfoBase.class);
    private boolean skipFlyweight = false;

    @Override
    public void skipFlyweightFields(boolean skip) {
        skipFlyweight = skip;
    }

    @Override
    public long deepSizeOf(Object object) {
        // An identity map is used, so equal but distinct objects are each counted, while the same
        // instance reached twice is counted once.
        Map<Object, Object> doneObj = new IdentityHashMap<>();
        // Recursion follows the graph depth, so a very deep or long linked structure can overflow
        // the stack.
        return deepSizeOf(object, doneObj, 0);
    }

    /**
     * Traverse the object graph rooted at the given object, and add the size of all objects
     * referenced by fields found, to the sum of the memory size for the object itself.
     * <br>To make sure no object is counted more than once,
     * the so-far seen objects are registered by identity in the given map.
     *
     * @param object        the object to be traversed
     * @param doneObj       the objects already seen (identity matters)
     * @param depth         nesting level during recursion
     * @return the size of the object and of every object first seen in this call
     */
    private long deepSizeOf(Object object, Map<Object, Object> doneObj, int depth) {
        // null references does not consume memory
        if (object == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("null object found");
            }
            return 0;
        }

        // Object already counted
        if (doneObj.containsKey(object)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Object already counted: " + debugString(object));
            }
            return 0;
        }
        
        // this object is part of the net memory size
        long size = shallowSizeOf(object);
        // The object is registered before its children are visited, so cycles return 0 instead of
        // recursing forever.
        doneObj.put(object, null);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Shallow size: " + size + " of object: " + debugString(object));
        }
        
        // Only reference arrays are walked; primitive array elements are already in the shallow
        // size.
        if (object instanceof Object[]) {
            for (Object o : (Object[]) object) {
                size += deepSizeOf(o, doneObj, depth + 1);
            }
        } else { // what we are interested in, is not an array ...

            // go thru all declared fields of the class and recursively try to estimate
            // the size of those objects
            List<Field> fields = getAllFields(new ArrayList<Field>(), object.getClass());
            for (Field field : fields) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Process declared field: " + field.getName());
                }

                // Fails with an unchecked exception on fields the runtime refuses to open, for
                // example in JDK classes under strong encapsulation.
                field.setAccessible(true);

                Object obj;
                try {
                    // The value is read before the checks below, so static fields are read too but
                    // not followed.
                    obj = field.get(object);
                } catch (IllegalArgumentException e) {
                    throw new IllegalStateException(e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                // primitive values are accumulated in the shallow size;
                // also skip all fields marked with @NoSize annotation
                if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                    && field.getAnnotation(NoSize.class) == null
                    && !(skipFlyweight && isSharedFlyweight(obj))) {
                    size += deepSizeOf(obj, doneObj, depth + 1);
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Field " + field.getName() + " is skipped, object: " + debugString(object));
                    }
                }
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Deep size: %d (%s) of object: %s", size, new SizeFormat(1).format(size), debugString(object)));
        }
        return size;
    }

    private String debugString(Object object) {
        return object.getClass().getCanonicalName() + "@" + System.identityHashCode(object);
    }

    /**
     * Find all fields of the given class and its super classes.
     *
     * @param fields list the fields are added to
     * @param type class to inspect
     * @return the given list with the fields added
     */
    static List<Field> getAllFields(List<Field> fields, Class<?> type) {
        // Collects fields from the class and each superclass up to Object, so an interface or
        // primitive type yields only its own fields.
        fields.addAll(Arrays.asList(type.getDeclaredFields()));

        if (type.getSuperclass() != null) {
            return getAllFields(fields, type.getSuperclass());
        }
        return fields;
    }
    
    /**
     * Checks whether the parameter object is a shared instance in the application.
     *
     * @param obj
     * @return true if the object is a shared instance in the application
     */
    private boolean isSharedFlyweight(Object obj) {
        if (obj instanceof Comparable) {
            if (obj instanceof Enum) {
                return true;
            } else if (obj instanceof String) {
                // Interning adds a string not already in the pool, so for a non-pooled string the
                // test is false and the string is counted.
                return obj == new String((String) obj).intern();
            } else if (obj instanceof Boolean) {
                return (obj == Boolean.TRUE || obj == Boolean.FALSE);
            } else if (obj instanceof Integer) {
                // Boxed values are shared only when they are the cached instance returned by
                // valueOf, typically -128 to 127; other boxes are counted.
                return obj == Integer.valueOf((Integer) obj);
            } else if (obj instanceof Short) {
                return obj == Short.valueOf((Short) obj);
            } else if (obj instanceof Byte) {
                return obj == Byte.valueOf((Byte) obj);
            } else if (obj instanceof Long) {
                return obj == Long.valueOf((Long) obj);
            } else if (obj instanceof Character) {
                return obj == Character.valueOf((Character) obj);
            }
        } 
        // Float and Double have no cached instances in valueOf, so they are always counted.
        return false; // other possibilities are: Float, Double
    }
}
