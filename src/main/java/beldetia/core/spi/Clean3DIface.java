package beldetia.core.spi;

/**
 * Service of 3D cleaning, loaded as a module by the command line tools.
 */
public interface Clean3DIface {

    /** @return the help text of the 3D cleaning options */
    String getHelpMessage();
}
