package com.beldetia.search.util;

/**
 * Writes integers of a known range in as few bytes as the range needs (1, 2 or 4).
 */
public class IntegerSerializer {

    private final ByteVectorBuffer buffer;
    private final int min;
    private final int bytes;

    /**
     * @param buffer the buffer written and read
     * @param min the smallest value
     * @param max the largest value
     */
    public IntegerSerializer(ByteVectorBuffer buffer, int min, int max) {
        this.buffer = buffer;
        this.min = min;
        long range = (long) max - min;
        // A range below 0xff leaves room for the +1 shift in write. For example, min 0 and max 254
        // store at most 255, which fits one unsigned byte.
        bytes = range < 0xff ? 1 : range < 0xffff ? 2 : 4;
    }

    /** Writes a value of the range (or min - 1, e.g. -1 for "none" with min 0). */
    public void write(int value) {
        // The shift by one makes min - 1 store as 0. With min 0, -1 writes 0 and 5 writes 6.
        int v = value - min + 1;
        switch (bytes) {
            case 1:
                buffer.putByte((byte) v);
                break;
            case 2:
                buffer.putShort((short) v);
                break;
            default:
                buffer.putInt(v);
        }
    }

    public int read() {
        int v;
        switch (bytes) {
            case 1:
                // The masks undo sign extension, so a stored 255 reads back as max and not as min
                // - 2.
                v = buffer.getByte() & 0xff;
                break;
            case 2:
                v = buffer.getShort() & 0xffff;
                break;
            default:
                v = buffer.getInt();
        }
        return v + min - 1;
    }
}
