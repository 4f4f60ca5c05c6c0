package beldetia.marvin.util;

/**
 * A component that shows a busy (hourglass) cursor while a long task such as a module load runs.
 */
public interface HourglassHandler {
    void beginHourglass();

    /**
     * Ends the busy cursor started by beginHourglass.
     */
    void endHourglass();
}
