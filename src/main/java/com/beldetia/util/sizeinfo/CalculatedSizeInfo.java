/*
 * Estimates the shallow heap size of an object from reflection and the layout values in
 * SizeConstants, without any JVM agent. Arrays are sized as the array header plus element size
 * times length, and other objects as the object header plus one primitive or reference size per
 * instance field of the class and its superclasses. Both results go through SizeConstants.roundUp,
 * and the inherited deepSizeOf calls shallowSizeOf for each object it reaches.
 */
package com.beldetia.util.sizeinfo;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class CalculatedSizeInfo extends SizeInfoBase {
    private static final Log LOG = LogFactory.getLog(CalculatedSizeInfo.class);

    /**
     * Maps each of the eight primitive types to its byte size; void.class also reports
     * isPrimitive, so it is the one type that reaches the final exception.
     */
    private int sizeOfPrimitiveField(Class<?> cl) {
        if (!cl.isPrimitive()) {
            throw new IllegalArgumentException("Primitive field is expected, but found: " + cl.getCanonicalName());
        }
        if (cl.equals(Integer.TYPE)) {
            return SizeConstants.INT_SIZE;
        } else if (cl.equals(Double.TYPE)) {
            return SizeConstants.DOUBLE_SIZE;
        } else if (cl.equals(Boolean.TYPE)) {
            return SizeConstants.BOOLEAN_SIZE;
        } else if (cl.equals(Float.TYPE)) {
            return SizeConstants.FLOAT_SIZE;
        } else if (cl.equals(Long.TYPE)) {
            return SizeConstants.LONG_SIZE;
        } else if (cl.equals(Character.TYPE)) {
            return SizeConstants.CHAR_SIZE;
        } else if (cl.equals(Byte.TYPE)) {
            return SizeConstants.BYTE_SIZE;
        } else if (cl.equals(Short.TYPE)) {
            return SizeConstants.SHORT_SIZE;
        }
        throw new IllegalStateException("Field could not be parsed: " + cl.getCanonicalName());
    }

    private long sizeOfArray(Object object) {
        Class<?> t = object.getClass();
        if (!t.isArray()) {
            throw new IllegalArgumentException(t.getName() + " is expected to be an array.");
        }

        // Holds the size of one element, not a running total: the primitive size, or one reference
        // for any object component, including nested arrays.
        long size = 0;
        // size of the array elements
        if (t.getComponentType().isPrimitive()) {
            size += sizeOfPrimitiveField(t.getComponentType());
        } else {
            size += SizeConstants.REFERENCE_SIZE;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Array header: %d, element size: %d, length: %d", SizeConstants.ARRAY_HEADER_SIZE, size, Array.getLength(object)));
        }
        
        // For example, int[3] on a 64-bit JVM gives 16 + 4 * 3 = 28, which shallowSizeOf rounds to
        // 32.
        return SizeConstants.ARRAY_HEADER_SIZE + size * Array.getLength(object);
    }

    @Override
    public long shallowSizeOf(Object object) {
        long size;
        if (object.getClass().isArray()) {
            size = sizeOfArray(object);
        } else {
            size = SizeConstants.OBJECT_HEADER_SIZE;
            
            List<Field> fields = getAllFields(new ArrayList<Field>(), object.getClass());

            if (LOG.isDebugEnabled()) {
                LOG.debug("Object header: " + size + ", field count: " + fields.size());
            }
            
            for (Field field : fields) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    Class<?> t = field.getType();
                    // Fields are summed with no padding between them, and only the total is
                    // aligned: a 12-byte header, one int and one 4-byte reference give 20, rounded
                    // to 24.
                    size += (t.isPrimitive()) ? sizeOfPrimitiveField(t) : SizeConstants.REFERENCE_SIZE;
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Field found: " + field.getName() + ", size so far: " + size);
                }
            }
        }

        return SizeConstants.roundUp(size);
    }
}
