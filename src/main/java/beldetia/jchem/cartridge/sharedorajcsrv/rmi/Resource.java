package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

/**
 * Disposable that also reports a description and memory use.
 */
public interface Resource extends Disposable {
   /** Returns some useful description of the resource. */
   String getDescription() throws Exception;

   /**
     * Returns the memory usage of the resource.
     */
   Long getMemoryUsage() throws Exception;
}
