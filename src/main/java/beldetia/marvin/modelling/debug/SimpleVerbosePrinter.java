package beldetia.marvin.modelling.debug;

/**
 * Verbose output with levels: a message of a level is printed if the level is at most the
 * printer's largest enabled level.
 */
public abstract class SimpleVerbosePrinter {

    /** The largest level printed (0: nothing but level 0 messages). */
    public abstract int getMaxEnabledLevel();

    /** Whether messages of the level are printed. */
    public boolean isEnabled(int level) {
        // Inclusive: with a maximum of 2, levels 0, 1 and 2 print and level 3 does not.
        return level <= getMaxEnabledLevel();
    }

    /** Prints the message if its level is enabled. */
    public void print(int level, String s) {
        if (isEnabled(level)) {
            write(s);
        }
    }

    protected abstract void write(String s);
}
