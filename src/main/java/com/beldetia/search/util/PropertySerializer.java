package com.beldetia.search.util;

/**
 * Writes property values with a type tag: strings, integers, longs, doubles, floats, booleans
 * and int arrays; other values are written as their text.
 */
public class PropertySerializer {

    /**
     * The tag values are part of the stored format. Renumbering them breaks reading data already
     * written.
     */
    private static final byte NULL = 0;
    private static final byte STRING = 1;
    private static final byte INTEGER = 2;
    private static final byte LONG = 3;
    private static final byte DOUBLE = 4;
    private static final byte FLOAT = 5;
    private static final byte BOOLEAN = 6;
    private static final byte INT_ARRAY = 7;

    private final ByteVectorBuffer buffer;

    public PropertySerializer(ByteVectorBuffer buffer) {
        this.buffer = buffer;
    }

    public void writeProperty(Object value) {
        if (value == null) {
            buffer.putByte(NULL);
        } else if (value instanceof Integer) {
            buffer.putByte(INTEGER);
            buffer.putInt((Integer) value);
        } else if (value instanceof Long) {
            buffer.putByte(LONG);
            long l = (Long) value;
            // A long goes as two ints, high half first. readProperty takes them in the same order.
            buffer.putInt((int) (l >> 32));
            buffer.putInt((int) l);
        } else if (value instanceof Double) {
            buffer.putByte(DOUBLE);
            long l = Double.doubleToLongBits((Double) value);
            buffer.putInt((int) (l >> 32));
            buffer.putInt((int) l);
        } else if (value instanceof Float) {
            buffer.putByte(FLOAT);
            buffer.putFloat((Float) value);
        } else if (value instanceof Boolean) {
            buffer.putByte(BOOLEAN);
            buffer.putByte((byte) ((Boolean) value ? 1 : 0));
        } else if (value instanceof int[]) {
            buffer.putByte(INT_ARRAY);
            buffer.putIntArray((int[]) value);
        } else {
            // Any other type, such as a String or a Short, is stored as its text and reads back as
            // a String.
            buffer.putByte(STRING);
            buffer.putString(value.toString());
        }
    }

    public Object readProperty() {
        byte type = buffer.getByte();
        switch (type) {
            case NULL:
                return null;
            case INTEGER:
                return buffer.getInt();
            case LONG:
                // Java evaluates the left operand first, so the high int is read first. The low
                // int is masked so its sign bits do not overwrite the high half.
                return ((long) buffer.getInt() << 32) | (buffer.getInt() & 0xffffffffL);
            case DOUBLE:
                return Double.longBitsToDouble(((long) buffer.getInt() << 32) | (buffer.getInt() & 0xffffffffL));
            case FLOAT:
                return buffer.getFloat();
            case BOOLEAN:
                return buffer.getByte() != 0;
            case INT_ARRAY:
                return buffer.getIntArray();
            case STRING:
                return buffer.getString();
            default:
                // An unknown tag means the buffer is not at a property written by writeProperty.
                throw new IllegalArgumentException("Unknown property type: " + type);
        }
    }
}
