package beldetia.marvin.modelling.debug;

/**
 * Level based verbose output to standard error, each line prefixed by the printer's name.
 */
public class StdErrSimpleVerbosePrinter extends SimpleVerbosePrinter {

    private final int maxLevel;
    private final String name;

    public StdErrSimpleVerbosePrinter(int maxLevel, String name) {
        this.maxLevel = maxLevel;
        this.name = name;
    }

    @Override
    public int getMaxEnabledLevel() {
        return maxLevel;
    }

    @Override
    protected void write(String s) {
        // Lines come out as "[name] message", so printers sharing standard error can be told
        // apart.
        System.err.println("[" + name + "] " + s);
    }
}
