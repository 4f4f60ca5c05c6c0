/*
 * Supplies the shared header size, starting capacity and growth rule for array-backed columns.
 */
package beldetia.jchem.db.index.columnwise.column;

public abstract class PrimitiveValueColumn {
    final static long HEADER_SIZE = 64;

    static int INITIAL_CAPACITY = 512;
    private final static double CAPACITY_INCREAMENT_FACTOR = 1.2;
    private static final int MIN_CAPACITY_INCREMENT = 1024;

    static int calculateNewCapacity(int currentCapacity, int minIndex) {
        int newCapacity =
                Math.max(
                        (int) (currentCapacity * CAPACITY_INCREAMENT_FACTOR),
                        currentCapacity + MIN_CAPACITY_INCREMENT);
        // Growth is at least 20% or 1024 slots, whichever is larger, and always enough to hold
        // minIndex: from 512 it goes to 1536, or to 5001 when index 5000 is set.
        return Math.max(newCapacity, minIndex + 1);
    }
}
