package beldetia.jchem.cartridge.sharedorajcsrv;

/**
 * Global debug flags
 */
public interface Debug
{
    /**
     * Compile time constant, so code guarded by it is left out of the build while it is false.
     */
    boolean debug = false;
}
